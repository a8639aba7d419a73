/*
 * Draws a round timer: a filled disc over the whole view, with a pie wedge on top that starts at
 * twelve o'clock and sweeps clockwise by a fraction of a full turn. The XML constructor reads the
 * fraction, disc colour and wedge inset from styled attributes, while the one-argument constructor
 * uses a black stroked paint and zero for all three. onLayout turns the view size and inset into
 * the two rectangles that onDraw reads. Every setter stores its value, then invalidates and
 * requests layout so that both rectangles and the drawing follow the new value.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class TimerView extends View {

    private Paint mPaint;
    private Paint mBackgroundPaint;
    /**
     * Fraction of a full turn that the wedge covers, scaled by 360 in onDraw: 0.25 gives a
     * 90-degree wedge.
     */
    float mPerformance;
    private RectF mTimerRect;
    private RectF mCircleRect;
    private int mWidth;
    private int mHeight;
    int mBackgroundColor;
    /**
     * Inset in pixels between the view edges and the wedge's bounding rectangle, applied on all
     * four sides.
     */
    int mPointerDistance;

    @SuppressWarnings("unused")
    public int getPointerDistance() {
        return mPointerDistance;
    }

    @SuppressWarnings("unused")
    public void setPointerDistance(int pointerDistance) {
        mPointerDistance = pointerDistance;
        this.invalidate();
        // The inset rectangle is rebuilt only in onLayout, so a redraw alone would keep the old
        // inset.
        this.requestLayout();
    }

    @SuppressWarnings("unused")
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    public void setBackgroundColor( int backgroundColor ) {
        this.mBackgroundColor = backgroundColor;
        // onDraw reads the paint, not this field, so the paint has to be updated as well.
        mBackgroundPaint.setColor( mBackgroundColor );
        this.invalidate();
        this.requestLayout();
    }

    @SuppressWarnings("unused")
    public float getPerformance() {
        return mPerformance;
    }

    @SuppressWarnings("unused")
    public void setPerformance(float performance) {
        mPerformance = performance;
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Code-created views keep performance and inset at zero until the setters are called.
     */
    public TimerView(Context context) {
        super(context);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        mWidth = right - left;
        mHeight = bottom - top;
        mCircleRect = new RectF(0, 0, mWidth, mHeight);
        // Example: a 200x200 view with an inset of 10 gives a wedge box of (10,10)-(190,190).
        mTimerRect = new RectF( mPointerDistance, mPointerDistance, mWidth - mPointerDistance, mHeight - mPointerDistance);
    }

    public TimerView( Context context, AttributeSet attrs ) {
        super(context, attrs);

        final Resources resources = context.getResources();
        float strokeWidthDp = 4;  // Stroke width of the timer arc, in dp

        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts dp to pixels for this screen's density, so 4 dp becomes 8 px at a density of 2.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp, metrics );

        // Styleable indices: 0 = background color, 1 = performance, 2 = pointer distance
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TimerView, 0, 0 );
        try {
            // Each attribute that is missing from the XML falls back to 0.
            mPerformance = styledAttributes.getFloat(R.styleable.TimerView_performance, 0);
            mBackgroundColor = styledAttributes.getColor(R.styleable.TimerView_backgroundColor, 0);
            mPointerDistance = styledAttributes.getDimensionPixelSize(R.styleable.TimerView_pointerDistance, 0);
        } finally {
            // Recycling in finally returns the TypedArray to the system even if one of the reads
            // throws.
            styledAttributes.recycle();
        }

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor( mBackgroundColor );
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A sweep of 361 degrees covers the whole circle, so the background is drawn as a complete
        // filled disc.
        canvas.drawArc( mCircleRect, 0, 361, true, mBackgroundPaint);
        // A start of -90 degrees is the top of the circle. A performance of 0.5 sweeps 180 degrees
        // and fills the right half.
        canvas.drawArc( mTimerRect, -90, 360 * mPerformance, true, mPaint);
    }

}
