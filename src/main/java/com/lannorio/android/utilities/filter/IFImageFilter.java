package com.lannorio.android.utilities.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Base of the colour filters offered in the photo editor. Each filter is one fragment shader: this
 * class supplies the shared helper functions and main(), and a subclass supplies the body of
 * effect(color, uv), which turns the pixel's colour into the filtered one (uv is the pixel's
 * position, 0..1 on both axes, for vignettes). FiltersUtils finds the chosen filter in a
 * GPUImageFilterGroup by checking for this type.
 */
public abstract class IFImageFilter extends GPUImageFilter {

    private static final String SHADER_HEAD = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "\n"
            + "float luma(vec3 c) {\n"
            + "    return dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "}\n"
            // s: 0 gives gray, 1 leaves the colour, above 1 makes it more vivid
            + "vec3 adjustSaturation(vec3 c, float s) {\n"
            + "    return mix(vec3(luma(c)), c, s);\n"
            + "}\n"
            // k: linear contrast around middle gray
            + "vec3 adjustContrast(vec3 c, float k) {\n"
            + "    return (c - 0.5) * k + 0.5;\n"
            + "}\n"
            // k: 0..1, how far to bend the tones into an S curve (deeper shadows, brighter highlights)
            + "vec3 sCurve(vec3 c, float k) {\n"
            + "    vec3 x = clamp(c, 0.0, 1.0);\n"
            + "    return mix(c, x * x * (3.0 - 2.0 * x), k);\n"
            + "}\n"
            // maps black to lift and white to gain: a faded / matte look when lift > 0 and gain < 1
            + "vec3 fade(vec3 c, vec3 lift, vec3 gain) {\n"
            + "    return lift + c * (gain - lift);\n"
            + "}\n"
            // adds one tone to the dark parts and another to the bright parts
            + "vec3 splitTone(vec3 c, vec3 shadows, vec3 highlights) {\n"
            + "    float l = luma(c);\n"
            + "    return c + (1.0 - l) * shadows + l * highlights;\n"
            + "}\n"
            + "vec3 screenBlend(vec3 c, vec3 light) {\n"
            + "    return 1.0 - (1.0 - c) * (1.0 - light);\n"
            + "}\n"
            // 1 inside radius start from the centre, falling to 0 at radius end
            + "float vignette(vec2 uv, float start, float end) {\n"
            + "    return 1.0 - smoothstep(start, end, distance(uv, vec2(0.5)));\n"
            + "}\n"
            + "\n";

    private static final String SHADER_MAIN = ""
            + "\n"
            + "void main() {\n"
            + "    vec4 source = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 color = effect(source.rgb, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), source.a);\n"
            + "}";

    /**
     * effectBody is the GLSL body of vec3 effect(vec3 color, vec2 uv), ending with a return. The
     * context is the one callers build every filter with; these effects are pure shader code and
     * read nothing from it.
     */
    protected IFImageFilter(Context context, String effectBody) {
        super(NO_FILTER_VERTEX_SHADER, SHADER_HEAD
                + "vec3 effect(vec3 color, vec2 uv) {\n" + effectBody + "\n}\n"
                + SHADER_MAIN);
    }
}
