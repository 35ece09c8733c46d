/*
 * Grows a view from zero to full size on both axes, making it visible first. Each getAnimatorSet
 * call resets the view and builds a new set from the current interpolator and duration (by default
 * accelerate-decelerate and 300 ms). Setters therefore take effect only if called before animate
 * or getAnimatorSet. The optional listener is told when the set ends.
 */
package com.lannorio.android.utilities.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ScaleInAnimation extends Animation implements Combinable {

    TimeInterpolator interpolator;
    long duration;
    AnimationListener listener;

    public ScaleInAnimation(View view) {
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
        // The view is collapsed and made visible when the set is built, not when it starts, so a
        // set built early for combining shows a zero-size view until it plays.
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // Both axes end at 1.0, not at a saved scale, so a view that had another scale finishes at
        // full size.
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f)
        );
        set.setInterpolator(interpolator);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is read when the set ends, so one set after building still reaches
                // the listener.
                if (getListener() != null) {
                    getListener().onAnimationEnd(ScaleInAnimation.this);
                }
            }
        });
        return set;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    @Override
    public ScaleInAnimation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public ScaleInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationListener getListener() {
        return listener;
    }

    @Override
    public ScaleInAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }
}
