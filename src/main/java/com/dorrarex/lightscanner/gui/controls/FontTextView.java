/*
 * A TextView that takes its font from the app's font manager and can show HTML text given as an
 * XML attribute, optionally with tappable links. As in FontButton, the constructors chain to the
 * three-argument form, and attribute handling is skipped in the layout editor.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorrarex.lightscanner.App;

import unnamed.StyleableIds;

public class FontTextView extends TextView {
    
    public FontTextView(Context context) {
        this(context, null);
    }
    
    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyFont(context, attrs);
        }
    }
    
    private void applyFont(Context context, AttributeSet attrs) {
        if (attrs != null) {
            boolean fontIsSet = false;
            TypedArray styleArray = context.obtainStyledAttributes(attrs, StyleableIds.FontTextView);
            try {
                // Only attributes present in the XML are visited, each once, in the order getIndex
                // returns them.
                for (int i = 0; i < styleArray.getIndexCount(); i++) {
                    int value = styleArray.getIndex(i);
                    switch (value) {
                    case 0: // htmlText
                        String htmlText = styleArray.getString(i);
                        if (htmlText != null) {
                            // Html.fromHtml turns the markup into styled text, replacing any text
                            // the superclass set from android:text.
                            setText(Html.fromHtml(htmlText));
                        }
                        break;
                    case 1: // htmlAllowLinks
                        if (styleArray.getBoolean(i, false)) {
                            // Without a LinkMovementMethod, the link spans produced by fromHtml
                            // are shown but do not react to taps.
                            setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        break;
                    case 2: // typeface
                        App.fromContext(context).getFontManager().setFontForView(this, styleArray.getInt(i, 0));
                        fontIsSet = true;
                        break;
                    }
                }
            } finally {
                styleArray.recycle();
            }
            
            if (!fontIsSet) {
                // No typeface attribute means font 0; a view with null attrs gets no font call.
                App.fromContext(context).getFontManager().setFontForView(this, 0);
            }
        }
    }
}
