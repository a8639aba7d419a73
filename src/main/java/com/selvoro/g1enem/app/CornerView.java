/*
 * Draws a filled, anti-aliased arrow-like tab in one color. It is a rounded rectangle over half
 * the view joined to a triangle that points out of the other half. onLayout records the size the
 * drawing uses, and onDraw picks the direction from mOrientation: 1 points right, any other value
 * points left. Color and orientation come from the CornerView styleable attributes when the view
 * is inflated from XML, or from the setters, which redraw the view.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CornerView extends View {

    int mShapeColor;
    int mOrientation;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    /**
     * Corner radius in pixels. The XML constructor sets it to 8dp, while the code-only constructor
     * leaves it 0, so those corners stay square.
     */
    float mCornerRadius = 0;

    public CornerView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // Load attributes: index 1 is the shape color, index 0 the orientation
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CornerView, 0, 0);
        try {
            // Both attributes fall back to 0 when unset, so an XML view without an orientation
            // draws the left-pointing shape.
            mShapeColor = a.getColor(R.styleable.CornerView_shapeColor, 0);
            mOrientation = a.getInt(R.styleable.CornerView_orientation, 0);
        } finally {
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(mShapeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public int getShapeColor() {
        return mShapeColor;
    }

    public void setShapeColor(int color) {
        mShapeColor = color;
        mPaint.setColor(mShapeColor);
        invalidate();
        requestLayout();
    }

    public int getOrientation() {return mOrientation; }

    public void setOrientation(int orientation) { mOrientation = orientation; invalidate(); }

    /**
     * Only records the size. Width and height stay 0 until the first layout, and onDraw uses them
     * as they are.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mWidth = right - left;
        mHeight = bottom - top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOrientation == 1) {
            Rect rect = new Rect(0, 0, mWidth/2, mHeight);
            canvas.drawRoundRect(new RectF(rect), mCornerRadius, mCornerRadius, mPaint);

            // This plain rectangle covers the right half of the rounded rectangle, so the corners
            // where the triangle joins are square. Example: width 200 and height 80 give a rounded
            // rect from 0 to 100, a square patch from 50 to 100, and a triangle (100,0), (200,40),
            // (100,80).
            rect = new Rect(mWidth/4, 0, mWidth / 2, mHeight);
            canvas.drawRect(new RectF(rect), mPaint);

            Path path = new Path();
            path.moveTo(mWidth / 2, 0);
            path.lineTo(mWidth, mHeight / 2);
            path.lineTo(mWidth / 2, mHeight);
            path.close();

            canvas.drawPath(path, mPaint);
        }
        else {
            // Mirror image of the branch above: rounded rectangle on the right half, square patch
            // from the middle to three quarters, and a triangle from the middle to the left edge
            // at half height.
            Rect rect = new Rect(mWidth / 2, 0, mWidth, mHeight);
            canvas.drawRoundRect(new RectF(rect), mCornerRadius, mCornerRadius, mPaint);

            rect = new Rect(mWidth / 2, 0, mWidth * 3 / 4, mHeight);
            canvas.drawRect(new RectF(rect), mPaint);

            Path path = new Path();
            path.moveTo(mWidth / 2, 0);
            path.lineTo(0, mHeight / 2);
            path.lineTo(mWidth / 2, mHeight);
            path.close();

            canvas.drawPath(path, mPaint);
        }
    }
}
