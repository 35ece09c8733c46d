/*
 * Shows how much ad-free time is left, using a minute count and a flag that newInstance stores in
 * the fragment's arguments. initView reads both values and turns the minutes into whole days or
 * hours for the label. When the flag is set, it also opens the done dialog over the screen.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.dialogs.AdFreeDoneDialog;
import com.lannorio.android.fragments.base.BaseFragment;

public class GoAdFreeCompletedFragment extends BaseFragment {

	private static final String EXTRA_MINUTES_LEFT = "com.lannorio.android.EXTRA_MINUTES_LEFT";
	private static final String EXTRA_SHOW_DIALOG = "com.lannorio.android.EXTRA_SHOW_DIALOG";

	/**
	 * The values go into the arguments Bundle rather than fields because Android keeps fragment
	 * arguments when it recreates the fragment.
	 */
	public static GoAdFreeCompletedFragment newInstance(int iMinuteLeft, boolean showDialog) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_MINUTES_LEFT, iMinuteLeft);
		args.putBoolean(EXTRA_SHOW_DIALOG, showDialog);
		GoAdFreeCompletedFragment fragment = new GoAdFreeCompletedFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Constructor must always be public with empty for Fragment initialization
	 */
	public GoAdFreeCompletedFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mViewRoot = inflater.inflate(R.layout.fragment_go_ad_free_completed, null);
		initView(mViewRoot);
		return mViewRoot;
	}

	@Override
	public String getTitle() {
		return getString(R.string.adfree_title);
	}

	private void initView(View view) {
		int iMinuteLeft = getArguments().getInt(EXTRA_MINUTES_LEFT);
		boolean showPopup = getArguments().getBoolean(EXTRA_SHOW_DIALOG);
		int iAvailableTime = 0;
		boolean bIsDay = false;
		// At 1440 minutes or more the count is shown in days, and below that in hours. Both
		// divisions are integer divisions, so any remainder is dropped.
		if (iMinuteLeft >= 24 * 60) // Minutes
		{
			iAvailableTime = iMinuteLeft / 60 / 24; // Days
			bIsDay = true;
		}
		else
			iAvailableTime = iMinuteLeft / 60; // Hours

		// The dropped remainder is rounded up by adding one, except at exactly 30 days. For
		// example, 43200 minutes gives 30 days and stays 30, 2000 minutes gives 1 day and shows 2,
		// 90 minutes gives 1 hour and shows 2, and 0 minutes shows 1 hour.
		if (false == bIsDay || iAvailableTime != 30)
			iAvailableTime = iAvailableTime + 1;

		((TextView) view.findViewById(R.id.txtDayLeftPrefix)).setText(getString(R.string.adfree_left_title) + "\n");
		if (bIsDay)
			((TextView) view.findViewById(R.id.txtDayLeft)).setText(getString(R.string.adfree_dayssleft).replace("[DaysLeft]", String.valueOf(iAvailableTime)));
		else
			((TextView) view.findViewById(R.id.txtDayLeft)).setText(getString(R.string.adfree_hoursleft).replace("[HoursLeft]", String.valueOf(iAvailableTime)));

		if (showPopup) {
			AdFreeDoneDialog dlg = new AdFreeDoneDialog(getActivity(), R.style.AlertTheme);
			dlg.show();
		}

	}
}
