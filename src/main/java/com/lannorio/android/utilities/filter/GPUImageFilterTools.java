package com.lannorio.android.utilities.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class GPUImageFilterTools {

    /**
     * Drives one adjustable filter from a seek bar: adjust takes a percentage (0..100) and sets the
     * filter's strength, with 50 giving the filter's neutral value (the image unchanged). Filters
     * of other types are left as they are.
     */
    public static class FilterAdjuster {

        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            if (filter instanceof GPUImageBrightnessFilter) {
                // -0.5 darker .. 0 unchanged .. 0.5 brighter
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -0.5f, 0.5f));
            } else if (filter instanceof GPUImageContrastFilter) {
                // 0 flat gray .. 1 unchanged .. 2 double contrast
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                // 0 black and white .. 1 unchanged .. 2 vivid
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageSharpenFilter) {
                // -2 softer .. 0 unchanged .. 2 sharper
                ((GPUImageSharpenFilter) filter).setSharpness(range(percentage, -2.0f, 2.0f));
            }
        }

        private static float range(int percentage, float start, float end) {
            return start + (end - start) * percentage / 100.0f;
        }
    }
}
