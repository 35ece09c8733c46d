/*
 * Shows five single-choice appearance items from one inflated layout and reports which ones the
 * user changed. init binds the items. setup fills each from the profile's specifics through
 * LookupHelper and assigns its request key and lookup category. hasChanged and getChangedParams
 * then read the items' change state. The map keys come from setup, so setup must run before
 * getChangedParams.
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

public class EditMyAppearanceView extends LinearLayout {

    private SingleChoiceListEditItem mViewHeight;
    private SingleChoiceListEditItem mViewBodyType;
    private SingleChoiceListEditItem mViewEthnicity;
    private SingleChoiceListEditItem mViewEyeColor;
    private SingleChoiceListEditItem mViewHairColor;

    public EditMyAppearanceView(Context context) {
        super(context);
        init();
    }

    public EditMyAppearanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditMyAppearanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot true makes this view the parent of the inflated items, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.layout_edit_profile_appearance,this,true);

        mViewHeight = (SingleChoiceListEditItem) findViewById(R.id.view_edit_height);
        mViewBodyType = (SingleChoiceListEditItem) findViewById(R.id.view_edit_body_type);
        mViewEthnicity = (SingleChoiceListEditItem) findViewById(R.id.view_edit_ethnicity);
        mViewEyeColor = (SingleChoiceListEditItem) findViewById(R.id.view_edit_eye_color);
        mViewHairColor = (SingleChoiceListEditItem) findViewById(R.id.view_edit_hair_color);
    }

    /**
     * Each item follows the same order: reset its change state, turn the stored id into display
     * text through its lookup category, set the request key and category, then set the content.
     * fullProfile.getSpecifics() is read for every item and must not be null.
     */
    public void setup(FullProfile fullProfile){
        mViewHeight.resetChanged();
        String defaultString = LookupHelper.getValueNotSkip("HeightType", fullProfile.getSpecifics().getHeightTypeId());
        mViewHeight.setParamKey("heightTypeId");
        mViewHeight.setKeyInLookUp("HeightType");
        mViewHeight.setContent(defaultString);

        mViewBodyType.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("BodyType", fullProfile.getSpecifics().getBodyTypeId());
        mViewBodyType.setParamKey("bodyTypeId");
        mViewBodyType.setKeyInLookUp("BodyType");
        mViewBodyType.setContent(defaultString);

        mViewEthnicity.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("EthnicityType", fullProfile.getSpecifics().getEthnicityTypeId());
        mViewEthnicity.setParamKey("ethnicityTypeId");
        mViewEthnicity.setKeyInLookUp("EthnicityType");
        mViewEthnicity.setContent(defaultString);

        mViewEyeColor.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("EyesType", fullProfile.getSpecifics().getEyesTypeId());
        // The request key "eyeTypeId" and the lookup category "EyesType" are independent strings,
        // so changing one does not change the other.
        mViewEyeColor.setParamKey("eyeTypeId");
        mViewEyeColor.setKeyInLookUp("EyesType");
        mViewEyeColor.setContent(defaultString);

        mViewHairColor.resetChanged();
        defaultString = LookupHelper.getValueNotSkip("HairType", fullProfile.getSpecifics().getHairTypeId());
        mViewHairColor.setParamKey("hairTypeId");
        mViewHairColor.setKeyInLookUp("HairType");
        mViewHairColor.setContent(defaultString);
    }

    /**
     * True if at least one of the five items reports a change; the chain stops at the first true.
     */
    public boolean hasChanged() {
        boolean hasChanged = false;

        if (mViewHeight.hasChanged() || mViewBodyType.hasChanged() || mViewEthnicity.hasChanged() ||
                mViewEyeColor.hasChanged() || mViewHairColor.hasChanged()) {
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Returns a new map with an entry only for each changed item, keyed by its request key.
     * Example: editing height and hair gives "heightTypeId" and "hairTypeId", and no edits give an
     * empty map.
     */
    public Map<String, Object> getChangedParams(){
        Map<String, Object> changedParams = new HashMap<>();

        if (mViewHeight.hasChanged()) {
            changedParams.put(mViewHeight.getParamKey(),mViewHeight.getValue());
        }
        if (mViewBodyType.hasChanged()) {
            changedParams.put(mViewBodyType.getParamKey(),mViewBodyType.getValue());
        }
        if (mViewEthnicity.hasChanged()) {
            changedParams.put(mViewEthnicity.getParamKey(),mViewEthnicity.getValue());
        }
        if (mViewEyeColor.hasChanged()) {
            changedParams.put(mViewEyeColor.getParamKey(),mViewEyeColor.getValue());
        }
        if (mViewHairColor.hasChanged()) {
            changedParams.put(mViewHairColor.getParamKey(),mViewHairColor.getValue());
        }

        return changedParams;
    }
}
