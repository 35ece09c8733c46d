/*
 * Shows a no-title, non-cancelable dialog with the app's connection-error message. It reuses the
 * alert_simple layout with its title and OK button hidden, so no control inside it closes the
 * dialog, and the code that shows it must call dismiss.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;

public class NetworkAlert extends Dialog {

    
    public NetworkAlert(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater()
                .inflate(R.layout.alert_simple, null);
        
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        
        TextView message = (TextView) view.findViewById(R.id.alert_message);
        message.setText(OasisApplication.getAppContext().getString(R.string.connection_error));
        Button btn_ok = (Button) view.findViewById(R.id.fb_btn_ok);
        btn_ok.setVisibility(View.GONE);
       
        // Back presses and outside touches cannot close it either.
        this.setCancelable(false);
        
        setContentView(view);
    }
}
