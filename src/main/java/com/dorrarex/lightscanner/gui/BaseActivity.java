/*
 * Supplies an empty onClick; subclasses override it, and clicks they don't handle do nothing.
 */
package com.dorrarex.lightscanner.gui;

import android.app.Activity;
import android.view.View;

/**
 * The app's screens are the click listeners of their own views.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
