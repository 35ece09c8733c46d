/*
 * Shows the profile-editing header. It holds the username with an online-status icon, the primary
 * photo, a sideways strip of gallery photos and a checkbox for sharing private photos. setup fills
 * every view from a FullProfile and must run before hasChanged or getChangedParams mean anything.
 * It can run again to refresh, since it resets the change flag and builds a new adapter. Clicks on
 * the primary photo, a gallery photo or the trailing add cell go to the IPhotoInterface given to
 * setup. onDestroy drops that reference, after which clicks do nothing, and only the checkbox
 * counts as an edit.
 */
package com.lannorio.android.updateprofile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.xmpp.OasisXmppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPhotoView extends LinearLayout {

	private static final String TAG = EditPhotoView.class.getSimpleName();

	private TextView mTxtUsername;
    private TextView mTxtPhotoMessages;
    private NetworkImageView mImgPhoto;
	private RecyclerView mViewGalleries;
	private CheckBox mCheckBoxSharePrivate;

	/**
	 * Receives click callbacks. It is null until setup gets an interface and again after
	 * onDestroy, and every click handler checks for that.
	 */
	private IPhotoInterface mInterface;

	/**
	 * Set only by the checkbox listener and reset at the start of each setup.
	 */
	private boolean mChanged;

	public EditPhotoView(Context context) {
		super(context);
		init();
	}

	public EditPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_profile_photo, this, true);
		mTxtUsername = (TextView) findViewById(R.id.tv_username);
        mTxtPhotoMessages = (TextView) findViewById(R.id.tv_photo_pending_message);
        mImgPhoto = (NetworkImageView) findViewById(R.id.iv_profile_photo);
		mViewGalleries = (RecyclerView) findViewById(R.id.rv_galleries);
		mCheckBoxSharePrivate = (CheckBox) findViewById(R.id.checkbox_share_private);
	}

	/**
	 * Stores the callback first so the click handlers that setup(profile) installs can reach it.
	 */
	public void setup(FullProfile profile, IPhotoInterface iPhotoInterface) {
		mInterface = iPhotoInterface;
		setup(profile);
	}

	public void setup(FullProfile profile) {
		// Detaches the listener so that setChecked below, which fills in the saved value, doesn't
		// count as a user change; the listener is attached again at the end.
		mCheckBoxSharePrivate.setOnCheckedChangeListener(null);
		mChanged = false;

		mTxtUsername.setText(profile.getUsername());
        // The current XMPP online status picks the drawable shown to the left of the username.
        int drawableRes = OasisXmppManager.getInstance().getOnlineStatus().getResource();
        mTxtUsername.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);

        // The pending message shows only when a primary photo exists, its media type id is 1 and
        // its status id is not 1; otherwise it is hidden.
        if(profile.getPrimary() != null && profile.getPrimary().getMediaTypeId() == 1
                && profile.getPrimary().getMemberMediaStatusId() != 1) {
            mTxtPhotoMessages.setVisibility(VISIBLE);
        } else {
            mTxtPhotoMessages.setVisibility(GONE);
        }

        if (profile.getHasPrimary()) {
            mImgPhoto.setImageUrl(profile.getPrimary().getImageURL(), VolleyClient.getInstance().getImageLoader());
        } else {
            mImgPhoto.setDefaultImageResId(R.drawable.profile_edit);
            mImgPhoto.setImageUrl(null, null);
        }
		mImgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInterface != null) {
					mInterface.onPrimaryClicked();
				}
			}
		});

		mViewGalleries = (RecyclerView) findViewById(R.id.rv_galleries);
		// A span of 1 with horizontal orientation gives a single row that scrolls sideways.
		int span = 1;
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), span, LinearLayout.HORIZONTAL, false);
		// Order matters: public photos first, then private ones, then the add cell. The positions
		// passed to onGalleryClicked index into this combined list.
		List<Photo> photos = new ArrayList<>();
		if (profile.getPublicGallery() != null)
			photos.addAll(profile.getPublicGallery());
		if (profile.getPrivateGallery() != null) {
			for (Photo photo : profile.getPrivateGallery()) {
				// Marks each private photo so the adapter shows the overlay on it; this changes
				// the Photo objects the profile holds.
				photo.setPrivate(true);
			}
			photos.addAll(profile.getPrivateGallery());
		}

		// A blank Photo always ends the list, so the list is never empty. The adapter draws the
		// last position as the add button instead of loading a URL for it.
		photos.add(new Photo()); // Add button.

		ImageRecyclerAdapter imageRecyclerAdapter = new ImageRecyclerAdapter(photos);
		mViewGalleries.setAdapter(imageRecyclerAdapter);
		mViewGalleries.setLayoutManager(layoutManager);

        mCheckBoxSharePrivate.setChecked(profile.getAutoImageAccess());
        mCheckBoxSharePrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mChanged = true;
            }
        });
	}

	public boolean hasChanged() {
		return mChanged;
	}

	public void onDestroy() {
		mInterface = null;
	}

	/**
	 * Always holds just autoImageAccess with the checkbox's current state, whatever hasChanged
	 * says.
	 */
	public Map<String, Object> getChangedParams() {
		Map<String, Object> jsonBody = new HashMap<>();
		jsonBody.put("autoImageAccess", mCheckBoxSharePrivate.isChecked());

		return jsonBody;
	}

    /**
     * Every position except the last is a photo; the last is the add cell.
     */
    private class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView mImgOverlay;
            private NetworkImageView mImgPhoto;
            private final Drawable mOverlayDefault;

            ViewHolder(View itemView) {
                super(itemView);
                mImgOverlay = (ImageView) itemView.findViewById(R.id.transparent_overlay);
                mOverlayDefault = mImgOverlay.getDrawable();
                mImgPhoto = (NetworkImageView) itemView.findViewById(R.id.profile_imagebutton);
            }
        }

        private List<Photo> mPhotos;
		/**
		 * Edge length in pixels from galleries_length, put into both size placeholders of each
		 * photo URL.
		 */
		private final int length = getContext().getResources()
				.getDimensionPixelSize(R.dimen.galleries_length);

        ImageRecyclerAdapter(List<Photo> photos) {
            mPhotos = photos;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subview_profile_cell, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
			// Views are recycled. Each branch therefore resets the default image, scale type,
			// click listener and overlay that the other branch may have set.
			if (position != mPhotos.size() - 1) {
				// For example, if galleries_length resolves to 240px, "[width]" and "[height]"
				// both become "240", giving a square thumbnail.
				String imageURL = mPhotos.get(position).getImageURL()
						.replace("[width]", String.valueOf(length))
						.replace("[height]", String.valueOf(length));
				holder.mImgPhoto.setDefaultImageResId(0);
				holder.mImgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.mImgPhoto.setImageUrl(imageURL, VolleyClient.getInstance().getImageLoader());
				holder.mImgPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mInterface != null) {
							// position is captured when the cell is bound, as an index into the
							// combined public-then-private list.
							mInterface.onGalleryClicked(position);
						}
					}
				});
				holder.mImgOverlay.setImageDrawable(holder.mOverlayDefault);
				holder.mImgOverlay.setVisibility(mPhotos.get(position).getPrivate() ? VISIBLE : GONE);
			} else {
				holder.mImgPhoto.setDefaultImageResId(R.drawable.add_photo);
				holder.mImgPhoto.setImageUrl(null, VolleyClient.getInstance().getImageLoader());
				holder.mImgPhoto.setScaleType(ImageView.ScaleType.CENTER);
				holder.mImgPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mInterface != null) {
							mInterface.onAddGalleryButtonClicked();
						}
					}
				});
				// In the add cell the overlay view carries a border image instead of the private
				// marker.
				holder.mImgOverlay.setVisibility(VISIBLE);
				holder.mImgOverlay.setImageResource(R.drawable.lightblueborder);
			}
        }

        @Override
        public int getItemCount() {
            return mPhotos.size();
        }
    }

    /**
     * Implemented by the screen that hosts this view; the position in onGalleryClicked counts
     * public photos first, then private ones.
     */
    public interface IPhotoInterface {
		void onAddGalleryButtonClicked();

		void onPrimaryClicked();

		void onGalleryClicked(int position);
	}
}
