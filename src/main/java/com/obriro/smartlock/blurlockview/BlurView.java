package com.obriro.smartlock.blurlockview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred, downsampled copy of the part of another view that lies behind it, under an
 * overlay colour. The blur is a plain box blur over the pixels of the small copy.
 */
public class BlurView extends View {

    private View mBlurredView;
    private int mBlurRadius = 10;
    private int mDownsampleFactor = 5;
    private int mOverlayColor = Color.TRANSPARENT;

    private Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] mOwnLocation = new int[2];
    private final int[] mBlurredLocation = new int[2];

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
        invalidate();
    }

    public void setBlurRadius(int radius) {
        mBlurRadius = Math.max(0, radius);
        invalidate();
    }

    public void setDownsampleFactor(int factor) {
        mDownsampleFactor = Math.max(1, factor);
        invalidate();
    }

    public void setOverlayColor(int color) {
        mOverlayColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredView != null && mBlurredView.getWidth() > 0 && getWidth() > 0 && getHeight() > 0) {
            // A 1080x600 view with factor 5 gives a 216x120 bitmap, never smaller than 1x1.
            int w = Math.max(1, getWidth() / mDownsampleFactor);
            int h = Math.max(1, getHeight() / mDownsampleFactor);
            // The bitmap is reused while the downsampled size stays the same.
            if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            // Cleared so areas the blurred view does not cover do not keep the last frame.
            mBitmap.eraseColor(Color.TRANSPARENT);

            // Draw the blurred view shrunk, shifted so the part behind this view starts at 0,0.
            getLocationInWindow(mOwnLocation);
            mBlurredView.getLocationInWindow(mBlurredLocation);
            Canvas small = new Canvas(mBitmap);
            small.scale((float) w / getWidth(), (float) h / getHeight());
            // The translation comes after the scale, so the offset between the two views is in
            // full-size pixels.
            small.translate(mBlurredLocation[0] - mOwnLocation[0], mBlurredLocation[1] - mOwnLocation[1]);
            mBlurredView.draw(small);

            if (mBlurRadius > 0) {
                int[] pixels = new int[w * h];
                int[] temp = new int[w * h];
                mBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                // Each pass blurs along rows and writes transposed, so two passes blur both ways.
                boxBlur(pixels, temp, w, h, mBlurRadius);
                // Width and height swap because the first pass wrote its result transposed.
                boxBlur(temp, pixels, h, w, mBlurRadius);
                mBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            }

            canvas.save();
            // Scales the small bitmap back up; FILTER_BITMAP_FLAG smooths the enlargement.
            canvas.scale((float) getWidth() / w, (float) getHeight() / h);
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            canvas.restore();
        }
        // The overlay is drawn even when there is nothing to blur.
        canvas.drawColor(mOverlayColor);
    }

    /**
     * Averages each pixel of every row with r neighbours on each side (edges repeat) and writes
     * the result transposed into dst (h rows of w).
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r) {
        // The window holds 2r+1 pixels; for example, r = 10 gives 21. At the edge, the first pixel
        // fills the window r+1 times.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                // >>> keeps alpha from being sign-extended.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Each sum is at most 255 * div, so division by div stays within 0-255.
                dst[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                // Slides the window by adding pixel x+r+1 and dropping x-r, both clamped to the
                // row.
                int in = src[row + Math.min(x + r + 1, w - 1)];
                int out = src[row + Math.max(x - r, 0)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
