/*
 * Loads TrueType fonts from the app's assets and applies them to every text view in a view tree.
 * setFontForView maps an integer to a Font constant, loadTypeface builds the asset path from the
 * font's short name and keeps each loaded Typeface in a per-instance map, and applyTypeface walks
 * the views recursively.
 */
package com.dorrarex.lightscanner;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class FontManager {
    private final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    private final String fontDirectory;

    public FontManager() {
        this(null);
    }

    public FontManager(String fontDirectory) {
        this.fontDirectory = fontDirectory;
    }

    /**
     * Each name is read from assets at most once per FontManager as long as loading succeeds;
     * later calls return the cached Typeface.
     */
    private Typeface loadTypeface(String fontName, Context context) {
        Typeface typeface = this.typefaceCache.get(fontName);
        if (typeface == null) {
            String fontPath = this.getFontPath(fontName);
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            if (typeface == null) {
                throw new NoSuchElementException("Font " + fontPath + " could not be found");
            }

            this.typefaceCache.put(fontName, typeface);
        }

        return typeface;
    }

    /**
     * With directory "fonts" and name "RCB" this yields "fonts/RCB.TTF"; a null or empty directory
     * gives just "RCB.TTF" at the asset root.
     */
    private String getFontPath(String fontName) {
        fontName = fontName + ".TTF";
        return !TextUtils.isEmpty(this.fontDirectory)?this.fontDirectory + File.separator + fontName:fontName;
    }

    /**
     * Descends depth-first into every ViewGroup child, so nested layouts are covered; TextView
     * subclasses such as buttons also match, and any other leaf view is left unchanged.
     */
    private void applyTypeface(Typeface typeface, View view) {
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;

            for(int index = 0; index < group.getChildCount(); ++index) {
                View child = group.getChildAt(index);
                this.applyTypeface(typeface, child);
            }
        } else if(view instanceof TextView) {
            ((TextView)view).setTypeface(typeface);
        }

    }

    private void applyFont(Font font, View view) {
        this.applyTypeface(this.loadTypeface(font.getName(), view.getContext()), view);
    }

    public final void setFontForView(View view, int index) {
        applyFont(Font.fromInt(index), view);
    }

    public static enum Font {
        Default(0, "RCR"),
        Bold(1, "RCB");

        private final int mIndex;
        private final String mName;

        private Font(int index, String name) {
            this.mIndex = index;
            this.mName = name;
        }

        final String getName() {
            return this.mName;
        }

        /**
         * Index 0 gives Default and 1 gives Bold; any other value throws IllegalArgumentException,
         * which setFontForView passes on to its caller.
         */
        public static Font fromInt(int index) {
            for (Font font : values()) {
                if (font.mIndex == index) {
                    return font;
                }
            }

            throw new IllegalArgumentException("Wrong font index: " + index);
        }
    }
}
