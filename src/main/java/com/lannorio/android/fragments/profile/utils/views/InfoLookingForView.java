/*
 * Shows what a profile is seeking: free text, gender, age range, spoken languages and location.
 * setup builds each value from profile fields, LookupHelper tables and the session member's
 * distance unit. Empty values hide their rows, and the whole view hides when no InfoRowLayout in
 * the root stays visible. The free-text TextView is not an InfoRowLayout, so it does not count
 * toward that final check.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;

public class InfoLookingForView extends LinearLayout
    {
	private static final String TAG = "InfoLookingForView";

	private TextView mTxtSeekingText;

	private InfoRowLayout mLayoutGender;

	private InfoRowLayout mLayoutAgeRange;

	private InfoRowLayout mLayoutLanguage;

	private InfoRowLayout mLayoutLocation;

	public InfoLookingForView(Context context)
	    {
		super(context);
		init();
	    }

	public InfoLookingForView(Context context, AttributeSet attrs)
	    {
		super(context, attrs);
		init();
	    }

	public InfoLookingForView(Context context, AttributeSet attrs,
	        int defStyleAttr)
	    {
		super(context, attrs, defStyleAttr);
		init();
	    }

	private void init()
	    {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_looking_for, this, true);
		mTxtSeekingText = (TextView) findViewById(R.id.tv_seeking);
		mLayoutGender = (InfoRowLayout) findViewById(R.id.layout_seeking_gender);
		mLayoutAgeRange = (InfoRowLayout) findViewById(R.id.layout_seeking_age);
		mLayoutLanguage = (InfoRowLayout) findViewById(R.id.layout_seeking_spoken_language);
		mLayoutLocation = (InfoRowLayout) findViewById(R.id.layout_seeking_location);
	    }

	public void setup(FullProfile fullProfile)
	    {
		// The seeking text goes through GenericHelper.getConvertedString first. The result is
		// shown only when it is non-empty.
		String seekingText = GenericHelper.getConvertedString(fullProfile
		        .getSeekingText());
		if (TextUtils.isEmpty(seekingText))
		    {
			mTxtSeekingText.setVisibility(View.GONE);
		    }
		else
		    {
			mTxtSeekingText.setVisibility(View.VISIBLE);
			mTxtSeekingText.setText(seekingText);
		    }

		mLayoutGender.setContent(fullProfile.getSeekingGender());

		// Gender type id 1 shows the woman icon; any other id shows the man icon.
		mLayoutGender.setImgRes(fullProfile.getSeekingGenderTypeId() == 1 ? R.drawable.woman : R.drawable.man);

		// Built as "min <and-string> max", e.g. 25 and 35 give "25 <and> 35". It is never empty,
		// so the age row always stays visible.
		String ageRange = fullProfile.getAgeMin()
		        + " "
		        + getResources().getString(R.string.update_seeking_aged_and)
		        + " " + fullProfile.getAgeMax();

		mLayoutAgeRange.setContent(ageRange);

		// The languages shown are the profile's own spoken languages, joined by newlines. The
		// seeking flag only decides whether the row appears.
		if (fullProfile.getSeekingSpokenLanguage())
		    {
			String newLine = "";
			String language = "";
			if (fullProfile.getSpecifics() != null)
			    {
				for (int i = 0; i < fullProfile.getSpecifics()
				        .getSpokenLanguages().size(); i++)
				    {
					if (i > 0)
					    {
						newLine = "\n";
					    }
					language = language
					        + newLine
					        + LookupHelper
					                .getValueWithValue(
					                        "SpokenLanguageType",
					                        fullProfile.getSpecifics()
					                                .getSpokenLanguages()
					                                .get(i));
				    }

			    }
			mLayoutLanguage.setContent(language);
		    }
		else
		    {
			mLayoutLanguage.setVisibility(View.GONE);
		    }

		String seekingRange = "";
		// Range type 2 is a distance, 4 a region, 1 a country and 3 worldwide. Any other id leaves
		// the text empty, which hides the location row.
		if (fullProfile.getSeekingRangeTypeId() == 2)
		    {
			seekingRange = fullProfile.getSeekingRangeDistance();
			// A distance value starting with "D" has that prefix removed and is looked up in the
			// km or miles table, chosen by the session unit compared without case; "D3" looks up
			// "3". Other values are shown as given.
			if (seekingRange.startsWith("D"))
			    {
				if (OasisSession.getCurrentSession().getCurrentMember().getDistanceUnit().equalsIgnoreCase("km")) {
					seekingRange = LookupHelper.getValueWithValue(SeekingType.RANGE, seekingRange.substring(1));
				}else{
					seekingRange = LookupHelper.getValueWithValue(SeekingType.RANGE_MI, seekingRange.substring(1));
				}
			    }
		    }
		else if (fullProfile.getSeekingRangeTypeId() == 4)
		    {
			seekingRange = fullProfile.getRegionName();
		    }// RegionIds
		else if (fullProfile.getSeekingRangeTypeId() == 1)
		    {
			seekingRange = LookupHelper.getValueWithValue(SeekingType.COUNTRY, String
			        .valueOf(fullProfile.getCountryId()));
		    }// CountryId
		else if (fullProfile.getSeekingRangeTypeId() == 3)
		    {
			seekingRange = getContext().getString(R.string.update_seeking_location_world);
		    }// Worldwide

		mLayoutLocation.setContent(seekingRange);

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
	 * Lookup table names passed to LookupHelper for the seeking location.
	 */
	public interface SeekingType
	    {
		String RANGE_ORIGIN = "SeekingRange";
		String RANGE = "SeekingRangeType";
		String RANGE_MI = "SeekingRangeTypeMi";
		String COUNTRY = "Country";
	    }
    }
