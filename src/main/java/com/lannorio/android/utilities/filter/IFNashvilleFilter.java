package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Bonny": pastel colours, blue-lifted shadows and pink-warm highlights at low
 * contrast.
 */
public class IFNashvilleFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = fade(color, vec3(0.04, 0.07, 0.20), vec3(1.0, 0.93, 0.86));\n"
            + "    c = splitTone(c, vec3(0.0), vec3(0.08, 0.02, 0.0));\n"
            + "    return adjustSaturation(c, 1.2);";

    public IFNashvilleFilter(Context context) {
        super(context, EFFECT);
    }
}
