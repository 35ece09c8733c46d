package com.lannorio.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A progress dialog with no frame: the given image, spinning, over the screen.
 */
public class TransparentProgressDialog extends Dialog {

    private ImageView mImageView;

    public TransparentProgressDialog(Context context, int drawableRes) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        mImageView = new ImageView(context);
        mImageView.setImageResource(drawableRes);
        setContentView(mImageView);
    }

    @Override
    public void show() {
        super.show();
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        mImageView.startAnimation(rotation);
    }
}
