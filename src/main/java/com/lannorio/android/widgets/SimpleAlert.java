/*
 * Message dialog built from the alert_simple layout. The title starts hidden and appears once a
 * title is set, and OK dismisses the dialog. A second skip button is made visible only when the
 * constructor flag asks for it, and it does nothing until setOnSkipListener gives it a listener.
 * The message and button texts are changed through setters after construction.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lannorio.android.R;

public class SimpleAlert extends Dialog {

    private Button btn_ok;
    private Button btn_skip;
    private TextView message;
    private TextView title;
    private Dialog me;

    public SimpleAlert(Context context) {
        this(context, false);
    }

    /**
     * Only this constructor, and the one-argument form that calls it with false, inflate the
     * layout.
     */
    public SimpleAlert(Context context, boolean showSkipButton) {
        super(context);
        me = this;
        me.setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater()
                .inflate(R.layout.alert_simple, null);
        
        title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        
        message = (TextView) view.findViewById(R.id.alert_message);
        btn_ok = (Button) view.findViewById(R.id.fb_btn_ok);
        // No setter here replaces this listener, so OK only dismisses and only its label can
        // change; work after OK belongs in setOnDismissListener.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.dismiss();
            }
        });
        btn_skip = (Button) view.findViewById(R.id.fb_btn_skip);
        setContentView(view);
        if (showSkipButton) {
            btn_skip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No layout is inflated here, so every view field stays null and the setters need the other
     * constructors.
     */
    public SimpleAlert(Context context, int theme) {
        super(context, theme);
    }

    public SimpleAlert(Context context, boolean cancelable,
                       OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public String getMessage() {
        return message.getText().toString();
    }

    public void setMessage(String content) {
        message.setText(content);
    }
    
    public void setMessage(int content) {
        message.setText(content);
    }

    public void setButtonText(String content) {
        btn_ok.setText(content);
    }
    
    public void setButtonText(int content) {
        btn_ok.setText(content);
    }
    
    public void setSkipButtonText(int content) {
    	btn_skip.setText(content);
    }

    
    /**
     * Either overload makes the title visible again before setting its text.
     */
    public void setTitle(String content) {
    	title.setVisibility(View.VISIBLE);
        title.setText(content);
    }
    
    @Override
    public void setTitle(int content) {
    	title.setVisibility(View.VISIBLE);
        title.setText(content);
    }
    
	public void setOnSkipListener(View.OnClickListener onSkipListener) {
		btn_skip.setOnClickListener(onSkipListener);
	}

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }
}
