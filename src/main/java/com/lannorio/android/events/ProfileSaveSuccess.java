/*
 * Carries an age and a location as public fields, both set by the constructor.
 */
package com.lannorio.android.events;

/**
 * Event
 *
 */
public class ProfileSaveSuccess {

    public int age;
    public String location;

    public ProfileSaveSuccess(int age, String location) {
        this.age = age;
        this.location = location;
    }
}
