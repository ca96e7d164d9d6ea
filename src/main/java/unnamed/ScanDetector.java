/*
 * Common contract of the detectors. getName gives the threat name the scan reports, such as FakeId
 * or MasterKey.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

/**
 * One check of the scan. isLegacyCheckNeeded is the device-wide pass (the platform itself has the
 * flaw); isTampered is the per-app pass, run only when isEnabled.
 */
public interface ScanDetector {
    boolean isApplicable();

    boolean isEnabled();

    boolean isLegacyCheckNeeded();

    boolean isTampered(ApplicationInfo info);

    String getName();
}
