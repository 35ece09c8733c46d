/*
 * Builds the account settings screen as a list of rows, where each tappable row carries a public
 * no-argument method of this fragment, found by reflection and invoked on tap. onCreateView first
 * requests the member's e-mail from SettingsService, then builds the rows from OasisSession, then
 * wires a FacebookHelper whose successful login passes its token to didValidateFacebookToken. The
 * e-mail and Facebook-link callbacks share and update emailVerified, emailRow, the adapter and the
 * current session. A successful link rebuilds the whole list, because the login type decides which
 * rows exist. Most row handlers push another settings fragment, while logout and Facebook connect
 * go through a dialog or the helper.
 */
package com.lannorio.android.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.internal.CallbackManagerImpl;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.fragments.adapters.SettingListAdapter;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.facebook.LinkResponse;
import com.lannorio.android.models.settings.GetEmail;
import com.lannorio.android.services.FacebookService;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingsFragment extends BaseFragment
{
    public static final String FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG";
    private static final String TAG = "SettingsFragment";

    /**
     * Creates the fragment with no arguments; everything it shows is loaded in onCreateView rather
     * than read from a bundle.
     */
    public static SettingsFragment getInstance()
    {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Backing list for the adapter, indexed directly by list position in the click listener;
     * initListView always replaces this list and the adapter together, so the indexes stay in
     * step.
     */
    private ArrayList<SettingListItem> settingItems;
    private ListView mListView;
    private FacebookHelper mFacebookHelper;
    /**
     * Stays false until getEmail returns a non-empty status equal to "ok"; it is passed to the
     * change-email screen and can also be changed through setEmailVerified.
     */
    private boolean emailVerified = false;

    /**
     * Kept so the async callbacks and setNewEmail can change the e-mail row's detail and warning
     * in place and refresh through myAdpater; initListView replaces it with a new row each time it
     * runs.
     */
    private SettingListItem emailRow;
    private SettingListAdapter myAdpater;

    /**
     * Holds the most recent Facebook link error alert; each error response creates a new one.
     */
    private SimpleAlert mAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_setting, container, false);
        setActionBarTitle(getTitle());

        mListView = (ListView) layout.findViewById(R.id.setting_list);

        // The request starts before initListView, but its callbacks use emailRow and myAdpater,
        // which initListView sets right after this call in the same method.
        getEmailAddress();

        initListView();
        // The auth callback only forwards the token; linking it to the member happens in
        // didValidateFacebookToken.
        mFacebookHelper = new FacebookHelper(getActivity(), new FacebookHelper.OasisFacebookAuthCallback()
        {
            @Override public void onSuccessFacebookAuthentication(String token, JSONObject graphJson)
            {
                didValidateFacebookToken(token);
            }
        });
        // savedInstanceState is null on first creation and carries the saved state when the
        // fragment is recreated.
        mFacebookHelper.restoreOrCreateSession(savedInstanceState);

        // With the instance retained across configuration changes, fields such as emailVerified
        // keep their values while onCreateView runs again and rebuilds the view, list and helper.
        setRetainInstance(true);

        OasisApplication.trackScreen("Settings");

        return layout;
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // The helper is detached and dropped together with the view, and onCreateView makes a new
        // one, so the helper must not be used between this point and the next onCreateView.
        mFacebookHelper.removeCallback();
        mFacebookHelper = null;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the Facebook SDK's login request code reach the helper; every
        // other result ends at the superclass call.
        if(requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
        {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getTitle()
    {
        // Resolves the title through the application context, so no attached activity is needed
        // for the lookup.
        return OasisApplication.getAppContext().getString(R.string.setting_page_title);
    }

    /**
     * Rebuilds the rows from the current session, installs a new adapter and sets the click
     * listener again. Example: with login type id other than 3 and Facebook enabled, there are 19
     * rows: spacer, account title, e-mail, password, privacy, payments, spacer, notifications
     * title, three notification rows, spacer, social title, connect, never-post, spacer, logout
     * title, logout, spacer. With login type 3 the password row is dropped, giving 18, and with
     * Facebook disabled the three social rows are dropped.
     */
    private void initListView()
    {
        OasisSession accountInfo = OasisSession.getCurrentSession();
        Log.d("Account", accountInfo.getCurrentMember().getLoginTypeId().toString());

        // A fresh list on every call, so a rebuild discards the old rows along with any detail or
        // warning that was set on the old emailRow.
        settingItems = new ArrayList<>();
        // getMethod finds only public methods, so each handler named below must stay public and
        // take no parameters. One failed lookup skips every later row, and the adapter is still
        // built from the rows added so far.
        try
        {
            // No-argument items are the spacers placed before and after each section.
            settingItems.add(new SettingListItem());
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM,
                                                 R.string.settings_account_settings_title));

            // Shows the session's address, or "" when the session has none. The getEmail callback
            // fills the detail only while it is still empty, so an address already in the session
            // is kept even if the server returns a different one.
            emailRow = new SettingListItem(getActivity(),
                                           SettingListItem.CONTENT_ITEM,
                                           R.string.settings_account_settings_emailaddress,
                                           (accountInfo.getEmailAddress() == null ? ""
                                                   : accountInfo.getEmailAddress()),
                                           SettingsFragment.class.getMethod("onChangeEmail"));
            settingItems.add(emailRow);

            // allow user change of password if they aren't logged in with facebook
            if(OasisSession.getCurrentSession().getCurrentMember().getLoginTypeId().intValue() != 3)
            {
                // Built with a plain string instead of a resource id, so this row takes the
                // constructor without the activity argument.
                settingItems.add(new SettingListItem(
                        SettingListItem.CONTENT_ITEM,
                        getString(R.string.reset_password_page_title), "",
                        SettingsFragment.class.getMethod("onChangePassword")));
            }

            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM,
                                                 R.string.settings_account_settings_profileprivacy,
                                                 "",
                                                 SettingsFragment.class.getMethod(
                                                         "onProfileAndPrivacy")));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM,
                                                 R.string.settings_account_settings_payments, "",
                                                 SettingsFragment.class.getMethod(
                                                         "onPaymentMethod")));

            settingItems.add(new SettingListItem());
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM,
                                                 R.string.settings_notifications_title));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM,
                                                 R.string.settings_notifications_mobilepush, "",
                                                 SettingsFragment.class.getMethod(
                                                         "onPushNotification")));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM,
                                                 R.string.settings_notifications_email, "",
                                                 SettingsFragment.class.getMethod("onEmailNotification")));
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM,
                                                 R.string.settings_notifications_alerts, "",
                                                 SettingsFragment.class.getMethod(
                                                         "onAlertNotification")));

            settingItems.add(new SettingListItem());
            // The social section exists only when the session has Facebook enabled. The spacer
            // before it is added either way, so with Facebook disabled two spacers end up
            // adjacent.
            if(OasisSession.getCurrentSession().isFacebookEnabled())
            {
                settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM,
                        R.string.settings_social_title));
                // Login type id 3 gets the row handled by onDisconnectWithFacebook, and every
                // other id gets the connect row. After a link, didValidateFacebookToken stores the
                // server's login type and rebuilds the list, which can swap these rows.
                if(OasisSession.getCurrentSession().getCurrentMember().getLoginTypeId().intValue()
                        != 3)
                {
                    settingItems.add(new SettingListItem(getActivity(),
                            SettingListItem.CONTENT_ITEM, R.drawable.facebook,
                            R.string.settings_social_facebookconnect, "",
                            SettingsFragment.class.getMethod("onConnectWithFacebook")));
                } else {
                    settingItems.add(new SettingListItem(getActivity(),
                            SettingListItem.CONTENT_ITEM, R.drawable.facebook,
                            R.string.settings_social_facebookconnected, "",
                            SettingsFragment.class.getMethod("onDisconnectWithFacebook")));
                }
                // Passes a null method, so the click listener's null check makes taps on this row
                // do nothing.
                settingItems.add(new SettingListItem(getActivity(),
                        SettingListItem.CONTENT_ITEM2, R.string.settings_social_neverpost,
                        "", null));
            }

            settingItems.add(new SettingListItem());
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM,
                                                 R.string.logout_title));
            // The logout row takes two resource ids, one for its title and one for its detail
            // text.
            settingItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM,
                                                 R.string.logout_title, R.string.logout_details,
                                                 SettingsFragment.class.getMethod("onLogout")));

            settingItems.add(new SettingListItem());
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }

        myAdpater = new SettingListAdapter(getActivity(), settingItems);

        // Dividers are drawn with zero height, so the spacer and title rows are what separate the
        // sections.
        mListView.setDividerHeight(0);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(myAdpater);

        mListView.setAnimationCacheEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.setAlwaysDrawnWithCacheEnabled(false);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position is used directly as an index into settingItems. Spacer-type and title
                // rows are filtered out by Type, and rows without a method are filtered out next.
                if(settingItems.get(
                        position).Type != SettingListItem.NONE_ITEM && settingItems.get(
                        position).Type != SettingListItem.TITLE_ITEM)
                {
                    if(settingItems.get(position).method != null)
                    {
                        try
                        {
                            // Runs the handler on this fragment. An exception thrown inside a
                            // handler arrives wrapped in InvocationTargetException and is only
                            // printed, not rethrown.
                            settingItems.get(position).method.invoke(SettingsFragment.this);
                        }
                        catch(IllegalAccessException e)
                        {
                            e.printStackTrace();
                        }
                        catch(InvocationTargetException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs every time the fragment resumes, including when the user comes back from a pushed
        // child screen.
        hideProgress();

    }

    /**
     * Logs out only on the OK button; the cancel button gets a null listener, so dismissing the
     * dialog does nothing further.
     */
    public void onLogout()
    {
        AlertDialogHelper.showDialog(getActivity(), getString(R.string.logout_confirm),
                                     getString(R.string.ok_button),
                                     getString(R.string.cancel_button),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             NavigationHelper.logout(SettingsFragment.this.getActivity());
                                         }
                                     }, null);

    }

    public void onChangeEmail()
    {
        Fragment fragment = null;
        try
        {
            // Class.newInstance calls the fragment's public no-argument constructor.
            fragment = AccountChangeEmailFragment.class.newInstance();
            Bundle bundle = new Bundle();
            bundle.putBoolean("emailVerified", emailVerified);
            fragment.setArguments(bundle);

            // With this fragment as target and request code 101, the child screen can reach this
            // fragment through getTargetFragment.
            fragment.setTargetFragment(this, 101);
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);

    }

    /**
     * Shows the given address and sets the row's warning flag whatever emailVerified holds;
     * emailVerified itself is left unchanged.
     */
    public void setNewEmail(String string)
    {
        emailRow.detail = string;
        emailRow.hasWarning = true;
        myAdpater.notifyDataSetChanged();

    }

    /**
     * Opens the same AccountChangeEmailFragment class in password mode by putting CHANGE_PASSWORD
     * under "type". No emailVerified flag and no target fragment are set here.
     */
    public void onChangePassword()
    {
        Fragment fragment = null;
        try
        {
            fragment = AccountChangeEmailFragment.class.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("type", AccountChangeEmailFragment.CHANGE_PASSWORD);
            fragment.setArguments(bundle);
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    /**
     * This handler and the notification and privacy handlers below each create their screen
     * reflectively with no arguments and push it.
     */
    public void onPushNotification()
    {
        Fragment fragment = null;
        try
        {
            fragment = PushNotificationsFragment.class.newInstance();
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onAlertNotification()
    {
        Fragment fragment = null;
        try
        {
            fragment = AlertNotificationsFragment.class.newInstance();
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onEmailNotification()
    {
        Fragment fragment = null;
        try
        {
            fragment = EmailNotificationsFragment.class.newInstance();
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onProfileAndPrivacy()
    {
        Fragment fragment = null;
        try
        {
            fragment = SettingPrivacyFragment.class.newInstance();
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void onPaymentMethod()
    {
        // The payments screen comes from its own factory method instead of reflection.
        pushFragmentToStack(PaymentSettingFragment.newInstance());
    }

    public void onConnectWithFacebook()
    {
        // The login result comes back through onActivityResult into the helper, and on success the
        // helper calls didValidateFacebookToken.
        mFacebookHelper.linkWithFacebook(this);
    }

    public void onDisconnectWithFacebook()
    {
        // Opens the connection settings screen rather than unlinking here.
        Fragment fragment = null;
        try
        {
            fragment = FBConnectionSettingFragement.class.newInstance();
        }
        catch(java.lang.InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }

        pushFragmentToStack(fragment);
    }

    public void getEmailAddress()
    {
        // Progress is hidden in both callbacks when the fragment is still attached, and again in
        // onResume.
        showProgress();
        // Empty map: the request sends no extra parameters.
        HashMap<String, Object> params = new HashMap<String, Object>();

        SettingsService.get().getEmail(getActivity(), params,
                                       new OasisSuccessResponseCallback<GetEmail>()
                                       {
                                           @Override
                                           public void onSuccessResponse(GetEmail response)
                                           {
                                               // The response can arrive after the fragment is
                                               // detached. Returning here skips the view and
                                               // resource work that needs an attached activity, and
                                               // leaves the progress state as it is.
                                               if(isAdded() ==
                                                       false)
                                               {
                                                   return;
                                               }
                                               hideProgress();

                                               OasisSession accountInfo = OasisSession.getCurrentSession();
                                               // The session is updated before the status is
                                               // checked, so a later initListView rebuild shows
                                               // this address.
                                               accountInfo.setEmailAddress(
                                                       response.getEmailAddress());

                                               String emailStatus = response.getEmailAddressStatus();
                                               // An empty status leaves emailVerified and the row
                                               // untouched. Example: status "ok" sets emailVerified
                                               // true and adds no warning, while "pending" sets it
                                               // false, flags the row and refreshes the list.
                                               if(!emailStatus.isEmpty())
                                               {
                                                   emailVerified = emailStatus.equals("ok");
                                                   if(!emailVerified)
                                                   {
                                                       emailRow.hasWarning = true;
                                                       myAdpater.notifyDataSetChanged();
                                                   }

                                                   // Fills the detail only when the row is blank, so an
                                                   // address set by setNewEmail or read from the
                                                   // session is not overwritten.
                                                   if(emailRow.detail == null ||
                                                           emailRow.detail.length() == 0)
                                                   {
                                                       emailRow.detail = response.getEmailAddress();
                                                       myAdpater.notifyDataSetChanged();
                                                   }
                                               }
                                           }
                                       }, new OasisErrorResponseCallback()
                {
                    @Override
                    public void onErrorResponse(OasisErrorResponse error)
                    {
                        if(isAdded() ==
                                false)
                        {
                            return;
                        }
                        hideProgress();
                    }

                    @Override
                    public boolean hasMyOwnPopUp()
                    {
                        // Returns false, and this error path does nothing beyond hiding progress.
                        return false;
                    }
                });
    }

    /**
     * Sends the Facebook token to FacebookService to link it to the member. On success the session
     * takes the returned token and login type, and the screen is rebuilt.
     */
    private void didValidateFacebookToken(String facebookToken)
    {
        FacebookService.get().linkFacebook(getActivity(), facebookToken,
                                           new OasisSuccessResponseCallback<LinkResponse>()
                                           {
                                               @Override
                                               public void onSuccessResponse(LinkResponse
                                                                                     response)
                                               {
                                                   if(isAdded() == false)
                                                   {
                                                       return;
                                                   }
                                                   hideProgress();

                                                   // An empty token leaves the session unchanged and
                                                   // only shows a short toast.
                                                   if(response.getToken().isEmpty() == false)
                                                   {
                                                       String token = response.getToken();
                                                       // The session token, the Facebook flag and the
                                                       // member's login type are all replaced before the
                                                       // list is rebuilt, because initListView reads them
                                                       // from the session.
                                                       OasisSession.getCurrentSession()
                                                               .setOasisToken(token);
                                                       OasisSession.getCurrentSession()
                                                                   .setConnectedWithFB(true);
                                                       OasisSession.getCurrentSession()
                                                               .getCurrentMember()
                                                               .setLoginTypeId(
                                                                    response.getLoginTypeId());
                                                       // Stores the server-returned token, not the Facebook
                                                       // token received by this method, in the device
                                                       // account.
                                                       storeFacebookAutoLoginAccountInfo(token);
                                                       // The rebuild creates a new emailRow without the old
                                                       // warning, so the warning is set again below when
                                                       // the address is still unverified.
                                                       initListView();
                                                       if(emailVerified ==
                                                               false)
                                                       {
                                                           emailRow.hasWarning = true;
                                                           myAdpater.notifyDataSetChanged();
                                                       }
                                                   }
                                                   else
                                                   {
                                                       Toast.makeText(getActivity(),
                                                                      "no token is returned",
                                                                      Toast.LENGTH_SHORT).show();
                                                   }
                                               }
                                           }, new OasisErrorResponseCallback()
                {
                    @Override
                    public void onErrorResponse(OasisErrorResponse error)
                    {
                        if(isAdded() ==
                                false)
                        {
                            return;
                        }
                        hideProgress();

                        // "another_member_linked" gets its own text with the site name filled in;
                        // any other message, an empty one too, gets the generic service error.
                        String err_msg = null;
                        if (error.getMessage().equals("another_member_linked")) {
                            err_msg = GenericHelper.replaceSiteName(getString(R.string.settings_fb_error_another_member_linked));
                        } else {
                            err_msg = getString(R.string.service_error);
                        }

                        // Both branches above assign a message, so the alert is shown on every
                        // error that reaches this point.
                        if(err_msg != null)
                        {
                            mAlert = new SimpleAlert(getActivity());
                            mAlert.setMessage(err_msg);
                            mAlert.setButtonText(R.string.ok_button);
                            mAlert.show();
                        }
                    }

                    @Override
                    public boolean hasMyOwnPopUp()
                    {
                        // Returns true, matching the alert this callback shows itself; the
                        // getEmail error callback returns false and shows none.
                        return true;
                    }
                });
    }

    /**
     * Registers a device account with a fixed name, turns on automatic contacts sync for it,
     * stores the token as its auth token and records its name as the last login username.
     */
    private void storeFacebookAutoLoginAccountInfo(String facebookToken)
    {
        Log.d(TAG, "Store facebook login");

        Account account = new Account("com.lannorio.android.account.FACEBOOK",
                                      Constants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(getActivity());
        // Uses an empty password. If an account with this name and type already exists,
        // AccountManager leaves it in place and the calls below still act on it.
        accountManager.addAccountExplicitly(account, "", null);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        // The token is stored with Constants.ACCOUNT_TYPE as its token type, the same string used
        // as the account type.
        accountManager.setAuthToken(account, Constants.ACCOUNT_TYPE, facebookToken);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", account.name);
        // apply writes the preference asynchronously, so the call does not wait for the disk
        // write.
        editor.apply();
    }

    public boolean isEmailVerified()
    {
        return emailVerified;
    }

    /**
     * Changes only the flag; the e-mail row's warning and the list are not refreshed here.
     */
    public void setEmailVerified(boolean isVerified)
    {
        this.emailVerified = isVerified;
    }
}
