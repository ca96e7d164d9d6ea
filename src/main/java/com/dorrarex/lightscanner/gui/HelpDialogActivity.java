/*
 * Shows a title and a text taken from intent extras, and closes on the close button. createIntent
 * builds the launching intent, because onCreate reads the extras only under these two keys.
 */
package com.dorrarex.lightscanner.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrarex.lightscanner.R;

/**
 * A dialog screen with a title, a text and a button that closes it. FreakDialogActivity adds a
 * list of apps below the text.
 */
public class HelpDialogActivity extends BaseActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_DETAILS = "details";

    public static Intent createIntent(Context context, String title, String details) {
        Intent intent = new Intent(context, HelpDialogActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DETAILS, details);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookups below, which find no views until the layout is set.
        setContentView(R.layout.dialog);

        ((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.dialog_text)).setText(getIntent().getStringExtra(EXTRA_DETAILS));
        findViewById(R.id.dialog_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view fall through and do nothing.
        if (v.getId() == R.id.dialog_close) {
            finish();
        }
    }
}
