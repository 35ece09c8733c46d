/*
 * Shows a profile's interests as a vertical list of dot-prefixed rows. setup wraps getInterests()
 * in an ArrayAdapter subclass and hands it to a LinearListView. If the adapter holds no items, the
 * whole view is hidden.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;

import java.util.List;

public class InfoInterestsView extends LinearLayout
    {
	private static final String TAG = "InfoInterestsView";

	private LinearListView mLstInterests;

	public InfoInterestsView(Context context)
	    {
		super(context);
		init();
	    }

	public InfoInterestsView(Context context, AttributeSet attrs)
	    {
		super(context, attrs);
		init();
	    }

	public InfoInterestsView(Context context, AttributeSet attrs,
	        int defStyleAttr)
	    {
		super(context, attrs, defStyleAttr);
		init();
	    }

	/**
	 * Called by every constructor, so mLstInterests is bound before setup.
	 */
	private void init()
	    {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_profile_interests, this, true);
		mLstInterests = (LinearListView) findViewById(R.id.lst_interests);
	    }

	/**
	 * A new adapter is built on each call. The view is only ever set GONE here, never back to
	 * VISIBLE.
	 */
	public void setup(FullProfile fullProfile)
	    {
		InterestAdapter interestAdapter = new InterestAdapter(getContext(),
		        R.layout.view_profile_row, fullProfile.getInterests());
		mLstInterests.setAdapter(interestAdapter);
		if (interestAdapter.isEmpty())
		    {
			setVisibility(GONE);
		    }
	    }

	/**
	 * Inflates view_profile_row for each interest and puts the text in its TextView.
	 */
	private class InterestAdapter extends ArrayAdapter<String>
	    {
		InterestAdapter(Context context, int resource, List<String> interests)
		    {
			super(context, resource, interests);
		    }

		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		    {
			// Inflates a row only when the list offers no recycled view to reuse.
			if (convertView == null)
			    {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.view_profile_row,
				        parent, false);
			    }
			ImageView imgIcon = (ImageView) convertView
			        .findViewById(R.id.iv_profile_row);
			imgIcon.setImageResource(R.drawable.profile_interests_black_dot);
			// The unqualified LayoutParams resolves to LinearLayout.LayoutParams. The icon's
			// parent in view_profile_row must therefore be a LinearLayout for this cast to
			// succeed.
			LayoutParams layoutParams = (LayoutParams) imgIcon.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			imgIcon.setLayoutParams(layoutParams);

			TextView txtContent = (TextView) convertView
			        .findViewById(R.id.tv_profile_row);
			txtContent.setText(getItem(position));

			return convertView;
		    }
	    }

    }
