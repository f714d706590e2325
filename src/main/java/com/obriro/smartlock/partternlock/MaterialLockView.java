/*
 * Tracks one touch gesture over a 3x3 grid. A down clears the old pattern, each sampled point adds
 * any unselected cell whose centre is within reach, and the up reports the cells in order.
 * mPattern and mSelected are shared with onDraw. onDraw tints the selected dots and joins them
 * with a line that follows the finger while drawing. clearPattern resets both and the display
 * mode.
 */
package com.obriro.smartlock.partternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obriro.smartlock.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 pattern lock entered by touch. A finished pattern is reported as its cells and as the
 * numbers 1-9 (row * 3 + column + 1) in the order drawn.
 */
public class MaterialLockView extends View {

    /**
     * Only Wrong changes the drawing; Correct and Animate draw the same.
     */
    public enum DisplayMode { Correct, Animate, Wrong }

    /**
     * One cell of the grid.
     */
    public static class Cell {
        final int row;
        final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Receives the finished pattern.
     */
    public abstract static class OnPatternListener {
        /**
         * Does nothing unless overridden; for example, the top row left to right followed by the
         * centre gives "1235".
         */
        public void onPatternDetected(List<Cell> pattern, String SimplePattern) {
        }
    }

    private final List<Cell> mPattern = new ArrayList<>();
    /**
     * Mirrors mPattern by [row][column], so each cell enters a pattern at most once.
     */
    private final boolean[][] mSelected = new boolean[3][3];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mRegularColor;
    private final int mWrongColor;
    private final int mDotColor;
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mStealth;
    /**
     * True from a down until its up or cancel; while it is true, the line runs on to the finger.
     */
    private boolean mDrawing;
    private float mTouchX;
    private float mTouchY;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRegularColor = getResources().getColor(R.color.w2_pattern_regular);
        mWrongColor = getResources().getColor(R.color.w2_pattern_wrong);
        mDotColor = getResources().getColor(R.color.w2_pattern_dot);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    /**
     * Stealth mode hides the drawn path (a wrong pattern is still shown).
     */
    public void setInStealthMode(boolean inStealthMode) {
        mStealth = inStealthMode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mSelected) {
            Arrays.fill(row, false);
        }
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square by default; an unspecified side follows the other one.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        // Both sides unspecified: falls back to the w2_pattern_size dimension.
        if (size == Integer.MAX_VALUE) {
            size = getResources().getDimensionPixelSize(R.dimen.w2_pattern_size);
        }
        // resolveSize yields to an EXACTLY size and caps the size at an AT_MOST limit, so the view
        // can still end up non-square.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private void addCellAt(float x, float y) {
        // The hit radius is 40% of the smaller cell side, so 120 px cells give 48 px; a touch in
        // the gaps selects nothing.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.4f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Radii under half a cell never overlap, so one point selects at most one cell; a
                // cell skipped between two samples is not added.
                if (!mSelected[row][column] && Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    mSelected[row][column] = true;
                    mPattern.add(new Cell(row, column));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                mDrawing = true;
                // fall through: the first point may already hit a cell
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or up with no down in progress, for example after a cancel, is consumed
                // but ignored.
                if (!mDrawing) {
                    return true;
                }
                // Samples batched into one move event are checked too, so fast swipes still pick
                // up the cells they pass.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                mTouchX = event.getX();
                mTouchY = event.getY();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mDrawing = false;
                    if (!mPattern.isEmpty() && mListener != null) {
                        StringBuilder simple = new StringBuilder();
                        for (Cell cell : mPattern) {
                            simple.append(cell.row * 3 + cell.column + 1);
                        }
                        // The listener gets a copy, so a later clearPattern does not empty the
                        // list it holds.
                        mListener.onPatternDetected(new ArrayList<>(mPattern), simple.toString());
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                // Cancel drops the partial pattern without reporting it.
                clearPattern();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean wrong = mDisplayMode == DisplayMode.Wrong;
        boolean showPath = !mStealth || wrong;
        int color = wrong ? mWrongColor : mRegularColor;
        float size = Math.min(cellWidth(), cellHeight());

        mPaint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean on = showPath && mSelected[row][column];
                mPaint.setColor(on ? color : mDotColor);
                // Selected dots use a radius of 0.14 of the cell side and others 0.08, for example
                // 16.8 px against 9.6 px for 120 px cells.
                canvas.drawCircle(centerX(column), centerY(row), size * (on ? 0.14f : 0.08f), mPaint);
            }
        }

        if (showPath && !mPattern.isEmpty()) {
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                if (i == 0) {
                    mPath.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    mPath.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (mDrawing) {
                // While the finger is down, the line runs on from the last selected cell to the
                // touch point.
                mPath.lineTo(mTouchX, mTouchY);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(size * 0.05f);
            mPaint.setColor(color);
            canvas.drawPath(mPath, mPaint);
        }
    }
}
