/*
 * Profile row for a birthday. setDate shows the date in DateUtils' birthday format, and a click
 * opens a CustomDatePicker seeded with it. Confirming stores the picked date, sets the change
 * flag when the day differs, computes the new age and flashes the background. getValue gives the date as yyyy-MM-dd for
 * sending, and getNewAge gives the age from the last confirmed pick.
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
import com.lannorio.android.utilities.DateUtils;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.widgets.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateEditItem extends EditItem {

    private static final String TAG = DateEditItem.class.getSimpleName();

    private ImageView mImgIcon;
    private TextView mTxtContent;
    private TextView mTxtSubTitle;

    private int mImgRes;
    private int mTitleRes;

    private String mParamKey;

    private String mKey;
    private Date mDate;
    /**
     * Stays 0 until the user confirms a date in the picker; setDate alone does not update it.
     */
    private int mNewAge;

    public DateEditItem(Context context) {
        super(context);
        init();
    }

    public DateEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public DateEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Overrides EditItem.init and is called by this class's constructors after its initAttrs, so
     * the icon and title apply.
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

    public void setDate(Date date) {
        mDate = date;
        mTxtContent.setText(DateUtils.format(DateUtils.DATE_FORMAT_BIRTHDAY, mDate));
    }

    public void setParamKey(String mParamKey) {
        this.mParamKey = mParamKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    @Override
    public void onClick(View v) {
        // The picker opens on the date currently shown.
        final CustomDatePicker dateDlg = new CustomDatePicker(getContext(), R.style.AlertTheme, mDate);
        dateDlg.setOkOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date date = dateDlg.getDate();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                mChanged = mChanged || !new SimpleDateFormat("yyyy-MM-dd").format(date).equals(getValue());
                // Stores and shows the new date before the age is computed and the background
                // flashes.
                setDate(date);
                // Calendar.MONTH is zero-based, so getAge receives the year, a month from 0 to 11,
                // and the day of the month.
                mNewAge = GenericHelper.getAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dateDlg.dismiss();
                updateBackground();
            }
        });
        dateDlg.show();
    }

    public int getNewAge() {
        return mNewAge;
    }

    public String getValue() {
        // For example, 7 March 1990 gives "1990-03-07". setDate must have run first, and each call
        // builds a new formatter in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(mDate);
    }
}
