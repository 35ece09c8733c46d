/*
 * Login screen that checks a username and password with the login service, then either records the
 * credentials in the Android AccountManager or confirms existing ones. onCreate pre-fills the
 * fields from a stored non-Facebook account and reads two intent flags that choose the finish
 * path. handleLogin validates the input, shows a spinner and calls authenticateUserCredential,
 * whose callbacks lead to finishLogin, finishConfirmCredentials or a translated error alert. The
 * forgot-username and forgot-password dialogs share one builder that reopens itself in a retry
 * mode after failures. A local login broadcast closes the screen, and touches outside a focused
 * text field hide the keyboard.
 */
package com.lannorio.android.oauth2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.membership.ContactUsActivity;
import com.lannorio.android.activities.membership.PreLoginBaseAcitivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.models.login.LoginDirect;
import com.lannorio.android.services.GeneralService;
import com.lannorio.android.services.LoginService;
import com.lannorio.android.utilities.AccountUtils;
import com.lannorio.android.utilities.ApplicationUtils;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.LoginAccountManager;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import org.json.JSONObject;

public class OasisAuthenticatorActivity extends PreLoginBaseAcitivity {

    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_OPEN_INAPP = "openInApp";
    private static final String TAG = "AuthenticatorActivity";
    /**
     * Created by showProgress and left in place after dismissal; hideProgress only dismisses it
     * while it is showing.
     */
    private ProgressDialog mProgressDialog = null;

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    /**
     * Hold the last entered or pre-filled credentials. authenticateUserCredential and both finish
     * methods read them, so handleLogin copies them from the fields before each request.
     */
    private String mUsername;
    private String mPassword;
    /**
     * When true, a successful login only updates the stored password of an existing account and
     * returns KEY_BOOLEAN_RESULT, instead of creating or refreshing the account.
     */
    private Boolean mConfirmCredentials = false;
    /**
     * When true, finishLogin hands off to LoginAccountManager instead of returning a result to the
     * caller.
     */
    private Boolean mOpenInApp = false;
    
    /**
     * Kept so onDestroy can dismiss a login error alert that is still on screen.
     */
    private SimpleAlert mAlert;

    @SuppressLint({ "NewApi", "ResourceAsColor" })
    @TargetApi(14)
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        setContentView(R.layout.activity_login);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);

        // Change password font face
        mPasswordEdit.setTypeface(Typeface.DEFAULT);

	    // Pre-filling is skipped for Facebook accounts. A stored password is shown only when the
	    // username is non-empty.
	    Account account = AccountUtils.getAccount();
	    if (account != null  && !AccountUtils.isFacebookAccount(account)) {
		    mUsername = account.name;
		    // Try and get old password
		    mPassword = AccountUtils.getPassword(mUsername);
	    }
	    if (!TextUtils.isEmpty(mUsername)) {
		    mUsernameEdit.setText(mUsername);
		    if (!TextUtils.isEmpty(mPassword)) {
			    mPasswordEdit.setText(mPassword);
		    }
	    }

        // Both flags default to false when the launching intent lacks the extra.
        mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);
        mOpenInApp = intent.getBooleanExtra(PARAM_OPEN_INAPP, false);

	    // Register broadcast
	    IntentFilter intentFilter = new IntentFilter("com.lannorio.android.broadcast.BROADCAST_LOGIN");
	    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
	    // the activity.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, intentFilter);
        // track event
        OasisApplication.trackScreen("Login");
    }
	
	/**
	 * Any local broadcast with the login action closes this screen, whatever extras it carries.
	 */
	private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
    @Override
    protected void onDestroy() {
	    super.onDestroy();
	    // Dismissing here avoids leaking the alert window when the activity is destroyed while the
	    // alert is showing.
	    if (mAlert != null) {
		    mAlert.dismiss();
	    }

	    // Remove broadcast receiver
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);

	    // Hide progress bar
	    hideProgress();
    }

	@Override
	public void finish() {
		super.finish();
		// Passing zero for both animations removes the closing transition.
		overridePendingTransition(0, 0);
	}

    /**
     * Handles onClick event on the Submit button. Sends username/password to
     * the server for authentication.
     *
     * @param view The Submit button for which this method is invoked
     */
    public void handleLogin(View view) {
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

	    View v = getCurrentFocus();
	    if (v != null) {
		    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }

        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();

        // If either field is empty, nothing happens: no request, no spinner and no message.
        if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
            showProgress();
            // Start authenticating...
            authenticateUserCredential();
        }
    }

    @Override
    public void showProgress() {
	    // The early return stops repeated calls from stacking a second dialog over one that is
	    // already visible.
	    if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    return;
	    }
        mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        // Not cancelable, so back cannot dismiss it while the request runs; only hideProgress,
        // also called from onDestroy, removes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    private void authenticateUserCredential() {

	    // Both callbacks return early when the activity is finishing, so no UI is touched after it
	    // closes.
	    LoginService.get().loginDirect(this, mUsername, mPassword, new OasisSuccessResponseCallback<LoginDirect>() {

		    @Override
		    public void onSuccessResponse(LoginDirect data) {
			    if (isFinishing()) {
				    return;
			    }
			    OasisApplication.trackAction("Login", "login", "normal login");

			    String token = data.getToken();
			    // The token and member id are stored in the session and in global state before the
			    // empty check, so an empty token still overwrites the previous values.
			    OasisSession.getCurrentSession().setOasisToken(token);
			    OasisApplication.memberId = data.getMemberId();

			    if (!TextUtils.isEmpty(token)) {
				    // On success
				    if (!mConfirmCredentials) {
					    finishLogin(token);
				    } else {
					    finishConfirmCredentials(true);
				    }
			    } else {
				    // An empty token ends with the spinner hidden and no message.
				    hideProgress();
			    }
		    }

	    }, new OasisErrorResponseCallback() {
		    @Override
		    public boolean hasMyOwnPopUp() {
			    // Reports that this callback shows its own alert, as onErrorResponse below does.
			    return true;
		    }

		    @Override
		    public void onErrorResponse(OasisErrorResponse error) {
			    if (isFinishing()) {
				    return;
			    }

			    hideProgress();
			    // An alert appears when the message is null or non-empty; an empty message only
			    // hides the spinner. Known server codes for a bad password, a deleted member, a
			    // bad username and the wrong site map to local strings. A null message maps to the
			    // generic service error, and any other text is shown as received.
			    if (error.getMessage() == null || !error.getMessage().isEmpty()) {
				    // On fail, show alert
				    mAlert = new SimpleAlert(OasisAuthenticatorActivity.this);
				    String message = error.getMessage();
				    if (message != null) {
					    if (message.equals(WebServiceConstants.Membership.MESSAGE_INVALID_PASSWORD)) {
						    message = getString(R.string.login_invalid_password);
					    } else if (message.equals(WebServiceConstants.Membership.MESSAGE_MEMBER_DELETED)) {
						    message = getString(R.string.login_invalid_deleted);
						    // Placeholders are filled after loading: [username] becomes the typed
						    // name and [/] a line break. For example, "Hi [username][/]bye" with
						    // user anna becomes "Hi anna", a new line, then "bye".
						    message = message.replace("[username]", mUsername).replace("[/]","\n");
					    } else if (message.equals(WebServiceConstants.Membership.MESSAGE_INVALID_USERNAME)) {
						    message = getString(R.string.login_invalid_username);
					    } else if (message.equals(WebServiceConstants.Membership.MESSAGE_INVALID_SITE)) {
						    // The site code comes from the error map, or an empty string when
						    // absent. It selects the app whose name replaces [SiteName] and whose
						    // package the store link opens.
						    final ApplicationUtils.SiteType type = ApplicationUtils.SiteType.get(error.getErrorMap().containsKey("siteCode") ? (String) error.getErrorMap().get("siteCode") : "");
						    message = getString(R.string.login_invalid_app).replace("[SiteName]", type.getSiteName());
						    mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

							    @Override
							    public void onDismiss(DialogInterface dialog) {
								    // The store page opens only when the alert is dismissed, so
								    // the message is seen first.
								    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + type.getPackageName())));
							    }
						    });
					    }
				    } else {
					    message = getString(R.string.service_error);
				    }
				    mAlert.setMessage(message);
				    mAlert.setButtonText(R.string.ok_button);
				    mAlert.show();
			    }
		    }
	    });
    }

    /**
     * Each entry point passes the type string that show_alert_for_forget and its callbacks compare
     * against.
     */
    public void forgot_nameClicked(View view) {
        // define the alert dialog.
        show_alert_for_forget("username");
    }

    public void contactUsClicked(View view) {
        this.startActivity(new Intent(OasisAuthenticatorActivity.this, ContactUsActivity.class));
    }

    public void forgot_passwordClicked(View view) {
        show_alert_for_forget("password");
    }

    /**
     * Builds the reset dialog for one of four type strings: username, password, retry_name or
     * retry_pwd. The two first-time types get a bold 20 sp heading, while the retry types show the
     * invalid-email text in the default style. Any other string keeps the username text, unstyled,
     * and sends an empty reset type.
     */
    @SuppressLint({"ResourceAsColor", "NewApi"})
    public void show_alert_for_forget(final String type) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        R.style.AlertTheme));
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.alert_dialogue, null);

        TextView text_message = (TextView) dialog_layout.findViewById(R.id.alert_message);
        final EditText email_address = (EditText) dialog_layout.findViewById(R.id.email_address);

        alert_builder.setView(dialog_layout);

        final AlertDialog alert = alert_builder.create();

        // define title & description.
        int message = R.string.username_forgot_link;
        if (type.equals("username")) {
            text_message.setTypeface(null, Typeface.BOLD);
            text_message.setTextSize(20);
        } else if (type.equals("password")) {
            message = R.string.password_forgot_link;
            text_message.setTypeface(null, Typeface.BOLD);
            text_message.setTextSize(20);
        } else if (type.equals("retry_name") || type.equals("retry_pwd")) {
            message = R.string.forgot_invalid_email;
        }
        text_message.setText(message);

        Button cancel_btn = (Button) dialog_layout.findViewById(R.id.btn_cancel);
        Button submit_btn = (Button) dialog_layout.findViewById(R.id.btn_disconnect);

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		        // Retry types map back to their base reset type, so the service only ever receives
		        // username, password or an empty string.
		        String resetType = "";
		        if (type.equals("username")) {
			        resetType = "username";
		        } else if (type.equals("retry_name")) {
			        resetType  = "username";
		        } else if (type.equals("password")) {
			        resetType = "password";
		        } else if (type.equals("retry_pwd")) {
			        resetType = "password";
		        }

		        // The typed address is sent as entered, including an empty one.
		        GeneralService.get().forgotUsernamePassword(OasisAuthenticatorActivity.this, resetType, email_address.getText().toString(), new OasisSuccessResponseCallback<JSONObject>() {
			        @Override
			        public void onSuccessResponse(JSONObject data) {
				        if (isFinishing()) {
					        return;
				        }

				        SimpleAlert alert = new SimpleAlert(OasisAuthenticatorActivity.this);
				        // The message depends on the type; for an unknown type the alert is shown
				        // with no message set.
				        if (type.equals("username") || type.equals("retry_name")) {
					        alert.setMessage(R.string.forgot_username_found);
				        }
				        if (type.equals("password") || type.equals("retry_pwd")) {
					        alert.setMessage(R.string.forgot_password_reset);
				        }
				        alert.setButtonText(R.string.ok_button);
				        alert.show();
			        }
		        }, new OasisErrorResponseCallback() {
			        @Override
			        public boolean hasMyOwnPopUp() {
				        return true;
			        }

			        @Override
			        public void onErrorResponse(OasisErrorResponse error) {
				        if (isFinishing()) {
					        return;
				        }

				        // A failed username reset always reopens the dialog in retry_name mode. A
				        // failed password reset branches on the message: third_party_login offers
				        // Facebook, invalid_email reopens in retry_pwd mode, and anything else
				        // shows the generic error. Unknown types do nothing.
				        if (type.equals("username") || type.equals("retry_name")) {
					        show_alert_for_forget("retry_name");
				        } else if (type.equals("password") || type.equals("retry_pwd")) {
					        if ("third_party_login".equals(error.getMessage())) {
						        showDialogWithFB();
					        } else if ("invalid_email".equals(error.getMessage())) {
						        show_alert_for_forget("retry_pwd");
					        } else {
						        SimpleAlert errorAlert = new SimpleAlert(OasisAuthenticatorActivity.this);
						        errorAlert.setMessage(getString(R.string.service_error));
						        errorAlert.setButtonText(R.string.ok_button);
						        errorAlert.show();
					        }
				        }
			        }
		        });
		        // The dialog closes as soon as the request starts, not when it returns; a retry
		        // opens a fresh dialog.
		        alert.cancel();
	        }
        });

        alert.show();
    }

    private void showDialogWithFB() {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        R.style.AlertTheme));
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.alert_with_fb, null);
        TextView alert_message = (TextView) dialog_layout.findViewById(R.id.alert_message);
        // Each double [/] marker in the text becomes a single line break.
        alert_message.setText(getResources().getString(R.string.forgot_password_third_party_fb).replace("[/][/]", "\n"));
        alert_builder.setView(dialog_layout);

        final AlertDialog alert = alert_builder.create();
        alert.show();

        RelativeLayout relativeLayout = (RelativeLayout) dialog_layout.findViewById(R.id.facebook_area);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // Returns a Facebook-join result code instead of RESULT_OK, so the caller can tell
                // this outcome apart from a normal login.
                setResult(HomeActivity.RESULT_FACEBOOK_JOIN_SUCCESS);
                finish();
            }
        });
    }

    /**
     * Used when confirming credentials. Only the stored password of an existing account under the
     * typed name is updated and nothing is created; the caller gets RESULT_OK with
     * KEY_BOOLEAN_RESULT set to the passed value.
     */
    private void finishConfirmCredentials(boolean result) {
        Log.i(TAG, "finishConfirmCredentials()");
        final Account account = AccountUtils.getAccount(mUsername);
        if (account != null) {
	        AccountUtils.updatePassword(account, mPassword);
        }
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * An existing account has its credentials and password refreshed; otherwise a new account of
     * Constants.ACCOUNT_TYPE is added with the password. The token is then saved under that same
     * type, contact sync is switched on and the username is kept in default preferences.
     */
    private void finishLogin(String authToken) {
        Account account = AccountUtils.getAccount(mUsername);
	    AccountManager accountManager = AccountUtils.getAccountManager();
	    if (account != null) {
		    accountManager.updateCredentials(account, authToken, null, this, null, null);
		    accountManager.setPassword(account, mPassword);
	    } else {
		    // Create the account on the device and set its auth token
		    account = new Account(mUsername, Constants.ACCOUNT_TYPE);
		    accountManager.addAccountExplicitly(account, mPassword, null);
	    }
	    accountManager.setAuthToken(account, Constants.ACCOUNT_TYPE, authToken);
	    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	    // Remember the last logged-in username
	    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    editor.putString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", account.name);
	    editor.apply();

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);

	    // In the in-app case no result is set and the activity is not finished here.
	    if (mOpenInApp) {
		    LoginAccountManager.getInstance(this).start(true);
	    } else {
		    setResult(RESULT_OK, intent);
		    finish();
	    }
    }

	@Override
	public synchronized void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/*
    * Hide an unwanted keyboard when having a touch event outside of it
    * */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Focus is sampled before dispatch, so the keyboard is hidden only when a text field had
		// focus as the touch arrived.
		View oldView = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);
		if (oldView instanceof EditText && getCurrentFocus() != null) {
			View view = getCurrentFocus();
			int scrcoords[] = new int[2];
			view.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the focused view's parent coordinates so it can
			// be compared with the view's bounds. Example: a view at screen x 300 with left 20 and
			// a touch at raw x 100 gives 100 + 20 - 300 = -180. That is left of 20, so on
			// ACTION_UP the keyboard hides.
			final float x = ev.getRawX() + view.getLeft() - scrcoords[0];
			final float y = ev.getRawY() + view.getTop() - scrcoords[1];
			if (ev.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom()) ) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow()
						.getCurrentFocus().getWindowToken(), 0);
			}
		}
		// The touch is always dispatched first, so hiding the keyboard never consumes it.
		return ret;
	}

}
