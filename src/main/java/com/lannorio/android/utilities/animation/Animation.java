package com.lannorio.android.utilities.animation;

import android.view.View;

/**
 * An animation of one view; subclasses build and start it.
 */
public abstract class Animation {

    View view;

    public abstract void animate();
}
