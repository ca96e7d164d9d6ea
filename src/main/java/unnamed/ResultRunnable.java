/*
 * Posted task that refreshes the result screen's views once, then calls ResultActivity's two clear
 * helpers with null for its handler and its refresh task.
 */
package unnamed;

import com.dorrarex.lightscanner.gui.ResultActivity;

/**
 * The delayed refresh of the result screen: apps removed since the scan are counted as deleted.
 */
public class ResultRunnable implements Runnable {
    private final ResultActivity activity;

    public ResultRunnable(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ResultActivity.refreshViews(activity);
        ResultActivity.clearHandler(activity, null);
        ResultActivity.clearRefreshTask(activity, null);
    }
}
