/*
 * Extends a MiniProfile with detailed profile data: birth date, visibility flags, seeking
 * preferences, interests, specifics, gallery and likes. It can be built empty or from an existing
 * MiniProfile, whose fields are handed one by one to the parent constructor. detailsAsList turns
 * specifics ids into labelled display values through LookupHelper and caches the result in a
 * transient field. The age-range getters write defaults back into their fields. contactRestricted
 * combines the profile's own match flags with LikeReceiveStore.
 */
package com.lannorio.android.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.models.profile.ProfileDetails;
import com.lannorio.android.models.profile.ProfileLikes;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;

import java.util.ArrayList;
import java.util.List;

public class FullProfile extends MiniProfile {
	protected String dateOfBirth = "";
	protected String siteId = "";
	protected Boolean disabled = false;
	protected Boolean hidden = false;
	protected Boolean underReview = false;
	protected Integer ageMax = 0;
	protected Integer ageMin = 0;
	protected Integer seekingGenderRelationship = 0;
	protected Integer seekingGenderCasual = 0;
	protected Integer seekingGenderFriendship = 0;
	protected Boolean seekingNonTransgender = false;
	protected Integer seekingGenderTypeId = 0;
	protected Boolean seekingSpokenLanguage = false;
	protected String seekingRangeDistance = "";
	protected Integer seekingRangeTypeId = 0;

	/**
	 * Transient, so it is left out of serialization and reads back false after a serialized round
	 * trip; it is only changed through setmShowYouDidNotLikeHim.
	 */
	private transient boolean mShowYouDidNotLikeHim = false;
	/**
	 * Not transient, unlike the flag above, so it stays with the object when serialized. It is 0
	 * until setCachedTime is called, and its units are whatever the caller passes.
	 */
	private long mCachedTime = 0;
	
	public FullProfile() {
		// Starting with an empty ProfileDetails lets detailsAsList build and cache its list. The
		// copying constructor below does not do this, so specifics stays null there.
		specifics = new ProfileDetails();
	}
	
	public FullProfile(MiniProfile mMiniProfile) {
		// Each MiniProfile field is passed by position, so the order must match the parent
		// constructor's parameter list exactly. A profile built this way has null specifics,
		// interests and fullGallery until their setters are called, while likes and
		// autoImageAccess still get their field defaults.
		super(
			mMiniProfile.memberId, mMiniProfile.username, mMiniProfile.genderTypeId, mMiniProfile.countryId, 
			mMiniProfile.cultureCode, mMiniProfile.jid, mMiniProfile.profileInternalOnly, mMiniProfile.searchPriority, 
			mMiniProfile.hasMembership, mMiniProfile.profileThemeId, mMiniProfile.age, mMiniProfile.placeName, 
			mMiniProfile.regionName, mMiniProfile.lastLoginId, mMiniProfile.location, mMiniProfile.distance, 
			mMiniProfile.roamingDistance, mMiniProfile.onlineStatus, mMiniProfile.aboutMeText, mMiniProfile.seekingText, 
			mMiniProfile.seekingMatchOnly, mMiniProfile.hasPrimary, mMiniProfile.primary, mMiniProfile.publicGallery, 
			mMiniProfile.privateGallery, mMiniProfile.match, mMiniProfile.media, mMiniProfile.link
		);
	}
	
	protected Integer intentTypeId;
	protected String placeId;
	protected String regionId;
	protected List<String> interests;
	protected Integer aboutMeTextApprovalStatusId;
	protected Integer seekingTextApprovalStatusId;
	protected ProfileDetails specifics;
	protected List<Photo> fullGallery;
	protected ProfileLikes likes = new ProfileLikes();

    protected Boolean autoImageAccess = false;

    /**
     * Transient cache for detailsAsList. Once set, it is returned as is, so later changes to
     * specifics do not show up in it.
     */
    protected transient List<Pair<String, String>> mDetailsList;
	
	/** Methods **/
	public List<Pair<String, String>> detailsAsList(Context context) {
		if (mDetailsList != null)
			return mDetailsList;

		// Builds seven label and value pairs in a fixed order. Each value is LookupHelper's text
		// for one specifics id, keyed by the name of its lookup table.
		List<Pair<String, String>> details = new ArrayList<Pair<String, String>>();
		if (specifics != null) {
			LookupHelper lookupHelper = LookupHelper.getInstance();
			details.add(new Pair<String, String>("Ethnicity", lookupHelper.getValue("EthnicityType",
					String.valueOf(specifics.getEthnicityTypeId()))));
			details.add(new Pair<String, String>("Marital Status", lookupHelper.getValue("MaritalStatusType",
					String.valueOf(specifics.getMaritalStatusTypeId()))));
			details.add(new Pair<String, String>("Religion", lookupHelper.getValue("ReligionType",
					String.valueOf(specifics.getReligionTypeId()))));
			// Spoken languages are joined into one comma-separated key, so ids 2 and 5 are looked
			// up together as "2,5" in SpokenLanguageType rather than one by one.
			details.add(new Pair<String, String>("Spoken languages", lookupHelper.getValue("SpokenLanguageType",
					TextUtils.join(",", specifics.getSpokenLanguages()))));
			details.add(new Pair<String, String>("Smoking Habits", lookupHelper.getValue("SmokeType",
					String.valueOf(specifics.getSmokeTypeId()))));
			details.add(new Pair<String, String>("Food Preference", lookupHelper.getValue("FoodType",
					String.valueOf(specifics.getFoodTypeId()))));
			details.add(new Pair<String, String>("Drinking Habits", lookupHelper.getValue("DrinkType",
					String.valueOf(specifics.getDrinkTypeId()))));
			
			// Only a list built from non-null specifics is cached. With null specifics an empty
			// list is returned, and the next call tries again.
			mDetailsList = details;
		}
		return details;
	}
	
	/** Getters & Setters **/
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	public void setDateOfBirth(String pDOB) {
		this.dateOfBirth = pDOB;
	}
	
	public String getSiteId() {
		return siteId;
	}
	public void setSiteId(String pSiteId) {
		this.siteId = pSiteId;
	}
	
	public Boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(Boolean pDisabled) {
		this.disabled = pDisabled;
	}

	public Boolean isHidden() {
		return hidden;
	}
	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean isUnderReview() {
		return underReview;
	}
	public void setUnderReview(Boolean underReview) {
		this.underReview = underReview;
	}

	public Integer getAgeMax() {
        // A null or zero maximum is replaced by 35 and stored back, so after setAgeMax(0) the
        // getter returns 35 and the field itself now holds 35.
        if (ageMax == null || ageMax == 0)
		    ageMax = 35;
        return ageMax;
	}
	public void setAgeMax(Integer ageMax) {
		this.ageMax = ageMax;
	}
	
	public Integer getAgeMin() {
        // Same substitution for the minimum: null or 0 becomes 18 and is written into the field.
        if (ageMin == null || ageMin == 0)
		    ageMin = 18;
        return ageMin;
	}
	public void setAgeMin(Integer ageMin) {
		this.ageMin = ageMin;
	}
	
	public Integer getSeekingGenderRelationship() {
		return seekingGenderRelationship;
	}
	public void setSeekingGenderRelationship(Integer pSeekingGenderRelationship) {
		this.seekingGenderRelationship = pSeekingGenderRelationship;
	}
	
	public Integer getSeekingGenderCasual() {
		return seekingGenderCasual;
	}
	public void setSeekingGenderCasual(Integer pSeekingGenderCasual) {
		this.seekingGenderCasual = pSeekingGenderCasual;
	}
	
	public Integer getSeekingGenderFriendship() {
		return seekingGenderFriendship;
	}
	public void setSeekingGenderFriendship(Integer pSeekingGenderFriendship) {
		this.seekingGenderFriendship = pSeekingGenderFriendship;
	}
	
	public Boolean getSeekingSpokenLanguage() {
		return seekingSpokenLanguage;
	}
	public void setSeekingSpokenLanguage(Boolean pSeekingSpokenLanguage) {
		this.seekingSpokenLanguage = pSeekingSpokenLanguage;
	}
	
	public String getSeekingRangeDistance() {
		return seekingRangeDistance;
	}
	public void setSeekingRangeDistance(String pSeekingRangeDistance) {
		this.seekingRangeDistance = pSeekingRangeDistance;
	}
	
	public Integer getSeekingRangeTypeId() {
		return seekingRangeTypeId;
	}
	public void setSeekingRangeTypeId(Integer pSeekingRangeTypeId) {
		this.seekingRangeTypeId = pSeekingRangeTypeId;
	}
	
	public Integer getSeekingGenderTypeId() {
        // Returns 0 for null.
        return (seekingGenderTypeId == null) ? 0 : seekingGenderTypeId;
	}
	public void setSeekingGenderTypeId(Integer pSeekingGenderTypeId) {
		this.seekingGenderTypeId = pSeekingGenderTypeId;
	}
	public String getSeekingGender() {
        // Type id 1 picks the update_seeking_women string. Any other value picks
        // update_seeking_men, including a null id, which the getter turns into 0. The text is read
        // through the application context, not a caller's context.
        return getSeekingGenderTypeId() == 1
                ? OasisApplication.getAppContext().getString(R.string.update_seeking_women)
                : OasisApplication.getAppContext().getString(R.string.update_seeking_men);
    }
	
	public Boolean getSeekingNonTransgender() {
		return seekingNonTransgender;
	}
	public void setSeekingNonTransgender(Boolean seekingNonTransgender) {
		this.seekingNonTransgender = seekingNonTransgender;
	}

	public Boolean getAutoImageAccess() {
		return autoImageAccess;
	}
	public void setAutoImageAccess(Boolean autoImageAccess) {
		this.autoImageAccess = autoImageAccess;
	}

	public Integer getIntentTypeId() {
		return intentTypeId;
	}
	public void setIntentTypeId(Integer pIntentTypeId) {
		this.intentTypeId = pIntentTypeId;
	}
	
	public String getPlaceId() {
		return placeId;
	}
	public void setPlaceId(String pPlaceId) {
		this.placeId = pPlaceId;
	}
	
	public String getRegionId() {
		return regionId;
	}
	public void setRegionId(String pRegionId) {
		this.regionId = pRegionId;
	}

    /**
     * Returns a new converted copy on each call, so edits to the result do not change the stored
     * list. A null list gives an empty list.
     */
    public List<String> getInterests() {
        List<String> interests = new ArrayList<>();
        if (this.interests != null)
            for (String item : this.interests)
                interests.add(GenericHelper.getConvertedString(item));

        return interests;
    }
	public void setInterests(List<String> pInterests) {
		this.interests = pInterests;
	}
	
	public Integer getAboutMeTextApprovalStatusId() {
		return aboutMeTextApprovalStatusId;
	}
	public void setAboutMeTextApprovalStatusId(Integer pAboutMeTextApprovalStatusId) {
		this.aboutMeTextApprovalStatusId = pAboutMeTextApprovalStatusId;
	}
	
	public Integer getSeekingTextApprovalStatusId() {
		return seekingTextApprovalStatusId;
	}
	public void setSeekingTextApprovalStatusId(Integer pSeekingTextApprovalStatusId) {
		this.seekingTextApprovalStatusId = pSeekingTextApprovalStatusId;
	}

	public ProfileDetails getSpecifics() {
		return specifics;
	}
	public void setSpecifics(ProfileDetails pSpecifics) {
		this.specifics = pSpecifics;
	}	
	
	public List<Photo> getFullGallery() {
		return fullGallery;
	}
	public void setFullGallery(List<Photo> pGallery) {
		this.fullGallery = pGallery;
	}	

	public ProfileLikes getLikes() {
		return likes;
	}
	public void setLikes(ProfileLikes pLikes) {
		this.likes = pLikes;
	}

	/**
	 * roamingToProfileDistance and profileToRoamingDistance are not declared in this class, so
	 * these accessors work on inherited fields.
	 */
	public Float getRoamingToProfileDistance() {
		return roamingToProfileDistance;
	}
	public void setRoamingToProfileDistance(Float roamingToProfileDistance) {
		this.roamingToProfileDistance = roamingToProfileDistance;
	}
	
	public Float getProfileToRoamingDistance() {
		return profileToRoamingDistance;
	}
	public void setProfileToRoamingDistance(Float profileToRoamingDistance) {
		this.profileToRoamingDistance = profileToRoamingDistance;
	}

	public boolean contactRestricted() {
		// True only when the profile seeks matches only, the match is not two-way and
		// LikeReceiveStore does not contain this jid. The checks short-circuit, so the store is
		// consulted only when the first two hold.
		return getSeekingMatchOnly() && !getMatch().isTwoWay() && !LikeReceiveStore.getInstance().containsJid(jid);
	}

	public boolean ismShowYouDidNotLikeHim() {
		return mShowYouDidNotLikeHim;
	}
	public void setmShowYouDidNotLikeHim(boolean mShowYouDidNotLikeHim) {
		this.mShowYouDidNotLikeHim = mShowYouDidNotLikeHim;
	}

	/**
	 * Stores the value as given; nothing in this class stamps the time or checks it.
	 */
	public void setCachedTime(long mCachedTime) {
		this.mCachedTime = mCachedTime;
	}

	public long getCachedTime() {
		return mCachedTime;
	}
}
