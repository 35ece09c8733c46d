/*
 * Dialog with one OK button that simply dismisses it. Only the themed constructor inflates
 * dlg_goadfree_done and wires the button; the other two constructors leave the dialog without
 * content.
 */
package com.lannorio.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lannorio.android.R;

public class AdFreeDoneDialog extends Dialog {
	private Button btn_ok;

	public AdFreeDoneDialog(Context context) {
		super(context);
	}

	public AdFreeDoneDialog(Context context, boolean cancelable,
							DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public AdFreeDoneDialog(Context context, int theme) {
		super(context, theme);
        setTitle("");
        // The window feature must be requested before setContentView, which is why the title is
        // removed ahead of setting the layout.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		LayoutInflater mInflater = getLayoutInflater();
		View root = mInflater.inflate(R.layout.dlg_goadfree_done, null);
		btn_ok = (Button) root.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(root);
	}
}
