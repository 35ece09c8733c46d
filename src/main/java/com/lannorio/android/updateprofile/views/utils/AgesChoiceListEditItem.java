/*
 * Profile row that shows an age range as "min <joining text> max" and lets the user edit it in an
 * AgeDialogue. The owner seeds the range with setContent, and a click opens the dialogue on that
 * range. The dialogue reports back through setResult, which flags a change, redraws the text and
 * flashes the background through EditItem. getValue and getChangedParams then expose the current
 * pair.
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
import com.lannorio.android.widgets.AgeDialogue;

import java.util.HashMap;
import java.util.Map;

public class AgesChoiceListEditItem extends EditItem implements AgeDialogue.IActions {

    private static final String TAG = AgesChoiceListEditItem.class.getSimpleName();

    private ImageView mImgIcon;
    private TextView mTxtContent;
    private TextView mTxtSubTitle;

    private int mImgRes;
    private int mTitleRes;

    private String mParamKey;

    /**
     * Both stay 0 until setContent runs; onClick treats a zero minimum as no range set.
     */
    private int mMinAge;
    private int mMaxAge;

    /**
     * Kept so setResult can close the dialogue that called it.
     */
    private AgeDialogue dialog;

    public AgesChoiceListEditItem(Context context) {
        super(context);
        init();
    }

    public AgesChoiceListEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public AgesChoiceListEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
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

    /**
     * Overrides EditItem.init and is called by this class's constructors once its initAttrs has
     * filled mImgRes and mTitleRes.
     */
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

    public void setContent(int minAge, int maxAge) {
        mMinAge = minAge;
        mMaxAge = maxAge;
        // For example, 25 and 40 give "25 <update_seeking_aged_and> 40".
        String result = minAge + " " + getResources().getString(R.string.update_seeking_aged_and) + " " + maxAge;
        mTxtContent.setText(result);
    }

    public void setParamKey(String mParamKey) {
        this.mParamKey = mParamKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    @Override
    public void onClick(View v) {
        // No dialogue opens until a range has been set.
        if(mMinAge == 0)
            return;

        dialog = new AgeDialogue(getContext());
        dialog.set(mMinAge, mMaxAge, this);
        dialog.show();
    }

    @Override
    public void setResult(int minAge, int maxAge) {
        if(dialog != null)
            dialog.dismiss();

        // Compared with the old values before setContent overwrites them. Picking the same range
        // leaves mChanged as it was, but the background still flashes.
        mChanged = mChanged || minAge != mMinAge || maxAge != mMaxAge;
        setContent(minAge, maxAge);
        updateBackground();
    }

    public int[] getValue() {
        return new int[] {mMinAge, mMaxAge};
    }

    /**
     * Always both keys, for example {ageMax=40, ageMin=25}, whether or not they changed; mParamKey
     * plays no part here.
     */
    public Map<String, Object> getChangedParams() {
        Map<String, Object> jsonBody = new HashMap<>();
        jsonBody.put("ageMax", mMaxAge);
        jsonBody.put("ageMin", mMinAge);
        return jsonBody;
    }
}
