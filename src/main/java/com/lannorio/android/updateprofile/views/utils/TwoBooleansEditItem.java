/*
 * Shows a yes/no profile field as a row whose text is one of two option labels: false shows the
 * first label and true the second. A tap opens a TwoBooleansDialog preselected with the current
 * value. The dialog calls setResult, which dismisses it, updates the change flag and redraws the
 * row through setValue.
 */
package com.lannorio.android.updateprofile.views.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.utilities.views.TwoBooleansDialog;

public class TwoBooleansEditItem extends EditItem implements TwoBooleansDialog.IActions {

    private ImageView mImgIcon;
    private TextView mTxtSubTitle, mTxtContent;
    private int mImgRes, mTitleRes;
    private TwoBooleansDialog dialog;

    /**
     * Holds the current boolean value, which getValue returns and the dialog uses as its
     * preselection.
     */
    private boolean mSelectedKey;
    private String mOption1, mOption2;
    private String mParamKey;

    private static final String TAG = TwoBooleansEditItem.class.getSimpleName();

    public TwoBooleansEditItem(Context context) {
        super(context);
        init();
    }

    public TwoBooleansEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public TwoBooleansEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init();
    }


    private void initAttrs(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.InfoRowLayout,
                0, 0
        );
        try {
            // styleable indices: 0 = icon, 5 = title
            mImgRes = a.getResourceId(0, 0);
            mTitleRes = a.getResourceId(5, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_edit_profile_item, this, true);

        mImgIcon = (ImageView) findViewById(R.id.iv_icon);
        if (mImgRes != 0)
            mImgIcon.setImageResource(mImgRes);

        mTxtSubTitle = (TextView) findViewById(R.id.tv_edit_sub_title);
        if (mTitleRes != 0)
            mTxtSubTitle.setText(mTitleRes);

        mTxtContent = (TextView) findViewById(R.id.tv_edit_content);

        setOnClickListener(this);
    }

    /**
     * Call this before setValue, because setValue displays one of these labels.
     */
    public void setOptions(String option1, String option2) {
        mOption1 = option1;
        mOption2 = option2;
    }

    /**
     * setValue leaves the change flag alone, so it can load a stored value without marking the row
     * as changed.
     */
    public void setValue(boolean value) {
        mSelectedKey = value;
        mTxtContent.setText(value ? mOption2 : mOption1);
    }

    public void setParamKey(String paramKey) {
        mParamKey = paramKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    @Override
    public void onClick(View v) {
        // Each tap creates a new dialog and keeps it in the field, so setResult can dismiss it.
        dialog = new TwoBooleansDialog(getContext());
        dialog.set(mSelectedKey, this, mOption1, mOption2, mTitleRes);
        dialog.show();
    }

    @Override
    public void setResult(boolean key) {
        if (dialog != null)
            dialog.dismiss();

        // Compared before setValue overwrites mSelectedKey; reselecting the same choice keeps a
        // change flag set earlier.
        mChanged = mChanged || (mSelectedKey != key);

        setValue(key);

        // This is called after mChanged is updated, so it sees the new flag.
        updateBackground();
    }

    public boolean getValue() {
        return mSelectedKey;
    }
}
