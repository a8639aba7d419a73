package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A bar filled from the bottom in proportion to mPerformance. Orientation 1 keeps only the
 * top-right corner rounded, and any other value keeps only the top-left corner rounded.
 */
public class SideBar extends View
{
    private Paint mBackgroundPaint;
    private Paint mPaint;

    int mBackgroundColor;
    int mShapeColor;

    int mOrientation;

    float mPerformance;

    private int mWidth;
    private int mHeight;

    float mCornerRadius = 0;

    public SideBar(Context context)
    {
        super(context);
        // 8dp converted to pixels serves as the corner radius and as the height of the squared
        // bottom strip. At density 2 this is 16px.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        mPaint = new Paint();
        // Without attributes both paints are opaque black.
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(0xFF000000);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SideBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SideBar, 0, 0);

        try
        {
            // The indices must match the attribute order in R.styleable.SideBar. Missing
            // attributes give color 0, orientation 0 and performance 0.
            mShapeColor = typedArray.getColor(R.styleable.SideBar_shapeColor, 0);
            mBackgroundColor = typedArray.getColor(R.styleable.SideBar_backgroundColor, 0);
            mOrientation = typedArray.getInt(R.styleable.SideBar_orientation, 0);
            mPerformance = typedArray.getFloat(R.styleable.SideBar_performance, 0.0f);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even if reading fails.
            typedArray.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(mShapeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Return the color of the bar's shape.
     *
     * @return The color of the bar's shape.
     */
    public int getSideBarShapeColor()
    {
        return mShapeColor;
    }

    /**
     * Set the color of the bar's shape.
     *
     * @param shapeColor The new color of the bar's shape
     */
    public void setSideBarShapeColor(int shapeColor)
    {
        mShapeColor = shapeColor;
        mPaint.setColor(mShapeColor);
        invalidate();
        requestLayout();
    }

    /**
     * Return the color of the bar's background.
     *
     * @return The color of the bar's background.
     */
    public int getSideBarBackgroundColor()
    {
        return mBackgroundColor;
    }

    /**
     * Set the color of the bar's background.
     *
     * @param backgroundColor The new color of the bar's background
     */
    public void setSideBarBackgroundColor(int backgroundColor)
    {
        mBackgroundColor = backgroundColor;
        mBackgroundPaint.setColor(mBackgroundColor);
        invalidate();
        requestLayout();
    }

    /**
     * Return the orientation of the bar's shape.
     *
     * @return The orientation of the bar's shape.
     */
    public int getSideBarOrientation()
    {
        return mOrientation;
    }

    /**
     * Set the orientation of the bar's shape.
     *
     * @param orientation The new orientation of the bar's shape
     */
    public void setSideBarOrientation(int orientation)
    {
        // No redraw is requested here, so the new orientation shows at the next draw.
        mOrientation = orientation;
    }

    /**
     * Return the performance
     *
     * @return The performance shown by the bar.
     */
    public float getSideBarPerformance()
    {
        return mPerformance;
    }

    /**
     * Set the performance shown by the bar.
     *
     * @param performance The new performance that needs to be reflected ( 0 <= performance <= 1)
     */
    public void setSideBarPerformance(float performance)
    {
        // For example, performance 0.25 with a height of 200 puts the fill top at y 150.
        mPerformance = performance;
        invalidate();
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The size is kept for onDraw. Before the first layout, both are 0 and nothing visible is
        // drawn.
        mWidth = r - l;
        mHeight = b - t;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A rounded rectangle is drawn first. Then square rectangles cover the left half and a
        // bottom strip, which leaves only the top-right corner rounded.
        if (mOrientation == 1)
        {
            // draw the background
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, mWidth, mHeight);
            RectF rectF = new RectF(rect);
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, mBackgroundPaint);

            android.graphics.Rect rect2 = new android.graphics.Rect( 0, 0, mWidth/2, mHeight);
            RectF rectF2 = new RectF(rect2);
            canvas.drawRect(rectF2, mBackgroundPaint);

            android.graphics.Rect rect3 = new android.graphics.Rect( 0, mHeight - (int)mCornerRadius, mWidth, mHeight);
            RectF rectF3 = new RectF(rect3);
            canvas.drawRect(rectF3, mBackgroundPaint);

            // draw the foreground
            android.graphics.Rect rect4 = new android.graphics.Rect(0, (int)((1f - mPerformance) * mHeight), mWidth, mHeight);
            RectF rectF4 = new RectF(rect4);
            canvas.drawRoundRect(rectF4, mCornerRadius, mCornerRadius, mPaint);

            android.graphics.Rect rect5 = new android.graphics.Rect(0, (int)((1f - mPerformance) * mHeight), mWidth/2, mHeight);
            RectF rectF5 = new RectF(rect5);
            canvas.drawRect(rectF5, mPaint);

            // This is the midpoint between the fill top and the bottom. With height 200 and
            // performance 0.25 the fill top is 150 and newY is 175. Squaring from there down keeps
            // the rounding only at the fill's top corners.
            float newY = ((1f - mPerformance) * mHeight) + (mHeight - (1f - mPerformance) * mHeight)/2;
            Rect rect6 = new android.graphics.Rect(0, (int)newY, mWidth, mHeight);
            RectF rectF6 = new RectF(rect6);
            canvas.drawRect(rectF6, mPaint);

        }
        else
        {
            // draw the background
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, mWidth, mHeight);
            RectF rectF = new RectF(rect);
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, mBackgroundPaint);

            // The right half is squared here, so the top-left corner stays rounded.
            android.graphics.Rect rect2 = new android.graphics.Rect( mWidth/2, 0, mWidth, mHeight);
            RectF rectF2 = new RectF(rect2);
            canvas.drawRect(rectF2, mBackgroundPaint);

            // The bottom strip here is twice the corner radius, while orientation 1 uses a single
            // corner radius.
            android.graphics.Rect rect3 = new android.graphics.Rect( 0, mHeight - (int)(mCornerRadius*2), mWidth, mHeight);
            RectF rectF3 = new RectF(rect3);
            canvas.drawRect(rectF3, mBackgroundPaint);

            // draw the foreground
            android.graphics.Rect rect4 = new android.graphics.Rect(0, (int)((1f - mPerformance) * mHeight), mWidth, mHeight);
            RectF rectF4 = new RectF(rect4);
            canvas.drawRoundRect(rectF4, mCornerRadius, mCornerRadius, mPaint);

            android.graphics.Rect rect5 = new android.graphics.Rect(mWidth/2, (int)((1f - mPerformance) * mHeight), mWidth, mHeight);
            RectF rectF5 = new RectF(rect5);
            canvas.drawRect(rectF5, mPaint);

            float newY = ((1f - mPerformance) * mHeight) + (mHeight - (1f - mPerformance) * mHeight)/2;
            Rect rect6 = new android.graphics.Rect(0, (int)newY, mWidth, mHeight);
            RectF rectF6 = new RectF(rect6);
            canvas.drawRect(rectF6, mPaint);

        }
    }
}
