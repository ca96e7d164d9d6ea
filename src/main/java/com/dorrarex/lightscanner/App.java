/*
 * Sets up process-wide state when the Android app starts: it stores the application context for
 * static access, names the main thread, installs itself as the default uncaught-exception handler,
 * creates the font manager and then initializes analytics. Crashes are saved through a crash
 * reporter and then passed on to whatever handler was installed before. A single Scanner with
 * three detectors is built on first request.
 */
package com.dorrarex.lightscanner;

import android.app.Application;
import android.content.Context;

import com.dorrarex.lightscanner.agent.HeartbleedDetector;
import com.dorrarex.lightscanner.agent.Scanner;

import unnamed.Analytics;
import unnamed.CertificateDetector;
import unnamed.CrashReporter;
import unnamed.DuplicateEntryDetector;

public class App extends Application implements Thread.UncaughtExceptionHandler {
    private static Context appContext;

    /**
     * Works for the Application itself or any other context, such as an activity, by going through
     * getApplicationContext; the cast only holds when this class is the app's Application.
     */
    public static App fromContext(Context context) {
        return (context instanceof Application) ? (App) context : (App) context.getApplicationContext();
    }
    public static Context getAppContext() {
        return appContext;
    }
    private FontManager fontManager;
    /**
     * Read at construction, before onCreate installs this object, so it holds the earlier handler
     * that crashes are forwarded to.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler =
        Thread.getDefaultUncaughtExceptionHandler();
    private volatile Scanner scanner;

    public final FontManager getFontManager() {
        return this.fontManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Thread.currentThread().setName("KScannerUiThread");
        Thread.setDefaultUncaughtExceptionHandler(this);

        fontManager = new FontManager("fonts");
        Analytics.init(this);
    }

    /**
     * Lazily created once under the lock, and published only with its detectors. The volatile field
     * lets later calls skip locking.
     */
    public final Scanner getScanner() {
        if (scanner == null) {
            synchronized (this) {
                if (scanner == null) {
                    Scanner scanner = new Scanner(this);
                    scanner.addDetector(new CertificateDetector());
                    scanner.addDetector(new HeartbleedDetector());
                    scanner.addDetector(new DuplicateEntryDetector());
                    this.scanner = scanner;
                }
            }
        }
        return scanner;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        new CrashReporter().saveStackTrace(ex);
        defaultExceptionHandler.uncaughtException(thread, ex);
    }
}
