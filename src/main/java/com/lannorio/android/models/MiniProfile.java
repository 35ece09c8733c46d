/*
 * Abstract, serializable profile summary whose getters fill gaps as they read: a null member id
 * becomes an empty string, the primary photo and galleries fall back to the attached media object,
 * and match is created on demand, each result stored back into its field. getStatus turns the link
 * flags and the chat roster's state for this profile's jid into one of the STATUS codes. The
 * distance helpers pick the smallest of four stored distances. Equality and hashing rest on the
 * member id alone.
 */
package com.lannorio.android.models;

import android.text.Html;
import android.text.TextUtils;

import com.lannorio.android.models.profile.Link;
import com.lannorio.android.models.profile.Match;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.models.profile.ProfileMedia;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public abstract class MiniProfile implements Serializable {

	/**
	 * Codes returned by getStatus; the protected status field also starts at STATUS_NEW_PROFILE.
	 */
	public static final int STATUS_YOU_LIKED_HER = 1;
	public static final int STATUS_YOU_SAID_MAYBE = 2;
	public static final int STATUS_YOU_REJECTED_HER = 3;
	public static final int STATUS_YOU_ARE_NOT_INTERESTED_IN_HER = 4;
	public static final int STATUS_SHE_LIKED_YOU = 5;
	public static final int STATUS_SHE_LIKED_YOU_AND_YOU_SAID_MAYBE = 6;
	public static final int STATUS_SHE_IS_CONTACT = 7;
	public static final int STATUS_CTRITERIA_NOT_MATCH = 8;
	public static final int STATUS_CHOSEN_ONLY_MATCH = 9;
	public static final int STATUS_YOU_BLOCKED_HER = 10;
	public static final int STATUS_NEW_PROFILE = 0;

	/**
	 * Transient, so it is not serialized and reads back as 0 after deserialization; it is read and
	 * written only through the action status accessors.
	 */
	private transient int mActionStatus ;
	protected int m_nStatus = STATUS_NEW_PROFILE;

	public MiniProfile() {
	}

	public MiniProfile(String memberId, String username, Integer genderTypeId, Integer countryId, String cultureCode,
			String jid, Boolean profileInternalOnly, String searchPriority, Boolean hasMembership,
			Integer profileThemeId, Integer age, String placeName, String regionName, Integer lastLoginId,
			String location, Float distance, Float roamingDistance, String onlineStatus, String aboutMeText,
			String seekingText, Boolean seekingMatchOnly, Boolean hasPrimary, Photo primary,
			List<Photo> publicGallery, List<Photo> privateGallery, Match match, ProfileMedia media, Link link) {
		// Each argument is assigned as given, so a null replaces the field's default, such as the
		// 0.0 of distance or the false of hasMembership; roamingToProfileDistance,
		// profileToRoamingDistance and isOnline keep their defaults.
		this.memberId = memberId;
		this.username = username;
		this.genderTypeId = genderTypeId;
		this.countryId = countryId;
		this.cultureCode = cultureCode;
		this.jid = jid;
		this.profileInternalOnly = profileInternalOnly;
		this.searchPriority = searchPriority;
		this.hasMembership = hasMembership;
		this.profileThemeId = profileThemeId;
		this.age = age;
		this.placeName = placeName;
		this.regionName = regionName;
		this.lastLoginId = lastLoginId;
		this.location = location;
		this.distance = distance;
		this.roamingDistance = roamingDistance;
		this.onlineStatus = onlineStatus;
		this.aboutMeText = aboutMeText;
		this.seekingText = seekingText;
		this.seekingMatchOnly = seekingMatchOnly;
		this.hasPrimary = hasPrimary;
		this.primary = primary;
		this.publicGallery = publicGallery;
		this.privateGallery = privateGallery;
		this.match = match;
		this.media = media;
		this.link = link;
	}

	public String getMemberId() {
		// The empty string is stored back, so after this call equals no longer meets a null id
		// here and hashCode hashes the empty string.
		if (memberId == null) memberId = ""; // set it to empty if null
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Integer getGenderTypeId() {
		return genderTypeId;
	}

	public void setGenderTypeId(Integer genderTypeId) {
		this.genderTypeId = genderTypeId;
	}

	public Integer getCountryId() {
		return countryId;
	}

	public void setCountryId(Integer countryId) {
		this.countryId = countryId;
	}

	public String getCultureCode() {
		return cultureCode;
	}

	public void setCultureCode(String cultureCode) {
		this.cultureCode = cultureCode;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public Boolean getProfileInternalOnly() {
		return profileInternalOnly;
	}

	public void setProfileInternalOnly(Boolean profileInternalOnly) {
		this.profileInternalOnly = profileInternalOnly;
	}

	public String getSearchPriority() {
		return searchPriority;
	}

	public void setSearchPriority(String searchPriority) {
		this.searchPriority = searchPriority;
	}

	public Boolean getHasMembership() {
		return hasMembership;
	}

	public void setHasMembership(Boolean hasMembership) {
		this.hasMembership = hasMembership;
	}

	public Integer getProfileThemeId() {
		return profileThemeId;
	}

	public void setProfileThemeId(Integer profileThemeId) {
		this.profileThemeId = profileThemeId;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public Integer getLastLoginId() {
		return lastLoginId;
	}

	public void setLastLoginId(Integer lastLoginId) {
		this.lastLoginId = lastLoginId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isRoamingDistance() {
		// True when the smallest candidate distance equals the roaming distance or the
		// profile-to-roaming one; with all four distances at their 0.0 default the closest is 0.0
		// and this returns true.
		Float closestDistance = getClosestDistance();
		return (closestDistance.equals(roamingDistance) || closestDistance.equals(profileToRoamingDistance));
	}

	public void setRoamingDistance(Float roamingDistance) {
		this.roamingDistance = roamingDistance;
	}

	public Float getStaticDistance() {
		return distance;
	}

	public Float getRoamingDistance() {
		return roamingDistance;
	}
	
	/*
	 * Returns closest distance between static mode distance settings and roaming mode distance settings
	 */
	public Float getClosestDistance() {		
		Float r1 = roamingDistance;
		Float r2 = distance;
		Float r3 = roamingToProfileDistance;
		Float r4 = profileToRoamingDistance;		
		// TreeSet sorts the four values ascending and drops duplicates, so the loop returns the
		// smallest value that is not -1.0. Example: roaming 3.5, static 8.0 and the other two -1.0
		// give the set {-1.0, 3.5, 8.0} and return 3.5; if all four are -1.0 the method returns
		// 0.0.
		TreeSet<Float> set = new TreeSet<Float>(Arrays.asList(r1,r2,r3,r4));
		for (Float f: set) {
			if (!f.equals(-1.0f)) {
				return f;
			}
		}
		return 0.0f;
	}

	public void setDistance(Float distance) {
		this.distance = distance;
	}

	public String getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(String onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public String getAboutMeText() {
		// Null or empty text gives an empty string; otherwise Html.fromHtml parses the markup and
		// toString keeps only the plain text, while the field still holds the raw HTML.
		return TextUtils.isEmpty(aboutMeText) ? "" : Html.fromHtml(aboutMeText).toString();
	}

	public void setAboutMeText(String aboutMeText) {
		this.aboutMeText = aboutMeText;
	}

	public String getSeekingText() {
		return seekingText;
	}

	public void setSeekingText(String seekingText) {
		this.seekingText = seekingText;
	}

	public Boolean getSeekingMatchOnly() {
		return seekingMatchOnly;
	}

	public void setSeekingMatchOnly(Boolean seekingMatchOnly) {
		this.seekingMatchOnly = seekingMatchOnly;
	}

	/**
	 * There is no setter in this class, so this reports the false default unless subclass code
	 * assigns the protected field.
	 */
	public Boolean isOnline() {
		return isOnline;
	}

	public Boolean getHasPrimary() {
		return hasPrimary;
	}

	public void setHasPrimary(Boolean hasPrimary) {
		this.hasPrimary = hasPrimary;
	}

	/**
	 * Falls back to the media's primary photo and caches it here, so later changes to media are
	 * not seen. Returns null if both primary and media are null.
	 */
	public Photo getPrimary() {
		if (primary == null && media != null && media.getPrimary() != null) {
			primary = media.getPrimary();
		}
		return primary;
	}

	public void setPrimary(Photo primary) {
		this.primary = primary;
	}

	/**
	 * Same fallback and caching as getPrimary. It may return null.
	 */
	public List<Photo> getPublicGallery() {
		if (publicGallery == null && media != null && media.getPublicGallery() != null) {
			publicGallery = media.getPublicGallery();
		}
		return publicGallery;
	}

	public void setPublicGallery(List<Photo> publicGallery) {
		this.publicGallery = publicGallery;
	}

	/**
	 * Unlike getPublicGallery this never returns null: when neither the field nor the media
	 * supplies a list, an empty ArrayList is created and kept, so items added to the returned list
	 * stay on this profile.
	 */
	public List<Photo> getPrivateGallery() {
		if (privateGallery == null && media != null && media.getPrivateGallery() != null) {
			privateGallery = media.getPrivateGallery();
		}

        if (privateGallery == null) {
            privateGallery = new ArrayList<Photo>();
        }

        return privateGallery;
	}

	public void setPrivateGallery(List<Photo> privateGallery) {
		this.privateGallery = privateGallery;
	}

	public Match getMatch() {
		// Creates and keeps an empty Match on first access, so callers never get null and later
		// reads return the same instance.
		if (match == null) {
			match = new Match();
		}
		return match;
	}

	public void setMatch(Match match) {
		this.match = match;
	}
	
	
	public ProfileMedia getMedia() {
		return media;
	}

	public void setMedia(ProfileMedia media) {
		this.media = media;
	}

	public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}
	
	public  int getActionStatus(){
		return this.mActionStatus;
	}
	
	public void setActionStatus(int iStatus){
		this.mActionStatus = iStatus;
	}

	public int getStatus(){
		
		// Checks run in priority order: a block wins over everything, a no-thanks link comes next,
		// and only otherwise is the roster consulted; the link must be set before this is called.
		Link link = this.getLink();
		
		if(link.getBlocker()){
			return STATUS_YOU_BLOCKED_HER;
		}else if(link.getNothanks()){
			// Within no-thanks, a null last action id means not interested; otherwise a sent maybe
			// reports maybe, and anything else counts as a new profile.
			if(link.getLastLinkActionTypeId() == null){
				return STATUS_YOU_ARE_NOT_INTERESTED_IN_HER;
			} else if(link.getMaybeSent()){
				return STATUS_YOU_SAID_MAYBE;
			}
			return STATUS_NEW_PROFILE;
		}else{

			// The roster state for this profile's jid decides the rest; for example RECEIVED with
			// a maybe sent yields 6, while DELETED_YOU without one yields 0.
			XmppLinkStatus xmppLinkStatus = OasisXmppRoster.getInstance().xmppLinkStatusForJid(this.getJid());

			switch (xmppLinkStatus) {
			case RECEIVED:
				if (link.getMaybeSent()){
					return STATUS_SHE_LIKED_YOU_AND_YOU_SAID_MAYBE;
				}
				return STATUS_SHE_LIKED_YOU;
			case CONTACT:
			case CONTACT_PENDING:
				return STATUS_SHE_IS_CONTACT;
			case DELETED_BY_YOU:
			case DELETED_YOU:
			case NONE:
				if (link.getMaybeSent()){
					return STATUS_YOU_SAID_MAYBE;
				}
				return STATUS_NEW_PROFILE;

			case SENT:
				return STATUS_YOU_LIKED_HER;
			}
			// Reached for any roster state the switch does not list.
			return STATUS_NEW_PROFILE;
			
		}
	}

	/**
	 * Equality by memberId only. Returns false for null and other types, and throws
	 * NullPointerException when this memberId is null. hashCode is overridden to match.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MiniProfile)) return false;
		MiniProfile mp = (MiniProfile)o;
		return this.memberId.equals(mp.memberId);
	}

	/**
	 * Matches equals: profiles with the same memberId share a hash, and a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return memberId == null ? 0 : memberId.hashCode();
	}

	/**
	 * Fields are protected so subclasses can fill them directly; the initializers give non-null
	 * defaults to jid, the Boolean flags and the distance fields.
	 */
	protected String memberId;
	protected String username;
	protected Integer genderTypeId;
	protected Integer countryId;
	protected String cultureCode;
	protected String jid = "";
	protected Boolean profileInternalOnly = false;
	protected String searchPriority;
	protected Boolean hasMembership = false;
	protected Integer profileThemeId;
	protected Integer age;
	protected String placeName;
	protected String regionName;
	protected Integer lastLoginId;
	protected String location;
	protected Float distance = 0.0F;
	protected Float roamingDistance = 0.0F;
	protected String onlineStatus;
	protected String aboutMeText;
	protected String seekingText;
	protected Boolean seekingMatchOnly = false;
	protected Boolean isOnline = false;
	protected Boolean hasPrimary = false;
	protected Photo primary;
	protected List<Photo> publicGallery;
	protected List<Photo> privateGallery;
	protected Match match;
	protected ProfileMedia media;
	protected Link link;
	
	/**
	 * These two distances have no accessors here; they matter only as candidates in
	 * getClosestDistance and, for the second, in isRoamingDistance.
	 */
	protected Float roamingToProfileDistance = 0.0F;
	protected Float profileToRoamingDistance = 0.0F;
}
