package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Matte": muted colours, an S curve in the mid tones and lifted, slightly greenish
 * grey blacks.
 */
public class IFBrannanFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = sCurve(color, 0.6);\n"
            + "    c = adjustSaturation(c, 0.6);\n"
            + "    return fade(c, vec3(0.12, 0.13, 0.10), vec3(0.95, 0.95, 0.90));";

    public IFBrannanFilter(Context context) {
        super(context, EFFECT);
    }
}
