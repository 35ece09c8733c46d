/*
 * Runs the user's actions on another member's profile and reports each outcome through
 * ActionCallback. The actions are like, maybe, not interested, changed mind and unblock, plus the
 * XMPP subscription actions cancel-like, accept and reject. performActionForProfileWithCallback is
 * the single entry point. It drops the member from MaybesStore, then either calls one of the
 * private perform methods or calls OasisSubscriptionHandler directly. The perform methods enqueue
 * REST requests through VolleyClient and turn the server reply into a result and an optional
 * message. Every request is tagged with this instance, so cancelRequests stops all of them at
 * once.
 */
package com.lannorio.android.services;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.Action;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.IncompleteProgress;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.services.stores.MaybesStore;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

public class ProfileActionsService {
    private static final String TAG = ProfileActionsService.class.getSimpleName();

    /**
     * Action names passed in as the action argument and echoed back in ActionCallback results;
     * LIKE, MAYBE, NOT_INTERESTED, CHANGE_MIND, UNBLOCK, CANCEL_LIKE, ACCEPT and REJECT are the
     * ones given their own branch in performActionForProfileWithCallback.
     */
    public static final String ACTION_LIKE = "ACTION_LIKE";
    public static final String ACTION_MAYBE = "ACTION_MAYBE";
    public static final String ACTION_NOT_INTERESTED = "ACTION_NOT_INTERESTED";
    public static final String ACTION_CHANGE_MIND = "ACTION_CHANGE_MIND";
    public static final String ACTION_UNBLOCK = "ACTION_UNBLOCK";
    public static final String ACTION_CHAT = "ACTION_CHAT";
    public static final String ACTION_CANCEL_LIKE = "ACTION_CANCEL_LIKE";
    public static final String ACTION_ACCEPT = "ACTION_ACCEPT";
    public static final String ACTION_REJECT = "ACTION_REJECT";
    public static final String ACTION_GIVE_PRIVATE = "ACTION_GIVE_PRIVATE";


    /**
     * Lazily created shared instance; getInstance builds it on the first call and returns the same
     * object afterwards.
     */
    private static ProfileActionsService sProfileActionsService;

    /**
     * Application context taken at construction, used to look up string resources and to start a
     * manual XMPP reconnect.
     */
    private Context mContext;

    private ProfileActionsService() {
        mContext = OasisApplication.getAppContext();
    }

    public static ProfileActionsService getInstance() {
        if (sProfileActionsService == null) {
            sProfileActionsService = new ProfileActionsService();
        }
        return sProfileActionsService;
    }

    /**
     * Returns a text only when the roster link status for the profile's JID is RECEIVED, and null
     * for every other status. A gender type id of 1 selects profile_message_shelikeyou and any
     * other value selects profile_message_helikeyou.
     */
    public String generateLikedInfoForProfile(FullProfile profile){
        // A missing JID is only logged with the username and member id; the roster lookup below
        // still runs with a null JID.
        if(profile.getJid() == null){
            Log.e(TAG,profile.getUsername()+":"+profile. getMemberId());
        }
        XmppLinkStatus xmppLinkStatus = OasisXmppRoster.getInstance().xmppLinkStatusForJid(profile.getJid());
        String info = null;
        switch (xmppLinkStatus) {
            case RECEIVED:
                info = mContext.getString(profile.getGenderTypeId() == 1? R.string.profile_message_shelikeyou: R.string.profile_message_helikeyou);
                break;
        }
        return info;
    }

    /**
     * Dispatches by comparing action with the constants. The callback may be null, and then
     * outcomes are dropped. REST-backed actions report later from their response callbacks, while
     * subscription actions report before this method returns.
     */
    public void performActionForProfileWithCallback(Activity activity, String action, MiniProfile profile, ActionCallback callback) {
        // Every action other than a maybe clears the member from the pending maybes before the
        // action is attempted, so the entry is gone even if the action later fails.
        if (!action.equals(ACTION_MAYBE)) {
            MaybesStore.get().remove(profile.getMemberId());
        }

        if(ACTION_LIKE.equals(action)){
            performLikeAction(activity, profile, callback);
        } else if(ACTION_MAYBE.equals(action)) {
            performMaybeAction(activity, profile, callback);
        } else if(ACTION_NOT_INTERESTED.equals(action)){
            performNotInterestedAction(activity, profile, callback);
        } else if(ACTION_CHANGE_MIND.equals(action)){
            performChangeMindAction(activity, profile, callback);
        } else if(ACTION_UNBLOCK.equals(action)){
            performUnblcokAction(activity, profile, callback);
        } else {
            // message is only assigned when a subscription call throws, so the finally block
            // reports success otherwise.
            String message = "";
            // Any action not matched above, such as ACTION_CHAT or ACTION_GIVE_PRIVATE, reaches
            // this block without a subscription call and is reported as succeeded.
            try {
                if(ACTION_CANCEL_LIKE.equals(action)){
                    OasisSubscriptionHandler.getInstance().cancelSubscriptionToUser(profile.getJid());
                } else if(ACTION_ACCEPT.equals(action)){
                    OasisSubscriptionHandler.getInstance().acceptSubscriptionFromUser(profile.getJid(),profile.getUsername());
                } else if(ACTION_REJECT.equals(action)){
                    OasisSubscriptionHandler.getInstance().rejectSubscriptionFromUser(profile.getJid());
                }
            } catch (IllegalStateException | SmackException.NotConnectedException e){
                e.printStackTrace();
                // A disconnect becomes a failure result carrying the contacts_disconnected text,
                // because the non-empty message makes isEmpty return false below.
                message = mContext.getString(R.string.contacts_disconnected);
            } finally {
                if(callback != null) {
                    callback.onActionPerformedWithResult(action, TextUtils.isEmpty(message), message);
                }
            }
        }
    }

    /**
     * Checks that XMPP is ready, then asks the server through checkSubscription whether contact is
     * allowed. Only after that does it send the XMPP subscription, using the token from the reply.
     */
    private void performLikeAction(Activity activity, final MiniProfile profile, final ActionCallback callback) {
        XMPPConnection connection = OasisSubscriptionHandler.getInstance().getXMPPConnection();
        // The roster, the connection and its authentication must all be in place. Otherwise a
        // reconnect is started and failure is reported at once, without contacting the server.
        if (OasisXmppRoster.getInstance().getRoster() == null
                || !connection.isConnected()
                || !connection.isAuthenticated()) {
            OasisXmppManager.getInstance().tryToConnectManually(mContext);
            if (callback != null) {
                callback.onActionPerformedWithResult(ACTION_LIKE, false, mContext.getString(R.string.contacts_disconnected));
            }
            return;
        }

        checkSubscription(activity, profile.getUsername(), new OasisSuccessResponseCallback<Action>() {
            @Override
            public void onSuccessResponse(Action otherData) {
                boolean isLikeSucceed;
                String message = null;
                // When the like is allowed, the profile's link object is updated in place, so the
                // caller's profile shows the like without a refetch.
                if (otherData.isAllowContact()) {
                    isLikeSucceed = true;
                    String token = otherData.getToken();
                    OasisSubscriptionHandler.getInstance().subscribeToUser(profile.getJid(), profile.getUsername(),token);
                    // Private photos count as given only when the server says so and the current
                    // member actually has private photos.
                    if (otherData.isGivePrivatePhotos() && OasisSession.getCurrentSession().getCurrentMember().getHasPrivatePhotos()) {
                        profile.getLink().setGivenPrivatePhotos(true);
                    }
                    // An empty expire string leaves the link's existing expiry unchanged.
                    if (!otherData.getExpire().isEmpty()) {
                        profile.getLink().setExpire(otherData.getExpire());
                    }

                    // A successful like always clears the link's nothanks flag.
                    profile.getLink().setNothanks(false);
                } else {
                    isLikeSucceed = false;
                    // With no callback, the refusal code is not inspected at all.
                    if (callback != null) {
                        String code = otherData.getCode();
                        // An incomplete profile is reported only through onLimitedLikes. The
                        // return skips the usual result callback, so the caller receives one of
                        // the two calls, not both.
                        if (code.equals("incompleteProfile")) {
                            IncompleteProgress incompleteProgress = otherData.getIncompleteProgress();
                            callback.onLimitedLikes(incompleteProgress.getProfileIncomplete(),
                                    incompleteProgress.getUnverified(),
                                    incompleteProgress.getHasImage());
                            return;
                        }
                        // Codes not listed here leave message null, so the caller gets a failure
                        // without text.
                        switch (code) {
                            case "sentAlready":
                                message = mContext.getString(R.string.action_response_like_already_sent);
                                break;
                            case "underReview":
                                message = mContext.getString(R.string.action_response_under_review);
                                break;
                            case "blocked":
                                message = mContext.getString(R.string.action_response_blocked);
                                break;
                            case "hidden":
                                // The hidden-response text has every "[/][/]" sequence removed.
                                message = mContext.getString(R.string.action_response_hidden).replace("[/][/]", "");
                        }
                    }
                }
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_LIKE, isLikeSucceed, message);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                // Network or server errors give a failure with a null message.
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_LIKE, false, null);
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    private void performMaybeAction(Activity activity, MiniProfile profile, final ActionCallback callback) {
        sendMaybe(activity, profile.getUsername(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String otherData) {
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_MAYBE, true, null);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (callback != null) {
                    // The error message is compared literally with sentAlready; any other error
                    // gives a failure without text.
                    if (error.getMessage().equals("sentAlready")) {
                        callback.onActionPerformedWithResult(ACTION_MAYBE, false, mContext.getString(R.string.action_response_maybe_already_sent));
                    } else {
                        callback.onActionPerformedWithResult(ACTION_MAYBE, false, null);
                    }
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    private void performNotInterestedAction(Activity activity, final MiniProfile profile, final ActionCallback callback) {
        sendNotInterested(activity, profile.getUsername(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String otherData) {
                // On success the member is removed from LikeReceiveStore by JID before the
                // callback runs, so that store no longer holds them when the caller reacts.
                LikeReceiveStore.getInstance().removeJid(profile.getJid());
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_NOT_INTERESTED, true, null);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_NOT_INTERESTED, false, null);
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });

    }

    /**
     * The server's reply body is ignored; the caller gets only success, or failure without text.
     */
    private void performChangeMindAction(Activity activity, final MiniProfile profile, final ActionCallback callback) {
        sendChangeMind(activity, profile.getUsername(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String otherData) {
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_CHANGE_MIND, true, null);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_CHANGE_MIND, false, null);
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });

    }

    /**
     * A failed unblock is reported to the ActionCallback as a failure with no message.
     */
    private void performUnblcokAction(Activity activity, final MiniProfile profile, final ActionCallback callback) {
        // Unblocking is keyed by member id rather than username, because unblockProfile builds its
        // path from the id.
        unblockProfile(activity, profile.getMemberId(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String otherData) {
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_UNBLOCK, true, null);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (callback != null) {
                    callback.onActionPerformedWithResult(ACTION_UNBLOCK, false, null);
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    /**
     * Sends GET /actions/subscribe with the username as a query parameter built by WebServiceUtils
     * and parses the reply into an Action. Its allow flag, token, code, expire and
     * incomplete-progress fields drive performLikeAction.
     */
    public void checkSubscription(Activity activity,String username,
                                  OasisSuccessResponseCallback<Action> successCallback,
                                  OasisErrorResponseCallback errorResponseCallback){
        Map<String, String> params = new HashMap<>();
        params.put("username",username);
        VolleyClient volley = VolleyClient.getInstance();
        volley.enqueueRequestWithTag(this,volley.createGsonObjectRequest(activity, Request.Method.GET,
                "/actions/subscribe" + WebServiceUtils.generateUrlParametersFromMap(params),
                null, Action.class, null, successCallback, errorResponseCallback));
    }
    /**
     * Posts to /actions/sendmaybe/ followed by the URL-encoded username, with no body.
     */
    public void sendMaybe(Activity activity,String username,
                          OasisSuccessResponseCallback<String> successCallback,
                          OasisErrorResponseCallback errorResponseCallback){
        try {
            // URLEncoder applies form encoding, so a space becomes "+" and reserved characters
            // become percent escapes. Every Java platform must support UTF-8, so the catch is not
            // expected to run; if it did, nothing would be enqueued and neither callback would
            // fire.
            String encodedUserName = URLEncoder.encode(username,"UTF-8");
            VolleyClient volley = VolleyClient.getInstance();
            volley.enqueueRequestWithTag(this,volley.createGsonObjectRequest(activity, Request.Method.POST,
                "/actions/sendmaybe/" + encodedUserName,
                null, successCallback, errorResponseCallback));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as sendMaybe, posting to /actions/notinterested/ with the encoded
     * username.
     */
    public void sendNotInterested(Activity activity,String username,
                                  OasisSuccessResponseCallback<String> successCallback,
                                  OasisErrorResponseCallback errorResponseCallback){
        try {
            String encodedUserName = URLEncoder.encode(username,"UTF-8");
            VolleyClient volley = VolleyClient.getInstance();
            volley.enqueueRequestWithTag(this,volley.createGsonObjectRequest(activity, Request.Method.POST,
                "/actions/notinterested/" + encodedUserName,
                null, successCallback, errorResponseCallback));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as sendMaybe, posting to /actions/changedmind/ with the encoded username.
     */
    public void sendChangeMind(Activity activity,String username,
                               OasisSuccessResponseCallback<String> successCallback,
                               OasisErrorResponseCallback errorResponseCallback){
        try {
            String encodedUserName = URLEncoder.encode(username,"UTF-8");
            VolleyClient volley = VolleyClient.getInstance();
            volley.enqueueRequestWithTag(this,volley.createGsonObjectRequest(activity, Request.Method.POST,
                "/actions/changedmind/" + encodedUserName,
                null, successCallback, errorResponseCallback));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Block and unblock share the path /member/<memberId>/profile/block and differ only in method:
     * POST blocks and DELETE unblocks. The member id is inserted as given, without encoding.
     */
    public void blockProfile(Activity activity,String memberId,
                             OasisSuccessResponseCallback<String> successCallback,
                             OasisErrorResponseCallback errorResponseCallback){
        VolleyClient volley = VolleyClient.getInstance();
        volley.enqueueRequestWithTag(this,volley.createGsonObjectRequest(activity, Request.Method.POST,
                "/member/" + memberId + "/profile/block",
                null, successCallback, errorResponseCallback));
    }
    public void unblockProfile(Activity activity,String memberId,
                               OasisSuccessResponseCallback<String> successCallback,
                               OasisErrorResponseCallback errorResponseCallback){
        VolleyClient volley = VolleyClient.getInstance();
        volley.enqueueRequestWithTag(this,volley.createGsonObjectRequest(activity, Request.Method.DELETE,
                "/member/" + memberId + "/profile/block",
                null, successCallback, errorResponseCallback));
    }

    /**
     * Cancels all requests enqueued by this service.
     */
    public void cancelRequests(){
        Log.d(TAG, "cancelRequests() called");
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }


    /**
     * Receives action outcomes. result is true on success, and errorMessage, when set, is a string
     * resource text. In the shown code onLimitedLikes is called only for the incompleteProfile
     * refusal of a like.
     */
    public interface ActionCallback {
        void onActionPerformedWithResult(String action, boolean result, String errorMessage);
        void onLimitedLikes(boolean profileIncomplete,boolean unverified,boolean hasImage);
        void showProgressOnScreen();
    }
}
