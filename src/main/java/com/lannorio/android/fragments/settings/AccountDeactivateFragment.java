/*
 * Lets the user deactivate their account: a reason is picked from a spinner filled from the
 * "CancelationReason" lookup array, and a password is entered. The reason text field only mirrors
 * the spinner. Tapping the field opens the spinner, each later selection copies its text into the
 * field, and its position is kept in selReason. The confirm button sends the reason position and
 * the password through SettingsService.deactivate. On success an alert is shown and a logout
 * broadcast is sent once it is dismissed. On failure the server's comma-separated error codes turn
 * on the matching inline error labels.
 */
package com.lannorio.android.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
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
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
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

public class AccountDeactivateFragment extends OasisFragment {

	private String TAG = "AccountDeactivateFragment";

	private EditText reasonField;
	private EditText passwordField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.getArguments();

		View v = inflater.inflate(R.layout.fragment_setting_deactive, null);

		reasonField = (EditText) v.findViewById(R.id.reason_edit);
		passwordField = (EditText) v.findViewById(R.id.pwd_edit);
		// Resets the typeface so the password field uses the default font rather than the one its
		// input type may apply.
		passwordField.setTypeface(Typeface.DEFAULT);

		err_reason = (TextView) v.findViewById(R.id.err_reason);
		err_pwd = (TextView) v.findViewById(R.id.err_pwd);

		// The field does not take a reason itself; a tap is forwarded to the spinner, which is the
		// only place a reason is chosen.
		reasonField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mReasonSpinner.performClick();
			}
		});

		OasisSession session = OasisSession.getCurrentSession(getActivity());
		// For login type 3 the password input is hidden, but deactivate still reads it, so the
		// request carries whatever text the hidden field holds.
		if (session.getLoginTypeId() == 3) {
			passwordField.setVisibility(View.GONE);
		}

		/*
		 * Reason Spinner
		 */
		mReasonSpinner = (NoDefaultSpinner) v.findViewById(R.id.reason_spinner);

		// The adapter starts on an empty mutable list so lookup entries can be added one at a time
		// below.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());

		JSONArray reasons = LookupHelper.getInstance(getActivity()).getArray("CancelationReason");

		try {
			// Adapter positions follow the lookup array's order, which deactivate relies on when
			// it turns a position into a reason id. A JSONException stops the loop and keeps the
			// entries added before it.
			for (int i = 0; i < reasons.length(); ++i) {
				// The display text of an entry is the first element of its "parts" array; an entry
				// {"parts":["Too busy"]} adds "Too busy".
				String temp = ((JSONObject) reasons.get(i)).getJSONArray("parts").get(0).toString();
				if (temp.contains("SiteName"))
					temp = GenericHelper.replaceSiteName(temp);
				adapter.add(temp);
			}
		} catch (JSONException e) {
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mReasonSpinner.setAdapter(adapter);

		mReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The flag belongs to this listener instance, so exactly one callback is skipped and
			// every later one is handled.
			private boolean selectionControl = true;

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (selectionControl) {
					// to prevent the spinner select for the 1st time.
					selectionControl = false;
				} else {
					// A negative position means nothing is selected, and the text just written is
					// cleared again.
					selReason = mReasonSpinner.getSelectedItemPosition();
					String reason = mReasonSpinner.getSelectedItem().toString();
					reasonField.setText(reason);

					if (selReason < 0)
						reasonField.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				reasonField.setText("");
			}

		});

		v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AccountDeactivateFragment.this.deactivate();
			}
		});
		return v;
	}

	@Override
	public String getTitle() {
		return OasisApplication.getAppContext().getString(R.string.deactivated_title);
	}

	/*
	 * Reason Spinner
	 */
	NoDefaultSpinner mReasonSpinner;
	/**
	 * Starts at -1, so a deactivation with no reason picked sends a reason id of "0".
	 */
	int selReason = -1;

	TextView err_reason;
	TextView err_pwd;

	private void deactivate() {
		Map<String, String> params = new HashMap<String, String>();

		// The server id is the spinner position plus one: the third entry (position 2) is sent as
		// "3".
		params.put("cancelReasonId", String.valueOf(selReason + 1));
		params.put("password", passwordField.getText().toString());

		showProgress();

		SettingsService.get(getActivity()).deactivate(params, new OasisSuccessResponseCallback<String>() {

			@Override
			public void onSuccessResponse(String DeactResp) {
				Log.d(TAG, DeactResp);
				hideProgress();
				SimpleAlert alert = new SimpleAlert(getActivity());
				alert.setTitle(R.string.deactivated_title);
				alert.setMessage(GenericHelper.replaceSiteName(getString(R.string.deactivated_msg)).replace("[/]", "\n"));
				alert.setButtonText(R.string.ok_button);
				// The logout broadcast waits for the alert to be dismissed, so the user sees the
				// confirmation before being logged out.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						Intent i = new Intent("com.lannorio.android.broadcast.BROADCAST_LOGOUT");
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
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
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
				hideProgress();

				try {
					HashMap<String, Integer> errMsgMap = new HashMap<String, Integer>();
					errMsgMap.put("reason_invalid", R.string.deactivate_selectreason);
					errMsgMap.put("password_incorrect", R.string.deactivate_invalid_password);

					HashMap<String, EditText> controlMap = new HashMap<String, EditText>();
					controlMap.put("reason_invalid", reasonField);
					controlMap.put("password_incorrect", passwordField);

					HashMap<String, TextView> errControlMap = new HashMap<String, TextView>();
					errControlMap.put("reason_invalid", err_reason);
					errControlMap.put("password_incorrect", err_pwd);

					// Both labels are hidden first, so only the errors named in this response
					// remain visible.
					err_reason.setVisibility(View.GONE);
					err_pwd.setVisibility(View.GONE);

					JSONObject errorResponseObject = errorResponse.getJsonErrorResponse();
					// The message field is split on commas; "reason_invalid,password_incorrect"
					// shows both labels, and codes with no entry in the maps are skipped. Any
					// exception here, such as a missing message field, is printed and leaves the
					// labels hidden.
					String[] errMsgs = errorResponseObject.getString(WebServiceConstants.MESSAGE_FIELD).split(",");
					for (String str : errMsgs) {
						EditText control = controlMap.get(str);
						if (errControlMap.containsKey(str)) {
							errControlMap.get(str).setText(getString(errMsgMap.get(str).intValue()));
							errControlMap.get(str).setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		});

	}
}
