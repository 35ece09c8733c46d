/*
 * Builds the contact-us form and submits it through MemberService.contactUs. submitClicked reads
 * the name, email, subject and body fields and adds locale, OS, app version and time-zone offset.
 * It then shows a success or failure alert, and the success alert closes the screen when
 * dismissed.
 */
package com.lannorio.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.utilities.ApplicationUtils;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ContactUsFragment extends BaseFragment {
	private static final String TAG = ContactUsFragment.class.getSimpleName();
	public static final String FRAGMENT_TAG = "CONTACT_US_FRAGMENT_TAG";

	public static ContactUsFragment getInstance() {

		return new ContactUsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null root, so the view is attached by the fragment framework, not here.
		View v = inflater.inflate(R.layout.fragment_contactus, null);

		Button submitBtn = (Button) v.findViewById(R.id.submit_button);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitClicked();
			}

		});

        OasisApplication.trackScreen("ContactUs");
		return v;
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_contactus);
	}

	public void submitClicked() {
		// The form fields are read from the fragment's view, so a click arriving after the view is
		// gone does nothing.
		if (getView() == null) {
			return;
		}

		EditText fullnameEdit = (EditText) getView().findViewById(
				R.id.fullname_edit);
		EditText emailEdit = (EditText) getView().findViewById(R.id.email_edit);
		EditText subjectEdit = (EditText) getView().findViewById(
				R.id.subject_edit);
		EditText bodyEdit = (EditText) getView().findViewById(R.id.body_edit);

		Date now = new Date();
		long timeInMillis = now.getTime();
		TimeZone tz = TimeZone.getDefault();
		int timezoneOffset = tz.getOffset(timeInMillis);
		// The offset in milliseconds includes any daylight saving in effect now, and it is turned
		// into hours. For example, 19800000 ms gives 5.5 and is sent as "5.5", while -18000000 ms
		// gives -5.0.
		float tzfloat = (float) timezoneOffset / (60 * 60 * 1000);

		Map<String, String> params = new HashMap<String, String>();
		params.put("name", fullnameEdit.getText().toString());
		params.put("emailAddress", emailEdit.getText().toString());
		params.put("subject", subjectEdit.getText().toString());
		params.put("body", bodyEdit.getText().toString());
		params.put("cultureCode", OasisApplication.localeString);
		params.put("deviceOS", "Android");
		params.put("appVersion", ApplicationUtils.appVersion());
		params.put("timeZone", Float.toString(tzfloat));

		MemberService.get().contactUs(getActivity(), params,
				new OasisSuccessResponseCallback<JSONObject>() {

					@Override
					public void onSuccessResponse(JSONObject response) {
						// Both callbacks return early once the fragment is detached, because
						// building the alert needs the activity.
						if (!isAdded())
							return;
						SimpleAlert popUp = new SimpleAlert(getActivity());
						popUp.setMessage(R.string.contactus_success);
						popUp.setButtonText(R.string.ok_button);
						popUp.show();
						popUp.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								// Dismissing the success alert acts as a back press, but only
								// while the fragment is still attached.
								if (isAdded() && getActivity() != null) {
									getActivity().onBackPressed();
								}
							}
						});

					}
				}, new OasisErrorResponseCallback() {

					@Override
					public void onErrorResponse(OasisErrorResponse error) {
						if (!isAdded())
							return;
						SimpleAlert popUp = new SimpleAlert(getActivity());
						popUp.setMessage(R.string.contactus_failed);
						popUp.setButtonText(R.string.ok_button);
						popUp.show();
					}

					@Override
					public boolean hasMyOwnPopUp() {
						return true;
					}
				});

	}
}
