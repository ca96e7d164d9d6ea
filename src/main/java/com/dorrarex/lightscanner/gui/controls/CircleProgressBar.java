/*
 * Draws a fixed-size round progress indicator: a base bitmap with a pie wedge of a second bitmap
 * on top, whose angle follows a percentage. The constructor decodes both bitmaps from attributes
 * and throws if either cannot be decoded. onSizeChanged builds a paint whose shader is the
 * progress bitmap, and onDraw reveals that bitmap only inside the wedge, centred over the base.
 * setProgress recomputes the angle and invalidates the view.
 */
package com.dorrarex.lightscanner.gui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import unnamed.StyleableIds;

public class CircleProgressBar extends View {

    private Bitmap progressBitmap;
    private Bitmap baseBitmap;
    private Rect baseRect;
    private Paint paint;
    private RectF arcBounds;
    private int progress;
    private int sweepAngle;
    
    private int offsetX;
    private int offsetY;
    
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Read attributes
        int progressBitmapId = 0;
        int baseBitmapId = 0;        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.CircleProgressBar);
        try {
            // Attribute 1 is the progress bitmap resource and attribute 0 is the base bitmap; 0
            // means unset.
            progressBitmapId = typedArray.getResourceId(1, 0);
            baseBitmapId = typedArray.getResourceId(0, 0);
        } finally {
            typedArray.recycle();
        }
        
        // Extract resources
        if (progressBitmapId == 0) {
            throw new RuntimeException("<progressBitmap> is not set");
        }
        progressBitmap = BitmapFactory.decodeResource(getResources(), progressBitmapId);
        if (progressBitmap == null) {
            throw new RuntimeException("Can't extract <progressBitmap>");
        }
        
        baseBitmap = BitmapFactory.decodeResource(getResources(), baseBitmapId);
        if (baseBitmap == null) {
            throw new RuntimeException("Can't extract <baseBitmap>");
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();
        baseRect = new Rect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0, progressBitmap.getWidth(), progressBitmap.getHeight());
        Shader shader = new BitmapShader(progressBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The matrix is identity, so arcBounds becomes the progress bitmap's own rectangle at the
        // origin, which lines the wedge up with the shader's pixels.
        matrix.mapRect(arcBounds, src);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        
        // Centres the progress bitmap on the base. Example: a 200 px base and a 160 px progress
        // bitmap give an offset of 20.
        offsetX = (baseBitmap.getWidth() - progressBitmap.getWidth()) / 2;
        offsetY = (baseBitmap.getHeight() - progressBitmap.getHeight()) / 2;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(baseBitmap, baseRect, baseRect, null);
        canvas.translate(offsetX, offsetY);
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise. useCenter true makes it a pie
        // slice filled with the shader's bitmap pixels.
        canvas.drawArc(arcBounds, -90f, sweepAngle, true, paint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed by the base bitmap plus padding; the parent's measure specs are
        // ignored.
        setMeasuredDimension(baseBitmap.getWidth() + getPaddingLeft() + getPaddingRight(), baseBitmap.getHeight() + getPaddingTop() + getPaddingBottom());
    }
    
    public void setProgress(int percent) {
        progress = percent;
        updateSweepAngle();
        invalidate();
    }
    
    private void updateSweepAngle() {
        // Example: 25 percent gives 0.25 * 360 = 90 degrees. The value is not clamped and the cast
        // truncates, so 33 percent gives 118 degrees.
        sweepAngle = (int) ((progress / 100f) * 360f);
    }
}
