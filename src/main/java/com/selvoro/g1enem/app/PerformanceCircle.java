package com.selvoro.g1enem.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a faint full ring, then an arc over it whose sweep is mPerformance times a full turn,
 * starting at 12 o'clock.
 */
public class PerformanceCircle extends View {

    private Paint mPaint;
    private Paint mBackgroundPaint;
    float mPerformance;
    private RectF mCircleRect;
    float mStrokeWidth = 0;

    public PerformanceCircle(Context context) {
        super(context);
        init();
    }

    public PerformanceCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 6dp converted to pixels; e.g. 12px at density 2.0.
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(0x40FFFFFF);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);

        mPaint = new Paint();
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);

        mCircleRect = new RectF();
    }

    public void setCirclePerformance(float performance) {
        // Performance is a fraction of the full circle, so 0.5 draws a half ring.
        mPerformance = performance;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Inset by half the stroke so the ring stays inside the view, centred in its shorter side.
        int size = Math.min(right - left, bottom - top);
        float x = ((right - left) - size) / 2f;
        float y = ((bottom - top) - size) / 2f;
        float half = mStrokeWidth / 2;
        mCircleRect.set(x + half, y + half, x + size - half, y + size - half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(mCircleRect, 0, 360, false, mBackgroundPaint);
        // -90 starts the arc at 12 o'clock and it sweeps clockwise; 0.25 sweeps 90 degrees.
        canvas.drawArc(mCircleRect, -90, 360 * mPerformance, false, mPaint);
    }
}
