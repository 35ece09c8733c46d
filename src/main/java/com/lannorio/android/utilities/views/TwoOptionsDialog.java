/*
 * Shows a two-choice dialog with no title bar and a transparent window background, built from an
 * inflated layout whose header, sub header, first option text and second option block are looked
 * up once in init. A caller constructs it, then calls set to supply the keys, texts and which
 * option is drawn highlighted. Clicking the first option text or the second option block passes
 * that option's key to the listener and dismisses the dialog. The click handlers read the key and
 * listener fields at click time, so set should run before the dialog is shown.
 */
package com.lannorio.android.utilities.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.R;

public class TwoOptionsDialog extends Dialog {

    /**
     * May be null; a click then only dismisses the dialog.
     */
    private IActions mListener;
    private LinearLayout mLayoutOption2;
    private TextView mTxtHeader;
    private TextView mTxtSubHeader;
    private TextView mTxtOption1;
    private TextView mTxtOption2;
    private TextView mTxtOption2Sub;
    /**
     * Keys reported for the first and second option; they stay null until set runs, so an earlier
     * click reports null.
     */
    private String mKey1;
    private String mKey2;

    public TwoOptionsDialog(Context context){
        super(context);
        init();
    }
    public TwoOptionsDialog(Context context, int themeResId){
        super(context, themeResId);
        init();
    }
    @SuppressWarnings("unused")
    protected TwoOptionsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
        init();
    }

    private void init(){
        setTitle("");
        // The no-title feature has to be requested before setContentView adds content, because the
        // framework rejects feature requests made after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow()!=null)getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View viewContent=LayoutInflater.from(getContext()).inflate(R.layout.dialog_selection_two_options,null,false);

        mTxtHeader =(TextView) viewContent.findViewById(R.id.tv_trans_gender_header);
        mTxtSubHeader =(TextView) viewContent.findViewById(R.id.tv_trans_gender_sub_header);
        mTxtOption1 =(TextView) viewContent.findViewById(R.id.tv_trans_gender_no);
        mLayoutOption2 =(LinearLayout) viewContent.findViewById(R.id.layout_trans_gender_yes);
        mTxtOption2 =(TextView) viewContent.findViewById(R.id.tv_trans_gender_yes);
        mTxtOption2Sub=(TextView) viewContent.findViewById(R.id.tv_trans_gender_yes_intro);

        mTxtOption1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener !=null) mListener.setResult(mKey1);
                        TwoOptionsDialog.this.dismiss();
                    }
                });
        // The handler sits on the enclosing layout rather than on a text view, so a tap anywhere
        // in that block picks the second option.
        mLayoutOption2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener !=null) mListener.setResult(mKey2);
                        TwoOptionsDialog.this.dismiss();
                    }
                });
        setContentView(viewContent);
    }

    /**
     * The varargs subHeaderTextID supply optional header texts: element 0 replaces the header text
     * and a nonzero element 1 fills and shows the sub header. Passing no extra values keeps the
     * layout's own header text. key1 must be non-null because it is compared further down.
     */
    public void set(int checkItem, IActions listener, String key1, String key2, int textID1, int textID2, int textID3, int...subHeaderTextID ){
        mListener=listener;
        mKey1=key1;
        mKey2=key2;
        if (subHeaderTextID.length!=0)mTxtHeader.setText(subHeaderTextID[0]);
        // The sub header is shown only when exactly two extra values are given and the second is
        // nonzero. One value, or three or more values, hide it.
        if (subHeaderTextID.length==2  && subHeaderTextID[1]!=0){
            mTxtSubHeader.setText(subHeaderTextID[1]);
            mTxtSubHeader.setVisibility(View.VISIBLE);
        } else {
            mTxtSubHeader.setVisibility(View.GONE);
        }

        mTxtOption1.setText(textID1);
        mTxtOption2.setText(textID2);
        // A textID3 of 0 means the second option has no sub text, so the view is hidden instead of
        // being given a resource.
        if (textID3==0){
            mTxtOption2Sub.setVisibility(View.GONE);
        } else {
            mTxtOption2Sub.setVisibility(View.VISIBLE);
            mTxtOption2Sub.setText(textID3);
        }
        // checkItem is compared with 1 when key1 is "0" (in any case) and with 2 otherwise. A
        // match paints option two gray, option one white and the sub text white. A miss swaps the
        // two backgrounds and makes the sub text light blue. Example: key1 "0" and checkItem 2
        // give option one gray and option two white.
        if (mKey1.equalsIgnoreCase("0")){
            mLayoutOption2.setBackgroundResource(checkItem==1?R.color.oasis_title_gray:R.color.oasis_white);
            mTxtOption1.setBackgroundResource(checkItem==1? R.color.oasis_white:R.color.oasis_title_gray);
            mTxtOption2Sub.setTextColor(ContextCompat.getColor(getContext(), checkItem == 1 ? R.color.oasis_white : R.color.oasis_title_light_blue));
        } else {
            mLayoutOption2.setBackgroundResource(checkItem==2?R.color.oasis_title_gray:R.color.oasis_white);
            mTxtOption1.setBackgroundResource(checkItem==2? R.color.oasis_white:R.color.oasis_title_gray);
            mTxtOption2Sub.setTextColor(ContextCompat.getColor(getContext(), checkItem == 2 ? R.color.oasis_white : R.color.oasis_title_light_blue));
        }
    }


    /////////////////////////////////////////////////Callback
    public interface IActions{
        void setResult(String key);
    }
}
