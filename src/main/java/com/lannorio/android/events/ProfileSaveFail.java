/*
 * Carries one public error message string, set by the constructor.
 */
package com.lannorio.android.events;

/**
 * Event
 *
 */
public class ProfileSaveFail {

    public String errorMsg;

    public ProfileSaveFail(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
