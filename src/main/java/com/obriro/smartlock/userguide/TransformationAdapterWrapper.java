/*
 * Wraps another PagerAdapter, putting each page it creates inside a PieceLayout frame and passing
 * the other adapter calls straight through. When it is also used as the pager's PageTransformer, a
 * partly off-screen page is held in place and given its distance from the centre as an offset. On
 * its first draw with a non-zero offset, the frame takes a bitmap snapshot of its children. It
 * then draws that snapshot cut into a grid whose pieces move apart and fade as the offset grows.
 * Back at offset 0 it frees the snapshot and draws its children normally. The Builder supplies the
 * grid size, a top strip kept whole and the snapshot scale.
 */
package com.obriro.smartlock.userguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * PagerAdapter that hands every call to a wrapped adapter, holding each page in a frame; as the
 * pager's PageTransformer it shows a page leaving the screen as rows x columns pieces of its
 * snapshot that part and fade with the scroll offset.
 */
public class TransformationAdapterWrapper extends PagerAdapter implements ViewPager.PageTransformer {

    private final Context mContext;
    private final PagerAdapter mAdapter;
    private final int mRows;
    private final int mColumns;
    private final int mMarginTop;
    private final float mBitmapScale;

    public static Builder wrap(Context context, PagerAdapter adapter) {
        return new Builder(context, adapter);
    }

    private TransformationAdapterWrapper(Builder builder) {
        mContext = builder.mContext;
        mAdapter = builder.mAdapter;
        mRows = builder.mRows;
        mColumns = builder.mColumns;
        mMarginTop = builder.mMarginTop;
        mBitmapScale = builder.mBitmapScale;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The wrapped adapter adds its page to the frame; the frame goes into the pager.
        PieceLayout page = new PieceLayout(mContext);
        // The frame is passed as the container, so the wrapped adapter adds its view inside the
        // frame. Its key is returned unchanged, and the pager matches it to the frame through
        // isViewFromObject.
        Object object = mAdapter.instantiateItem(page, position);
        container.addView(page);
        return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Searches the pager's children for the frame that holds this key. The wrapped adapter
        // removes its view from that frame before the frame itself is removed. If no child
        // matches, nothing is destroyed.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (isViewFromObject(child, object)) {
                mAdapter.destroyItem((ViewGroup) child, position, object);
                container.removeView(child);
                return;
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Only the frame's first child is compared, so this relies on the wrapped adapter adding
        // its page as the frame's first view. An empty frame never matches.
        return view instanceof PieceLayout && ((PieceLayout) view).getChildCount() > 0
                && mAdapter.isViewFromObject(((PieceLayout) view).getChildAt(0), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mAdapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mAdapter.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return mAdapter.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mAdapter.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return mAdapter.getPageWidth(position);
    }

    @Override
    public Parcelable saveState() {
        return mAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        mAdapter.restoreState(state, loader);
    }

    @Override
    public void transformPage(View page, float position) {
        if (!(page instanceof PieceLayout)) {
            return;
        }
        // Example: position -0.3 gives offset 0.3. Position 0, and any position at or beyond 1 or
        // -1, gives 0, so fully shown and off-screen pages draw normally.
        float offset = Math.abs(position) < 1f ? Math.abs(position) : 0f;
        // While on screen the page is held in place; its pieces part instead of sliding.
        page.setTranslationX(offset > 0f ? -position * page.getWidth() : 0f);
        ((PieceLayout) page).setOffset(offset);
    }

    public static class Builder {
        private final Context mContext;
        private final PagerAdapter mAdapter;
        /**
         * One row and one column by default give a single piece covering the page below the top
         * strip.
         */
        private int mRows = 1;
        private int mColumns = 1;
        private int mMarginTop;
        private float mBitmapScale = 1f;

        private Builder(Context context, PagerAdapter adapter) {
            mContext = context;
            mAdapter = adapter;
        }

        public Builder rows(int rows) {
            mRows = rows;
            return this;
        }

        public Builder columns(int columns) {
            mColumns = columns;
            return this;
        }

        /**
         * Pixels at the top of the page kept as one strip above the pieces.
         */
        public Builder marginTop(int marginTop) {
            mMarginTop = marginTop;
            return this;
        }

        /**
         * Scale of the snapshot bitmap against the page size.
         */
        public Builder bitmapScale(float bitmapScale) {
            mBitmapScale = bitmapScale;
            return this;
        }

        public TransformationAdapterWrapper build() {
            return new TransformationAdapterWrapper(this);
        }
    }

    /**
     * Holds one page; while the offset is above 0 it draws the page's snapshot as pieces moved
     * away from the centre and faded by the offset.
     */
    private class PieceLayout extends FrameLayout {
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect mSrc = new Rect();
        private final RectF mDst = new RectF();
        /**
         * Kept while the offset stays non-zero, so changes to the children are not shown until the
         * offset returns to 0 and a new snapshot is taken.
         */
        private Bitmap mSnapshot;
        private float mOffset;

        PieceLayout(Context context) {
            super(context);
        }

        void setOffset(float offset) {
            if (offset != mOffset) {
                mOffset = offset;
                invalidate();
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // A zero width, or a height no greater than the top strip, leaves no room for pieces,
            // so these cases also draw normally. Leaving the split drawing recycles the snapshot.
            if (mOffset == 0f || w == 0 || h <= mMarginTop) {
                if (mSnapshot != null) {
                    mSnapshot.recycle();
                    mSnapshot = null;
                }
                super.dispatchDraw(canvas);
                return;
            }
            if (mSnapshot == null) {
                // Example: a 1080 x 1920 page at scale 0.5 gives a 540 x 960 bitmap. Each side is
                // at least 1 px.
                mSnapshot = Bitmap.createBitmap(Math.max(1, (int) (w * mBitmapScale)),
                        Math.max(1, (int) (h * mBitmapScale)), Bitmap.Config.ARGB_8888);
                Canvas snapshotCanvas = new Canvas(mSnapshot);
                // Scaling the canvas lets the children draw in page coordinates into the smaller
                // bitmap.
                snapshotCanvas.scale(mBitmapScale, mBitmapScale);
                super.dispatchDraw(snapshotCanvas);
            }
            // Example: offset 0.25 gives alpha (int) (255 * 0.75) = 191. This alpha applies to the
            // top strip and to every piece.
            mPaint.setAlpha((int) (255 * (1f - mOffset)));
            if (mMarginTop > 0) {
                drawPiece(canvas, 0, 0, w, mMarginTop, 0, 0);
            }
            float pieceWidth = w / (float) mColumns;
            float pieceHeight = (h - mMarginTop) / (float) mRows;
            for (int row = 0; row < mRows; row++) {
                for (int column = 0; column < mColumns; column++) {
                    float left = column * pieceWidth;
                    float top = mMarginTop + row * pieceHeight;
                    // Each piece moves by its centre's distance from the page centre, times the
                    // offset. Example: w = 1000, h = 1000, 2 columns, 2 rows and marginTop 200
                    // give 500 x 400 pieces. The top-left centre (250, 400) lies (-250, -100) from
                    // (500, 500), so offset 0.4 moves it by (-100, -40). The vertical centre used
                    // is the whole page's.
                    float dx = (left + pieceWidth / 2f - w / 2f) * mOffset;
                    float dy = (top + pieceHeight / 2f - h / 2f) * mOffset;
                    drawPiece(canvas, left, top, left + pieceWidth, top + pieceHeight, dx, dy);
                }
            }
        }

        private void drawPiece(Canvas canvas, float left, float top, float right, float bottom, float dx, float dy) {
            // Page coordinates are scaled into the snapshot and truncated to whole pixels. The
            // destination stays in page coordinates plus the displacement.
            mSrc.set((int) (left * mBitmapScale), (int) (top * mBitmapScale),
                    (int) (right * mBitmapScale), (int) (bottom * mBitmapScale));
            mDst.set(left + dx, top + dy, right + dx, bottom + dy);
            canvas.drawBitmap(mSnapshot, mSrc, mDst, mPaint);
        }
    }
}
