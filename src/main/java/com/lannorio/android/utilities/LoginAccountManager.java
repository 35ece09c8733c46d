/*
 * Runs login as a chain of asynchronous steps in which each step's callback starts the next: a
 * session POST, location sharing, a feature-availability update, push registration, a
 * nearby-matches fetch, a profile prefetch and an offline-alert request. The chain ends with a
 * poll that waits for the chat roster before it opens MatchesActivity. Callers get an instance,
 * set the optional jid, member id, username and alert code, then call start; those values are read
 * only at the end, when they become intent extras. Every step shares mActivity, which is cleared
 * after the matches screen launches, so later callbacks on the same instance do nothing.
 */
package com.lannorio.android.utilities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.mw.common.UserGender;
import com.mw.io.MwShared;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.member.Session;
import com.lannorio.android.models.member.SessionRequest;
import com.lannorio.android.services.AlertService;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.systemservices.RegistrationIntentService;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common functions of login process.
 */
public class LoginAccountManager {
    private static final String TAG = LoginAccountManager.class
        .getSimpleName();

    /**
     * Intent extra key that carries the skipVerification flag given to start on to
     * MatchesActivity.
     */
    private static final String EXTRA_SKIP_VERIFY = 
        "com.lannorio.android.EXTRA_SKIP_VERIFY";

    /**
     * Serves as the context for every service call and as the source of the final startActivity;
     * loginApp sets it to null after it launches the matches screen.
     */
    private AppCompatActivity mActivity;

    private String mJid;
    private String mMemberId;
    private String username;
    private String alertCode;
    /**
     * Kept from start so loginApp can forward it; the session request is built from the same
     * value.
     */
    private boolean mSkipVerification;

    private LoginListener mListener;

    /**
     * Counts how many times the roster poll in startMatches has rescheduled itself. Nothing resets
     * it, so a second startMatches on the same instance continues from the earlier count.
     */
    private int mLoginTimes = 0;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds this object;
     * removeCallbacksAndMessages(null) clears every pending post on it.
     */
    private Handler mHandler = new Handler();
    /**
     * The current roster-poll runnable; non-null means a poll may still be pending, and loginApp
     * sets it back to null.
     */
    private Runnable mRunnable;

    private LoginAccountManager(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * Returns a new object on each call, so the retry counter, handler and settings belong to a
     * single login attempt.
     */
    public static LoginAccountManager getInstance(AppCompatActivity activity) {
        return new LoginAccountManager(activity);
    }

    /**
     * Replaces the activity used by later steps; unlike the other setters it returns nothing, so
     * it cannot be chained.
     */
    public void setActivity(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * This setter and the three after it store values that only loginApp reads, adding each one as
     * an extra if it is non-null; they return this so calls can be chained before start.
     */
    public LoginAccountManager setJid(String jid) {
        mJid = jid;
        return this;
    }

    public LoginAccountManager setMemberId(String memberId) {
        mMemberId = memberId;
        return this;
    }

    /**
     * The value is stored as passed, with no case change here, and is forwarded under the
     * "username" extra.
     */
    public LoginAccountManager setLowercaseUsername(String lowercaseUsername) {
        username = lowercaseUsername;
        return this;
    }

    public LoginAccountManager setAlertCode(String alertCode) {
        this.alertCode = alertCode;
        return this;
    }

    /**
     * Start the login process.
     *
     *  1. POST session
     *  2. enable location
     *  3. android release
     *  4. register GCM
     *  5. GET nearby-matches
     *  6. prefetch the matches
     *  7. GET member offline alerts
     */
    public void start(boolean skipVerification) {
        // Only step one is called directly; each later step starts from the previous step's
        // callback, so this returns long before login finishes.
        session(skipVerification);
    }

    /**
     * Step 1: POST session
     */
    private void session(boolean skipVerification) {
        // Each step records its own name through CrashlyticsUtils.crashLog before it does any
        // work.
        CrashlyticsUtils.crashLog("LoginAccountManager.session()");

        // Stored for loginApp, which passes it on to MatchesActivity.
        mSkipVerification = skipVerification;
        /**
         * 1. Create or extend the session.
         */
        MemberService.get()
                .postSession(
                        mActivity,
                        SessionRequest.getParams(skipVerification),
                        new OasisSuccessResponseCallback<Session>() {
                            @Override
                            public void onSuccessResponse(Session session) {
                                // A session with no response code is dropped with no signal:
                                // neither the success chain, any navigation nor onFailed runs, so
                                // login stops here.
                                if (TextUtils.isEmpty(session
                                        .getResponseCode())) {
                                    return;
                                }
                                // On success the member parsed from the session becomes the
                                // current member, and the static OasisApplication.memberId is
                                // refreshed from the session that now holds that member.
                                if (session.isSuccess()) {
                                    CrashlyticsUtils.crashLog(
                                            "Session member ID",
                                            session.getMemberId() == null ? "" : session
                                                    .getMemberId());

                                    Member member = Member
                                            .parseMemberFromJson(session);
                                    OasisSession
                                            .getCurrentSession()
                                            .setCurrentMember(member);
                                    OasisApplication.memberId = OasisSession.getCurrentSession().getMemberId();
                                    // Load active packs(Package
                                    // purchased with the member)
                                    if (session.getProducts().length != 0) {
                                        // Called only for a non-empty products array; with an
                                        // empty one this step leaves the session's packs
                                        // untouched.
                                        OasisSession
                                                .getCurrentSession()
                                                .loadActivePacks(
                                                        session.getProducts());
                                    }
                                    // Facebook login
                                    if (member.getLoginTypeId() == 3) {
                                        OasisSession
                                                .getCurrentSession()
                                                .setLoggedInWithFB(true);
                                    }
                                    // The share-location flag is stored in default preferences
                                    // with the member's username as its key, and it defaults to
                                    // true when that username has no entry yet.
                                    SharedPreferences sp = PreferenceManager
                                            .getDefaultSharedPreferences(OasisApplication
                                                    .getAppContext());

                                    OasisSession
                                            .getCurrentSession()
                                            .setShareLocationFlag(
                                                    sp.getBoolean(
                                                            OasisSession.getCurrentSession()
                                                                    .getCurrentMember()
                                                                    .getUsername(),
                                                            true));

                                    // The login counter lasts across launches: a stored 4 becomes
                                    // 5, which is set on the session and written back with apply,
                                    // so the disk write is asynchronous.
                                    int loginTimes = sp.getInt(
                                            "oasis_login_times",
                                            0);
                                    OasisSession.getCurrentSession()
                                            .setNumberOfLogin(++loginTimes);
                                    sp.edit()
                                            .putInt("oasis_login_times",
                                                    loginTimes).apply();

                                    /**
                                     * 2. Enable location
                                     */
                                    enableLocation();

                                    // connect the user to the Chat
                                    // server straight away
                                    OasisXmppManager.getInstance()
                                                    .connect();

                                    // The action label follows the same login type check as the
                                    // flag set above: type 3 gives the first label and any other
                                    // type the second.
                                    OasisApplication
                                            .trackAction(
                                                    "Alerts",
                                                    member.getLoginTypeId() == 3 ? "auto_login_facebook"
                                                            : "auto_login_normal",
                                                    "auto login using stored token");
                                    // Starts in parallel with the location chain rather than after
                                    // it; its result never affects whether the matches screen
                                    // opens.
                                    getMe();
                                } else {
                                    // The first condition that holds, in this order, wins, and
                                    // each branch hands off to NavigationHelper and ends the
                                    // chain. If none of the four holds, nothing happens and
                                    // onFailed is not called.
                                    if (session.needsResetPassword()) {
                                        // needs to reset the
                                        // password
                                        NavigationHelper
                                                .onForcedPasswordResetRequired(mActivity);
                                    } else if (session
                                            .requiresVerification()) {
                                        // needs to verify their
                                        // account via email
                                        NavigationHelper
                                                .onForcedEmailVerificationRequired(
                                                        mActivity,
                                                        session);
                                    } else if (session
                                            .needsConfirmEmail()) {
                                        NavigationHelper
                                                .onForcedEmailConfirmRequired(
                                                        mActivity,
                                                        session);
                                    } else if (session
                                            .requiresActivation()) {
                                        // needs to re-activate
                                        // the account
                                        NavigationHelper
                                                .onReactivateRequired(
                                                        mActivity,
                                                        session);
                                    }
                                }
                            }
                        },
                        new OasisErrorResponseCallback() {
                            @Override
                            public void onErrorResponse(
                                    OasisErrorResponse errorResponse) {
                                // An error response to the session request ends the chain through
                                // onFailed; every error callback in this class returns false from
                                // hasMyOwnPopUp.
                                onFailed();
                            }

                            @Override
                            public boolean hasMyOwnPopUp() {
                                return false;
                            }
                        });
    }
    
    /**
     * Step 2: enable the location
     */
    private void enableLocation() {
        CrashlyticsUtils.crashLog("LoginAccountManager.enableLocation()");

        // A null location skips the share request but still moves on to androidRelease, so a
        // missing fix never stops the chain here.
        new GooglePlayServiceLocationHelper(
                mActivity,
                new GooglePlayServiceLocationHelper.OasisGooglePlayServiceLocationCallback() {

                    @Override
                    public void didFetchLocationFromGooglePlayService(Location currLocation) {
                        if (currLocation != null) {
                            // Stored statically so getMatches and prefetchMatches can later decide
                            // whether to send coordinates.
                            OasisApplication.currLocation = currLocation;
                            // Get newest location from GooglePlay
                            // service
                            Map<String, String> params = new HashMap<String, String>();
                            // Coordinates are sent as decimal strings, for example 1.3521 becomes
                            // "1.3521"; shareLocation gets no callbacks, so its outcome does not
                            // affect the chain.
                            params.put("latitude",
                                    Double.toString(currLocation.getLatitude()));
                            params.put("longitude",
                                    Double.toString(currLocation.getLongitude()));
                            MemberService.get().shareLocation(mActivity, params);
                        }
                        androidRelease();
                    }
                });
    }

    /**
     * Step 3: android release
     */
    private void androidRelease() {
        CrashlyticsUtils.crashLog("LoginAccountManager.androidRelease()");

        // get release information of functions in app
        FunctionReleaseSwitchManager.updateFunctionAvailability(mActivity,
                new FunctionReleaseSwitchManager.FunctionReleaseSwitchListener() {
                    // Success continues to registerGcm, and failure ends the chain.
                    @Override
                    public void onSuccessful() {
                        registerGcm();
                    }

                    @Override
                    public void onFailed() {
                        // Qualified with the outer instance because a bare onFailed() here would
                        // call this listener's own method and recurse into itself.
                        LoginAccountManager.this.onFailed();
                    }
                });
    }

    /**
     * Step 4: register GCM
     */
    private void registerGcm() {
        CrashlyticsUtils.crashLog("LoginAccountManager.registerGcm()");

        // Without Play Services GCM registration is skipped, but the chain still moves on to the
        // matches.
        if (GooglePlayServiceLocationHelper.servicesConnected(mActivity)) {
            // The stored registration id goes to RegistrationIntentService in an extra; the
            // service runs on its own, and getMatches is called without waiting for it.
            String regId = GcmUtils.getRegistrationId();
            Intent gcmIntent = new Intent(
                    OasisApplication.ApplicationContext,
                    RegistrationIntentService.class);
            gcmIntent.putExtra("EXTRA.REG_ID.OASIS", regId);
            OasisApplication.getAppContext().startService(gcmIntent);
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }
        getMatches();
    }

    /**
     * Step 5: GET nearby-matches
     */
    private void getMatches() {
        CrashlyticsUtils.crashLog("LoginAccountManager.getMatches()");

        // get nearby matches
        Map<String, Object> params = null;
        // With no stored location params stays null and the request carries no coordinates; unlike
        // enableLocation, the values are put in as Double objects, not strings.
        if (OasisApplication.currLocation != null) {
            params = new HashMap<String, Object>();
            params.put("latitude",
                    OasisApplication.currLocation.getLatitude());
            params.put("longitude",
                    OasisApplication.currLocation.getLongitude());
        }

        MemberService.get().fetchMemberIdList(mActivity, "/nearby-matches", params,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> memberIds) {
                        // An empty id list skips the prefetch and goes straight to getNearBy;
                        // otherwise the ids are stored in MatchesStore before their profiles are
                        // fetched.
                        if (memberIds.isEmpty()) {
                            getNearBy();
                        } else {
                            MatchesStore.get().setMemberIds(memberIds);
                            prefetchMatches(memberIds);
                        }
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(
                            OasisErrorResponse errorResponse) {
                        onFailed();
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });
    }

    /**
     * Step 6: Prefetch the matches
     */
    private void prefetchMatches(List<String> memberIds) {
        CrashlyticsUtils.crashLog("LoginAccountManager.prefetchMatches()");

        // This callback does not read the fetched profiles; it only chooses the next step.
        MemberService.get().fetchFullProfiles(mActivity, memberIds, 0,
                new OasisSuccessResponseCallback<List<FullProfile>>() {
                    @Override
                    public void onSuccessResponse(List<FullProfile> members) {
                        // With no location the offline-alert step is skipped and startMatches runs
                        // directly; with a location getNearBy runs first and then calls
                        // startMatches.
                        if (OasisApplication.currLocation == null) {
                            startMatches();
                        } else {
                            getNearBy();
                        }
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(
                            OasisErrorResponse errorResponse) {
                        onFailed();
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });
    }

    /**
     * Step 7: GET member offline alerts
     */
    private void getNearBy() {
        CrashlyticsUtils.crashLog("LoginAccountManager.getNearBy()");

        // Get offline alerts
        AlertService alertService = AlertService.get();
        // Called without a callback, so startMatches follows at once instead of waiting for the
        // alerts.
        alertService.askForOfflineAlerts(mActivity);
        startMatches();
    }
    
    /**
     * Reports failure only while both the activity and a listener are present; once loginApp has
     * nulled the activity, later failures are dropped.
     */
    private void onFailed() {
        if (mActivity != null && mListener != null) {
            mListener.onFailed();
        }
    }

    /**
     * Start Matches activity once the chat roster is loaded, checking
     * again every second for up to 30 times.
     */
    private void startMatches() {
        // A null activity means loginApp has already run or no activity was set, and no poll is
        // scheduled then.
        if (mActivity == null) {
            return;
        }
        // Clears any earlier poll before a new one starts, so two runnables never advance the
        // shared counter at once; this drops every pending message on this handler, not only that
        // runnable.
        if (mRunnable != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        CrashlyticsUtils.crashLog("LoginAccountManager.startMatches()");

        // Each tick checks the roster. Ticks that see counts 0 through 29 reschedule and increment
        // the counter, and the tick that sees 30 calls loginApp, so the roster is checked at most
        // 31 times.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                CrashlyticsUtils.crashLog("Login time: " + mLoginTimes);
                if (OasisXmppRoster.getInstance().isLoaded()) {
                    loginApp();
                } else {
                    if (mLoginTimes < 30) {
                        Log.e(TAG, "mLoginTimes increments to " + mLoginTimes);
                        mLoginTimes++;
                        // Polls about once a second, so the wait lasts up to about 30 seconds. If
                        // the roster still has not loaded, the matches screen opens anyway.
                        mHandler.postDelayed(this, 1000);
                    } else {
                        loginApp();
                    }
                }
            }
        };

        // The first check is posted with no delay, so a roster that has already loaded opens the
        // screen on the next handler turn.
        mHandler.post(mRunnable);
    }

    /**
     * Shares the member's profile data with the MobileWalla SDK.
     */
    private void getMe() {
        // Fetches the full profile by the session's member id, so it must run after session has
        // called setCurrentMember.
        FullProfileService.getInstance().fetchFullProfileById(
                mActivity,
                OasisSession.getCurrentSession().getMemberId(),
                new OasisSuccessResponseCallback<FullProfile>() {
                    @Override
                    public void onSuccessResponse(
                            final FullProfile fullProfile) {
                        // A new background thread copies the profile fields into MwShared each
                        // time; nothing waits for it or sees its failures.
                        Thread thread = new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                // Each profile id is converted by a MobileWallaUtils mapper and
                                // stored in the "user" group under the key shown.
                                MwShared.getInstance().setData("user", "Age", MobileWallaUtils.getAgeValue(fullProfile.getAge()));
                                MwShared.getInstance().setData("user", "Gender", MobileWallaUtils.getGender(fullProfile.getGenderTypeId()));
                                MwShared.getInstance().setData("user", "MartialStatus", MobileWallaUtils.getMaritalStatus(fullProfile.getSpecifics().getMaritalStatusTypeId()));
                                MwShared.getInstance().setData("user", "Ethnicity", MobileWallaUtils.getEthnicity(fullProfile.getSpecifics().getEthnicityTypeId()));
                                MwShared.getInstance().setData("user", "HaveChildren", MobileWallaUtils.getChildrenHaveType(fullProfile.getSpecifics().getChildHaveTypeId()));
                                MwShared.getInstance().setData("user", "WantChildren", MobileWallaUtils.getChildrenWantId(fullProfile.getSpecifics().getChildWantTypeId()));
                                MwShared.getInstance().setData("user", "HavePets", MobileWallaUtils.getPetsHaveId(fullProfile.getSpecifics().getPetHaveTypeId()));
                                MwShared.getInstance().setData("user", "Occupation", MobileWallaUtils.getOccupation(fullProfile.getSpecifics().getOccupationTypeId()));
                                MwShared.getInstance().setData("user", "Drink", MobileWallaUtils.getDrink(fullProfile.getSpecifics().getDrinkTypeId()));
                                MwShared.getInstance().setData("user", "Diet", MobileWallaUtils.getDiet(fullProfile.getSpecifics().getFoodTypeId()));
                                // The "State" entry is written only when the region name is
                                // non-null.
                                if(null!=fullProfile.getRegionName())
                                  MwShared.getInstance().setData("user", "State", MobileWallaUtils.getState(fullProfile.getRegionName()));
                                MwShared.getInstance().setData("user", "SmokeType", MobileWallaUtils.getSmokeType(fullProfile.getSpecifics().getSmokeTypeId()));
                                MwShared.getInstance().setData("user", "Country",MobileWallaUtils.getCountryValue(fullProfile.getCountryId()));
                                
                                // The year of birth is derived from age by getYob, and the country
                                // code from the country id.
                                MwShared.getInstance().setUserYob(MobileWallaUtils.getYob(fullProfile.getAge()));
                                // Any gender type other than 1 (female) is mapped to MALE.
                                MwShared.getInstance().setUserGender((fullProfile.getGenderTypeId()==1)?UserGender.FEMALE:UserGender.MALE);
                                MwShared.getInstance().setUserCountryCode(MobileWallaUtils.getCountryCode(fullProfile.getCountryId()));
                                MwShared.getInstance().setUserState(fullProfile.getRegionName());
                            }
                        });
                        
                        thread.start();
                    }
                }, new OasisErrorResponseCallback() {

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }

                    // Errors from the profile fetch are ignored, since the login chain does not
                    // depend on this call.
                    @Override
                    public void onErrorResponse(
                            OasisErrorResponse errorResponse) {
                    }
                });
    }

    /**
     * Ends the poll, then launches MatchesActivity and finishes the current activity. Clearing the
     * runnable and all handler messages first stops a pending tick from calling this method a
     * second time.
     */
    private void loginApp() {
        mRunnable = null;
        mHandler.removeCallbacksAndMessages(null);
        String crashContent = "login app with the member id: " + mMemberId
                + " and jid: " + mJid + " and username: " + username;
        
        CrashlyticsUtils.crashLog(crashContent);
        Log.e(TAG, crashContent);
        
        // Delete all chat items from the database
        ChatItemDaoHelper.getInstance().deleteAll();
        // Local chat items are wiped and alerts reloaded before the matches screen opens.
        AlertUtils.reloadAlerts(); 
        
        Intent intent = new Intent(mActivity, MatchesActivity.class);

        // Extras are added only for values that were set, so MatchesActivity sees a missing key
        // rather than a null for anything the caller skipped; the skip flag is always added.
        if (mMemberId != null) {
            intent.putExtra("memberId", mMemberId);
        }

        if (mJid != null) {
            intent.putExtra("jid", mJid);
        }

        if (username != null) {
            intent.putExtra("username", username);
        }

        if (alertCode != null) {
            intent.putExtra("alert-code", alertCode);
        }

        intent.putExtra(EXTRA_SKIP_VERIFY, mSkipVerification);

        mActivity.startActivity(intent);
        mActivity.finish();
        // Dropping the activity after finish makes startMatches and onFailed do nothing for any
        // later callback on this instance.
        mActivity = null;
    }

    /**
     * Failure callback used by onFailed; because it is private, only code inside this class can
     * implement it.
     */
    private interface LoginListener {
        void onFailed();
    }
}
