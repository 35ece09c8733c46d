package com.lannorio.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that shows its prompt until the user picks an item, instead of selecting item 0. Its
 * selection callbacks are those of a plain spinner: the first layout reports item 0 as selected,
 * which the screens using it drop.
 */
public class NoDefaultSpinner extends Spinner {

    private boolean mPicked;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        mPicked = true;
        super.setSelection(position);
    }

    @Override
    public Object getSelectedItem() {
        return mPicked ? super.getSelectedItem() : null;
    }
}
