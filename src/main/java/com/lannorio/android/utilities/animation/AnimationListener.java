/*
 * Callback for animations in this package, handed the finished animation itself.
 */
package com.lannorio.android.utilities.animation;

public interface AnimationListener {
    void onAnimationEnd(Animation animation);
}
