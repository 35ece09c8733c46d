/*
 * Builds a no-title dialog around a platform DatePicker from the custom_datepicker layout, then
 * restyles the picker's internal spinners. It finds the month, day and year NumberPickers by their
 * maximum values, swaps each selection divider by reflection, recolours the text, and rebuilds the
 * row as day, month, year. updateField puts English month names and day numbers on the spinners;
 * it runs once at the end of setup and again on every date change. Callers read the choice either
 * through getDate with a listener set by setOkOnClickListener, or from the int[] passed to
 * IDatePickerListener when Set is pressed.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.lannorio.android.R;

import java.lang.reflect.Field;
import java.util.Date;

public class CustomDatePicker extends Dialog {

    /**
     * Filled by the constructors' classification loop; updateField skips any that are still null.
     */
    NumberPicker yearPicker = null;
    NumberPicker monthPicker = null;
    NumberPicker datePicker = null;
    private Dialog me;
    private Button btn_set;
    private Button btn_cancel;
    private DatePicker date_picker;

    /**
     * Opens on the given Date. Set and Cancel both only dismiss, so a caller that wants the choice
     * replaces Set's listener through setOkOnClickListener and reads getDate.
     */
    public CustomDatePicker(Context context, int theme, Date birthday) {
        super(context, theme);
        me = this;
        me.setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater()
                .inflate(R.layout.custom_datepicker, null);
        btn_set = (Button) view.findViewById(R.id.btn_set);
        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.dismiss();
            }
        });
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.dismiss();
            }
        });

        date_picker = (DatePicker) view.findViewById(R.id.dialog_datepicker);
        // Date counts years from 1900 and months from 0, and DatePicker also counts months from 0,
        // so only the year needs the offset: getYear() 95 opens on 1995.
        date_picker.init(birthday.getYear() + 1900, birthday.getMonth(),
                birthday.getDate(), new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                        try {
                            updateField();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

        // The spinners row inside the platform DatePicker layout
        LinearLayout llFirst = (LinearLayout) date_picker.getChildAt(0);
        // Relies on the platform layout nesting: the DatePicker's first child is a LinearLayout
        // whose first child is the row of spinners, and each child of that row is cast to
        // NumberPicker.
        LinearLayout mSpinners = (LinearLayout) llFirst.getChildAt(0);
        for (int i = 0; i < mSpinners.getChildCount(); i++) {
            NumberPicker picker = (NumberPicker) mSpinners.getChildAt(i);

            // Classifies spinners by range. The month picker tops out at 11 because months count
            // from 0, the day picker at 28 to 31, and the year picker far above 31. So a maximum
            // of 30 lands in the day branch and 2100 in the year branch.
            if (picker.getMaxValue() <= 12) {
                monthPicker = picker;

            } else if (picker.getMaxValue() <= 31) {
                datePicker = picker;

            } else {
                yearPicker = picker;
            }

            // Finds NumberPicker's private selection divider field by name and stores the
            // custom_divider drawable in it; if setting it fails, the error is only printed and
            // the stock divider stays.
            java.lang.reflect.Field[] pickerFields = NumberPicker.class
                    .getDeclaredFields();
            for (java.lang.reflect.Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(picker, context.getResources().getDrawable(
                                R.drawable.custom_divider));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }

            // Child 1 of a NumberPicker is taken as its text field; any failure here, including a
            // failed cast, is ignored so styling never stops construction.
            try {
                ((EditText) picker.getChildAt(1)).setTextColor(context.getResources().getColor(R.color.oasis_datepicker_text));
            } catch (Exception e) {
            }

        }

        // These calls throw unless the loop found all three spinners.
        ViewGroup.LayoutParams year_layout = yearPicker.getLayoutParams();
        year_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        yearPicker.setLayoutParams(year_layout);

        ViewGroup.LayoutParams date_layout = datePicker.getLayoutParams();
        date_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        datePicker.setLayoutParams(date_layout);

        ViewGroup.LayoutParams month_layout = monthPicker.getLayoutParams();
        month_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        monthPicker.setLayoutParams(month_layout);
        // Empties the row and re-adds the spinners so they read day, month, year, whatever order
        // the platform used.
        mSpinners.removeAllViews();

        mSpinners.addView(datePicker);
        mSpinners.addView(monthPicker);
        mSpinners.addView(yearPicker);

        // Applies the labels once for the starting date; later changes reapply them through the
        // listener.
        updateField();

        setContentView(view);
    }
    
    /**
     * Same setup as the Date constructor, but it takes year, month from 0 and day directly, and
     * Set reports the choice to listener before dismissing.
     */
    public CustomDatePicker(Context context, int theme, 
    		int mYear, int mMonth, int mDay,
    		final IDatePickerListener listener) {
        super(context, theme);
        me = this;
        me.setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater()
                .inflate(R.layout.custom_datepicker, null);
        btn_set = (Button) view.findViewById(R.id.btn_set);
        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The month stays 0-based as DatePicker returns it, so 15 March 2020 arrives as
                // {2020, 2, 15}.
                int[] res = new int[]{
                		date_picker.getYear(),
                		date_picker.getMonth(),
                		date_picker.getDayOfMonth()
                };
                if (listener != null) {
                	listener.onConfirm(res);
                }
                me.dismiss();
            }
        });
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.dismiss();
            }
        });

        date_picker = (DatePicker) view.findViewById(R.id.dialog_datepicker);
        date_picker.init(mYear, mMonth,
        		mDay, new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                        try {
                            updateField();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

        // The spinners row inside the platform DatePicker layout
        LinearLayout llFirst = (LinearLayout) date_picker.getChildAt(0);
        LinearLayout mSpinners = (LinearLayout) llFirst.getChildAt(0);
        for (int i = 0; i < mSpinners.getChildCount(); i++) {
            NumberPicker picker = (NumberPicker) mSpinners.getChildAt(i);

            if (picker.getMaxValue() <= 12) {
                monthPicker = picker;

            } else if (picker.getMaxValue() <= 31) {
                datePicker = picker;

            } else {
                yearPicker = picker;
            }

            java.lang.reflect.Field[] pickerFields = NumberPicker.class
                    .getDeclaredFields();
            for (java.lang.reflect.Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(picker, context.getResources().getDrawable(
                                R.drawable.custom_divider));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }

            try {
                ((EditText) picker.getChildAt(1)).setTextColor(context.getResources().getColor(R.color.oasis_datepicker_text));
            } catch (Exception e) {
            }

        }

        ViewGroup.LayoutParams year_layout = yearPicker.getLayoutParams();
        year_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        yearPicker.setLayoutParams(year_layout);

        ViewGroup.LayoutParams date_layout = datePicker.getLayoutParams();
        date_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        datePicker.setLayoutParams(date_layout);

        ViewGroup.LayoutParams month_layout = monthPicker.getLayoutParams();
        month_layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        monthPicker.setLayoutParams(month_layout);
        mSpinners.removeAllViews();

        mSpinners.addView(datePicker);
        mSpinners.addView(monthPicker);
        mSpinners.addView(yearPicker);

        updateField();

        setContentView(view);
    }

    /**
     * Builds no content view, so the buttons, picker and spinners stay null; setOkOnClickListener
     * and getDate need one of the other constructors.
     */
    public CustomDatePicker(Context context, boolean cancelable,
                            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    /**
     * setDisplayedValues maps a picker value v to array index v minus the picker's minimum. So
     * month value 0 shows January, and day value 1 shows the first entry, "1".
     */
    protected void updateField() {
        if (null != monthPicker) {
            String[] vaues = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
            monthPicker.setDisplayedValues(vaues);
        }
        if (null != datePicker) {
            String[] vaues = new String[31];
            for (int i = 1; i <= 31; i++) {
                vaues[i - 1] = "" + i;
            }
            datePicker.setDisplayedValues(vaues);
        }
    }

    /**
     * Replaces Set's dismiss-only listener; the new listener must dismiss the dialog itself if it
     * should close.
     */
    public void setOkOnClickListener(View.OnClickListener onOkClick) {
        btn_set.setOnClickListener(onOkClick);
    }

    public Date getDate() {
        Date res = new Date();
        // The day is set to 1 first so that changing the month and year cannot overflow. If today
        // is 31 May and the picker shows 30 April, setting the month while the day is still 31
        // would roll the Date to 1 May.
        res.setDate(1);
        res.setYear(date_picker.getYear() - 1900);
        res.setMonth(date_picker.getMonth());
        res.setDate(date_picker.getDayOfMonth());
        return res;
    }
    
    /**
     * Callback for the year-month-day constructor; onConfirm receives {year, month from 0, day}.
     */
    public static interface IDatePickerListener {
    	public void onConfirm(int[] res);
    }
}
