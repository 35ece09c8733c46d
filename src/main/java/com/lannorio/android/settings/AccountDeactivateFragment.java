/*
 * A screen that deactivates the account. It shows a reason picker, an optional password field and
 * a confirm button. The reason spinner is backed by the "CancelationReason" lookup list, and
 * tapping the reason text field opens the spinner, whose selected text is copied into that field.
 * Confirm sends the spinner position plus one as the reason id, together with the password. On
 * success an alert is shown and the user is logged out when it is dismissed. On error,
 * comma-separated server keys are mapped to inline labels.
 */
package com.lannorio.android.settings;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.NoDefaultSpinner;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDeactivateFragment extends BaseFragment {

	private EditText reasonField, passwordField;
	TextView err_reason, err_pwd;
	NoDefaultSpinner mReasonSpinner;
	private String TAG = "AccountDeactivateFragment";
	/**
	 * Spinner position of the chosen reason; -1 until a selection is made.
	 */
	int selReason = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getArguments();

		View view = inflater.inflate(R.layout.fragment_setting_deactive, null);
		reasonField = (EditText) view.findViewById(R.id.reason_edit);
		passwordField = (EditText) view.findViewById(R.id.pwd_edit);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setHint(GenericHelper.replaceSiteName(getString(R.string.confirm_site_password)));

		err_reason =  (TextView) view.findViewById(R.id.err_reason);
		err_pwd = (TextView) view.findViewById(R.id.err_pwd);

		// The reason field only displays the choice; a tap opens the spinner's picker.
		reasonField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mReasonSpinner.performClick();
			}
		});

		// When the session's login type id is 3 the password input is hidden, and an empty
		// password is then sent.
		if (OasisSession.getCurrentSession().getLoginTypeId() == 3) {
			passwordField.setVisibility(View.GONE);
		}

		mReasonSpinner = (NoDefaultSpinner) view.findViewById(R.id.reason_spinner);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item,
				new ArrayList<String>());

		// Each lookup entry's "parts" array holds its display text at index 0; "SiteName"
		// placeholders are replaced before the text is added.
		JSONArray array = LookupHelper.getInstance().getArray("CancelationReason");
		try {
			for (int i = 0; i < array.length(); i++) {
				String text = ((JSONObject) array.get(i)).getJSONArray("parts").get(0).toString();
				if (text.contains("SiteName")) {
					text = GenericHelper.replaceSiteName(text);
				}

				spinnerArrayAdapter.add(text);
			}
		} catch (JSONException e) {
		}

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mReasonSpinner.setAdapter(spinnerArrayAdapter);
		mReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first onItemSelected call is ignored, so the reason field stays empty until a
			// later selection.
			private boolean selectionControl = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
			                           int position, long id) {
				if (selectionControl) {
					selectionControl = false;
					return;
				}
				selReason = mReasonSpinner.getSelectedItemPosition();
				String selectedText = mReasonSpinner.getSelectedItem().toString();

				reasonField.setText(selectedText);
				// A negative position means no item, so the field is cleared again.
				if (selReason < 0)
					reasonField.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				reasonField.setText("");
			}
		});

		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deactivate();
			}
		});

		OasisApplication.trackScreen("AccountDeactivation");
		return view;
	}

	@Override
	public String getTitle() {
		return OasisApplication.getAppContext().getString(R.string.deactivated_title);
	}

	private void deactivate() {
		// With no selection the first reason is used, so the request carries "1"; spinner position
		// 2 would send "3".
		if (selReason == -1) {
			selReason = 0;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("cancelReasonId", String.valueOf(selReason + 1));
		map.put("password", passwordField.getText().toString());

		showProgress();
		SettingsService.get().deactivate(getActivity(), map, new OasisSuccessResponseCallback<String>() {
			@Override
			public void onSuccessResponse(String response) {
				// Tracking runs before the isAdded check, so the deactivation is recorded even if
				// the fragment is already detached.
				OasisApplication.trackAction("AccountDeactivation", "deactivate_account", "deactivate member profile");
				if (!isAdded())
					return;
				hideProgress();
				SimpleAlert alert = new SimpleAlert(getActivity());
				alert.setTitle(R.string.deactivated_title);
				// "[/]" markers in the message text become line breaks.
				alert.setMessage(GenericHelper.replaceSiteName(getString(R.string.deactivated_msg)).replace("[/]", "\n"));
				alert.setButtonText(R.string.ok_button);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Logout runs when the alert is dismissed; it also sends the local logout broadcast.
						NavigationHelper.logout(getActivity());
					}
				});
				alert.show();
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}

			@Override
			public void onErrorResponse(OasisErrorResponse errorMessage) {
				if (!isAdded())
					return;
				hideProgress();

				Map<String, Integer> errorText = new HashMap<String, Integer>();
				errorText.put("reason_invalid", R.string.deactivate_selectreason);
				errorText.put("password_incorrect", R.string.deactivate_invalid_password);

				Map<String, EditText> field = new HashMap<String, EditText>();
				field.put("reason_invalid", reasonField);
				field.put("password_incorrect", passwordField);

				Map<String, TextView> error = new HashMap<String, TextView>();
				error.put("reason_invalid", err_reason);
				error.put("password_incorrect", err_pwd);

				// Hide both labels before showing the keys from this response.
				err_reason.setVisibility(View.GONE);
				err_pwd.setVisibility(View.GONE);

				// Only "reason_invalid" and "password_incorrect" fill a label; any other key in
				// the list is ignored.
				for (String key : errorMessage.getMessage().split(",")) {
					if (error.containsKey(key)) {
						error.get(key).setText(getString(errorText.get(key)));
						error.get(key).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
}
