/*
 * Lets the user pick a from-to time range with one hour picker and one minute picker shared by
 * both ends. isFrom decides which stored pair the pickers edit. The From and To buttons set it,
 * load that pair into the pickers and mark the active button bold with a drawable under it. The
 * Set button first moves from From to To and closes the dialog on the second press. Callers read
 * the four values through getTimes, or replace this flow with setOkOnClickListener.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TimeDialogue extends Dialog{
   NumberPicker hour,minute;
   private Button btnfrom,btnto,btn_set,btn_cancel;
   private int fromhour,fromminute,tohour,tominute;
   /**
    * True while the pickers edit the from time; the value-change listeners read it to choose which
    * pair to update.
    */
   public boolean isFrom = true;
   private Dialog me;
/**
 * Builds no view, so btnto and btn_set stay null; gotoTotime and setOkOnClickListener need the
 * theme constructor.
 */
public TimeDialogue(Context context) {
    super(context);
}
public TimeDialogue(Context context,int theme,int fromhour, int fromminute,int tohour, int tominute,final Method callback) {
    super(context,theme);
    this.fromhour = fromhour;
    this.fromminute = fromminute;
    this.tohour = tohour;
    this.tominute = tominute;
    me = this;
    me.setTitle("");
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater li =this.getLayoutInflater();
    View v = li.inflate(R.layout.custom_time_between, null);
    btnfrom = (Button)v.findViewById(R.id.from);
    
    // hour, minute and btnto are assigned further down; the listener reads them only when clicked,
    // after construction has finished.
    btnfrom.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            isFrom = true;
            hour.setValue(TimeDialogue.this.fromhour);
            minute.setValue(TimeDialogue.this.fromminute);
            btnfrom.setTypeface(Typeface.DEFAULT_BOLD);
            // Puts a drawable under the active button's text and clears the other button's
            // drawables.
            btnfrom.setCompoundDrawablesWithIntrinsicBounds(null, null, null, OasisApplication.getAppContext().getResources().getDrawable(R.drawable.button_for_timepicker));;
            btnto.setTypeface(Typeface.DEFAULT);
            btnto.setCompoundDrawables(null, null, null, null);;
            
        }
    });
    btnto = (Button)v.findViewById(R.id.to);
    btnto.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            isFrom = false;
            hour.setValue(TimeDialogue.this.tohour);
            minute.setValue(TimeDialogue.this.tominute);
            btnto.setTypeface(Typeface.DEFAULT_BOLD);
            btnto.setCompoundDrawablesWithIntrinsicBounds(null, null, null, OasisApplication.getAppContext().getResources().getDrawable(R.drawable.button_for_timepicker));;
            btnfrom.setTypeface(Typeface.DEFAULT);
            btnfrom.setCompoundDrawables(null, null, null, null);;
        }
    });
    btn_set =(Button)v.findViewById(R.id.btn_set);
    btn_set.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(isFrom){ //remember isFrom indicate setting 'from', set the value, go to 'to'
                // performClick runs the To listener, which sets isFrom to false and loads the to
                // pair into the pickers.
                btnto.performClick();
                
            }else{
                // from and to both set, dismiss dialog
                me.dismiss();
            }
        }
        
    });
    btn_cancel =(Button)v.findViewById(R.id.btn_cancel);
    btn_cancel.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            
            me.dismiss();
        }
        
    });
    hour = (NumberPicker) v.findViewById(R.id.hour);
    minute = (NumberPicker) v.findViewById(R.id.minute);
    
    hour.setMinValue(0);
    hour.setMaxValue(23);
    minute.setMinValue(0);
    minute.setMaxValue(59);
    // Pads to two digits, so 7 shows as "07".
    hour.setFormatter(new NumberPicker.Formatter() {
        
        @Override
        public String format(int value) {
             return String.format("%02d", value);
        }
    }); minute.setFormatter(new NumberPicker.Formatter() {
    
    @Override
    public String format(int value) {
         return String.format("%02d", value);
    }
});
    // wrap both pickers
    hour.setWrapSelectorWheel(true);
    minute.setWrapSelectorWheel(true);
    // The pickers open on the from time, matching isFrom's initial value of true.
    hour.setValue(this.fromhour);
    minute.setValue(this.fromminute);
    // Each change is stored at once into the pair that isFrom selects, so getTimes reflects the
    // pickers without a confirm step.
    hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
        
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if(isFrom){
                TimeDialogue.this.fromhour = newVal;
            }else{
                TimeDialogue.this.tohour = newVal;
            }
        }
    });
    minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
        
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if(isFrom){
                TimeDialogue.this.fromminute = newVal;
            }else{
                TimeDialogue.this.tominute = newVal;
            }
        }
    });
    // replace the pickers' selection divider through reflection
    final Field[] NumberPickerfields = NumberPicker.class.getDeclaredFields();
    // Looks the field up by name; if NumberPicker has no such field, the loop matches nothing and
    // the default divider stays.
    for (Field datePickerField : NumberPickerfields) {
        if (datePickerField.getName().equals("mSelectionDivider")) {
            datePickerField.setAccessible(true);
            try {
                datePickerField.set(hour, context.getResources().getDrawable(
                        R.drawable.custom_divider));
                datePickerField.set(minute, context.getResources().getDrawable(
                        R.drawable.custom_divider));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Stops after the first matching field; an exception while setting it is printed and
            // the dialog still builds.
            break;
        }
    }
    // recolor the pickers' input text
    try{
        // Treats the picker's second child as its text field; if it is not, the cast throws, the
        // empty catch absorbs it and the default colour stays.
        EditText etd = (EditText)hour.getChildAt(1);
        etd.setTextColor(context.getResources().getColor(R.color.oasis_datepicker_text));
        EditText etm = (EditText)minute.getChildAt(1);
        etm.setTextColor(context.getResources().getColor(R.color.oasis_datepicker_text));
    }catch(Exception e){
        
    }
    setContentView(v);
}

public TimeDialogue(Context context, boolean cancelable,
        DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
}

/**
 * Switches the pickers to editing the to time, the same as pressing To.
 */
public void gotoTotime() {
    btnto.performClick();
}

/**
 * The order is from hour, from minute, to hour, to minute, each as last set; e.g. 9:30 to 17:05
 * gives [9, 30, 17, 5].
 */
public int[] getTimes() {
    int[] times = new int[4];
    times[0] = this.fromhour;
    times[1] = this.fromminute;
    times[2] = this.tohour;
    times[3] = this.tominute;
    return times;
}

/**
 * Replaces the default Set behaviour, so the From-then-To stepping stops unless the new listener
 * does it itself.
 */
public void setOkOnClickListener(View.OnClickListener l) {
    btn_set.setOnClickListener(l);
}

}
