/*
 * Reads a raw resource fully into memory and returns it as a string.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    private ResourceReader() {
    }

    /**
     * The whole text of a raw resource, read as UTF-8.
     */
    public static String readRawResource(Context context, int resourceId) {
        InputStream stream = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Loops until read returns -1; a read of 0 bytes just goes round again.
            for (int count = stream.read(buffer); count >= 0; count = stream.read(buffer)) {
                content.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte character intact when it spans two
            // 4096-byte reads.
            return content.toString("UTF-8");
        } catch (IOException e) {
            // The IOException becomes unchecked, so callers don't declare it.
            throw new RuntimeException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                ;
            }
        }
    }
}
