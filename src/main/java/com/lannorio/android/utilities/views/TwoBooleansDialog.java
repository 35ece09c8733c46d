/*
 * A dialog offering two options, mapped to false and true, with the current choice highlighted.
 * init builds the untitled window with its transparent background and content once. set must then
 * be called before showing to fill the texts and supply the listener. Picking either option
 * reports its boolean and dismisses the dialog.
 */
package com.lannorio.android.utilities.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lannorio.android.R;

public class TwoBooleansDialog extends Dialog {
    public interface IActions {
        void setResult(boolean result);
    }

    private IActions mListener;
    private String mParamKey;

    private TextView mTxtHeader;
    private TextView mTxtOption1;
    private TextView mTxtOption2;

    public TwoBooleansDialog(Context context) {
        super(context);
        init();
    }

    public TwoBooleansDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    protected TwoBooleansDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * requestWindowFeature has to run before setContentView, which is why the title is removed at
     * the start of init.
     */
    private void init() {
        this.setTitle("");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.dialog_selection_two_booleans, null, false);

        mTxtHeader = (TextView)view.findViewById(R.id.tv_two_boolean_header);
        mTxtOption1 = (TextView)view.findViewById(R.id.tv_two_booleans_false);
        mTxtOption2 = (TextView)view.findViewById(R.id.tv_two_booleans_true);

        mTxtOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the choice is dropped, but the dialog still closes.
                if (mListener != null) {
                    mListener.setResult(Boolean.FALSE);
                }
                dismiss();
            }
        });

        mTxtOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.setResult(Boolean.TRUE);
                }
                dismiss();
            }
        });

        this.setContentView(view);
    }

    /**
     * headerId is a string resource id. The currently selected option gets the white background
     * and the other gets the gray one. For example, currentlySelectedIsFirst true paints the first
     * option white and the second gray.
     */
    public void set(boolean currentlySelectedIsFirst, IActions listener, String firstOption, String secondOption, int headerId) {
        this.mListener = listener;
        mTxtHeader.setText(headerId);
        mTxtOption1.setText(firstOption);
        mTxtOption1.setBackgroundResource(currentlySelectedIsFirst ? R.color.oasis_white : R.color.oasis_title_gray);
        mTxtOption2.setText(secondOption);
        mTxtOption2.setBackgroundResource(currentlySelectedIsFirst ? R.color.oasis_title_gray : R.color.oasis_white);
    }
}
