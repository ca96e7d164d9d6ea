/*
 * Static helpers for screen size: a size-class check from resources and the display's pixel size.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

import com.dorrarex.lightscanner.App;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True on a large or extra-large screen, from the app's own configuration.
     */
    public static boolean isTablet() {
        // The mask keeps only the size bits. LARGE and XLARGE compare at or above LARGE, while
        // NORMAL and SMALL fall below it.
        int size = App.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Fills size with the display's width and height in pixels.
     */
    public static void getDisplaySize(Context context, Point size) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Writes into the caller's Point instead of returning a new one.
        windowManager.getDefaultDisplay().getSize(size);
    }
}
