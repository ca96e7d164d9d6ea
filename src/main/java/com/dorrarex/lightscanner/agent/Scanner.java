/*
 * Runs one background scan of installed apps and keeps its findings for the UI. start launches run
 * on a new thread; run first asks each detector for a device-wide check, then looks every other
 * app up in a vulnerability database, then passes each remaining app through each enabled
 * detector, padding that phase to about twenty seconds when the checks are quick and reporting
 * percentage progress and threats to an optional listener. pause, resume and stop change a
 * volatile state that the scan thread checks under a shared lock, and the result getters throw
 * until the state is Completed.
 */
package com.dorrarex.lightscanner.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.Analytics;
import unnamed.BrowserInfo;
import unnamed.ScanDetector;
import unnamed.ScanListener;
import unnamed.VulnerabilityDatabase;

public final class Scanner implements Runnable {

    private static String SCAN_EVENT_KEY = "scan_event_sent";

    /**
     * isSecurityAppInstalled stops at the first of these packages that the package manager knows.
     */
    private static final String[] SECURITY_PACKAGES = { "com.kms.free",
            "com.dorrarex.kes", "com.kms", "com.kms.assurant",
            "com.kms.samsungglobal", "com.kms.samsungglobal",
            "com.kms.samsungpromo", "com.kms.playphone" };

    private final Context context;
    /**
     * Monitor for pausing: waitWhilePaused waits on it, and resume and stop notify it.
     */
    private final Object lock;

    private final List<ScanDetector> detectors;
    private final List<Object> pendingResults;
    private final List<String> detectedNames;
    private final List<File> masterKeyFiles;
    private final List<File> fakeIdFiles;
    private final List<BrowserInfo> results;
    /**
     * Bit 1 makes run drop system apps (ApplicationInfo.FLAG_SYSTEM). start sets this value from
     * its argument.
     */
    private volatile int flags;
    private volatile float progress;
    private volatile ScannerState state;
    private volatile int masterKeyCount;
    private volatile int fakeIdCount;
    /**
     * Set by start and cleared at the end of run; start refuses to launch a second thread while
     * this one is alive.
     */
    private Thread scanThread;
    /**
     * A callback to receive notifications from Scanner
     */
    private ScanListener listener;

    public Scanner(Context context) {
        this.context = context;
        lock = new Object();

        detectors = new ArrayList<ScanDetector>();
        pendingResults = new ArrayList<Object>();
        detectedNames = new ArrayList<String>();
        masterKeyFiles = new ArrayList<File>();
        fakeIdFiles = new ArrayList<File>();
        results = new ArrayList<BrowserInfo>();

        setState(ScannerState.Paused);
    }

    public final void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public final void addDetector(ScanDetector detector) {
        detectors.add(detector);
    }

    public final List<String> getDetectedNames() {
        ensureFinished();
        return Collections.unmodifiableList(detectedNames);
    }

    /**
     * Returns a copy, so the caller can change it without touching the scanner's list.
     */
    public final ArrayList<BrowserInfo> getResults() {
        ensureFinished();
        return new ArrayList<BrowserInfo>(results);
    }

    /**
     * Drops, from the stored list itself, files that no longer exist on disk, walking backwards so
     * removals don't shift unchecked entries; the returned view reflects the pruned list.
     */
    public final List<File> getMasterKeyFiles() {
        ensureFinished();
        for (int i = masterKeyFiles.size() - 1; i >= 0; i--)
            if (!masterKeyFiles.get(i).exists())
                masterKeyFiles.remove(i);

        return Collections.unmodifiableList(masterKeyFiles);
    }

    public final List<File> getFakeIdFiles() {
        ensureFinished();
        for (int i = fakeIdFiles.size() - 1; i >= 0; i--)
            if (!fakeIdFiles.get(i).exists())
                fakeIdFiles.remove(i);

        return Collections.unmodifiableList(fakeIdFiles);
    }

    public final boolean hasMalware() {
        Iterator<BrowserInfo> it = getResults().iterator();
        while (it.hasNext()) {
            if (2 == it.next().getStatus()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The malware check runs last and, through getResults, throws unless the scan is Completed; if
     * any earlier list is non-empty it returns false without that check.
     */
    public final boolean hasNoResults() {
        return pendingResults.isEmpty() && detectedNames.isEmpty()
                && masterKeyFiles.isEmpty() && fakeIdFiles.isEmpty()
                && !hasMalware();
    }

    public final int getMasterKeyCount() {
        ensureFinished();
        return masterKeyCount;
    }

    public final int getFakeIdCount() {
        ensureFinished();
        return fakeIdCount;
    }

    public final boolean isSecurityAppInstalled() {
        PackageManager packageManager = this.context.getPackageManager();
        for (String packageName : SECURITY_PACKAGES) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        return false;
    }

    /**
     * Sets Running before the thread starts so its first waitWhilePaused call doesn't block. The
     * start-scan analytics event is sent only on the first scan, marked by a flag in the default
     * shared preferences that commit writes synchronously.
     */
    public final synchronized void start(int flags) {
        if (scanThread == null || !scanThread.isAlive()) {
            this.flags = flags;
            this.setState(ScannerState.Running);

            scanThread = new Thread(this);
            scanThread.start();

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this.context);
            boolean sendStartScan = !preferences.getBoolean(SCAN_EVENT_KEY, false);
            if (sendStartScan) {
                Analytics.sendStartScanEvent();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SCAN_EVENT_KEY, true);
                editor.commit();
            }
        }
    }

    /**
     * Only sets Completed, under the lock with notify so a paused thread wakes. run checks the
     * state between apps, stops early, and still reports 100% and onComplete.
     */
    public final synchronized void stop() {
        if (this.scanThread != null && this.scanThread.isAlive()) {
            synchronized (lock) {
                setState(ScannerState.Completed);
                lock.notify();
            }
        }
    }

    public final void pause() {
        synchronized (lock) {
            setState(ScannerState.Paused);
        }
    }

    /**
     * notify wakes one waiter, which here can only be the scan thread blocked in waitWhilePaused.
     */
    public final void resume() {
        synchronized (lock) {
            this.setState(ScannerState.Running);
            lock.notify();
        }
    }

    /**
     * Lets code on the scan thread honour a pause; from any other thread, or with no scan running,
     * it throws.
     */
    public final void checkOnScannerThread() {
        if (scanThread == null
                || scanThread.getId() != Thread.currentThread().getId()) {
            throw new RuntimeException(
                    "Can be called only from scanner thread");
        }

        waitWhilePaused();
    }

    @Override
    public final void run() {
        // Clears findings from a previous scan so results never mix between runs, and reports 0%.
        reset();

        List<ApplicationInfo> apps = context.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        String packageName = this.context.getPackageName();

        final int detectorCount = detectors.size();
        // The device-wide checks take 10% in total, e.g. 3.33% each for three detectors; with no
        // detectors the step is infinite but the loop never adds it.
        float detectorStep = 10.0F / detectorCount;

        for (int i = 0; i < detectorCount; i++) {
            ScanDetector detector = detectors.get(i);
            if (detector.isApplicable() && detector.isLegacyCheckNeeded()) {
                detectedNames.add(detector.getName());
            }
            this.addProgress(detectorStep);
            waitWhilePaused();
        }

        VulnerabilityDatabase database = new VulnerabilityDatabase();

        // Walks backwards so apps.remove(i) doesn't shift unvisited entries. Only this app's own
        // package is removed. Every other app gets a database lookup.
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (this.state == ScannerState.Completed) {
                break;
            }

            ApplicationInfo info = apps.get(i);
            if (!info.packageName.equals(packageName)) {
                BrowserInfo status = database.getDependencyStatus(info);
                if (status != null) {
                    results.add(status);
                }
                continue;
            }

            apps.remove(i);
        }

        // The database pass adds 5%, so after the device-wide checks progress stands at 15% here.
        this.addProgress(5.0F);

        // Skip system applications
        if ((this.flags & 1) != 0) {
            // The database pass above has already run, so system apps still got lookups; only the
            // detector pass skips them.
            int i = apps.size() - 1;

            while (i >= 0) {
                ApplicationInfo info = apps.get(i);
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    apps.remove(i);
                }
                i--;
            }
        }

        int appCount = apps.size();
        if (appCount > 0) {
            // Splits the remaining progress and a 20 s budget evenly: with 15% reached and 40
            // apps, each app adds 2.125% and is paced to 500 ms.
            float appStep = (100.0F - this.progress) / appCount;
            long timePerApp = 20000L / appCount;

            for (int i = 0; this.state != ScannerState.Completed
                    && i < appCount; i++) {
                ApplicationInfo info = apps.get(i);
                long startTime = System.currentTimeMillis();

                for (int j = 0; j < detectorCount; j++) {
                    ScanDetector detector = detectors.get(j);
                    if (detector.isEnabled() && detector.isTampered(info)) {
                        // Only detectors named "MasterKey" and "FakeId" feed the file lists and
                        // counters; any other tampering detector is reported only through the
                        // listener.
                        if (detector.getName().equals("MasterKey")) {
                            ++masterKeyCount;
                            this.masterKeyFiles.add(new File(info.sourceDir));
                        } else if (detector.getName().equals("FakeId")) {
                            ++fakeIdCount;
                            this.fakeIdFiles.add(new File(info.sourceDir));
                        }

                        if (listener != null && info.packageName != null) {
                            listener.onThreatFound(detector.getName(),
                                    info.packageName);
                        }
                    }

                    // Checked after every detector on every app, so a pause takes effect within
                    // one detector call.
                    waitWhilePaused();
                }

                long endTime = System.currentTimeMillis();
                // Sleeps for whatever is left of this app's time slice; if the detectors took
                // longer, the remainder is negative and the progress is added without sleeping.
                this.sleepAndProgress(appStep, timePerApp - (endTime - startTime));
            }
        } else {
            // With no apps left, the whole remaining share is paced over 20 s.
            this.sleepAndProgress(100.0F - this.progress, 20000L);
        }

        this.finishProgress(100.0F);
        this.setState(ScannerState.Completed);

        if (listener != null) {
            listener.onComplete();
        }

        // Cleared so start and checkOnScannerThread no longer treat this thread as the current
        // scan.
        this.scanThread = null;
    }

    private void sleepAndProgress(float percent, long time) {
        // Splits time into slices of roughly 500 ms: 1300 ms gives 2 sleeps of 650 ms, each adding
        // half of percent; zero or negative time still gives one slice, so progress is always
        // added.
        int count = (int) (time / 500L);
        if (count <= 0) {
            count = 1;
        }

        long sleepTime = time / count;
        float adv = percent / count;
        for (int i = 0; i < count; i++) {
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    ;
                }
            }
            this.addProgress(adv);
        }
    }

    public final ScannerState getState() {
        return this.state;
    }

    public final int getProgress() {
        return (int) this.progress;
    }

    private void setState(ScannerState state) {
        this.state = state;
    }

    /**
     * Interrupts are swallowed, so the loop keeps waiting until another thread sets a state other
     * than Paused.
     */
    private void waitWhilePaused() {
        synchronized (lock) {
            while (this.state == ScannerState.Paused) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    ;
                }
            }
        }
    }

    /**
     * Snaps progress to exactly 100 and tells the listener, covering any float rounding left by
     * the many small additions.
     */
    private void finishProgress(float percent) {
        this.progress = 100.0f;
        this.notifyProgress();
    }

    private void addProgress(float percent) {
        this.progress += percent;
        this.notifyProgress();
    }

    private void notifyProgress() {
        // Clamps overshoot, e.g. from rounded step sums, so the listener never sees more than 100.
        if (this.progress > 100.0F) {
            this.progress = 100.0F;
        }

        if (listener != null) {
            this.listener.onProgress((int) this.progress);
        }
    }

    private void reset() {
        this.progress = 0.0F;
        this.masterKeyCount = this.fakeIdCount = 0;
        this.pendingResults.clear();
        this.detectedNames.clear();
        this.masterKeyFiles.clear();
        this.fakeIdFiles.clear();
        this.results.clear();

        if (this.listener != null) {
            this.listener.onProgress((int) this.progress);
        }
    }

    /**
     * Guards every result getter; the constructor starts in Paused, so before any scan finishes
     * these calls throw.
     */
    private void ensureFinished() {
        if (this.state != ScannerState.Completed) {
            throw new RuntimeException(
                    "This function can be called only when scan was finished");
        }
    }

    public static enum ScannerState {
        Running, Paused, Completed;
    }
}
