/*
 * Dialog for choosing an age range between 18 and 99 with two NumberPickers. Each constructor
 * inflates the same layout, labels both pickers 18 to 99, and links them so that moving one past
 * the other pushes the other along. The five-argument constructor's Set button reports the range
 * to an IActions listener, invokes a supplied Method on the context, then dismisses. The init()
 * path only calls the listener, which set() installs together with the starting values. Reflection
 * also replaces the pickers' private selection divider drawable.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.lannorio.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AgeDialogue extends Dialog {

	private Button btn_set, btn_cancel;
	/**
	 * Points to this dialog, for use by the anonymous click handlers.
	 */
	private Dialog me;
	NumberPicker minPicker = null;
	NumberPicker maxPicker = null;
	/**
	 * Null until set() is called; both Set handlers check it before use.
	 */
	IActions mListener;
	
	public AgeDialogue(Context context) {
		super(context);
		init();
	}

	public AgeDialogue(Context context, int theme, int min, int max, final Method methodRemote) {
		super(context, theme);
		me = this;
		me.setTitle("");
		final Context con = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
	    View view = inflater.inflate(R.layout.custom_age_between, null);
		btn_set = (Button) view.findViewById(R.id.btn_set);
		btn_set.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The array has three slots and the last stays null, so methodRemote must take
				// three parameters, the first two accepting the Integer values. It is invoked on
				// the constructor's context.
				Object[] params = new Object[3];
				params[0] = minPicker.getValue();
				params[1] = maxPicker.getValue();
				if( mListener != null ) mListener.setResult(minPicker.getValue(), maxPicker.getValue());
				try {
					// Reflection failures are only printed; the dialog still dismisses.
					if( methodRemote != null ) methodRemote.invoke(con, params);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				me.dismiss();
			}
			
		});
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg) {
				me.dismiss();
			}
			
		});
		// 82 labels "18" to "99", one for each value from 18 to 99 (99 - 18 + 1 = 82), as
		// setDisplayedValues needs.
		String[] values = new String[82];
        for(int i=0; i<values.length; i++){
            values[i]=Integer.toString(i+18);
        }
        minPicker= (NumberPicker) view.findViewById(R.id.minPicker);
		maxPicker= (NumberPicker) view.findViewById(R.id.maxPicker);
        minPicker.setMinValue(18);
        minPicker.setMaxValue(99);
		maxPicker.setMinValue(18);
		maxPicker.setMaxValue(99);
        minPicker.setWrapSelectorWheel(true);
		maxPicker.setWrapSelectorWheel(true);
        minPicker.setDisplayedValues(values);
		maxPicker.setDisplayedValues(values);
		// Set after the range and labels, so min and max are read as ages between 18 and 99.
		minPicker.setValue(min);
		maxPicker.setValue(max);
		minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Example: moving min to 50 while max is 40 sets max to 60. Moving min to 95 sets
				// max to min(105, 99) = 99.
				if( newVal > maxPicker.getValue() ){
					maxPicker.setValue(Math.min(newVal+10, 99));
				}
			}
			
		});
		maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if( newVal < minPicker.getValue() ){
					// Example: moving max to 30 while min is 35 sets min to 20. Moving max to 20
					// while min is 25 gives max(10, 18) = 18.
					minPicker.setValue(Math.max(newVal-10, minPicker.getMinValue()));
				}
			}
			
		});
		// Looks up NumberPicker's private field by name. If no field has that name, the loop ends
		// and the default divider stays.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields(); 
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(minPicker, context.getResources().getDrawable(R.drawable.custom_divider));
					pf.set(maxPicker, context.getResources().getDrawable(R.drawable.custom_divider));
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
		// Treats child 1 of each picker as its EditText. Any failure, including a wrong cast, is
		// ignored and the text colour is left as it was.
		try{
			((EditText)minPicker.getChildAt(1)).setTextColor(context.getResources().getColor(R.color.oasis_datepicker_text));
			((EditText)maxPicker.getChildAt(1)).setTextColor(context.getResources().getColor(R.color.oasis_datepicker_text));
		} catch(Exception e) {
			
		}
	    setContentView(view);
	}

	public AgeDialogue(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}
	
	private void init(){
		me = this;
		me.setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
	    View view = inflater.inflate(R.layout.custom_age_between, null);
		btn_set = (Button) view.findViewById(R.id.btn_set);
		btn_set.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Unlike the five-argument constructor, this Set handler does not dismiss the
				// dialog; setOkOnClickListener can replace it.
				if( mListener != null ) mListener.setResult(minPicker.getValue(), maxPicker.getValue());
			}
			
		});
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg) {
				me.dismiss();
			}
			
		});
		String[] values = new String[82];
        for(int i=0; i<values.length; i++){
            values[i]=Integer.toString(i+18);
        }
        minPicker= (NumberPicker) view.findViewById(R.id.minPicker);
		maxPicker= (NumberPicker) view.findViewById(R.id.maxPicker);
        minPicker.setMinValue(18);
        minPicker.setMaxValue(99);
		maxPicker.setMinValue(18);
		maxPicker.setMaxValue(99);
        minPicker.setWrapSelectorWheel(true);
		maxPicker.setWrapSelectorWheel(true);
        minPicker.setDisplayedValues(values);
		maxPicker.setDisplayedValues(values);
		minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if( newVal > maxPicker.getValue() ){
					maxPicker.setValue(Math.min(newVal+10, 99));
				}
			}
			
		});
		maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if( newVal < minPicker.getValue() ){
					minPicker.setValue(Math.max(newVal-10, minPicker.getMinValue()));
				}
			}
			
		});
		Field[] pickerFields = NumberPicker.class.getDeclaredFields(); 
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(minPicker, this.getContext().getResources().getDrawable(R.drawable.custom_divider));
					pf.set(maxPicker, this.getContext().getResources().getDrawable(R.drawable.custom_divider));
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
		try{
			((EditText)minPicker.getChildAt(1)).setTextColor(this.getContext().getResources().getColor(R.color.oasis_datepicker_text));
			((EditText)maxPicker.getChildAt(1)).setTextColor(this.getContext().getResources().getColor(R.color.oasis_datepicker_text));
		} catch(Exception e) {
			
		}
	    setContentView(view);
	}
	
	/**
	 * Call after construction, before the user presses Set. The listener takes effect here.
	 */
	public void set(int min, int max, IActions listener){
		minPicker.setValue(min);
		maxPicker.setValue(max);
		mListener = listener;
	}
	
	public int getMinValue(){
		return minPicker.getValue();
	}
	
	public int getMaxValue(){
		return maxPicker.getValue();
	}
	
	public interface IActions{
		public void setResult(int min, int max);
	}

	/**
	 * Replaces the Set handler entirely, so the listener call and any dismiss in the built-in
	 * handler no longer run.
	 */
	public void setOkOnClickListener( View.OnClickListener listener )
	{
		btn_set.setOnClickListener( listener );
	}
}
