/*
 * Reads an APK's entries in stored order and reports it tampered as soon as a name repeats. Names
 * are compared exactly, so case matters.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * MasterKey: an APK that holds two entries with the same name can have one checked by the
 * signature verifier and the other installed.
 */
public class DuplicateEntryDetector implements ScanDetector {

    @Override
    public final boolean isApplicable() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    /**
     * The platform verifier took the first of two equal names until Android 4.3.
     */
    @Override
    public final boolean isLegacyCheckNeeded() {
        // Example: SDK 17 gives true, and SDK 18 and above give false.
        return Build.VERSION.SDK_INT < 18;
    }

    /**
     * Entries are read in the order they are stored, so a repeated name is seen. An APK that can't
     * be read is not tampered.
     */
    @Override
    public final boolean isTampered(ApplicationInfo info) {
        // HashSet.add returns false for a name already present, which is the repeat test.
        Set<String> names = new HashSet<String>();
        ZipInputStream stream = null;
        try {
            stream = new ZipInputStream(new FileInputStream(info.sourceDir));
            // ZipInputStream walks the local headers one by one. A stream that yields no entry
            // ends the loop, and the method returns false.
            for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
                if (!names.add(entry.getName())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // Includes a missing file, since FileInputStream then throws FileNotFoundException,
            // which is an IOException.
            return false;
        } finally {
            // Also runs after the early true return, closing the stream there too.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
        return false;
    }

    @Override
    public final String getName() {
        return "MasterKey";
    }
}
