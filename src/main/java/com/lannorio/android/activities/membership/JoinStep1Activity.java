/*
 * Runs the first sign-up screen. It collects email, username, password, birthday, a seeking choice
 * and a location, then registers and signs in the new member. Tapping join sends the fields to a
 * validation call, and only a successful validation leads to join(). A successful join leads to
 * authenticateNewlyJoinedUserCredential, which stores the account and token and opens
 * JoinFinishActivity. The date picker, the seeking spinner and the location screen each write into
 * fields (birthday, selSeeking, mLocationItem) that both requests later read.
 */
package com.lannorio.android.activities.membership;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.adapter.LocationItem;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.models.login.LoginDirect;
import com.lannorio.android.services.LoginService;
import com.lannorio.android.services.SignUpService;
import com.lannorio.android.utilities.DateUtils;
import com.lannorio.android.utilities.GooglePlayAccountHelper;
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
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the picker listener so that onConfirm receives the date chosen in the dialog opened
 * by dobClicked.
 */
public class JoinStep1Activity extends PreLoginBaseAcitivity implements CustomDatePicker.IDatePickerListener {

    /**
     * Used both as the tag for debug logging and as the screen name passed to trackScreen.
     */
    private String TAG = "JoinStep1";
    /**
     * Kept so that showProgress can avoid opening a second dialog over a visible one, and so that
     * hideProgress can dismiss the current one.
     */
    private ProgressDialog mProgressDialog = null;

    //// Common View
    private EditText emailField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText birthdayLabel, birthdayDate;
    private EditText seeking;
    private TextView err_email;
    private TextView err_username;
    private TextView err_pwd;
    private TextView err_birthday;
    private TextView err_seeking;
    private TextView txtErrorLocation;
    private NoDefaultSpinner spinner;

    /**
     * Position of the chosen entry in the seeking spinner's adapter. It stays -1 until the user
     * picks an entry, and both requests then send it as the string "-1".
     */
    private int selSeeking = -1;
    /**
     * Null until the picker confirms a date. While it is null, both requests send an empty
     * dateOfBirth.
     */
    private Date birthday = null;
    /**
     * Email of the device's Play account, or null. It prefills the email field, and join()
     * compares it with the entered email to set skipVerification.
     */
    private String googlePlayEmail;


    private EditText txtLocation;

    /**
     * Set only from the result of the location screen. joinNowClicked stops before any request
     * while it is null.
     */
    private LocationItem mLocationItem;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_1);

        txtErrorLocation = (TextView) findViewById(R.id.tv_err_location);

        usernameField = (EditText) findViewById(R.id.username_edit);
        passwordField = (EditText) findViewById(R.id.password_edit);
        passwordField.setTypeface(Typeface.DEFAULT);

        txtLocation = (EditText) findViewById(R.id.tv_input_addr);
        // Tapping the location field opens JoinStep2Activity for a result. The chosen item arrives
        // in onActivityResult, keyed by JoinStep2Activity.RESULT_CODE.
        txtLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(JoinStep1Activity.this, JoinStep2Activity.class);
                startActivityForResult(i, JoinStep2Activity.RESULT_CODE);
            }
        });

        emailField = (EditText) findViewById(R.id.email_edit);
        // The email field is prefilled only when an account email is found. Otherwise it is left
        // as the layout defines it.
        googlePlayEmail = GooglePlayAccountHelper.getEmail(this);
        if (googlePlayEmail != null) {
            emailField.setText(googlePlayEmail);
        }

        birthdayLabel = (EditText) findViewById(R.id.birthday_edit);
        birthdayLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dobClicked(v);
            }
        });

        birthdayDate = (EditText) findViewById(R.id.birthday);

        seeking = (EditText) findViewById(R.id.seeking_edit);

        seeking.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekingClicked(v);
            }
        });

        spinner = (NoDefaultSpinner) findViewById(R.id.seeking_spinner);
        // Each entry is lowercased before it is added, so both the dropdown and the text later
        // written into the seeking field are lower case.
        String[] mJoinSeekingTypes = getResources().getStringArray(R.array.join_seeking_types);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>());
        for (String aSeekingType : mJoinSeekingTypes) {
            adapter.add(aSeekingType.toLowerCase());
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean selectionControl = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The first selection callback is ignored so that no
                // initial default choice is applied
                if (selectionControl) {
                    selectionControl = false;
                } else {
                    // The position is read from the spinner rather than from the callback
                    // argument. A negative position clears the field text that was just set.
                    selSeeking = spinner.getSelectedItemPosition();
                    String selSeekingText = spinner.getSelectedItem().toString();
                    // Example: for a resource entry "Women", the adapter holds "women", and the
                    // field shows the seeking label, a space, then "women".
                    seeking.setText(getString(R.string.join_seeking_label) + " " + selSeekingText.toLowerCase());

                    if (selSeeking < 0) {
                        seeking.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Clearing the text leaves selSeeking at its last value, so a previously chosen
                // position is still sent.
                seeking.setText("");
            }

        });

        err_email = (TextView) findViewById(R.id.err_email);
        err_username = (TextView) findViewById(R.id.err_username);
        err_pwd = (TextView) findViewById(R.id.err_pwd);
        err_birthday = (TextView) findViewById(R.id.err_birthday);
        err_seeking = (TextView) findViewById(R.id.err_seeking);


        /**
         * Terms, Conditions and Privacy Policy
         */
        TextView tv = (TextView) findViewById(R.id.terms);
        // Required for the anchor tags built below to react to taps. Without it the links render
        // as styled text but do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        String str = getString(R.string.join_agree_terms);
        // The bracketed placeholders in the resource string become opening and closing anchor tags
        // pointing at the URLs from SettingsHelper. Html.fromHtml then turns that markup into link
        // spans. If the string has no placeholders, it shows unchanged.
        str = str.replace("[TermsLink]", "<a href='" + SettingsHelper.getTermsURL() + "'>");
        str = str.replace("[EndTermsLink]", "</a>");

        str = str.replace("[PrivacyLink]", "<a href='" + SettingsHelper.getPrivacyURL() + "'>");
        str = str.replace("[EndPrivacyLink]", "</a>");
        tv.setText(Html.fromHtml(str));

        findViewById(R.id.joinnow_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                joinNowClicked(v);
            }
        });

        OasisApplication.trackScreen(TAG);
    }

    public void seekingClicked(View v) {
        // The seeking text field acts as the trigger for the spinner, opening its list as if the
        // spinner itself were tapped.
        spinner.performClick();
    }

    @SuppressLint("SimpleDateFormat")
    public void dobClicked(View v) {
        int year, month, day;

        if (birthday != null) {
            // Date keeps the year as an offset from 1900 and the month as 0 to 11, matching the
            // Calendar-style values the picker takes. Example: a stored birthday of 12 May 1990
            // yields 1990, 4, 12.
            year = birthday.getYear() + 1900;
            month = birthday.getMonth();
            day = birthday.getDate();
        } else {
            Calendar c = Calendar.getInstance();
            // With no date chosen yet, the picker opens on today's month and day, 25 years back.
            year = c.get(Calendar.YEAR) - 25;
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        CustomDatePicker datePickerDialog = new CustomDatePicker(this, R.style.AlertTheme,
                year, month, day, this);
        datePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CODE serves here as the request code. resultCode is not checked, so any returned
        // Intent is applied.
        if (requestCode == JoinStep2Activity.RESULT_CODE) {
            if (data != null) {
                // The extra is cast to LocationItem and shown through its toString. Its fields are
                // read again in join().
                mLocationItem = (LocationItem) data.getSerializableExtra("EXTRA_LOCATION_ITEM");
                txtLocation.setText(mLocationItem.toString());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public synchronized void hideProgress() {
        // No dismissal is attempted once the activity is finishing.
        if (mProgressDialog != null && mProgressDialog.isShowing()
                && !isFinishing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        // The early return keeps at most one dialog open through this method.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        // The dialog cannot be cancelled, so it stays until a request callback hides it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    private boolean checkLocationValidation() {
        return mLocationItem != null;
    }

    public void joinNowClicked(View view) {
        // The dialog is shown before the location check and hidden again at once when that check
        // fails.
        showProgress();

        // Location is the only field checked on the device. Every other field is judged by the
        // server's validation response.
        if (!checkLocationValidation()) {
            txtErrorLocation.setVisibility(View.VISIBLE);
            hideProgress();
            return;
        }
        txtErrorLocation.setVisibility(View.GONE);

        final String username = usernameField.getText().toString();
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("emailAddress", email);
        params.put("password", password);
        params.put("siteCode", SettingsHelper.getSiteCode());
        params.put("seekingOption", Integer.toString(selSeeking));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        params.put("dateOfBirth", (birthday == null) ? "" : sdf.format(birthday));
        // Validation sends the fixed value "10" for timeZone, while join() sends the device offset
        // from DateUtils.
        params.put("timeZone", "10");

        SignUpService.get(this).join1Validate(this, params, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // Each callback returns at once if the activity is finishing, so no views or
                // dialogs are touched after the screen is left.
                if (isFinishing())
                    return;
                hideProgress();
                // Account creation only starts after a successful validation response.
                join();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (isFinishing())
                    return;
                hideProgress();
                // Both this map and errViews are keyed by the same server codes. This one maps a
                // code to its message resource, and errViews maps a code to the label that shows
                // it. The two username codes share one label, as do the two email codes and the
                // two birthday codes.
                Map<String, Integer> errors = new HashMap<String, Integer>();
                errors.put(WebServiceConstants.Join.MESSAGE_USERNAME_INVALID, R.string.join_valid_username_invalid);
                errors.put(WebServiceConstants.Join.MESSAGE_USERNAME_ALREADY_TAKEN, R.string.join_valid_username_taken_suggestion);
                errors.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, R.string.join_valid_password_too_short);
                errors.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, R.string.join_valid_email_already_exist);
                errors.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, R.string.join_valid_email_invalid);
                errors.put(WebServiceConstants.Join.MESSAGE_DOB_INVALID, R.string.join_valid_dob_invalid);
                errors.put(WebServiceConstants.Join.MESSAGE_DOB_UNDERAGE, R.string.join_valid_dob_under_age);
                errors.put(WebServiceConstants.Join.MESSAGE_SEEKING_INVALID, R.string.join_valid_seeking_invalid);

                Map<String, EditText> errorfocus = new HashMap<String, EditText>();
                errorfocus.put(WebServiceConstants.Join.MESSAGE_USERNAME_INVALID, usernameField);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_USERNAME_ALREADY_TAKEN, usernameField);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, passwordField);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, emailField);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, emailField);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_DOB_INVALID, birthdayDate);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_DOB_UNDERAGE, birthdayDate);
                errorfocus.put(WebServiceConstants.Join.MESSAGE_SEEKING_INVALID, seeking);

                Map<String, TextView> errViews = new HashMap<String, TextView>();
                errViews.put(WebServiceConstants.Join.MESSAGE_USERNAME_INVALID, err_username);
                errViews.put(WebServiceConstants.Join.MESSAGE_USERNAME_ALREADY_TAKEN, err_username);
                errViews.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, err_pwd);
                errViews.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, err_email);
                errViews.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, err_email);
                errViews.put(WebServiceConstants.Join.MESSAGE_DOB_INVALID, err_birthday);
                errViews.put(WebServiceConstants.Join.MESSAGE_DOB_UNDERAGE, err_birthday);
                errViews.put(WebServiceConstants.Join.MESSAGE_SEEKING_INVALID, err_seeking);

                // Every field colour is reset and every error label hidden first, so only the
                // errors in this response stay visible.
                int cyanColor = getResources().getColor(R.color.oasis_cyan);
                emailField.setTextColor(cyanColor);
                usernameField.setTextColor(cyanColor);
                passwordField.setTextColor(cyanColor);
                birthdayLabel.setTextColor(cyanColor);
                birthdayDate.setTextColor(cyanColor);
                seeking.setTextColor(cyanColor);
                err_email.setVisibility(View.GONE);
                err_username.setVisibility(View.GONE);
                err_pwd.setVisibility(View.GONE);
                err_birthday.setVisibility(View.GONE);
                err_seeking.setVisibility(View.GONE);
                // The message is split on commas, and each piece must equal a key exactly, with no
                // trimming. Pieces that are not keys are skipped. Example: "A,B" where both are
                // known codes shows both labels, while an unknown piece shows nothing.
                String[] errorMessages = error.getMessage().split(",");

                for (String errMsg : errorMessages) {
                    if (errViews.containsKey(errMsg)) {

                        if (errMsg.compareTo(WebServiceConstants.Join.MESSAGE_USERNAME_ALREADY_TAKEN) == 0) {
                            // For a taken username, a "suggest" entry in the error map replaces
                            // the placeholder with the suggestion in italics, rendered through
                            // Html.fromHtml. Without that entry, a fixed try-again message is
                            // shown instead.
                            if (error.getErrorMap().containsKey("suggest")) {
                                String suggestStr = getString(errors.get(errMsg)).replace("[UsernameSuggestion]", "<i>" + error.getErrorMap().get("suggest") + "</i>");
                                errViews.get(errMsg).setText(Html.fromHtml(suggestStr));
                            } else {
                                errViews.get(errMsg).setText(getString(R.string.join_valid_username_taken_try_again));
                            }
                        } else
                            errViews.get(errMsg).setText(getString(errors.get(errMsg)));

                        errViews.get(errMsg).setVisibility(View.VISIBLE);

                    }

                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    private void join() {

        // The values are read from the fields again at this moment rather than carried over from
        // the validation request.
        final String username = usernameField.getText().toString();
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cultureCode", OasisApplication.localeString);
        params.put("username", username);
        params.put("password", password);
        params.put("emailAddress", email);
        params.put("seekingOption", Integer.toString(selSeeking));
        params.put("skipVerification", String.valueOf(email.trim().equalsIgnoreCase(googlePlayEmail)));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        params.put("dateOfBirth", (birthday == null) ? "" : sdf.format(birthday));
        params.put("timeZone", String.valueOf(DateUtils.getCurrentTimeZoneOffset()));
        params.put("siteCode", SettingsHelper.getSiteCode());
        // The application's country is put first, and the location's countryCode replaces it under
        // the same key when it is not null. regionId and placeId are added only when present.
        params.put("countryCode", OasisApplication.country);

        if (mLocationItem != null) {
            if (mLocationItem.regionId != null) {
                params.put("regionId", mLocationItem.regionId);
            }

            if (mLocationItem.placeId != null) {
                params.put("placeId", mLocationItem.placeId);
            }

            if (mLocationItem.countryCode != null) {
                params.put("countryCode", mLocationItem.countryCode);
            }
        }

        SignUpService.get(this).createMemberWithLocation(this, params, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                if (isFinishing())
                    return;

                hideProgress();
                // Signs in with the current field text so the new member is logged in straight
                // after account creation.
                authenticateNewlyJoinedUserCredential(usernameField.getText().toString(),
                        passwordField.getText().toString());
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (isFinishing())
                    return;
                hideProgress();

                hideProgress();
                // Unlike validation, each piece is tested with contains. A piece holding the DOB
                // code switches the toast from the generic service error to the birthday message,
                // and any other failure shows the generic message.
                String[] errParts = error.getMessage().split(",");
                String errStr = getString(R.string.service_error);
                for (String err : errParts) {
                    if (err.contains(WebServiceConstants.Join.MESSAGE_DOB_INVALID)) {
                        errStr = getString(R.string.join_valid_dob_invalid);
                    }
                }
                Toast.makeText(JoinStep1Activity.this, errStr, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    private void authenticateNewlyJoinedUserCredential(final String userName, final String password) {
        LoginService.get().loginDirect(this, userName, password, new OasisSuccessResponseCallback<LoginDirect>() {
            @Override
            public void onSuccessResponse(LoginDirect response) {
                if (isFinishing())
                    return;

                hideProgress();
                String token = response.getToken();
                // The member id is stored on OasisApplication and the token on the current session
                // before the account is saved and the next screen starts.
                OasisApplication.memberId = response.getMemberId();
                OasisSession.getCurrentSession().setOasisToken(token);
                storeAutoLoginAccountInfo(token, userName, password);

                Intent cIntent = new Intent(JoinStep1Activity.this, JoinFinishActivity.class);
                startActivity(cIntent);
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (isFinishing())
                    return;
                // A failed login only hides the dialog. This handler shows no message and leaves
                // the screen open.
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    /**
     * Stores the newly joined account for auto login.
     *
     * @param token
     * @param userName
     * @param password
     */
    private void storeAutoLoginAccountInfo(String token, String userName, String password) {
        Log.d(TAG, "Store auto login credential");

        // The account is named by the username under the app's account type, and the password is
        // stored with it. The token is saved under an auth token type equal to that account type.
        Account account = new Account(userName, Constants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, password, null);
        accountManager.setAuthToken(account, Constants.ACCOUNT_TYPE, token);
        // Turns on automatic contacts sync for the new account.
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

        // save to preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The username is written to the default shared preferences, and apply() writes it in the
        // background.
        editor.putString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", account.name);
        editor.apply();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Focus is captured before the event is dispatched, so only touches that begin while an
        // EditText has focus are checked.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // The raw screen position is converted into the focused view's parent coordinates so
            // that it can be compared with getLeft, getRight, getTop and getBottom. Example: a
            // field at screen x 100 with left 20 touched at raw x 50 gives x = 50 + 20 - 100 =
            // -30, which is left of 20 and so counts as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // hide the keyboard when a touch ends outside the focused field
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden using the token of the window's current focus, read after
                // dispatch.
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    @Override
    public void onConfirm(int[] date) {
        if (birthday == null)
            birthday = new Date();

        // The Calendar starts from the current moment, so only year, month and day are replaced
        // and the time of day is kept. date[1] is a 0-based month. Example: {1990, 4, 12} shows
        // "12 May 1990" here and is sent as "1990-05-12" by both requests.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, date[0]);
        c.set(Calendar.MONTH, date[1]);
        c.set(Calendar.DATE, date[2]);
        birthday = c.getTime();

        // The label switches to the birthday label text while the formatted date goes into the
        // separate birthdayDate field.
        birthdayLabel.setText(R.string.join_dob_label);

        SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy");
        birthdayDate.setText(formatter.format(birthday));
    }
}
