/*
 * Settings screen that lets the signed-in member change either their email address or their
 * password, building one of two forms from the fragment arguments. Each form's confirm button
 * checks its fields, sends a parameter map through SettingsService, and shows a progress dialog
 * that the success or error callback hides. Server errors arrive as a comma-separated message
 * string whose codes are mapped to error labels beside the fields. A successful password change
 * ends in a logout broadcast, and a successful email change updates the session and the target
 * AccountFragment before going back.
 */
package com.lannorio.android.fragments.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.models.Member;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountChangeEmailFragment extends OasisFragment {

    private String TAG = "AccountChangeEmailPWD";
    /**
     * passwordField and err_pwd are assigned by both createForPwd and createForMail, so they
     * always refer to whichever form was built. The fields that belong only to the other form stay
     * null.
     */
    private EditText emailField, passwordField;
    private EditText newPwdField;
    private EditText confirmPwdField;
    private TextView err_email,err_pwd, err_newpwd, err_confirmpwd;
    private View relativeLayout;
    /**
     * Defaults to false, so without an "emailVerified" argument the email form shows the
     * verification banner and resend button.
     */
    private boolean emailVerified = false;
    /**
     * One dialog instance is shared by showProgress and hideProgress across all requests on this
     * screen.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        Bundle bundle = getArguments();
        if (bundle != null ){
            // Only overwrites the default when the key is present, so a missing key leaves
            // emailVerified false.
            if (bundle.containsKey("emailVerified")){
                emailVerified = bundle.getBoolean("emailVerified");
            }
            // getInt returns 0 for a missing "type", which is not CHANGE_PASSWORD (1), so a bundle
            // without "type" also gets the email form.
            int type = bundle.getInt("type");
            if (type == CHANGE_PASSWORD)
                view = createForPwd(inflater);
            else
                view = createForMail(inflater);
        }
        else{
            view = createForMail(inflater);
        }


        return view;
    }

    @Override
    public String getTitle(){
        return getString(R.string.setting_page_title);
    }

    /**
     * Value callers put under the "type" argument to request the password form; any other value
     * gives the email form.
     */
    public static int CHANGE_PASSWORD = 1;
    public View createForPwd(LayoutInflater inflater) {
        // Inflated with a null parent; onCreateView returns this view as the fragment's root.
        View v = inflater.inflate(R.layout.fragment_setting_change_pwd, null);

        passwordField = (EditText) v.findViewById(R.id.pwd_edit);
        passwordField.setTypeface(Typeface.DEFAULT);
        newPwdField = (EditText)v.findViewById(R.id.new_pwd_edit);
        newPwdField.setTypeface(Typeface.DEFAULT);
        confirmPwdField = (EditText)v.findViewById(R.id.re_pwd_edit);
        confirmPwdField.setTypeface(Typeface.DEFAULT);

        err_pwd = (TextView) v.findViewById(R.id.err_pwd);
        err_newpwd = (TextView) v.findViewById(R.id.err_new_pwd);
        err_confirmpwd = (TextView) v.findViewById(R.id.err_re_pwd);

        v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields must be non-empty, otherwise the click does nothing and shows
                // no message. New and confirm passwords are not compared here; a mismatch is
                // reported by the server and handled in onErrorResponse.
                if (passwordField.getText().length() != 0 && newPwdField.getText().length() != 0 && confirmPwdField.getText().length() != 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("newPass", newPwdField.getText().toString());
                    params.put("newPassConfirm", confirmPwdField.getText().toString());
                    params.put("password", passwordField.getText().toString());
                    // Shown before the request; both the success and the error callback call
                    // hideProgress to close it.
                    showProgress();
                    SettingsService.get(getActivity()).updatePassword(params, new OasisSuccessResponseCallback<String>() {
                        @Override
                        public void onSuccessResponse(String jsonObject) {
                            Log.d(TAG, jsonObject);
                            hideProgress();
                            SimpleAlert alert = new SimpleAlert(getActivity());
                            alert.setMessage(R.string.reset_password_updated);
                            alert.setButtonText(R.string.ok_button);
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // The logout action is broadcast locally only after the member
                                    // dismisses the success alert, not as soon as the response
                                    // arrives.
                                    Intent intent = new Intent("com.lannorio.android.broadcast.BROADCAST_LOGOUT");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            });
                            alert.show();
                        }
                    }, new OasisErrorResponseCallback(){
                        @Override
                        public boolean hasMyOwnPopUp() {
                            // Returns true, in line with this handler showing the errors itself in
                            // the form's error labels.
                            return true;
                        }
                        @Override
                        public void onErrorResponse(OasisErrorResponse errorResponse) {
                            Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
                            hideProgress();
                            try {
                                // Three lookups keyed by server message code: the string resource
                                // to show, the related input field, and the label that displays
                                // it.
                                HashMap<String, Integer> errorMessageMap = new HashMap<>();
                                errorMessageMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID, R.string.reset_password_invalid);
                                errorMessageMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, R.string.bounced_invalid_password);
                                errorMessageMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, R.string.reset_password_notsame);

                                HashMap<String, EditText> errorEditTextMap = new HashMap<>();
                                errorEditTextMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID, passwordField);
                                errorEditTextMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, newPwdField);

                                HashMap<String, TextView> errorTextViewMap = new HashMap<>();
                                errorTextViewMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID, err_pwd);
                                errorTextViewMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, err_pwd);
                                errorTextViewMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, err_newpwd);
                                // This second put under the mismatch key replaces err_newpwd with
                                // err_confirmpwd. The explicit check in the loop below then also
                                // fills err_newpwd, so a mismatch shows the same text under both
                                // new-password fields.
                                errorTextViewMap.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, err_confirmpwd);

                                // All labels are hidden first, so only codes from this response
                                // stay visible after a retry.
                                err_pwd.setVisibility(View.GONE);
                                err_newpwd.setVisibility(View.GONE);
                                err_confirmpwd.setVisibility(View.GONE);

                                // For example, a message of "A,B" becomes ["A","B"], and each code
                                // is looked up on its own. Codes not in the maps are skipped. No
                                // trimming is done, so "A, B" yields " B", which matches nothing.
                                String[] messages = errorResponse.getJsonErrorResponse().getString(WebServiceConstants.MESSAGE_FIELD).split(",");
                                for (String message : messages) {
                                    EditText text = errorEditTextMap.get(message);
                                    if (errorTextViewMap.containsKey(message)) {
                                        // errorMessageMap has an entry for every key in
                                        // errorTextViewMap, so the resource lookup here does not
                                        // return null.
                                        errorTextViewMap.get(message).setText(getString(errorMessageMap.get(message)));
                                        errorTextViewMap.get(message).setVisibility(View.VISIBLE);
                                    }
                                    if (message.equals(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH)) {
                                        err_newpwd.setText(getString(errorMessageMap.get(message)));
                                        err_newpwd.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure is only printed, for example a missing message field
                                // making getString throw. The labels then stay hidden.
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });

        return v;
    }

    /**
     * Ignores the source name and returns the exclamation drawable for every img tag in the
     * verification banner text.
     */
    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            drawable = getResources().getDrawable(
                    R.drawable.exclamation);
            // Html draws an image at its bounds, so without this the icon would have zero size.
            // Here it is 20dp square, converted to pixels.
            drawable.setBounds(0, 0, (int)GenericHelper.dp2Pixel(20), (int)GenericHelper.dp2Pixel(20));
            return drawable;
        }
    };

    public View createForMail(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.fragment_setting_change_email, null);
        emailField = (EditText) v.findViewById(R.id.email_edit);
        passwordField = (EditText) v.findViewById(R.id.pwd_edit);
        passwordField.setTypeface(Typeface.DEFAULT);

        err_email = (TextView) v.findViewById(R.id.err_email);
        err_pwd = (TextView) v.findViewById(R.id.err_pwd);

        // Facebook user does not have defined password
        if (OasisSession.getCurrentSession(getActivity()).isLoggedInWithFB()){
            // Sessions logged in with Facebook hide the password row. The single space set below
            // makes passwordField non-empty, so the confirm check passes and " " is sent as the
            // password.
            passwordField.setVisibility(View.GONE);
            err_pwd.setVisibility(View.GONE);
            passwordField.setText(" ");
        }

        relativeLayout = v.findViewById(R.id.relativeLayout);
        // When the email is verified the banner is hidden, and the resend button never gets a
        // click listener.
        if (emailVerified)
            relativeLayout.setVisibility(View.GONE);
        else{
            Button resend = (Button) v.findViewById(R.id.resend);
            TextView text1 = (TextView)v.findViewById(R.id.text1);
            // The img tag is resolved through imgGetter, placing the exclamation icon before the
            // confirmation text.
            String s = "<html><body><img src=\"exclamation.png\"/>&nbsp;&nbsp;" + getString(R.string.update_email_confirmation) + "</body></html>";
            text1.setText(Html.fromHtml(s, imgGetter, null));
            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Member curr = OasisSession.getCurrentSession(getActivity()).getCurrentMember();
                    // With no current member in the session, the click does nothing.
                    if (curr != null) {
                        showProgress();
                        SettingsService.get(getActivity()).resendVerificationEmail(new OasisSuccessResponseCallback<String>() {
                            @Override
                            public void onSuccessResponse(String jsonObject) {
                                hideProgress();
                                try {
                                    JSONObject rt = new JSONObject(jsonObject);
                                    // Only a "success" code records the send time in
                                    // OasisApplication.emailSentTime; the other codes change
                                    // nothing. A parse failure is swallowed, and the alert below
                                    // is shown in every case.
                                    String code = rt.getString("code");
                                    if (code.equalsIgnoreCase("success"))
                                        OasisApplication.emailSentTime = System.currentTimeMillis();
                                    else if (code.equalsIgnoreCase("alreadysent"))
                                        ;
                                    else if (code.equalsIgnoreCase("alreadyverified"))
                                        ;
                                } catch (Exception e) {
                                }

                                SimpleAlert simpleAlert = new SimpleAlert(getActivity());
                                simpleAlert.setMessage(R.string.update_email_confirmation);
                                simpleAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Dismissing the alert returns to the previous screen.
                                        getActivity().onBackPressed();
                                    }
                                });
                                simpleAlert.show();
                            }
                        }, new OasisErrorResponseCallback() {
                            @Override
                            public boolean hasMyOwnPopUp() {
                                return true;
                            }

                            @Override
                            public void onErrorResponse(OasisErrorResponse errorResponse) {
                                Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
                                hideProgress();
                                Toast.makeText(getActivity(), R.string.service_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }



        // The hint shows the address currently stored in the session, so an empty field still
        // displays the old email.
        emailField.setHint(OasisSession.getCurrentSession(getActivity()).getEmailAddress());
        v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty. Only the email is trimmed; the password is sent
                // exactly as typed.
                if (emailField.getText().length() != 0 && passwordField.getText().length() != 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("password", passwordField.getText().toString());
                    params.put("newEmail", emailField.getText().toString().trim());

                    showProgress();
                    SettingsService.get(getActivity()).updateEmail(params, new OasisSuccessResponseCallback<String>() {
                        @Override
                        public void onSuccessResponse(String jsonObject) {
                            Log.d(TAG, jsonObject);
                            hideProgress();
                            // The session email is replaced from the field before the alert is
                            // shown, using the same trimmed value that was sent.
                            OasisSession.getCurrentSession(getActivity()).setEmailAddress(emailField.getText().toString().trim());
                            SimpleAlert alert = new SimpleAlert(getActivity());
                            alert.setMessage(R.string.update_email_confirmation);
                            alert.setButtonText(R.string.ok_button);
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Inform Main Account setting page that email has been changed
                                    if (getTargetFragment()!=null && getTargetFragment() instanceof AccountFragment){
                                        ((AccountFragment) getTargetFragment()).setNewEmail(emailField.getText().toString().trim());
                                        ((AccountFragment) getTargetFragment()).setEmailVerified(false);
                                    }
                                    getActivity().onBackPressed();
                                }
                            });
                            alert.show();
                        }
                    }, new OasisErrorResponseCallback() {
                        @Override
                        public boolean hasMyOwnPopUp() {
                            return true;
                        }

                        @Override
                        public void onErrorResponse(OasisErrorResponse errorResponse) {
                            Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
                            hideProgress();
                            try {
                                // In the email form's maps, each code has both a message and a
                                // label. The two password codes go to err_pwd and the two email
                                // codes to err_email.
                                HashMap<String, Integer> errorMessageMap = new HashMap<>();
                                errorMessageMap.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, R.string.join_valid_password_too_short);
                                errorMessageMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, R.string.join_valid_email_already_exist);
                                errorMessageMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, R.string.update_email_invalid_email);
                                errorMessageMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, R.string.update_email_invalid_password);

                                HashMap<String, EditText> errorEditTextMap = new HashMap<>();
                                errorEditTextMap.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, passwordField);
                                errorEditTextMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, emailField);
                                errorEditTextMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, emailField);
                                errorEditTextMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, passwordField);

                                HashMap<String, TextView> errorTextViewMap = new HashMap<>();
                                errorTextViewMap.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, err_pwd);
                                errorTextViewMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, err_email);
                                errorTextViewMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, err_email);
                                errorTextViewMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, err_pwd);

                                // Both labels are reset, so a retry shows only the errors from the
                                // latest response.
                                err_email.setVisibility(View.GONE);
                                err_pwd.setVisibility(View.GONE);

                                // Same parsing as the password form: comma-split, untrimmed, with
                                // unknown codes ignored.
                                String[] messages = errorResponse.getJsonErrorResponse().getString(WebServiceConstants.MESSAGE_FIELD).split(",");
                                for (String message : messages) {
                                    EditText text = errorEditTextMap.get(message);
                                    if (errorTextViewMap.containsKey(message)) {
                                        errorTextViewMap.get(message).setText(getString(errorMessageMap.get(message)));
                                        errorTextViewMap.get(message).setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });

        return v;
    }

    @Override
    public synchronized void hideProgress() {
        if (mProgressDialog != null) {
            try{
                mProgressDialog.dismiss();
            }
            catch (Exception e){
            }
        }
    }

    @Override
    public void showProgress() {


        // A new dialog is created only when none exists or the last one has closed. A second call
        // while one is visible reuses it rather than stacking dialogs.
        if (mProgressDialog == null || !mProgressDialog.isShowing())
        {
            mProgressDialog = new ProgressDialog(getActivity(),
                    R.style.ProgressDialogTheme);
            // Not cancelable, so the member cannot close the spinner; only hideProgress, called
            // from a request callback, closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
    }
}
