package com.dorrarex.lightscanner.gui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>Space is a lightweight View subclass that may be used to create gaps between components
 * in general purpose layouts.</p>
 */
public final class Space extends View {

    /**
     * Constructor. 
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public Space(Context context) {
        this(context, null);
    }
    
    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes that were specified in the XML file.
     * This version uses a default style of 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public Space(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called when a view is being constructed from
     * an XML file, supplying attributes that were specified in the XML file. This version allows you to specify a default 
     * style to apply to the view. This value may be 0 to not look for defaults.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default
     *                 values for the view. Can be 0 to not look for defaults.
     */
    public Space(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only VISIBLE is changed. The view keeps its layout space but is not drawn, while GONE
        // set in XML still removes it.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Final, so subclasses cannot change how a space is sized.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    
    /**
     * size is the suggested minimum, from minWidth/minHeight or the background. Example with
     * minimum 40: EXACTLY 100 gives 100, AT_MOST 100 gives 40, AT_MOST 30 gives 30, UNSPECIFIED
     * gives 40.
     */
    private static int measureDimension(int size, int measureSpec) {
        int result = size;
        
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
        case MeasureSpec.EXACTLY:
            // Must be this size
            result = specSize;
            break;
        case MeasureSpec.AT_MOST:
            // Can't be bigger than...
            result = Math.min(size, specSize);
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
            // Be whatever you want
            result = size;
            break;
        }
        
        return result;
    }

    /**
     * You cannot draw a space.
     */
    @Override
    public final void draw(Canvas canvas) {
        // No need to do draw calls here.
    }
}
