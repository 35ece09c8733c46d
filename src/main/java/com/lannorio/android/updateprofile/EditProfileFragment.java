/*
 * Lets the signed-in member edit their full profile on one screen. The profile comes from the
 * cache and the server and fills seven section views. Save asks each view for its changed fields
 * and sends only those. A successful save posts ProfileSaveSuccess. If the looking-for section
 * changed, nearby matches are refetched before the activity closes. The fragment is retained
 * across recreation, so mFullProfile, params and the flags persist. Because of that, the view
 * fields, params and the EventBus registration follow each view's lifetime, and collectParams and
 * populateViewWithProfileInfo need a created view.
 */
package com.lannorio.android.updateprofile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.ProfileSaveFail;
import com.lannorio.android.events.ProfileSaveSuccess;
import com.lannorio.android.events.ProfileUpdated;
import com.lannorio.android.fragments.ClipPhotoFragment;
import com.lannorio.android.fragments.ProfilePhotoDialogFragment;
import com.lannorio.android.fragments.facebook.AbstractFacebookImageFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.services.utils.ErrorHandlingUtils;
import com.lannorio.android.updateprofile.views.EditAboutMeView;
import com.lannorio.android.updateprofile.views.EditIdentityView;
import com.lannorio.android.updateprofile.views.EditInterestsView;
import com.lannorio.android.updateprofile.views.EditLifeStyleView;
import com.lannorio.android.updateprofile.views.EditLookingForView;
import com.lannorio.android.updateprofile.views.EditMyAppearanceView;
import com.lannorio.android.updateprofile.views.EditPhotoView;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditProfileFragment extends AbstractFacebookImageFragment {

    /**
     * Intent extra key that onActivityResult reads for both description request codes.
     */
    public static final String EXTRA_DESCRIPTION = "com.lannorio.DESCRIPTION";
    public static final String FRAGMENT_TAG =
            "EDIT_PROFILE_FRAGMENT_TAG";
    /**
     * onActivityResult routes a result by these codes: 4000 updates the about-me section and 4001
     * updates the looking-for section.
     */
    public static final int REQUEST_CODE_MY_DESCRIPTION = 4000;
    public static final int REQUEST_CODE_LOOKING_FOR = 4001;

    private static final String TAG = EditProfileFragment.class.getSimpleName();

    private EditPhotoView mViewPhoto;
    private EditIdentityView mViewIdentity;
    private EditMyAppearanceView mViewAppearance;
    private EditLifeStyleView mViewLifeStyle;
    private EditAboutMeView mViewAboutMe;
    private EditLookingForView mViewLookingFor;
    private EditInterestsView mViewInterests;
    /**
     * Container of all sections. It is shown once populated and padded at the bottom by the button
     * bar's height.
     */
    LinearLayout fullSection;
    private String mProfileId;
    /**
     * Set true in onCreate; onResume repopulates from the cache only when it is false.
     */
    private boolean mFirstTimeOpen;

    private Button mSave;
    private Button mReset;

    /**
     * Set true by a successful update and reset by each fetch. hasChangesSaved returns it while
     * any field differs.
     */
    private boolean isSaved;
    /**
     * True when the save came from the unsaved-changes dialog. Errors then go out as a
     * ProfileSaveFail event instead of an on-screen alert.
     */
    private boolean viaAlert;
    private boolean isPrimaryEdit;
    /**
     * Location label chosen by updateLocation, passed along in ProfileSaveSuccess.
     */
    private String newLocation;

    private FullProfileService mFullProfileService;
    /**
     * Rebuilt from scratch by every collectParams call; updateProfile sends exactly this map.
     */
    public Map<String, Object> params = new HashMap<String, Object>();

    public static EditProfileFragment getInstance() {
        EditProfileFragment frag = new EditProfileFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so fields survive a configuration change while views are rebuilt; that is why
        // onCreateView guards the EventBus registration.
        setRetainInstance(true);
        OasisSession session = OasisSession.getCurrentSession();
        // The current member id keys both the cache lookup and the server fetch.
        if (session != null && session.getCurrentMember() != null)
            mProfileId = String.valueOf(session.getCurrentMember().getMemberId());
        if (mProfileId == null) {
            NavigationHelper.logout(getActivity()); // this should not occur.
        }
        // The service is kept for getFullProfile and updateProfile.
        mFullProfileService = FullProfileService.getInstance();
        mFirstTimeOpen = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // Sections
        mViewPhoto = (EditPhotoView) v.findViewById(R.id.view_edit_photo);
        mViewAboutMe = (EditAboutMeView) v.findViewById(R.id.view_about_me);
        mViewIdentity = (EditIdentityView) v.findViewById(R.id.view_identity);
        mViewAppearance = (EditMyAppearanceView) v.findViewById(R.id.view_appearance);
        mViewLifeStyle = (EditLifeStyleView) v.findViewById(R.id.view_life_style);
        mViewLookingFor = (EditLookingForView) v.findViewById(R.id.view_looking_for);
        mViewInterests = (EditInterestsView) v.findViewById(R.id.view_interests);
        fullSection = (LinearLayout) v.findViewById(R.id.fullSection);

        // Bottom buttons
        mSave = (Button) v.findViewById(R.id.btn_save);
        // Save sends only the changed fields, or goes back if nothing changed.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        mReset = (Button) v.findViewById(R.id.btn_reset);
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset refills every section from mFullProfile, discarding edits not yet saved.
                populateViewWithProfileInfo();
            }
        });

        OasisApplication.trackScreen("EditProfile");

        // The view can be created more than once on a retained instance, and registering twice
        // would throw. onDestroyView unregisters, so each new view registers again here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (getView() != null) {
            // The button bar's height is only known after layout, so the padding is set from a
            // global layout callback.
            final LinearLayout layoutBtns = (LinearLayout)getView().findViewById(R.id.buttons);
            final ViewTreeObserver vto = layoutBtns.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the padding is applied once per
                        // created view.
                        layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = layoutBtns.getHeight();
                        // Example: a 150px button bar gives the sections 150px of bottom padding.
                        fullSection.setPadding(0, 0, 0, height);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cached profile, which may be null, replaces the field before anything reads it.
        mFullProfile = FullProfileCache.getInstance().get(mProfileId);
        if (!mFirstTimeOpen && mFullProfile != null) {
            populateViewWithProfileInfo();
        }
        // The profile is refetched only when no section reports a change. Returning to the screen
        // with edits in progress therefore keeps them instead of overwriting them with server
        // data.
        if(!collectParams()){
            getFullProfile();
        }
    }

    private void showPhotoDialog(boolean isGallery, boolean isChangePrimary){
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Any earlier "dialog" fragment is removed in the same transaction, so only one photo
        // dialog is shown.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        final ProfilePhotoDialogFragment photoDialogFragment = ProfilePhotoDialogFragment
                .newInstance(isGallery, isChangePrimary && mFullProfile.getHasPrimary());
        // Request code 1001 is not one of the description codes, so onActivityResult only passes
        // it to super.
        photoDialogFragment.setTargetFragment(this, 1001);
        photoDialogFragment.show(ft, "dialog");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view lifetime registers once.
        EventBus.getDefault().unregister(this);
        if(mViewPhoto != null) {
            mViewPhoto.onDestroy();
        }
    }

    /**
     * Returns true when nothing changed. Otherwise it returns whether the last update succeeded.
     */
    public boolean hasChangesSaved() {
        if (!collectParams()) {
            // no fields changed
            return true;
        } else {
            return isSaved;
        }
    }

    public void showUnsavedWarning() {
        AlertDialogHelper.showDialog(getActivity(), //use activity context to get theme applied
                getString(R.string.update_profile_save_changes),
                getString(R.string.ok_button),
                getString(R.string.profile_action_remove),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the save as coming from this dialog, so a failure is posted as an
                        // event rather than shown in an alert.
                        viaAlert = true;
                        saveProfile();
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discard closes the host activity without sending anything.
                        getActivity().finish();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored here, so cancelling keeps the current text.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_MY_DESCRIPTION) {
                String newAboutMe = data.getStringExtra(EXTRA_DESCRIPTION);
                mViewAboutMe.updateDescription(newAboutMe);
            }
            else if (requestCode == REQUEST_CODE_LOOKING_FOR){
                String newLookingForDesc = data.getStringExtra(EXTRA_DESCRIPTION);
                mViewLookingFor.updateDescription(newLookingForDesc);
            }
        }

        // super still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_updateprofile);
    }

    @Override
    public void StartCroppingPhoto(Uri imageUri) {
        // The crop screen gets this fragment as its target, so its result comes back here.
        ClipPhotoFragment photoFragment = ClipPhotoFragment.newInstance(imageUri);
        photoFragment.setTargetFragment(this, 0);
        pushFragmentToStack(photoFragment);
    }

    private void getFullProfile() {

        // The progress indicator is hidden in both callbacks, unless the fragment is detached by
        // then.
        showProgress();

        mFullProfileService.fetchFullProfileById(getActivity(), mProfileId,
                new OasisSuccessResponseCallback<FullProfile>() {

                    @Override
                    public void onSuccessResponse(FullProfile response) {

                        // A response after detach is dropped, because the views and getActivity
                        // are no longer usable.
                        if (!EditProfileFragment.this.isAdded()) {
                            return;
                        }

                        //tracking
                        if(mFullProfile != null && !mFullProfile.getHasPrimary() && response.getHasPrimary()){
                            OasisApplication.trackAction("EditProfile", "added_primary_image", "added primary image");
                        }

                        // Seeds the search settings with the profile's age range and country.
                        SearchHelper.getInstance().put(SearchHelper.MIN_AGE_FIELD, response.getAgeMin());
                        SearchHelper.getInstance().put(SearchHelper.MAX_AGE_FIELD, response.getAgeMax());
                        SearchHelper.getInstance().put(SearchHelper.COUNTRY_ID_FIELD, response.getCountryId());
                        mFullProfile = response;
                        // A fresh server copy means nothing is pending, so both flags reset before
                        // the sections are repopulated.
                        isSaved = false;
                        viaAlert = false;

                        populateViewWithProfileInfo();
                        hideProgress();
                    }

                },
                new OasisErrorResponseCallback() {

                    @Override
                    public void onErrorResponse(OasisErrorResponse e) {
                        if (!EditProfileFragment.this.isAdded()) {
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

    public void updateLocation(String countryId, String regionId, String placeId) {
        // countryId must be a decimal integer string, or parseInt throws NumberFormatException.
        mFullProfile.setCountryId(Integer.parseInt(countryId));
        mFullProfile.setRegionName(regionId);
        mFullProfile.setPlaceName(placeId);

        // The most specific non-empty value wins: place over region over country. Example: country
        // "12", region "" and place "Lakeside" give "Lakeside".
        newLocation = LookupHelper.getInstance().getCountryContent(countryId);
        if (!TextUtils.isEmpty(regionId))
            newLocation = regionId;
        if (!TextUtils.isEmpty(placeId))
            newLocation = placeId;

        // An empty label leaves the session member's location unchanged.
        if (!TextUtils.isEmpty(newLocation))
            OasisSession.getCurrentSession().getCurrentMember().setLocation(newLocation);

        // need to update location in the about me section
        if (mViewAboutMe != null)
            mViewAboutMe.updateLocation(mFullProfile);

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        BaseActivity act = (BaseActivity) getActivity();
        act.updateBDorLocation();

    }

    public void updatePrimaryPhoto(String imageUrl, boolean isPrimary) {

        mFullProfile.getPrimary().setImageURL(imageUrl);
        mFullProfile.setHasPrimary(isPrimary);

        // A default placeholder image counts as no primary, even when isPrimary is true.
        if (imageUrl.endsWith("male_default_240x360.jpg") || imageUrl.endsWith("female_default_240x360.jpg")) {
            mFullProfile.setHasPrimary(false);
        }

        ImageLoader imageLoader = VolleyClient.getInstance().getImageLoader();
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call onResponse immediately with a null bitmap before
                // the image loads. The null check skips that call and a detached fragment.
                if (response.getBitmap() != null && getActivity() != null) {
                    BaseActivity act = (BaseActivity) getActivity();
                    act.updateProfileImage(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Image Load Error: " + error.getMessage());
            }
        });

        // The profile is refetched after the local change, and that fetch repopulates the
        // sections.
        getFullProfile();
    }

    public void generatePrimaryProfileImage(String imageURL) {

        // Only replaces an existing primary's URL, and only with a non-null URL that differs.
        if (mFullProfile.getHasPrimary() && imageURL != null && !imageURL.equals(mFullProfile.getPrimary().getImageURL())) {
            mFullProfile.getPrimary().setImageURL(imageURL);
        }
    }

    ///////////////// private helper methods /////////////////

    private void populateViewWithProfileInfo() {

        // Needs a non-null mFullProfile, because every section's setup reads it.
        fullSection.setVisibility(View.VISIBLE);
        mViewPhoto.setup(mFullProfile,
                new EditPhotoView.IPhotoInterface() {

                    @Override
                    public void onPrimaryClicked() {
                        isPrimaryEdit = true;
                        // The photo dialog opens for the primary photo, with change-primary
                        // allowed when one exists.
                        showPhotoDialog(false, isPrimaryEdit);
                    }

                    @Override
                    public void onGalleryClicked(int startPosition) {
                        NavigationHelper.openGalleryViewPagerActivity(getActivity(), mFullProfile.getMemberId(), startPosition);
                    }

                    @Override
                    public void onAddGalleryButtonClicked() {
                        isPrimaryEdit = false;
                        showPhotoDialog(true, isPrimaryEdit);
                    }
                });
        mViewAboutMe.setup(mFullProfile, this);
        mViewIdentity.setup(mFullProfile);
        mViewAppearance.setup(mFullProfile);
        mViewLifeStyle.setup(mFullProfile);
        mViewLookingFor.setup(mFullProfile);
        mViewInterests.setup(mFullProfile);
    }

    private boolean collectParams() {
        // Cleared first, so the result reflects only the current state of the views.
        params.clear();

        if(mViewPhoto.hasChanged()) {
            // Later sections overwrite earlier ones on a shared key, because putAll replaces
            // existing entries.
            params.putAll(mViewPhoto.getChangedParams());
        }

        if (mViewAboutMe.hasChanged()) {
            params.putAll(mViewAboutMe.getChangedParams());
        }

        if(mViewIdentity.hasChanged()) {
            params.putAll(mViewIdentity.getChangedParams());
        }

        if(mViewAppearance.hasChanged()) {
            params.putAll(mViewAppearance.getChangedParams());
        }

        if(mViewLifeStyle.hasChanged()) {
            params.putAll(mViewLifeStyle.getChangedParams());
        }

        if(mViewLookingFor.hasChanged()) {
            params.putAll(mViewLookingFor.getChangedParams());
        }

        if(mViewInterests.hasChanged()) {
            // The interests section supplies its fields through getParam instead of
            // getChangedParams.
            params.putAll(mViewInterests.getParam());
        }

        // True when at least one section contributed a field.
        return !params.isEmpty();
    }

    private void saveProfile() {
        if (!collectParams()) {
            // no fields changed, just go back to menu
            getActivity().onBackPressed();
        } else {
            // make service call to update profile
            updateProfile();
        }
    }

    private void updateProfile() {

        // Progress is hidden on error or in finishFragment.
        showProgress();

        mFullProfileService.updateProfile(getActivity(), params,
                new OasisSuccessResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        // Set before the isAdded check, so hasChangesSaved reflects the save even
                        // after detach.
                        isSaved = true;
                        if (EditProfileFragment.this.isAdded()) {

                            // The session receives the local mFullProfile object, not data from
                            // the response.
                            OasisSession.getCurrentSession().setFullProfile(mFullProfile);

                            EventBus.getDefault().post(new ProfileSaveSuccess(mViewAboutMe.getNewAge(), newLocation));

                            // A changed looking-for section triggers a matches refresh, and the
                            // refresh closes the screen when it finishes.
                            if (mViewLookingFor.hasChanged()) {
                                refreshMatches();
                            } else {
                                getActivity().finish();
                            }
                        }
                    }
                },

                new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse e) {

                        if (!EditProfileFragment.this.isAdded()) {
                            return;
                        }

                        hideProgress();

                        // May return null, in which case the direct path shows no alert.
                        String errorMessage = ErrorHandlingUtils.getErrorUpdateProfile(e, getActivity());
                        if (!viaAlert) {
                            if (errorMessage != null) {
                                SimpleAlert alert = new SimpleAlert(getActivity());
                                alert.setMessage(errorMessage);
                                alert.setButtonText(R.string.ok_button);
                                alert.show();
                            }
                        } else {
                            // The dialog-started save reports failure through ProfileSaveFail,
                            // with a message that may be null.
                            ProfileSaveFail failCallback = new ProfileSaveFail(errorMessage);
                            EventBus.getDefault().post(failCallback);
                        }
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return true;
                    }
                });
    }

    private void refreshMatches() {

        // This local map hides the params field. It stays null when no current location is known.
        Map<String, Object> params = null;

        if (OasisApplication.currLocation != null) {
            params = new HashMap<String, Object>();
            params.put("latitude", OasisApplication.currLocation.getLatitude());
            params.put("longitude", OasisApplication.currLocation.getLongitude());
        }

        MemberService.get().fetchMemberIdList(getActivity(), "/nearby-matches", params,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> response) {
                        // The flag is set before the new ids are stored.
                        MatchesStore.SHOULD_UPDATE_MATCHES = true;

                        MatchesStore.get().setMemberIds(response);
                        // An empty list has no profiles to fetch, so the screen closes at once.
                        if (!response.isEmpty()) {
                            updateMatchesFullProfiles(response);
                        } else {
                            finishFragment();
                        }
                    }

                },
                new OasisErrorResponseCallback() {
                    @Override
                    public boolean hasMyOwnPopUp() {
                        return true;
                    }

                    // The profile itself was saved, so the screen still closes on failure.
                    @Override
                    public void onErrorResponse(OasisErrorResponse e) {
                        finishFragment();
                    }
                });
    }

    private void updateMatchesFullProfiles(List<String> memberIds) {

        // Success and failure both end in finishFragment, so the screen closes either way.
        MemberService.get()
                .fetchFullProfiles(getActivity(), memberIds, 0,
                        new OasisSuccessResponseCallback<List<FullProfile>>() {
                            @Override
                            public void onSuccessResponse(List<FullProfile> response) {
                                finishFragment();
                            }
                        },
                        new OasisErrorResponseCallback() {
                            @Override
                            public boolean hasMyOwnPopUp() {
                                return true;
                            }

                            @Override
                            public void onErrorResponse(OasisErrorResponse e) {
                                finishFragment();
                            }
                        });
    }

    private void finishFragment() {
        // Skipped when detached, because getActivity and getString would not be usable.
        if (isAdded()) {
            hideProgress();
            Toast.makeText(getActivity(), getString(R.string.update_profile_updated), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * EventBus delivers this on the main thread. It refetches the profile, which resets the flags
     * and repopulates the sections.
     */
    public void onEventMainThread(ProfileUpdated event) {
        getFullProfile();
    }
}
