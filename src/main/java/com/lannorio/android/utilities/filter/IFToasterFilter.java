package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Warm": an orange glow in the centre that burns out to dark corners.
 */
public class IFToasterFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = color * vec3(1.1, 1.0, 0.85);\n"
            + "    c += vec3(0.12, 0.06, 0.0) * vignette(uv, 0.0, 0.5);\n"
            + "    c = adjustContrast(c, 1.1);\n"
            + "    return c * mix(0.55, 1.0, vignette(uv, 0.3, 0.8));";

    public IFToasterFilter(Context context) {
        super(context, EFFECT);
    }
}
