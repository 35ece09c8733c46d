package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Reflect": washed out and light, teal-blue shadows and yellow highlights.
 */
public class IFWaldenFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = screenBlend(color, vec3(0.06, 0.06, 0.02));\n"
            + "    c = splitTone(c, vec3(-0.03, 0.02, 0.08), vec3(0.05, 0.05, -0.03));\n"
            + "    return adjustSaturation(c, 0.85);";

    public IFWaldenFilter(Context context) {
        super(context, EFFECT);
    }
}
