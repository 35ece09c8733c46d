/*
 * Provides the collapsible advanced section of a search form: a set of single-choice list items
 * plus two exclusion checkboxes, which together produce the advanced part of a search request. The
 * constructors inflate the layout and bind the child views, and a toggle button or a tap on the
 * title shows or hides the selection area. setup() must run before the form is read, because it
 * clears each item's changed state and gives it the lookup key for its choices and the request
 * parameter name it reports under. getChangedParams() then builds a map from those parameter names
 * and the checkbox states, and isEmpty() tells whether anything is selected.
 */
package com.lannorio.android.search.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lannorio.android.R;
import com.lannorio.android.search.views.searchitems.SingleChoiceListSearchEditItem;
import com.lannorio.android.utilities.LookupHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search advanced attributes view.
 */
public class SearchAdvancedCriteriaView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Each item is bound in init() but has no lookup key or parameter key until setup() runs, so
     * getChangedParams() depends on setup() being called first.
     */
    private SingleChoiceListSearchEditItem mViewRelationship, mViewNationality, mViewSpokenLanguages,
            mViewHeight, mViewBodyType, mViewEthnicity, mViewEyeColor,
            mViewHairColor, mViewIntent, mViewMarriageViews, mViewRomance, mViewSports, mViewOccupation,
            mViewEducation, mViewDrinkingHabits, mViewSmokingHabits, mViewFoodPreference, mViewHaveChildren,
            mViewWantChildren, mViewHavePets, mViewReligion, mViewStarSign;
    /**
     * These two checkboxes are always written to the request map, whatever their state, unlike the
     * list items, which are written only when non-empty.
     */
    private CheckBox mCbExcludesContacts, mCbExcludesTransGender;
    private ToggleButton mBtnExpand;
    private LinearLayout mLayoutSelections;
    private TextView mTxtAdvancedTitle;
    /**
     * Set by onCheckedChanged whenever either checkbox is toggled, and cleared by setup().
     */
    private boolean mHasChanged = false;
    /**
     * Mirrors the toggle button's checked state; it starts false to match the selection layout,
     * which init() hides.
     */
    private boolean mExpanded = false;

    /**
     * Every constructor goes through init(), so the children are inflated and bound whether the
     * view is built in code or from XML.
     */
    public SearchAdvancedCriteriaView(Context context) {
        super(context);
        init();
    }

    public SearchAdvancedCriteriaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchAdvancedCriteriaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout and binds every child view that later methods use, so it must finish
     * before setup() or any getter runs.
     */
    private void init() {
        // Passing this as the root with attachToRoot true makes the inflated children part of this
        // LinearLayout, which is what lets the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_search_advanced, this, true);
        mBtnExpand = (ToggleButton) findViewById(R.id.btn_expand);
        mTxtAdvancedTitle = (TextView) findViewById(R.id.tv_advanced_title);
        mLayoutSelections = (LinearLayout) findViewById(R.id.layout_search_selections);
        // Starts collapsed. Only the toggle listener below changes this visibility afterwards.
        mLayoutSelections.setVisibility(GONE);
        mTxtAdvancedTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title does not change the visibility itself. It flips the toggle, whose
                // listener does the work, so the button state and the layout cannot fall out of
                // step.
                mBtnExpand.setChecked(!mBtnExpand.isChecked());
            }
        });
        mBtnExpand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mExpanded = b;
                mLayoutSelections.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
            }
        });

        /* Get references to views */
        mViewRelationship = (SingleChoiceListSearchEditItem) findViewById(R.id.view_relationship_status);
        mViewNationality = (SingleChoiceListSearchEditItem) findViewById(R.id.view_nationality);
        mViewSpokenLanguages = (SingleChoiceListSearchEditItem) findViewById(R.id.view_spoken_languages);
        mViewHeight = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_height);
        mViewBodyType = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_body_type);
        mViewEthnicity = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_ethnicity);
        mViewEyeColor = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_eye_color);
        mViewHairColor = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_hair_color);
        mViewIntent = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_intention);
        mViewMarriageViews = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_marriage_views);
        mViewRomance = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_romance);
        mViewSports = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_sports);
        mViewOccupation = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_occupation);
        mViewEducation = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_education);
        mViewDrinkingHabits = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_drinking_habits);
        mViewSmokingHabits = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_smoking_habits);
        mViewFoodPreference = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_food_preference);
        mViewHaveChildren = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_have_children);
        mViewWantChildren = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_want_children);
        mViewHavePets = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_pets);
        mViewReligion = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_religion);
        mViewStarSign = (SingleChoiceListSearchEditItem) findViewById(R.id.view_edit_star_sign);
        mCbExcludesContacts = (CheckBox) findViewById(R.id.cb_excludes_previous_interaction);
        mCbExcludesTransGender = (CheckBox) findViewById(R.id.cb_excludes_transgender);
    }

    /**
     * Call this each time the form is shown for a new search. It pairs every item with the lookup
     * key that lists its choices and with the request parameter name used in getChangedParams(),
     * then sets both checkboxes to their defaults.
     */
    public void setup() {
        // Programmatic setChecked calls below do not set this again, because each checkbox
        // listener is detached while its default is applied.
        mHasChanged = false;

        mViewRelationship.resetChanged();
        mViewRelationship.setKeyInLookUp("MaritalStatusType");
        mViewRelationship.setParamKey("relationshipStatusTypes");

        mViewNationality.resetChanged();
        mViewNationality.setKeyInLookUp("NationalityType");
        mViewNationality.setParamKey("nationalityTypes");

        // These two lists stay index-aligned: position i of each refers to the same language.
        List<String> validLanguageKeys = new ArrayList<>();
        List<String> validLanguageValues = new ArrayList<>();

        // Builds the language choices by hand rather than relying only on the lookup key.
        JSONArray possibleLanguageKeyArray = LookupHelper.getInstance().getArray("SpokenLanguageType");
        try {

            for (int i = 0; i < possibleLanguageKeyArray.length(); i++) {
                // Example: an element {"id":"7","parts":["A","B"]} adds key "7" and entry "A",
                // because only the first element of parts is used as the entry.
                JSONObject obj = possibleLanguageKeyArray.getJSONObject(i);
                String key = obj.getString("id");
                String valueParts = obj.getJSONArray("parts").getString(0);
                // Both adds come after both reads, so if a JSONException is thrown part way
                // through an element, neither list gets a partial entry. The elements already read
                // before the failure stay in the lists and are still passed on below.
                validLanguageKeys.add(key);
                validLanguageValues.add(valueParts);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mViewSpokenLanguages.resetChanged();
        mViewSpokenLanguages.setKeyInLookUp("SpokenLanguageType");
        mViewSpokenLanguages.setParamKey("spokenLanguages");
        // The item gets the lists built above, so its choices are the ids and first parts read
        // from the lookup array.
        mViewSpokenLanguages.setKeysAndEntries(validLanguageKeys, validLanguageValues);


        mViewHeight.resetChanged();
        mViewHeight.setParamKey("heightTypes");
        mViewHeight.setKeyInLookUp("HeightType");

        mViewBodyType.resetChanged();
        mViewBodyType.setParamKey("bodyTypes");
        mViewBodyType.setKeyInLookUp("BodyType");

        mViewEthnicity.resetChanged();
        mViewEthnicity.setParamKey("ethnicityTypes");
        mViewEthnicity.setKeyInLookUp("EthnicityType");

        mViewEyeColor.resetChanged();
        mViewEyeColor.setParamKey("eyeColorTypes");
        mViewEyeColor.setKeyInLookUp("EyesType");

        mViewHairColor.resetChanged();
        mViewHairColor.setParamKey("hairTypes");
        mViewHairColor.setKeyInLookUp("HairType");

        mViewIntent.resetChanged();
        mViewIntent.setParamKey("intentTypes");
        mViewIntent.setKeyInLookUp("IntentType");

        mViewMarriageViews.resetChanged();
        mViewMarriageViews.setParamKey("marriageViewTypes");
        mViewMarriageViews.setKeyInLookUp("MarriageViews");

        mViewRomance.resetChanged();
        mViewRomance.setParamKey("romanceTypes");
        mViewRomance.setKeyInLookUp("Romance");

        mViewSports.resetChanged();
        mViewSports.setParamKey("sportsPracticeTypes");
        mViewSports.setKeyInLookUp("SportsPractise");

        mViewOccupation.resetChanged();
        mViewOccupation.setParamKey("occupationTypes");
        mViewOccupation.setKeyInLookUp("OccupationType");

        mViewEducation.resetChanged();
        mViewEducation.setParamKey("educationLevels");
        mViewEducation.setKeyInLookUp("EducationLevel");

        mViewDrinkingHabits.resetChanged();
        mViewDrinkingHabits.setParamKey("drinkingTypes");
        mViewDrinkingHabits.setKeyInLookUp("DrinkType");

        mViewSmokingHabits.resetChanged();
        mViewSmokingHabits.setParamKey("smokeTypes");
        mViewSmokingHabits.setKeyInLookUp("SmokeType");

        mViewFoodPreference.resetChanged();
        mViewFoodPreference.setParamKey("foodTypes");
        mViewFoodPreference.setKeyInLookUp("FoodType");

        mViewHaveChildren.resetChanged();
        mViewHaveChildren.setParamKey("haveChildrenTypes");
        mViewHaveChildren.setKeyInLookUp("ChildHaveType");

        mViewWantChildren.resetChanged();
        mViewWantChildren.setParamKey("wantChildrenTypes");
        mViewWantChildren.setKeyInLookUp("ChildWantType");

        mViewHavePets.resetChanged();
        mViewHavePets.setParamKey("petHaveTypes");
        mViewHavePets.setKeyInLookUp("PetHaveType");

        mViewReligion.resetChanged();
        mViewReligion.setParamKey("religionTypes");
        mViewReligion.setKeyInLookUp("ReligionType");

        mViewStarSign.resetChanged();
        mViewStarSign.setParamKey("starSigns");
        mViewStarSign.setKeyInLookUp("StarSignType");
        // Star sign is the only item besides spoken languages that is given explicit keys and
        // entries, taken from LookupHelper with the same lookup key it was just given.
        List<String> keys = LookupHelper.getKeysByKey("StarSignType", false);
        List<String> values = LookupHelper.getEntriesByKey("StarSignType", false);
        mViewStarSign.setKeysAndEntries(keys, values);

        // The listener is removed around setChecked so that restoring the default does not reach
        // onCheckedChanged and mark the form as changed.
        mCbExcludesContacts.setOnCheckedChangeListener(null);
        mCbExcludesContacts.setChecked(false);
        mCbExcludesContacts.setOnCheckedChangeListener(this);

        mCbExcludesTransGender.setOnCheckedChangeListener(null);
        // This box defaults to checked, so right after setup() isEmpty() returns false even when
        // nothing else is selected.
        mCbExcludesTransGender.setChecked(true);
        mCbExcludesTransGender.setOnCheckedChangeListener(this);
    }

    /**
     * Shared by both checkboxes, which register this view in setup(). It does not tell them apart,
     * and any toggle in either direction sets the flag.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        mHasChanged = true;
    }

    /**
     * Returns true only when every list item is empty and both checkboxes are unchecked. Star
     * sign and spoken languages are not part of this check.
     */
    public boolean isEmpty() {
        return mViewRelationship.isEmpty() &&
                mViewNationality.isEmpty() &&
                mViewHeight.isEmpty() &&
                mViewBodyType.isEmpty() &&
                mViewEthnicity.isEmpty() &&
                mViewEyeColor.isEmpty() &&
                mViewHairColor.isEmpty() &&
                mViewIntent.isEmpty() &&
                mViewMarriageViews.isEmpty() &&
                mViewRomance.isEmpty() &&
                mViewSports.isEmpty() &&
                mViewOccupation.isEmpty() &&
                mViewEducation.isEmpty() &&
                mViewDrinkingHabits.isEmpty() &&
                mViewSmokingHabits.isEmpty() &&
                mViewFoodPreference.isEmpty() &&
                mViewHaveChildren.isEmpty() &&
                mViewWantChildren.isEmpty() &&
                mViewHavePets.isEmpty() &&
                mViewReligion.isEmpty() &&
                !mCbExcludesTransGender.isChecked() &&
                !mCbExcludesContacts.isChecked();
    }

    /**
     * Returns the request parameters for the advanced criteria. Despite the method's name, it does
     * not read the items' changed state: each listed item is added when it is non-empty, under the
     * parameter key that setup() gave it, with whatever getValue() returns. The two checkbox
     * booleans are always added, so the map has at least two entries. Example: with only religion
     * selected, the map holds three keys: religionTypes, excludeMyLinks and isNonTransgender.
     */
    public Map<String, Object> getChangedParams() {
        // A HashMap keeps no order. The parameter keys set in setup() are all distinct, so no
        // entry replaces another.
        Map<String, Object> changedFields = new HashMap<>();

        if (!mViewRelationship.isEmpty()) {

            changedFields.put(mViewRelationship.getParamKey(), mViewRelationship.getValue());
        }
        if (!mViewNationality.isEmpty()) {

            changedFields.put(mViewNationality.getParamKey(), mViewNationality.getValue());
        }
        if (!mViewHeight.isEmpty()) {

            changedFields.put(mViewHeight.getParamKey(), mViewHeight.getValue());
        }
        if (!mViewBodyType.isEmpty()) {

            changedFields.put(mViewBodyType.getParamKey(), mViewBodyType.getValue());
        }
        if (!mViewEthnicity.isEmpty()) {

            changedFields.put(mViewEthnicity.getParamKey(), mViewEthnicity.getValue());
        }
        if (!mViewEyeColor.isEmpty()) {

            changedFields.put(mViewEyeColor.getParamKey(), mViewEyeColor.getValue());
        }
        if (!mViewHairColor.isEmpty()) {

            changedFields.put(mViewHairColor.getParamKey(), mViewHairColor.getValue());
        }
        if (!mViewIntent.isEmpty()) {

            changedFields.put(mViewIntent.getParamKey(), mViewIntent.getValue());
        }
        if (!mViewMarriageViews.isEmpty()) {

            changedFields.put(mViewMarriageViews.getParamKey(), mViewMarriageViews.getValue());
        }
        if (!mViewRomance.isEmpty()) {

            changedFields.put(mViewRomance.getParamKey(), mViewRomance.getValue());
        }
        if (!mViewSports.isEmpty()) {

            changedFields.put(mViewSports.getParamKey(), mViewSports.getValue());
        }
        if (!mViewOccupation.isEmpty()) {

            changedFields.put(mViewOccupation.getParamKey(), mViewOccupation.getValue());
        }
        if (!mViewEducation.isEmpty()) {

            changedFields.put(mViewEducation.getParamKey(), mViewEducation.getValue());
        }
        if (!mViewDrinkingHabits.isEmpty()) {

            changedFields.put(mViewDrinkingHabits.getParamKey(), mViewDrinkingHabits.getValue());
        }
        if (!mViewSmokingHabits.isEmpty()) {

            changedFields.put(mViewSmokingHabits.getParamKey(), mViewSmokingHabits.getValue());
        }
        if (!mViewFoodPreference.isEmpty()) {

            changedFields.put(mViewFoodPreference.getParamKey(), mViewFoodPreference.getValue());
        }
        if (!mViewHaveChildren.isEmpty()) {

            changedFields.put(mViewHaveChildren.getParamKey(), mViewHaveChildren.getValue());
        }
        if (!mViewWantChildren.isEmpty()) {

            changedFields.put(mViewWantChildren.getParamKey(), mViewWantChildren.getValue());
        }
        if (!mViewHavePets.isEmpty()) {

            changedFields.put(mViewHavePets.getParamKey(), mViewHavePets.getValue());
        }
        if (!mViewReligion.isEmpty()) {

            changedFields.put(mViewReligion.getParamKey(), mViewReligion.getValue());
        }
        // Star sign is written to the map here, even though isEmpty() does not check it.
        if (!mViewStarSign.isEmpty()) {

            changedFields.put(mViewStarSign.getParamKey(), mViewStarSign.getValue());
        }

        // Written as a Boolean whether checked or not, so the receiver always gets both flags,
        // including false.
        changedFields.put("excludeMyLinks", mCbExcludesContacts.isChecked());

        changedFields.put("isNonTransgender", mCbExcludesTransGender.isChecked());

        // A new map is built on every call, so a caller can change it without affecting later
        // calls.
        return changedFields;
    }
}
