/*
 * Shows a profile's identity section: relationship, nationality, spoken languages and address.
 * setup fills each row from LookupHelper tables or profile fields. Rows with empty text hide
 * themselves, and the view hides when none remain visible. The address text joins place, region
 * and country on separate lines and adds the distance once, using the current session member's
 * distance unit.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.utilities.LookupHelper;

public class InfoIdentityView extends LinearLayout
    {
	static final String TAG = "InfoIdentityView";

	FullProfile mFullProfile;

	InfoRowLayout mLayoutRelationship;

	InfoRowLayout mLayoutNationality;

	InfoRowLayout mLayoutSpokenLanguage;

	InfoRowLayout mLayoutAddress;

	public InfoIdentityView(Context context)
	    {
		super(context);
		init();
	    }

	public InfoIdentityView(Context context, AttributeSet attrs)
	    {
		super(context, attrs);
		init();
	    }

	public InfoIdentityView(Context context, AttributeSet attrs,
	        int defStyleAttr)
	    {
		super(context, attrs, defStyleAttr);
		init();
	    }

	private void init()
	    {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_profile_identity, this, true);
		mLayoutRelationship = (InfoRowLayout) findViewById(R.id.layout_relationship);
		mLayoutNationality = (InfoRowLayout) findViewById(R.id.layout_nationality);
		mLayoutSpokenLanguage = (InfoRowLayout) findViewById(R.id.layout_spoken_language);
		mLayoutAddress = (InfoRowLayout) findViewById(R.id.layout_address);
	    }

	/**
	 * Marital status and nationality read getSpecifics() before the later null check, so specifics
	 * must be present at those points.
	 */
	public void setup(FullProfile fullProfile)
	    {
		mFullProfile = fullProfile;
		String maritalStatus = LookupHelper
		        .getValueWithValue(
		                "MaritalStatusType",
		                mFullProfile.getSpecifics().getMaritalStatusTypeId());
		mLayoutRelationship.setContent(maritalStatus);
		// Nationality goes through getValueNotSkip, unlike the other rows, which use
		// getValueWithValue.
		String nationality = LookupHelper
		        .getValueNotSkip(
		                "NationalityType",
		                mFullProfile.getSpecifics().getNationalityTypeId());
		mLayoutNationality.setContent(nationality);
		// Languages are joined with newlines. newLine stays empty for the first item, so ids for
		// two languages give "A\nB" with no leading break. No languages leaves the text empty and
		// the row hidden.
		String spokenLanguage = "";
		if (mFullProfile.getSpecifics() != null)
		    {
			String newLine = "";
			for (int i = 0; i < mFullProfile.getSpecifics()
			        .getSpokenLanguages().size(); i++)
			    {
				if (i > 0)
				    {
					newLine = "\n";
				    }
				spokenLanguage = spokenLanguage
				        + newLine
				        + LookupHelper
				                .getValueWithValue(
				                        "SpokenLanguageType",
				                        mFullProfile.getSpecifics()
				                                .getSpokenLanguages().get(i));
			    }

		    }

		mLayoutSpokenLanguage.setContent(spokenLanguage);
		String address = buildAddress(fullProfile);
        mLayoutAddress.setContent(address);

		// Same rule as the other info sections: hide the whole view when every InfoRowLayout in
		// the root is GONE.
		if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout)
		    {
			int visibility = View.GONE;
			for (int i = 0; i < ((LinearLayout) getChildAt(0))
			        .getChildCount(); i++)
			    {
				View child = ((LinearLayout) getChildAt(0)).getChildAt(i);
				if (child instanceof InfoRowLayout
				        && child.getVisibility() != View.GONE)
				    {
					visibility = View.VISIBLE;
					break;
				    }
			    }
			setVisibility(visibility);
		    }
	    }

    /**
     * Each present part gets its own line, and the distance follows the first part present. For
     * example, with no place, region "R", country id 5 and a distance of 12 km, the result is "R
     * (12km)", a line separator, then the country text. With nothing present the result is empty
     * and the row hides.
     */
    private String buildAddress(FullProfile fullProfile) {
        StringBuilder builder = new StringBuilder();
        boolean hasDistance = false;
        if(!TextUtils.isEmpty(fullProfile.getPlaceName())){
                builder.append(fullProfile.getPlaceName());
                hasDistance = true;
                appendDistance(builder, fullProfile);
                builder.append(System.getProperty("line.separator"));
        }
        if(!TextUtils.isEmpty(fullProfile.getRegionName())){
                builder.append(fullProfile.getRegionName());
                if(!hasDistance){
                    hasDistance = true;
                    appendDistance(builder, fullProfile);
                }
                builder.append(System.getProperty("line.separator"));
        }
        if(fullProfile.getCountryId() != 0){
            builder.append(LookupHelper.getValueWithValue("Country", String.valueOf(fullProfile.getCountryId())));
            if(!hasDistance){
                appendDistance(builder, fullProfile);
            }
        }
        return builder.toString();
    }

    /**
     * Formats " (" + distance + unit + ")", e.g. 12 and "km" give " (12km)". It reads the unit
     * from OasisSession, so a current session and member must exist.
     */
    private static void appendDistance(StringBuilder builder, FullProfile fullProfile){
        builder.append(" (" + fullProfile.getStaticDistance() + OasisSession.getCurrentSession().getCurrentMember().getDistanceUnit() + ")");
    }

}
