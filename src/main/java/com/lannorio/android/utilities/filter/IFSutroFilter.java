package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Karma": dark and moody, washed-out colours with a purple-burgundy cast and a
 * heavy vignette.
 */
public class IFSutroFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = adjustSaturation(color, 0.5);\n"
            + "    c *= vec3(1.0, 0.88, 0.95);\n"
            + "    c = adjustContrast(c, 1.15);\n"
            + "    return c * mix(0.45, 1.0, vignette(uv, 0.15, 0.7));";

    public IFSutroFilter(Context context) {
        super(context, EFFECT);
    }
}
