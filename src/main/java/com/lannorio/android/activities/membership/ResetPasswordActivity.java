/*
 * Password-reset screen. The user types a new password twice, and submitClicked checks that the
 * two match before sending it to WebServiceManager.resetPassword on a background AsyncTask. On an
 * HTTP 200 reply the activity just finishes. On any other status the body is parsed as JSON, its
 * code and message become a user-facing text, and a SimpleAlert shows it. Dismissing that alert
 * starts HomeActivity. A local mismatch is caught before any request is made and only raises a
 * toast.
 */
package com.lannorio.android.activities.membership;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.webservice.WebServiceManager;
import com.lannorio.android.widgets.SimpleAlert;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends PreLoginBaseAcitivity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// White action bar with no home or up affordance, titled with the reset-password string.
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#ffffff")));
		// standard navigation mode
		getSupportActionBar().setNavigationMode(0);
		getSupportActionBar().setHomeButtonEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    getSupportActionBar().setTitle(R.string.reset_password_page_title);
		setContentView(R.layout.activity_reset_password);
	}
	
	/**
	 * The home item (android.R.id.home) closes this screen and reports the event as handled; every
	 * other item goes to the base class so its menu handling still runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		
		return success;
	}
	
	/**
	 * Click handler bound from the layout; the new-password field is final because the anonymous
	 * task reads it again when it runs.
	 */
	public void submitClicked(View v) {
		final EditText passwordField = (EditText) findViewById(R.id.password_new);
		EditText passwordConfirmField = (EditText) findViewById(R.id.password_confirm);
		
		String password = passwordField.getText().toString();
		String passwordConfirm = passwordConfirmField.getText().toString();
		
		// Exact, case-sensitive comparison, so "abc" and "abc " differ; on a mismatch no request
		// is sent and only a toast is shown.
		if (!password.equals(passwordConfirm)) { 
			Toast.makeText(this, "Password mismatch.", Toast.LENGTH_LONG).show();
			return;
		}
		
		new AsyncTask<Void, Void, HttpResponse>() {
			
			@Override
			protected HttpResponse doInBackground(Void... arg0) {
				// Runs off the UI thread; the HttpResponse is handed unchanged to onPostExecute.
				return WebServiceManager.resetPassword(passwordField.getText().toString());
			}
			
			@Override
			protected void onPostExecute(HttpResponse response) {
				try {
					// The body is read once, up front; on 200 it is discarded, otherwise it holds
					// the JSON error that is parsed below.
					final String json = EntityUtils.toString(response.getEntity());
					if (response.getStatusLine().getStatusCode() == 200) {
						finish();
					}
					else
					{
						try
						{
							JSONObject jo = new JSONObject(json); 
							String code = jo.getString(WebServiceConstants.CODE_FIELD);
							// The message stays empty for codes other than bad-request and
							// internal-error, so the alert then shows no text.
							String message = "";
							if ( code.equals(WebServiceConstants.Membership.CODE_BADREQUEST)) {
								
								message = jo.getString(WebServiceConstants.MESSAGE_FIELD);
								// Known bad-request messages are swapped for localized strings;
								// any other bad-request message is shown exactly as the server
								// sent it.
								if (message.equals(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID))
								{
									message = getString(R.string.reset_password_invalid);
								}
								else
								if (message.equals(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH))
								{
									message = getString(R.string.reset_password_notsame);
								}
							}
							else
							if (code.equals(WebServiceConstants.Membership.CODE_INTERNAL_ERROR)) {
								message = jo.getString(WebServiceConstants.MESSAGE_FIELD);
							}
							final String final_message = message;
							
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									SimpleAlert alert = new SimpleAlert(ResetPasswordActivity.this);
									alert.setMessage(final_message);
									alert.setButtonText(R.string.ok_button);
									alert.show();
									// Any dismissal, by button or otherwise, starts HomeActivity;
									// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
									// existing HomeActivity in the task.
									alert.setOnDismissListener(new DialogInterface.OnDismissListener() {						            
							            
							            @Override
							            public void onDismiss(DialogInterface dialog) {
							            	Intent intent = new Intent(ResetPasswordActivity.this, HomeActivity.class);
							    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							    			startActivity(intent);
							            }
							        });
								}
							});
						}
						catch (JSONException e1) {
							// A body that is not JSON or lacks the code field ends here with a
							// stack trace and a toast instead of the alert.
							e1.printStackTrace();
							Toast.makeText(ResetPasswordActivity.this, "Password reset failed.", Toast.LENGTH_LONG).show();
						}
						
					} 
				} catch (IOException e) {
					// A failure reading the body also ends with a stack trace and a toast,
					// leaving the user on this screen.
					e.printStackTrace();
					Toast.makeText(ResetPasswordActivity.this, "Password reset failed.", Toast.LENGTH_LONG).show();
				}
			}
			
		}.execute();
	}
}
