/*
 * Compound view for editing relationship status, nationality, first and second spoken language,
 * and a transgender flag. setup loads each item from the profile's specifics. For each list item
 * it clears the change flag, looks up the display text for the stored id, then sets the lookup
 * table name and parameter key before the content. hasChanged and getChangedParams cover all five
 * items and report the changed ones as a map from parameter key to new value.
 */
package com.lannorio.android.updateprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.updateprofile.views.utils.SingleChoiceListEditItem;
import com.lannorio.android.updateprofile.views.utils.TwoOptionsEditItem;
import com.lannorio.android.utilities.LookupHelper;

import java.util.HashMap;
import java.util.Map;

public class EditIdentityView extends LinearLayout {


    private SingleChoiceListEditItem mViewRelationship;
    private SingleChoiceListEditItem mViewNationality;
    private SingleChoiceListEditItem mViewFirstLanguage;
    private SingleChoiceListEditItem mViewSecondLanguage;
    private TwoOptionsEditItem mViewTransgender;


    public EditIdentityView(Context context) {
        super(context);
        init();
    }

    public EditIdentityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditIdentityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_profile_identity, this, true);
        mViewRelationship = (SingleChoiceListEditItem) findViewById(R.id.view_relationship_status);
        mViewNationality = (SingleChoiceListEditItem) findViewById(R.id.view_nationality);
        mViewFirstLanguage = (SingleChoiceListEditItem) findViewById(R.id.view_first_language);
        mViewSecondLanguage = (SingleChoiceListEditItem) findViewById(R.id.view_second_language);
        mViewTransgender = (TwoOptionsEditItem) findViewById(R.id.view_transgender);
    }

    public void setup(FullProfile profile) {

        mViewRelationship.resetChanged();
        // Converts the stored id to its display text in the "MaritalStatusType" table; the same
        // table name is set on the item so choices come from the same table.
        String value = LookupHelper.getValueNotSkip("MaritalStatusType", profile.getSpecifics().getMaritalStatusTypeId());
        mViewRelationship.setKeyInLookUp("MaritalStatusType");
        mViewRelationship.setParamKey("maritalStatusTypeId");
        mViewRelationship.setContent(value);

        mViewNationality.resetChanged();
        value = LookupHelper.getValueNotSkip("NationalityType", profile.getSpecifics().getNationalityTypeId());
        mViewNationality.setKeyInLookUp("NationalityType");
        mViewNationality.setParamKey("nationalityTypeId");
        mViewNationality.setContent(value);

        mViewFirstLanguage.resetChanged();
        // The spoken-language list may be empty, and 0 is passed in place of a missing id.
        // Example: list [7] gives first 7 and second 0; an empty list gives 0 for both.
        value = LookupHelper.getValueNotSkip("SpokenLanguageType",
                profile.getSpecifics().getSpokenLanguages().isEmpty() ? 0 : profile.getSpecifics().getSpokenLanguages().get(0));
        mViewFirstLanguage.setKeyInLookUp("SpokenLanguageType");
        mViewFirstLanguage.setParamKey("firstLanguageId");
        mViewFirstLanguage.setContent(value);

        mViewSecondLanguage.resetChanged();
        value = LookupHelper.getValueNotSkip("SpokenLanguageType",
                profile.getSpecifics().getSpokenLanguages().size() > 1 ? profile.getSpecifics().getSpokenLanguages().get(1) : 0);
        mViewSecondLanguage.setKeyInLookUp("SpokenLanguageType");
        mViewSecondLanguage.setParamKey("secondLanguageId");
        mViewSecondLanguage.setContent(value);


        mViewTransgender.resetChanged();

        mViewTransgender.setParamKey("transgenderId");
        // The two options are keyed "0" and "1", and setContent chooses between them by the
        // profile's transgenderId.
        mViewTransgender.setKeys("0", "1");
        mViewTransgender.setContent(profile.getSpecifics().getTransgenderId());
    }


    public boolean hasChanged() {
        // True as soon as any one of the five items reports a change.
        return mViewRelationship.hasChanged()
                || mViewNationality.hasChanged()
                || mViewFirstLanguage.hasChanged()
                || mViewSecondLanguage.hasChanged()
                || mViewTransgender.hasChanged();
    }

    /**
     * Example: if only nationality changed, the result is a single entry under "nationalityTypeId"
     * holding that item's getValue().
     */
    public Map<String, Object> getChangedParams() {
        Map<String, Object> mapParams = new HashMap<>();

        if (mViewRelationship.hasChanged()) {
            mapParams.put(mViewRelationship.getParamKey(), mViewRelationship.getValue());
        }

        if (mViewNationality.hasChanged()) {
            mapParams.put(mViewNationality.getParamKey(), mViewNationality.getValue());
        }

        if (mViewFirstLanguage.hasChanged()) {
            mapParams.put(mViewFirstLanguage.getParamKey(), mViewFirstLanguage.getValue());
        }

        if (mViewSecondLanguage.hasChanged()) {
            mapParams.put(mViewSecondLanguage.getParamKey(), mViewSecondLanguage.getValue());
        }

        if (mViewTransgender.hasChanged()) {
            mapParams.put(mViewTransgender.getParamKey(), mViewTransgender.getValue());
        }


        // Empty when nothing changed, so the caller can tell there is nothing to send.
        return mapParams;
    }
}
