/*
 * Shows one photo at a time from a profile's public and private galleries, using a single index,
 * nCurrentPos, that counts public photos first and then private ones. The profile itself is not in
 * the arguments; setFullProfile must be called before onCreateView, because updatePhotoInfo reads
 * mFullProfile straight away. Touches on the photo go to a gesture detector, and horizontal flings
 * move the index and call updatePhotoInfo again. updatePhotoInfo fills in the counter, description
 * and like count, then either loads the public image at the view's size or shows a lock drawable.
 * The like button sends a request for the current photo and writes the returned count back into
 * that Photo.
 */
package com.lannorio.android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.photo.LikePhoto;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.squareup.picasso.Target;

@SuppressLint("ValidFragment")
public class ProfileGalleryFragment extends BaseFragment implements View.OnTouchListener {

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	public static final String EXTRA_PROFILE_ID = "com.lannorio.android.profile_id";
	public static final String EXTRA_SEL_PHOTO = "com.lannorio.android.sel_photo";
	private static final String TAG = "ProfileGalleryFragment";
	private GestureDetectorCompat mDetector;
	private TextView mLikes;
	private TextView mDesc;
	private String mProfileId;
	private FullProfile mFullProfile;
	private FullProfileService mFullProfileService;
	private ImageView mPhoto;
	private TextView mPictureCount;
	private LinearLayout mLikePhoto;

	/**
	 * A fling counts as a swipe only when its horizontal travel is more than 100 px and its
	 * horizontal speed is more than 50 (GestureDetector reports pixels per second).
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;

	private Target target;

	/**
	 * Values below the public gallery size address the public list, and the rest address the
	 * private list at nCurrentPos minus that size. For example, with 3 public photos, index 4 is
	 * private photo 1.
	 */
	private int nCurrentPos = 0;

	/**
	 * Only the id and the starting index go into the arguments; the FullProfile must be supplied
	 * separately through setFullProfile.
	 */
	public static ProfileGalleryFragment newInstance(String profileId, int selPosition) {
		Bundle args = new Bundle();
		args.putString(EXTRA_PROFILE_ID, profileId);
		args.putInt(EXTRA_SEL_PHOTO, selPosition);
		ProfileGalleryFragment fragment = new ProfileGalleryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mProfileId = getArguments().getString(EXTRA_PROFILE_ID);

		nCurrentPos = getArguments().getInt(EXTRA_SEL_PHOTO);

		mFullProfileService = FullProfileService.getInstance();

		// The detector is fed by onTouch and reports to MyGestureListener.
		mDetector = new GestureDetectorCompat(getActivity(), new MyGestureListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_gallery, container, false);

		mPhoto = (ImageView) view.findViewById(R.id.photo);
		mPictureCount = (TextView) view.findViewById(R.id.count_picture);
		mDesc = (TextView) view.findViewById(R.id.txt_desc);
		mLikes = (TextView) view.findViewById(R.id.txtLikes);
		mLikePhoto = (LinearLayout) view.findViewById(R.id.likePhoto);
		// Runs after every view is found, because it writes to all of them.
		updatePhotoInfo();

		mPhoto.setOnTouchListener(this);
		mLikePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Photo photo;
				if (nCurrentPos < mFullProfile.getPublicGallery().size()) {
					photo = mFullProfile.getPublicGallery().get(nCurrentPos);
				} else {
					// Same mapping as updatePhotoInfo: with 3 public photos, index 3 becomes
					// private index 0.
					final int nPos = nCurrentPos - mFullProfile.getPublicGallery().size();
					photo = mFullProfile.getPrivateGallery().get(nPos);
				}
				likePhoto(photo);
			}
		});

		return view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// onDown returns true, so the detector claims the gesture and the fling that follows still
		// reaches onFling.
		return mDetector.onTouchEvent(event);
	}

	@Override
	public String getTitle() {
		return null;
	}

	private void updatePhotoInfo() {
		// The counter counts the public gallery only; with 5 public photos, index 0 shows "1/5".
		mPictureCount.setText(nCurrentPos + 1 + "/" +
				mFullProfile.getPublicGallery().size());

		if (nCurrentPos < mFullProfile.getPublicGallery().size()) {
			if (mFullProfile.getPublicGallery().get(nCurrentPos).getMediaText() != null) {
				mDesc.setText(mFullProfile.getPublicGallery().get(nCurrentPos).getMediaText());
				mDesc.setVisibility(View.VISIBLE);
			} else {
				mDesc.setText("");
			}

			int likeCount = 0;
			if(mFullProfile.getPublicGallery().get(nCurrentPos).getLikeCount() != null) {
				likeCount = mFullProfile.getPublicGallery().get(nCurrentPos).getLikeCount();
			}
			mLikes.setText(likeCount + " Likes");

			// Before the first layout both sizes are 0, which the scaleWidth check below detects.
			final int scaleHeight = mPhoto.getMeasuredHeight();
			final int scaleWidth = mPhoto.getMeasuredWidth();

			String imageUrl = mFullProfile.getPublicGallery().get(nCurrentPos).getImageURL();
			// The URL holds [width] and [height] placeholders, filled with the view's size; a
			// 720x1280 view asks for a 720 by 1280 image.
			imageUrl = imageUrl.replace("[width]", "" + scaleWidth).replace("[height]", "" + scaleHeight);

			if (scaleWidth > 0) {
				loadImage(imageUrl);
			} else {
				// Not measured yet: wait for layout so the image can be requested at the view's size
				ViewTreeObserver viewTreeObserver = mPhoto.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					// The listener is never removed, so it runs on every later layout pass and
					// reloads the image for whichever index is current at that time.
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							final int scaleHeight = mPhoto.getMeasuredHeight();
							final int scaleWidth = mPhoto.getMeasuredWidth();

							// By the time layout runs, the index may already point into the
							// private list, which has no image to load.
							if (nCurrentPos >= mFullProfile.getPublicGallery().size()) {
								return;
							}

							String imageUrl = mFullProfile.getPublicGallery().get(nCurrentPos).getImageURL();
							imageUrl = imageUrl.replace("[width]", "" + scaleWidth).replace("[height]", "" + scaleHeight);

							loadImage(imageUrl);
						}
					});
				}
			}
			mLikePhoto.setVisibility(View.VISIBLE);
		} else {
			int nPos = nCurrentPos - mFullProfile.getPublicGallery().size();

			// Private entries load no image, so the progress indicator shown by a fling is hidden
			// here instead of in loadImage.
			hideProgress();
			if (mFullProfile.getPrivateGallery().get(nPos).getMediaText() != null) {
				mDesc.setText(mFullProfile.getPrivateGallery().get(nPos).getMediaText());
				mDesc.setVisibility(View.VISIBLE);
			} else {
				mDesc.setText("");
			}

			int likeCount = 0;
			if(mFullProfile.getPrivateGallery().get(nPos).getLikeCount() != null) {
				likeCount = mFullProfile.getPrivateGallery().get(nPos).getLikeCount();
			}
			mLikes.setText(likeCount + " Likes");

			// Private photos show a lock image, and the like button is hidden for them.
			mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lock_gallery));
			mLikePhoto.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Volley's ImageLoader can answer first with an immediate response whose bitmap is null, then
	 * again with the decoded bitmap. The null check waits for the second answer.
	 */
	private void loadImage(String imageUrl) {
		VolleyClient.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
				if (imageContainer.getBitmap() != null) {
					mPhoto.setImageBitmap(imageContainer.getBitmap());
					hideProgress();
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
				hideProgress();
			}
		});
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final String DEBUG_TAG = "Gestures";

		@Override
		public boolean onDown(MotionEvent event) {
			Log.d(DEBUG_TAG, "onDown: " + event.toString());
			// Returning true here is what lets the detector go on to report a fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			Log.d(DEBUG_TAG, "onFling: " + event1.toString() + event2.toString());

			try {
				// Example: a fling from x=500 to x=350 travels 150 px, which is more than 100, so
				// it counts as a left swipe and moves to the next photo.
				if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE) {
						// Moves forward only while a later public photo exists, so a fling never
						// moves the index into the private range.
						if (mFullProfile.getPublicGallery().size() - 1 > nCurrentPos) {
							nCurrentPos++;
							// The progress indicator is hidden by a loadImage callback or by the
							// private branch of updatePhotoInfo.
							showProgress();
							updatePhotoInfo();
						}
					} else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE) {
						// A right swipe moves back one photo and stops at index 0.
						if (nCurrentPos > 0) {
							nCurrentPos--;
							showProgress();
							updatePhotoInfo();
						}
					}
				}
			} catch (Exception e) {

			}

			return true;
		}
	}

	/**
	 * Success stores the server's updated count on the Photo object. The label is changed only if
	 * that same object is still on screen, since the user may have swiped away while the request
	 * was running.
	 */
	private void likePhoto(final Photo photo) {
		FullProfileService.getInstance().likePhoto(getActivity(), mFullProfile.getMemberId(), photo.getMemberMediaId(), new OasisSuccessResponseCallback<LikePhoto>() {
			@Override
			public void onSuccessResponse(LikePhoto response) {
				// The response can arrive after the fragment is detached, and then getActivity,
				// getString and the views cannot be used.
				if (!isAdded()) {
					return;
				}
				photo.setLikeCount(response.getUpdatedCount());
				if (nCurrentPos < mFullProfile.getPublicGallery().size() && photo == mFullProfile.getPublicGallery().get(nCurrentPos))
					mLikes.setText(photo.getLikeCount() + " Likes");
			}
		}, new OasisErrorResponseCallback() {

			@Override
			public void onErrorResponse(OasisErrorResponse error) {
				if (!isAdded()) {
					return;
				}
				// Only this error message opens a dialog; any other error is dropped here.
				if (error.getMessage().equals("like_photo_already")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
					builder.setMessage(getString(R.string.like_photo_already));
					builder.setPositiveButton(R.string.ok_button, null);
					AlertDialog alertDialog = builder.create();
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.show();
				}
			}

			@Override
			public boolean hasMyOwnPopUp() {
				// Returns true for every error.
				return true;
			}
		});
	}

	public FullProfile getFullProfile() {
		return mFullProfile;
	}

	/**
	 * Must be called before the view is created, because onCreateView reads this profile right
	 * away.
	 */
	public void setFullProfile(FullProfile fullProfile) {
		this.mFullProfile = fullProfile;
	}
}
