package com.lannorio.android.utilities.filter;

import android.content.Context;

/**
 * Shown as "Desert": a strong orange-amber cast with weak blues, as in hot late sunlight.
 */
public class IFLordKelvinFilter extends IFImageFilter {

    private static final String EFFECT = ""
            + "    vec3 c = color * vec3(1.15, 0.95, 0.65) + vec3(0.06, 0.03, 0.0);\n"
            + "    c = sCurve(c, 0.4);\n"
            + "    return c * mix(0.85, 1.0, vignette(uv, 0.3, 0.8));";

    public IFLordKelvinFilter(Context context) {
        super(context, EFFECT);
    }
}
