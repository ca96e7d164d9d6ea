/*
 * Robolectric tests of the scan against APK files built by Phone. They cover what the detectors
 * flag per app, the device-wide pass at an older SDK, a paused scan being stopped, crash logging,
 * and inputs that must not be flagged. scan() runs the app's own Scanner to completion and
 * collects its threat reports.
 */
package com.dorrarex.lightscanner.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.dorrarex.lightscanner.App;
import com.dorrarex.lightscanner.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.CertificateDetector;
import unnamed.DuplicateEntryDetector;
import unnamed.ScanListener;
import unnamed.VulnerabilityDatabase;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because onThreatFound runs on the scan thread while the test thread reads the
     * list.
     */
    private final List<String> threats = Collections.synchronizedList(new ArrayList<String>());

    private Scanner scan() throws InterruptedException {
        Scanner scanner = App.fromContext(RuntimeEnvironment.getApplication()).getScanner();
        scanner.setListener(new ScanListener() {
            public void onProgress(int progress) {
            }

            public void onComplete() {
            }

            public void onThreatFound(String threatName, String packageName) {
                threats.add(threatName + " " + packageName);
            }
        });
        scanner.start(1);
        // Polls every 100 ms for up to 600 rounds, about 60 seconds. On timeout it returns anyway,
        // so the assertions fail instead of the test hanging.
        for (int i = 0; i < 600 && scanner.getState() != Scanner.ScannerState.Completed; i++) {
            Thread.sleep(100);
        }
        return scanner;
    }

    @Test
    public void scanFlagsTamperedAppsAndBrowsersOpenToFreak() throws Exception {
        File duplicate = Phone.withDuplicateEntry(folder.getRoot(), "dup");
        File fakeId = Phone.make(folder.getRoot(), "fake", Phone.signatureBlock(true), "classes.dex");
        Phone.install("com.example.dup", duplicate, 1);
        Phone.install("com.example.fake", fakeId, 1);
        // Of the four packages, only dup and fake hold a flaw; clean has a valid chain and the
        // last one has no signature block.
        Phone.install("com.example.clean", Phone.make(folder.getRoot(), "clean", Phone.signatureBlock(false), "classes.dex"), 1);
        Phone.install("com.android.chrome", Phone.make(folder.getRoot(), "chrome", null, "classes.dex"), 2271000);

        Scanner scanner = scan();

        assertEquals(1, scanner.getMasterKeyCount());
        assertEquals(Arrays.asList(duplicate), scanner.getMasterKeyFiles());
        assertEquals(1, scanner.getFakeIdCount());
        assertEquals(Arrays.asList(fakeId), scanner.getFakeIdFiles());
        // Sorted so the comparison doesn't depend on the order of the reports.
        Collections.sort(threats);
        assertEquals(Arrays.asList("FakeId com.example.fake", "MasterKey com.example.dup"), threats);
        assertTrue(scanner.hasMalware());
        // SDK 35 has none of the platform flaws, and the host has no /system/lib OpenSSL.
        assertEquals(Collections.emptyList(), scanner.getDetectedNames());
    }

    @Test
    public void scanPausedAtAThreatStillEndsWhenTheScreenStopsIt() throws Exception {
        // 20 apps pace the pass to one second an app.
        Phone.install("com.example.dup", Phone.withDuplicateEntry(folder.getRoot(), "dup"), 1);
        for (int i = 0; i < 19; i++) {
            // These files are never created, so every detector finds them unreadable and flags
            // none.
            Phone.install("com.example.other" + i, new File(folder.getRoot(), "other" + i + ".apk"), 1);
        }
        final Scanner scanner = App.fromContext(RuntimeEnvironment.getApplication()).getScanner();
        final CountDownLatch paused = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        scanner.setListener(new ScanListener() {
            public void onProgress(int progress) {
            }

            public void onComplete() {
                completed.countDown();
            }

            public void onThreatFound(String threatName, String packageName) {
                // As the scan screen does while it asks to uninstall the app.
                scanner.pause();
                paused.countDown();
                // Runs on the scan thread after pause(), so the scan's own thread makes this call
                // in the paused state.
                scanner.checkOnScannerThread();
            }
        });
        scanner.start(1);
        assertTrue(paused.await(30, TimeUnit.SECONDS));
        // Gives the scan thread time to reach checkOnScannerThread before stop is called.
        Thread.sleep(200);

        scanner.stop();

        // Passes only if stop lets the paused scan still call onComplete within 10 seconds.
        assertTrue(completed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void deviceWidePassNamesTheFlawsOfAnAffectedRelease() throws Exception {
        Phone.install("com.android.chrome", Phone.make(folder.getRoot(), "chrome", null, "classes.dex"), 2272000);
        // SDK 17 is below both cut-offs, CertificateDetector's 19 and DuplicateEntryDetector's 18,
        // so both legacy checks return true.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        Scanner scanner;
        try {
            scanner = scan();
        } finally {
            // Restored in finally because SDK_INT is a static field that other tests in the same
            // runtime would otherwise see.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }

        assertEquals(Arrays.asList("FakeId", "MasterKey"), scanner.getDetectedNames());
        // The package installed above with version 2272000 is the first result and is expected to
        // have status 1.
        assertEquals(1, scanner.getResults().get(0).getStatus());
        // No app is flagged here, so the device-wide findings alone leave hasMalware false.
        assertFalse(scanner.hasMalware());
    }

    @Test
    public void nativeVersionCallReadsTheOpenSslLibrary() throws Exception {
        // getOpenSslVer is private, so reflection with setAccessible reaches it.
        Method getOpenSslVer = HeartbleedDetector.class.getDeclaredMethod("getOpenSslVer", String.class);
        getOpenSslVer.setAccessible(true);
        HeartbleedDetector detector = new HeartbleedDetector();

        // Loads the host's libcrypto.so.3 by name and expects a version string that begins with
        // OpenSSL 3.
        assertTrue(((String) getOpenSslVer.invoke(detector, "libcrypto.so.3")).startsWith("OpenSSL 3."));
        // An empty file named libcrypto.so is expected to give null.
        assertNull(getOpenSslVer.invoke(detector, folder.newFile("libcrypto.so").getPath()));
    }

    @Test
    public void crashOnAnyThreadLeavesItsStackTrace() throws Exception {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Nothing catches this, so the thread dies with an uncaught exception.
                throw new IllegalStateException("scan crashed");
            }
        });
        thread.start();
        thread.join();

        // This is the file CrashReporter appends to. The trace must name the exception and this
        // test class, which is on the thrown stack.
        File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
        String trace = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(trace.contains("IllegalStateException: scan crashed"));
        assertTrue(trace.contains("ScannerTest"));
    }

    @Test
    public void unreadableApksValidChainsAndUnlistedAppsAreNotFlagged() throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.notes";
        info.sourceDir = folder.newFile("notes.apk").getPath();
        // Not a zip, so both detectors must report not tampered, whether reading fails or finds no
        // entries.
        Files.write(new File(info.sourceDir).toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertFalse(new CertificateDetector().isTampered(info));
        assertFalse(new DuplicateEntryDetector().isTampered(info));

        info.sourceDir = Phone.make(folder.getRoot(), "signed", Phone.signatureBlock(false), "classes.dex").getPath();
        // A genuine chain verifies, so no forgery is found.
        assertFalse(new CertificateDetector().isTampered(info));

        // A package absent from the vulnerability table gives a null status.
        assertNull(new VulnerabilityDatabase().getDependencyStatus(info));
    }
}
