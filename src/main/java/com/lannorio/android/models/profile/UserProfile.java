/*
 * Holds one user's profile in memory. This includes connection addresses, identifiers and
 * credentials, coded personal attributes, free text, three photo bitmaps and search preferences.
 * getCurrentUserProfile creates a single shared instance on its first call and returns that same
 * object afterwards, so every caller reads and writes one set of fields. Most accessors store or
 * return a field unchanged. getGender turns the stored code into a word, and getDetails turns six
 * of the coded attributes into display label and value pairs through LookupHelper.
 */
package com.lannorio.android.models.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.lannorio.android.utilities.LookupHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserProfile implements Serializable {


    /**
     * Connection addresses and identifiers; this class only stores and returns them, without
     * parsing or checking them.
     */
    private String directAddress;
    private String boshAddress;
    private String proxyAddress;
    private String jid;
    private String resource;
    private String memberId;
    private String userName;
    private String password;
    /**
     * Coded attribute values held as plain strings. getDetails resolves six of them (ethnicity,
     * marital status, religion, smoking, food and drink) through lookup tables, and the rest are
     * returned exactly as stored.
     */
    private String ethnicity;
    private String maritalStatus;
    private String religionType;
    private String language;
    private String childWant;
    private String childHave;
    private String foodType;
    private String drinkType;
    private String hairType;
    private String eyesType;
    private String heightType;
    private String petHaveType;
    private String smokeType;
    private String bodyType;
    private String educationLevel;
    private String starSign;
    private String occupationType;
    private String regionName;
    private String aboutMeText;
    private String seekingText;
    private String site;
    /**
     * Three separately stored bitmaps; nothing here scales one from another, so each must be set
     * on its own.
     */
    private Bitmap thumbnail;
    private Bitmap mediumThumbnail;
    private Bitmap largeThumbnail;
    /**
     * Age is kept as a string next to the date of birth, and neither is computed from the other,
     * so they can disagree if only one is set.
     */
    private String age;
    private Date dateOfBirth;
    /**
     * Raw gender code; getGender returns a word instead of this value.
     */
    private String gender;
    private String country;
    private String cultureCode;
    /**
     * Search preference flags, false until set.
     */
    private boolean seekingGenderRelationship;
    private boolean seekingGenderCasual;
    private boolean seekingGenderFriendship;
    private boolean seekingSpokenLanguage;
    private boolean seekingMatchOnly;
    /**
     * Age range bounds, 0 until set; the setters store any values without checking that the
     * minimum is not above the maximum.
     */
    private int ageMin;
    private int ageMax;
    private String placeName;

    /**
     * Shared instance handed out by getCurrentUserProfile; only that method assigns it, and
     * nothing shown clears it.
     */
    private static UserProfile instance;


    // Returning the current instance of User Profile
    public static UserProfile getCurrentUserProfile() {
        // Created on the first call, so the first caller gets an empty profile whose fields are
        // all null, false or 0 until setters fill them.
        if (instance == null) {
            instance = new UserProfile();
        }

        return instance;
    }

    // ------------------------------------------------ Getter and Setter UserProfile Information's starts ------------------------- //

    public String getDirectAddress() {
        return directAddress;
    }

    public void setDirectAddress(String directAddress) {
        this.directAddress = directAddress;
    }

    public String getBoshAddress() {
        return boshAddress;
    }

    public void setBoshAddress(String boshAddress) {
        this.boshAddress = boshAddress;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the small bitmap, or null if setThumbnail has not been called.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }


    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Stores the Date object passed in, not a copy, so later changes to that object show through
     * getDateOfBirth.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        // Only the code "1" maps to "Female"; any other value, including "0" or an empty string,
        // yields "Male". The field must be set to a non-null value first, since equals is called
        // on it.
        if(this.gender.equals("1"))
        {
            return "Female";
        }

        return "Male";
    }

    /**
     * Stores the raw code, so setter and getter do not round-trip: after setGender("1"),
     * getGender() returns "Female", not "1".
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCultureCode() {
        return cultureCode;
    }

    public void setCultureCode(String cultureCode) {
        this.cultureCode = cultureCode;
    }

    public boolean isSeekingGenderRelationship() {
        return seekingGenderRelationship;
    }

    public void setSeekingGenderRelationship(boolean seekingGenderRelationship) {
        this.seekingGenderRelationship = seekingGenderRelationship;
    }

    public boolean isSeekingGenderCasual() {
        return seekingGenderCasual;
    }

    public void setSeekingGenderCasual(boolean seekingGenderCasual) {
        this.seekingGenderCasual = seekingGenderCasual;
    }

    public boolean isSeekingGenderFriendship() {
        return seekingGenderFriendship;
    }

    public void setSeekingGenderFriendship(boolean seekingGenderFriendship) {
        this.seekingGenderFriendship = seekingGenderFriendship;
    }

    public boolean isSeekingSpokenLanguage() {
        return seekingSpokenLanguage;
    }

    public void setSeekingSpokenLanguage(boolean seekingSpokenLanguage) {
        this.seekingSpokenLanguage = seekingSpokenLanguage;
    }

    public boolean isSeekingMatchOnly() {
        return seekingMatchOnly;
    }

    public void setSeekingMatchOnly(boolean seekingMatchOnly) {
        this.seekingMatchOnly = seekingMatchOnly;
    }

    public int getAgeMin() {
        return ageMin;
    }

    /**
     * No range check: a negative value, or one above getAgeMax, is stored as given.
     */
    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }


    public String getPlaceName() {
        return placeName;
    }

    /**
     * Place, region and country are separate fields; setting one does not update the others.
     */
    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }


    public String getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public Bitmap getMediumThumbnail() {
        return mediumThumbnail;
    }

    public void setMediumThumbnail(Bitmap mediumThumbnail) {
        this.mediumThumbnail = mediumThumbnail;
    }

    public Bitmap getLargeThumbnail() {
        return largeThumbnail;
    }

    public void setLargeThumbnail(Bitmap largeThumbnail) {
        this.largeThumbnail = largeThumbnail;
    }


    // Label/value pairs of the profile attributes, resolved through the lookup tables
    public List<Pair<String, String>> getDetails(Context context) {

        // Each row pairs a fixed display label with the text the helper returns for a table name
        // and a stored code, for example the table "EthnicityType" with the ethnicity field's
        // code.
        LookupHelper helper = LookupHelper.getInstance();

        // Rows are added in a fixed order, ethnicity first and drinking habits last, so callers
        // get exactly six entries in that order each time.
        List<Pair<String, String>> attributes = new ArrayList<>();
        attributes.add(new Pair<>("Ethnicity", helper.getValue("EthnicityType", this.ethnicity)));
        attributes.add(new Pair<>("Marital Status", helper.getValue("MaritalStatusType", this.maritalStatus)));
        attributes.add(new Pair<>("Religion", helper.getValue("ReligionType", this.religionType)));
        attributes.add(new Pair<>("Smoking Habits", helper.getValue("SmokeType", this.smokeType)));
        attributes.add(new Pair<>("Food Preference", helper.getValue("FoodType", this.foodType)));
        attributes.add(new Pair<>("Drinking Habits", helper.getValue("DrinkType", this.drinkType)));

        return attributes;
    }


// ------------------------------- getter and setter starts

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getReligionType() {
        return religionType;
    }

    public void setReligionType(String religionType) {
        this.religionType = religionType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getChildWant() {
        return childWant;
    }

    public void setChildWant(String childWant) {
        this.childWant = childWant;
    }

    public String getChildHave() {
        return childHave;
    }

    public void setChildHave(String childHave) {
        this.childHave = childHave;
    }

    public String getFoodType() {
        return foodType;
    }

    public void setFoodType(String foodType) {
        this.foodType = foodType;
    }

    public String getDrinkType() {
        return drinkType;
    }

    public void setDrinkType(String drinkType) {
        this.drinkType = drinkType;
    }

    public String getHairType() {
        return hairType;
    }

    public void setHairType(String hairType) {
        this.hairType = hairType;
    }

    public String getEyesType() {
        return eyesType;
    }

    public void setEyesType(String eyesType) {
        this.eyesType = eyesType;
    }

    public String getHeightType() {
        return heightType;
    }

    public void setHeightType(String heightType) {
        this.heightType = heightType;
    }

    public String getPetHaveType() {
        return petHaveType;
    }

    public void setPetHaveType(String petHaveType) {
        this.petHaveType = petHaveType;
    }

    public String getSmokeType() {
        return smokeType;
    }

    public void setSmokeType(String smokeType) {
        this.smokeType = smokeType;
    }

    public String getBodyType() {
        return bodyType;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public String getEducationLevel() {
        return educationLevel;
    }

    public void setEducationLevel(String educationLevel) {
        this.educationLevel = educationLevel;
    }

    public String getStarSign() {
        return starSign;
    }

    public void setStarSign(String starSign) {
        this.starSign = starSign;
    }

    public String getOccupationType() {
        return occupationType;
    }

    public void setOccupationType(String occupationType) {
        this.occupationType = occupationType;
    }

    public String getAboutMeText() {
        return aboutMeText;
    }

    /**
     * Free text kept as given; unlike the coded attributes, it is not passed through the lookup
     * tables.
     */
    public void setAboutMeText(String aboutMeText) {
        this.aboutMeText = aboutMeText;
    }

    public String getSeekingText() {
        return seekingText;
    }

    public void setSeekingText(String seekingText) {
        this.seekingText = seekingText;
    }



}
