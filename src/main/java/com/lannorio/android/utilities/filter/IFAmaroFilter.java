package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Lulu": bright and airy, a light lift over the whole image, lower contrast and
 * a glow in the centre.
 */
public class IFAmaroFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = screenBlend(color, vec3(0.08, 0.07, 0.10));\n"
            + "    c = adjustContrast(c, 0.9);\n"
            + "    c += 0.08 * vignette(uv, 0.1, 0.7);\n"
            + "    return adjustSaturation(c, 1.15);";

    public IFAmaroFilter(Context context) {
        super(context, EFFECT);
    }
}
