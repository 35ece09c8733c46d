/*
 * Shows the pre-login home screen and routes the user into one of several login paths:
 * stored-token auto-login, the direct login screen, sign-up, or a Facebook login that is checked
 * against the service. On creation it reads the launch intent (deep link, auto-logout flag,
 * notification extras), then looks up IP data, which fills the session's country and feature flags
 * and then tries auto-login. Every successful path stores a token in the current OasisSession and
 * ends in doLogin, which hands the values saved from the intent to LoginAccountManager. Child
 * screens return through onActivityResult, keyed by the REQUEST_ codes, and network and service
 * events arrive through the onEventMainThread overloads.
 */
package com.lannorio.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.internal.CallbackManagerImpl;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.membership.JoinFacebookActivity;
import com.lannorio.android.activities.membership.JoinStep1Activity;
import com.lannorio.android.activities.membership.PreLoginBaseAcitivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.events.NetworkBackEvent;
import com.lannorio.android.events.NetworkLostEvent;
import com.lannorio.android.events.ServiceErrorEvent;
import com.lannorio.android.events.UpdateAppEvent;
import com.lannorio.android.models.facebook.FacebookWithLocation;
import com.lannorio.android.models.general.IpData;
import com.lannorio.android.models.login.LoginDirect;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;
import com.lannorio.android.services.FacebookService;
import com.lannorio.android.services.GeneralService;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.utilities.AccountUtils;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.ApplicationUtils;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.utilities.DeepLinkingUtils;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.LoginAccountManager;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.NetworkConnectionHelper;
import com.lannorio.android.utilities.NetworkLostDialogHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.xmpp.OasisXmppManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends PreLoginBaseAcitivity {
    private static final String TAG = "HomeActivity";

    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell which
     * child screen has returned.
     */
    private static int REQUEST_DIRECT_LOGIN = 0;
    private static int REQUEST_DIRECT_JOIN = 1;
    private static int REQUEST_FACEBOOK_JOIN = 2;
    private static int REQUEST_RESET_PASSWORD = 3;
    private static int REQUEST_ACTIVATE = 4;

    /**
     * Result codes that onActivityResult compares against resultCode. They are matched only
     * together with a request code, so a value that also appears among the REQUEST_ codes does not
     * clash.
     */
    public static int RESULT_LOGIN_SUCCESSFUL = 1;
    public static int RESULT_DIRECT_JOIN_SUCCESS = 2;
    public static int RESULT_FACEBOOK_JOIN_SUCCESS = 3;
    public static int RESULT_DO_FACEBOOK_LOGIN = 4;

    public static final String USERNAME_EXTRA = "username";
    public static final String JID_EXTRA = "jid";
    public static final String MEMBER_ID_EXTRA = "memberId";
    public static final String EXTRA_ALERT_CODE = "alert-code";
    public static final String EXTRA_LOG_OUT = "EXTRA_LOG_OUT";

    /**
     * jid, username and memberId are copied from the launch intent's extras in onCreate and passed
     * on unchanged to LoginAccountManager in doLogin. They stay null when the intent carries a
     * data URI or no extras.
     */
    private String jid;
    private String username;

    private String memberId;
    private FacebookHelper mFacebookHelper;
    private Button mJoinButton;
    private View mFacebookLoginArea;

    private ProgressDialog mProgressDialog;
    private SimpleAlert mAlert;
    private AlertDialog mDialog;
    /**
     * Set from EXTRA_LOG_OUT. While true, doAutoLoginIfPossible returns false at once, so nothing
     * in this activity can reuse a stored token.
     */
    private boolean mLogout;
    /**
     * Set when the intent has autologout=true. The IP-data callback then skips its automatic login
     * attempt, leaving the reconnect dialog as the only way to log in again automatically.
     */
    private boolean mIsKickedOutByAutoLogout = false;

    private String alertCode;

    @Override
    protected boolean hasActionBar() {
        // The action bar is also hidden directly in onCreate, in case the base class still
        // provides one.
        return false;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computes a SHA-1 digest ("SHA" is the JCA alias) of each signing certificate and logs it
        // Base64-encoded. A failure is only printed and startup carries on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_home);

        // Clears the cached full profile so that nothing from an earlier login is shown after
        // reaching the home screen.
        FullProfileCache.getInstance().clear();

        Intent intent = getIntent();
        if (intent != null) {
            // A data URI (deep link) takes priority. When it is present, the extras branch is
            // skipped entirely, including the auto-logout dialog and the notification fields.
            if(intent.getData() != null) {
                DeepLinkingUtils.sUri = intent.getData();
                OasisApplication.trackCampaign("Home", intent.getDataString());
            } else if(intent.getExtras() != null) {
                if(intent.hasExtra("autologout")) {
                    if(intent.getBooleanExtra("autologout", false)) {
                        mIsKickedOutByAutoLogout = true;

                        // The reconnect dialog appears only when no network-lost dialog is on
                        // screen and the network is up. Otherwise the flag is still set, but the
                        // user sees no prompt.
                        if(!NetworkLostDialogHelper.isShown() && NetworkConnectionHelper.isNetworkAvailable()) {
                            mDialog = AlertDialogHelper.showDialog(this,
                                    getString(R.string.contacts_disconnected),
                                    getString(R.string.contacts_reconnect),
                                    getString(R.string.cancel_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doAutoLoginIfPossible();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel invalidates the token of the last login
                                            // username, so that a later doAutoLoginIfPossible
                                            // finds no usable token for that account.
                                            AccountUtils.invalidateToken(AccountUtils.getLastLoginUsername());
                                        }
                                    }
                            );
                        }
                    }
                }
                memberId = intent.hasExtra(MEMBER_ID_EXTRA) ? intent.getStringExtra(MEMBER_ID_EXTRA) : null;
                jid = intent.hasExtra(JID_EXTRA) ? intent.getStringExtra(JID_EXTRA) : null;
                username = intent.getStringExtra(USERNAME_EXTRA);
                mLogout = intent.getBooleanExtra(EXTRA_LOG_OUT, false);
                alertCode = intent.getStringExtra(EXTRA_ALERT_CODE);

                // True only when memberId, username and alertCode are all non-null. For example,
                // extras holding username and alert-code but no memberId give false. The flag is
                // assigned only in this extras branch, so other launches leave its previous value
                // in place.
                NavigationHelper.OPEN_WITH_NEW_ACTIVITY_NOTIFICATION = (memberId != null &&
                                                                        username != null &&
                                                                        alertCode != null)
                                                                        ? true
                                                                        : false;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.home_title);
        // A placeholder title. getIpData replaces it with the country-specific text once the
        // lookup returns a non-empty country code.
        String startupImageName = LookupHelper.getInstance().getCountryContent("default");
        titleTextView.setText(startupImageName);

        mJoinButton = (Button) findViewById(R.id.btnJoinNow);
        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinClicked();
            }
        });

        mFacebookLoginArea = findViewById(R.id.facebook_area);
        mFacebookLoginArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbConnectClicked();
            }
        });

        // The helper calls back only after a successful Facebook authentication. The token and
        // user JSON then go to didValidateFacebookToken to be checked by the service.
        mFacebookHelper = new FacebookHelper(this, new FacebookHelper.OasisFacebookAuthCallback() {
            @Override
            public void onSuccessFacebookAuthentication(String facebookToken, JSONObject user) {
                didValidateFacebookToken(facebookToken, user);
            }
        });


        // Without a network, the IP lookup and the auto-login that follows it are skipped. A later
        // NetworkBackEvent retries only the auto-login, not getIpData.
        if(NetworkConnectionHelper.isNetworkAvailable()) {
            getIpData();
        } else {
            NetworkConnectionHelper.isLost = true;
            NetworkLostDialogHelper.showNetworkLostDialog(this);
        }

        OasisApplication.trackScreen("Home");
        OasisSession.FIRST_TIME_LOAD_SESSION = true;

        if (OasisXmppManager.getInstance().isConnected()) {
            // Sends state 1 to the XMPP manager, but only when a connection already exists.
            OasisXmppManager.getInstance().xmppRequestStateChange(1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's login request code is forwarded to the helper separately from the if/else
        // chain below. The helper ends in the OasisFacebookAuthCallback set up in onCreate.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_DIRECT_LOGIN) {
            // -1 is Activity.RESULT_OK. Either success code takes the first account of the app's
            // account type and asks the AccountManager for its token, which leads on to doLogin.
            if (resultCode == -1 || resultCode == RESULT_LOGIN_SUCCESSFUL) {
                AccountManager am = AccountManager.get(this);
                Account[] accounts = am.getAccountsByType(Constants.ACCOUNT_TYPE);
                getAuthToken(accounts[0]);
            } else if (resultCode == RESULT_DO_FACEBOOK_LOGIN) {
                loginWithFacebook();
            }
        } else if (requestCode == REQUEST_DIRECT_JOIN) {
            if (resultCode == RESULT_DIRECT_JOIN_SUCCESS) {

            }
        } else if (requestCode == REQUEST_FACEBOOK_JOIN) {
            // After a successful Facebook sign-up, the Facebook login runs again so that the newly
            // linked account goes through didValidateFacebookToken.
            if (resultCode == RESULT_FACEBOOK_JOIN_SUCCESS) {
                loginWithFacebook();
            }
        } else if (requestCode == REQUEST_RESET_PASSWORD) {
            // After a password reset or an activation, the login screen is reopened whatever the
            // result code was, and its result comes back as REQUEST_DIRECT_LOGIN.
            Intent i = new Intent(this, OasisAuthenticatorActivity.class);
            startActivityForResult(i, REQUEST_DIRECT_LOGIN);
        } else if (requestCode == REQUEST_ACTIVATE) {
            Intent i = new Intent(this, OasisAuthenticatorActivity.class);
            startActivityForResult(i, REQUEST_DIRECT_LOGIN);
        }
    }

    @Override
    public void onEventMainThread(ServiceErrorEvent event) {
        // Posting to the main looper builds and shows the alert on the UI thread, whichever thread
        // delivered the event. Each event replaces the mAlert reference with a new alert.
        Handler handler=new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run(){
                mAlert = new SimpleAlert(HomeActivity.this);
                mAlert.setButtonText(R.string.ok_button);
                mAlert.setMessage(getString(R.string.service_error));
                mAlert.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Showing dialogs are dismissed and their references dropped so that no window outlives
        // the activity. The Facebook helper also drops its callback, so no result can reach a
        // destroyed activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;

        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        mAlert = null;

        if (mFacebookHelper != null) {
            mFacebookHelper.removeCallback();
        }
    }

    /**
     * The View parameter is unused. The version code is logged at error level before the login
     * decision is made.
     */
    public void loginClicked(@SuppressWarnings("unused") View view) {
        int versionCode = ApplicationUtils.getVersionCode();
        Log.e(TAG, "App Version Code is: "+ versionCode);

        // If a stored token exists, auto-login starts and the login screen is not opened.
        // Otherwise the authenticator opens with openInApp=true, and its result is handled under
        // REQUEST_DIRECT_LOGIN.
        if(!doAutoLoginIfPossible()) {
            Intent intent = new Intent(this, OasisAuthenticatorActivity.class);
            intent.putExtra("openInApp", true);
            startActivityForResult(intent, REQUEST_DIRECT_LOGIN);
        }
    }

    public void onEventMainThread(UpdateAppEvent event) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
        startActivity(intent);

        // Close the App
        finish();
        System.exit(0);
    }

    public void joinClicked() {
        Intent intent = new Intent(this, JoinStep1Activity.class);
        startActivityForResult(intent, REQUEST_DIRECT_JOIN);
    }

    public void fbConnectClicked() {
        loginWithFacebook();
    }

    private void getIpData() {

        // The session is cleared before the request, so the country, country id, Facebook and
        // restricted flags in the session come only from this response.
        OasisSession.getCurrentSession().clearSession();
        showProgress();
        GeneralService.get().getIpData(this, new OasisSuccessResponseCallback<IpData>() {
            @Override
            public void onSuccessResponse(IpData ipData) {

                // Responses can arrive after the activity has started finishing. Returning early
                // avoids touching its views and dialogs.
                if (isFinishing()) {
                    return;
                }

                OasisSession session = OasisSession.getCurrentSession();


                // Example: a country code "GB" stores "GB" in the session and sets
                // OasisApplication.country to "GB". The title text is then looked up under
                // "CountryTags" with the key "gb". An empty code leaves the default title and
                // country in place.
                if (!ipData.getCountryCode().isEmpty()) {
                    String countryCode = ipData.getCountryCode();
                    session.setCountryCode(countryCode);
                    OasisApplication.country = countryCode.toUpperCase();
                    TextView titleTextView = (TextView) findViewById(R.id.home_title);

                    String startupImageName = LookupHelper.getValueWithValue("CountryTags",
                            countryCode.toLowerCase());
                    titleTextView.setText(startupImageName);
                }

                session.setCountryId(ipData.getCountryId());

                boolean isFacebookEnabled = ipData.enableFacebook();
                // INVISIBLE rather than GONE, so the Facebook area keeps its space in the layout
                // when Facebook is disabled.
                mFacebookLoginArea.setVisibility(isFacebookEnabled ? View.VISIBLE : View.INVISIBLE);
                session.setFacebookEnabled(isFacebookEnabled);

                boolean isRestricted = ipData.restricted();
                session.setRestricted(isRestricted);

                // For restricted regions, both the join button and the Facebook area are given one
                // new listener. It replaces the handlers set in onCreate with a pop-up built from
                // the restricted layout, so tapping either one starts no sign-up or Facebook flow.
                if (isRestricted) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // show pop-up
                            final Dialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(HomeActivity.this, R.style.AlertTheme))
                                    .setView(LayoutInflater.from(HomeActivity.this).inflate(R.layout.restricted, null))
                                    .create();
                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            dlg.show();
                        }
                    };
                    mJoinButton.setOnClickListener(listener);
                    mFacebookLoginArea.setOnClickListener(listener);
                }
                // The progress spinner from this request is hidden after the auto-login call.
                // getAuthToken shows the spinner again later, from its own asynchronous callback.
                if(!mIsKickedOutByAutoLogout) {
                    doAutoLoginIfPossible();
                }
                hideProgress();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {

                if (isFinishing()) {
                    return;
                }

                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                // Returns false here, whereas the Facebook error callback below returns true and
                // builds its own SimpleAlert.
                return false;
            }
        });
    }


    public void onEventMainThread(NetworkBackEvent event) {
        doAutoLoginIfPossible();
    }

    @Override
    public void onEventMainThread(NetworkLostEvent event) {

        // On losing the network, all stored chat items are deleted before the network-lost dialog
        // is shown.
        ChatItemDaoHelper.getInstance().deleteAll();
        NetworkLostDialogHelper.showNetworkLostDialog(HomeActivity.this);
    }

    /**
     * Returns true only when an auto-login has actually started: logout was not requested, an
     * account exists for the last login username, and its stored token is non-empty. Callers open
     * the login screen only when this returns false.
     */
    private boolean doAutoLoginIfPossible() {

        if (mLogout){
            return false;
        }

        Account account = AccountUtils.getAccount(AccountUtils.getLastLoginUsername());

        if(account != null && !AccountUtils.getAuthToken(account).isEmpty()) {
            getAuthToken(account);
            return true;
        }
        return false;
    }

    private void getAuthToken(Account account) {

        AccountManager am = AccountManager.get(this);

        Bundle options = new Bundle();

        // Asks AccountManager for an AUTHTOKEN_TYPE token with empty options, passing this
        // activity. The result callback is posted to a Handler created on the calling thread.
        am.getAuthToken(account, Constants.AUTHTOKEN_TYPE, options, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture) {
                Bundle bundle = null;
                try {
                    bundle = bundleAccountManagerFuture.getResult();
                    // A KEY_INTENT in the result means the authenticator needs user input. That
                    // screen is started under REQUEST_DIRECT_LOGIN, and its success brings the
                    // flow back into this method.
                    Intent intent =  (Intent) bundle.get(AccountManager.KEY_INTENT);
                    if(intent != null) {
                        startActivityForResult(intent, REQUEST_DIRECT_LOGIN);
                    } else {
                        String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        Log.i("OAuth", "Auth token received");
                        // A token was returned without an intent. It becomes the session token,
                        // and doLogin runs behind the progress spinner.
                        OasisSession.getCurrentSession().setOasisToken(token);
                        showProgress();

                        doLogin();
                    }
                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    e.printStackTrace();
                    // A user cancellation is only logged. An I/O or authenticator failure also
                    // shows the service-error toast.
                    if (!(e instanceof OperationCanceledException)) {
                        Toast.makeText(HomeActivity.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The AccountManager callback arrives as a posted Runnable, and Handler runs such
                // runnables directly. This Handler.Callback therefore only handles plain messages,
                // which it shows as a toast.
                Toast.makeText(HomeActivity.this, msg.toString(), Toast.LENGTH_LONG).show();
                return true;
            }
        }));
    }

    /**
     * A null check on the helper, which onCreate always assigns. Callers include onActivityResult
     * and the Facebook area's click handler.
     */
    private void loginWithFacebook() {
        if (mFacebookHelper != null) {
            mFacebookHelper.loginWithFacebook();
        }
    }

    private void didValidateFacebookToken(final String facebookToken, final JSONObject user) {
        showProgress();
        FacebookService.get().authenticateFacebook(this, facebookToken, new OasisSuccessResponseCallback<LoginDirect>() {
            @Override
            public void onSuccessResponse(LoginDirect result) {
                if (isFinishing()) {
                    return;
                }
                hideProgress();
                // An empty token shows a short toast and stops here, without storing anything.
                if (!result.getToken().isEmpty()) {
                    final String loginToken = result.getToken();

                    OasisSession.getCurrentSession().setOasisToken(loginToken);
                    OasisSession.getCurrentSession().setLoggedInWithFB(true);

                    // The token is saved to the device account before doLogin, so a later launch
                    // can find it through doAutoLoginIfPossible.
                    storeAutoLoginAccountInfo(loginToken);

                    OasisApplication.memberId = result.getMemberId();
                    OasisApplication.trackAction("Home", "facebook_login", "login via facebook");

                    doLogin();
                } else {
                    Toast.makeText(HomeActivity.this, "no token is returned", Toast.LENGTH_SHORT).show();
                }

            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                JSONObject errorJson = errorResponse.getJsonErrorResponse();

                if (isFinishing()) {
                    return;
                }
                hideProgress();
                if (errorJson.has("message")) {
                    try {
                        final String errorMsg = errorJson.getString("message");
                        String alertMsg = null;
                        // "thirdparty_notfound" leaves alertMsg null, so no alert is shown and the
                        // Facebook sign-up starts at once. Every other message, including an
                        // unknown one, shows an alert whose dismissal decides the next step.
                        if (errorMsg.compareTo("thirdparty_notfound") == 0) {
                            // error - facebook account not linked to oasis account.  Move to fb join page
                            preJoinFacebook();
                        } else if (errorMsg.compareTo("thirdparty_notfound_email_used") == 0) {
                            // there is already a member for this email address
                            alertMsg = GenericHelper.replaceSiteName(getString(R.string.settings_fb_error_already_linked)).replace("[email]", user.getString("email"));
                        } else if (errorMsg.compareTo("underage") == 0) {
                            alertMsg = GenericHelper.replaceSiteName(getString(R.string.settings_fb_error_underage));
                        } else if (errorMsg.equals("member_deleted")) {
                            alertMsg = getString(R.string.login_invalid_deleted_fb).replace("[SiteName]", SettingsHelper.getSiteName());
                        } else {
                            alertMsg = getString(R.string.service_error);
                        }

                        if (alertMsg != null) {
                            mAlert = new SimpleAlert(HomeActivity.this);
                            mAlert.setMessage(alertMsg);
                            mAlert.setButtonText(R.string.ok_button);
                            mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing the alert for a deleted member goes on to the
                                    // Facebook sign-up. For every other error, dismissal logs out
                                    // of Facebook.
                                    if (errorMsg.equals("member_deleted")) {
                                        preJoinFacebook();
                                    } else {
                                        mFacebookHelper.logoutFacebook();
                                    }
                                }
                            });
                            mAlert.show();

                        }

                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

            }

            @Override
            public boolean hasMyOwnPopUp() {
                return true;
            }
        });
    }

    private void storeAutoLoginAccountInfo(String loginToken) {
        Log.d(TAG, "Store auto login credential");

        // The account name is fixed, so every Facebook login writes to the same account.
        // addAccountExplicitly returns false when that account already exists, and setAuthToken
        // then replaces its token.
        Account account = new Account("com.lannorio.android.account.FACEBOOK", Constants.ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(this);
        am.addAccountExplicitly(account, "", null);
        // The token is stored under AUTHTOKEN_TYPE, the type that getAuthToken reads.
        am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, loginToken);

        // Turns on automatic contacts sync for this account.
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Records the Facebook account's name under the last-login-username preference key.
        // apply() writes it asynchronously.
        settings.putString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", account.name);
        settings.apply();
    }

    private void preJoinFacebook() {
        showProgress();
        // Reads the Facebook token from the session rather than from the didValidateFacebookToken
        // argument. With no error callback given, only the success path hides the spinner.
        String oasisFacebookToken = OasisSession.getCurrentSession().getFacebookToken();

        FacebookService.get().getFacebookWithLocation(this,
                oasisFacebookToken,
                new OasisSuccessResponseCallback<FacebookWithLocation>() {
                    @Override
                    public void onSuccessResponse(FacebookWithLocation facebookSessionWithLocation) {
                        if (isFinishing()) {
                            return;
                        }
                        hideProgress();

                        Intent intent = new Intent(HomeActivity.this, JoinFacebookActivity.class);
                        intent.putExtra("EXTRA_FACEBOOK_SESSION_WITH_LOCATION", facebookSessionWithLocation);
                        // The sign-up result returns as REQUEST_FACEBOOK_JOIN. On success,
                        // onActivityResult runs the Facebook login again.
                        startActivityForResult(intent, REQUEST_FACEBOOK_JOIN);
                    }
                },
                null);
    }

    @Override
    public synchronized void hideProgress() {
        // Dismissal is skipped while the activity is finishing. onDestroy dismisses any remaining
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        if (isFinishing()) {
            return;
        }

        // A single dialog is created lazily and reused: it can be cancelled with back but not by
        // touching outside it. The isShowing check keeps repeated calls from stacking.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    private void doLogin() {
        // Hands over the values saved from the launch intent, any of which may be null, and starts
        // the login with start(false).
        LoginAccountManager.getInstance(this)
                .setJid(jid)
                .setMemberId(memberId)
                .setLowercaseUsername(username)
                .setAlertCode(alertCode)
                .start(false);
    }

}
