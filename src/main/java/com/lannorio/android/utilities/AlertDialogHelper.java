/*
 * Builds, styles and shows an AlertDialog in one call. The builder is wrapped in the
 * R.style.AlertTheme theme, and the title and message are colored with spans. Buttons are added
 * only for non-null labels. After show(), the message view and buttons are looked up so their text
 * sizes and colors can be set. The short overload shows a cancelable dialog with no title.
 */
package com.lannorio.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lannorio.android.R;

public class AlertDialogHelper {
    /**
     * Text sizes passed to TextView.setTextSize(float), which reads them as scaled pixels.
     */
    public static final int DIALOG_TEXT_SIZE = 18;
    public static final int DIALOG_BUTTON_SIZE = 18;

    /**
     * Shows an alert dialog with provided title, message,
     * positive button, listener, and a negative button with
     * listener. Positive or negative buttons can be null
     * if not used.
     *
     * @param context
     * @param alertTitle
     * @param alertMessage
     * @param positiveButton
     * @param negativeButton
     * @param positiveButtonListener
     * @param negativeButtonListener
     * @param cancelable
     * @return dialog
     */
    public static AlertDialog showDialog(final Context context,
                                         final String alertTitle,
                                         final String alertMessage,
                                         final String positiveButton,
                                         final String negativeButton,
                                         final DialogInterface.OnClickListener
                                                 positiveButtonListener,
                                         final DialogInterface.OnClickListener
                                                 negativeButtonListener,
                                         final boolean cancelable) {
        // Wrapping the context in a ContextThemeWrapper applies R.style.AlertTheme to the views
        // the builder inflates.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertTheme));
        if (alertTitle != null) {
            SpannableString title = new SpannableString(alertTitle);
            // One span covers the whole title, from 0 to its length, so every character gets the
            // color; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            title.setSpan(
                    new ForegroundColorSpan(
                            context.getResources().
                                getColor(R.color.oasis_white)),
                    0, alertTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            alertDialog.setTitle(title);
        }
        if (alertMessage != null) {
            SpannableString msgSpan = new SpannableString(alertMessage);
            // The message gets its own span in a different color resource from the title, again
            // covering the full length.
            msgSpan.setSpan(
                    new ForegroundColorSpan(
                            context.getResources().
                                    getColor(R.color.oasis_title_dark_blue)),
                    0, alertMessage.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            alertDialog.setMessage(msgSpan);
        }
        if (positiveButton != null) {
            // A null listener is allowed; the button then just dismisses the dialog when pressed.
            alertDialog.setPositiveButton(positiveButton,
                    positiveButtonListener);
        }
        if (negativeButton != null) {
            alertDialog.setNegativeButton(negativeButton,
                                          negativeButtonListener);
        }
        final AlertDialog alert = alertDialog.create();

        // requestWindowFeature must run before the dialog content is created, which happens in
        // show(), so this call has to stay ahead of show().
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(cancelable);
        // show() creates the dialog views; findViewById and getButton below return null before
        // this, so every styling step must follow it.
        alert.show();
        alert.getWindow().getAttributes();
        // android.R.id.message is the platform id of the message TextView; it can be absent, hence
        // the null check.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTextSize(DIALOG_TEXT_SIZE);
        }

        // getButton returns null for a button that was never added, so each styling block is
        // guarded.
        final Button negButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negButton != null) {
            negButton.setTextColor(context.getResources().
                    getColor(R.color.oasis_title_dark_blue));
            negButton.setTextSize(DIALOG_BUTTON_SIZE);
        }

        final Button posButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (posButton != null) {
            posButton.setTextColor(
                    context.getResources().
                            getColor(R.color.oasis_title_dark_blue));
            posButton.setTextSize(DIALOG_BUTTON_SIZE);
        }
        // The dialog is already showing when returned; callers can keep it to dismiss it later.
        return alert;
    }

    public static AlertDialog showDialog(final Context context,
                                        final String alertMessage,
                                        final String positiveButton,
                                        final String negativeButton,
                                        final DialogInterface.OnClickListener
                                            positiveButtonListener,
                                        final DialogInterface.OnClickListener
                                            negativeButtonListener) {
        // Passes null for the title so none is set, and true so that back or an outside touch can
        // cancel the dialog.
        return showDialog(context, null,
                alertMessage,
                positiveButton,
                negativeButton,
                positiveButtonListener,
                negativeButtonListener,
                true);
    }
}
