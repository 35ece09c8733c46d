package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "River": a cool, bluish look with a little extra contrast, cool highlights and
 * lightly darkened corners.
 */
public class IFHudsonFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = splitTone(color, vec3(-0.02, 0.0, 0.06), vec3(0.0, 0.03, 0.08));\n"
            + "    c = adjustContrast(c, 1.1);\n"
            + "    c = screenBlend(c, vec3(0.0, 0.02, 0.06));\n"
            + "    return c * mix(0.85, 1.0, vignette(uv, 0.35, 0.8));";

    public IFHudsonFilter(Context context) {
        super(context, EFFECT);
    }
}
