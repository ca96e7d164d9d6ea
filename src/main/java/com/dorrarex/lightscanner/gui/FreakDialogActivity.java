/*
 * Builds the FREAK help dialog from scan results passed in its intent, adding one icon-and-label
 * row per installed app whose status is 2. createIntent reuses HelpDialogActivity.createIntent for
 * the title and text extras and then adds the results list. onCreate lets the parent inflate the
 * layout and fill the texts before it looks up the list and adds rows to it.
 */
package com.dorrarex.lightscanner.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrarex.lightscanner.App;
import com.dorrarex.lightscanner.R;

import java.util.ArrayList;

import unnamed.BrowserInfo;

/**
 * The help dialog about FREAK, listing with icon and label the scanned apps that are open to it.
 */
public class FreakDialogActivity extends HelpDialogActivity {
    private static final String EXTRA_RESULTS = "results";

    public static Intent createIntent(Context context, ArrayList<BrowserInfo> results) {
        Intent intent = createIntent(context, context.getString(R.string.freak_report_title),
                context.getString(R.string.freak_report_message));
        // The parent's builder targets HelpDialogActivity, so this retargets the same intent,
        // extras and all, at this class.
        intent.setClass(context, FreakDialogActivity.class);
        intent.putExtra(EXTRA_RESULTS, results);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This lookup finds the list only because super.onCreate has already set the layout.
        LinearLayout list = (LinearLayout) findViewById(R.id.dialog_list);
        PackageManager packageManager = getPackageManager();
        ArrayList results = (ArrayList) getIntent().getSerializableExtra(EXTRA_RESULTS);
        for (int i = 0; i < results.size(); i++) {
            BrowserInfo browser = (BrowserInfo) results.get(i);
            // Any other status, such as 1, gets no row.
            if (browser.getStatus() != 2) {
                continue;
            }
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(browser.getPackageName(), 0);
                Drawable icon = info.loadIcon(packageManager);
                TextView item = new TextView(this);
                item.setText(info.loadLabel(packageManager));
                item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                list.addView(item);
            } catch (PackageManager.NameNotFoundException e) {
                // Removed since the scan: nothing to show
            }
        }
        // Runs after the loop, so every new row is already inside the list when the font is
        // applied to it.
        App.fromContext(this).getFontManager().setFontForView(list, 0);
    }
}
