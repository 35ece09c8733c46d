/*
 * Holds a code string and six alert on/off switches, each with a plain getter and setter. Every
 * field has a default: the code is empty and the switches are false. An object whose values were
 * never assigned therefore reads as all alerts off.
 */
package com.lannorio.android.models.settings;

public class GetAlertSettings {

   String code = "";
   /**
    * Boxed Boolean, so a setter may store null, and a caller unboxing that result into a boolean
    * would then throw.
    */
   Boolean profileViews = false;
   Boolean profileLikes = false;
   Boolean likeReminders = false;
   Boolean contactsOnline = false;
   Boolean photoLikes = false;
   Boolean suggestedMatches = false;

    public GetAlertSettings() {
    }

    public String getCode() {
        return code;
    }

    public Boolean getProfileViews() {
        return profileViews;
    }

    public Boolean getProfileLikes() {
        return profileLikes;
    }

    public Boolean getLikeReminders() {
        return likeReminders;
    }

    public Boolean getContactsOnline() {
        return contactsOnline;
    }

    public Boolean getPhotoLikes() {
        return photoLikes;
    }

    public Boolean getSuggestedMatches() {
        return suggestedMatches;
    }

    /**
     * Stores the code as given; no check on its value.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setProfileViews(Boolean profileViews) {
        this.profileViews = profileViews;
    }

    public void setProfileLikes(Boolean profileLikes) {
        this.profileLikes = profileLikes;
    }

    public void setLikeReminders(Boolean likeReminders) {
        this.likeReminders = likeReminders;
    }

    public void setContactsOnline(Boolean contactsOnline) {
        this.contactsOnline = contactsOnline;
    }

    public void setPhotoLikes(Boolean photoLikes) {
        this.photoLikes = photoLikes;
    }

    public void setSuggestedMatches(Boolean suggestedMatches) {
        this.suggestedMatches = suggestedMatches;
    }



}
