/*
 * Shows a switch for the member's Facebook link. Turning it off opens a confirmation dialog, and
 * confirming calls FacebookService to unlink the account. On success the session gets the returned
 * token and loses its Facebook flags, the stored account token is invalidated, and Facebook is
 * logged out. Then a dialog naming the account email appears, and closing it logs the member out.
 * Cancelling or a failed unlink turns the switch back on. The FacebookHelper is created in
 * onCreateView and its callback is removed in onStop.
 */
package com.lannorio.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.facebook.LinkResponse;
import com.lannorio.android.services.FacebookService;
import com.lannorio.android.utilities.AccountUtils;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

public class FBConnectionSettingFragement extends BaseFragment {
    private static final String TAG = "FBConnectionSettingFragement";
    private FacebookHelper mFacebookHelper;
    private Switch mSwitch;
    private SimpleAlert mAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_fb_setting, null);

        TextView fbDesc = (TextView) ret.findViewById(R.id.fb_desc);
        fbDesc.setText(GenericHelper.replaceSiteName(getString(R.string.fbconnect_status_connected)));

        mSwitch = (Switch)ret.findViewById(R.id.switch_fb);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching off acts. The setChecked(true) calls from cancel and error fire
                // this listener again with true and return here, so they do not reopen the dialog.
                if (isChecked) return;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View convertView = inflater.inflate(R.layout.alert_fb_setting, null);
                TextView mTitle = (TextView) convertView.findViewById(R.id.alert_message);
                
                alertDialog.setView(convertView);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSwitch.setChecked(true);
                    }
                });
                final AlertDialog alert = alertDialog.create();
                // The text is set after create, but it is on the same inflated view, so it shows
                // when the dialog opens.
                mTitle.setText(GenericHelper.replaceSiteName(getString(R.string.fb_disconnect_popup_msg)));
                alert.show();

                // The buttons come from the custom layout rather than the builder's own buttons,
                // so each one dismisses the dialog itself.
                Button btnCancel = (Button)convertView.findViewById(R.id.btn_cancel);
                Button btnDisconnect = (Button)convertView.findViewById(R.id.btn_disconnect);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSwitch.setChecked(true);
                        alert.dismiss();
                    }
                });

                btnDisconnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unlinkFacebook();
                        alert.dismiss();
                    }
                });
            }
        });

        mFacebookHelper = new FacebookHelper(getActivity());
        // Passes the saved state so the helper can reuse a session after the fragment is
        // recreated.
        mFacebookHelper.restoreOrCreateSession(savedInstanceState);

        OasisApplication.trackScreen("FacebookConnect");
        return ret;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the helper created in onCreateView, so no callback is left registered while
        // the fragment is stopped.
        mFacebookHelper.removeCallback();
    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.settings_social_facebookconnect);
    }

    public void showCheckEmailDlg() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.alert_fb_setting_simple, null);
        TextView mTitle = (TextView) convertView.findViewById(R.id.alert_message);

        alertDialog.setView(convertView);
        final AlertDialog alert = alertDialog.create();
        // "[email]" is replaced with the session's address and "[/]" with a line break.
        mTitle.setText(getString(R.string.fb_confirm_disconnect_popup_msg).replace("[email]", OasisSession.getCurrentSession().getEmailAddress()).replace("[/]", "\n"));
        alert.show();

        Button btnOk = (Button)convertView.findViewById(R.id.fb_btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        // Logout runs on any dismissal of this dialog, not only on the OK button.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                NavigationHelper.logout(getActivity(), true, false);
            }
        });

    }


    private void unlinkFacebook() {
        showProgress();

        FacebookService.get().unlinkFacebook(getActivity(), new OasisSuccessResponseCallback<LinkResponse>() {

            @Override
            public void onSuccessResponse(LinkResponse model) {
                if (!isAdded()) return;

                hideProgress();
                // With an empty token the session is left unchanged and only a toast appears.
                // Token invalidation, Facebook logout and the email dialog still run in both
                // cases.
                if (!model.getToken().isEmpty()) {
                    String token = model.getToken();
                    OasisSession.getCurrentSession().setOasisToken(token);
                    OasisSession.getCurrentSession().setConnectedWithFB(false);
                    OasisSession.getCurrentSession().setLoggedInWithFB(false);

                    // override login type as it has been disconnected
                    OasisSession.getCurrentSession().getCurrentMember().setLoginTypeId(model.getLoginTypeId());
                } else {
                    Toast.makeText(getActivity(), "no token is returned", Toast.LENGTH_SHORT).show();
                }

                AccountUtils.invalidateToken(OasisSession.getCurrentSession().getCurrentMember().getUsername());
                mFacebookHelper.logoutFacebook();
                showCheckEmailDlg();

            }
        }, new OasisErrorResponseCallback() {

            @Override
            public void onErrorResponse(OasisErrorResponse obj) {
                if (!isAdded()) return;

                // Resetting the switch here re-fires its listener with true, which returns at
                // once.
                mSwitch.setChecked(true);
                hideProgress();

                // An empty message restores the switch silently, with no alert.
                if (obj.getMessage().isEmpty()) {
                    return;
                }

                String errorMsg = "";
                // "not_linked" gets a fixed English message; every other error uses the
                // service_error string.
                if (obj.getMessage().equals("not_linked")) {
                    errorMsg = "The member is not linked to a third party.";
                } else {
                    errorMsg = getString(R.string.service_error);
                }

                if (errorMsg != null) {
                    mAlert = new SimpleAlert(getActivity());
                    mAlert.setMessage(errorMsg);
                    mAlert.setButtonText(R.string.ok_button);
                    mAlert.show();
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                // Returns true, matching the SimpleAlert this callback shows itself above.
                return true;
            }
        });
    }

}
