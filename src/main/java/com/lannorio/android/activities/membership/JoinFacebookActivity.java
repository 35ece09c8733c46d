/*
 * Runs the signup form for a user who arrives with a Facebook session that carries a location. The
 * launching intent supplies the session, and the birthday and email inputs appear only when the
 * session lacks them. The seeking dropdown is limited to the session's seeking options. Join runs
 * the local checks in validateFields, then a server validation request, and only on its success
 * does joinFB submit the signup, set a result code and finish. Server errors are routed by message
 * id to per-field error labels. selSeeking, mDOB and mLocationItem are written by listeners, the
 * date picker and JoinStep2Activity results, and are read when submitting.
 */
package com.lannorio.android.activities.membership;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.adapter.LocationItem;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.contants.WebServiceConstants.Join;
import com.lannorio.android.models.facebook.FacebookWithLocation;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;
import com.lannorio.android.services.FacebookService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.CustomDatePicker;
import com.lannorio.android.widgets.NoDefaultSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinFacebookActivity extends PreLoginBaseAcitivity implements CustomDatePicker.IDatePickerListener
{
	private static final String TAG = JoinFacebookActivity.class.getSimpleName();
	/**
	 * Intent extra key whose value must be a FacebookWithLocation, because parseIntent casts it to
	 * that type.
	 */
	public static final String EXTRA_FACEBOOK_SESSION_WITH_LOCATION = "EXTRA_FACEBOOK_SESSION_WITH_LOCATION";
	private FacebookWithLocation mSession;
	NoDefaultSpinner spinner;
	EditText seeking, usernameField;
	private EditText mEditEmail, mTxtLocation, birthdayLabel, birthdayDate;
	private TextView mTxtErrorLocation, mErrorBirthday, mErrorEmail;
	/**
	 * Index into the join_seeking_types array, with -1 meaning nothing chosen; validateFields
	 * rejects -1.
	 */
	int selSeeking = -1;
	TextView err_seeking, err_username, textView2;
	private View mBirthdayWrapper;
	/**
	 * Set only by onConfirm; while null, joinNowClicked sends an empty date string.
	 */
	private Date mDOB = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Location ids sent at signup; parseIntent seeds them from the session, and a
	 * JoinStep2Activity result replaces the whole object.
	 */
	private LocationItem mLocationItem = new LocationItem();


	private static final String EMAIL_REGEX = "^.+@.+\\..+$";

	/**
	 * Copies the session's place, region and country ids into mLocationItem, so joinNowClicked
	 * sends them unless the user picks another location; countryCode is not set here.
	 */
	private void parseIntent(Intent data)
	{
		mSession = (FacebookWithLocation) data.getSerializableExtra(EXTRA_FACEBOOK_SESSION_WITH_LOCATION);
		mLocationItem.placeId = String.valueOf(mSession.getPlaceId());
		mLocationItem.regionId = String.valueOf(mSession.getRegionId());
		mLocationItem.countryId = String.valueOf(mSession.getCountryId());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only the session and location ids are refreshed; views filled in onCreate keep their
		// current values.
		setIntent(intent);
		parseIntent(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_facebook);

		setToolbarTitle("Signup with Facebook");

		if (getIntent() != null)
		{
			parseIntent(getIntent());
		}

		findViewById(R.id.joinnow_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				joinNowClicked(v);
			}
		});
		mBirthdayWrapper = findViewById(R.id.birthday_layout);
		mBirthdayWrapper.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dobClicked(v);
			}
		});
		birthdayLabel = (EditText) findViewById(R.id.birthday_edit);
		birthdayLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dobClicked(v);
			}
		});
		birthdayDate = (EditText) findViewById(R.id.birthday);
		birthdayDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dobClicked(v);
			}
		});
		mErrorBirthday = (TextView) findViewById(R.id.err_birthday);

		mEditEmail = (EditText) findViewById(R.id.email_edit);
		mErrorEmail = (TextView) findViewById(R.id.err_email);

		usernameField = (EditText) findViewById(R.id.username_edit);

		seeking = (EditText) findViewById(R.id.seeking_edit);
		seeking.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				seekingClicked(v);
			}
		});
		spinner = (NoDefaultSpinner) findViewById(R.id.seeking_spinner);

		textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setText(GenericHelper.replaceSiteName(getString(R.string.fb_join_existing_member_heading)));

		mTxtErrorLocation = (TextView) findViewById(R.id.tv_err_location);
		mTxtLocation = (EditText) findViewById(R.id.tv_input_addr);
		// With no key listener the field cannot be typed into, so a click that opens
		// JoinStep2Activity is the only way to change it.
		mTxtLocation.setKeyListener(null);
		mTxtLocation.setText(mSession.toString());
		mTxtLocation.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(JoinFacebookActivity.this, JoinStep2Activity.class);
				// The request code is matched in onActivityResult, which takes the chosen location
				// from the returned data.
				startActivityForResult(intent, JoinStep2Activity.RESULT_CODE);
			}
		});

		// Birthday and email inputs are shown only when Facebook supplied none; validateFields
		// checks them only while visible.
		if (mSession.getBirthday().isEmpty())
		{
			mBirthdayWrapper.setVisibility(View.VISIBLE);
		}
		if (mSession.getEmailAddress().isEmpty())
		{
			mEditEmail.setVisibility(View.VISIBLE);
		}

		// The code below coordinates the Facebook SeekingOptions with
		// the app's full seeking options.
		String[] arrSeekingTypes = getResources().getStringArray(R.array.join_seeking_types);
		// populate a dropdown with facebook's seeking options, or all options if none are given.
		ArrayAdapter<String> fbSeekingTypes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new ArrayList<String>());
		// With no session options, dropdown positions equal array indices. Otherwise entry i is
		// arrSeekingTypes[getSeekingOptions()[i]]; for example, options {2,0} give [types[2],
		// types[0]].
		if (mSession.getSeekingOptions().length == 0)
		{
			for (String seekingOption : arrSeekingTypes)
			{
				fbSeekingTypes.add(seekingOption.toLowerCase());
			}
		}
		else
		{
			for (int i = 0; i < mSession.getSeekingOptions().length; i++)
			{
				fbSeekingTypes.add(arrSeekingTypes[mSession.getSeekingOptions()[i]].toLowerCase());
			}
		}
		fbSeekingTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(fbSeekingTypes);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// The first onItemSelected call is ignored, so only later selections record a choice
			// in selSeeking.
			private boolean selectionControl = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (selectionControl)
				{
					selectionControl = false;
				}
				else
				{
					
					// Maps the dropdown position back to an index in the full array; with options
					// {2,0}, picking position 1 sets selSeeking to 0.
					if (mSession.getSeekingOptions().length == 0)
					{
						selSeeking = spinner.getSelectedItemPosition();
					}
					else
					{
						selSeeking = mSession.getSeekingOptions()[spinner.getSelectedItemPosition()];
					}
					String selText = spinner.getSelectedItem().toString();
					seeking.setText(getString(R.string.join_seeking_label) + " "
							+ selText);
					// A negative index clears the label instead of showing one.
					if (selSeeking < 0)
					{
						seeking.setText("");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				seeking.setText("");
			}
		});

		err_username = (TextView) findViewById(R.id.err_username);
		err_seeking = (TextView) findViewById(R.id.err_seeking);

		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		String str = getString(R.string.join_agree_terms);
		// Keeps only the text before [EndTermsLink], turns [TermsLink] into an anchor opening
		// getTermsURL, and appends a period.
		int termsEnd = str.indexOf("[EndTermsLink]");
		str = str.substring(0, termsEnd);
		str = str.replace("[TermsLink]", "<a href=\'" + SettingsHelper.getTermsURL() + "\'>");
		str = str.replace("[EndTermsLink]", "</a>");
		terms.setText(Html.fromHtml(str + "."));

		TextView desc = (TextView) findViewById(R.id.txt_desc);
		desc.setText(GenericHelper.replaceSiteName(getString(R.string.fb_join_existing_direct)));
		// Wraps the word "Login" in <u> so it becomes an UnderlineSpan; the loop below lays a
		// ClickableSpan over each underline span with the same range and flags.
		Spanned txtSp = Html.fromHtml(desc.getText().toString().replace("Login", "<u>Login</u>"));
		SpannableStringBuilder sp = new SpannableStringBuilder(txtSp);
		Linkify.addLinks(sp, Linkify.ALL);
		final UnderlineSpan allBuResult[] = sp.getSpans(0, sp.length(), UnderlineSpan.class);
		// Captured so the anonymous span can build its Intent with the activity as Context.
		final JoinFacebookActivity parent = JoinFacebookActivity.this;
		for (UnderlineSpan span : allBuResult)
		{
			int start = sp.getSpanStart(span);
			int end = sp.getSpanEnd(span);
			int flags = sp.getSpanFlags(span);
			ClickableSpan clickable = new ClickableSpan()
			{
				@Override
				public void onClick(View view)
				{
					// Here is what to do on click
					Intent intent = new Intent((Context) parent, OasisAuthenticatorActivity.class);
					// Starts OasisAuthenticatorActivity with openInApp set to true.
					intent.putExtra("openInApp", true);
					startActivity(intent);
				}
			};
			sp.setSpan(clickable, start, end, flags);
		}
		desc.setText(sp);
		// LinkMovementMethod is what routes taps to ClickableSpans and Linkify links; without it
		// the spans only render.
		desc.setMovementMethod(LinkMovementMethod.getInstance());
		desc.setLinkTextColor(getResources().getColor(R.color.oasis_blue));

		OasisApplication.trackScreen("JoinFacebook");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
		{
			finish();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not checked, so any non-null data replaces the location with its
		// EXTRA_LOCATION_ITEM and updates the displayed text.
		if (requestCode == JoinStep2Activity.RESULT_CODE)
		{
			if (data != null)
			{
				mLocationItem = (LocationItem) data.getSerializableExtra("EXTRA_LOCATION_ITEM");
				String displayText = mLocationItem.toString();
				mTxtLocation.setText(displayText);

			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public synchronized void hideProgress()
	{
		// Dismisses only a dialog that is showing, so extra calls from both callbacks do nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void showProgress()
	{
		// Returns early while a dialog is showing, so repeated calls never stack dialogs. The new
		// dialog cannot be cancelled and blocks input until hideProgress.
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			return;
		}
		mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}

	public void seekingClicked(View v)
	{
		// The seeking EditText only triggers the spinner; the spinner's listener writes the chosen
		// label back into it.
		spinner.performClick();
	}

	/**
	 * Submits in two steps: validateFields checks locally, then validateFacebookJoin checks on the
	 * server, and only its success calls joinFB. The progress dialog stays up across both requests
	 * until a callback hides it.
	 */
	public void joinNowClicked(View v)
	{
		if (!validateFields())
		{
			return;
		}
		showProgress();
		final String username = usernameField.getText().toString().trim();
		SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Formats as yyyy-MM-dd, so 5 March 1990 becomes "1990-03-05"; this is an empty string
		// when no date was picked.
		final String dob = (mDOB == null) ? "" : dbFormat.format(mDOB);
		final String email = mEditEmail.getText().toString().trim();
		FacebookService.get().validateFacebookJoin(this, username, selSeeking, email, dob,
				new OasisSuccessResponseCallback<JSONObject>()
				{
					@Override
					public void onSuccessResponse(JSONObject result)
					{
						// Null location fields become empty strings before signup; countryCode is
						// passed into joinFB's countryId parameter.
						String countryCode = (mLocationItem.countryCode == null) ? "" : mLocationItem.countryCode;
						String regionId = (mLocationItem.regionId == null) ? "" : mLocationItem.regionId;
						String placeId = (mLocationItem.placeId == null) ? "" : mLocationItem.placeId;
						joinFB(username, selSeeking, email, dob, countryCode, regionId, placeId);
					}

				}, new OasisErrorResponseCallback()
		{
			@Override
			public void onErrorResponse(OasisErrorResponse response)
			{
				Log.e(TAG, response.getJsonErrorResponse().toString());
				hideProgress();
				// Maps keyed by server message id: messages gives the string resource and errViews
				// gives the label that shows it.
				HashMap<String, Integer> messages = new HashMap<>();
				messages.put(Join.MESSAGE_USERNAME_INVALID, R.string.join_valid_username_invalid);
				messages.put(Join.MESSAGE_USERNAME_ALREADY_TAKEN,
						R.string.join_valid_username_taken_suggestion);
				messages.put(Join.MESSAGE_SEEKING_INVALID, R.string.join_valid_seeking_invalid);
				messages.put(Join.MESSAGE_EMAIL_ALREADY_EXIST,
						R.string.join_valid_email_already_exist);
				messages.put(Join.MESSAGE_EMAIL_INVALID, R.string.join_valid_email_invalid);
				messages.put(Join.MESSAGE_DOB_INVALID, R.string.join_valid_dob_invalid);
				messages.put(Join.MESSAGE_DOB_UNDERAGE, R.string.join_valid_dob_under_age);
				HashMap<String, View> views = new HashMap<>();
				views.put(Join.MESSAGE_USERNAME_INVALID, usernameField);
				views.put(Join.MESSAGE_USERNAME_ALREADY_TAKEN, usernameField);
				views.put(Join.MESSAGE_SEEKING_INVALID, seeking);
				views.put(Join.MESSAGE_EMAIL_ALREADY_EXIST, mEditEmail);
				views.put(Join.MESSAGE_EMAIL_INVALID, mEditEmail);
				views.put(Join.MESSAGE_DOB_INVALID, birthdayDate);
				views.put(Join.MESSAGE_DOB_UNDERAGE, birthdayDate);
				HashMap<String, TextView> errViews = new HashMap<>();
				errViews.put(Join.MESSAGE_USERNAME_INVALID, err_username);
				errViews.put(Join.MESSAGE_USERNAME_ALREADY_TAKEN, err_username);
				errViews.put(Join.MESSAGE_SEEKING_INVALID, err_seeking);
				errViews.put(Join.MESSAGE_EMAIL_ALREADY_EXIST, mErrorEmail);
				errViews.put(Join.MESSAGE_EMAIL_INVALID, mErrorEmail);
				errViews.put(Join.MESSAGE_DOB_INVALID, mErrorBirthday);
				errViews.put(Join.MESSAGE_DOB_UNDERAGE, mErrorBirthday);
				// reset color for fields to normal color
				usernameField.setTextColor(getResources().getColor(R.color.oasis_cyan));
				seeking.setTextColor(getResources().getColor(R.color.oasis_cyan));
				mEditEmail.setTextColor(getResources().getColor(R.color.oasis_cyan));
				birthdayLabel.setTextColor(getResources().getColor(R.color.oasis_cyan));
				birthdayDate.setTextColor(getResources().getColor(R.color.oasis_cyan));
				try
				{

					JSONObject messageJson = response.getJsonErrorResponse();
					String messageId = messageJson.getString(WebServiceConstants.MESSAGE_FIELD);
					// MESSAGE_FIELD may hold several comma-separated ids, and each known id fills
					// and shows its label. Unknown ids are skipped, and labels shown by earlier
					// attempts stay visible.
					String[] arrMessageId = messageId.split(",");
					for (String msId : arrMessageId)
					{
						if (errViews.containsKey(msId))
						{
							// For a taken username, the first entry of the "suggest" array
							// replaces [UsernameSuggestion] in italics; without it a generic
							// try-again message is shown.
							if (msId.compareTo(Join.MESSAGE_USERNAME_ALREADY_TAKEN) == 0)
							{
								// display username suggestion
								if (messageJson.has("suggest"))
								{
									String message = getString(messages.get(msId)).replace(
											"[UsernameSuggestion]",
											"<i>" + messageJson.getJSONArray("suggest").getString(0))
											+ "</i>";

									errViews.get(msId).setText(Html.fromHtml(message));
								}
								else
								{
									// the show user message
									errViews.get(msId).setText(
											R.string.join_valid_username_taken_try_again);
								}
							}
							else
							{
								errViews.get(msId).setText(getString(messages.get(msId)));
							}

							errViews.get(msId).setVisibility(View.VISIBLE);
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public boolean hasMyOwnPopUp()
			{
				return true;
			}
		});
	}

	/**
	 * On success it tracks the join, hides progress, sets RESULT_FACEBOOK_JOIN_SUCCESS and
	 * finishes. On failure it only logs and hides progress, leaving the form open for another
	 * attempt.
	 */
	protected void joinFB(String username, Integer seeking, String email, String dob, String countryId, String regionId, String placeId)
	{
		FacebookService.get().signupWithFB(
				JoinFacebookActivity.this, username, seeking, email, dob, countryId, regionId, placeId,
				new OasisSuccessResponseCallback<JSONObject>()
				{
					@Override
					public void onSuccessResponse(JSONObject result)
					{
						OasisApplication.trackAction("JoinFacebook", "facebook_join",
								"join via facebook");
						hideProgress();
						setResult(HomeActivity.RESULT_FACEBOOK_JOIN_SUCCESS);
						finish();
					}

				}, new OasisErrorResponseCallback()
				{
					@Override
					public void onErrorResponse(OasisErrorResponse response)
					{
						Log.e(TAG, response.getJsonErrorResponse().toString());
						hideProgress();

					}

					@Override
					public boolean hasMyOwnPopUp()
					{
						return false;
					}
				});
	}

	/**
	 * Runs every check without stopping early, so each error label is shown or hidden in one pass.
	 * Returns false if any check failed.
	 */
	private boolean validateFields()
	{
		boolean isValid = true;
		if (selSeeking == -1)
		{
			err_seeking.setText(getString(R.string.join_valid_seeking_invalid));
			err_seeking.setVisibility(View.VISIBLE);
			isValid = false;
		}
		else
		{
			err_seeking.setVisibility(View.GONE);
		}

		if (mBirthdayWrapper.getVisibility() == View.VISIBLE)
		{
			// The birthday is judged by the text onConfirm writes into birthdayDate, not by mDOB.
			String dobText = birthdayDate.getText().toString().trim();
			if (dobText.equals(""))
			{
				mErrorBirthday.setText(getString(R.string.join_valid_dob_invalid));
				mErrorBirthday.setVisibility(View.VISIBLE);
				isValid = false;
			}
			else
			{
				mErrorBirthday.setVisibility(View.GONE);
			}
		}
		if (mEditEmail.getVisibility() == View.VISIBLE)
		{
			String emailText = mEditEmail.getText().toString().trim();
			if (!emailText.matches(EMAIL_REGEX))
			{
				mErrorEmail.setText(getString(R.string.join_valid_email_invalid));
				mErrorEmail.setVisibility(View.VISIBLE);
				isValid = false;
			}
			else
			{
				mErrorEmail.setVisibility(View.GONE);
			}
		}

		String username = usernameField.getText().toString().trim();
		if (username.equals(""))
		{
			err_username.setText(getString(R.string.join_valid_username_invalid));
			err_username.setVisibility(View.VISIBLE);
			isValid = false;
		}
		else
		{
			err_username.setVisibility(View.GONE);
		}

		// Location counts as missing only when the field is visible and its text is empty.
		if (mTxtLocation.getVisibility() == View.VISIBLE && mTxtLocation.getText().toString().isEmpty())
		{
			mTxtErrorLocation.setVisibility(View.VISIBLE);
			isValid = false;
		}
		else
		{
			mTxtErrorLocation.setVisibility(View.GONE);
		}
		return isValid;
	}

	/**
	 * After normal dispatch, if an EditText had focus and the touch ends outside the focused view,
	 * the soft keyboard is hidden.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{

		// Focus is read before dispatch so that a touch which moves focus is still judged by the
		// field that was being edited.
		View view = this.getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (view instanceof EditText && this.getCurrentFocus() != null)
		{

			View innerView = this.getCurrentFocus();

			int scrcoords[] = new int[2];
			innerView.getLocationOnScreen(scrcoords);
			// Converts raw screen coordinates into the view's parent coordinates. For example,
			// with getLeft 20, screen x 50 and rawX 40, x is 10, which is left of 20 and so
			// outside.
			float x = event.getRawX() + innerView.getLeft() - scrcoords[0];
			float y = event.getRawY() + innerView.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < innerView.getLeft() || x >= innerView.getRight()
							|| y < innerView.getTop() || y > innerView.getBottom()))
			{
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(),
						0);
			}
		}

		return ret;
	}

	@SuppressLint("SimpleDateFormat")
	public void dobClicked(View v)
	{
		int year, month, day;
		if (mDOB != null)
		{
			// Date.getYear counts from 1900 and getMonth is zero-based, which matches the picker's
			// arguments, so it reopens on the previous choice. Otherwise it opens on today's date
			// 25 years back.
			year = mDOB.getYear() + 1900;
			month = mDOB.getMonth();
			day = mDOB.getDate();			
		}
		else
		{
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR)-25;
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		new CustomDatePicker(this, R.style.AlertTheme, year, month, day, this).show();

	}

	/**
	 * selectedDate is read as [year, month, day], with the month passed straight to Calendar.MONTH
	 * and so zero-based. The time of day stays at the current time.
	 */
	@Override
	public void onConfirm(int[] selectedDate)
	{
		if (mDOB == null)
			mDOB = new Date();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, selectedDate[0]);
		c.set(Calendar.MONTH, selectedDate[1]);
		c.set(Calendar.DAY_OF_MONTH, selectedDate[2]);
		mDOB = c.getTime();
		// birthdayLabel gets the label and birthdayDate the date, for example "5 March 1990";
		// validateFields reads birthdayDate.
		birthdayLabel.setText(R.string.join_dob_label);
		SimpleDateFormat sp = new SimpleDateFormat("d MMMM yyyy");
		birthdayDate.setText(sp.format(mDOB));
	}
}
