/*
 * Runs the profile action buttons. processAction opens a chat directly for ACTION_CHAT and sends
 * every other action to ProfileActionsService. Actions outside SYNC_ACTION update the button panel
 * before the request, and a failed like is rolled back. Actions in SYNC_ACTION update it only
 * after success. The panel's new status comes from proceedStatus, which maps the current status
 * and the action to a new one and writes it to both the panel and the profile. init must give the
 * panel before any non-chat action, because those paths read mViewProfileActBtn.
 */
package com.lannorio.android.fragments.profile.utils;

import android.app.Activity;
import android.view.View;

import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.postsession.ForcedUnlimitedLikesFragment;
import com.lannorio.android.fragments.profile.ProfileCarouselFragment;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;
import com.lannorio.android.maybes.MaybesFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.ProfileActionsService;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.ProfileHelper;
import com.lannorio.android.utilities.views.ProfileActionButtonsView;
import com.lannorio.android.xmpp.OasisXmppRoster;

import java.util.HashSet;
import java.util.Set;

public class ProfileActionManager {

    /**
     * Host fragment: supplies the activity for chat, shows toasts, pushes fragments, and is
     * checked with isAdded before callback work. Its concrete type (carousel or single) also
     * changes status rules and likes refreshes.
     */
    private BaseFragment mFragment;
    private ProfileActionButtonsView mViewProfileActBtn;
    private IProfileActionListener mListener;
    /**
     * Actions whose panel update waits for a successful server reply; the static block makes
     * ACTION_ACCEPT the only member.
     */
    private static Set<String> SYNC_ACTION = new HashSet<>();

    static{
        SYNC_ACTION.add("ACTION_ACCEPT");
    }

    public ProfileActionManager(IProfileActionListener listener, BaseFragment fragment){
        mFragment = fragment;
        mListener = listener;
    }

    /**
     * Must run before processAction for any non-chat action, since mViewProfileActBtn is
     * dereferenced without a null check.
     */
    public void init(ProfileActionButtonsView actionView){
        mViewProfileActBtn = actionView;
    }

    public static boolean actionMustBeSync(String action){
        return SYNC_ACTION.contains(action);
    }

    /**
     * For a non-sync action such as ACTION_LIKE, the panel changes first and the request follows.
     * For ACTION_ACCEPT, the request goes first and the status changes in the success callback.
     */
    public void processAction(final String actionType, final FullProfile memberToAct){
        final boolean isSync      = actionMustBeSync(actionType);
        if (actionType.equals("ACTION_CHAT")){
            OasisXmppRoster.getInstance().getContactsMap();
            NavigationHelper.openChat(mFragment.getActivity(), memberToAct.getUsername());
        }else{
            // Saved before any optimistic change so a failed like can restore it.
            final int priorStatus = mViewProfileActBtn.getStatus();
            if (isSync == false){
                showAnimation(actionType, memberToAct);
            }
            // The panel's context is cast to Activity, so the panel must be attached to an
            // activity context.
            ProfileActionsService.getInstance().performActionForProfileWithCallback((Activity) mViewProfileActBtn.getContext(), actionType, memberToAct, new ProfileActionsService.ActionCallback() {
                public void showProgressOnScreen() {

                }

                @Override
                public void onActionPerformedWithResult(String action, boolean success, String message) {
                    // Results that arrive after the fragment is detached are dropped, so nothing
                    // touches a dead UI.
                    if(mFragment.isAdded()==false) return;
                    if (success) {

                        handleActions(action, memberToAct);

                        // For a sync action the status change and listener call happen here, e.g.
                        // STATUS_SHE_LIKED_YOU plus ACTION_ACCEPT becomes STATUS_SHE_IS_CONTACT
                        // only now.
                        if (isSync) {
                            showAnimation(actionType, memberToAct);
                        }
                    } else {
                        // result is failed -> show toast with message -> restore the prior status
                        if (message != null) {
                            mFragment.showToastWithMessage(message);
                        }
                        // Only an optimistic like is rolled back on failure, by restoring the
                        // panel and profile to the status held before the action; it happens only
                        // when the server gave a message.
                        if (isSync == false){
                            if (message != null){
                                if (action.equals("ACTION_LIKE") && mViewProfileActBtn.getStatus() != priorStatus) {
                                    mViewProfileActBtn.updateStatus(priorStatus, memberToAct);
                                    memberToAct.setActionStatus(priorStatus);
                                }
                            }
                        }
                    }
                }

                // The third argument is the negation of has10limitedlikes.
                public void onLimitedLikes(final boolean overfreelikes, final boolean haslimitedlikes, final boolean has10limitedlikes){
                    mFragment.pushFragmentToStack(ForcedUnlimitedLikesFragment.newInstance(overfreelikes, haslimitedlikes, !has10limitedlikes));
                }
            });
        }

    }

    /**
     * Transition table keyed on the panel's current status; -1 means no change. For example,
     * STATUS_SHE_LIKED_YOU with ACTION_MAYBE becomes STATUS_SHE_LIKED_YOU_AND_YOU_SAID_MAYBE.
     * Blocked and contact statuses never change, and a status not listed keeps its value.
     */
    private void proceedStatus(String actionType, FullProfile memberToAct){
        final int currentStatus = mViewProfileActBtn.getStatus();
        int     newStatus  = -1;

        if (currentStatus == FullProfile.STATUS_YOU_BLOCKED_HER || currentStatus == FullProfile.STATUS_SHE_IS_CONTACT ) newStatus = -1;
        else if (currentStatus == FullProfile.STATUS_YOU_LIKED_HER) newStatus = (actionType.equals("ACTION_CANCEL_LIKE") ? FullProfile.STATUS_NEW_PROFILE : -1);
        else if (currentStatus == FullProfile.STATUS_YOU_ARE_NOT_INTERESTED_IN_HER) newStatus = (actionType.equals("ACTION_CHANGE_MIND") ? ((mFragment != null) && (mFragment instanceof ProfileCarouselFragment) && (ProfileHelper.isLikeReceived(((ProfileCarouselFragment) mFragment).getPath())) && (memberToAct.isDisabled() || memberToAct.isHidden() ) ? FullProfile.STATUS_SHE_LIKED_YOU : FullProfile.STATUS_NEW_PROFILE) : -1);
        else if (currentStatus == FullProfile.STATUS_YOU_SAID_MAYBE) newStatus = (actionType.equals("ACTION_LIKE") ? FullProfile.STATUS_YOU_LIKED_HER : (actionType.equals("ACTION_NOT_INTERESTED") ? FullProfile.STATUS_YOU_ARE_NOT_INTERESTED_IN_HER : -1));
        else if (currentStatus == FullProfile.STATUS_SHE_LIKED_YOU_AND_YOU_SAID_MAYBE) newStatus = (actionType.equals("ACTION_LIKE") ? -1 : (actionType.equals("ACTION_NOT_INTERESTED") ? FullProfile.STATUS_YOU_ARE_NOT_INTERESTED_IN_HER : (actionType.equals("ACTION_REJECT") ? FullProfile.STATUS_YOU_REJECTED_HER : -1)));
        else if (currentStatus == FullProfile.STATUS_SHE_LIKED_YOU) newStatus = (actionType.equals("ACTION_LIKE") ? -1 : (actionType.equals("ACTION_NOT_INTERESTED") ? FullProfile.STATUS_YOU_ARE_NOT_INTERESTED_IN_HER : (actionType.equals("ACTION_REJECT") ? FullProfile.STATUS_YOU_REJECTED_HER : (actionType.equals("ACTION_MAYBE") ? FullProfile.STATUS_SHE_LIKED_YOU_AND_YOU_SAID_MAYBE : (actionType.equals("ACTION_ACCEPT") ? FullProfile.STATUS_SHE_IS_CONTACT : -1)))));
        else if (currentStatus == FullProfile.STATUS_NEW_PROFILE || currentStatus == FullProfile.STATUS_YOU_REJECTED_HER) newStatus = (actionType.equals("ACTION_LIKE") ? FullProfile.STATUS_YOU_LIKED_HER : (actionType.equals("ACTION_NOT_INTERESTED") ? FullProfile.STATUS_YOU_ARE_NOT_INTERESTED_IN_HER : (actionType.equals("ACTION_MAYBE") ? FullProfile.STATUS_YOU_SAID_MAYBE : -1)));

        // Panel and profile get the same value so later reads of either agree.
        if (newStatus != -1) {
            mViewProfileActBtn.updateStatus(newStatus, memberToAct);
            memberToAct.setActionStatus(newStatus);// sync
        }

        // Runs even when the status did not change.
        if (mFragment instanceof ProfileSingleFragment) {
            ((ProfileSingleFragment) mFragment).updateLikesInfo();
        }
    }

    /**
     * Applies the status change, then tells the listener through one of the branches below. Every
     * branch calls onAnimFinished when a listener is set.
     */
    private void showAnimation(String actionType, FullProfile memberToAct){
        final boolean isSync      = actionMustBeSync(actionType);
        //set status
        proceedStatus(actionType, memberToAct);

        if (actionType.equals("ACTION_NOT_INTERESTED")){
            // The flag is false only when the host's target fragment is a MaybesFragment.
            updateStatus(memberToAct, isSync, mFragment.getTargetFragment() == null || !(mFragment.getTargetFragment() instanceof MaybesFragment));
        }else if (actionType.equals("ACTION_MAYBE")){
            updateStatus(memberToAct, isSync, true);
        }else if (actionType.equals("ACTION_LIKE")){
            updateStatus(memberToAct, isSync, true);
        }else if (actionType.equals("ACTION_CHANGE_MIND")){

            if (mListener != null) mListener.onAnimFinished(false);

        }else if (actionType.equals("ACTION_CANCEL_LIKE")){

            if (mListener != null) mListener.onAnimFinished(false);

        }else if (actionType.equals("ACTION_ACCEPT")){

            if (mListener != null) mListener.onAnimFinished(false);

        }else if (actionType.equals("ACTION_REJECT")){
            updateStatus(memberToAct, isSync, true);
        }else{
            // An action with no branch repaints the panel from the profile's stored status and
            // reports true.
            populateActionPanelWithProfileInfo(memberToAct);
            if (mListener != null) mListener.onAnimFinished(true);

        }
    }
    // called after api call is success
    private void handleActions(String actionType, MiniProfile memberToAct){
        if (mListener != null) mListener.callbackWithSuccess(actionType, memberToAct);
    }

    /**
     * The panel is hidden only for an active member (neither disabled nor hidden) whose link is a
     * blockee or who is contact-restricted. Otherwise it is repainted from the profile.
     */
    public void populateActionPanelWithProfileInfo(FullProfile member){
        boolean hidePanel = false;
        if(( !member.isDisabled() && !member.isHidden()) && (member.getLink().getBlockee() || member.contactRestricted()))
            hidePanel = true;

        if (hidePanel){
            mViewProfileActBtn.setVisibility(View.GONE);
        }else{
            refreshBottomActionBar(member);
        }
    }

    /**
     * For a sync action the panel is repainted from the profile after proceedStatus has stored the
     * new status. In every case the listener receives isAnim.
     */
    private void updateStatus(FullProfile memberToAct, boolean isSync, boolean isAnim) {
        if (isSync) {
            populateActionPanelWithProfileInfo(memberToAct);
        }
        if (mListener != null) mListener.onAnimFinished(isAnim);
    }

    /**
     * Uses member.getStatus() rather than the panel's own status; a null member leaves the panel
     * untouched.
     */
    private void refreshBottomActionBar(FullProfile member){
        if(member==null) return;
        final int status = member.getStatus();
        mViewProfileActBtn.updateStatus(status, member);

        if (mFragment instanceof ProfileSingleFragment){
            ((ProfileSingleFragment) mFragment).updateLikesInfo();
        }
    }

    /**
     * Callbacks to the screen that owns the buttons: one after server success, one after each
     * status change.
     */
    public interface IProfileActionListener {
        public void callbackWithSuccess(String actionDid, MiniProfile memberToAct);
        public void onAnimFinished(boolean isAnimFinished);
    }
}
