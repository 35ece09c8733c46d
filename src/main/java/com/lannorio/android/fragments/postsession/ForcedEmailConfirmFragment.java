/*
 * Asks the user to confirm or change their email address, then restarts login once the update
 * succeeds. The address comes from the arguments and fills both the edit field and a label, and
 * the password field is hidden for one login type. Confirm sends the typed email and password
 * through SettingsService. Success stores the email in OasisSession and shows an alert whose
 * dismissal starts LoginAccountManager. An error message of comma-separated codes is turned into
 * text under the email or password field, and Cancel logs the user out through NavigationHelper.
 */
package com.lannorio.android.fragments.postsession;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.SingleFragmentActivity;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LoginAccountManager;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForcedEmailConfirmFragment extends Fragment {
    public static final String EXTRA_EMAIL = "com.lannorio.android.EXTRA_EMAIL";
    private static final String TAG = "ForcedEmailConfirmFragment";
    private EditText mTxtEmail, mTxtPassword;
    /**
     * err_email and err_pwd are the labels under the email and password fields that show server
     * error text. Both are hidden again at the start of each error response.
     */
    private TextView mEmailTextView, mTxtCancel, err_email, err_pwd;
    private String mEmail;

    /**
     * Built fresh in showProgress, so it stays null until the first request; that is why both
     * helpers check for null.
     */
    private ProgressDialog mProgressDialog = null;

    public static ForcedEmailConfirmFragment newInstance(String email){
        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);
        ForcedEmailConfirmFragment fragment = new ForcedEmailConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmail = getArguments().getString(EXTRA_EMAIL);
        if(getActivity() instanceof SingleFragmentActivity){
            ((SingleFragmentActivity) getActivity()).setToolbarTitle(getString(R.string.bounced_confirm_email_page_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forced_confirm_email, container, false);
        mTxtEmail = (EditText) view.findViewById(R.id.email_edit);
        mTxtEmail.setText(mEmail);

        mTxtPassword = (EditText) view.findViewById(R.id.pwd_edit);
        mTxtPassword.setTypeface(Typeface.DEFAULT);
        mTxtPassword.setHint(GenericHelper.replaceSiteName(getString(R.string.confirm_site_password)));
        // Login type 3 hides the password field, but resetEmail still sends whatever the hidden
        // field holds.
        if(OasisSession.getCurrentSession().getLoginTypeId() == 3){
            mTxtPassword.setVisibility(View.GONE);
        }

        mEmailTextView = (TextView) view.findViewById(R.id.emailView);
        mEmailTextView.setText(mEmail);

        err_email = (TextView) view.findViewById(R.id.err_email);
        err_pwd = (TextView) view.findViewById(R.id.err_pwd);

        mTxtCancel = (TextView) view.findViewById(R.id.tv_cancel);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        mTxtCancel.setPaintFlags(mTxtCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTxtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.logout(getActivity());
            }
        });

        Button confirm = (Button) view.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEmail();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        hideProgress();
        super.onDestroy();
    }

    public synchronized void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
    }

    public void showProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) return;

            // A new cancelable dialog is made each time, so the user can back out of the spinner.
            // The old dialog is only replaced once it is no longer showing.
            mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
    }

    private void resetEmail(){
        // An empty field falls back to the address from the arguments; clearing the field and
        // pressing confirm resends the original email.
        final String currentEmail = mTxtEmail.getText().length() == 0 ? mEmail : mTxtEmail.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("password", mTxtPassword.getText().toString());
        params.put("newEmail", currentEmail);
        showProgress();
        SettingsService.get().updateEmail(getActivity(), params, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                if(!isAdded()) return;
                hideProgress();
                // The session's email changes only after the server accepts the update.
                OasisSession.getCurrentSession().setEmailAddress(currentEmail);
                SimpleAlert alert = new SimpleAlert(getActivity());
                alert.setMessage(R.string.update_email_confirmation);
                alert.setButtonText(R.string.ok_button);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The spinner shows again while login restarts. Because it is cancelable,
                        // it can be dismissed, and onDestroy also hides it if the fragment goes
                        // away.
                        showProgress();
                        LoginAccountManager.getInstance((AppCompatActivity) getActivity()).start(true);
                    }
                });
                alert.show();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if(!isAdded()) return;
                hideProgress();
                // Maps each server error code to the string resource shown for it.
                Map<String, Integer> messageMap = new HashMap<>();
                messageMap.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, R.string.join_valid_password_too_short);
                messageMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, R.string.join_valid_email_already_exist);
                messageMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, R.string.update_email_invalid_email);
                messageMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, R.string.update_email_invalid_password);

                final Map<String, EditText> errorMessageTextViewMap = new HashMap<>();
                errorMessageTextViewMap.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, mTxtPassword);
                errorMessageTextViewMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, mTxtEmail);
                errorMessageTextViewMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, mTxtEmail);
                errorMessageTextViewMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, mTxtPassword);

                // Both password codes point at err_pwd and both email codes at err_email.
                final Map<String, TextView> errorMessageViewMap = new HashMap<>();
                errorMessageViewMap.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, err_pwd);
                errorMessageViewMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, err_email);
                errorMessageViewMap.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, err_email);
                errorMessageViewMap.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, err_pwd);

                // Earlier errors are cleared first so only this response's codes stay visible.
                err_email.setVisibility(View.GONE);
                err_pwd.setVisibility(View.GONE);

                // The message is split on commas only, so each code must match a key exactly. A
                // message holding the password-incorrect and email-invalid codes shows text under
                // both fields. Unknown codes are skipped, and when two codes share a label, the
                // later code's text wins.
                String[] errorMessages = errorResponse.getMessage().split(",");
                for(String error:errorMessages){
                    if(errorMessageViewMap.containsKey(error)){
                        errorMessageViewMap.get(error).setText(getString(messageMap.get(error)));
                        errorMessageViewMap.get(error).setVisibility(View.VISIBLE);
                    }
                }
                return;
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
}
