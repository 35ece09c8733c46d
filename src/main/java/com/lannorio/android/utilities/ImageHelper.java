/*
 * Static image helpers: saving a bitmap to the media store, loading a content URI through Picasso
 * at a size chosen from file size and pixel bounds, estimating bitmap memory, rewriting size parts
 * of image URLs, resolving a content URI to a file path, and decoding a file with power-of-two
 * subsampling before rotating it by its EXIF orientation. getSafeDecodeBitmap chains
 * GetExifOrientation and GetRotatedBitmap, and all three are static synchronized, so they share
 * the class lock. Screen height and width are read once from the first Activity passed in and then
 * kept in static fields.
 */
package com.lannorio.android.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;

import com.lannorio.android.OasisApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

    /**
     * Cached screen height in pixels; 0 means not read yet, so getScreenHeight queries the display
     * again.
     */
    static private int HEIGHT_SCREEN = 0;

    static public Uri getImageUri(Context inContext, Bitmap inImage, Uri fileURI, String inFormat) {
        final int nQuality = 100;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, nQuality, bytes);
        // Inserts the bitmap into the shared image store, titled with the URI's last path segment
        // plus inFormat, and parses the returned content URI string.
        String strPath = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, fileURI.getLastPathSegment() + inFormat, null);
        return Uri.parse(strPath);
    }

    /**
     * Results arrive only through target; on any exception the stack trace is printed and Picasso
     * is never started for this call.
     */
    static public void decodeFile(final Uri imageURI, final Target target) {
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        try {
            final ContentResolver contentResolver = OasisApplication.getAppContext().getContentResolver();
            InputStream input = contentResolver.openInputStream(imageURI);
            // With inJustDecodeBounds set, this pass fills outWidth and outHeight without
            // allocating pixels.
            BitmapFactory.decodeStream(input,null,onlyBoundsOptions);
            input.close();

            int nOutWidth = onlyBoundsOptions.outWidth;
            int nOutHeight = onlyBoundsOptions.outHeight;
            RequestCreator createor = Picasso.with(OasisApplication.getAppContext()).load(imageURI);

            final long MAX_FILE_SIZE_MB = 6 * 1024 * 1024; // 6 MB in bytes

            // If the photo is too large then we need to scale it
            ParcelFileDescriptor fd = contentResolver.openFileDescriptor(imageURI,"r");
            // Ratio of the file's byte size to 6 MB, for example 12 MB gives 2.0.
            double nFailFileSize = (double)fd.getStatSize() / MAX_FILE_SIZE_MB ;
            fd.close();
            if (nFailFileSize > 1.0) {

                // Shrink a little more than the plain size ratio
                double nCompressionRatio = 1.05;
                // Pixel count scales with the square of each side, so both sides are divided by
                // the square root of the ratio times 1.05; for 4000x3000 at ratio 2.0 the divisor
                // is about 1.485, giving about 2693x2020.
                nOutHeight = (int) (onlyBoundsOptions.outHeight / (Math.sqrt(nFailFileSize) * nCompressionRatio));
                nOutWidth = (int) (onlyBoundsOptions.outWidth / (Math.sqrt(nFailFileSize) * nCompressionRatio));
            }

            // Scale the image down to max 1600
            final float MAX_IMAGE_RESOLUTION = 1600.0f;
            if (nOutWidth > MAX_IMAGE_RESOLUTION || nOutHeight > MAX_IMAGE_RESOLUTION) {

                // Dividing the larger side (int) by a float gives float division; for 2693x2020
                // the scale is about 1.683.
                double fScale = Math.max(nOutHeight, nOutWidth) / MAX_IMAGE_RESOLUTION;

                // The longer side is clamped to 1600 and the shorter side scaled by the same
                // factor but kept at least 360 wide for portrait or 540 high for landscape, so
                // 2693x2020 becomes 1600x1200, while an 8000x1000 panorama becomes 1600x540 rather
                // than 1600x200.
                if (nOutHeight >= nOutWidth)
                {
                    nOutHeight = (int) MAX_IMAGE_RESOLUTION;
                    nOutWidth = Math.max( (int)(nOutWidth/fScale) , 360);
                }
                else
                {
                    nOutWidth = (int) MAX_IMAGE_RESOLUTION;
                    nOutHeight = Math.max( (int)(nOutHeight/fScale), 540 );
                }
            }

            // Picasso resizes only when the target differs from the decoded bounds.
            if (nOutWidth != onlyBoundsOptions.outWidth || nOutHeight != onlyBoundsOptions.outHeight) {
                createor.resize(nOutWidth, nOutHeight);
            }

            createor.into(target);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @SuppressWarnings("deprecation")
    static public int getSize(Bitmap inBitmap) {

        int size = 0;

        // Below API 12 the byte count is row stride times height; from API 12 on getByteCount
        // gives the same product.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            //Api Level lower than 12 is using height * row bytes
            size = inBitmap.getRowBytes() * inBitmap.getHeight();
        } else {
            //Api Level above 12
            size = inBitmap.getByteCount();
        }

        return size;
    }

    /**
     * Replaces the text between the last '_' and the last '.' with WIDTHxHEIGHT, for example
     * "img_300x300.jpg" with 640 and 480 becomes "img_640x480.jpg".
     */
    static public String getImageURLWithADifferentSize(String inBitmapURLWithSize, int inNewWidth, int inNewHeight) {

        // Returns an empty string for empty input or when '.' or '_' is absent.
        if (TextUtils.isEmpty(inBitmapURLWithSize) || inBitmapURLWithSize.contains(".") == false || inBitmapURLWithSize.contains("_") == false) {
            return "";
        }

        int lastPoint = inBitmapURLWithSize.lastIndexOf(".");
        int lastUnderline = inBitmapURLWithSize.lastIndexOf("_");
        // An underscore after the last dot would place the size outside the file name, so this
        // case also yields an empty string.
        if (lastUnderline > lastPoint) {
            return "";
        }

        // The second '+' is unary plus on the int, so the width is appended as decimal text.
        String newNamePart = inBitmapURLWithSize.substring(0,lastUnderline + 1) + + inNewWidth + "x" + inNewHeight;
        return newNamePart + inBitmapURLWithSize.substring(lastPoint);
    }


    static public String getImageUrlByScreenSize(String url, float percent) {
        // Current see we only do 4 size 1500, 1000, 600, 300
        String imageSize = "1500";

        // Target width is the screen width from ScreenUtils times percent; with a 1080-pixel
        // screen and 0.5 it is 540, which picks "300".
        int width = (int) (ScreenUtils.getScreenWidth() * percent);

        // Decide the suffix of the image.
        if (percent > 0.0f ) {
            // Buckets go by strict greater-than, and widths of 300 or less, or a non-positive
            // percent, keep the default "1500".
            if (width > 1500) {
                imageSize = "1500";
            } else if (width > 1000) {
                imageSize = "1000";
            } else if(width > 600){
                imageSize = "600";
            } else if(width > 300){
                imageSize = "300";
            }
        }

        // given url String has [width] and [height] field
        if (url.contains("[width]") && url.contains("[height]")) {
            // Both placeholders get the same bucket value, so the requested image is square.
            url = url.replace("[width]", imageSize);
            url = url.replace("[height]", imageSize);
        }

        return url;
    }

    static public String getRealPathFromURI(Activity inActivity, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };

        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here;
        // getColumnIndexOrThrow throws if the DATA column is absent.
        Cursor cursor = inActivity.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Returns null for a null path, a missing file or an OutOfMemoryError during decoding;
     * imageSize of zero or less decodes at full size.
     */
    static public synchronized Bitmap getSafeDecodeBitmap(final String path, final int imageSize) {
        if (path == null) {
            return null;
        }

        try {
            File fileToBeModified = new File(path);
            if (!fileToBeModified.exists()) {
                return null;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Subsampling applies only when the pixel count reaches imageSize squared.
            if (imageSize > 0 && (options.outHeight * options.outWidth) >= (imageSize * imageSize)) {
                double fraction = imageSize / (double) Math.max(options.outHeight, options.outWidth);
                // log(fraction)/log(0.5) is log2 of longest side over imageSize, rounded and
                // raised to a power of two; 4000x3000 with imageSize 1000 gives fraction 0.25,
                // exponent 2, inSampleSize 4, decoding about 1000x750.
                options.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(fraction) / Math.log(0.5)));
            }
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return GetRotatedBitmap(bitmap, GetExifOrientation(path));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 when the file's EXIF cannot be read, the orientation tag is missing, or it holds a
     * value other than the three plain rotations, such as a mirrored orientation.
     */
    public static synchronized int GetExifOrientation(String p_pFilePath) {
        int nDegree = 0;
        ExifInterface pExif = null;
        try {
            pExif = new ExifInterface(p_pFilePath);
        } catch (IOException pME) {
            pME.printStackTrace();
        }
        if (pExif != null) {
            int nOrientation = pExif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, -1);
            if (nOrientation != -1) {
                switch (nOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        nDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        nDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        nDegree = 270;
                        break;
                }

            }
        }
        return nDegree;
    }

    /**
     * A degree of 0 or a null bitmap returns the input unchanged.
     */
    public static synchronized Bitmap GetRotatedBitmap(Bitmap p_pBitmap, int p_nDegree) {
        if (p_nDegree == 0 || p_pBitmap == null) {
            return p_pBitmap;
        }
        Matrix pMatrix = new Matrix();
        // Rotating about the centre lets createBitmap size the result to the rotated bounds, so 90
        // or 270 degrees swap width and height.
        pMatrix.setRotate(p_nDegree, p_pBitmap.getWidth() / 2f, p_pBitmap.getHeight() / 2f);
        try {
            Bitmap pNewBitmap = Bitmap.createBitmap(p_pBitmap, 0, 0, p_pBitmap.getWidth(), p_pBitmap.getHeight(), pMatrix, true);
            // When a new bitmap was produced the source is recycled, so callers must use only the
            // returned bitmap.
            if (p_pBitmap != pNewBitmap) {
                p_pBitmap.recycle();
                p_pBitmap = pNewBitmap;
            }
        } catch (OutOfMemoryError pE) {
            pE.printStackTrace();
        }
        return p_pBitmap;
    }

    @SuppressLint("NewApi")
    static public int getScreenHeight(Activity inActivity) {
        if (HEIGHT_SCREEN == 0) {
            Display display = inActivity.getWindowManager().getDefaultDisplay();
            // From API 13 Display.getSize is used; older levels fall back to the deprecated
            // getHeight.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                HEIGHT_SCREEN = size.y;
            } else {
                HEIGHT_SCREEN = display.getHeight();
            }
        }

        return HEIGHT_SCREEN;
    }

    @SuppressLint("NewApi")
    static public int getScreenWidth(Activity inActivity) {
        // Same caching as getScreenHeight, using WIDTH_SCREEN and the x size.
        if (WIDTH_SCREEN == 0) {
            Display display = inActivity.getWindowManager().getDefaultDisplay();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                WIDTH_SCREEN = size.x;
            } else {
                WIDTH_SCREEN = display.getWidth();
            }
        }

        return WIDTH_SCREEN;
    }

    /**
     * Cached screen width in pixels; 0 means not read yet.
     */
    static private int WIDTH_SCREEN = 0;

}
