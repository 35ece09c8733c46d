/*
 * Shows a profile's appearance section with three rows: height, body type and eyes. The
 * constructors inflate the layout and bind the rows. setup then turns each specifics id into
 * display text through LookupHelper. A row with empty text hides itself in
 * InfoRowLayout.setContent. After that the whole view hides when no row under its first child
 * stays visible.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.utilities.LookupHelper;

public class InfoAppearanceView extends LinearLayout
    {
	static final String TAG = "InfoAppearanceView";

	/**
	 * Lookup table names passed to LookupHelper.getValueWithValue together with a specifics id.
	 */
	static final String BODY_TYPE = "BodyType";

	static final String HEIGHT_TYPE = "HeightType";

	static final String EYE_TYPE = "EyesType";

	FullProfile mFullProfile;

	InfoRowLayout mLayoutHeight;

	InfoRowLayout mLayoutBodyType;

	InfoRowLayout mLayoutEye;

	public InfoAppearanceView(Context context)
	    {
		super(context);
		init();
	    }

	public InfoAppearanceView(Context context, AttributeSet attrs)
	    {
		super(context, attrs);
		init();
	    }

	public InfoAppearanceView(Context context, AttributeSet attrs,
	        int defStyleAttr)
	    {
		super(context, attrs, defStyleAttr);
		init();
	    }

	/**
	 * Every constructor calls this, so the rows exist before setup runs.
	 */
	private void init()
	    {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_profile_appearance, this, true);
		mLayoutHeight = (InfoRowLayout) findViewById(R.id.layout_height);
		mLayoutBodyType = (InfoRowLayout) findViewById(R.id.layout_body_type);
		mLayoutEye = (InfoRowLayout) findViewById(R.id.layout_eye);
	    }

	/**
	 * Reads getSpecifics() without a null check, so the profile must have specifics.
	 */
	public void setup(FullProfile fullProfile)
	    {
		mFullProfile = fullProfile;
		String heightType = LookupHelper
		        .getValueWithValue(
		                HEIGHT_TYPE,
		                mFullProfile.getSpecifics().getHeightTypeId());
		mLayoutHeight.setContent(heightType);
		String bodyType = LookupHelper.getValueWithValue(BODY_TYPE,
		        mFullProfile.getSpecifics().getBodyTypeId());
		mLayoutBodyType.setContent(bodyType);
		String eyeType = LookupHelper.getValueWithValue(EYE_TYPE,
		        mFullProfile.getSpecifics().getEyesTypeId());
		mLayoutEye.setContent(eyeType);

		// Rows are direct children of the inflated root LinearLayout. If, say, all three lookups
		// return empty, all rows are GONE and this view becomes GONE too.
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

    }
