package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Coco": golden, slightly washed colours with warm blacks and darkened brown
 * corners.
 */
public class IFEarlybirdFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = adjustSaturation(color, 0.7);\n"
            + "    c *= vec3(1.08, 0.98, 0.82);\n"
            + "    c = fade(c, vec3(0.08, 0.05, 0.02), vec3(1.0));\n"
            + "    return c * mix(0.75, 1.0, vignette(uv, 0.3, 0.8));";

    public IFEarlybirdFilter(Context context) {
        super(context, EFFECT);
    }
}
