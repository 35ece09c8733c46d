package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Mono": black and white, with deeper shadows and brighter highlights.
 */
public class IFInkwellFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    return sCurve(vec3(luma(color)), 0.6);";

    public IFInkwellFilter(Context context) {
        super(context, EFFECT);
    }
}
