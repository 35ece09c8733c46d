package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Decade": strong contrast and saturation, a warm cast and a heavy vignette.
 */
public class IFHefeFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = sCurve(color, 1.0);\n"
            + "    c = adjustSaturation(c, 1.3);\n"
            + "    c *= vec3(1.05, 1.0, 0.90);\n"
            + "    return c * mix(0.6, 1.0, vignette(uv, 0.25, 0.75));";

    public IFHefeFilter(Context context) {
        super(context, EFFECT);
    }
}
