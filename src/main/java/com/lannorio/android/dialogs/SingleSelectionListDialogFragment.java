/*
 * List dialog that picks one of a set of string options and returns the chosen index to its target
 * fragment. newInstance stores the title, options and initial index. onCreateDialog fills a
 * ListView through SingleSelectionAdapter, and onItemClick moves the highlight and updates
 * mSelection, which the adapter also reads when drawing rows. OK sends mSelection through the
 * target's onActivityResult; Cancel dismisses without a result.
 */
package com.lannorio.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.R;

public class SingleSelectionListDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {

	public static final String EXTRA_TITLE = "com.lannorio.android.intent.singleselection.title";
	public static final String EXTRA_OPTIONS = "com.lannorio.android.intent.singleselection.options";
	public static final String EXTRA_SELECTION = "com.lannorio.android.intent.singleselection.selection";

	private String mTitle;
	private String[] mOptions;
	/**
	 * Index of the highlighted option, shared by onItemClick, the adapter's getView and
	 * sendResult.
	 */
	private int mSelection;

	public static SingleSelectionListDialogFragment newInstance(String title,
																String[] options, int selection) {
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putStringArray(EXTRA_OPTIONS, options);
		args.putInt(EXTRA_SELECTION, selection);
		SingleSelectionListDialogFragment fragment = new SingleSelectionListDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mTitle = getArguments().getString(EXTRA_TITLE);
		mOptions = getArguments().getStringArray(EXTRA_OPTIONS);
		// getInt returns 0 for a missing key, so the first option is highlighted by default.
		mSelection = getArguments().getInt(EXTRA_SELECTION);
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_selection,
				null);
		TextView title = (TextView) view.findViewById(R.id.title);
		ListView optionList = (ListView) view.findViewById(R.id.option_list);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);

		title.setText(mTitle);
		optionList.setAdapter(new SingleSelectionAdapter(getActivity(), mOptions));
		optionList.setOnItemClickListener(this);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult(Activity.RESULT_OK);
				getDialog().dismiss();
			}
		});

		return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme))
				.setView(view).create();
	}

	/**
	 * Child views are indexed from the first visible row. With rows 10 to 15 visible and selection
	 * 12, the old row is child 2; with selection 3, the index is negative and getChildAt returns
	 * null.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The previous selection may be scrolled out of view or unset.
		View previous = parent.getChildAt(mSelection - parent.getFirstVisiblePosition());
		if (previous != null) {
			previous.setBackgroundResource(R.color.oasis_white);
		}
		view.setBackgroundResource(R.color.oasis_light_gray);
		// Recorded so that OK returns this index and rows redrawn later by the adapter keep the
		// highlight.
		mSelection = position;
	}

	private void sendResult(int resultCode) {
		if (getTargetFragment() == null) {
			return;
		}
		Intent i = new Intent();
		// The result uses the same extra key as the argument, so the caller reads the index back
		// under EXTRA_SELECTION.
		i.putExtra(EXTRA_SELECTION, mSelection);
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
	}

	/**
	 * Passes resource 0 to ArrayAdapter because getView inflates its own row layout and never uses
	 * the default one.
	 */
	private class SingleSelectionAdapter extends ArrayAdapter<String> {

		public SingleSelectionAdapter(Context context, String[] options) {
			super(context, 0, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.row_single_selection_list, parent, false);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text);
			// The background is set on every bind because a recycled row keeps the color from the
			// position it showed before.
			if (position == mSelection) {
				convertView.setBackgroundResource(R.color.oasis_light_gray);
			} else {
				convertView.setBackgroundResource(R.color.oasis_white);
			}
			text.setText(getItem(position));
			return convertView;
		}
	}
}
