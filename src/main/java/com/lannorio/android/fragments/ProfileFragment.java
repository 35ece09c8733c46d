/*
 * Shows another member's full profile and lets the current member act on it: like, chat, block,
 * report and share private photos. onCreateView starts an asynchronous fetch through
 * FullProfileStore. Its success callback stores mFullProfile and then fills the header, photo
 * strip, info sections and action panel, and rebuilds the options menu. Menu choices, action
 * buttons and EventBus subscription events then change flags on the profile's Link in place. Each
 * change is followed by a redraw of the affected panels, and updateUI or the action callback tells
 * an optional ProfileActionCallback listener. Almost every method after the fetch reads
 * mFullProfile, so they must run only after the fetch has succeeded.
 */
package com.lannorio.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.MaybeRemovedEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenAcceptedEvent;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenRemovedEvent;
import com.lannorio.android.events.subscription.SentSubscriptionRejectedEvent;
import com.lannorio.android.events.subscription.SubPresenceReceivedEvent;
import com.lannorio.android.fragments.adapters.ProfileListItem;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.fragments.postsession.ForcedUnlimitedLikesFragment;
import com.lannorio.android.fragments.profile.ProfileCarouselFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.profile.Link;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.services.FullProfileStore;
import com.lannorio.android.services.ProfileActionsService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.utilities.XMPPHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;
import com.lannorio.android.xmppcomponents.Contact;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("ValidFragment")
public class ProfileFragment extends OasisFragment {

    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the profile id and onCreate reads it back.
     */
    public static final String EXTRA_PROFILE_ID = "com.lannorio.android.profile_id";

    /**
     * Null until the fetch succeeds. The menu hooks check it, but most other methods dereference
     * it directly. Its Link object is edited in place by menu and action handlers, so the screen
     * works from local state and does not refetch after each action.
     */
    private FullProfile mFullProfile;
    /**
     * Shared store taken in onCreate. onDestroy cancels its pending requests so that a late
     * response does not touch a fragment that is gone.
     */
    private FullProfileStore mFullProfileStore;

    private String mProfileId;

    private ImageView mProfileImageView;
    private TextView mUsernameTextView;
    private TextView mGenderAgeTextView;
    private TextView mPlaceTextView;
    private TextView mRegionTextView;
    private TextView roaming;
    private LinearLayout mLinkStatusPanel;
    private LinearLayout mInfoPanel;
    LinearLayout photoArea;
    LinearLayout mScrollPhotos;

    private ImageView mUserStatus;
    private ImageView mMemberShip;

    private View mActionPanel;
    private TextView mActionPanelTextView;
    private LinearLayout mActionButtonPanel;
    private TextView mActionPanelLimitedAccessOverlay;

    /**
     * Optional listener that receives the updated Link after a block, an unblock or a successful
     * action. It stays null unless setProfileActionCallback is called.
     */
    private ProfileCarouselFragment.ProfileActionCallback mProfileActionCallback;

    private View mExpiryTimeWrapper;
    private TextView mExpiryTimeTextView;

    LinearLayout fullSection;

    protected Button mTutorialDismissButton;
    protected View mTutorialView;

    LinearLayout likeSection;
    ImageView mLikeThumb;
    TextView mLikeSentence;

    /**
     * Section models built by initProfileInfo. updateInfoPanel turns each one into a view.
     */
    private ArrayList<ProfileListItem> profileItems;

    /**
     * Created only when SettingsHelper.hasAds() is true, so the lifecycle methods null-check it
     * before pause, resume and destroy.
     */
    private PublisherAdView adsView;

    private Target target;

    /**
     * Lookup types whose value "1" is still shown. For every other type, getValueFromLookup turns
     * "1" into an empty string instead of looking it up.
     */
    private Set<String> meaningfulOnes = new HashSet<String>() {{
        add("SpokenLanguageType");
        add("RelationshipType");
        add("StarSignType"); // Zodiac
        add("Country");
        add("SeekingRange");
        add("MemberComplaintType");
        add("CancelationReason");
    }};

    /**
     * Thumbnail size in dp. drawPhotos converts it to pixels and uses it for both sides of each
     * square cell.
     */
    int imageWidth = 80;
    int imageHeight = 80;

    /**
     * Builds the fragment with the profile id stored in its arguments. onCreate reads the id from
     * getArguments() with no null check, so the fragment must be created this way or given the
     * same argument.
     */
    public static ProfileFragment newInstance(String profileId) {

        Bundle args = new Bundle();
        args.putString(EXTRA_PROFILE_ID, profileId);

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mFullProfile and the other fields across configuration
        // changes instead of rebuilding them from scratch.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Hides the calling fragment's menu items while this profile is on screen. onStop shows
        // them again.
        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(false);
        }

        // Extras
        mProfileId = getArguments().getString(EXTRA_PROFILE_ID);

        mFullProfileStore = FullProfileStore.get(getActivity());

        // greenrobot EventBus throws if an object registers twice, so the guard matters when
        // onCreate runs again on a retained instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each view reference below is looked up again every time the view is created. The
        // populate methods write to these references, so they must not run before this method has
        // run.
        View v = inflater.inflate(R.layout.fragment_other_profile, container, false);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitle());

        fullSection = (LinearLayout) v.findViewById(R.id.fullSection);
        mProfileImageView = (ImageView) v.findViewById(R.id.thumb_imageview);
        mUsernameTextView = (TextView) v.findViewById(R.id.username_textview);
        mGenderAgeTextView = (TextView) v.findViewById(R.id.genderAge_textview);
        mPlaceTextView = (TextView) v.findViewById(R.id.place_textview);
        mRegionTextView = (TextView) v.findViewById(R.id.region_textview);
        mLinkStatusPanel = (LinearLayout) v.findViewById(R.id.full_profile_link_status_panel);
        mInfoPanel = (LinearLayout) v.findViewById(R.id.infoPanel);
        mScrollPhotos = (LinearLayout) v.findViewById(R.id.scrollPhotos);

        photoArea = (LinearLayout) v.findViewById(R.id.photoArea);

        mUserStatus = (ImageView) v.findViewById(R.id.icon_presence_status);
        mMemberShip = (ImageView) v.findViewById(R.id.membership);

        roaming = (TextView) v.findViewById(R.id.roamingdistance);
        likeSection = (LinearLayout) v.findViewById(R.id.likeSection);
        mLikeThumb = (ImageView) v.findViewById(R.id.likeThumb);
        mLikeSentence = (TextView) v.findViewById(R.id.txtLikes);

        mActionPanel = v.findViewById(R.id.full_profile_action_panel);
        mActionPanelTextView = (TextView) v.findViewById(R.id.full_profile_action_info_text_view);
        mActionButtonPanel = (LinearLayout) v.findViewById(R.id.full_profile_action_buttons_panel);
        mActionPanelLimitedAccessOverlay = (TextView) v.findViewById(R.id.action_panel_limited_access_info_view);

        mExpiryTimeWrapper = v.findViewById(R.id.likes_expiry_time_wrapper);
        mExpiryTimeTextView = (TextView) v.findViewById(R.id.likes_expiry_time);

        // Starts the asynchronous fetch. The views are filled later, in its success callback, not
        // here.
        getFullProfile(mProfileId);

        setHasOptionsMenu(true);

        // Runs after the fetch has started, so the tutorial overlay can appear while the profile
        // is still loading.
        showTutorialIfNecessary(v);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Counterpart of the menu hiding in onCreate. It restores the calling fragment's menu when
        // this fragment stops.
        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(true);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view, which exists only when ads were enabled in initProfileInfo.
        if (adsView != null) {
            adsView.destroy();
        }

        // Canceling all previous requests
        mFullProfileStore.cancelRequests();

        // Mirrors the guarded registration in onCreate so that unregistering never runs for an
        // object that is not registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The profile menu is inflated only once the profile and its Link have loaded. The fetch
        // callback calls invalidateOptionsMenu, which runs this again at that point.
        if (mFullProfile != null && mFullProfile.getLink() != null) {
            inflater.inflate(R.menu.full_profile, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides items that other menus on the same screen may add. The chat group, the status
        // popup and the edit-profile icon do not apply to someone else's profile. findItem returns
        // null when the item is absent, hence the checks.
        menu.setGroupVisible(R.id.group_chat, false);

        MenuItem popup = menu.findItem(R.id.status);
        if (popup != null) {
            popup.setVisible(false);
        }

        MenuItem editprofile = menu.findItem(R.id.icon_profile);
        if (editprofile != null) {
            editprofile.setVisible(false);
        }

        // Same condition as in onCreateOptionsMenu. generateOptionsMenuFromProfile calls findItem
        // without null checks, so it may only run when R.menu.full_profile was inflated.
        if (mFullProfile != null && mFullProfile.getLink() != null) {
            generateOptionsMenuFromProfile(mFullProfile, menu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.full_profile_share_private:
                // Grants access on the subscription handler first and then sets the local flag.
                // The menu rebuild and the banner refresh then read the new flag: the Unshare item
                // appears and the private-photos-sent banner is added.
                OasisSubscriptionHandler.getInstance(getActivity()).grantPrivateAccessTo(mFullProfile.getJid());
                mFullProfile.getLink().setGivenPrivatePhotos(true);

                getActivity().invalidateOptionsMenu();
                populateLinkStatusMessages();

                break;

            case R.id.full_profile_unshare_private:
                // Reverse of the share case. It revokes access, clears the local flag, swaps the
                // menu item back to Share and removes the banner.
                OasisSubscriptionHandler.getInstance(getActivity()).revokePrivateAccessTo(mFullProfile.getJid());
                mFullProfile.getLink().setGivenPrivatePhotos(false);

                getActivity().invalidateOptionsMenu();
                populateLinkStatusMessages();

                break;


            case R.id.full_profile_remove_contact: {
                // Reads the XMPP link state before unsubscribing. When there is no link at all,
                // the Link is also marked nothanks so that the action panel treats the profile as
                // dismissed.
                XmppLinkStatus linkStatus = OasisXmppRoster.getInstance(getActivity())
                    .xmppLinkStatusForJid(mFullProfile.getJid());

                if (linkStatus == XmppLinkStatus.NONE) {
                    mFullProfile.getLink().setNothanks(true);
                }

                OasisSubscriptionHandler.getInstance(getActivity()).unsubscribeToUser(mFullProfile.getJid());

                // Removing a contact also ends private photo sharing locally. The banner is
                // redrawn only when the flag actually changed.
                if (mFullProfile.getLink().getGivenPrivatePhotos()) {
                    mFullProfile.getLink().setGivenPrivatePhotos(false);
                    populateLinkStatusMessages();
                }
                getActivity().invalidateOptionsMenu();
                populateActionPanelWithProfileInfo();
            }

            break;

            case R.id.full_profile_block: {
                // The confirmation text has a [Username] placeholder, which is replaced with this
                // profile's username. The block request runs only if the user confirms.
                String msg = getString(R.string.chat_contact_confirm_block).replace("[Username]", mFullProfile.getUsername());

                AlertDialogHelper.showDialog(getActivity(), msg, getString(R.string.ok_button), getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            blockProfile(mFullProfile);
                        }
                    }, null);
            }

            break;

            case R.id.full_profile_unblock:

                unblockProfile(mFullProfile);

            break;

            case R.id.full_profile_report: {
                // Opens the report screen with this fragment as its target, using request code 1.
                Fragment report = ReportFragment.newInstance(mFullProfile.getUsername(), mFullProfile.getMemberId());
                report.setTargetFragment(this, 1);
                pushFragmentToStack(report);
            }

            break;

            // Ids this fragment does not handle go to the superclass, which returns its own
            // result. Handled ids always return true.
            default:
                return super.onOptionsItemSelected(item);

        }

        return true;
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_title);
    }

    /**
     * Shows progress, fetches the profile, and on success fills the screen. hideProgress runs on
     * both the success and the error path, so the spinner never stays up.
     */
    private void getFullProfile(String profileId) {

        showProgress();

        // Fetching the full profile
        mFullProfileStore.fetchFullProfileById(profileId, new OasisSuccessResponseCallback<FullProfile>() {
            @Override
            public void onSuccessResponse(FullProfile profile) {

                // Making sure fragment hasn't closed before we finish the callback.
                if (ProfileFragment.this.isAdded()) {

                    OasisSession session = OasisSession.getCurrentSession(getActivity());

                    // Without a logged-in member nothing is stored or drawn, and mFullProfile
                    // stays null.
                    if (session != null && session.getCurrentMember() != null) {

                        mFullProfile = profile;

                        populateViewWithProfileInfo();

                        // Make sure the other profile is not the current logged in user.
                        String currentMemberId = String.valueOf(session.getCurrentMember().getMemberId());
                        // Member ids are compared as strings. The action panel is left unfilled
                        // when the profile belongs to the logged-in member, because you cannot act
                        // on yourself.
                        if (!profile.getMemberId().equals(currentMemberId)) {
                            populateActionPanelWithProfileInfo();
                        }

                        getActivity().invalidateOptionsMenu();
                    }
                }

                hideProgress();
            }

        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                Log.e(TAG, errorResponse.getJsonErrorResponse().toString());

                hideProgress();
                // Any exception thrown while building or showing the alert is caught and dropped,
                // so the error callback always returns normally.
                try {
                    SimpleAlert mAlert = new SimpleAlert(getActivity());
                    mAlert.setButtonText(R.string.ok_button);

                    // Only a 404 whose JSON "message" is "no_results" counts as a missing profile.
                    // That alert closes the screen through onBackPressed when it is dismissed.
                    // Every other error shows a generic service-error alert and leaves the screen
                    // open.
                    if (errorResponse.getStatusCode() == 404 && errorResponse.getJsonErrorResponse().has("message") &&
                        errorResponse.getJsonErrorResponse().getString("message").equals("no_results")) {

                        mAlert.setMessage(getString(R.string.elements_no_results));
                        mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().onBackPressed();
                            }
                        });
                    } else {
                        mAlert.setMessage(getString(R.string.service_error));
                    }

                    mAlert.show();
                }
                catch (Exception e1) {}
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return true;
            }
        });
    }

    /**
     * Asks the server to block the member. All local changes happen only on success; failures are
     * ignored.
     */
    private void blockProfile(final FullProfile profile) {

        ProfileActionsService.getInstance(getActivity()).blockProfile(profile.getMemberId(),
            new OasisSuccessResponseCallback<String>() {
                @Override
                public void onSuccessResponse(String s) {
                    XmppLinkStatus linkStatus = OasisXmppRoster.getInstance(getActivity())
                        .xmppLinkStatusForJid(profile.getJid());

                    // A pending "maybe" with no XMPP link is withdrawn by posting
                    // MaybeRemovedEvent. Otherwise the XMPP subscription is cancelled. Only one of
                    // the two happens.
                    if (mFullProfile.getLink().getMaybeSent() && linkStatus == XmppLinkStatus.NONE) {
                        publishMaybeRemovedEventIfNecessary();
                    } else {
                        OasisSubscriptionHandler.getInstance(getActivity()).unsubscribeToUser(profile.getJid());
                    }

                    // When this is called from the menu, profile and mFullProfile are the same
                    // object. The Link is updated before updateUI so that the menu shows Unblock
                    // and the panels drop the sharing banner and the expiry time.
                    profile.getLink().setBlocker(true);
                    mFullProfile.getLink().setGivenPrivatePhotos(false);
                    mFullProfile.getLink().setExpire(null);

                    updateUI();
                }
            }, new OasisErrorResponseCallback() {
                @Override
                public void onErrorResponse(OasisErrorResponse errorResponse) {

                }

                @Override
                public boolean hasMyOwnPopUp() {
                    return false;
                }
            });
    }

    /**
     * Server-side unblock. On success only the blocker flag is cleared and the UI is redrawn;
     * errors are ignored.
     */
    private void unblockProfile(final FullProfile profile) {

        ProfileActionsService.getInstance(getActivity()).unblockProfile(profile.getMemberId(),
            new OasisSuccessResponseCallback<String>() {
                @Override
                public void onSuccessResponse(String s) {
                    profile.getLink().setBlocker(false);
                    updateUI();
                }
            }, new OasisErrorResponseCallback() {
                @Override
                public void onErrorResponse(OasisErrorResponse errorResponse) {

                }

                @Override
                public boolean hasMyOwnPopUp() {
                    return false;
                }
            });
    }

    /**
     * Common refresh after block and unblock. It rebuilds the menu (block/unblock toggle), the
     * status banners and the action buttons, and then tells the optional listener about the
     * changed Link.
     */
    private void updateUI() {
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
            populateLinkStatusMessages();
            populateActionPanelWithProfileInfo();
        }

        if (mProfileActionCallback != null) {
            mProfileActionCallback.onProfileActionDidPerform(mFullProfile.getLink());
        }
    }

    /**
     * Shows the action tutorial overlay only the first time any profile is opened, tracked by a
     * boolean in the default shared preferences.
     */
    private void showTutorialIfNecessary(View rootView) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showed = preferences.getBoolean("PROFILE_ACTION_SHOWED_KEY", false);

        if (!showed) {
            mTutorialView = rootView.findViewById(R.id.tutorial_view);
            mTutorialView.setVisibility(View.VISIBLE);

            final ImageView tutorialImageView = (ImageView) rootView.findViewById(R.id.tutorial_image_view);
            // The [language-code] placeholder is replaced with the current language code, so each
            // language gets its own tutorial image.
            String imageUrl = "http://c1.app-cdn.example/androidapp/help_likes_[language-code].png";
            imageUrl = imageUrl.replace("[language-code]", SettingsHelper.getLanguageCode());

            ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    // The Volley listener can be called first with a null bitmap while the request
                    // is still pending. Only a non-null bitmap is set.
                    if (imageContainer.getBitmap() != null) {
                        tutorialImageView.setImageBitmap(imageContainer.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
                }
            });

            mTutorialDismissButton = (Button) rootView.findViewById(R.id.tutorial_dismiss_button);
            mTutorialDismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTutorialView.setVisibility(View.GONE);
                }
            });

            // The flag is saved as soon as the overlay is shown, not when it is dismissed, so
            // leaving the screen without tapping the button still counts as seen. apply() writes
            // asynchronously.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("PROFILE_ACTION_SHOWED_KEY", true);
            edit.apply();
        }
    }

    /**
     * Builds the horizontal photo strip. Public photos come first, then private photos when they
     * are visible. A locked placeholder cell is added when private photos exist but are not
     * shared. The whole area is hidden if no cell was added.
     */
    private void drawPhotos() {
        boolean shouldShowPhotos = false;

        List<Photo> photoList = new ArrayList<>();

        Link oasisLink = mFullProfile.getLink();

        if (mFullProfile.getPublicGallery() != null && mFullProfile.getPublicGallery().size() > 0) {

            photoList.addAll(mFullProfile.getPublicGallery());

        }

        // Private photos are listed when there is no Link, or when the Link grants access and the
        // private gallery is non-empty. getPrivateGallery() is dereferenced here and below without
        // a null check, so the model must always supply a list.
        if (oasisLink == null || (oasisLink.getHasPrivatePhotos() && mFullProfile.getPrivateGallery().size() > 0)) {

            photoList.addAll(mFullProfile.getPrivateGallery());

        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Position passed to the gallery carousel. When there is a primary photo it takes slot 0,
        // so the strip starts at 1. Example: hasPrimary with three photos gives the cells
        // positions 1, 2 and 3; without a primary they get 0, 1 and 2.
        int selPos = 0;

        if (mFullProfile.getHasPrimary()) {

            selPos++;

        }

        int w = (int) GenericHelper.dp2Pixel(imageWidth);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
        // The left margin is 10 raw pixels, not dp, unlike the cell size.
        params.leftMargin = 10;

        if (photoList.size() > 0) {

            for (Photo photo : photoList) {

                View cellView = inflater.inflate(R.layout.subview_profile_cell, null);

                RelativeLayout cellLayout = (RelativeLayout) cellView.findViewById(R.id.cell_layout);
                cellLayout.setLayoutParams(params);

                final ImageView profileImageView = (ImageView) cellView.findViewById(R.id.profile_imagebutton);

                // The current position is copied into a final local because the click listener
                // captures it, while selPos keeps changing in the loop.
                final int selPhoto = selPos;

                profileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Swap Fragments
                        ProfileGalleryCarouseFragment fragment = ProfileGalleryCarouseFragment.newInstance(selPhoto, mFullProfile);
                        pushFragmentToStack(fragment);

                    }
                });

                // The same pixel size w replaces both [width] and [height], so the server is asked
                // for a square image that matches the cell.
                String imgURL = photo.getImageURL()
                    .replace("[width]", w + "").replace("[height]", w + "");

                ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
                imageLoader.get(imgURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                        if (imageContainer.getBitmap() != null) {
                            profileImageView.setImageBitmap(imageContainer.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
                    }
                });

                mScrollPhotos.addView(cellView);

                selPos++;
            }

            shouldShowPhotos = true;
        }

        // Locked cell: private photos exist, a Link exists, but access is not granted. It shows
        // only the count of hidden photos, and tapping it explains that access is denied.
        if (mFullProfile.getPrivateGallery().size() > 0 && oasisLink != null && !oasisLink.getHasPrivatePhotos()) {

            View cellView = inflater.inflate(R.layout.subview_profile_private_cell, null);

            RelativeLayout cellLayout = (RelativeLayout) cellView.findViewById(R.id.cell_layout);
            cellLayout.setLayoutParams(params);

            TextView countText = (TextView) cellView.findViewById(R.id.countText);
            countText.setText("" + mFullProfile.getPrivateGallery().size());

            ImageView profileImageView = (ImageView) cellView.findViewById(R.id.profile_imagebutton);

            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Private photos are not shared with us: tell the user
                    SimpleAlert mAlert = new SimpleAlert(getActivity());

                    String strMsg = getString(R.string.private_photos_denied_for_him);
                    // genderTypeId 1 selects the "for her" wording. Any other value keeps the "for
                    // him" default.
                    if (mFullProfile.getGenderTypeId() == 1) {
                        strMsg = getString(R.string.private_photos_denied_for_her);
                    }

                    strMsg = strMsg.replace("[Username]", mFullProfile.getUsername());

                    mAlert.setMessage(strMsg);
                    mAlert.setButtonText(R.string.ok_button);
                    mAlert.show();

                }
            });
            mScrollPhotos.addView(cellView);

            shouldShowPhotos = true;
        }
        // shouldShowPhotos becomes true only when a photo cell or the locked cell was added. An
        // empty strip therefore collapses instead of taking space.
        if (!shouldShowPhotos) {
            photoArea.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds profileItems from mFullProfile, section by section: About Me, Seeking, Identity,
     * Appearance, Lifestyle and Interests. It creates the ad view when ads are enabled, then
     * redraws the info panel.
     */
    private void initProfileInfo() {

        // Spoken Languages
        String spokenLang = "";
        // Looks up each spoken language and joins the names with newlines. For example, two
        // language ids give "First\nSecond", with no trailing newline. The string is reused in
        // both the Seeking and the Identity sections.
        for (int i = 0; i < mFullProfile.getSpecifics().getSpokenLanguages().size(); i++) {
            if (i > 0)
                spokenLang += "\n";
            spokenLang += getValueFromLookup("SpokenLanguageType", (String) mFullProfile.getSpecifics().getSpokenLanguages().get(i));
        }

        profileItems = new ArrayList<>();

        // About Me
        ProfileListItem aboutMeItem = new ProfileListItem();
        aboutMeItem.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_aboutme));
        aboutMeItem.addNew(ProfileListItem.PROFILE_STRING, GenericHelper.getConvertedString(mFullProfile.getAboutMeText()));
        profileItems.add(aboutMeItem);

        // A new ad view and ad request are created on every call. updateInfoPanel places the view
        // after the first section.
        if (SettingsHelper.hasAds()) {
            if (adsView != null) {
                adsView.destroy();
            }
            adsView = new PublisherAdView(getActivity());
            adsView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            adsView.setAdUnitId(getString(R.string.Profile_300x250));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, (int) GenericHelper.dp2Pixel(15));
            lp.gravity = Gravity.CENTER;
            adsView.setLayoutParams(lp);

            // Initiate a generic request to load it with an ad
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

            adsView.loadAd(adRequest);
        }

        // Seeking Looking For
        ProfileListItem seekingItem = new ProfileListItem();
        seekingItem.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_seeking_lookingfor));

        String seekingText = GenericHelper.getConvertedString(mFullProfile.getSeekingText());
        seekingItem.addNew(ProfileListItem.PROFILE_STRING, seekingText);

        // The iterator entry is added only when the seeking text has visible characters, so a
        // blank text does not produce it.
        if (seekingText != null && seekingText.trim().length() > 0) {
            seekingItem.addNew(ProfileListItem.PROFILE_ITERATOR, "");
        }

        seekingItem.addNew(ProfileListItem.PROFILE_PAIR, "");

        seekingItem.addOneToExisting(getString(R.string.update_seeking_gender), mFullProfile.getSeekingGender());
        seekingItem.addOneToExisting(getString(R.string.update_seeking_aged_between), mFullProfile.getAgeMin() + " " + getString(R.string.update_seeking_aged_and) + " " + mFullProfile.getAgeMax());

        // The languages row appears under Seeking only when the profile says language matters for
        // its search. The Identity section always lists the languages.
        if (mFullProfile.getSeekingSpokenLanguage()) {
            seekingItem.addOneToExisting(getString(R.string.update_seeking_languages), spokenLang);
        }

        String strLocationValue = "";
        // The seeking range id chooses how the location is worded. Distance (2) uses the stored
        // distance string, region (4) uses the region name, country (1) looks up the country id,
        // and 3 looks up the fixed SeekingRange entry. Any other id leaves the location row empty.
        if (mFullProfile.getSeekingRangeTypeId() == 2) {

            // Distance
            strLocationValue = mFullProfile.getSeekingRangeDistance();

            // A distance value starting with "D" has that first character stripped before the
            // lookup. For example, "D5" looks up key "5", in the km table or the miles table
            // depending on the viewer's unit. Other values are shown as stored.
            if (strLocationValue.startsWith("D")) {

                // The session and member are not null-checked here. This is covered because the
                // only caller, populateViewWithProfileInfo, reaches this method only when the
                // current member exists.
                if (OasisSession.getCurrentSession(getActivity()).getCurrentMember().getDistanceUnit().equalsIgnoreCase("km")) {
                    strLocationValue = getValueNotSkipFromLookup("SeekingRangeType", strLocationValue.substring(1));
                } else {
                    strLocationValue = getValueNotSkipFromLookup("SeekingRangeTypeMi", strLocationValue.substring(1));
                }

            }

        } else if (mFullProfile.getSeekingRangeTypeId() == 4) {

            // Region
            strLocationValue = mFullProfile.getRegionName();

        } else if (mFullProfile.getSeekingRangeTypeId() == 1) {

            // Country
            strLocationValue = getValueNotSkipFromLookup("Country", mFullProfile.getCountryId());

        } else if (mFullProfile.getSeekingRangeTypeId() == 3) {

            strLocationValue = getValueNotSkipFromLookup("SeekingRange", Integer.valueOf(3));

        }

        seekingItem.addOneToExisting(getString(R.string.update_seeking_location), strLocationValue);

        // The intent id is converted to a string for the lookup. An id of 1 is blanked by
        // getValueFromLookup because IntentType is not in meaningfulOnes.
        seekingItem.addOneToExisting(getString(R.string.update_seeking_intent), getValueFromLookup("IntentType", "" + mFullProfile.getIntentTypeId()));
        profileItems.add(seekingItem);


        // My Identity
        ProfileListItem identityItem = new ProfileListItem();

        identityItem.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_myidentity));
        identityItem.addNew(ProfileListItem.PROFILE_PAIR, "");
        identityItem.addOneToExisting(getString(R.string.update_profile_relationship_status), getValueFromLookup("MaritalStatusType", mFullProfile.getSpecifics().getMaritalStatusTypeId()));
        // Nationality uses the non-skipping lookup, so even the value "1" is looked up and shown.
        identityItem.addOneToExisting(getString(R.string.update_profile_nationality), getValueNotSkipFromLookup("NationalityType", mFullProfile.getSpecifics().getNationalityTypeId()));
        identityItem.addOneToExisting(getString(R.string.update_seeking_languages), spokenLang);

        profileItems.add(identityItem);

        // My Appearance
        ProfileListItem appearanceItem = new ProfileListItem();
        appearanceItem.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_myappearance));
        appearanceItem.addNew(ProfileListItem.PROFILE_PAIR, "");
        appearanceItem.addOneToExisting(getString(R.string.update_profile_height), getValueFromLookup("HeightType", mFullProfile.getSpecifics().getHeightTypeId()));
        appearanceItem.addOneToExisting(getString(R.string.update_profile_body_type), getValueFromLookup("BodyType", mFullProfile.getSpecifics().getBodyTypeId()));
        appearanceItem.addOneToExisting(getString(R.string.update_profile_ethnicity), getValueFromLookup("EthnicityType", mFullProfile.getSpecifics().getEthnicityTypeId()));
        appearanceItem.addOneToExisting(getString(R.string.update_profile_eye_colour), getValueFromLookup("EyesType", mFullProfile.getSpecifics().getEyeTypeId()));
        appearanceItem.addOneToExisting(getString(R.string.update_profile_hair_colour), getValueFromLookup("HairType", mFullProfile.getSpecifics().getHairTypeId()));
        profileItems.add(appearanceItem);

        // My Lifestyle
        ProfileListItem lifestyleItem = new ProfileListItem();

        lifestyleItem.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_mylifestyle));
        lifestyleItem.addNew(ProfileListItem.PROFILE_PAIR, "");

        lifestyleItem.addOneToExisting(getString(R.string.update_seeking_intent), getValueFromLookup("IntentType", "" + mFullProfile.getIntentTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_marriage), getValueFromLookup("MarriageViews", mFullProfile.getSpecifics().getMarriageViewTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_romance), getValueFromLookup("Romance", mFullProfile.getSpecifics().getRomanceTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_sports), getValueFromLookup("SportsPractise", mFullProfile.getSpecifics().getSportsPracticeTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_occupation), getValueFromLookup("OccupationType", mFullProfile.getSpecifics().getOccupationTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_education_level), getValueFromLookup("EducationLevel", mFullProfile.getSpecifics().getEducationLevelId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_drinking_habits), getValueFromLookup("DrinkType", mFullProfile.getSpecifics().getDrinkTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_smoking_habits), getValueFromLookup("SmokeType", mFullProfile.getSpecifics().getSmokeTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_food_preference), getValueFromLookup("FoodType", mFullProfile.getSpecifics().getFoodTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_have_children), getValueFromLookup("ChildHaveType", mFullProfile.getSpecifics().getChildHaveTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_want_children), getValueFromLookup("ChildWantType", mFullProfile.getSpecifics().getChildWantTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_pets), getValueFromLookup("PetHaveType", mFullProfile.getSpecifics().getPetHaveTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.update_profile_religion), getValueFromLookup("ReligionType", mFullProfile.getSpecifics().getReligionTypeId()));
        lifestyleItem.addOneToExisting(getString(R.string.search_zodiac), getValueFromLookup("StarSignType", mFullProfile.getSpecifics().getStarSignId()));

        profileItems.add(lifestyleItem);

        // My Interests
        ProfileListItem interestsItem = new ProfileListItem();
        interestsItem.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_myinterests));
        // The interests section uses single-value entries with empty labels, one per interest, in
        // the profile's order.
        interestsItem.addNew(ProfileListItem.PROFILE_ONE, "");
        for (int i = 0; i < mFullProfile.getInterests().size(); i++) {
            interestsItem.addOneToExisting("", (String) mFullProfile.getInterests().get(i));
        }
        profileItems.add(interestsItem);

        // The views are rebuilt from the fresh profileItems right away.
        updateInfoPanel();
    }

    private void updateInfoPanel() {
        // The panel is cleared first so that a rebuild replaces the sections instead of adding a
        // second copy.
        mInfoPanel.removeAllViews();

        for (int i=0; i < profileItems.size(); i++) {
            // The ad goes before the section at index 1, which puts it between About Me and
            // Seeking. It relies on adsView having been created by initProfileInfo under the same
            // hasAds check.
            if (i == 1 && SettingsHelper.hasAds()) {
                mInfoPanel.addView(adsView);
            }
            // Sections whose view comes back null are skipped.
            if (profileItems.get(i).getView(getActivity()) != null) {
                mInfoPanel.addView(profileItems.get(i).getView(getActivity()));
            }
        }
    }

    /**
     * Lookup without the "1" filter: only null is turned into an empty string. This overload
     * converts the Integer to a string first.
     */
    private String getValueNotSkipFromLookup(String type, Integer value) {
        if (value == null) {
            return "";
        } else {
            return LookupHelper.getInstance(getActivity()).getValue(type, value.toString());
        }
    }

    /**
     * String overload of the same rule. A null value gives an empty string; any other value, "1"
     * included, goes straight to LookupHelper.
     */
    private String getValueNotSkipFromLookup(String type, String value) {
        if (value == null) {
            return "";
        } else {
            return LookupHelper.getInstance(getActivity()).getValue(type, value);
        }
    }

    /**
     * Lookup with the "1" filter. Null gives an empty string. "1" gives an empty string unless the
     * type is in meaningfulOnes. Examples: ("HeightType", "1") returns "" without a lookup, while
     * ("StarSignType", "1") and ("HeightType", "2") are looked up.
     */
    private String getValueFromLookup(String type, String value) {

        if (value == null) {

            return "";

        } else if (value.equals("1") && meaningfulOnes.contains(type) == false) {

            return "";

        } else {

            return LookupHelper.getInstance(getActivity()).getValue(type, value);
        }
    }

    /**
     * Sets item visibility from the XMPP link state and the Link flags. The caller guarantees that
     * the Link is non-null and that the profile menu is inflated.
     */
    private void generateOptionsMenuFromProfile(FullProfile profile, Menu menu) {
        XmppLinkStatus linkStatus = OasisXmppRoster.getInstance(getActivity()).xmppLinkStatusForJid(profile.getJid());
        Link oasisLink = profile.getLink();

        // Share private or Unshare private
        if (linkStatus == XmppLinkStatus.CONTACT || linkStatus == XmppLinkStatus.CONTACT_PENDING ||
            linkStatus == XmppLinkStatus.SENT) {

            if (OasisSession.getCurrentSession(getActivity()).getCurrentMember().getHasPrivatePhotos()) {

                if (oasisLink.getGivenPrivatePhotos()) {

                    // Show Unshare private photos
                    menu.findItem(R.id.full_profile_share_private).setVisible(false);
                    menu.findItem(R.id.full_profile_unshare_private).setVisible(true);
                } else {
                    // Show Share private photos
                    menu.findItem(R.id.full_profile_share_private).setVisible(true);
                    menu.findItem(R.id.full_profile_unshare_private).setVisible(false);
                }

            } else {
                // Current logged in user does not have private photos
                menu.findItem(R.id.full_profile_share_private).setVisible(false);
                menu.findItem(R.id.full_profile_unshare_private).setVisible(false);
            }

        } else {

            menu.findItem(R.id.full_profile_share_private).setVisible(false);
            menu.findItem(R.id.full_profile_unshare_private).setVisible(false);

        }

        // Remove from contacts
        if (linkStatus == XmppLinkStatus.CONTACT || linkStatus == XmppLinkStatus.CONTACT_PENDING ||
            linkStatus == XmppLinkStatus.DELETED_YOU) {

            menu.findItem(R.id.full_profile_remove_contact).setVisible(true);
        } else {

            menu.findItem(R.id.full_profile_remove_contact).setVisible(false);
        }

        // Block and Unblock follow the blocker flag, so exactly one of them is visible.
        if (oasisLink.getBlocker()) {
            menu.findItem(R.id.full_profile_block).setVisible(false);
            menu.findItem(R.id.full_profile_unblock).setVisible(true);
        } else {
            menu.findItem(R.id.full_profile_block).setVisible(true);
            menu.findItem(R.id.full_profile_unblock).setVisible(false);
        }
    }

    /**
     * Fills the header (status icon, primary photo, name, gender and age, distances, badges and
     * likes) and then the photo strip and info sections. Everything after the header text depends
     * on a logged-in member.
     */
    private void populateViewWithProfileInfo() {

        // This methods needs "User Status" values in order to display the correct icon
        mUserStatus.setImageResource(XMPPHelper.resIdForProfileStatus(mFullProfile.getOnlineStatus()));

        // The primary photo opens the gallery at position 0 only when the profile has a primary.
        // This matches the offset that drawPhotos gives the strip photos.
        if (mFullProfile.getHasPrimary()) {

            mProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Swap Fragments
                    ProfileGalleryCarouseFragment fragment = ProfileGalleryCarouseFragment.newInstance(0, mFullProfile);
                    pushFragmentToStack(fragment);

                }
            });
        }

        ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
        // The primary image is requested even when getHasPrimary() is false, so getPrimary() must
        // always return an object with a URL.
        imageLoader.get(mFullProfile.getPrimary().getImageURL(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                if (imageContainer.getBitmap() != null) {
                    mProfileImageView.setImageBitmap(imageContainer.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
            }
        });


        mUsernameTextView.setText(GenericHelper.getConvertedString(mFullProfile.getUsername()));
        // genderTypeId 1 selects the female label; every other value is shown as male. The age
        // follows after a space.
        mGenderAgeTextView.setText(((mFullProfile.getGenderTypeId() == 1) ? getString(R.string.profile_female) : getString(R.string.profile_male)) + " " + mFullProfile.getAge());

        Member currentMember = OasisSession.getCurrentSession(getActivity()).getCurrentMember();
        if (currentMember != null) {

            String unit = currentMember.getDistanceUnit();
            // Roaming text: a status value of "offline" (in any case) gives the "nearby recently"
            // wording, and any other status gives "nearby now". The distance and unit follow in
            // brackets, for example " <nearby now> (3km)" for distance 3 and unit km.
            if (mFullProfile.isRoamingDistance()) {
                roaming.setVisibility(View.VISIBLE);
                roaming.setText(" " + getString(
                    mFullProfile.getOnlineStatus().equalsIgnoreCase("offline") ?
                        R.string.profile_nearby_recently : R.string.profile_nearby_now) + " ("
                    + mFullProfile.getRoamingDistance() + unit + ")");
            } else {
                roaming.setVisibility(View.GONE);
            }
            String strDistance = mFullProfile.getStaticDistance();
            if (strDistance != null) {

                // A static distance of "-1" shows the place name alone. Any other value adds it in
                // brackets, for example "Place (12km)". A null distance leaves the place text
                // unchanged.
                if (strDistance.equals("-1")) {

                    mPlaceTextView.setText(GenericHelper.getConvertedString(mFullProfile.getPlaceName()));
                } else {

                    mPlaceTextView.setText(GenericHelper.getConvertedString(mFullProfile.getPlaceName()) + " (" + strDistance + unit + ")");
                }
            }

            mRegionTextView.setText(GenericHelper.getConvertedString(mFullProfile.getRegionName()));
            populateLinkStatusMessages();

            // The membership badge is only ever made visible here; it is never hidden again.
            if (mFullProfile.getHasMembership()) {
                mMemberShip.setVisibility(View.VISIBLE);
            }


            if (mFullProfile.getLikes() != null && (mFullProfile.getLikes().getReceived() || mFullProfile.getLikes().getSent())) {
                int imgID = 0;
                int strID = 0;
                // Mutual likes win over a one-way received like. When only the sent flag is true,
                // imgID stays 0 and the like section keeps whatever visibility it already had.
                if (mFullProfile.getLikes().getReceived() && mFullProfile.getLikes().getSent()) {
                    imgID = R.drawable.like_mutual;
                    strID = R.string.profile_mutual_like;
                } else if (mFullProfile.getLikes().getReceived()) {
                    imgID = R.drawable.like;
                    // genderTypeId 1 picks "she likes you"; other values pick "he likes you".
                    if (mFullProfile.getGenderTypeId() == 1) {
                        strID = R.string.profile_she_likes_you;
                    } else {
                        strID = R.string.profile_he_likes_you;
                    }
                }
                if (imgID != 0) {
                    mLikeThumb.setImageDrawable(getResources().getDrawable(imgID));
                    mLikeSentence.setText(strID);
                    likeSection.setVisibility(View.VISIBLE);
                }
            } else {
                likeSection.setVisibility(View.GONE);
            }

            fullSection.setVisibility(View.VISIBLE);

            // The photo strip and the info sections are built only after the header, and only
            // inside the current-member check.
            drawPhotos();

            initProfileInfo();
        }
    }

    /**
     * Rebuilds the colored banners under the header from the current link state. It is called
     * after every change to private sharing or matching.
     */
    private void populateLinkStatusMessages() {

        Context context = getActivity();

        // Callbacks and menu actions can arrive after the fragment has detached, when
        // getActivity() returns null. In that case no banner is touched.
        if (context != null) {
            // Remove all popups and add the necessary ones
            mLinkStatusPanel.removeAllViews();

            TextView textView;
            Link oasisLink = mFullProfile.getLink();

            if (mFullProfile.getJid() != null) {

                XmppLinkStatus xmppLinkStatus = OasisXmppRoster.getInstance(getActivity()).xmppLinkStatusForJid(mFullProfile.getJid());

                if (mFullProfile.getLink() != null) {

                    // The no-match banner shows when the match is not two-way and the member is
                    // neither a contact nor a pending contact.
                    if (!mFullProfile.getMatch().isTwoWay() && xmppLinkStatus != XmppLinkStatus.CONTACT && xmppLinkStatus != XmppLinkStatus.CONTACT_PENDING) {
                        textView = instantiateStatusTextView(context, R.string.profile_message_nomatch,
                            getResources().getColor(R.color.oasis_blue_more_transparent), getResources().getColor(R.color.oasis_title_light_blue));

                        mLinkStatusPanel.addView(textView);
                    }

                    // The private-photos-sent banner follows the local givenPrivatePhotos flag,
                    // which the menu and action handlers change.
                    if (oasisLink.getGivenPrivatePhotos()) {
                        textView = instantiateStatusTextView(context, R.string.profile_message_privatesent,
                            getResources().getColor(R.color.oasis_pink), getResources().getColor(R.color.oasis_title_light_blue));

                        mLinkStatusPanel.addView(textView);
                    }

                }
            }
        }
    }

    /**
     * Builds one full-width banner row. The padding is in raw pixels.
     */
    private TextView instantiateStatusTextView(Context context, int strResId, int backgroundColor, int textColor) {
        TextView textView = new TextView(context);

        textView.setText(strResId);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.LEFT);
        textView.setPadding(10, 5, 10, 5);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);

        return textView;
    }


    @Override
    public void onPause() {
        // The ad is paused before the superclass pause and resumed after the superclass resume,
        // following the fragment's own lifecycle.
        if (adsView != null) {
            adsView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsView != null) {
            adsView.resume();
        }
    }

    /**
     * Chooses between the action buttons and a limited-access overlay, then rebuilds the buttons
     * from the actions that ProfileActionsService offers for the current Link and match state.
     */
    private void populateActionPanelWithProfileInfo() {

        // Being blocked by the other member hides every action and shows the blocked message
        // instead.
        if (mFullProfile.getLink().getBlockee()) {

            mActionPanel.setVisibility(View.GONE);
            mActionPanelLimitedAccessOverlay.setText(R.string.action_response_blocked);
            mActionPanelLimitedAccessOverlay.setVisibility(View.VISIBLE);

        } else {

            // Profiles seeking matches only need a match or an XMPP link before actions are offered
            if (mFullProfile.getSeekingMatchOnly() && !mFullProfile.getMatch().isOneWay() && !mFullProfile.getMatch().isTwoWay()) {
                XmppLinkStatus linkStatus = OasisXmppRoster.getInstance(getActivity()).xmppLinkStatusForJid(mFullProfile.getJid());

                // Without any match, such a profile still allows actions if an XMPP link exists
                // (contact, pending, or a request received). Otherwise the panel is replaced by
                // the must-match message, and the method returns before the expiry time is
                // touched.
                if (linkStatus != XmppLinkStatus.CONTACT && linkStatus != XmppLinkStatus.CONTACT_PENDING &&
                    linkStatus != XmppLinkStatus.RECEIVED) {

                    mActionPanel.setVisibility(View.GONE);
                    mActionPanelLimitedAccessOverlay.setText(R.string.action_response_profile_must_match);
                    mActionPanelLimitedAccessOverlay.setVisibility(View.VISIBLE);
                    return;
                }
            }

            mActionPanelLimitedAccessOverlay.setVisibility(View.GONE);

            // Old buttons are removed before the new ones are added, so a redraw after an action
            // replaces the row instead of appending to it.
            mActionButtonPanel.removeAllViewsInLayout();

            ProfileActionsService actionsService = ProfileActionsService.getInstance(getActivity());
            mActionPanelTextView.setText(actionsService.generateActionInfoForProfile(mFullProfile));

            List<ProfileActionsService.ActionItem> mActionItems = actionsService.generateActionItemsForFullProfile(mFullProfile);

            for (ProfileActionsService.ActionItem item : mActionItems) {

                // adding a wrapper for text and button
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

                // Each action becomes a vertical cell with a 52dp square button over a 12sp label,
                // and 20dp of horizontal margin on each side.
                int pixel = (int) GenericHelper.dp2Pixel(20);
                layoutParams.setMargins(pixel, 0, pixel, 0);
                linearLayout.setLayoutParams(layoutParams);

                Button button = new Button(getActivity());
                button.setBackgroundResource(item.getDrawableResId());
                button.setGravity(Gravity.CENTER);
                // The ActionItem is stored as the button's tag. The single shared click listener
                // reads it back instead of using a separate listener for each button.
                button.setTag(item);
                button.setOnClickListener(mActionButtonOnClickListener);

                pixel = (int) GenericHelper.dp2Pixel(52);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(pixel, pixel);
                button.setLayoutParams(layoutParams1);

                TextView textView = new TextView(getActivity());
                textView.setText(item.getTitleResId());
                textView.setTextSize(12);
                textView.setTextColor(getResources().getColor(R.color.oasis_title_light_blue));
                textView.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams2);

                linearLayout.addView(button);
                linearLayout.addView(textView);

                mActionButtonPanel.addView(linearLayout);

            }

            // The expiry time is shown only while the Link holds one. Several handlers set it to
            // null to hide this row.
            if (mFullProfile.getLink().getExpire() != null) {
                mExpiryTimeTextView.setText(mFullProfile.getLink().getExpire());
                mExpiryTimeWrapper.setVisibility(View.VISIBLE);
            } else {
                mExpiryTimeWrapper.setVisibility(View.GONE);
            }

            mActionPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener shared by all action buttons. Views whose tag is not an ActionItem are ignored.
     */
    private View.OnClickListener mActionButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof ProfileActionsService.ActionItem) {
                ProfileActionsService.ActionItem actionItem = (ProfileActionsService.ActionItem) v.getTag();

                processUserAction(actionItem);
            }
        }
    };

    /**
     * Chat is handled inside this fragment. Every other action goes to ProfileActionsService, and
     * on success the code mirrors its effect on the local Link so that the panel can redraw
     * without a refetch.
     */
    private void processUserAction(final ProfileActionsService.ActionItem actionItem) {
        Log.d(TAG, actionItem.getIdentifier());

        if (actionItem.getIdentifier().equals("ACTION_CHAT")) {

            OasisXmppRoster xmppRoster = OasisXmppRoster.getInstance(getActivity());
            Map<String,Contact> map = xmppRoster.getContactsMap();

            // Roster keys are looked up by the lowercased username. If no contact is found,
            // tapping chat does nothing.
            Contact contact = map.get(mFullProfile.getUsername().toLowerCase());

            if (contact != null) {
                FragmentManager manager = getActivity().getSupportFragmentManager();

                // If the fragment at index getBackStackEntryCount() in the manager's list is
                // already a ChatFragment, the code goes back to it instead of stacking a second
                // chat.
                if (manager.getBackStackEntryCount() > 0) {
                    Fragment pre_fragment = (Fragment) manager.getFragments().get(manager.getBackStackEntryCount());
                    if (pre_fragment instanceof ChatFragment) {
                        getActivity().onBackPressed();
                        return;
                    }
                }

                ChatFragment chatFragment = new ChatFragment();
                chatFragment.setContact(contact);
                chatFragment.setXmppManager(OasisXmppManager.getInstance(getActivity()));
                // The chat is opened with this fragment as its target, using request code 123.
                chatFragment.setTargetFragment(this, 123);

                pushFragmentToStack(chatFragment);
            }

        } else {
            showProgress();

            ProfileActionsService.getInstance(getActivity()).performActionForProfileWithCallback(
                actionItem.getIdentifier(), mFullProfile, new ProfileActionsService.ActionCallback() {
                    @Override
                    public void onActionPerformedWithResult(String actionIdentifier, boolean isSuccessful, String errorMessage) {
                        // Each identifier updates the local Link the way the server-side action
                        // changed it. For example, a like or an accept withdraws a pending
                        // "maybe", and a reject also clears the last action and the expiry time.
                        if (isSuccessful) {
                            if (actionIdentifier.equals("ACTION_NOT_INTERESTED")) {
                                mFullProfile.getLink().setNothanks(true);
                                publishMaybeRemovedEventIfNecessary();
                            } else if (actionIdentifier.equals("ACTION_MAYBE")) {
                                mFullProfile.getLink().setMaybeSent(true);
                            } else if (actionIdentifier.equals("ACTION_CHANGE_MIND")) {
                                mFullProfile.getLink().setNothanks(false);
                            } else if (actionIdentifier.equals("ACTION_UNBLOCK")) {
                                mFullProfile.getLink().setBlocker(false);
                            } else if (actionIdentifier.equals("ACTION_UNLIKE")) {

                                // Need to unshare private photos, if we have
                                if (mFullProfile.getLink().getGivenPrivatePhotos()) {
                                    mFullProfile.getLink().setGivenPrivatePhotos(false);
                                    populateLinkStatusMessages();
                                }
                                // Remove the expiry date if unliked
                                mFullProfile.getLink().setExpire(null);
                            } else if (actionIdentifier.equals("ACTION_LIKE")) {
                                populateLinkStatusMessages();
                                publishMaybeRemovedEventIfNecessary();
                            } else if (actionIdentifier.equals("ACTION_ACCEPT")) {
                                publishMaybeRemovedEventIfNecessary();
                                mFullProfile.getLink().setExpire(null);
                            } else if (actionIdentifier.equals("ACTION_REJECT")) {
                                publishMaybeRemovedEventIfNecessary();
                                mFullProfile.getLink().setNothanks(true);
                                mFullProfile.getLink().setLastLinkActionTypeId(null);
                                mFullProfile.getLink().setExpire(null);
                            }

                            // The panel is rebuilt for every successful action, and then the
                            // listener receives the updated Link.
                            populateActionPanelWithProfileInfo();

                            if (mProfileActionCallback != null) {
                                mProfileActionCallback.onProfileActionDidPerform(mFullProfile.getLink());
                            }
                        } else {

                            if (errorMessage != null) {
                                showToastWithMessage(errorMessage);
                            }
                        }

                        // Progress is hidden on success and on failure alike. A failure without a
                        // message shows no toast.
                        hideProgress();
                    }

                    @Override
                    public void showProgressOnScreen() {
                        showProgress();
                    }

                    @Override
                    public void onLimitedLikes(boolean profileIncomplete, boolean unverified, boolean hasImage) {

                        // Show the forced unlimited likes screen
                        ProfileFragment.this.pushFragmentToStack(ForcedUnlimitedLikesFragment.newInstance(profileIncomplete,
                            unverified, !hasImage));

                        hideProgress();
                    }
                });
        }
    }

    /**
     * Withdraws a pending "maybe". It clears the flag first and posts MaybeRemovedEvent with the
     * member id, so repeated calls post at most once until the flag is set again.
     */
    private void publishMaybeRemovedEventIfNecessary() {
        if (mFullProfile.getLink().getMaybeSent()) {
            mFullProfile.getLink().setMaybeSent(false);
            EventBus.getDefault().post(new MaybeRemovedEvent(mFullProfile.getMemberId()));
        }
    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so these handlers
     * can touch views directly. Each one ignores events for other members.
     */
    public void onEventMainThread(ReceivedSubscriptionBeenAcceptedEvent e) {

        // An accepted subscription for this member only ends the progress indicator; no panel is
        // redrawn.
        if (mFullProfile != null && e.getJid().equals(mFullProfile.getJid())) {
            hideProgress();
        }
    }

    public void onEventMainThread(SubPresenceReceivedEvent event) {

        if (mFullProfile != null && event.getJid().equals(mFullProfile.getJid())) {

            // A subscription presence from this member tints the action text pink before the panel
            // is rebuilt.
            mActionPanelTextView.setBackgroundColor(getResources().getColor(R.color.oasis_pink));

            refreshProfileOnEvent();
        }

    }

    public void onEventMainThread(ReceivedSubscriptionBeenRemovedEvent event) {

        // Only a removal whose action is "ACTION_CANCELLED" triggers a refresh. Other removal
        // actions are ignored.
        if (mFullProfile != null && event.getJid().equals(mFullProfile.getJid()) && "ACTION_CANCELLED".equals(event.getAction())) {

           refreshProfileOnEvent();
        }

    }

    public void onEventMainThread(NewContactEvent event) {

        if (mFullProfile != null && event.getJid().equals(mFullProfile.getJid())) {

            refreshProfileOnEvent();
        }

    }

    public void onEventMainThread(SentSubscriptionRejectedEvent event) {

        // The event's username is compared against the lowercased profile username, so it must
        // arrive in lowercase to match.
        if (mFullProfile != null && event.getUsername().equals(mFullProfile.getUsername().toLowerCase())) {

            refreshProfileOnEvent();
        }

    }

    /**
     * Shared refresh for subscription events. It drops the expiry time, rebuilds the action
     * buttons and then the menu, but does not redraw the status banners.
     */
    private void refreshProfileOnEvent() {
        mFullProfile.getLink().setExpire(null);
        populateActionPanelWithProfileInfo();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Registers the listener that is told after block, unblock and successful actions. Passing
     * null turns the notifications off.
     */
    public void setProfileActionCallback(ProfileCarouselFragment.ProfileActionCallback profileActionCallback) {
        mProfileActionCallback = profileActionCallback;
    }
}
