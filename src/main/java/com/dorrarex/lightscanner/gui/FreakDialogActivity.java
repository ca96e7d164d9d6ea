package com.dorrarex.lightscanner.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrarex.lightscanner.App;
import com.dorrarex.lightscanner.R;

import java.util.ArrayList;

import unnamed.BrowserInfo;

/**
 * A dialog screen that lists, with icon and label, the scanned apps that are open to FREAK.
 */
public class FreakDialogActivity extends BaseActivity {
    private static final String EXTRA_RESULTS = "results";

    public static Intent loadAppIcon(Context context, ArrayList results) {
        Intent intent = new Intent(context, FreakDialogActivity.class);
        intent.putExtra(EXTRA_RESULTS, results);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.freak_report_title);
        ((TextView) findViewById(R.id.dialog_text)).setText(R.string.freak_report_message);
        findViewById(R.id.dialog_close).setOnClickListener(this);

        LinearLayout list = (LinearLayout) findViewById(R.id.dialog_list);
        PackageManager packageManager = getPackageManager();
        ArrayList results = (ArrayList) getIntent().getSerializableExtra(EXTRA_RESULTS);
        for (int i = 0; i < results.size(); i++) {
            BrowserInfo browser = (BrowserInfo) results.get(i);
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
        App.fromContext(this).getFontManager().setFontForView(list, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_close) {
            finish();
        }
    }
}
