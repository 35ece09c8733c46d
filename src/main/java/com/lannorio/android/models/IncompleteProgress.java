/*
 * Holds three flags, each false by default. The fields are package-private, so code outside the
 * package reads them only through the getters.
 */
package com.lannorio.android.models;

public class IncompleteProgress {
    Boolean profileIncomplete = false;
    Boolean unverified = false;
    Boolean hasImage = false;

    public Boolean getProfileIncomplete() {
        return profileIncomplete;
    }

    public Boolean getUnverified() {
        return unverified;
    }

    public Boolean getHasImage() {
        return hasImage;
    }
}
