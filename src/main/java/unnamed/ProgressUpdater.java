/*
 * Carries progress from the scan thread to the UI. setProgress stores the value, and each posted
 * run shows whatever value is stored at that moment.
 */
package unnamed;

import android.app.Activity;
import android.widget.TextView;

import com.dorrarex.lightscanner.R;
import com.dorrarex.lightscanner.gui.controls.CircleProgressBar;

/**
 * Posted to the UI thread for each progress callback; shows the last value stored.
 */
public class ProgressUpdater implements Runnable {
    private final Activity activity;
    private final CircleProgressBar progressCircle;
    private final TextView progressText;
    /**
     * Volatile so the UI thread sees the scan thread's newest write.
     */
    private volatile int progress;

    public ProgressUpdater(Activity activity, CircleProgressBar progressCircle, TextView progressText) {
        this.activity = activity;
        this.progressCircle = progressCircle;
        this.progressText = progressText;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public final void run() {
        // Read once, so the circle and the text show the same number.
        int progress = this.progress;
        progressCircle.setProgress(progress);
        progressText.setText(activity.getString(R.string.scan_screen_progress, progress));
    }
}
