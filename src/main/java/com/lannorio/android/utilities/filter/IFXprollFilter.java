package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Also shown as "Peach" (see FiltersUtils.FILTERS): a cross-processed look with hard contrast,
 * a squeezed blue channel (blue-tinted blacks, yellow whites), vivid colours and dark corners.
 */
public class IFXprollFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = sCurve(color, 1.0);\n"
            + "    c.b = mix(0.15, 0.85, c.b);\n"
            + "    c = splitTone(c, vec3(0.0, 0.0, 0.05), vec3(0.06, 0.05, -0.08));\n"
            + "    c = adjustSaturation(c, 1.2);\n"
            + "    return c * mix(0.6, 1.0, vignette(uv, 0.25, 0.75));";

    public IFXprollFilter(Context context) {
        super(context, EFFECT);
    }
}
