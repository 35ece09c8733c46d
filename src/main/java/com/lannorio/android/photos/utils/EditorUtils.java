/*
 * Maps the four adjustment kinds to string resource IDs, and turns a list position into the
 * matching GPUImage filter class or a new filter instance. Both lookups index the enum's
 * declaration order, so a position only means something while that order matches whatever list
 * supplies it.
 */
package com.lannorio.android.photos.utils;

import com.lannorio.android.R;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class EditorUtils {
	
	/**
	 * Declaration order sets each constant's ordinal, which is the position both lookup methods
	 * accept.
	 */
	public static enum IMAGE_EDITOR {
		BRIGHTNESS,
		CONTRAST,
		SATURATION,
		SHARPEN
	}; 
	
	/**
	 * Because this is a HashMap, iterating it does not follow the enum's order.
	 */
	public static Map<IMAGE_EDITOR, Integer> EDITORS = new HashMap<IMAGE_EDITOR, Integer>();
	
	static
    {
        EDITORS.put(IMAGE_EDITOR.BRIGHTNESS, R.string.photo_filter_brightness);
        EDITORS.put(IMAGE_EDITOR.CONTRAST, R.string.photo_filter_contrast);
        EDITORS.put(IMAGE_EDITOR.SATURATION, R.string.photo_filter_saturation);
        EDITORS.put(IMAGE_EDITOR.SHARPEN, R.string.photo_filter_sharpen);
        
    }
	
	public static Class getEditorClass(int pos){
		Class result = null;
		
		// A pos outside 0 to 3 throws ArrayIndexOutOfBoundsException here, before the switch runs.
		IMAGE_EDITOR editor = IMAGE_EDITOR.values()[pos];
		
		switch (editor)
        {
            case BRIGHTNESS: result = GPUImageBrightnessFilter.class;
                        break;
            case CONTRAST: result = GPUImageContrastFilter.class;
                        break;
            case SATURATION: result = GPUImageSaturationFilter.class;
                        break;
            case SHARPEN: result = GPUImageSharpenFilter.class;
                        break;
        }
		
		return result;
	}
	
	public static GPUImageFilter getEditor(int pos){
		GPUImageFilter result = null;
		
		IMAGE_EDITOR editor = IMAGE_EDITOR.values()[pos];
		
		switch (editor)
        {
            case BRIGHTNESS: result = new GPUImageBrightnessFilter();
                        break;
            // Contrast alone gets an explicit level of 1.0; the other three use their no-argument
            // constructors.
            case CONTRAST: result = new GPUImageContrastFilter(1.0f);
                        break;
            case SATURATION: result = new GPUImageSaturationFilter();
                        break;
            case SHARPEN: result = new GPUImageSharpenFilter();
                        break;
        }
		
		return result;
	}

}
