package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Dreamy": soft and bright, low contrast, a warm light over everything and a glow
 * in the centre.
 */
public class IFRiseFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = adjustContrast(color, 0.85);\n"
            + "    c = screenBlend(c, vec3(0.08, 0.05, 0.0));\n"
            + "    c += 0.05 * vignette(uv, 0.0, 0.6);\n"
            + "    return adjustSaturation(c, 0.9);";

    public IFRiseFilter(Context context) {
        super(context, EFFECT);
    }
}
