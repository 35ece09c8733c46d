/*
 * Profile row for a value picked from a list. setList supplies a list of keys and a matching list
 * of display texts, and a click opens a SingleChoiceSelectionDialog with them. The pick arrives in
 * setResult, which shows the display text, stores the key as the value and flashes the background.
 * getValue returns the stored key, and isEmpty treats no key or "0" as nothing chosen.
 * resetChanged clears both the flag and the choice.
 */
package com.lannorio.android.updateprofile.views.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.utilities.views.selectiondialog.SingleChoiceSelectionDialog;

import java.util.List;

public class SingleChoiceArrayListEditItem extends EditItem implements SingleChoiceSelectionDialog.IActions {

    private static final String TAG = SingleChoiceArrayListEditItem.class.getSimpleName();

    private ImageView mImgIcon;
    private TextView mTxtContent;
    private TextView mTxtSubTitle;

    private int mImgRes;
    private int mTitleRes;

    private String mParamKey;
    /**
     * Key of the last pick; null until setResult runs, and cleared again by resetChanged.
     */
    private String mParamValue;
    private List<String>  mKeys;
    /**
     * Both lists go to the dialogue unchanged; this class doesn't check that their lengths match.
     */
    private List<String>  mValues;

    private SingleChoiceSelectionDialog dialog;

    public SingleChoiceArrayListEditItem(Context context) {
        super(context);
        init();
    }

    public SingleChoiceArrayListEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public SingleChoiceArrayListEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init();
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.InfoRowLayout, 0, 0);
        try {
            mImgRes = typedArray.getResourceId(0, 0);
            mTitleRes = typedArray.getResourceId(5, 0);
        } finally {
            typedArray.recycle();
        }
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_profile_item, this, true);
        mImgIcon = (ImageView) findViewById(R.id.iv_icon);
        if(mImgRes != 0)
            mImgIcon.setImageResource(mImgRes);

        mTxtSubTitle = (TextView) findViewById(R.id.tv_edit_sub_title);
        if(mTitleRes != 0)
            mTxtSubTitle.setText(mTitleRes);

        mTxtContent = (TextView) findViewById(R.id.tv_edit_content);

        setOnClickListener(this);
    }

    @Override
    public void setContent(String text) {
        if(TextUtils.isEmpty(text))
            text = getResources().getString(R.string.not_specified);
        mTxtContent.setText(text);
    }

    @Override
    public void setContent(int contentRes) {
        if(contentRes == 0)
            contentRes = R.string.not_specified;
        mTxtContent.setText(contentRes);
    }

    public void setList(List<String>  keys, List<String>  values) {
        mKeys = keys;
        mValues = values;
    }

    public void setParamKey(String mParamKey) {
        this.mParamKey = mParamKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    @Override
    public void onClick(View v) {
        // Rows without a param key never open the dialogue.
        if(TextUtils.isEmpty(mParamKey))
            return;

        dialog = new SingleChoiceSelectionDialog(getContext());
        // The dialogue title is read from mTitleRes, so the row needs its title attribute. The
        // shown text is passed as the current selection.
        dialog.set(mKeys, mValues, getResources().getString(mTitleRes), mTxtContent.getText().toString(), this);
        dialog.show();
    }

    @Override
    public void setResult(String key, String value) {
        if(dialog != null)
            dialog.dismiss();

        // Compared case-insensitively with the shown text before it is overwritten. For example,
        // picking "Yes" while "yes" shows leaves mChanged as it was.
        mChanged = mChanged || !value.equalsIgnoreCase(mTxtContent.getText().toString());
        mTxtContent.setText(value);
        // The key, not the display text, is what getValue returns.
        mParamValue = key;
        updateBackground();
    }

    /**
     * Also drops the choice and shows search_any, so the row reads as unset instead of keeping the
     * last pick's text.
     */
    @Override
    public void resetChanged() {
        super.resetChanged();
        mParamValue = null;
        setContent(R.string.search_any);
    }

    public String getValue() {
        return mParamValue;
    }

    public boolean isEmpty() {
        // For example, null, "" and "0" all count as empty, while "3" does not.
        return TextUtils.isEmpty(mParamValue) || mParamValue.equals("0");
    }
}
