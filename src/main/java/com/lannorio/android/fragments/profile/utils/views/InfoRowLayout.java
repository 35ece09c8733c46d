/*
 * One profile row made of an icon and a text, inflated from view_profile_row. An icon can come
 * from the first attribute of the InfoRowLayout styleable. setContent hides the row when its text
 * is empty, and the section views check for that GONE state to decide their own visibility.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.R;

public class InfoRowLayout extends LinearLayout
    {
	private ImageView mImgIcon;

	private TextView mTxtContent;

	private int mImgRes;

	public InfoRowLayout(Context context)
	    {
		super(context);
		init();
	    }

	/**
	 * initAttrs must run before init so mImgRes is set when init applies it. The one-argument
	 * constructor reads no attributes, so its row starts with no icon.
	 */
	public InfoRowLayout(Context context, AttributeSet attrs)
	    {
		super(context, attrs);
		initAttrs(attrs);
		init();
	    }

	public InfoRowLayout(Context context, AttributeSet attrs, int defStyleAttr)
	    {
		super(context, attrs, defStyleAttr);
		initAttrs(attrs);
		init();
	    }

	private void initAttrs(AttributeSet attrs)
	    {
		TypedArray styledAttributes = getContext().getTheme()
		        .obtainStyledAttributes(attrs, R.styleable.InfoRowLayout, 0,
		                0);
		try
		    {
			// Reads index 0 of the styleable; the default 0 means no icon was given.
			mImgRes = styledAttributes.getResourceId(
			        0, 0);
		    }
		finally
		    {
			styledAttributes.recycle();
		    }
	    }

	private void init()
	    {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_profile_row, this, true);
		mTxtContent = (TextView) findViewById(R.id.tv_profile_row);
		mImgIcon = (ImageView) findViewById(R.id.iv_profile_row);
		if (mImgRes != 0)
		    {
			mImgIcon.setImageResource(mImgRes);
		    }
	    }

	/**
	 * Empty or null text sets the row GONE. Non-empty text leaves the visibility as it was, so a
	 * row hidden earlier stays hidden.
	 */
	public void setContent(String content)
	    {
		mTxtContent.setText(content);
		if (TextUtils.isEmpty(content))
		    {
			setVisibility(GONE);
		    }
	    }

	public void setImgRes(int res)
	{
		mImgIcon.setImageResource(res);
	}

    /**
     * True when setContent or a caller has set the row GONE.
     */
    public boolean isHidden(){
        return getVisibility() == GONE;
    }

    }
