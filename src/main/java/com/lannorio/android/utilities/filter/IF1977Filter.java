package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Peach": a soft pink-peach wash with faded blacks and slightly lowered
 * contrast, like an old print.
 */
public class IF1977Filter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = fade(color, vec3(0.14, 0.05, 0.08), vec3(1.0, 0.94, 0.90));\n"
            + "    c = splitTone(c, vec3(0.05, 0.0, 0.02), vec3(0.04, 0.02, -0.02));\n"
            + "    return adjustSaturation(c, 1.1);";

    public IF1977Filter(Context context) {
        super(context, EFFECT);
    }
}
