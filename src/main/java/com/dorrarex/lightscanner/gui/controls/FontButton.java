/*
 * A Button that takes its font from the app's font manager, chosen by an XML attribute. The
 * constructors chain to the three-argument form with the platform button style, and font selection
 * is skipped in the layout editor.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorrarex.lightscanner.App;

import unnamed.StyleableIds;

public class FontButton extends Button {

    public FontButton(Context context) {
        this(context, null);
    }
    
    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyFont(context, attrs);
        }
    }
    
    private void applyFont(Context context, AttributeSet attrs) {
        // A button built in code with null attrs gets no font call at all.
        if (attrs != null) {
            boolean fontIsSet = false;
            TypedArray styleArray = context.obtainStyledAttributes(attrs, StyleableIds.FontButton);
            try {
                // getIndex yields only attributes actually set in the XML, so fontIsSet stays
                // false when the typeface attribute is absent.
                for (int i = 0; i < styleArray.getIndexCount(); i++) {
                    int value = styleArray.getIndex(i);
                    switch (value) {
                    case 0: // typeface
                        App.fromContext(context).getFontManager().setFontForView(this, styleArray.getInt(i, 0));
                        fontIsSet = true;
                        break;
                    }
                }
            } finally {
                styleArray.recycle();
            }
            
            if (!fontIsSet) {
                // Falls back to font 0 when the XML sets no typeface.
                App.fromContext(context).getFontManager().setFontForView(this, 0);
            }
        }
    }
}
