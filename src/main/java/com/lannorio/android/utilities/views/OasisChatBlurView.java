/*
 * Draws the library's blurred background, then paints an unblurred drawable on top of it. The
 * drawable is drawn as a centred square whose side is the view's shorter side minus a tenth of
 * that side on each edge.
 */
package com.lannorio.android.utilities.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.github.mmin18.widget.RealtimeBlurView;
import com.lannorio.android.R;

public class OasisChatBlurView extends RealtimeBlurView {
    public OasisChatBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawBlurredBitmap(Canvas canvas, Bitmap blurredBitmap, int overlayColor) {
        super.drawBlurredBitmap(canvas, blurredBitmap, overlayColor);

        BitmapDrawable imageBackground = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.unblur);
        int blurAreaRange = getWidth() > getHeight() ? getHeight(): getWidth();
        // Example: a 400x300 view gives range 300 and inset 30, so the square is 240 wide, with
        // left 80, top 30, right 320 and bottom 270.
        int blurInset = (int)(blurAreaRange * 0.1);

        // The source rectangle is the whole bitmap, so the image is scaled to fit the square.
        final Rect src = new Rect();
        src.right = imageBackground.getBitmap().getWidth();
        src.bottom = imageBackground.getBitmap().getHeight();

        final Rect dst = new Rect();
        dst.left = (getWidth() - (blurAreaRange - blurInset * 2)) / 2;
        dst.right = dst.left + (blurAreaRange - blurInset * 2);
        dst.top = (getHeight() - (blurAreaRange - blurInset * 2)) / 2;
        dst.bottom = dst.top + (blurAreaRange - blurInset * 2);

        canvas.drawBitmap(imageBackground.getBitmap(), src, dst, null);
    }
}
