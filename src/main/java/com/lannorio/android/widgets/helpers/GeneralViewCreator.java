/*
 * Builds a general activity row by inflating its layout and filling the message text with the
 * activity's message rendered from HTML.
 */
package com.lannorio.android.widgets.helpers;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannorio.android.R;

public class GeneralViewCreator extends BaseViewCreator {

    public GeneralViewCreator() {
    }

    @Override
    public View getView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View activityView = inflater.inflate(R.layout.activities_row_general, null);

        TextView activityMessageText = (TextView) activityView.findViewById(R.id.activity_message);
        // setActivity must be called before getView; while activity is still null this line throws
        // a NullPointerException.
        activityMessageText.setText(Html.fromHtml(activity.getMessage()));

        return activityView;
    }
}
