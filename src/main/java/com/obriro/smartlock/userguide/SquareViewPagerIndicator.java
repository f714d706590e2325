/*
 * Draws a row of squares, one per page of the attached ViewPager, outlining each and filling the
 * square of the current page. initializeWith drops any earlier pager, reads the current item,
 * subscribes the shared listener and asks for a new layout. From then on each page selection
 * stores the new index and redraws. The page count is read from the pager's adapter at every
 * measure and draw, so with no pager or no adapter the view measures to its padding and draws
 * nothing.
 */
package com.obriro.smartlock.userguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obriro.smartlock.R;

/**
 * One small square per page of a ViewPager; the current page's square is filled.
 */
public class SquareViewPagerIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mSquare;
    private final float mGap;
    private ViewPager mPager;
    private int mCurrent;

    private final ViewPager.OnPageChangeListener mListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrent = position;
            invalidate();
        }
    };

    public SquareViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SquareViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSquare = getResources().getDimension(R.dimen.w2_indicator_square);
        mGap = getResources().getDimension(R.dimen.w2_indicator_gap);
        mPaint.setColor(getResources().getColor(R.color.w2_indicator));
        // The stroke is a sixth of the square, so a 12 px square gets a 2 px outline.
        mPaint.setStrokeWidth(mSquare / 6f);
    }

    public void initializeWith(ViewPager viewPager) {
        // Detaching first stops an earlier pager from moving mCurrent once the view follows a new
        // one.
        reset();
        mPager = viewPager;
        mCurrent = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(mListener);
        // The width depends on the page count, so a new layout pass is needed and not only a
        // redraw.
        requestLayout();
    }

    /**
     * Stops following the pager.
     */
    public void reset() {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mListener);
            mPager = null;
        }
        invalidate();
    }

    private int count() {
        return mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = count();
        // Example: 3 pages, 12 px squares and 8 px gaps give 3 * 12 + 2 * 8 = 52 px plus
        // horizontal padding. max(0, n - 1) keeps zero pages at 0 instead of a negative gap.
        int width = (int) Math.ceil(n * mSquare + Math.max(0, n - 1) * mGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mSquare) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        float total = n * mSquare + Math.max(0, n - 1) * mGap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mSquare) / 2f;
        // Strokes straddle the rectangle's edge, so insetting by half the stroke keeps each
        // outline inside its square.
        float inset = mPaint.getStrokeWidth() / 2f;
        for (int i = 0; i < n; i++) {
            float x = left + i * (mSquare + mGap);
            // If mCurrent matches no square, every square is drawn as an outline only.
            mPaint.setStyle(i == mCurrent ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawRect(x + inset, top + inset, x + mSquare - inset, top + mSquare - inset, mPaint);
        }
    }
}
