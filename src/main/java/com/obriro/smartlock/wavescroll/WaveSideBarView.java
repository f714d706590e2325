/*
 * Draws the 27 characters of LETTERS in equal slots down the padded height, centred horizontally.
 * A touch down or move picks the slot under the finger. When that slot differs from the marked
 * one, it stores it, reports its character to the listener and redraws. Any other action clears
 * the mark. The marked character is drawn in its own colour over a filled circle.
 */
package com.obriro.smartlock.wavescroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obriro.smartlock.R;

/**
 * Vertical letter bar (#, A-Z) beside the list; touching or moving over a letter reports it and
 * marks it until the finger lifts.
 */
public class WaveSideBarView extends View {

    public interface OnTouchLetterChangeListener {
        void onLetterChange(String letter);
    }

    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTextColor;
    private final int mMarkColor;
    private final int mMarkTextColor;
    private final float mTextSize;
    private OnTouchLetterChangeListener mListener;
    /**
     * -1 means no slot is marked. Every lift or cancel returns here, so tapping the same letter
     * again reports it again.
     */
    private int mChoose = -1;

    public WaveSideBarView(Context context) {
        this(context, null);
    }

    public WaveSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextColor = getResources().getColor(R.color.w2_sidebar_text);
        mMarkColor = getResources().getColor(R.color.w2_sidebar_mark);
        mMarkTextColor = getResources().getColor(R.color.w2_sidebar_mark_text);
        mTextSize = getResources().getDimension(R.dimen.w2_sidebar_text_size);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterChangeListener(OnTouchLetterChangeListener listener) {
        mListener = listener;
    }

    private float slotHeight() {
        // Example: 540 px of height with no padding gives 20 px slots.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float slot = slotHeight();
                // Before layout the slot height can be 0. The event is still consumed, but no
                // letter is chosen.
                if (slot <= 0) {
                    return true;
                }
                // Example: 20 px slots and y = 265 give index 13, which is M because # takes index
                // 0. Touches above or below the bar clamp to the first or last character.
                int index = (int) ((event.getY() - getPaddingTop()) / slot);
                index = Math.max(0, Math.min(LETTERS.length() - 1, index));
                // Moving within one slot reports nothing new.
                if (index != mChoose) {
                    mChoose = index;
                    if (mListener != null) {
                        mListener.onLetterChange(String.valueOf(LETTERS.charAt(index)));
                    }
                    invalidate();
                }
                return true;
            default:
                mChoose = -1;
                invalidate();
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = slotHeight();
        // The text shrinks to 80% of the slot when the dimension would not fit, so a 20 px slot
        // caps it at 16 px.
        float textSize = Math.min(slot * 0.8f, mTextSize);
        mPaint.setTextSize(textSize);
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Ascent is negative, so this offset moves the baseline down by half the glyph height and
        // centres the text on y.
        float baseline = -(mPaint.descent() + mPaint.ascent()) / 2f;
        for (int i = 0; i < LETTERS.length(); i++) {
            float y = getPaddingTop() + slot * (i + 0.5f);
            if (i == mChoose) {
                mPaint.setColor(mMarkColor);
                // The circle's radius is 80% of the text size.
                canvas.drawCircle(x, y, textSize * 0.8f, mPaint);
                mPaint.setColor(mMarkTextColor);
            } else {
                mPaint.setColor(mTextColor);
            }
            canvas.drawText(String.valueOf(LETTERS.charAt(i)), x, y + baseline, mPaint);
        }
    }
}
