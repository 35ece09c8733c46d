package com.lannorio.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that shows its prompt until the user picks an item, instead of selecting item 0. Its
 * selection callbacks are those of a plain spinner: the first layout reports item 0 as selected,
 * which the screens using it drop. Picking the item already selected, which a plain spinner does not
 * report, is reported here, so that item 0 can be picked too.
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
        if (isLaidOut() && position == getSelectedItemPosition() && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
        super.setSelection(position);
    }

    @Override
    public Object getSelectedItem() {
        return mPicked ? super.getSelectedItem() : null;
    }
}
