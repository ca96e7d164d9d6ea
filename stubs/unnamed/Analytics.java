/*
 * Every call only logs at debug level under one tag, and init adds the context's package name.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: each event is only
 * written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void sendStartScanEvent() {
        Log.d(TAG, "start scan");
    }

    public static void sendTracking() {
        Log.d(TAG, "tracking");
    }

    public static void sendOpenBannerEvent() {
        Log.d(TAG, "open banner");
    }
}
