/*
 * Holds a profile's descriptive attributes as integer type ids, plus a list of spoken language
 * ids, with read-only getters. The ints are primitives, so any attribute that was never set reads
 * as 0.
 */
package com.lannorio.android.models.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileDetails implements Serializable
{
    /**
     * There are no setters, so any value other than 0 has to come from code that writes the
     * private fields directly.
     */
    private int ethnicityTypeId;
    private int maritalStatusTypeId;
    private int marriageViewTypeId;
    private int religionTypeId;
    /**
     * Starts as an empty ArrayList, so callers can iterate it without a null check unless the
     * field is replaced.
     */
    private List<Integer> spokenLanguages = new ArrayList<>();
    private int childWantTypeId;
    private int childHaveTypeId;
    private int foodTypeId;
    private int drinkTypeId;
    private int hairTypeId;
    private int eyesTypeId;
    private int heightTypeId;
    private int petHaveTypeId;
    private int smokeTypeId;
    private int bodyTypeId;
    private int starSignId;
    private int educationLevelId;
    private int occupationTypeId;
    private int transgenderId;
    private int nationalityTypeId;
    private int romanceTypeId;
    private int sportsPracticeTypeId;

    public int getEthnicityTypeId() {
        return ethnicityTypeId;
    }

    public int getMaritalStatusTypeId() {
        return maritalStatusTypeId;
    }

    public int getMarriageViewTypeId() {
        return marriageViewTypeId;
    }

    public int getReligionTypeId() {
        return religionTypeId;
    }

    /**
     * Returns the stored list itself, so adding or removing through the result changes this
     * object's languages.
     */
    public List<Integer> getSpokenLanguages() { return spokenLanguages; }

    public int getChildWantTypeId() {
        return childWantTypeId;
    }

    public int getChildHaveTypeId() {
        return childHaveTypeId;
    }

    public int getFoodTypeId() {
        return foodTypeId;
    }

    public int getDrinkTypeId() {
        return drinkTypeId;
    }

    public int getHairTypeId() {
        return hairTypeId;
    }

    public int getEyesTypeId() {
        return eyesTypeId;
    }

    public int getHeightTypeId() {
        return heightTypeId;
    }

    public int getPetHaveTypeId() {
        return petHaveTypeId;
    }

    public int getSmokeTypeId() {
        return smokeTypeId;
    }

    public int getBodyTypeId() {
        return bodyTypeId;
    }

    public int getStarSignId() {
        return starSignId;
    }

    public int getEducationLevelId() {
        return educationLevelId;
    }

    public int getOccupationTypeId() {
        return occupationTypeId;
    }

    public int getTransgenderId() {
        return transgenderId;
    }

    public int getNationalityTypeId() {
        return nationalityTypeId;
    }

    public int getRomanceTypeId() {
        return romanceTypeId;
    }

    public int getSportsPracticeTypeId() {
        return sportsPracticeTypeId;
    }
}
