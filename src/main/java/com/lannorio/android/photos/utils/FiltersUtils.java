/*
 * Creates the seventeen colour-look filters by enum constant, gives each a display label, and
 * renders them onto bitmaps with GPUImage. getFilter is the single factory. The single-bitmap
 * helper wraps it in a fresh GPUImage, and the list helper repeats that for every constant in
 * declaration order, so list index i holds the result for IMAGE_FILTER.values()[i].
 * removeSelectedFilter pulls such a filter back out of a filter group.
 */
package com.lannorio.android.photos.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.lannorio.android.utilities.filter.IF1977Filter;
import com.lannorio.android.utilities.filter.IFAmaroFilter;
import com.lannorio.android.utilities.filter.IFBrannanFilter;
import com.lannorio.android.utilities.filter.IFEarlybirdFilter;
import com.lannorio.android.utilities.filter.IFHefeFilter;
import com.lannorio.android.utilities.filter.IFHudsonFilter;
import com.lannorio.android.utilities.filter.IFImageFilter;
import com.lannorio.android.utilities.filter.IFInkwellFilter;
import com.lannorio.android.utilities.filter.IFLomoFilter;
import com.lannorio.android.utilities.filter.IFLordKelvinFilter;
import com.lannorio.android.utilities.filter.IFNashvilleFilter;
import com.lannorio.android.utilities.filter.IFRiseFilter;
import com.lannorio.android.utilities.filter.IFSierraFilter;
import com.lannorio.android.utilities.filter.IFSutroFilter;
import com.lannorio.android.utilities.filter.IFToasterFilter;
import com.lannorio.android.utilities.filter.IFValenciaFilter;
import com.lannorio.android.utilities.filter.IFWaldenFilter;
import com.lannorio.android.utilities.filter.IFXprollFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FiltersUtils {

    /**
     * Ordinal order here fixes the order of the bitmaps returned by the list variant of
     * getFilteredBitmap.
     */
    public static enum IMAGE_FILTER {
        IF_1977,
        IF_AMARO,
        IF_BRANNAN,
        IF_EARLYBIRD,
        IF_HEFE,
        IF_HUDSON,
        IF_INKWELL,
        IF_LOMO,
        IF_LORD_KELVIN,
        IF_NASHVILLE,
        IF_RISE,
        IF_SIERRA,
        IF_SUTRO,
        IF_TOASTER,
        IF_VALENCIA,
        IF_WALDEN,
        IF_XPROII
    }

    /**
     * Holds a display label for each filter constant, and all seventeen constants are keys.
     */
    public static Map<IMAGE_FILTER, String> FILTERS = new HashMap<IMAGE_FILTER, String>();

    static
    {
        FILTERS.put(IMAGE_FILTER.IF_1977, "Peach");
        FILTERS.put(IMAGE_FILTER.IF_AMARO, "Lulu");
        FILTERS.put(IMAGE_FILTER.IF_BRANNAN, "Matte");
        FILTERS.put(IMAGE_FILTER.IF_EARLYBIRD, "Coco");
        FILTERS.put(IMAGE_FILTER.IF_HEFE, "Decade");
        FILTERS.put(IMAGE_FILTER.IF_HUDSON, "River");
        FILTERS.put(IMAGE_FILTER.IF_INKWELL, "Mono");
        FILTERS.put(IMAGE_FILTER.IF_LOMO, "Lush");
        FILTERS.put(IMAGE_FILTER.IF_LORD_KELVIN, "Desert");
        FILTERS.put(IMAGE_FILTER.IF_NASHVILLE, "Bonny");
        FILTERS.put(IMAGE_FILTER.IF_RISE, "Dreamy");
        FILTERS.put(IMAGE_FILTER.IF_SIERRA, "Thimble");
        FILTERS.put(IMAGE_FILTER.IF_SUTRO, "Karma");
        FILTERS.put(IMAGE_FILTER.IF_TOASTER, "Warm");
        FILTERS.put(IMAGE_FILTER.IF_VALENCIA, "Scenice");
        FILTERS.put(IMAGE_FILTER.IF_WALDEN, "Reflect");
        FILTERS.put(IMAGE_FILTER.IF_XPROII, "Peach");
    }

    /**
     * Builds a new filter instance on every call and passes the context to its constructor. A null
     * filter makes the switch throw NullPointerException, and the default branch throws only for a
     * constant that was added to the enum without a case here. Since result is typed
     * IFImageFilter, every returned object is one.
     */
    public static GPUImageFilter getFilter(Context context, IMAGE_FILTER filter) {
        IFImageFilter result = null;
        switch (filter)
        {
            case IF_1977: result = new IF1977Filter(context);
                break;
            case IF_AMARO: result = new IFAmaroFilter(context);
                break;
            case IF_BRANNAN: result = new IFBrannanFilter(context);
                break;
            case IF_EARLYBIRD: result = new IFEarlybirdFilter(context);
                break;
            case IF_HEFE: result = new IFHefeFilter(context);
                break;
            case IF_HUDSON: result = new IFHudsonFilter(context);
                break;
            case IF_INKWELL: result = new IFInkwellFilter(context);
                break;
            case IF_LOMO: result = new IFLomoFilter(context);
                break;
            case IF_LORD_KELVIN: result = new IFLordKelvinFilter(context);
                break;
            case IF_NASHVILLE: result = new IFNashvilleFilter(context);
                break;
            case IF_RISE: result = new IFRiseFilter(context);
                break;
            case IF_SIERRA: result = new IFSierraFilter(context);
                break;
            case IF_SUTRO: result = new IFSutroFilter(context);
                break;
            case IF_TOASTER: result = new IFToasterFilter(context);
                break;
            case IF_VALENCIA: result = new IFValenciaFilter(context);
                break;
            case IF_WALDEN: result = new IFWaldenFilter(context);
                break;
            case IF_XPROII: result = new IFXprollFilter(context);
                break;
            default:
                throw new IllegalStateException("No filter of that type!");
        }
        return result;
    }

    /**
     * Package-private: renders one filter over originalImage with a GPUImage created for this call
     * and returns the new bitmap. The cast holds because getFilter only returns IFImageFilter
     * instances.
     */
    static Bitmap getFilteredBitmap(Context context, Bitmap originalImage,
                                            IMAGE_FILTER filterToApply) {
            Bitmap finalImage;
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setImage(originalImage);
            gpuImage.setFilter((IFImageFilter) getFilter(context, filterToApply));
            finalImage = gpuImage.getBitmapWithFilterApplied();
            return finalImage;
    }

    /**
     * Returns one rendered bitmap per enum constant, seventeen in all, so the list holds seventeen
     * separate bitmaps built from the same src.
     */
    public static List<Bitmap> getFilteredBitmap(Context context, Bitmap src) {
        List<Bitmap> result = new ArrayList<Bitmap>();

        Bitmap image = src;
        GPUImage imageFilter = new GPUImage(context);
        imageFilter.setImage(image);

        for (IMAGE_FILTER filter : IMAGE_FILTER.values()) {
            // Passing src rather than image keeps the filters from stacking: the second entry is
            // IF_AMARO over the original, not over the IF_1977 output.
            image = getFilteredBitmap(context, src, filter);

            result.add(image);
        }

        return result;
    }

    /**
     * Finds the first filter in the group's list that is an IFImageFilter, removes it from the
     * list getFilters() returns, and returns it. If there is none, it returns null and leaves the
     * list unchanged. Other filters stay in place.
     */
    public static GPUImageFilter removeSelectedFilter(GPUImageFilterGroup filterGroup) {
        GPUImageFilter selectedFilter = null;

        for(GPUImageFilter filter : filterGroup.getFilters()) {
            if(filter instanceof IFImageFilter) {
                selectedFilter = filter;
                // The break right after removal means the for-each never asks its iterator for
                // another element once the list has changed, which standard lists would answer
                // with ConcurrentModificationException.
                filterGroup.getFilters().remove(filter);
                break;
            }
        }

        return selectedFilter;
    }
}
