package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Lush": very saturated, contrasty colours leaning green-yellow, with dark corners
 * like a toy camera.
 */
public class IFLomoFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = sCurve(color, 0.8);\n"
            + "    c = adjustSaturation(c, 1.5);\n"
            + "    c *= vec3(1.0, 1.05, 0.95);\n"
            + "    return c * mix(0.35, 1.0, vignette(uv, 0.2, 0.75));";

    public IFLomoFilter(Context context) {
        super(context, EFFECT);
    }
}
