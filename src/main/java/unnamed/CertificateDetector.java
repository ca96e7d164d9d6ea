/*
 * Checks an APK's signature blocks for a certificate whose named issuer, present in the same
 * block, fails to verify it. isTampered opens the APK as a zip and picks META-INF entries by
 * extension. It parses each one as a set of X.509 certificates and hands the set to
 * hasForgedIssuer. The first forged block ends the scan with true.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * FakeId: a signature block whose chain names an issuer that is in the chain too, but whose key
 * did not sign the certificate. The platform trusted such a chain without checking the signature.
 */
public class CertificateDetector implements ScanDetector {

    @Override
    public final boolean isApplicable() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    /**
     * Android 2.1 to 4.4 did not check that an issuer in the chain signed the certificate.
     */
    @Override
    public final boolean isLegacyCheckNeeded() {
        // Example: SDK 17 gives true and SDK 21 gives false.
        return Build.VERSION.SDK_INT <= 19;
    }

    /**
     * Reads every PKCS#7 signature block in META-INF. An APK that can't be read is not tampered.
     */
    @Override
    public final boolean isTampered(ApplicationInfo info) {
        // Declared outside the try so the finally block can close it on every path, including the
        // early true return.
        ZipFile apk = null;
        try {
            apk = new ZipFile(info.sourceDir);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!isSignatureBlock(entry.getName())) {
                    continue;
                }
                InputStream stream = apk.getInputStream(entry);
                try {
                    // A block that parses but holds no subject-issuer pair gives false, and the
                    // loop moves on to the next block.
                    if (hasForgedIssuer(new ArrayList<Certificate>(factory.generateCertificates(stream)))) {
                        return true;
                    }
                } finally {
                    stream.close();
                }
            }
        } catch (IOException e) {
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
        return false;
    }

    @Override
    public final String getName() {
        return "FakeId";
    }

    /**
     * Case-insensitive, so meta-inf/cert.rsa matches. Any depth under META-INF counts, and other
     * extensions are skipped.
     */
    private static boolean isSignatureBlock(String name) {
        String upper = name.toUpperCase();
        return upper.startsWith("META-INF/")
                && (upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
    }

    /**
     * Tries every ordered pair (i, j), with i and j distinct, where j's subject equals i's issuer,
     * and verifies i with j's key; one failed verification means forged. A self-signed certificate
     * is never checked against itself, and a certificate whose issuer is absent is never checked.
     * Example: [app issued by CN=CA, CA] checks only the app certificate against the CA's key.
     */
    private static boolean hasForgedIssuer(List<Certificate> certificates) {
        for (int i = 0; i < certificates.size(); i++) {
            X509Certificate certificate = (X509Certificate) certificates.get(i);
            for (int j = 0; j < certificates.size(); j++) {
                X509Certificate issuer = (X509Certificate) certificates.get(j);
                if (i == j || !issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    continue;
                }
                try {
                    certificate.verify(issuer.getPublicKey());
                } catch (GeneralSecurityException e) {
                    return true;
                }
            }
        }
        return false;
    }
}
