/*
 * Dialog that picks an expiry month and year with two NumberPickers and reports the choice to its
 * target fragment. newInstance stores the starting month and year in the arguments. onCreateDialog
 * reads them and falls back to the current month or year when either is -1, while change listeners
 * keep mMonth and mYear in step with the pickers. OK passes both values through sendResult to the
 * target's onActivityResult; Cancel only dismisses.
 */
package com.lannorio.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.lannorio.android.R;

import java.util.Calendar;

public class ExpiryDatePickerDialogFragment extends DialogFragment {

	public static final String EXTRA_MONTH = "com.lannorio.android.intent.expiry_month";
	public static final String EXTRA_YEAR = "com.lannorio.android.intent.expiry_year";

	/**
	 * The month runs from 1 to 12, unlike Calendar.MONTH, which counts from 0.
	 */
	private int mMonth;
	private int mYear;

	public static ExpiryDatePickerDialogFragment newInstance(int month, int year) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_MONTH, month);
		args.putInt(EXTRA_YEAR, year);
		ExpiryDatePickerDialogFragment fragment = new ExpiryDatePickerDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// -1 means no starting value; a missing argument also yields -1.
		mMonth = getArguments().getInt(EXTRA_MONTH, -1);
		mYear = getArguments().getInt(EXTRA_YEAR, -1);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_expiry_date, null);
		NumberPicker monthPicker = (NumberPicker) view.findViewById(R.id.month_picker);
		NumberPicker yearPicker = (NumberPicker) view.findViewById(R.id.year_picker);
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);

		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		if (mMonth != -1) {
			monthPicker.setValue(mMonth);
		} else {
			// Calendar.MONTH is zero-based, so March gives 2 and the picker shows 3.
			mMonth = currentMonth + 1;
			monthPicker.setValue(mMonth);
		}
		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mMonth = newVal;
			}
		});
		// Years run from the current year to 2099, so a past year cannot be picked.
		yearPicker.setMinValue(currentYear);
		yearPicker.setMaxValue(2099);
		if (mYear != -1) {
			yearPicker.setValue(mYear);
		} else {
			mYear = currentYear;
			yearPicker.setValue(mYear);
		}
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mYear = newVal;
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult(Activity.RESULT_OK);
				getDialog().dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return builder.setView(view).create();
	}

	/**
	 * Without a target fragment the choice is dropped. Otherwise month and year go back under the
	 * same extra keys used for the arguments, tagged with the target request code.
	 */
	private void sendResult(int resultCode) {
		if (getTargetFragment() == null) {
			return;
		}
		Intent i = new Intent();
		i.putExtra(EXTRA_MONTH, mMonth);
		i.putExtra(EXTRA_YEAR, mYear);
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
	}
}
