package com.lannorio.android.models.profile;

import java.io.Serializable;

/**
 * Criteria flags for a match; all default to false.
 */
public class Match implements Serializable
{
    private boolean twoWay;
    private boolean oneWay;
    private boolean gender;
    private boolean seekingAge;
    private boolean spokenLanguage;
    private boolean location;

    /**
     * @return the TwoWay
     */
    public boolean isTwoWay()
    {
        return twoWay;
    }

    /**
     * @param twoWay the twoWay to set
     */
    public void setTwoWay(boolean twoWay)
    {
        this.twoWay = twoWay;
    }

    /**
     * @return the oneWay
     */
    public boolean isOneWay()
    {
        return oneWay;
    }

    /**
     * @param oneWay the oneWay to set
     */
    public void setOneWay(boolean oneWay)
    {
        this.oneWay = oneWay;
    }

    /**
     * @return the gender
     */
    public boolean isGender()
    {
        return gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(boolean gender)
    {
        this.gender = gender;
    }

    /**
     * @return the seekingAge
     */
    public boolean isSeekingAge()
    {
        return seekingAge;
    }

    /**
     * @param seekingAge the seekingAge to set
     */
    public void setSeekingAge(boolean seekingAge)
    {
        this.seekingAge = seekingAge;
    }

    /**
     * @return the spokenLanguage
     */
    public boolean isSpokenLanguage()
    {
        return spokenLanguage;
    }

    /**
     * @param spokenLanguage the spokenLanguage to set
     */
    public void setSpokenLanguage(boolean spokenLanguage)
    {
        this.spokenLanguage = spokenLanguage;
    }

    public boolean isLocation() {
        return location;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }
}
