/*
 * Contact form screen that gathers name, email, username, subject and body, adds site, locale,
 * device and time-zone details, and posts them through GeneralService. Success shows a
 * confirmation alert whose dismissal returns to HomeActivity; failure shows an error alert raised
 * by this screen itself. Touch handling keeps the message body field scrolled into view.
 */
package com.lannorio.android.activities.membership;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.services.GeneralService;
import com.lannorio.android.utilities.ApplicationUtils;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ContactUsActivity extends PreLoginBaseAcitivity {
	
	private String TAG = "ContactUs";
	private ScrollView scroll;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button simply closes this screen.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads each field at the moment of the click; fields left empty are sent as empty strings.
	 */
	public void submitClicked(View view) {
		EditText fullnameEdit = (EditText) findViewById(R.id.fullname_edit);
		EditText emailEdit = (EditText) findViewById(R.id.email_edit);
		EditText usernameEdit = (EditText) findViewById(R.id.username_edit);
		EditText subjectEdit = (EditText) findViewById(R.id.subject_edit);
		EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
		
		// time zone offset in hours
		Date date = new Date();
		// The offset includes any daylight saving in effect now and is converted from milliseconds
		// to hours, e.g. 19,800,000 ms gives 5.5, sent as "5.5".
		float timeZone = TimeZone.getDefault().getOffset(date.getTime()) / (60.0f * 60 * 1000);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", fullnameEdit.getText().toString());
		params.put("emailAddress", emailEdit.getText().toString());
		params.put("username", usernameEdit.getText().toString());
		params.put("subject", subjectEdit.getText().toString());
		params.put("body", bodyEdit.getText().toString());
		params.put("siteName", SettingsHelper.getSiteName());
		params.put("cultureCode", OasisApplication.localeString);
		params.put("deviceOS", "Android");
		params.put("appVersion", ApplicationUtils.appVersion());
		params.put("timeZone", Float.toString(timeZone));
		
		GeneralService.get().contactUs(this, params, new OasisSuccessResponseCallback<JSONObject>() {
			
			@Override
			public void onSuccessResponse(JSONObject response) {
				// Skips the alert when the activity is already closing, so no dialog is attached
				// to a window that is going away.
				if (ContactUsActivity.this.isFinishing()) {return;}
				// Dialog work runs on the UI thread whichever thread delivers the callback.
				ContactUsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SimpleAlert alert = new SimpleAlert(ContactUsActivity.this);
						alert.setMessage(R.string.contactus_success);
						alert.setButtonText(R.string.ok_button);
						alert.show();
						
					    // Set after show(); closing the alert by any means opens HomeActivity, and
					    // CLEAR_TOP removes the activities above an existing HomeActivity so the
					    // form does not stay on the back stack.
					    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					        @Override
					        public void onDismiss(DialogInterface dialog) {
					        	Intent i = new Intent(ContactUsActivity.this, HomeActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								ContactUsActivity.this.startActivity(i);
					        }
					    });	
					}
				});
			}
		}, new OasisErrorResponseCallback() {
			
			@Override
			public void onErrorResponse(OasisErrorResponse error) {
				if (ContactUsActivity.this.isFinishing()) {return;}
				ContactUsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SimpleAlert alert = new SimpleAlert(ContactUsActivity.this);
						alert.setMessage(R.string.contactus_failed);
						alert.setButtonText(R.string.ok_button);
						alert.show();
					}
				});
			}
			
			@Override
			public boolean hasMyOwnPopUp() {
				// Returns true alongside the failure alert this callback shows itself.
				return true;
			}
		});
	}
	
	@Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
		// Focus is sampled before dispatch, so the check below needs an EditText focused before
		// the touch and the body field focused after it.
		View v = getCurrentFocus();
	    boolean ret = super.dispatchTouchEvent(ev);
	    if (v instanceof EditText && getCurrentFocus() != null && getCurrentFocus().getId()==R.id.body_edit) {
	    	scroll=(ScrollView)findViewById(R.id.scroll);
	        // Posting delays the scroll until after the current layout pass, so it uses the scroll
	        // view's bottom coordinate as it stands then.
	        scroll.post(new Runnable() {
	            @Override
	            public void run() {
	                scroll.scrollTo(0, scroll.getBottom());
	                }
	            });
	        }
	    return ret;
	}
}
