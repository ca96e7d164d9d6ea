/*
 * An ImageView that, when tapped, opens a URL given as an XML attribute in whatever app handles
 * ACTION_VIEW. The click listener is installed only when the attribute is present, so a view built
 * with the one-argument constructor or without the attribute does not respond to taps through this
 * class.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import unnamed.StyleableIds;

public class UrlImageView extends ImageView implements View.OnClickListener {
    
    private String url;

    public UrlImageView(Context context) {
        super(context);
    }
    
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadUrl(attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadUrl(attrs);
    }
    
    private void loadUrl(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.UrlImageView);
        try {
            url = typedArray.getString(0);
        } finally {
            typedArray.recycle();
        }
        
        if (url != null) {
            setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // Starting the activity needs an Activity context here; otherwise the tap does nothing.
        // Errors such as having no app for the URL are caught and printed.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
