/*
 * Custom view that draws a bomb timer from one value, performance. It draws two 1-degree pie
 * slices in an oval on the lower part of the view, one fixed at the top and one rotated by the
 * performance fraction of a full turn, plus a wick arc above whose length shrinks as performance
 * grows. onLayout sizes both ovals as fractions of the view, and every setter rebuilds the paint
 * or redraws. The XML attributes bombPerformance and strokeColor set the first values.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class BombAnimation extends View {

    private Paint mPaint;
    private RectF mClockRect;
    private RectF mWickRect;
    private int mWidth;
    private int mHeight;
    int mStrokeColor = Color.parseColor("#fb0007");
    float mPerformance;

    public float getBombPerformance(){return mPerformance;}

    /**
     * Performance is a fraction of a full turn; 0.25 puts the moving mark 90 degrees from the top
     * and leaves a 270-degree wick.
     */
    public void setBombPerformance(float performance) {
        mPerformance = performance;
        invalidate();
        requestLayout();
    }

    public int getStrokeColor(){return mStrokeColor;}

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        updatePaint();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mWidth = right-left;
        mHeight = bottom-top;

        // Both ovals are fractions of the current size, so they scale with the view; onDraw uses
        // them and depends on onLayout having run first.
        mClockRect = new RectF(mWidth*0.25f, mHeight*0.583f, mWidth*0.65f, mHeight*0.84f);

        mWickRect = new RectF(mWidth*0.452f, mHeight*0.24f, mWidth*0.857f, mHeight*0.5f);
    }

    public BombAnimation(Context context) {
        super(context);
        updatePaint();
    }

    /**
     * A new Paint is built on each call so that a colour change takes effect; the 4 dp stroke
     * width is converted to pixels for the current display density.
     */
    private void updatePaint(){
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        mPaint = new Paint();
            mPaint.setColor(mStrokeColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(strokeWidth);

    }

    public BombAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BombAnimation, 0, 0);

        try {
            mPerformance = a.getFloat(R.styleable.BombAnimation_bombPerformance, 0.00f);
            mStrokeColor = a.getColor(R.styleable.BombAnimation_strokeColor, Color.parseColor("#fb0007"));

        } finally {
            // The TypedArray is recycled in finally so it is released even when reading an
            // attribute throws.
            a.recycle();
        }

        updatePaint();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Angles count clockwise from the 3 o'clock position, so -90 is the top; this slice is the
        // fixed 12 o'clock mark.
        canvas.drawArc(mClockRect, -90, 1, true, mPaint);
        canvas.drawArc(mClockRect, -90+360*mPerformance, 1, true, mPaint);

        Path wickPath = new Path();

        // The wick starts at the 9 o'clock point (-180) and sweeps 360 × (1 − performance)
        // degrees, so it is a full oval at 0 and has no length at 1.
        wickPath.arcTo(mWickRect, -180, 360*(1-mPerformance), true);

        canvas.drawPath(wickPath, mPaint);
    }
}
