/*
 * Lets the user disconnect a Facebook link by turning a switch off. Turning it off opens a
 * confirmation dialog: cancelling or backing out turns the switch back on, and confirming calls
 * unlinkFacebook. On success, the returned token replaces the web service and session tokens, the
 * session's Facebook flags are cleared, and the Facebook helper logs out. A dialog with the
 * account email then opens, and closing it broadcasts a logout. On failure, the switch goes back
 * on and an alert shows the error. The helper's session is restored in onCreateView, and its
 * callback is added in onStart and removed in onStop.
 */
package com.lannorio.android.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.FacebookService;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.WebServiceManager;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import org.json.JSONException;
import org.json.JSONObject;

public class FBConnectionSettingFragement extends OasisFragment {

    private static final String TAG = FBConnectionSettingFragement.class.getSimpleName();
    private Switch mSwitch;
    private FacebookHelper mFacebookHelper;
    private SimpleAlert mAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fb_setting, null);
        TextView fb_desc = (TextView) v.findViewById(R.id.fb_desc);
        fb_desc.setText(GenericHelper.replaceSiteName(getString(R.string.fbconnect_status_connected)));

        mSwitch = (Switch) v.findViewById(R.id.switch_fb);
        // Only the off transition opens the dialog. setChecked(true) from the cancel paths also
        // triggers this listener, but with isChecked true, so it does nothing.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (!isChecked) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    View view = getActivity().getLayoutInflater().inflate(R.layout.alert_fb_setting, null);
                    TextView firstTxtView = (TextView) view.findViewById(R.id.alert_message);
                    builder.setView(view);
                    final AlertDialog alert = builder.create();
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Back button or outside tap keeps the connection, so the switch goes back.
                            mSwitch.setChecked(true);
                        }
                    });

                    String str = getString(R.string.fb_disconnect_popup_msg);
                    str = GenericHelper.replaceSiteName(str);
                    firstTxtView.setText(str);
                    alert.show();

                    Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Dialog.dismiss does not fire the cancel listener, so the switch has
                            // to be turned back on here as well.
                            mSwitch.setChecked(true);
                            alert.dismiss();
                        }
                    });

                    final Button disconnectBtn = (Button) view.findViewById(R.id.btn_disconnect);
                    disconnectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // The switch stays off while the request runs. The error callback
                            // turns it back on.
                            unlinkFacebook();
                            alert.dismiss();
                        }
                    });
                }
            }
        });

        // Every auth callback is empty. The helper is used here only to keep the Facebook session
        // and to log out of it.
        mFacebookHelper = new FacebookHelper(getActivity(), new FacebookHelper.OasisFacebookAuthCallback() {
            @Override
            public void onFacebookStartLoading() {
            }

            @Override
            public void onFacebookFinishLoading() {
            }

            @Override
            public void onSuccessFacebookAuthentication(String facebookToken, GraphUser user) {
            }
        });
        // Runs before onStart, where addCallback is called on this helper.
        mFacebookHelper.restoreOrCreateSession(savedInstanceState);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so the helper's callback is registered only while
        // the fragment is started.
        mFacebookHelper.addCallback();
    }

    @Override
    public void onStop() {
        super.onStop();
        mFacebookHelper.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.settings_social_facebookconnect);
    }

    /**
     * Fills the message with the session's email address in place of [email] and a line break in
     * place of [/]. The dismiss listener runs on any close, whether by the OK button or the back
     * button, so closing the dialog always logs the user out.
     */
    public void showCheckEmailDlg()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_fb_setting_simple, null);
        TextView firstTxtView = (TextView) view.findViewById(R.id.alert_message);
        builder.setView(view);

        final AlertDialog alert = builder.create();

        String str = getString(R.string.fb_confirm_disconnect_popup_msg);
        str = str.replace("[email]",OasisSession.getCurrentSession(getActivity()).getEmailAddress());
        str = str.replace("[/]","\n");
        firstTxtView.setText(str);

        alert.show();

        Button cancelBtn = (Button) view.findViewById(R.id.fb_btn_ok);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alert.dismiss();
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                logoutUser();
            }
        });

    }

    private void unlinkFacebook() {
        showProgress();
        FacebookService.get(getActivity()).unlinkFacebook(new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject json) {
                FBConnectionSettingFragement.this.hideProgress();
                try{
                    // Without a token, only a toast is shown and the session flags stay as they
                    // were. The Facebook logout and the email dialog below still run, so the user
                    // is logged out anyway.
                    if (json.has("token"))
                    {
                        String token = json.getString("token");
                        WebServiceManager.oauthToken = token;
                        OasisSession.getCurrentSession(getActivity()).setOasisToken(token);

                        // mark as disconnected
                        OasisSession.getCurrentSession(getActivity()).setConnectedWithFB(false);
                        OasisSession.getCurrentSession(getActivity()).setLoggedInWithFB(false);
                        // Runs after the flags are cleared, so a missing loginTypeId throws only
                        // after the token and flags have changed.
                        OasisSession.getCurrentSession(getActivity()).getCurrentMember().setLoginTypeId(json.getInt("loginTypeId"));

                    }
                    else
                    {
                        Toast.makeText(getActivity(), "no token is returned", Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e)
                {
                    e.printStackTrace();
                }

                //logout from fb class only
                mFacebookHelper.logoutFacebook();

                //show email popup
                //app logs out user when popup closes
                showCheckEmailDlg();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {return true;}

            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                JSONObject json = errorResponse.getJsonErrorResponse();
                Log.d(TAG,json.toString());

                // The unlink failed, so the switch goes back on to match the still-linked account.
                mSwitch.setChecked(true);

                FBConnectionSettingFragement.this.hideProgress();

                boolean has = json.has("message");

                try{
                    if (has)
                    {
                        String text = null;
                        // The "not_linked" code gets a fixed English message; every other message
                        // code gets the generic service error string. Without a "message" key, no
                        // alert is shown.
                        if (json.getString("message").compareTo("not_linked")==0) text = "The member is not linked to a third party.";
                        else text = getString(R.string.service_error);

                        if (text!=null) {
                            mAlert = new SimpleAlert(getActivity());
                            mAlert.setMessage(text);
                            mAlert.setButtonText(R.string.ok_button);
                            mAlert.show();
                        }
                    }
                }catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for
     * this action get it.
     */
    private void logoutUser() {
        final Intent intent = new Intent("com.lannorio.android.broadcast.BROADCAST_LOGOUT");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
