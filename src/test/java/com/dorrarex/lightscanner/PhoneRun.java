/*
 * Ties Phone's helpers into one run: install, scan with the log going to standard output, then
 * read back the result screen.
 */
package com.dorrarex.lightscanner;

import android.view.View;
import android.widget.TextView;

import com.dorrarex.lightscanner.gui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start (see README): runs the app on a Robolectric phone with the APK files named in -Dapks
 * installed, and prints what the screens show. A plain test run skips it; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    @Test
    public void run() throws Exception {
        // The default empty property splits into one empty path, which the check below skips; so
        // are empty items from doubled commas.
        for (String path : System.getProperty("apks", "").split(",")) {
            if (!path.isEmpty()) {
                File apk = new File(path).getAbsoluteFile();
                // The package name is the file name with a trailing .apk removed; for example,
                // notes.apk installs as notes.
                Phone.install(apk.getName().replaceFirst("\\.apk$", ""), apk, 1);
            }
        }
        // Building from the intent the scan screen started gives the result screen what the app
        // would pass it.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class,
                Phone.scanToEnd(Phone.launch(), System.out::println)).setup().get();

        View screen = result.getWindow().getDecorView();
        print(screen, "Title", R.id.result_title);
        print(screen, "Subtitle", R.id.result_subtitle);
        print(screen, "Recommendation", R.id.result_recommends);
        for (int row : new int[] { R.id.fakeid, R.id.heartbleed, R.id.masterkey, R.id.freak }) {
            View item = screen.findViewById(row);
            System.out.println(((TextView) item.findViewById(R.id.vulnName)).getText() + ": "
                    + ((TextView) item.findViewById(R.id.vulnStatus)).getText());
        }
    }

    private static void print(View screen, String label, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // A view that is not VISIBLE prints (hidden) instead of its text.
        System.out.println(label + ": " + (view.getVisibility() == View.VISIBLE ? view.getText() : "(hidden)"));
    }
}
