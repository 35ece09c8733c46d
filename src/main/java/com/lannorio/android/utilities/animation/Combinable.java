/*
 * Contract for AnimatorSet-based animations: setters return the animation for chaining, and
 * animate starts the set from getAnimatorSet.
 */
package com.lannorio.android.utilities.animation;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;

public interface Combinable {
    AnimatorSet getAnimatorSet();

    Animation setInterpolator(TimeInterpolator interpolator);

    Animation setDuration(long duration);

    Animation setListener(AnimationListener listener);

    long getDuration();

    void animate();
}
