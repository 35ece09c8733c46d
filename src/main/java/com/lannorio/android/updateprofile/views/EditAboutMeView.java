/*
 * Compound view for editing the birthday, location and about-me text of a profile. init inflates
 * the layout and finds the three item views; setup must run before the other public methods,
 * because it stores the profile and loads every item. Location is not edited in place: tapping it
 * pushes a LocationFragment onto the edit fragment's stack with that fragment as target, and
 * updateLocation refreshes the shown text later. hasChanged and getChangedParams look only at
 * birthday and description, so a location change is never reported from here.
 */
package com.lannorio.android.updateprofile.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lannorio.android.R;
import com.lannorio.android.fragments.LocationFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.updateprofile.EditProfileFragment;
import com.lannorio.android.updateprofile.views.utils.DateEditItem;
import com.lannorio.android.updateprofile.views.utils.SingleChoiceListEditItem;
import com.lannorio.android.updateprofile.views.utils.TextInputEditItem;
import com.lannorio.android.utilities.DateUtils;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditAboutMeView extends LinearLayout {

    /**
     * Parsed from the profile's date-of-birth string during setup.
     */
    private Date          mBirthday;
    private FullProfile mFullProfile;
    private DateEditItem     mViewBirthday;
    private SingleChoiceListEditItem mViewLocation;
    private TextInputEditItem        mViewDescription;


    public EditAboutMeView(Context context) {
        super(context);
        init();
    }

    public EditAboutMeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditAboutMeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_profile_about_me, this, true);
        mViewBirthday = (DateEditItem) findViewById(R.id.view_birthday);
        mViewLocation = (SingleChoiceListEditItem) findViewById(R.id.view_location);
        mViewDescription = (TextInputEditItem) findViewById(R.id.view_description);
    }

    public void setup(final FullProfile profile, final EditProfileFragment editProfileFragment) {
        mFullProfile = profile;
        // Each item's change flag is cleared when a profile is loaded, so state left from an
        // earlier setup does not carry over.
        mViewBirthday.resetChanged();
        mBirthday = DateUtils.parse(profile.getDateOfBirth());
        mViewBirthday.setDate(mBirthday);
        // "dateOfBirth" becomes the map key in getChangedParams when the birthday changes.
        mViewBirthday.setParamKey("dateOfBirth");
        mViewLocation.resetChanged();
        mViewLocation.setContent(buildAddress(profile));
        mViewLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four bundle values give LocationFragment the current country, username,
                // place and region to start from.
                LocationFragment fragment = LocationFragment.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("oasis.com.location.country", profile.getCountryId());
                bundle.putString("oasis.com.location.username", profile.getUsername());
                bundle.putString("oasis.com.location.place", profile.getPlaceName());
                bundle.putString("oasis.com.location.region", profile.getRegionName());
                fragment.setArguments(bundle);
                // The edit fragment is set as target with request code 0, so the chosen location
                // can be returned to it.
                fragment.setTargetFragment(editProfileFragment, 0);
                editProfileFragment.pushFragmentToStack(fragment);
            }
        });

        mViewDescription.setDefault(R.string.update_profile_describe);
        mViewDescription.resetChanged();
        mViewDescription.setContent(GenericHelper.getConvertedString(profile.getAboutMeText()));
        // The description item carries request code 4000 and the parameter key "aboutMeText" used
        // by getChangedParams.
        mViewDescription.setRequestCode(EditProfileFragment.REQUEST_CODE_MY_DESCRIPTION);
        mViewDescription.setParamKey("aboutMeText");

    }

    public void updateLocation(FullProfile profile) {
        mViewLocation.setContent(buildAddress(profile));
    }

    public void updateDescription(String descript) {
        // Writes the text into the stored profile as well, so the model and the view agree;
        // mFullProfile is set only by setup, so setup must come first.
        mFullProfile.setAboutMeText(descript);
        mViewDescription.setContent(GenericHelper.getConvertedString(descript), true);
    }

    /**
     * Joins the non-empty parts with ", ". Example: place "Springfield", region "North" and
     * country id 12 give "Springfield, North, " plus the "Country" lookup value for "12". With
     * country id 0 and only the place set, the result is "Springfield, ".
     */
    private String buildAddress(FullProfile profile) {
        StringBuilder locationBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(profile.getPlaceName())) {
            locationBuilder.append(profile.getPlaceName());
            locationBuilder.append(", ");
        }
        if (!TextUtils.isEmpty(profile.getRegionName())) {
            locationBuilder.append(profile.getRegionName());
            locationBuilder.append(", ");
        }

        if (profile.getCountryId() != 0) {
            locationBuilder.append(LookupHelper.getValueWithValue("Country", String.valueOf(profile.getCountryId())));
        }
        return locationBuilder.toString();
    }

    /**
     * Location is left out.
     */
    public boolean hasChanged() {
        return mViewBirthday.hasChanged() || mViewDescription.hasChanged();
    }

    public int getNewAge() {
        return  mViewBirthday.getNewAge();
    }

    /**
     * Holds only changed items, keyed by their parameter keys; the map is empty when nothing
     * changed.
     */
    public Map<String, Object> getChangedParams() {
        Map<String, Object> mapParams = new HashMap<>();

        if (mViewBirthday.hasChanged()) {
            mapParams.put(mViewBirthday.getParamKey(), mViewBirthday.getValue());
        }

        if (mViewDescription.hasChanged()) {
            mapParams.put(mViewDescription.getParamKey(), mViewDescription.getValue());
        }
        return mapParams;
    }
}
