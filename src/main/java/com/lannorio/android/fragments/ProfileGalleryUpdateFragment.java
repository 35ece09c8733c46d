/*
 * Shows one profile's gallery photos in a swipeable pager and lets the user edit the caption, flip
 * the privacy, or delete the photo on screen. onCreate reads the profile id and start index from
 * the arguments. onCreateView wires the buttons and calls getFullProfile, whose success handler
 * counts the photos and hands off to updatePhotoInfo to refill mPhotos and the adapter.
 * onPageSelected then keeps photo, currPhotoId, mCurrentPos, the counter, the caption and the
 * privacy label in step with the visible page, and every button acts on that shared state. Delete
 * reloads the profile; save, or an empty gallery, makes the fragment go back.
 */
package com.lannorio.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ProfileGalleryUpdateFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener {

    private static final String TAG = ProfileGalleryUpdateFragment.class
            .getSimpleName();

    public static final String EXTRA_PROFILE_ID = "com.lannorio.android.profile_id";

    public static final String EXTRA_SEL_PHOTO = "com.lannorio.android.sel_photo";

    /**
     * Put in place of the "[width]x[height]" placeholder in each gallery image URL, so pages load
     * the 600x600 rendition.
     */
    private static final String GALLERY_PHOTO_SIZE = "600x600";

    /**
     * One tag per profile; for id "42" this gives "PROFILE_GALLERY_UPDATE_TAG_42".
     */
    public static String getFragmentTag(String profileId) {
        return "PROFILE_GALLERY_UPDATE_TAG_" + profileId;
    }

    /**
     * selPhoto indexes the combined list that updatePhotoInfo builds, with public photos first and
     * then private ones.
     */
    public static ProfileGalleryUpdateFragment newInstance(String id, int selPhoto) {
        Bundle b = new Bundle();
        b.putString(ProfileGalleryUpdateFragment.EXTRA_PROFILE_ID, id);
        b.putInt(ProfileGalleryUpdateFragment.EXTRA_SEL_PHOTO, selPhoto);
        ProfileGalleryUpdateFragment fragment = new ProfileGalleryUpdateFragment();
        fragment.setArguments(b);
        return fragment;
    }

    private TextView mPictureCount;

    private TextView mDesc;

    private ViewPager mViewPagerGallery;

    /**
     * Photo on the selected page, set by onPageSelected; it is null until the first load finishes,
     * and the privacy button ignores clicks until then.
     */
    private Photo photo = null;

    private FullProfile mFullProfile;

    private FullProfileService mFullProfileService;

    /**
     * Index into mPhotos; it starts from EXTRA_SEL_PHOTO and is reapplied to the pager after every
     * reload.
     */
    private int mCurrentPos = 0;

    /**
     * Media id of the selected photo; delete and save do nothing while it is null.
     */
    private String currPhotoId = null;

    private Button delete;

    private Button privacy;

    private Button save;

    private EditText editDesc;

    private String mProfileId;

    /**
     * Sizes from the last fetch; their sum equals mPhotos.size() and is used to detect deletion of
     * the last item.
     */
    private int prvCount, pubCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mPhotos and mCurrentPos across configuration changes, while
        // onDestroyView drops mAdapter so the next view gets a new adapter.
        setRetainInstance(true);
        mProfileId = getArguments().getString(
                ProfileGalleryUpdateFragment.EXTRA_PROFILE_ID);
        mCurrentPos = getArguments().getInt(
                ProfileGalleryUpdateFragment.EXTRA_SEL_PHOTO);

        mFullProfileService = FullProfileService.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_gallery_update,
                container, false);

        mPictureCount = (TextView) v.findViewById(R.id.count_picture);
        mDesc = (TextView) v.findViewById(R.id.txt_desc);

        delete = (Button) v.findViewById(R.id.delete);
        privacy = (Button) v.findViewById(R.id.privacy);
        save = (Button) v.findViewById(R.id.save);
        editDesc = (EditText) v.findViewById(R.id.editdesc);

        mViewPagerGallery = (ViewPager) v
                .findViewById(R.id.view_pager_gallery);

        // The pager stays empty until this fetch succeeds and updatePhotoInfo runs.
        getFullProfile(mProfileId);

        mDesc.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String temp = mDesc.getText().toString().trim();
                mDesc.setVisibility(View.GONE);

                // The placeholder text is not treated as a caption, so editing starts from an
                // empty field.
                if (temp.equals(getString(R.string.profile_gallery_photo_addcaption))) {
                    temp = "";
                }

                editDesc.setText(temp);

                editDesc.setVisibility(View.VISIBLE);
                editDesc.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editDesc, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        editDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean focus) {
                // Losing focus only copies the typed text back into the label; nothing reaches the
                // server until save is pressed.
                if (!focus) {

                    String temp = editDesc.getText().toString();

                    editDesc.setVisibility(View.GONE);
                    mDesc.setText(temp);
                    mDesc.setVisibility(View.VISIBLE);
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (null != currPhotoId) {
                    showProgress();
                    mFullProfileService.deleteGalleryPhoto(getActivity(), currPhotoId, new OasisSuccessResponseCallback<String>() {

                        @Override
                        public void onSuccessResponse(String response) {
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();

                            // When the last photo is deleted, the index steps back one so it stays
                            // in range after the reload; for example, deleting index 4 of 5 photos
                            // leaves index 3 of 4.
                            if (mCurrentPos == prvCount + pubCount - 1) {
                                mCurrentPos--;
                            }

                            // Records an "update" entry in mTParams, a map held by the base class,
                            // creating the map if it does not exist yet.
                            if (mTParams == null) {
                                mTParams = new HashMap<String, String>();
                            }
                            mTParams.put("update", "" + true);
                            // The refetch rebuilds mPhotos from the server, which drops the
                            // deleted photo and reselects mCurrentPos.
                            getFullProfile(mProfileId);
                        }

                    }, new OasisErrorResponseCallback() {

                        @Override
                        public void onErrorResponse(OasisErrorResponse response) {
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                        }

                        @Override
                        public boolean hasMyOwnPopUp() {
                            return false;
                        }
                    });
                }
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (null == photo) {
                    return;
                }
                showProgress();
                // The flag is flipped before the request and is rolled back in the error
                // callback, so on failure the local state matches the server again.
                final Photo target = photo;
                photo.setPrivate(!photo.getPrivate());

                Map<String, String> params = new HashMap<String, String>(1);
                // The key follows the flag after the flip: a photo that was public is now private
                // and sends "makePrivate".
                String key = photo.getPrivate() ? "makePrivate"
                        : "makePublic";
                params.put(key, Boolean.toString(true));

                mFullProfileService.updateGalleryPhoto(getBaseActivity(),
                        currPhotoId, params, new OasisSuccessResponseCallback<JSONObject>() {

                            @Override
                            public void onSuccessResponse(JSONObject response) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideProgress();
                                // The label is set from the flag of the photo field as it stands
                                // when the response arrives.
                                privacy.setText(photo.getPrivate() ? R.string.profile_gallery_photo_isprivate_make_public
                                        : R.string.profile_gallery_photo_ispublic_make_private);
                            }
                        }, new OasisErrorResponseCallback() {

                            @Override
                            public void onErrorResponse(
                                    OasisErrorResponse response) {
                                // Runs even if the fragment is no longer added, because target is
                                // a captured reference and the local flag must match the server.
                                target.setPrivate(!target.getPrivate());
                                if (isAdded()) {
                                    hideProgress();
                                }
                            }

                            @Override
                            public boolean hasMyOwnPopUp() {
                                return false;
                            }
                        });
            }
        });

        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (null != currPhotoId) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            editDesc.getWindowToken(), 0);
                    Map<String, String> params = new HashMap<String, String>();
                    // The caption is trimmed, so a caption made only of spaces is sent as empty.
                    params.put("label", editDesc.getText().toString()
                            .trim());

                    // The current privacy state is sent along with the label, so one request
                    // carries both values.
                    params.put(photo.getPrivate() ? "makePrivate"
                            : "makePublic", Boolean.toString(true));
                    showProgress();
                    mFullProfileService.updateGalleryPhoto(getActivity(), currPhotoId, params, new OasisSuccessResponseCallback<JSONObject>() {

                        @Override
                        public void onSuccessResponse(JSONObject response) {
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                            mDesc.setText(editDesc.getText());
                            mDesc.setVisibility(View.VISIBLE);
                            editDesc.setVisibility(View.GONE);

                            // Replaces any earlier mTParams map with one that holds only the
                            // "update" entry.
                            mTParams = new HashMap<String, String>();
                            mTParams.put("update", String.valueOf(true));
                            // A successful save closes the screen instead of reloading the
                            // gallery.
                            getActivity().onBackPressed();
                        }

                    }, new OasisErrorResponseCallback() {

                        @Override
                        public void onErrorResponse(OasisErrorResponse response) {
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                            // On error the label is shown again, and the edit field keeps the
                            // typed text.
                            mDesc.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean hasMyOwnPopUp() {
                            return false;
                        }
                    });
                }

            }
        });
        OasisApplication.trackScreen("GalleryUpdate");

        return v;
    }

    /**
     * Shows progress on every call; both callbacks hide it, but only while the fragment is still
     * added.
     */
    private void getFullProfile(String profileId) {
        showProgress();
        mFullProfileService.fetchFullProfileById(getActivity(), profileId,
                new OasisSuccessResponseCallback<FullProfile>() {

                    @Override
                    public void onSuccessResponse(FullProfile response) {
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                        mFullProfile = response;
                        pubCount = mFullProfile.getPublicGallery().size();
                        prvCount = mFullProfile.getPrivateGallery().size();

                        // With no photos left, for example after the last one is deleted, there is
                        // nothing to show and the screen goes back.
                        if (pubCount + prvCount > 0) {
                            updatePhotoInfo();
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                }, new OasisErrorResponseCallback() {

                    @Override
                    public void onErrorResponse(OasisErrorResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });
    }

    /**
     * Public photos go in first and private photos after them, which gives the index order used by
     * EXTRA_SEL_PHOTO and the counter; each photo's flag is set from the list it came from.
     */
    private void updatePhotoInfo() {
        mPhotos.clear();
        for (Photo photo : mFullProfile.getPublicGallery()) {
            photo.setPrivate(false);
            // replaceFirst with a quoted pattern replaces the literal placeholder once, so
            // ".../[width]x[height]/a.jpg" becomes ".../600x600/a.jpg"; a URL already rewritten
            // has no placeholder left and stays as it is.
            photo.setImageURL(photo.getImageURL().replaceFirst(
                    Pattern.quote("[width]x[height]"), GALLERY_PHOTO_SIZE));
            mPhotos.add(photo);
        }

        for (Photo photo : mFullProfile.getPrivateGallery()) {
            photo.setPrivate(true);
            photo.setImageURL(photo.getImageURL().replaceFirst(
                    Pattern.quote("[width]x[height]"), GALLERY_PHOTO_SIZE));
            mPhotos.add(photo);
        }

        // Create the adapter once per view. Later reloads only notify it, and getItemPosition returning
        // POSITION_NONE makes every page rebuild.
        if (mAdapter == null) {
            mAdapter = new GalleryPagerAdapter(getChildFragmentManager());
            mViewPagerGallery.setAdapter(mAdapter);
            mViewPagerGallery.addOnPageChangeListener(this);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        mViewPagerGallery.setCurrentItem(mCurrentPos);
        // Called directly so the labels and the selected photo update even when the pager's
        // current item does not change.
        onPageSelected(mCurrentPos);
    }

    /**
     * Clears the root view's touch listener and detaches the page change
     * listener from the pager.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getView() != null) {
            getView().setOnTouchListener(null);
        }
        if (mViewPagerGallery != null) {
            mViewPagerGallery.removeOnPageChangeListener(this);
        }
        // Cleared so that updatePhotoInfo builds a new adapter for the pager of the next view.
        mAdapter = null;
    }

    /**
     * This list is shared by the adapter and onPageSelected; it is cleared and refilled in place,
     * so the adapter always reads the same instance.
     */
    List<Photo> mPhotos = new ArrayList<>();

    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from the Photo at that position, with its URL already sized.
            return ProfileGalleryPhotoFragment.newInstance(mPhotos
                    .get(position));
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        // Forces all pages to be recreated on notifyDataSetChanged()
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private GalleryPagerAdapter mAdapter;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        this.mCurrentPos = position;
        photo = mPhotos.get(position);
        // The counter is one-based: position 2 of 5 photos shows "3/5".
        mPictureCount.setText((mCurrentPos + 1) + "/" + mPhotos.size());
        currPhotoId = photo.getMemberMediaId();
        // A caption that is null or only whitespace counts as empty and takes the else branch.
        if (photo.getMediaText() != null
                && photo.getMediaText().trim().length() > 0) {
            String temp = photo.getMediaText().trim();
            mDesc.setText(temp);
            editDesc.setText(temp);
            mDesc.setVisibility(View.VISIBLE);
        } else {
            // An empty caption shows the placeholder and clears editDesc.
            mDesc.setText(getString(R.string.profile_gallery_photo_addcaption));
            editDesc.setText("");
        }

        // The button text names the action on offer: a public photo offers to make it private, and
        // a private photo offers to make it public.
        if (!photo.getPrivate()) {
            privacy.setText(R.string.profile_gallery_photo_ispublic_make_private);
        } else {
            privacy.setText(R.string.profile_gallery_photo_isprivate_make_public);
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
