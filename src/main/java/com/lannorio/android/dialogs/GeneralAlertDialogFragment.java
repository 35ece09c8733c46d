/*
 * Alert dialog with an optional title, a message and up to two buttons, built from a custom
 * layout, that reports clicks to its target fragment. newInstance stores only non-null texts in
 * the arguments. onCreateDialog reads them back with defaults and hides the title and negative
 * button when their text is absent. Each button calls the target's doPositiveClick or
 * doNegativeClick before dismissing.
 */
package com.lannorio.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;

public class GeneralAlertDialogFragment extends DialogFragment {

    private static final String EXTRA_TITLE = "com.lannorio.android.EXTRA_TITLE";
    private static final String EXTRA_MESSAGE = "com.lannorio.android.EXTRA_MESSAGE";
    private static final String EXTRA_POSITIVE_TEXT = "com.lannorio.android.EXTRA_POSITIVE_TEXT";
    private static final String EXTRA_NEGATIVE_TEXT = "com.lannorio.android.EXTRA_NEGATIVE_TEXT";

    public static final String TAG = "general_alert_dialog";

    private String mTitle;
    private String mMessage;
    private String mPositiveBtnText;
    private String mNegativeBtnText;

    /**
     * Throws IllegalArgumentException when message is null; title, positive text and negative text
     * may each be null.
     */
    public static GeneralAlertDialogFragment newInstance(String title, String message,
            String positiveText, String negativeText) {
        // Message is mandatory.
        if (message == null) {
            throw new IllegalArgumentException();
        }
        Bundle args = new Bundle();
        // Null texts are left out rather than stored, so the defaults in onCreateDialog apply to
        // them.
        if (title != null) {
            args.putString(EXTRA_TITLE, title);
        }
        args.putString(EXTRA_MESSAGE, message);
        if (positiveText != null) {
            args.putString(EXTRA_POSITIVE_TEXT, positiveText);
        }
        if (negativeText != null) {
            args.putString(EXTRA_NEGATIVE_TEXT, negativeText);
        }

        GeneralAlertDialogFragment fragment = new GeneralAlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTitle = getArguments().getString(EXTRA_TITLE, null);
        mMessage = getArguments().getString(EXTRA_MESSAGE, null);
        // With no positive text, the button shows the ok_button string, so the positive button
        // always appears; the negative button appears only when its text was given.
        mPositiveBtnText = getArguments().getString(EXTRA_POSITIVE_TEXT, getString(R.string.ok_button));
        mNegativeBtnText = getArguments().getString(EXTRA_NEGATIVE_TEXT, null);

        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_general_alert, null);
        TextView title = (TextView) customView.findViewById(R.id.alert_title);
        TextView message = (TextView) customView.findViewById(R.id.alert_message);
        Button positiveBtn = (Button) customView.findViewById(R.id.positive_button);
        Button negativeBtn = (Button) customView.findViewById(R.id.negative_button);

        // A missing title removes the view from the layout instead of showing an empty line.
        if (mTitle == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }
        message.setText(mMessage);

        if (mNegativeBtnText == null) {
            negativeBtn.setVisibility(View.GONE);
        }
        else {
            negativeBtn.setText(mNegativeBtnText);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target must be a BaseFragment or the cast throws ClassCastException. The
                    // negative path passes 0 as the second argument, while the positive path
                    // passes BUTTON_POSITIVE, which is -1.
                    if (getTargetFragment() != null) {
                        ((BaseFragment) getTargetFragment()).doNegativeClick(getTargetRequestCode(),
                                0);
                    }
                    // The dialog closes whether or not a target was set.
                    getDialog().dismiss();
                }
            });
        }
        positiveBtn.setText(mPositiveBtnText);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cast requirement as the negative button; the target request code lets the
                // target tell this dialog's click apart from others it shows.
                if (getTargetFragment() != null) {
                    ((BaseFragment) getTargetFragment()).doPositiveClick(getTargetRequestCode(),
                            (int) AlertDialog.BUTTON_POSITIVE);
                }
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AlertTheme))
                .setView(customView);

        return builder.create();
    }
}
