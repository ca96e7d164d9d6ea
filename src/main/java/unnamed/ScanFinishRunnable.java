/*
 * Posted task that ends the scan flow.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.dorrarex.lightscanner.gui.ResultActivity;

/**
 * Opens the result screen and closes the scan screen.
 */
public class ScanFinishRunnable implements Runnable {
    private final Activity activity;

    public ScanFinishRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Starts the result screen before finishing, so the scan screen launches it while still
        // running.
        activity.startActivity(new Intent(activity, ResultActivity.class));
        activity.finish();
    }
}
