/*
 * Base for the editable rows on the profile screen. It inflates the shared row layout with its
 * icon, sub-title and content text, and takes the icon and title resources from InfoRowLayout
 * attributes. It registers itself as its own click listener, so each subclass's onClick opens that
 * row's editor. It also holds the mChanged flag that subclasses set after an edit, read through
 * hasChanged and cleared through resetChanged, while updateBackground gives the flash shown after
 * an edit.
 */
package com.lannorio.android.updateprofile.views.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.R;

public abstract class EditItem extends LinearLayout implements View.OnClickListener {

    private static final String TAG = EditItem.class.getSimpleName();

    private ImageView mImgIcon;
    private TextView mTxtContent;
    private TextView mTxtSubTitle;

    private int mImgRes;
    private int mTitleRes;

    /**
     * Set by subclasses when an edit differs from the shown value; the owner reads it with
     * hasChanged and clears it with resetChanged.
     */
    protected boolean mChanged;

    public EditItem(Context context) {
        super(context);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Subclasses call init themselves once their own attributes are read, so it is not called
        // here (calling it here too inflated every row twice).
        initAttrs(attrs);
    }

    public EditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    /**
     * Reads the icon and title resources at indices 0 and 5 of InfoRowLayout; finally recycles the
     * TypedArray even if a lookup throws.
     */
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
     * Protected and overridable; each subclass constructor calls its own version.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_profile_item, this, true);
        mImgIcon = (ImageView) findViewById(R.id.iv_icon);
        // 0 means the attribute was absent, so the layout's own icon stays.
        if(mImgRes != 0)
            mImgIcon.setImageResource(mImgRes);

        mTxtSubTitle = (TextView) findViewById(R.id.tv_edit_sub_title);
        if(mTitleRes != 0)
            mTxtSubTitle.setText(mTitleRes);

        mTxtContent = (TextView) findViewById(R.id.tv_edit_content);

        setOnClickListener(this);
    }

    public void setContent(String text) {
        // Both null and "" show not_specified.
        if(TextUtils.isEmpty(text))
            text = getResources().getString(R.string.not_specified);
        mTxtContent.setText(text);
    }

    public void setContent(int contentRes) {
        // 0 means no resource was given, so not_specified is shown.
        if(contentRes == 0)
            contentRes = R.string.not_specified;
        mTxtContent.setText(contentRes);
    }

    public boolean hasChanged() {
        return mChanged;
    }

    public void resetChanged() {
        mChanged = false;
    }

    @Override
    public abstract void onClick(View v);

    /**
     * Fades the background from oasis_green to oasis_white over 1500 ms, setting the interpolated
     * ARGB color on each frame. It ends white, replacing any background the row had before.
     */
    protected void updateBackground() {
        int colorFrom = ContextCompat.getColor(getContext(), R.color.oasis_green);
        int colorTo = ContextCompat.getColor(getContext(), R.color.oasis_white);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(1500); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }
}
