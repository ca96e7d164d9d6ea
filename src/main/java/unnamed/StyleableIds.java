/*
 * Attribute arrays for obtainStyledAttributes; a control's index into the returned TypedArray is
 * the attribute's position here.
 */
package unnamed;

import com.dorrarex.lightscanner.R;

/**
 * The attributes each control reads, in the index order it reads them (res/values/attrs.xml
 * declares them in this order, so each array is ascending).
 */
public final class StyleableIds {
    public static final int[] BoundedLinearLayout = { R.attr.maxInches, R.attr.enabledOnTablets };
    public static final int[] CircleProgressBar = { R.attr.baseBitmap, R.attr.progressBitmap };
    public static final int[] FontButton = { R.attr.typeface };
    /**
     * Example: htmlText is index 0, htmlAllowLinks is 1 and typeface is 2.
     */
    public static final int[] FontTextView = { R.attr.htmlText, R.attr.htmlAllowLinks, R.attr.typeface };
    public static final int[] UrlImageView = { R.attr.url };

    /**
     * Not instantiable; only the static arrays are used.
     */
    private StyleableIds() {
    }
}
