/*
 * Builds the account settings screen as one flat list of SettingListItem rows. Each clickable row
 * holds a reflected Method of this class, and the item click listener invokes that Method. The
 * session decides which rows appear: login type 3 hides the password row and swaps the Facebook
 * connect row for a disconnect row, and the social section appears only when Facebook is enabled.
 * At creation an email request is started, and its response fills in the email row's address and
 * unverified warning. Facebook linking runs from FacebookHelper's success callback into
 * didValidateFacebookToken. That method stores the returned token in WebServiceManager, the
 * session and AccountManager, then rebuilds the list. The other handlers create a settings
 * fragment and push it onto the stack.
 */
package com.lannorio.android.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.fragments.adapters.SettingListAdapter;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.FacebookService;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.WebServiceManager;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends OasisFragment {
    private String TAG = "AccountFragment";

    /**
     * Holds the most recent alert shown for a Facebook link error.
     */
    private SimpleAlert mAlert;
    private ArrayList<SettingListItem> settingItems;
    private SettingListAdapter myAdpater;
    private ListView mListView;

    private FacebookHelper mFacebookHelper;

    /**
     * Kept so the email response and setNewEmail can change this row in place; initListView
     * replaces it with a new object each time it runs.
     */
    private SettingListItem emailRow;

    /**
     * Stays false until an email response reports status "ok". It is handed to the change-email
     * screen and decides whether the rebuilt email row gets a warning.
     */
    private boolean emailVerified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View View = inflater.inflate(R.layout.fragment_setting, null);

        // The host activity must be an ActionBarActivity, or this cast throws.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitle());

        mListView = (ListView) View.findViewById(R.id.setting_list);

        // The email request starts before the list exists, so the row can be filled from the
        // session now or from the response later.
        getEmailAddress();

        initListView();

        // Set up facebook helper
        mFacebookHelper = new FacebookHelper(getActivity(), new FacebookHelper.OasisFacebookAuthCallback() {

            @Override
            public void onFacebookStartLoading() {
                AccountFragment.this.showProgress();
            }

            @Override
            public void onFacebookFinishLoading() {
                AccountFragment.this.hideProgress();
            }

            @Override
            public void onSuccessFacebookAuthentication(String facebookToken, GraphUser user) {
                AccountFragment.this.didValidateFacebookToken(facebookToken, user);
            }
        });
        // Passing savedInstanceState lets the helper restore a Facebook session that existed
        // before the view was recreated.
        mFacebookHelper.restoreOrCreateSession(savedInstanceState);

        // The fragment instance survives configuration changes, so fields such as emailVerified
        // and the helper are kept across rotation.
        setRetainInstance(true);

        return View;
    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.setting_page_title);
    }

    private void initListView() {
        OasisSession session = OasisSession.getCurrentSession(getActivity());
        Log.d("Account", session.getCurrentMember().getLoginTypeId().toString());

        // A fresh list is built on every call; after a Facebook link this makes the rows reflect
        // the new login type.
        settingItems = new ArrayList<SettingListItem>();
        try {
            // No-argument rows are placed between sections and at both ends of the list.
            settingItems.add(new SettingListItem());
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.settings_account_settings_title));
            // getMethod finds only public methods, so each handler named here must stay public and
            // take no arguments. Otherwise NoSuchMethodException skips the remaining rows, and the
            // adapter is built with only the rows added before it.
            emailRow = new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.settings_account_settings_emailaddress,
                    (session.getEmailAddress() == null ? "" : session.getEmailAddress()),
                    AccountFragment.class.getMethod("onChangeEmail", new Class[] { }));

            settingItems.add(emailRow);
            // Only members whose login type is not 3 get a password row; it takes its label as a
            // string rather than a resource id.
            if (OasisSession.getCurrentSession(getActivity()).getCurrentMember().getLoginTypeId() != 3) // not
                                                                                                        // facebook
                                                                                                        // only
                settingItems.add(new SettingListItem(SettingListItem.CONTENT_ITEM, getString(R.string.reset_password_page_title), "",
                        AccountFragment.class.getMethod("onChangePassword", new Class[] { })));

            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.settings_account_settings_profileprivacy, "",
                    AccountFragment.class.getMethod("onProfileAndPrivacy", new Class[] { })));
            settingItems.add(new SettingListItem());

            settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.settings_notifications_title));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.settings_notifications_email, "",
                    AccountFragment.class.getMethod("onEmailNotification", new Class[] { })));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.settings_notifications_alerts, "",
                    AccountFragment.class.getMethod("onAlertNotification", new Class[] { })));
            settingItems.add(new SettingListItem());

            // Only show FB related settings if the app configuration flags it
            // so
            if (OasisSession.getCurrentSession(getActivity()).isFacebookEnabled()) {
                settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.settings_social_title));
                // Login type 3 gets a "connected" row that opens the disconnect screen; every
                // other type gets a row that starts Facebook linking.
                if (OasisSession.getCurrentSession(getActivity()).getCurrentMember().getLoginTypeId() != 3) {
                    settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.drawable.facebook, R.string.settings_social_facebookconnect,
                            "", (AccountFragment.class.getMethod("onConnectWithFacebook", new Class[] { }))));
                } else {
                    settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.drawable.facebook, R.string.settings_social_facebookconnected,
                            "", (AccountFragment.class.getMethod("onDisconnectWithFacebook", new Class[] { }))));
                }
                // With no method attached, this row is shown as text only and the click listener
                // ignores it.
                settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM2, R.string.settings_social_neverpost, "", null));
            }

            settingItems.add(new SettingListItem());

            settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.logout_title));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.logout_title, R.string.logout_details,
                    AccountFragment.class.getMethod("onLogout", new Class[] { })));
            settingItems.add(new SettingListItem());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        myAdpater = new SettingListAdapter(getActivity(), settingItems);

        mListView.setDividerHeight(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setAdapter(myAdpater);
        mListView.setAnimationCacheEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.setAlwaysDrawnWithCacheEnabled(false);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Separator and title rows, and rows without a method, do nothing on click. Any
                // other row invokes its handler on this fragment with no arguments. An exception
                // thrown inside a handler arrives wrapped in InvocationTargetException and is only
                // printed.
                if (settingItems.get(pos).Type != SettingListItem.NONE_ITEM && settingItems.get(pos).Type != SettingListItem.TITLE_ITEM) {
                    if (settingItems.get(pos).method != null) {
                        try {
                            settingItems.get(pos).method.invoke(AccountFragment.this, new Object[] { });
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any progress indicator whenever the fragment becomes visible again, including one
        // started for a request that has not answered yet.
        hideProgress();
    }

    public void onLogout() {
        // Logout happens only after the user confirms; the positive button sends the same logout
        // broadcast used after deactivation.
        AlertDialogHelper.showDialog(getActivity(), getString(R.string.logout_confirm), getString(R.string.ok_button), getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout currently logged in user by broadcasting the
                        // logout action
                        Intent i = new Intent("com.lannorio.android.broadcast.BROADCAST_LOGOUT");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                    }
                }, null);
    }

    public void onChangeEmail() {
        Fragment fragment = null;
        try {
            // newInstance needs a public no-argument constructor. If it fails, fragment stays null
            // and that null is what gets pushed.
            fragment = AccountChangeEmailFragment.class.newInstance();
            Bundle args = new Bundle();
            args.putBoolean("emailVerified", emailVerified);
            fragment.setArguments(args);
            // Request code 101 and the target link let the pushed screen reach this instance
            // through getTargetFragment.
            fragment.setTargetFragment(this, 101);
        } catch (java.lang.InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    /**
     * Shows the given address on the email row with the warning set and redraws the list;
     * emailVerified is left unchanged.
     */
    public void setNewEmail(String email) {
        emailRow.detail = email;
        emailRow.hasWarning = true;
        myAdpater.notifyDataSetChanged();
    }

    public void onChangePassword() {
        Fragment fragment = null;
        try {
            // Password change reuses the change-email screen, told by the CHANGE_PASSWORD type
            // what to show; unlike onChangeEmail, no target fragment is set.
            fragment = AccountChangeEmailFragment.class.newInstance();
            Bundle args = new Bundle();
            args.putInt("type", AccountChangeEmailFragment.CHANGE_PASSWORD);
            fragment.setArguments(args);
        } catch (java.lang.InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onAlertNotification() {
        Fragment fragment = null;
        try {
            fragment = AlertNotificationsFragment.class.newInstance();
        } catch (java.lang.InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onEmailNotification() {
        Fragment fragment = null;
        try {
            fragment = EmailNotificationsFragment.class.newInstance();
        } catch (java.lang.InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onProfileAndPrivacy() {
        Fragment fragment = null;
        try {
            fragment = SettingPrivacyFragment.class.newInstance();
        } catch (java.lang.InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onConnectWithFacebook() {
        // The result comes back through the helper callback set in onCreateView, which calls
        // didValidateFacebookToken.
        mFacebookHelper.linkWithFacebook();
    }

    public void onDisconnectWithFacebook() {
        Fragment fragment = null;
        try {
            fragment = FBConnectionSettingFragement.class.newInstance();
        } catch (java.lang.InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void getEmailAddress() {
        showProgress();

        Map<String, Object> params = new HashMap<String, Object>();
        // The request is sent with no parameters.
        SettingsService.get(getActivity()).getEmail(params, new OasisSuccessResponseCallback<JSONObject>() {

            @Override
            public void onSuccessResponse(JSONObject emailResult) {
                Log.d("AccountFragment", emailResult.toString());

                hideProgress();

                try {
                    // The session address is always updated, but the row is touched only when the
                    // response also has a status field.
                    OasisSession.getCurrentSession(getActivity()).setEmailAddress(emailResult.getString("emailAddress"));

                    if (emailResult.has("emailAddressStatus")) {
                        // Any status other than exactly "ok" counts as unverified and turns on the
                        // row's warning.
                        emailVerified = emailResult.getString("emailAddressStatus").equals("ok");
                        if (emailVerified == false) {
                            emailRow.hasWarning = true;
                            myAdpater.notifyDataSetChanged();
                        }

                        // The detail is filled only when empty, so an address already shown from
                        // the session or setNewEmail is not overwritten.
                        if (emailRow.detail == null || emailRow.detail.length() == 0) {
                            emailRow.detail = emailResult.getString("emailAddress");
                            myAdpater.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OasisErrorResponseCallback() {

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                hideProgress();
            }

        });
    }

    // Callback when the facebook token is valid. Use it to link account.
    private void didValidateFacebookToken(String facebookToken, GraphUser user) {
        // Link facebook account
        FacebookService.get(getActivity()).linkFacebook(facebookToken, new OasisSuccessResponseCallback<JSONObject>() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                hideProgress();
                try {
                    if (jsonObject.has("token")) {
                        String oasisToken = jsonObject.getString("token");

                        // The returned token replaces the one WebServiceManager uses for later
                        // requests as well as the one kept in the session.
                        WebServiceManager.oauthToken = oasisToken;
                        OasisSession.getCurrentSession(getActivity()).setOasisToken(oasisToken);
                        OasisSession.getCurrentSession(getActivity()).setConnectedWithFB(true);
                        // A missing loginTypeId throws here, after the token is already stored;
                        // the catch below prints it, and the account is not saved and the list is
                        // not rebuilt.
                        OasisSession.getCurrentSession(getActivity()).getCurrentMember().setLoginTypeId(jsonObject.getInt("loginTypeId"));

                        // Store login info in android account management
                        // system.
                        storeFacebookAutoLoginAccountInfo(oasisToken);

                        // The rebuilt list has a new email row object, so the unverified warning
                        // has to be applied to it again below.
                        initListView();

                        if (emailVerified == false) {
                            emailRow.hasWarning = true;
                            myAdpater.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(getActivity(), "no token is returned", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OasisErrorResponseCallback() {

            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                JSONObject errorResponseObject = errorResponse.getJsonErrorResponse();
                Log.d(TAG, errorResponseObject.toString());
                hideProgress();
                try {
                    if (errorResponseObject.has("message")) {
                        String message = null;
                        String errorMessage = errorResponse.getJsonErrorResponse().getString("message");
                        // Only "another_member_linked" gets its own message with the site name
                        // filled in; every other message falls back to the generic service error.
                        if (errorMessage.compareTo("another_member_linked") == 0) {
                            message = GenericHelper.replaceSiteName(getString(R.string.settings_fb_error_another_member_linked));
                        } else {
                            message = getString(R.string.service_error);
                        }
                        if (message != null) {
                            mAlert = new SimpleAlert(getActivity());
                            mAlert.setMessage(message);
                            mAlert.setButtonText(R.string.ok_button);
                            mAlert.show();
                        }
                    } else {
                        mAlert = new SimpleAlert(getActivity());
                        mAlert.setMessage(getString(R.string.service_error));
                        mAlert.setButtonText(R.string.ok_button);
                        mAlert.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                // Reports that this callback shows its own alert, as the branches above do.
                return true;
            }
        });
    }

    // Store facebook auto log info
    private void storeFacebookAutoLoginAccountInfo(String oasisToken) {
        Log.d(TAG, "Store facebook login");

        // A fixed account name means every link reuses the same account; if it already exists,
        // addAccountExplicitly returns false, and the auth token below is still stored on it.
        String accountName = "com.lannorio.android.account.FACEBOOK";
        // Create a new account
        Account account = new Account(accountName, Constants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(getActivity());
        accountManager.addAccountExplicitly(account, "", null);
        // Turn on contact sync
        ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
        // Store auth token
        accountManager.setAuthToken(account, Constants.ACCOUNT_TYPE, oasisToken);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sharedPreferences.edit();
        // Records this account as the last login username; commit writes the preference
        // synchronously.
        ed.putString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", accountName);
        ed.commit();

    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

}
