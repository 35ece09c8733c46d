/*
 * Shows a cropped photo preview and lets the user either go back or upload the picture as their
 * profile photo. The factory methods pack a content Uri, the preview bytes, the crop rectangle and
 * the original size into the arguments. onCreate copies those into fields, and onCreateView
 * decodes the preview bytes for display. On continue, the image at the Uri is loaded through
 * ImageHelper into a Target, re-encoded as JPEG and sent with the crop values to FullProfileStore.
 * On success the session member's image URL is updated and the screen is left, and
 * Facebook-sourced content at the Uri is deleted.
 */
package com.lannorio.android.fragments;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.models.Member;
import com.lannorio.android.services.FullProfileStore;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhotoPreviewFragment extends OasisFragment implements
		View.OnClickListener {

	private static final String TAG = PhotoPreviewFragment.class
			.getSimpleName();
	private Button change, cont;
	private ImageView image;
	private Uri origin;
	/**
	 * Crop rectangle and original image size, sent to the server as the strings "x", "y", "w",
	 * "h", "orgW" and "orgH".
	 */
	private int x, y, w, h, orgh, orgw;
	/**
	 * A field rather than a local, so the Target stays reachable from the fragment after onClick
	 * returns, until one of its callbacks runs.
	 */
	private Target myTarget;
	private boolean mIsFacebookImage;

	private static final String EXTRA_PATH = "path";
	private static final String EXTRA_BITMAP = "bitmap";
	private static final String EXTRA_X = "x";
	private static final String EXTRA_Y = "y";
	private static final String EXTRA_W = "w";
	private static final String EXTRA_H = "h";
	private static final String EXTRA_ORGW = "orgw";
	private static final String EXTRA_ORGH = "orgh";
	private static final String EXTRA_IS_FROM_FACEBOOK = "EXTRA_IS_FROM_FACEBOOK";

	/**
	 * Delegates with isFromFacebook false, so the content at the Uri is never deleted by this
	 * fragment.
	 */
	public static PhotoPreviewFragment newInstance(Uri fPath, byte[] bytes,
			int x, int y, int w, int h, int orgWidth, int orgHeight) {

		return newInstance(fPath, bytes, x, y, w, h, orgWidth, orgHeight, false);
	}

	public static PhotoPreviewFragment newInstance(Uri fPath, byte[] bytes,
			int x, int y, int w, int h, int orgWidth, int orgHeight,
			boolean isFromFacebook) {
		final PhotoPreviewFragment f = new PhotoPreviewFragment();

		final Bundle bundle = new Bundle();
		// The Uri is stored as a string and parsed back in onCreate, so fPath must not be null
		// here.
		bundle.putString(EXTRA_PATH, fPath.toString());
		bundle.putByteArray(EXTRA_BITMAP, bytes);
		bundle.putInt(EXTRA_X, x);
		bundle.putInt(EXTRA_Y, y);
		bundle.putInt(EXTRA_W, w);
		bundle.putInt(EXTRA_H, h);
		bundle.putInt(EXTRA_ORGW, orgWidth);
		bundle.putInt(EXTRA_ORGH, orgHeight);
		bundle.putBoolean(EXTRA_IS_FROM_FACEBOOK, isFromFacebook);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so the fields filled below
		// survive without onCreate running again.
		setRetainInstance(true);
		origin = Uri.parse(getArguments().getString(EXTRA_PATH));

		x = getArguments().getInt(EXTRA_X);
		y = getArguments().getInt(EXTRA_Y);
		w = getArguments().getInt(EXTRA_W);
		h = getArguments().getInt(EXTRA_H);
		orgw = getArguments().getInt(EXTRA_ORGW);
		orgh = getArguments().getInt(EXTRA_ORGH);
		mIsFacebookImage = getArguments().getBoolean(EXTRA_IS_FROM_FACEBOOK);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so any layout params on the layout's root are not applied.
		final View v = inflater.inflate(R.layout.fragment_photo_crop_done,
				null);

		// Assumes the host activity is an ActionBarActivity; any other host fails this cast.
		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(getTitle());

		cont = (Button) v.findViewById(R.id.continuebtn);
		change = (Button) v.findViewById(R.id.changebtn);
		image = (ImageView) v.findViewById(R.id.preview);

		change.setOnClickListener(this);
		cont.setOnClickListener(this);

		final Bundle bundle = getArguments();
		// The preview comes only from the passed bytes; origin is read only when uploading.
		if (bundle.containsKey(EXTRA_BITMAP)) {

			byte[] bitmap = bundle.getByteArray(EXTRA_BITMAP);
			image.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0,
					bitmap.length));
			image.invalidate();
		}
		return v;
	}

	@Override
	public String getTitle() {
		return getString(R.string.upload_photo_uploaded);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == change.getId()) {
			// mTParams is replaced with a fresh map holding only showDialog=True before back
			// navigation.
			mTParams = new HashMap<String, String>();
			mTParams.put("showDialog", "True");
			final ContentResolver resolver = getActivity().getContentResolver();
			getActivity().onBackPressed();
			// Only Facebook images are deleted, because that content belongs to this flow.
			// Deleting happens after onBackPressed, using the resolver taken while attached.
			if (mIsFacebookImage) {
				resolver.delete(origin, null, null);
			}
		} else if (id == cont.getId()) {
			// Each crop value is sent as a decimal string, e.g. x=10, y=20, w=300, h=400 become
			// "10", "20", "300", "400".
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("w", String.valueOf(w));
			params.put("h", String.valueOf(h));
			params.put("x", String.valueOf(x));
			params.put("y", String.valueOf(y));
			params.put("orgW", String.valueOf(orgw));
			params.put("orgH", String.valueOf(orgh));

			// Progress is hidden again in onBitmapFailed, onSuccessResponse or onErrorResponse,
			// whichever callback ends the flow.
			showProgress();
			myTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {

				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					final ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The bitmap loaded from origin is uploaded at JPEG quality 100, not the
					// preview bytes from the arguments.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					final byte[] byteArray = stream.toByteArray();
					try {
						stream.flush();
						stream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					FullProfileStore mFullProfileStore = FullProfileStore
							.get(getActivity());
					mFullProfileStore.updateProfilePhoto(byteArray, params,
							new OasisSuccessResponseCallback<JSONObject>() {

								@Override
								public void onSuccessResponse(JSONObject response) {
									hideProgress();
									mTParams = new HashMap<String, String>();
									mTParams.put("update", "true");
									try {
										if (response != null
												&& response.has("imageURL")) {
											String imageUrl = response
													.getString("imageURL");
											// The returned URL is a template, e.g.
											// ".../[width]/[height]" becomes ".../60/90" before it
											// is stored on the member.
											imageUrl = imageUrl.replace(
													"[width]", "60").replace(
													"[height]", "90");

											Member currentMember = OasisSession
													.getCurrentSession(
															getActivity())
													.getCurrentMember();
											// With no current member the new URL is dropped, but
											// the screen is still left below.
											if (currentMember != null) {
												currentMember
														.setImageUrl(imageUrl);
												// Only a MainActivity host is told to refresh its
												// displayed profile image.
												if (getActivity() instanceof MainActivity) {
													((MainActivity) getActivity())
															.updateProfileImage();
												}
											}
										}
										// Inside the try, so if anything above throws, back
										// navigation is skipped, while the finally block still
										// runs.
										getActivity().onBackPressed();
									} catch (Exception e) {
										// do nothing.
									} finally {
										// Runs whether or not the try block threw; the error
										// callback never deletes, so a failed upload keeps the
										// Facebook content.
										if (mIsFacebookImage) {
											getActivity()
													.getContentResolver()
													.delete(origin, null, null);
										}
									}
								}
							}, new OasisErrorResponseCallback() {
								@Override
								public boolean hasMyOwnPopUp() {
									// Returns true, and onErrorResponse below shows its own
									// SimpleAlert.
									return true;
								}

								@Override
								public void onErrorResponse(
										OasisErrorResponse errorResponse) {
									hideProgress();
									JSONObject json = errorResponse
											.getJsonErrorResponse();

									SimpleAlert alert = new SimpleAlert(
											getActivity());
									alert.setMessage(getString(R.string.upload_photo_error));
									alert.setButtonText(R.string.ok_button);
									// The user leaves this screen only after dismissing the error
									// alert.
									alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(
												DialogInterface dialogInterface) {
											getActivity().onBackPressed();
										}
									});
									alert.show();

									// String.valueOf logs "null" when the error carries no JSON
									// body.
									Log.d(TAG, String.valueOf(json));
								}

							});
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// On load failure the progress indicator is hidden and an error is shown.
					hideProgress();
					Log.e(TAG, "Load bitmap failed");
					// Stops here when the fragment is detached, since the alert needs the activity
					// and string resources.
					if (!isAdded())
						return;
					SimpleAlert alert = new SimpleAlert(getActivity());
					alert.setMessage(getString(R.string.upload_photo_error));
					alert.setButtonText(R.string.ok_button);
					alert.show();
				}
			};
			// Starts loading the full image from origin; the upload continues only from
			// onBitmapLoaded.
			ImageHelper.decodeFile(origin, myTarget);
		}
	}
}
