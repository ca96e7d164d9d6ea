/*
 * A WebView that, on each touch it handles, asks its parents not to intercept the gesture, so an
 * enclosing scrolling container cannot take over drags meant to scroll the page.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class HelpWebView extends WebView {
    
    public HelpWebView(Context context) {
        super(context);
    }
    
    public HelpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public HelpWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
