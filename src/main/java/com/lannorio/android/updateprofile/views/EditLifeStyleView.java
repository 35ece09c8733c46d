/*
 * Shows thirteen single-choice lifestyle items, all inflated from one layout, and reports which of
 * them the user edited. Each constructor runs init, which inflates the layout and binds every
 * item. setup then fills each item from a FullProfile and assigns its request key and lookup
 * category. hasChanged and getChangedParams read each item's own change state, so the view keeps
 * no state beyond the item references. setup must run before getChangedParams, because the map
 * keys it returns are the param keys assigned in setup.
 */
package com.lannorio.android.updateprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.updateprofile.views.utils.SingleChoiceListEditItem;
import com.lannorio.android.utilities.LookupHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The children come from the inflated layout rather than from code. All three constructors share
 * init, so inflation happens whether the view is built in code or from XML.
 */
public class EditLifeStyleView extends LinearLayout {

    /**
     * Each field is bound once in init and reused by setup, hasChanged and getChangedParams. A
     * layout missing one of these ids leaves the field null, and setup then throws.
     */
    private SingleChoiceListEditItem mViewIntent;
    private SingleChoiceListEditItem mViewMarriageViews;
    private SingleChoiceListEditItem mViewRomance;
    private SingleChoiceListEditItem mViewSports;
    private SingleChoiceListEditItem mViewOccupation;
    private SingleChoiceListEditItem mViewEducation;
    private SingleChoiceListEditItem mViewDrinkingHabits;
    private SingleChoiceListEditItem mViewSmokingHabits;
    private SingleChoiceListEditItem mViewFoodPreference;
    private SingleChoiceListEditItem mViewHaveChildren;
    private SingleChoiceListEditItem mViewWantChildren;
    private SingleChoiceListEditItem mViewHavePets;
    private SingleChoiceListEditItem mViewReligion;

    public EditLifeStyleView(Context context) {
        super(context);
        init();
    }

    public EditLifeStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditLifeStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Inflating with attachToRoot true makes this LinearLayout the parent of the layout's
        // views, so the findViewById calls below search them directly.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_edit_profile_life_style, this, true);

        // The casts assume each id in the layout is a SingleChoiceListEditItem; any other view
        // type throws ClassCastException here.
        mViewIntent = (SingleChoiceListEditItem) findViewById(R.id.view_edit_intention);
        mViewMarriageViews = (SingleChoiceListEditItem) findViewById(R.id.view_edit_marriage_views);
        mViewRomance = (SingleChoiceListEditItem) findViewById(R.id.view_edit_romance);
        mViewSports = (SingleChoiceListEditItem) findViewById(R.id.view_edit_sports);
        mViewOccupation = (SingleChoiceListEditItem) findViewById(R.id.view_edit_occupation);
        mViewEducation = (SingleChoiceListEditItem) findViewById(R.id.view_edit_education);
        mViewDrinkingHabits = (SingleChoiceListEditItem) findViewById(R.id.view_edit_drinking_habits);
        mViewSmokingHabits = (SingleChoiceListEditItem) findViewById(R.id.view_edit_smoking_habits);
        mViewFoodPreference = (SingleChoiceListEditItem) findViewById(R.id.view_edit_food_preference);
        mViewHaveChildren = (SingleChoiceListEditItem) findViewById(R.id.view_edit_have_children);
        mViewWantChildren = (SingleChoiceListEditItem) findViewById(R.id.view_edit_want_children);
        mViewHavePets = (SingleChoiceListEditItem) findViewById(R.id.view_edit_pets);
        mViewReligion = (SingleChoiceListEditItem) findViewById(R.id.view_edit_religion);
    }

    /**
     * Each item gets the same steps. Its change state is reset. The profile's stored type id is
     * turned into display text through LookupHelper, using the item's category. The item then
     * records its request key and lookup category, which getChangedParams later uses as the map
     * key. Calling setup again with another profile repeats these steps on the same items.
     */
    public void setup(FullProfile profile){
        mViewIntent.resetChanged();
        // The intention id comes straight from the profile, while every other item reads from
        // profile.getSpecifics(), which therefore must not be null.
        String defaultString = LookupHelper.getValueNotSkip("IntentType", profile.getIntentTypeId());
        // Content is applied here before the param key and lookup category; the other twelve items
        // apply it last.
        mViewIntent.setContent(defaultString);
        mViewIntent.setParamKey("intentTypeId");
        mViewIntent.setKeyInLookUp("IntentType");

        mViewMarriageViews.resetChanged();
        // defaultString is reused for every item; each value is passed to setContent before the
        // next lookup overwrites it.
        defaultString = LookupHelper.getValueNotSkip("MarriageViews", profile.getSpecifics().getMarriageViewTypeId());
        mViewMarriageViews.setParamKey("marriageViewTypeId");
        mViewMarriageViews.setKeyInLookUp("MarriageViews");
        mViewMarriageViews.setContent(defaultString);

        mViewRomance.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("Romance", profile.getSpecifics().getRomanceTypeId());
        mViewRomance.setParamKey("romanceTypeId");
        mViewRomance.setKeyInLookUp("Romance");
        mViewRomance.setContent(defaultString);

        mViewSports.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("SportsPractise", profile.getSpecifics().getSportsPracticeTypeId());
        mViewSports.setParamKey("sportsPracticeTypeId");
        mViewSports.setKeyInLookUp("SportsPractise");
        mViewSports.setContent(defaultString);

        mViewOccupation.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("OccupationType", profile.getSpecifics().getOccupationTypeId());
        mViewOccupation.setParamKey("occupationTypeId");
        mViewOccupation.setKeyInLookUp("OccupationType");
        mViewOccupation.setContent(defaultString);

        mViewEducation.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("EducationLevel", profile.getSpecifics().getEducationLevelId());
        // The request key "educationLevelTypeId" is a separate string from the lookup category
        // "EducationLevel" and the getter name. getChangedParams sends whatever key is set here.
        mViewEducation.setParamKey("educationLevelTypeId");
        mViewEducation.setKeyInLookUp("EducationLevel");
        mViewEducation.setContent(defaultString);

        mViewDrinkingHabits.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("DrinkType", profile.getSpecifics().getDrinkTypeId());
        mViewDrinkingHabits.setParamKey("drinkTypeId");
        mViewDrinkingHabits.setKeyInLookUp("DrinkType");
        mViewDrinkingHabits.setContent(defaultString);

        mViewSmokingHabits.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("SmokeType", profile.getSpecifics().getSmokeTypeId());
        mViewSmokingHabits.setParamKey("smokeTypeId");
        mViewSmokingHabits.setKeyInLookUp("SmokeType");
        mViewSmokingHabits.setContent(defaultString);

        mViewFoodPreference.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("FoodType", profile.getSpecifics().getFoodTypeId());
        mViewFoodPreference.setParamKey("foodTypeId");
        mViewFoodPreference.setKeyInLookUp("FoodType");
        mViewFoodPreference.setContent(defaultString);

        mViewHaveChildren.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("ChildHaveType", profile.getSpecifics().getChildHaveTypeId());
        mViewHaveChildren.setParamKey("childHaveTypeId");
        mViewHaveChildren.setKeyInLookUp("ChildHaveType");
        mViewHaveChildren.setContent(defaultString);

        mViewWantChildren.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("ChildWantType", profile.getSpecifics().getChildWantTypeId());
        mViewWantChildren.setParamKey("childWantTypeId");
        mViewWantChildren.setKeyInLookUp("ChildWantType");
        mViewWantChildren.setContent(defaultString);

        mViewHavePets.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("PetHaveType", profile.getSpecifics().getPetHaveTypeId());
        mViewHavePets.setParamKey("petHaveTypeId");
        mViewHavePets.setKeyInLookUp("PetHaveType");
        mViewHavePets.setContent(defaultString);

        mViewReligion.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("ReligionType", profile.getSpecifics().getReligionTypeId());
        mViewReligion.setParamKey("religionTypeId");
        mViewReligion.setKeyInLookUp("ReligionType");
        mViewReligion.setContent(defaultString);
    }

    /**
     * The || chain stops at the first item that reports a change. The result is false only when
     * none of the thirteen has changed.
     */
    public boolean hasChanged(){
        boolean hasChanged = false;

        if (mViewIntent.hasChanged() || mViewMarriageViews.hasChanged() || mViewRomance.hasChanged()
                || mViewSports.hasChanged() || mViewOccupation.hasChanged()
                || mViewEducation.hasChanged() || mViewDrinkingHabits.hasChanged()
                || mViewSmokingHabits.hasChanged() || mViewFoodPreference.hasChanged()
                || mViewHaveChildren.hasChanged() || mViewWantChildren.hasChanged()
                || mViewHavePets.hasChanged() || mViewReligion.hasChanged() ){
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Builds a fresh map with one entry per changed item, keyed by the param key set in setup and
     * valued by the item's getValue. Example: if only smoking and religion were edited, the map
     * holds exactly "smokeTypeId" and "religionTypeId"; with no edits it is empty. The thirteen
     * keys are distinct strings, so no entry overwrites another.
     */
    public Map<String, Object> getChangedParams() {
        Map<String, Object> changedParams = new HashMap<>();
        if (mViewIntent.hasChanged()) {
            changedParams.put(mViewIntent.getParamKey(),mViewIntent.getValue());
        }
        if (mViewMarriageViews.hasChanged()) {
            changedParams.put(mViewMarriageViews.getParamKey(),mViewMarriageViews.getValue());
        }
        if (mViewRomance.hasChanged()) {
            changedParams.put(mViewRomance.getParamKey(),mViewRomance.getValue());
        }
        if (mViewSports.hasChanged()) {
            changedParams.put(mViewSports.getParamKey(),mViewSports.getValue());
        }
        if (mViewOccupation.hasChanged()) {
            changedParams.put(mViewOccupation.getParamKey(),mViewOccupation.getValue());
        }
        if (mViewEducation.hasChanged()) {
            changedParams.put(mViewEducation.getParamKey(),mViewEducation.getValue());
        }
        if (mViewDrinkingHabits.hasChanged()) {
            changedParams.put(mViewDrinkingHabits.getParamKey(),mViewDrinkingHabits.getValue());
        }
        if (mViewSmokingHabits.hasChanged()) {
            changedParams.put(mViewSmokingHabits.getParamKey(),mViewSmokingHabits.getValue());
        }
        if (mViewFoodPreference.hasChanged()) {
            changedParams.put(mViewFoodPreference.getParamKey(),mViewFoodPreference.getValue());
        }
        if (mViewHaveChildren.hasChanged()) {
            changedParams.put(mViewHaveChildren.getParamKey(),mViewHaveChildren.getValue());
        }
        if (mViewWantChildren.hasChanged()) {
            changedParams.put(mViewWantChildren.getParamKey(),mViewWantChildren.getValue());
        }
        if (mViewHavePets.hasChanged()) {
            changedParams.put(mViewHavePets.getParamKey(),mViewHavePets.getValue());
        }
        if (mViewReligion.hasChanged()) {
            changedParams.put(mViewReligion.getParamKey(),mViewReligion.getValue());
        }

        return changedParams;
    }

}
