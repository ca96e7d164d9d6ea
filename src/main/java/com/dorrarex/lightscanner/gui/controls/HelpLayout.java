/*
 * A help panel that collapses to an icon and expands, with a 300 ms animation, into a box showing
 * an HTML page read from a raw resource. A click on the help icon calls expand and a click on the
 * close icon calls collapse. Each records the target state in opened, starts an animation and sets
 * animating, which blocks further clicks until onAnimationEnd applies the final layout size and
 * visibility. The opened size must be given through setOpenedStateSize before expanding, since
 * expand animates toward openedWidth and openedHeight.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dorrarex.lightscanner.R;

import unnamed.CollapseAnimation;
import unnamed.ExpandAnimation;
import unnamed.ResourceReader;
import unnamed.SizeProvider;

public class HelpLayout extends LinearLayout implements View.OnClickListener {
    
    private final WebView webView;
    private final View imageView;
    private final View closeView;
    private final View contentView;
    /**
     * Measured size just before the last expand; 0 until the first expand.
     */
    private int collapsedHeight;
    private int collapsedWidth;
    
    private boolean opened;
    private boolean animating;

    /**
     * True while the layout params hold the opened size, so setOpenedStateSize can resize a panel
     * that is already open.
     */
    private boolean openedSizeApplied;
    private int openedWidth;
    private int openedHeight;
    
    private SizeProvider sizeProvider;

    public static int getCollapsedWidth(HelpLayout layout) {
        return layout.collapsedWidth;
    }

    public static int getCollapsedHeight(HelpLayout layout) {
        return layout.collapsedHeight;
    }

    public HelpLayout(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public HelpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.help_layout, this, true);
        
        webView = (WebView) findViewById(R.id.HelpWebView);
        
        WebSettings webSettings = webView.getSettings();
        
        setOrientation(VERTICAL);
        setGravity(Gravity.LEFT);
        webSettings.setJavaScriptEnabled(true);
        
        imageView = findViewById(R.id.HelpImg);
        closeView = findViewById(R.id.CloseImg);
        contentView = findViewById(R.id.HelpContent);
        
        imageView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }
    
    public void setHelpId(int helpId) {
        String data = ResourceReader.readRawResource(getContext(), helpId);
        // A null base URL loads the HTML without a page origin; the encoding is given as utf-8.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }
    
    public void setOpenedStateSize(int width, int height) {
        openedWidth = width;
        openedHeight = height;
        
        // While the panel is closed the new size is only stored for the next expand. While it is
        // open, the params change and a relayout is requested only if the size differs.
        if (openedSizeApplied) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params.width != width || params.height != height) {
                params.width = width;
                params.height = height;
                requestLayout();
            }
        }
    }
    
    public void setSizeProvider(SizeProvider sizeProvider) {
        this.sizeProvider = sizeProvider;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.HelpImg:
            expand();
            break;
        case R.id.CloseImg:
            collapse();
            break;            
        default:
            // Do nothing
        }
    }
    
    private void expand() {
        if (!animating) {
            // Create animation
            opened = true;
            // Captured before the icon is hidden, so the animation starts from the collapsed size
            // and getCollapsedWidth/Height can report it later.
            collapsedWidth = getMeasuredWidth();
            collapsedHeight = getMeasuredHeight();
            Animation animation = new ExpandAnimation(this, openedWidth, openedHeight);
            imageView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            // The web view stays invisible while the size animates and is shown in onAnimationEnd.
            webView.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Pinning the params to the current size keeps the panel from jumping once the icon is
            // gone and the content is shown.
            params.width = collapsedWidth;
            params.height = collapsedHeight;
            

            // Start animation
            animation.setDuration(300);
            startAnimation(animation);
            animating = true;
        }
    }
    
    @Override
    protected void onAnimationEnd() {
        // Runs after either animation, and opened tells which one finished. animating is cleared
        // only here, so clicks during the 300 ms are ignored.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (opened) {
            params.width = openedWidth;
            params.height = openedHeight;
            openedSizeApplied = true;
            webView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // WRAP_CONTENT lets the panel shrink back to the icon's size.
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            openedSizeApplied = false;
        }
        animating = false;
        super.onAnimationEnd();
    }
    
    private void collapse() {
        if (!animating) {
            // Create animation
            opened = false;
            int height = getMeasuredHeight();
            int currentHeight = getMeasuredHeight();
            Animation animation = new CollapseAnimation(this, height, currentHeight);
            // The page stays hidden for the whole collapse; contentView and imageView switch over
            // only in onAnimationEnd.
            webView.setVisibility(View.INVISIBLE);

            // Start animation
            animation.setDuration(300);
            startAnimation(animation);
            animating = true;
        }
    }
    
}
