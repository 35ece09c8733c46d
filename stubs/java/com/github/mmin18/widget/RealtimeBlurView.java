// Stand-in for RealtimeBlurView: before each frame it draws what lies behind it (the root view)
// into a small bitmap, scales that back up to its own size (a cheap blur), and hands the result
// to drawBlurredBitmap, which draws it with a translucent overlay colour.
package com.github.mmin18.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public class RealtimeBlurView extends View {
    private static final int DOWNSAMPLE_FACTOR = 4;
    private static final int OVERLAY_COLOR = 0xAAFFFFFF;

    private final Paint mFilterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mSmallBitmap;
    private Bitmap mBlurredBitmap;
    private boolean mCapturing;

    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (isShown() && getWidth() > 0 && getHeight() > 0) {
                captureBehind();
            }
            return true;
        }
    };

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void captureBehind() {
        View root = getRootView();
        int width = Math.max(1, getWidth() / DOWNSAMPLE_FACTOR);
        int height = Math.max(1, getHeight() / DOWNSAMPLE_FACTOR);
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] rootLocation = new int[2];
        int[] location = new int[2];
        root.getLocationInWindow(rootLocation);
        getLocationInWindow(location);

        Canvas canvas = new Canvas(small);
        canvas.scale(width / (float) getWidth(), height / (float) getHeight());
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        mCapturing = true;
        try {
            root.draw(canvas);
        } finally {
            mCapturing = false;
        }

        // Redraw only when what lies behind has changed, so an unchanged screen stays idle.
        if (mSmallBitmap == null || !small.sameAs(mSmallBitmap)) {
            mSmallBitmap = small;
            if (mBlurredBitmap == null || mBlurredBitmap.getWidth() != getWidth() || mBlurredBitmap.getHeight() != getHeight()) {
                mBlurredBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }
            mBlurredBitmap.eraseColor(0);
            new Canvas(mBlurredBitmap).drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), mFilterPaint);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        mSmallBitmap = null;
        mBlurredBitmap = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        // While capturing what lies behind, this view leaves itself out of the picture.
        if (!mCapturing) {
            super.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredBitmap != null) {
            drawBlurredBitmap(canvas, mBlurredBitmap, OVERLAY_COLOR);
        }
    }

    protected void drawBlurredBitmap(Canvas canvas, Bitmap blurredBitmap, int overlayColor) {
        canvas.drawBitmap(blurredBitmap, 0, 0, null);
        canvas.drawColor(overlayColor);
    }
}
