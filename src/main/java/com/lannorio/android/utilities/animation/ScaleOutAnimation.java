/*
 * Shrinks a view to zero on both axes, then hides it and restores its scale so it returns at its
 * earlier size when shown again. Each getAnimatorSet call builds a new set from the current
 * interpolator and duration (by default accelerate-decelerate and 300 ms). The optional listener
 * runs after that reset.
 */
package com.lannorio.android.utilities.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ScaleOutAnimation extends Animation implements Combinable {

    TimeInterpolator interpolator;
    long duration;
    AnimationListener listener;

    public ScaleOutAnimation(View view) {
        this.view = view;
        interpolator = new AccelerateDecelerateInterpolator();
        duration = 300;
        listener = null;
    }

    @Override
    public void animate() {
        getAnimatorSet().start();
    }

    @Override
    public AnimatorSet getAnimatorSet() {
        // The scale is captured when the set is built, not when it starts; if it changes in
        // between, these captured values are what get restored.
        final float originalScaleX = view.getScaleX();
        final float originalScaleY = view.getScaleY();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 0.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0f)
        );
        set.setInterpolator(interpolator);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the view's layout space; the scale is restored only after
                // hiding, so the view never flashes back at full size.
                view.setVisibility(View.INVISIBLE);
                view.setScaleX(originalScaleX);
                view.setScaleY(originalScaleY);
                // The listener runs after the hide and reset, so it sees the view hidden at its
                // original scale.
                if (getListener() != null) {
                    getListener().onAnimationEnd(ScaleOutAnimation.this);
                }
            }
        });
        return set;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    @Override
    public ScaleOutAnimation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public ScaleOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationListener getListener() {
        return listener;
    }

    @Override
    public ScaleOutAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }
}
