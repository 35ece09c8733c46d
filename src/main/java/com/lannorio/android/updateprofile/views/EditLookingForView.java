/*
 * Builds the editor for what a profile is looking for. It holds a description text item, a
 * two-option gender item, an age range item, a location item and a spoken-language toggle, plus
 * two checkboxes. The location choices are assembled from lookup data and the profile. init
 * inflates and binds the views, and setup fills them from a FullProfile and clears change
 * tracking. hasChanged and getChangedParams then report edits. The items track their own changes,
 * while toggles of the two checkboxes are recorded in this view's mHasChanged flag through
 * onCheckedChanged.
 */
package com.lannorio.android.updateprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.updateprofile.EditProfileFragment;
import com.lannorio.android.updateprofile.views.utils.AgesChoiceListEditItem;
import com.lannorio.android.updateprofile.views.utils.SingleChoiceArrayListEditItem;
import com.lannorio.android.updateprofile.views.utils.TextInputEditItem;
import com.lannorio.android.updateprofile.views.utils.TwoBooleansEditItem;
import com.lannorio.android.updateprofile.views.utils.TwoOptionsEditItem;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditLookingForView extends LinearLayout implements CompoundButton.OnCheckedChangeListener{

    private TextInputEditItem mViewSeekingDescription;
    private TwoOptionsEditItem mViewSeekingGender;
    private AgesChoiceListEditItem mViewSeekingAge;
    private SingleChoiceArrayListEditItem mViewSeekingLocation;
    private TwoBooleansEditItem mViewSpokenLanguage;
    private CheckBox mCheckBoxTransGender;
    private CheckBox mCheckBoxMatchCriteria;
    /**
     * Set only by the checkbox listener and cleared by init and setup; one flag covers both
     * checkboxes.
     */
    private boolean mHasChanged;

    public EditLookingForView(Context context) {
        super(context);
        init();
    }

    public EditLookingForView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditLookingForView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mHasChanged = false;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_edit_profile_looking_for, this, true);

        mViewSeekingDescription = (TextInputEditItem) findViewById(R.id.view_looking_for_seeking_description);
        mViewSeekingGender = (TwoOptionsEditItem) findViewById(R.id.view_edit_seeking_gender);
        mViewSeekingAge = (AgesChoiceListEditItem) findViewById(R.id.view_edit_age);
        mViewSeekingLocation = (SingleChoiceArrayListEditItem) findViewById(R.id.view_edit_location);
        mViewSpokenLanguage = (TwoBooleansEditItem) findViewById(R.id.view_edit_languages);
        mCheckBoxTransGender = (CheckBox) findViewById(R.id.cb_trans_gender);
        mCheckBoxMatchCriteria = (CheckBox) findViewById(R.id.cb_match_criteria);
    }

    public void setup(FullProfile profile){
        mHasChanged = false;

        String txt;
        List<String> languageOptions = new ArrayList<>();
        List<String> languageValues = new ArrayList<>();

        txt = GenericHelper.getConvertedString(profile.getSeekingText());
        mViewSeekingDescription.setDefault(R.string.update_seeking_lookingfor_describe);
        mViewSeekingDescription.resetChanged();
        mViewSeekingDescription.setContent(txt);
        mViewSeekingDescription.setRequestCode(EditProfileFragment.REQUEST_CODE_LOOKING_FOR);
        mViewSeekingDescription.setParamKey("seekingText");

        mViewSeekingGender.resetChanged();
        // The two accepted keys are "1" and "2"; the profile's seeking gender type id is shown
        // against them.
        mViewSeekingGender.setKeys("1","2");
        mViewSeekingGender.setParamKey("seekingGenderTypeId");
        mViewSeekingGender.setContent(profile.getSeekingGenderTypeId());

        mViewSeekingAge.resetChanged();
        mViewSeekingAge.setContent(profile.getAgeMin(), profile.getAgeMax());

        // Location choices are built as two parallel lists, values and display text. They come in
        // this order: the sorted distance ranges, the profile's region if known, the country, then
        // the lookup entry for "3". Example: ranges with ids 10 and 50 plus a region give the
        // values D10, D50, 4, 1, 3.
        List<JSONObject> seekingRanges = GenericHelper.sortJson(LookupHelper.getInstance().getArray("SeekingRangeType"));
        ArrayList<String> seekingValues = new ArrayList<>();
        ArrayList<String> seekingContent = new ArrayList<>();

        try{
            // Distance ranges are keyed with a "D" prefix
            for(int i=0; i < seekingRanges.size(); i++){
                // The "D" prefix keeps distance ids apart from the fixed values "1", "3" and "4"
                // added below. The display text is the first element of the entry's "parts" array.
                seekingValues.add("D" + seekingRanges.get(i).getString("id"));
                seekingContent.add(seekingRanges.get(i).getJSONArray("parts").get(0).toString());
            }
        } catch(JSONException jsone){
            jsone.printStackTrace();
        }

        // The region choice exists only when the profile has a region name, so the value "4" may
        // be absent from the list.
        if (profile.getRegionName() != null){
            seekingValues.add("4");
            seekingContent.add(profile.getRegionName());
        }

        seekingValues.add("1");
        seekingContent.add(LookupHelper.getInstance().getCountryContent(profile.getCountryId() + ""));

        String number = "";
        seekingValues.add("3");
        seekingContent.add(LookupHelper.getInstance().getValue("SeekingRange", "3"));

        // Picks the preselected text. A matching distance value wins. Otherwise the range type id
        // is used, unless it is 2 or is not in the list. If neither matches, number stays empty.
        // Example: a distance of "D50" selects the content at index 1 of the list above.
        if (seekingValues.contains(profile.getSeekingRangeDistance())) {
            number = seekingContent.get(seekingValues.indexOf(profile.getSeekingRangeDistance()));
        } else if (profile.getSeekingRangeTypeId() != 2 && seekingValues.contains(String.valueOf(profile.getSeekingRangeTypeId()))){
            number = seekingContent.get(seekingValues.indexOf(String.valueOf(profile.getSeekingRangeTypeId())));
        }

        mViewSeekingLocation.resetChanged();
        mViewSeekingLocation.setParamKey("maxDistance");
        // setList comes before setContent, and number is either one of the content strings just
        // set or empty.
        mViewSeekingLocation.setList(seekingValues, seekingContent);
        mViewSeekingLocation.setContent(number);

        txt = "";
        // Joins language names with the localized "or" string between them, so two languages give
        // "A or B"; with no languages txt stays empty.
        for (int i = 0; i < profile.getSpecifics().getSpokenLanguages().size(); i++){
            if (i > 0){
                txt += " " + getResources().getString(R.string.update_seeking_languages_or) + " ";
            }
            txt += GenericHelper.getValueFromLookup("SpokenLanguageType", String.valueOf(profile.getSpecifics().getSpokenLanguages().get(i)));
        }

        languageOptions.add(getResources().getString(R.string.update_seeking_languages_any));
        languageOptions.add(txt);

        languageValues.add("false");
        languageValues.add("true");
        mViewSpokenLanguage.resetChanged();
        // The first option is the localized "any" string and the second is the joined languages;
        // setValue then chooses between them from the profile's boolean.
        mViewSpokenLanguage.setOptions(getResources().getString(R.string.update_seeking_languages_any), txt);
        mViewSpokenLanguage.setValue(profile.getSeekingSpokenLanguage());
        mViewSpokenLanguage.setParamKey("seekingSpokenLanguage");

        // The listener is detached while each checkbox is set from the profile, so the
        // programmatic setChecked does not call onCheckedChanged and mark the view as changed. It
        // is reattached right afterwards.
        mCheckBoxTransGender.setOnCheckedChangeListener(null);
        mCheckBoxTransGender.setChecked(profile.getSeekingNonTransgender());
        mCheckBoxTransGender.setOnCheckedChangeListener(this);
        mCheckBoxMatchCriteria.setOnCheckedChangeListener(null);
        mCheckBoxMatchCriteria.setChecked(profile.getSeekingMatchOnly());
        mCheckBoxMatchCriteria.setOnCheckedChangeListener(this);
    }

    public void updateDescription(String message){
        // Replaces the description text after setup, converted the same way setup converts the
        // stored seeking text.
        mViewSeekingDescription.setContent(GenericHelper.getConvertedString(message), true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Any toggle sets the flag, even one that returns a checkbox to its original state. Only
        // setup or init clears it.
        mHasChanged = true;
    }

    public boolean hasChanged() {
        // Combines the checkbox flag with each item's own change state; the result is true if any
        // one of them reports a change.
        return mHasChanged
                || mViewSeekingDescription.hasChanged()
                || mViewSeekingGender.hasChanged()
                || mViewSeekingAge.hasChanged()
                || mViewSeekingLocation.hasChanged()
                || mViewSpokenLanguage.hasChanged();
    }

    public Map<String, Object> getChangedParams(){
        Map<String, Object> changedParams = new HashMap<>();
        if (mViewSeekingDescription.hasChanged()) {
            changedParams.put(mViewSeekingDescription.getParamKey(),mViewSeekingDescription.getValue());
        }
        if (mViewSeekingGender.hasChanged()) {
            changedParams.put(mViewSeekingGender.getParamKey(),mViewSeekingGender.getValue());
        }
        if (mViewSeekingAge.hasChanged()) {
            // The age item contributes its own map of changed entries rather than a single key and
            // value.
            changedParams.putAll(mViewSeekingAge.getChangedParams());
        }
        if (mViewSeekingLocation.hasChanged()) {
            changedParams.put(mViewSeekingLocation.getParamKey(),mViewSeekingLocation.getValue());
        }
        if (mViewSpokenLanguage.hasChanged()) {
            changedParams.put(mViewSpokenLanguage.getParamKey(),mViewSpokenLanguage.getValue());
        }
        // Both checkbox states are sent together whenever either one was toggled, since a single
        // flag covers both.
        if (mHasChanged) {
            changedParams.put("seekingNonTransgender", mCheckBoxTransGender.isChecked());
            changedParams.put("seekingMatchOnly", mCheckBoxMatchCriteria.isChecked());
        }

        return changedParams;
    }
}
