package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Scenice": a faded, warm yellowish tone with raised shadows and slightly
 * softer colours.
 */
public class IFValenciaFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = fade(color, vec3(0.08, 0.06, 0.03), vec3(1.0, 0.97, 0.90));\n"
            + "    c = splitTone(c, vec3(0.02, 0.0, -0.02), vec3(0.04, 0.03, 0.0));\n"
            + "    return adjustSaturation(c, 0.9);";

    public IFValenciaFilter(Context context) {
        super(context, EFFECT);
    }
}
