/*
 * Shows one member's full profile as a scrolling page with a photo gallery, an info panel, likes
 * info, an action-button bar and an overflow popup menu. onCreate takes the profile from
 * FullProfileCache; onResume renders it when present and not expired, and otherwise fetches it,
 * with the success callback doing the same rendering. Button clicks go to ProfileActionManager,
 * which reports back through callbackWithSuccess, and popup items arrive through the
 * IProfileActions methods. Each path updates the shared mFullProfile link state in place and then
 * refreshes the views. Subscription and contact events on the event bus refresh the buttons when
 * they match this profile's jid or username.
 */
package com.lannorio.android.fragments.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannorio.android.CarouselActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.ConversationRemovedEvent;
import com.lannorio.android.events.MaybeRemovedEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenRemovedEvent;
import com.lannorio.android.events.subscription.SentSubscriptionRejectedEvent;
import com.lannorio.android.events.subscription.SubPresenceReceivedEvent;
import com.lannorio.android.fragments.ReportFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.profile.utils.ProfileActionManager;
import com.lannorio.android.fragments.profile.utils.views.ProfileInfoPanel;
import com.lannorio.android.fragments.profile.utils.views.ProfilePhotoView;
import com.lannorio.android.fragments.profile.utils.views.ProfilePopupWindow;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.services.ProfileActionsService;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.ProfileViewCache;
import com.lannorio.android.settings.BlockedMemberFragment;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.ProfileUtils;
import com.lannorio.android.utilities.UIHelper;
import com.lannorio.android.utilities.views.ProfileActionButtonsView;
import com.lannorio.android.utilities.views.SingleProfileLikesInfoView;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.OasisScrollView;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;

import de.greenrobot.event.EventBus;

public class ProfileSingleFragment extends BaseFragment
        implements ProfileActionManager.IProfileActionListener, ProfilePhotoView.IDotsActionListener, ProfilePopupWindow.IProfileActions,
        OasisScrollView.OasisScrollViewListener {

    private static final String TAG = "ProfileSingleFragment";

    /**
     * Argument key for the member id; onCreate reads it into mMemberId and falls back to an empty
     * string when it is absent.
     */
    public static final String EXTRA_SWIPE_PROFILE_ID = "com.lannorio.android.EXTRA_SWIPE_PROFILE_ID";
    /**
     * Optional argument key; onCreate stores its value in mPath, or an empty string when the key
     * is absent.
     */
    public static final String EXTRA_PATH = "com.lannorio.android.EXTRA_PATH";

    /**
     * Id of the member shown. It comes from the arguments, not the loaded profile, so it is set
     * before any profile exists and is used for the own-profile check and for view tracking.
     */
    String mMemberId;
    private String mPath;
    /**
     * Stays null until the cache or a fetch supplies a profile. updateInfoViews, updateButtons and
     * the action callbacks dereference it without a check, so they run only after it is set.
     */
    private FullProfile mFullProfile;

    private ProfilePhotoView mViewProfilePhoto;
    private ProfileInfoPanel mViewInfoPanel;
    /**
     * Bar placed over the lower part of the profile image; its top margin is computed after the
     * first layout pass in onCreateView.
     */
    private LinearLayout mLayoutTopInfoBar = null;
    private ViewGroup mLayoutProfileContent;

    private OasisScrollView mScrollView;

    //profile action manager
    protected ProfileActionManager mProfileActionManager;
    /**
     * Visibility is decided in updateButtons from the profile's link, the roster and the session
     * member id.
     */
    protected ProfileActionButtonsView mProfileActionButtons;

    /**
     * Created in onCreateView from the full_profile_menu layout, filled by updateButtons and
     * dismissed in onDestroy if it is still showing.
     */
    private ProfilePopupWindow mPopup;
    private SingleProfileLikesInfoView mProfileLikesView;

    /**
     * Builds a per-member tag; member "42" gives "SINGLE_PROFILE_FRAGMENT_TAG_42", so each
     * member's page has its own tag.
     */
    public static String getFragmentId(String memberId) {
        return "SINGLE_PROFILE_FRAGMENT_TAG_" + memberId;
    }

    /**
     * With no path argument, onCreate sets mPath to an empty string.
     */
    public static ProfileSingleFragment newInstance(String profileId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SWIPE_PROFILE_ID, profileId);

        ProfileSingleFragment fragment = new ProfileSingleFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static ProfileSingleFragment newInstance(String profileId, String path) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SWIPE_PROFILE_ID, profileId);
        args.putString(EXTRA_PATH, path);

        ProfileSingleFragment fragment = new ProfileSingleFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment's menu is hidden while this page is shown; onStop shows it again and
        // onResume hides it again.
        setHasOptionsMenu(true);

        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(false);
        }

        // The manager exists before any views do; it is bound to the button bar by init in
        // onCreateView.
        mProfileActionManager = new ProfileActionManager(this, this);

        if (getArguments() != null) {
            Bundle bundle = getArguments();

            mMemberId = bundle.getString(EXTRA_SWIPE_PROFILE_ID, "");
            mPath = bundle.getString(EXTRA_PATH, "");
        }

        // A cached profile lets onResume render without a request; a null or expired one makes
        // onResume call getFullProfile.
        mFullProfile = FullProfileCache.getInstance().get(mMemberId);

        // Registration lasts from onCreate to onDestroy; the onEventMainThread methods are the
        // subscribers, and greenrobot EventBus delivers them on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_single_profile, container, false);

        mScrollView = (OasisScrollView) rootView.findViewById(R.id.full_profile_scroll_view);

        mViewProfilePhoto = (ProfilePhotoView) rootView.findViewById(R.id.view_profile_photo);
        mLayoutProfileContent = (ViewGroup) rootView.findViewById(R.id.layout_profile_panel);
        // The content panel is sized to the profile pager width so that each page fills exactly
        // one pager slot.
        mLayoutProfileContent.getLayoutParams().width = UIHelper.getProfileViewPagerWidth(getActivity());
        mLayoutProfileContent.requestLayout();

        mViewInfoPanel = (ProfileInfoPanel) rootView.findViewById(R.id.view_info_panel);

        mProfileLikesView = (SingleProfileLikesInfoView) rootView.findViewById(R.id.view_likes_info);

        // In CarouselActivity, updateLikesInfo sends likes data to the carousel parent, so this
        // page's own likes view is hidden.
        if (getActivity() instanceof CarouselActivity) {
            mProfileLikesView.setVisibility(View.GONE);
        }

        mProfileActionButtons = (ProfileActionButtonsView) rootView.findViewById(R.id.view_profile_action_buttons);

        // forward clicks on the action buttons to the action manager
        mProfileActionButtons.setListener(new ProfileActionButtonsView.IActionListener() {
            @Override
            public void onClick(String identifier) {

                // If the parent fragment is carousel and this fragment in not the current one don't do anything
                if (getParentFragment() instanceof ProfileCarouselFragment &&
                        !((ProfileCarouselFragment) getParentFragment()).getCurrentProfile().getMemberId().equals(mFullProfile.getMemberId())) {
                    return;
                }

                // Records the action identifier as a crash-log breadcrumb before it is processed.
                CrashlyticsUtils.crashLog("user actions:", "identifier: " + identifier);
                mProfileActionManager.processAction(identifier, mFullProfile);
            }
        });
        // Binds the manager to the buttons after the click listener is attached.
        mProfileActionManager.init(mProfileActionButtons);

        mLayoutTopInfoBar = (LinearLayout) rootView.findViewById(R.id.layoutTopBar);

        // Inflated with the container only for layout parameters (attach is false), then handed to
        // the popup window.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.full_profile_menu, container, false);
        mPopup = new ProfilePopupWindow(contentView);

        // A non-zero margin cached by an earlier page positions the bar before the first layout
        // pass; zero means no page has measured it yet.
        if (UIHelper.getTopMarginOfActionButtonsView() != 0) {
            mLayoutTopInfoBar.getLayoutParams().width = UIHelper.getProfileViewPagerWidth(getActivity());
            ((FrameLayout.LayoutParams) mLayoutTopInfoBar.getLayoutParams()).topMargin = UIHelper.getTopMarginOfActionButtonsView();
        }

        // Heights are unknown until layout, so the bar's final position is computed in a global
        // layout callback.
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself makes the callback run only on the first layout pass of this
                    // view.
                    mLayoutTopInfoBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    mLayoutTopInfoBar.getLayoutParams().width = UIHelper.getProfileViewPagerWidth(getActivity());
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLayoutTopInfoBar.getLayoutParams();

                    int imgHeight = UIHelper.getProfileImageHeight(getActivity(), ProfileSingleFragment.this);
                    // The bar overlaps the image by 80% of its own height. For example, a 900px
                    // image and a 100px bar give top = 900 - 80 = 820.
                    int top = imgHeight - (int) (mLayoutTopInfoBar.getHeight() * 0.8);

                    // The margin is written and cached for later pages when nothing is cached yet
                    // or when it differs from the computed value.
                    if (UIHelper.getTopMarginOfActionButtonsView() == 0 || params.topMargin != top) {
                        params.topMargin = top;
                        UIHelper.updateTopMarginOfActionButtionView(params.topMargin);
                    }

                    // Leave room for the top info bar unless this profile is the current user's
                    if (!mMemberId.equals(OasisSession.getCurrentSession().getMemberId())){
                        mViewProfilePhoto.setBottomMarginOnImgGallery(mLayoutTopInfoBar.getHeight());
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the target's menu again, because onStop showed it when this fragment last stopped.
        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(false);
        }
        // Fresh cached data is rendered directly; otherwise getFullProfile loads the profile and
        // runs the same three rendering steps in its callback.
        if (mFullProfile != null && !ProfileUtils.isExpired(mFullProfile)) {
            // Notes in the breadcrumb when the link is missing, because updateButtons then hides
            // every action.
            CrashlyticsUtils.crashLog(this, "onResume:" + mFullProfile.getMemberId() + ((mFullProfile.getLink() == null) ? " Link is null" : ""));
            mViewProfilePhoto.setFullProfile(mFullProfile, this);
            updateInfoViews();
            updateButtons();
        } else {
            getFullProfile();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Gives back the target fragment's menu that onCreate and onResume hid.
        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(true);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the check avoids unregistering a subscriber
        // that is not registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Dismisses the popup so its window does not stay on screen after the fragment is
        // destroyed.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_title);
    }

    @Override
    public void onAnimFinished(boolean isForward) {
        // Animation completion is passed up only inside a carousel; otherwise it is ignored.
        if (getParentFragment() instanceof ProfileCarouselFragment) {
            ((ProfileCarouselFragment) getParentFragment()).onAnimFinished(isForward);
        }
    }

    @Override
    public void onDotsClicked(View anchorView) {
        // The dots on the photo toggle the overflow popup at that view.
        showAlertPopup(anchorView);
    }

    public void getFullProfile() {
        // The response can arrive after the fragment is detached, so both callbacks check isAdded
        // before touching the activity or views.
        FullProfileService.getInstance().fetchFullProfileById(getActivity(), mMemberId, new OasisSuccessResponseCallback<FullProfile>() {
            @Override
            public void onSuccessResponse(FullProfile fullProfile) {

                if (isAdded()) {
                    hideProgress();

                    // Replaces any cached or expired profile with the fetched one, then renders
                    // it.
                    mFullProfile = fullProfile;
                    mViewProfilePhoto.setFullProfile(mFullProfile, ProfileSingleFragment.this);

                    updateInfoViews();
                    updateButtons();
                }
            }
        }, new OasisErrorResponseCallback() {

            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (isAdded()) {
                    hideProgress();
                }

                // An alert is shown only when the error has a JSON body. A 404 whose message is
                // "no_results" shows the no-results text and leaves the screen through back on
                // dismiss; any other error shows the generic service error.
                if (error != null && error.getJsonErrorResponse() != null) {
                    try {
                        if (isAdded()) {
                            SimpleAlert alert = new SimpleAlert(getActivity());
                            alert.setButtonText(R.string.ok_button);
                            if (error.getStatusCode() == 404 && error.getJsonErrorResponse().has("message")
                                    && error.getJsonErrorResponse().getString("message").equals("no_results")) {
                                alert.setMessage(getString(R.string.elements_no_results));
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        getActivity().onBackPressed();
                                    }
                                });
                            } else {
                                alert.setMessage(getString(R.string.service_error));
                            }
                            alert.show();
                        }
                    } catch (Exception e) {
                        // Any exception from reading the JSON body or showing the alert is printed
                        // and swallowed, so no alert appears.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                // Returns true; onErrorResponse above builds its own alert.
                return true;
            }
        });
    }

    private void updateInfoViews() {

        // A disabled or hidden profile hides the info panel and skips its setup entirely.
        if (mFullProfile.isDisabled() || mFullProfile.isHidden()) {
            mViewInfoPanel.setVisibility(View.GONE);
            return;
        } else {
            mViewInfoPanel.setVisibility(View.VISIBLE);
        }

        mViewInfoPanel.setup(mFullProfile);

    }

    private void updateButtons() {
        // The current user's own profile, and a profile with no link data, get neither the popup
        // menu nor the action buttons.
        if (mMemberId.equals(OasisSession.getCurrentSession().getMemberId()) || mFullProfile.getLink() == null) {
            mPopup.getContentView().setVisibility(View.GONE);
            mProfileActionButtons.setVisibility(View.GONE);
        } else {
            // With a link present, the popup and the action panel are filled from the profile,
            // then likes info is refreshed.
            mPopup.init(mFullProfile, this);
            mProfileActionManager.populateActionPanelWithProfileInfo(mFullProfile);
            updateLikesInfo();


            if (mProfileActionButtons.getVisibility() == View.VISIBLE) {
                // Only a bar that is still visible is re-evaluated here: it is hidden when the
                // link marks this user as the blocker, and a bar already gone stays gone.
                mProfileActionButtons.setVisibility(mFullProfile.getLink().getBlocker() ? View.GONE : View.VISIBLE);
            }

            // Hide the actions if the contact is restricted and not in the roster
            if (!OasisXmppRoster.getInstance().getContactsMap().containsKey(mFullProfile.getUsername().toLowerCase())
                    && mFullProfile.contactRestricted()) {

                mProfileActionButtons.setVisibility(View.GONE);
            }
        }

        // The scroll listener is attached on every refresh, so profile-view tracking starts only
        // after a profile has been rendered.
        mScrollView.setScrollViewListener(ProfileSingleFragment.this);
    }

    public void updateLikesInfo() {
        // In CarouselActivity the likes info belongs to the carousel parent; elsewhere this page's
        // own likes view shows it.
        if (getActivity() instanceof CarouselActivity) {
            if (getParentFragment() instanceof ProfileCarouselFragment) {
                ((ProfileCarouselFragment) getParentFragment()).updateLikeInfo(mFullProfile);
            }
        } else {
            mProfileLikesView.setup(mFullProfile);
        }
    }

    @Override
    public void callbackWithSuccess(String tname, MiniProfile profile) {
        // Mirrors an action the server confirmed into the local link state and records analytics;
        // unknown action names change nothing. For example, ACTION_NOT_INTERESTED after a maybe
        // was sent sets nothanks, clears the maybe flag and posts MaybeRemovedEvent.
        if (tname.equals("ACTION_NOT_INTERESTED")) {
            mFullProfile.getLink().setNothanks(true);
            if (mFullProfile.getLink().getMaybeSent()) {
                updateMaybePage();
            }

            OasisApplication.trackAction("Matches", "not_interested_sent", "send a not_interested");
        } else if (tname.equals("ACTION_MAYBE")) {
            mFullProfile.getLink().setMaybeSent(true);
            OasisApplication.trackAction("Matches", "maybe_sent", "send a maybe");
        } else if (tname.equals("ACTION_LIKE")) {
            OasisApplication.trackAction("Matches", "like_sent", "send a like");
        } else if (tname.equals("ACTION_CHANGE_MIND")) {
            mFullProfile.getLink().setNothanks(false);
        } else if (tname.equals("ACTION_CANCEL_LIKE")) {
            // Cancelling, accepting or rejecting a like clears the link's expiry.
            mFullProfile.getLink().setExpire(null);
        } else if (tname.equals("ACTION_UNBLOCK")) {
            mFullProfile.getLink().setBlocker(false);
        } else if (tname.equals("ACTION_ACCEPT")) {
            mFullProfile.getLink().setExpire(null);
            OasisApplication.trackAction("Matches", "like_accepted", "accept a like");
        } else if (tname.equals("ACTION_REJECT")) {
            mFullProfile.getLink().setExpire(null);
            OasisApplication.trackAction("Matches", "like_rejected", "reject a like");

            // A rejected like also withdraws a pending maybe, as not-interested does above.
            if (mFullProfile.getLink().getMaybeSent()) {
                updateMaybePage();
            }
        }
    }

    protected void showAlertPopup(View anchor) {
        // Toggles the popup. Before showing, it refreshes the popup contents from the profile only
        // when a link exists.
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        } else {
            if (mFullProfile != null && mFullProfile.getLink() != null) {
                mPopup.updateView(mFullProfile);
            }
            mPopup.showAsDropDown(anchor, 0, 0);
        }
    }

    public String getMemberId() {
        // Returns an empty string until a profile is loaded, unlike mMemberId, which is known from
        // the arguments.
        return mFullProfile == null ? "" : mFullProfile.getMemberId();
    }

    //************************************************************************************

    public void onEventMainThread(SubPresenceReceivedEvent event) {
        // Presence for this profile's jid may change which actions apply, so the buttons are
        // rebuilt.
        if (mFullProfile != null && event.getJid().equals(mFullProfile.getJid())) {
            updateButtons();
        }
    }

    public void onEventMainThread(ReceivedSubscriptionBeenRemovedEvent event) {
        // Only a removal whose action is ACTION_CANCELLED for this jid triggers a refresh.
        if (mFullProfile != null && event.getJid().equals(mFullProfile.getJid()) && event.getAction().equals("ACTION_CANCELLED")) {
            updateButtons();
        }
    }

    public void onEventMainThread(NewContactEvent event) {
        if (mFullProfile != null && event.getJid().equals(mFullProfile.getJid())) {
            updateButtons();
        }
    }

    public void onEventMainThread(SentSubscriptionRejectedEvent event) {
        // The event's username is compared with the lowercased profile username.
        if (mFullProfile != null && event.getUsername().equals(mFullProfile.getUsername().toLowerCase())) {
            updateButtons();
        }
    }

    //************************************************************************************

    @Override
    public void onSharePrivate() {
        // Grants access over XMPP, then mirrors it in the link so the likes info shows the new
        // state.
        OasisSubscriptionHandler.getInstance().grantPrivateAccessTo(mFullProfile.getJid());
        mFullProfile.getLink().setGivenPrivatePhotos(true);
        updateLikesInfo();
    }

    @Override
    public void onClosePrivate() {
        // Revokes access over XMPP and mirrors the change in the link before refreshing the likes
        // info.
        OasisSubscriptionHandler.getInstance().revokePrivateAccessTo(mFullProfile.getJid());
        mFullProfile.getLink().setGivenPrivatePhotos(false);

        updateLikesInfo();
    }

    @Override
    public void onRemoveContact() {
        // The action panel is repopulated from the profile before the contact is removed. A
        // private-photo grant is cleared locally if it was set, and the popup and buttons are
        // refreshed last.
        mProfileActionManager.populateActionPanelWithProfileInfo(mFullProfile);
        ProfileUtils.removeContact(mFullProfile.getJid(), mFullProfile.getUsername());

        if (mFullProfile.getLink().getGivenPrivatePhotos()) {
            mFullProfile.getLink().setGivenPrivatePhotos(false);
            updateLikesInfo();
        }

        mPopup.updateView(mFullProfile);
        updateButtons();
    }

    @Override
    public void onBlock() {

        // The "[Username]" placeholder in the message is replaced. Blocking runs only when the
        // user confirms; cancel has no listener.
        String alertMessage = getString(R.string.chat_contact_confirm_block);
        alertMessage = alertMessage.replace("[Username]", mFullProfile.getUsername());

        AlertDialogHelper.showDialog(getActivity(), alertMessage, getString(R.string.ok_button), getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockProfile(mFullProfile);
            }
        }, null);
    }

    @Override
    public void onUnblock() {
        // Unblocks at once, with no confirmation dialog.
        unblockProfile(mFullProfile);
    }

    @Override
    public void onReport() {
        Fragment reportFragment = ReportFragment.newInstance(mFullProfile.getUsername(), mFullProfile.getMemberId());
        // Request code 1 links the report screen back to this fragment as its target.
        reportFragment.setTargetFragment(ProfileSingleFragment.this, 1);
        pushFragmentToStack(reportFragment);
    }

    /**
     * Clears the maybe flag and posts MaybeRemovedEvent so other screens listening for it can drop
     * this member; does nothing when no maybe was sent.
     */
    private void updateMaybePage() {
        if (mFullProfile.getLink().getMaybeSent()) {
            mFullProfile.getLink().setMaybeSent(false);

            // Updating maybes
            EventBus.getDefault().post(new MaybeRemovedEvent(mFullProfile.getMemberId()));
        }
    }

    /**
     * After the server confirms the block, a pending maybe with no XMPP link is withdrawn, and in
     * every other case the subscription is dropped. The link is then marked blocked, private
     * access and expiry are cleared, the conversation is announced as removed, and the buttons are
     * refreshed. No error callback is passed.
     */
    private void blockProfile(final FullProfile profile) {
        ProfileActionsService.getInstance().blockProfile(getActivity(), profile.getMemberId(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String sessionId) {
                // publish only if there is "maybe" and sub was not send.
                XmppLinkStatus xmppLinkStatus = OasisXmppRoster.getInstance().xmppLinkStatusForJid(profile.getJid());

                if (mFullProfile.getLink().getMaybeSent() && xmppLinkStatus == XmppLinkStatus.NONE) {
                    // remove 'maybe'
                    publishMaybeRemovedEventIfNecessary();
                } else {
                    // remove subscription
                    OasisSubscriptionHandler.getInstance().unsubscribeToUser(profile.getJid());
                }

                profile.getLink().setBlocker(true);
                mFullProfile.getLink().setGivenPrivatePhotos(false);
                mFullProfile.getLink().setExpire(null);

                EventBus.getDefault().post(new ConversationRemovedEvent(mFullProfile.getUsername()));

                updateButtons();
            }
        }, null);
    }

    private void unblockProfile(final FullProfile profile) {
        ProfileActionsService.getInstance().unblockProfile(getActivity(), profile.getMemberId(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String sessionId) {
                // Clears the local blocker flag. When opened from BlockedMemberFragment, it tells
                // that list to drop the member, then refreshes the buttons.
                profile.getLink().setBlocker(false);

                if (getTargetFragment() != null && getTargetFragment() instanceof BlockedMemberFragment) {
                    ((BlockedMemberFragment) getTargetFragment()).updateListAfterUnblock(mFullProfile.getMemberId());
                }

                updateButtons();
            }
        }, null);
    }

    /**
     * Used on the block path; the flag is cleared and the event posted only when a maybe was
     * actually sent.
     */
    private void publishMaybeRemovedEventIfNecessary() {
        if (mFullProfile.getLink().getMaybeSent()) {
            mFullProfile.getLink().setMaybeSent(false);

            // Updating maybes
            EventBus.getDefault().post(new MaybeRemovedEvent(mFullProfile.getMemberId()));
        }
    }

    /**
     * Records at most one profile view per member id held in ProfileViewCache, and none when this
     * user is blocked by the member. The method is synchronized on the fragment so that two scroll
     * callbacks cannot both pass the contains check before addId.
     */
    @Override
    public synchronized void onScrollViewScroll(int scrollingState) {
        // Register a profile view once per member, unless we are blocked by them
        if (!mFullProfile.getLink().getBlockee()) {

            if (!ProfileViewCache.getInstance().contains(mMemberId)) {
                ProfileViewCache.getInstance().addId(mMemberId);
                FullProfileService.getInstance().view(getBaseActivity(), mMemberId);
            }
        }
    }

    /**
     * Reaching the bottom triggers nothing on this page.
     */
    @Override
    public void onScrollViewScrollToTheBottom() {
    }

    /**
     * Horizontal swipes are not handled on this page.
     */
    @Override
    public void onScrollViewSwipeHorizontally(OasisScrollView.SwipeDirection swipeDirection) {

    }
}
