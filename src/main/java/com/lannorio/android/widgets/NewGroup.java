/*
 * Dialog that asks for a group name. Cancel dismisses it, while Save does nothing until
 * setOnSaveListener attaches a listener; that listener must read getGroupName and dismiss the
 * dialog itself if it should close.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lannorio.android.R;

public class NewGroup extends Dialog {

    private Button btn_ok;
    private Button btn_cancel;
    private EditText name;

    public NewGroup(Context context) {
        super(context);
        setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater()
                .inflate(R.layout.alert_new_group, null);

        name = (EditText) view.findViewById(R.id.alert_message);
        // Focus goes to the name field so typing can start at once.
        name.requestFocus();

        btn_ok = (Button) view.findViewById(R.id.save);

        btn_cancel = (Button) view.findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewGroup.this.dismiss();
            }
        });

        setContentView(view);
    }

    public String getGroupName() {
        // Leading and trailing spaces are dropped, so "  Team " gives "Team" and a blank entry
        // gives an empty string.
        return name.getText().toString().trim();
    }

    public void setOnSaveListener(View.OnClickListener onOkClickListener) {
        btn_ok.setOnClickListener(onOkClickListener);
    }
}
