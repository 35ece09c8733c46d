/*
 * Lets the user pan and pinch-zoom a photo behind a fixed crop frame, then captures the framed
 * area and opens a preview screen with it. Once the clip view has been laid out, the image loads
 * asynchronously into a Picasso target, and a default matrix centres it over the crop region.
 * Touch events then edit one shared matrix, with drag and zoom clamped so the image edges are kept
 * from moving inside the region. Done screenshots the window, cuts out the frame, JPEG-encodes it
 * and maps the frame back to source pixels for the preview. Cancel removes a Facebook image's file
 * and goes back.
 */
package com.lannorio.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.facebook.AbstractFacebookImageFragment;
import com.lannorio.android.photos.PhotoPreviewFragment;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.widgets.ClipView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class ClipPhotoFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	private static final String EXTRA_IS_FROM_FACEBOOK = "EXTRA_IS_FACEBOOK_IMAGE";
	private static final String	EXTRA_PATH = "path"; 
	private static final String TAG = "11";
	
	private ClipView	clipview;
	private ImageView	srcPic; 
	private Button		sure;
	private Button		cancel;
	
	private Uri			filePath;
	private Bitmap		myBitmap;
	private View		screenshot;
	private Matrix		matrix, savedMatrix;
	/**
	 * Both arrays are read as [left, top, right, bottom] of the crop rectangle; region is taken
	 * when the bitmap loads and frame when Done is pressed.
	 */
	private int			region[], frame[];
	private int			orgWidth, orgHeight;
	/**
	 * getBarHeight fills these; only statusBarHeight is used for cropping, and titleBarHeight is
	 * only logged.
	 */
	int			statusBarHeight = 0, titleBarHeight = 0;
	private boolean mIsFacebookImage;
	
	/**
	 * Kept in a field because Picasso holds targets weakly, so a local target could be collected
	 * before the load finishes.
	 */
	private Target myTarget;
	
	// define touch mode
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
 
	// core variable
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * Until a bitmap loads, these defaults leave zoom effectively unbounded.
	 */
	private float maxScale = Float.MAX_VALUE;
	private float minScale = 0;
	
	public static ClipPhotoFragment newInstance(Uri fileUri) {
		return newInstance(fileUri, false);
	}
	
	/**
	 * The URI travels as a string and is parsed back in onCreate, so a null fileUri fails here at
	 * toString().
	 */
	public static ClipPhotoFragment newInstance(Uri fileUri, boolean isFacebookImage) {
		ClipPhotoFragment fragment = new ClipPhotoFragment();
		Bundle args = new Bundle(1);
		args.putString(EXTRA_PATH, fileUri.toString());
		args.putBoolean(EXTRA_IS_FROM_FACEBOOK, isFacebookImage);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.upload_photo_scale_crop);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the matrix, bitmap and crop state across configuration
		// changes.
		setRetainInstance(true);
		this.filePath = Uri.parse(getArguments().getString(EXTRA_PATH));
		mIsFacebookImage = getArguments().getBoolean(EXTRA_IS_FROM_FACEBOOK);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_clip_photo, container, false);
		// init variable
		clipview = (ClipView) root.findViewById(R.id.clipview);
		// The clip view's size and crop region are only valid after layout, so image loading waits
		// for the first global layout pass.
		final ViewTreeObserver vto = clipview.getViewTreeObserver();
        if (vto.isAlive()) 
            vto.addOnGlobalLayoutListener(this);
		srcPic = (ImageView) root.findViewById(R.id.photo);
		sure = (Button) root.findViewById(R.id.donebtn);
		cancel = (Button) root.findViewById(R.id.cancelbtn);
		// set listener
		cancel.setOnClickListener(this);			
		return root;
	}
	
	@Override
    public void onGlobalLayout() {
        // Removing the listener makes the load run once instead of on every later layout.
        if (clipview.getViewTreeObserver().isAlive())
        	clipview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	
    	myTarget = new Target() {
			@Override
			public void onPrepareLoad(Drawable placeholder) {}
			
			@Override
			public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
				
		    	if (bmp != null) {
		    		myBitmap = bmp;
		    		
		    		orgWidth = myBitmap.getWidth();
					orgHeight = myBitmap.getHeight();
		    		srcPic.setImageBitmap(myBitmap);
					srcPic.setOnTouchListener(ClipPhotoFragment.this);

					// Done is wired only after a bitmap exists, because onClick relies on matrix,
					// orgWidth and orgHeight.
					sure.setOnClickListener(ClipPhotoFragment.this);
					
					// get crop region
					region = clipview.getCropRegion();
					
					matrix = getDefaultMatrix(orgWidth, orgHeight, srcPic.getWidth(), srcPic.getHeight());
					savedMatrix = new Matrix(matrix);
					srcPic.setImageMatrix(matrix);
			        
			        // With a 1080-pixel-tall clip view, maxScale is 2. minScale is the smallest
			        // zoom that still fills the frame: a 720x1080 frame over a 1000x1500 image
			        // gives max(0.72, 0.72) = 0.72.
			        maxScale = (float) clipview.getMyHeight() / 540f;
			        minScale = Math.max((float)clipview.getMyHeight() / orgHeight, (float)clipview.getMyWidth() / orgWidth);
			        
		    	}
			}
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				Log.e(TAG, "Load bitmap failed");
			}
		};
    	ImageHelper.decodeFile(filePath, myTarget);
    }
	
	/**
	 * Uses the smallest uniform scale that fills the clip view, but applies it only when it
	 * enlarges the image; otherwise the image stays 1:1. It is then translated so its centre sits
	 * on the clip centre. For a 360x540 bitmap and a 720x1080 frame the scale is 2 and the offset
	 * is (cx-360, cy-540). For a 2000x3000 bitmap the scale stays 1 and the offset is (cx-1000,
	 * cy-1500).
	 */
	private Matrix getDefaultMatrix(int bmWidth, int bmHeight, int spWidth, int spHeight) {
		Matrix matrix = new Matrix();
		int tx, ty;
		float sx, sy;
		tx = clipview.getMyCenterX();
		ty = clipview.getMyCenterY();

		sx = (float) clipview.getMyWidth() / bmWidth;
    	sy = (float) clipview.getMyHeight() / bmHeight;

		sx = sy = Math.max(sx, sy);
    	if (sx > 1f) {
    		matrix.postScale(sx, sy);
    	}
    	else {
    		sx = sy = 1f;
    	}
    	
		matrix.postTranslate((float) tx - (float)bmWidth * sx / 2, (float) ty - (float)bmHeight * sy / 2);
    	return matrix;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// handle touch events here
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Snapshot the matrix at touch-down so each move applies its total offset from start
			// to this snapshot.
			savedMatrix.set(matrix);
			// set start point
			start.set(event.getX(), event.getY());
			// set mode to MODE_DRAG
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Pointers closer than 10 pixels are ignored, since a tiny starting distance would
			// turn small finger motion into huge scale ratios.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				// set mid point
				midPoint(mid, event);
				// set mode to MODE_ZOOM
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Restarting from savedMatrix on every move stops deltas from accumulating across
				// events.
				matrix.set(savedMatrix);

				float values[] = new float[9];
				matrix.getValues(values);
				// Only uniform scale and translation are ever applied, so index 2 and 5 are the
				// image's left and top, and index 0 is its scale.
				float left = values[2];
				float top = values[5];
				float zoomVal = values[0];
				float right = (float) myBitmap.getWidth() * zoomVal + left;
				float bottom = (float) myBitmap.getHeight() * zoomVal + top;
				
				float valX = event.getX() - start.x;
				float valY = event.getY() - start.y;
				
				// limit x-axis and y-axis offset
				
				if (valY < 0) {
					if (bottom + valY < (float) region[3]) {
						valY = (float) (region[3] - bottom);
					}
				}
				else if (valY > 0) {
					if (top + valY > (float) region[1]) {
						valY = (float) (region[1] - top);
					}
				}
 
				if (valX > 0) {
					if (left + valX > (float) region[0]) {
						valX = (float) (region[0] - left);
					}
				}
				else if (valX < 0) {
					if (right + valX < (float) region[2]) {
						valX = (float) (region[2] - right);
					}
				}

				matrix.postTranslate(valX, valY);
			}
			else if (mode == ZOOM) {
				float scale = spacing(event);
				if (scale > 10f) {
					matrix.set(savedMatrix);
					// The ratio is taken against the distance at pinch start and is clamped so the
					// resulting zoom stays within minScale and maxScale.
					float scaleVal = scale / oldDist;

					float values[] = new float[9];
					matrix.getValues(values);
					float zoomVal = scaleVal * values[0];
					if (zoomVal > maxScale) {
						scaleVal = (float) maxScale / values[0];
					}
					else if (zoomVal < minScale) {
						scaleVal = (float) minScale / values[0];
					}
					
					matrix.postScale(scaleVal, scaleVal, mid.x, mid.y);
					
					matrix.getValues(values);
					float left = values[2];
					float top = values[5];
					zoomVal = values[0];
					float right = (float) myBitmap.getWidth() * zoomVal + left;
					float bottom = (float) myBitmap.getHeight() * zoomVal + top;
					// Scaling about the pinch midpoint can pull an edge inside the region, so the
					// image is shifted back on each axis.
					if (left > (float) region[0]) {
						matrix.postTranslate((float) region[0] - left, 0);
					}
					else if (right < (float) region[2]) {
						matrix.postTranslate((float) region[2] - right, 0);
					}
					if (top > (float) region[1]) {
						matrix.postTranslate(0, (float) region[1] - top);
					}
					else if (bottom < (float) region[3]) {
						matrix.postTranslate(0, (float) region[3] - bottom);
					}					
				}
			}
			break;
		}
		// The matrix is reapplied after every event, including down and up.
		view.setImageMatrix(matrix);
		return true; // indicate event was handled
	}
	
	/**
	 * Reads pointers 0 and 1, so it is only called while at least two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
 
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.donebtn:
			frame = clipview.getCropRegion();
	        
	        Bitmap finalBitmap = getBitmap();
			
	        ByteArrayOutputStream  bytes = new ByteArrayOutputStream();
	        // The cropped screen image is encoded at full JPEG quality, then recycled because only
	        // the bytes are passed on.
	        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	        byte[] byteArray = bytes.toByteArray();
	        try {
	        	finalBitmap.recycle();
	        	if (bytes != null) {
	        		bytes.flush();
	        		bytes.close();
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			float values[] = new float[9];
			matrix.getValues(values);

			int inputZoomedScaleHeight;
			int inputZoomedScaleWith;			
			// Undoes translation and scale to map the frame's top-left into source-bitmap pixels.
			// Example: frame left 60, translate -140, scale 2 gives (60+140)/2 = 100. Results of 1
			// or less snap to 0.
			int x = (int)(( frame[0] - values[2]) / values[0]);
			int y = (int)((frame[1] - values[5]) / values[0]);
			if (x <= 1) {
				x = 0;
			}
			if (y <= 1) {
				y = 0;
			}

			// The frame size in source pixels, never below 360x540.
			inputZoomedScaleWith = Math.max((int)((float)clipview.getMyWidth() / values[0]), 360);
			inputZoomedScaleHeight = Math.max((int)((float)clipview.getMyHeight() / values[0]), 540);
			
			PhotoPreviewFragment photoPreviewFragment = PhotoPreviewFragment.newInstance(filePath, byteArray, x, y, inputZoomedScaleWith, inputZoomedScaleHeight, orgWidth, orgHeight,
					mIsFacebookImage);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Pops the top back-stack entry before the preview is added on its own entry.
			fm.popBackStackImmediate();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.add(R.id.mainLayout, photoPreviewFragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			// Turns off the drawing cache that takeScreenShot enabled on the decor view.
			if (screenshot != null)
				screenshot.setDrawingCacheEnabled(false);
			break;
		case R.id.cancelbtn:
			// For a Facebook image, the file is deleted through the content resolver and the
			// target fragment, if it is a Facebook image fragment, is told to log out.
			if (mIsFacebookImage) {
				getActivity().getContentResolver().delete(filePath, null, null);
				Fragment fragment = getTargetFragment();
				if (fragment != null && fragment instanceof AbstractFacebookImageFragment) {
					((AbstractFacebookImageFragment) fragment).logoutFacebook();
				}
			}
			mTParams = new HashMap<String, String>();
			mTParams.put("showDialog", "True");
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
	}	
	
	/**
	 * The frame is given in layout coordinates, but the screenshot covers the whole window, so y
	 * is offset by the toolbar and status bar heights. getBarHeight must run first to set
	 * statusBarHeight.
	 */
	private Bitmap getBitmap() {
		getBarHeight();
		Bitmap result = Bitmap.createBitmap(takeScreenShot(), frame[0], frame[1] + getBaseActivity().getToolbar().getHeight() + statusBarHeight, 
				clipview.getMyWidth(), clipview.getMyHeight());
		return result;
	}
	
	private void getBarHeight() {
	    Rect rectangle = new Rect();
	    Window window = getActivity().getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
	    // The top of the visible display frame is the height taken by the status bar.
	    statusBarHeight = rectangle.top;
	    int contentViewTop = 
	            window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
	    titleBarHeight = contentViewTop - statusBarHeight;
	    Log.v(TAG, "statusBarHeight = " + statusBarHeight + ", titleBarHeight = " + titleBarHeight);
	}
	
	/**
	 * Returns the decor view's drawing cache; the cache stays enabled until onClick turns it off
	 * after the crop.
	 */
	private Bitmap takeScreenShot() {
		// enable drawing the cache
		screenshot = getActivity().getWindow().getDecorView();
		screenshot.setDrawingCacheEnabled(true);
		screenshot.buildDrawingCache();
		// this is the bitmap of the entire screen...
		return screenshot.getDrawingCache();
	}
}
