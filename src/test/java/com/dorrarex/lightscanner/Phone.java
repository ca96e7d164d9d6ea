/*
 * Test helper that builds APK zip files, registers them as installed packages with Robolectric's
 * package manager, and drives ScanActivity through its scan. A run calls make, withDuplicateEntry
 * or signatureBlock to build the files. It then calls install to register them, launch to open the
 * scan screen, and scanToEnd to play the scan out.
 */
package com.dorrarex.lightscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.dorrarex.lightscanner.gui.ScanActivity;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The phone's side for the tests and the start: makes APK files, installs them and drives the scan screen. */
public final class Phone {
    private Phone() {
    }

    /** Opens the screen that the manifest names as launcher. */
    public static ScanActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test opens whatever screen is declared as launcher;
        // the cast below fails if that screen is not ScanActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume before returning it.
        return (ScanActivity) Robolectric.buildActivity(screen, launcher).setup().get();
    }

    /**
     * Drives the scan screen to its end as a user who skips every uninstall request. Each new
     * progress text and each threat prompt goes to log as it happens. Returns the intent the scan
     * screen starts at its end.
     */
    public static Intent scanToEnd(ScanActivity scan, Consumer<String> log) throws InterruptedException {
        TextView progress = (TextView) scan.findViewById(R.id.scan_progress);
        String shown = null;
        while (true) {
            // Logs only when the text has changed since the last check, so repeated polls add no
            // lines.
            if (!progress.getText().toString().equals(shown)) {
                shown = progress.getText().toString();
                log.accept(shown);
            }
            ShadowActivity.IntentForResult prompt = shadowOf(scan).peekNextStartedActivityForResult();
            // Only starts made for a result, with a request code of 0 or more, count as prompts;
            // other starts stay queued for the return below.
            if (prompt != null && prompt.requestCode >= 0) {
                shadowOf(scan).getNextStartedActivityForResult();
                log.accept("Prompt " + prompt.requestCode + " " + prompt.intent.getAction() + " " + prompt.intent.getData()
                        + ": " + ShadowToast.getTextOfLatestToast());
                // Answering RESULT_CANCELED plays the user declining the uninstall.
                shadowOf(scan).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
            }
            if (scan.isFinishing()) {
                break;
            }
            // Gives the scan thread time to work, then runs what it posted to the main looper,
            // such as progress updates and the finish task.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the next started activity still queued, such as the result screen started when
        // the scan finishes.
        return shadowOf(scan).getNextStartedActivity();
    }

    /** Installs a non-system app whose sourceDir is the given file. */
    public static void install(String packageName, File apk, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // Flags 0 sets no system flag, so the app counts as user-installed.
        info.applicationInfo.flags = 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** An APK with the named entries; signatureBlock, when given, is stored as META-INF/CERT.RSA. */
    public static File make(File dir, String name, byte[] signatureBlock, String... entries) throws Exception {
        File apk = new File(dir, name + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                // Each entry's content is its own name in UTF-8, so no entry is empty.
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
            if (signatureBlock != null) {
                // Written after the other entries, so it is the last entry in the file.
                zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
                zip.write(signatureBlock);
            }
        }
        return apk;
    }

    /** An APK holding classes.dex twice. */
    public static File withDuplicateEntry(File dir, String name) throws Exception {
        // ZipOutputStream rejects a repeated name, so the file is written with classes.dey and
        // renamed in the raw bytes afterwards.
        File apk = make(dir, name, null, "AndroidManifest.xml", "classes.dex", "classes.dey");
        byte[] content = Files.readAllBytes(apk.toPath());
        // ISO-8859-1 maps each byte to one char and back unchanged, and both names have the same
        // length, so offsets and sizes stay valid.
        String text = new String(content, StandardCharsets.ISO_8859_1).replace("classes.dey", "classes.dex");
        Files.write(apk.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return apk;
    }

    /**
     * A PKCS#7 signature block with an app certificate and the "CN=CA" certificate that it names as
     * issuer; forged: the app certificate is signed by another key than the CA's.
     */
    public static byte[] signatureBlock(boolean forged) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair ca = generator.generateKeyPair();
        KeyPair app = generator.generateKeyPair();
        // The CA certificate is signed by its own key and is the issuer that the app certificate
        // names.
        X509Certificate caCert = certificate("CN=CA", ca, ca);
        // A forged block signs the app certificate with a third key, so verifying it with the CA's
        // key fails in CertificateDetector.
        X509Certificate appCert = certificate("CN=App", app, forged ? generator.generateKeyPair() : ca);
        // Encodes the path, app first and then CA, as a PKCS#7 block like the one an APK carries
        // in META-INF.
        return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(appCert, caCert)).getEncoded("PKCS7");
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKeys, KeyPair signer) throws Exception {
        // Every certificate names CN=CA as issuer, and the serial and validity window are fixed.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE,
                new Date(0), new Date(4102444800000L), new X500Name(subject), subjectKeys.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }
}
