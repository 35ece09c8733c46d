/*
 * Shows a choice between two options as a row that works with integer ids and a pair of string
 * keys. setContent loads an id as the baseline. A tap opens a TwoOptionsDialog with the current
 * id, the keys and the option text resources read from layout attributes. The dialog calls
 * setResult with the chosen key, which is parsed as an int, compared with the baseline for the
 * change flag, displayed, and kept as the value for getValue. setKeys must run before either
 * display path, because both read mKey1.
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
import com.lannorio.android.utilities.views.TwoOptionsDialog;

public class TwoOptionsEditItem extends EditItem implements TwoOptionsDialog.IActions {

    private ImageView mImgIcon;
    private TextView mTxtSubTitle, mTxtContent;
    private int mImgRes, mTitleRes, mSubTitleRes, mOption2SubRes;
    /**
     * mLoadedId is the id from the last setContent call and serves as the baseline for change; mId
     * is the id currently shown.
     */
    private int mId, mLoadedId, mOption1Res, mOption2Res;
    private TwoOptionsDialog dialog;

    private String mKey1, mKey2;
    private String mParamKey, mParamValue;

    private static final String TAG = TwoOptionsEditItem.class.getSimpleName();

    public TwoOptionsEditItem(Context context) {
        super(context);
        init();
    }

    public TwoOptionsEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public TwoOptionsEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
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
            // styleable indices: 0 = icon, 5 = title, 4 = sub title, 3 = option 2 sub text
            mImgRes = a.getResourceId(0, 0);
            mTitleRes = a.getResourceId(5, 0);
            mSubTitleRes = a.getResourceId(4, 0);
            mOption2SubRes = a.getResourceId(3, 0);

            // 1 = option 1, 2 = option 2
            mOption1Res = a.getResourceId(1, 0);
            mOption2Res = a.getResourceId(2, 0);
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

    @Override
    public void setContent(int id) {
        // setContent leaves mParamValue and mChanged untouched, so getValue stays null until a
        // choice is made.
        mId = id;
        mLoadedId = id;

        // With mKey1 "0", id 0 picks the first option; otherwise id 1 does, so keys "1" and "2"
        // with id 2 show option 2.
        boolean isKey1 = (mKey1.equals("0")) ? mId == 0 : mId == 1;
        int resId = (isKey1)? mOption1Res : mOption2Res;

        mTxtContent.setText(resId);

        // The icon follows the id only when mKey1 is "1": id 1 shows the woman drawable and any
        // other id the man drawable.
        if (mKey1.equals("1")) {
            mImgRes = (mId == 1)? R.drawable.woman : R.drawable.man;
            mImgIcon.setImageResource(mImgRes);
        }
    }

    public void setParamKey(String paramKey) {
        mParamKey = paramKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    public void setKeys(String key1, String key2) {
        mKey1 = key1;
        mKey2 = key2;
    }

    @Override
    public void onClick(View v) {
        dialog = new TwoOptionsDialog(getContext());
        dialog.set(mId, this, mKey1, mKey2, mOption1Res, mOption2Res, mOption2SubRes, mTitleRes, mSubTitleRes);
        dialog.show();
    }

    @Override
    public void setResult(String key) {
        if (dialog != null)
            dialog.dismiss();

        // The key must be numeric or parseInt throws. The flag below is assigned rather than
        // or-ed, so loading 0, picking 1 and then picking 0 leaves mChanged false again.
        int id = Integer.parseInt(key);
        // Compared with the id loaded by setContent, so picking the loaded option leaves mChanged false.
        mChanged = (id != mLoadedId);
        mId = id;

        boolean isKey1 = (mKey1.equals("0")) ? mId == 0 : mId == 1;
        int resId = (isKey1)? mOption1Res : mOption2Res;

        mTxtContent.setText(resId);

        mParamValue = key;

        if (mKey1.equals("1")) {
            mImgRes = (mId == 1)? R.drawable.woman : R.drawable.man;
            mImgIcon.setImageResource(mImgRes);
        }

        updateBackground();
    }

    public String getValue() {
        return mParamValue;
    }
}
