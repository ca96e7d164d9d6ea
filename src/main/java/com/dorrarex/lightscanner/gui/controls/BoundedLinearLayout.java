/*
 * Caps the measured width and/or height of a LinearLayout to a physical size in inches read from
 * XML attributes. The constructor turns the inch limit into pixel bounds for the screen's long and
 * short sides through applyBounds, which stores them with setBounds. onMeasure then picks the
 * bound that matches the current orientation and shrinks the incoming measure spec before
 * LinearLayout measures its children. Nothing is clamped unless boundsEnabled was set in the
 * constructor, so calling setBounds alone has no effect on a layout whose bounds are disabled.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import unnamed.DisplayUtils;
import unnamed.StyleableIds;

public class BoundedLinearLayout extends LinearLayout {

    public enum ApplyType {
        ApplyWidthOnly,
        
        ApplyHeightOnly,
        
        ApplyBoth
    }

    /**
     * Pixel bounds for the screen's short side (maxHeight) and long side (maxWidth), not for the
     * view's current axes; -1 means no limit on that side.
     */
    private int maxHeight;
    private int maxWidth;
    /**
     * Selects which axes onMeasure clamps. It stays null when maxInches is 0 or less, and then
     * neither axis is clamped.
     */
    private ApplyType applyType;
    
    private boolean boundsEnabled;
    
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        maxWidth = -1;
        maxHeight = -1;
        
        // Read attrs
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.BoundedLinearLayout);
        // Attribute 0 is the limit in whole inches. When it is absent it reads as 0, which leaves
        // both bounds at -1.
        int maxInches = typedArray.getInt(0, 0);        
        boolean enabledOnTablets = typedArray.getBoolean(1, false);
        typedArray.recycle();
        
        // Set bounds
        if (!isInEditMode()) {
            // In the layout editor this block is skipped, boundsEnabled stays false and onMeasure
            // leaves the specs untouched.
            boundsEnabled = DisplayUtils.isTablet() || !enabledOnTablets;
            // boundsEnabled is true on tablets, and on any device when attribute 1 is false. From
            // here only the width is clamped.
            if (boundsEnabled) {
                applyBounds(maxInches, ApplyType.ApplyWidthOnly);
            }
        }
    }
    
    /**
     * Pixels divided by dpi give inches. Example: a long side of 2560 px at 320 dpi is 8 in. With
     * maxInches 6 the long bound is 6 * 320 = 1920 px.
     * A side of 6 in or less gives -1.
     */
    private void applyBounds(int maxInches, ApplyType applyType) {
        if (maxInches > 0) {
            Context context = getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Uses the dpi of the physical axis that is currently longer, so each side is divided
            // by its own density.
            double dpiLong = metrics.widthPixels > metrics.heightPixels ? metrics.xdpi : metrics.ydpi;
            double dpiShort = metrics.widthPixels > metrics.heightPixels ? metrics.ydpi : metrics.xdpi;

            Point size = new Point();
            DisplayUtils.getDisplaySize(context, size);
            // Sorting the display size into long and short sides makes the bounds the same
            // whatever the orientation was at construction.
            int screenLong = Math.max(size.x, size.y);
            int screenShort = Math.min(size.x, size.y);
            
            int maxWidth = (screenLong / dpiLong) > maxInches ? (int) (maxInches * dpiLong) : -1;
            int maxHeight = (screenShort / dpiShort) > maxInches ? (int) (maxInches * dpiShort) : -1;
            
            setBounds(maxWidth, maxHeight, applyType);
        }
    }

    public void setBounds(int maxWidth, int maxHeight, ApplyType applyType) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.applyType = applyType;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (boundsEnabled) {
            // Convert measure specs to measured size
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);                  
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthBound = -1;
            int heightBound = -1;
            // In portrait the view's width runs along the screen's short side, so it takes the
            // short-side bound maxHeight, and the height takes maxWidth.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthBound = maxHeight;
                heightBound = maxWidth;
            } else {
                widthBound = maxWidth;
                heightBound = maxHeight;
            }
    
            if (applyType == ApplyType.ApplyBoth || applyType == ApplyType.ApplyWidthOnly) {
                // This only shrinks: a bound of -1, or one not below the offered size, leaves the
                // spec unchanged. Example: in landscape with maxWidth 1920, AT_MOST 2560 becomes
                // AT_MOST 1920, and the mode is kept.
                if (widthBound > 0 && widthBound < widthSize) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthBound, MeasureSpec.getMode(widthMeasureSpec));
                }
            }
            
            if (applyType == ApplyType.ApplyBoth || applyType == ApplyType.ApplyHeightOnly) {
                if (heightBound > 0 && heightBound < heightSize) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightBound, MeasureSpec.getMode(heightMeasureSpec));
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
