/*
 * Shows a single Photo, passed in as a serializable argument, by loading its image URL through the
 * shared Volley ImageLoader into one ImageView.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.R;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;

public class ProfileGalleryPhotoFragment extends Fragment {

	private static final String EXTRA_CAROUSEL_SWIPE_PHOTO = "EXTRA_CAROUSEL_SWIPE_PHOTO";
	private static final String TAG = "ProfileGalleryPhotoFragment";

	private ImageView mImageView;
	private Photo mPhoto;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ProfileGalleryPhotoFragment.
	 */
	public static ProfileGalleryPhotoFragment newInstance(Photo photo) {
		Bundle args = new Bundle();
		// putSerializable requires Photo to implement Serializable; onCreate reads it back under
		// the same key.
		args.putSerializable(EXTRA_CAROUSEL_SWIPE_PHOTO, photo);
		ProfileGalleryPhotoFragment fragment = new ProfileGalleryPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPhoto = (Photo) getArguments().getSerializable(EXTRA_CAROUSEL_SWIPE_PHOTO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_gallery_photo, container, false);
		mImageView = (ImageView) view.findViewById(R.id.profile_gallery_photo);

		// The URL is requested as stored, with no [width] or [height] substitution.
		VolleyClient.getInstance().getImageLoader().get(mPhoto.getImageURL(), new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
				// Skips Volley's immediate callback, which carries a null bitmap when the image is
				// not cached yet.
				if (imageContainer.getBitmap() != null) {
					mImageView.setImageBitmap(imageContainer.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed load is only logged, and the ImageView keeps whatever the layout gives
				// it.
				Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
			}
		});

		return view;
	}
}
