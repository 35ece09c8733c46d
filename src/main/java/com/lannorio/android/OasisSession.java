/*
 * Holds the signed-in user's session state in one lazily created, process-wide instance reached
 * through getCurrentSession. Setters fill it after login, and clearSession wipes the login data
 * along with search, chat-signature and conversation state. setOasisToken also copies the token
 * into VolleyClient's static field. Purchased feature codes sit in a map that loadActivePacks
 * replaces whole and that the ad checks read. Only some fields travel through a Parcel, and they
 * are written and read in one fixed order.
 */
package com.lannorio.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannorio.android.fragments.chat.ChatSignatureManager;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.payment.ActiveFeature;
import com.lannorio.android.utilities.ConversationManager;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OasisSession implements Parcelable
{

    /**
     * Starts true, and clearSession sets it back to true.
     */
    private boolean mShowRSVPAdAlert = true;

    /**
     * The one shared instance; it stays null until the first getCurrentSession call creates it.
     */
    private static OasisSession sCurrentSession;

    /**
     * Static flag kept apart from mNumberOfLogin; isFirstTimeLoadSession does not read it.
     */
    public static boolean FIRST_TIME_LOAD_SESSION = true;

    private String mOasisToken;

    private Member mCurrentMember;

    private int mCountryId;

    private String mCountryCode;

    private boolean mRestricted;

    private int mLoginTypeId;

    private boolean mConnectedWithFB;

    private boolean mShareLocationFlag;

    private boolean mIsFacebookEnabled;

    private boolean mLoggedInWithFB;

    private String mEmailAddress;

    private String mFacebookToken;

    /**
     * Keys are feature codes and the value is always 1, so only whether a key is present matters,
     * as isAdFreeActive shows.
     */
    private Map<String, Integer> mActiveFeatures = new HashMap<>();

    private String registrationId;

    private FullProfile fullProfile;

    private int mNumberOfLogin;

    private OasisSession()
    {

    }

    /**
     * Creates the instance on the first call, without locking, and reuses it after that. A session
     * rebuilt from a Parcel is a separate object and does not replace this one.
     */
    public static OasisSession getCurrentSession()
    {
        if (sCurrentSession == null)
        {
            sCurrentSession = new OasisSession();
        }
        return sCurrentSession;
    }

    /**
     * Resets the token, Facebook, email, location-sharing, feature and RSVP fields to their start
     * values. Member, country, login type, registration id, profile and login count keep their
     * values.
     */
    public void clearSession()
    {
        mOasisToken = null;
        // setOasisToken copies the token into this static field, so it is cleared here as well.
        VolleyClient.sOasisToken = null;
        mIsFacebookEnabled = true;
        mFacebookToken = null;
        mLoggedInWithFB = false;
        mConnectedWithFB = false;
        mEmailAddress = null;
        mShareLocationFlag = true;
        mActiveFeatures.clear();
        mShowRSVPAdAlert = true;

        SearchHelper.getInstance().clear();
        ChatSignatureManager.SIGNATURE = null;
        ConversationManager.clear();
    }

    public static final Creator<OasisSession> CREATOR = new Creator<OasisSession>()
    {
        @Override
        public OasisSession createFromParcel(Parcel source)
        {
            return new OasisSession(source);
        }

        @Override
        public OasisSession[] newArray(int size)
        {
            return new OasisSession[ size ];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes eleven values. The Parcel constructor must read them back in exactly this order and
     * with matching types, or every later field is misread. mCurrentMember, mEmailAddress,
     * registrationId, fullProfile, mNumberOfLogin and mShowRSVPAdAlert are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mOasisToken);
        dest.writeInt(mCountryId);
        dest.writeString(mCountryCode);
        // writeValue boxes the boolean, so the constructor reads it back as a Boolean and unboxes
        // it.
        dest.writeValue(mRestricted);
        dest.writeInt(mLoginTypeId);
        dest.writeValue(mIsFacebookEnabled);
        dest.writeString(mFacebookToken);
        dest.writeValue(mLoggedInWithFB);
        dest.writeValue(mConnectedWithFB);
        dest.writeValue(mShareLocationFlag);
        dest.writeMap(mActiveFeatures);
    }

    /**
     * Rebuilds a session from what writeToParcel wrote. Fields that were not written keep their
     * defaults, such as a null member and mShowRSVPAdAlert set to true.
     */
    public OasisSession(Parcel in)
    {
        mOasisToken = in.readString();
        mCountryId = in.readInt();
        mCountryCode = in.readString();
        mRestricted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mLoginTypeId = in.readInt();
        mIsFacebookEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mFacebookToken = in.readString();
        mLoggedInWithFB = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mConnectedWithFB = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mShareLocationFlag = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // readHashMap returns a raw HashMap, which replaces the empty map from the field
        // initializer.
        mActiveFeatures = in.readHashMap(HashMap.class.getClassLoader());
    }

    /**
     * Replaces the feature set with the given codes. A code listed twice is stored once, and an
     * empty array leaves no features active.
     */
    public void loadActivePacks(ActiveFeature[] activeFeatures)
    {
        mActiveFeatures.clear();
        for (ActiveFeature activeFeature : activeFeatures)
        {
            String code = activeFeature.getCode();
            mActiveFeatures.put(code, 1);
        }
    }

    /**
     * Works like the array overload but takes JSON rows such as {"code":"AD_FREE"}. The map is
     * cleared first, so if a row lacks "code", the JSONException leaves only the earlier rows
     * loaded.
     */
    public void loadActivePacks(JSONArray media) throws JSONException
    {
        mActiveFeatures.clear();
        for (int i = 0; i < media.length(); ++i)
        {
            JSONObject row = media.getJSONObject(i);
            String code = row.getString("code");
            mActiveFeatures.put(code, 1);
        }
    }

    public boolean isAdFreeActive()
    {
        return mActiveFeatures.containsKey("AD_FREE");
    }

    public void activateAdFree()
    {
        mActiveFeatures.put("AD_FREE", 1);
    }

    /**
     * Ads show only when SettingsHelper allows them and the shared session has no AD_FREE code.
     * For example, hasAds true with AD_FREE loaded gives false.
     */
    public static boolean shouldShowAds()
    {
        return SettingsHelper.hasAds() && !OasisSession.getCurrentSession().isAdFreeActive();
    }

    public boolean isShareLocationFlag()
    {
        return mShareLocationFlag;
    }

    public void setShareLocationFlag(boolean shareLocationFlag)
    {
        mShareLocationFlag = shareLocationFlag;
    }

    public String getOasisToken()
    {
        return mOasisToken;
    }

    public void setOasisToken(String oasisToken)
    {
        mOasisToken = oasisToken;
        // Keeps VolleyClient's static copy in step; clearSession nulls both.
        VolleyClient.sOasisToken = oasisToken;
    }

    public Member getCurrentMember()
    {
        return mCurrentMember;
    }

    /**
     * A non-null member also overwrites the login type with that member's. Passing null clears the
     * member but keeps the last login type.
     */
    public void setCurrentMember(Member currentMember)
    {
        mCurrentMember = currentMember;
        if (currentMember != null)
        {
            setLoginTypeId(currentMember.getLoginTypeId());
        }
    }

    public int getCountryId()
    {
        return mCountryId;
    }

    public void setCountryId(int countryId)
    {
        mCountryId = countryId;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode)
    {
        mCountryCode = countryCode;
    }

    public boolean isRestricted()
    {
        return mRestricted;
    }

    public void setRestricted(boolean restricted)
    {
        mRestricted = restricted;
    }

    public int getLoginTypeId()
    {
        return mLoginTypeId;
    }

    public void setLoginTypeId(int loginTypeId)
    {
        mLoginTypeId = loginTypeId;
    }

    public boolean isConnectedWithFB()
    {
        return mConnectedWithFB;
    }

    public void setConnectedWithFB(boolean connectedWithFB)
    {
        mConnectedWithFB = connectedWithFB;
    }

    public boolean isFacebookEnabled()
    {
        return mIsFacebookEnabled;
    }

    public void setFacebookEnabled(boolean facebookEnabled)
    {
        mIsFacebookEnabled = facebookEnabled;
    }

    public boolean isLoggedInWithFB()
    {
        return mLoggedInWithFB;
    }

    public void setLoggedInWithFB(boolean loggedInWithFB)
    {
        mLoggedInWithFB = loggedInWithFB;
    }

    public String getFacebookToken()
    {
        return mFacebookToken;
    }

    public void setFacebookToken(String facebookToken)
    {
        mFacebookToken = facebookToken;
    }

    public String getEmailAddress()
    {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        mEmailAddress = emailAddress;
    }

    public void setShowRSVPAdAlert(boolean showRSVPAlert)
    {
        mShowRSVPAdAlert = showRSVPAlert;
    }

    public boolean shouldShowRSVPAlert()
    {
        return mShowRSVPAdAlert;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setFullProfile(FullProfile fullProfile) {
        this.fullProfile = fullProfile;
    }

    public FullProfile getFullProfile() {
        return fullProfile;
    }

    /**
     * Uses the current member's id first, then the full profile's id, and returns an empty string
     * when neither is set.
     */
    public String getMemberId()
    {
        Member member = getCurrentMember();
        if(member != null)
        {
            // toString on the member's id throws if that id is null.
            return member.getMemberId().toString();
        }
        FullProfile fullProfile = getFullProfile();
        if(fullProfile != null)
        {
            return fullProfile.getMemberId();
        }
        return "";
    }

    public void setNumberOfLogin(int numberOfLogin) {
        mNumberOfLogin = numberOfLogin;
    }

    /**
     * True only when the stored login count is exactly 1. The default 0 and any higher count give
     * false.
     */
    public boolean isFirstTimeLoadSession() {
        return mNumberOfLogin == 1;
    }
}
