package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Thimble": faded and soft, slightly warm and less saturated, with gently darker
 * corners.
 */
public class IFSierraFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = fade(color, vec3(0.12, 0.10, 0.10), vec3(0.92, 0.90, 0.86));\n"
            + "    c = adjustSaturation(c, 0.85);\n"
            + "    return c * mix(0.8, 1.0, vignette(uv, 0.3, 0.85));";

    public IFSierraFilter(Context context) {
        super(context, EFFECT);
    }
}
