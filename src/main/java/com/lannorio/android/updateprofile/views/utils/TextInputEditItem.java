/*
 * Shows a free-text profile field as a row and edits it on a separate screen. A tap starts
 * UpdateDescriptionActivity for a result, using the request code from setRequestCode. It passes
 * the title, the current raw text, the default text resource and the param key as extras. No
 * method here receives that result, so new text has to be pushed back in through setContent.
 * mContent holds the raw text that getValue returns, while the view shows the default text
 * whenever the raw text is empty.
 */
package com.lannorio.android.updateprofile.views.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.updateprofile.UpdateDescriptionActivity;

public class TextInputEditItem extends EditItem {

    private ImageView mImgIcon;
    private TextView mTxtSubTitle, mTxtContent;
    private int mImgRes, mTitleRes, mRequestCode, mDefaultTextRes;
    private String mParamKey, mContent;

    private static final String TAG = TextInputEditItem.class.getSimpleName();

    public TextInputEditItem(Context context) {
        super(context);
        init();
    }

    public TextInputEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public TextInputEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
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
        inflater.inflate(R.layout.view_edit_profile_item_description, this, true);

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
     * This is the placeholder for empty content, so set it before setContent gets empty text or
     * resource 0.
     */
    public void setDefault(int resId) {
        mDefaultTextRes = resId;
    }

    public void setContent(String content, boolean markChanged) {
        // A false flag never clears a change recorded earlier; only true sets the flag and
        // refreshes the background.
        if (markChanged)
            mChanged = markChanged;

        // The raw text is saved before the placeholder swap, so getValue returns "" rather than
        // the default string.
        mContent = content;

        if (TextUtils.isEmpty(content))
            content = getResources().getString(mDefaultTextRes);

        mTxtContent.setText(content);

        if (markChanged)
            updateBackground();
    }

    @Override
    public void setContent(String content) {
        setContent(content, false);
    }

    @Override
    public void setContent(int resId) {
        // Resource 0 clears the raw text to "" and shows the default resource; any other id stores
        // its string as the raw text.
        mContent = (resId == 0)? "" : getResources().getString(resId);

        int id = (resId == 0)? mDefaultTextRes : resId;

        mTxtContent.setText(id);
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setParamKey(String paramKey) {
        mParamKey = paramKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), UpdateDescriptionActivity.class);
        intent.putExtra("com.lannorio.UPDATE_DESCRIPTION.title", getResources().getString(mTitleRes));
        intent.putExtra("com.lannorio.UPDATE_DESCRIPTION.content", mContent);
        intent.putExtra("com.lannorio.UPDATE_DESCRIPTION.default", mDefaultTextRes);
        intent.putExtra("com.lannorio.UPDATE_DESCRIPTION.param", mParamKey);
        ((Activity) getContext()).startActivityForResult(intent, mRequestCode);
        ((Activity) getContext()).overridePendingTransition(0, 0);
    }

    public String getValue() {
        return mContent;
    }
}
