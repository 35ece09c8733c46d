/*
 * Shows a title-less dialog, inflated from a layout, with a yes control and a no button. It
 * attaches no click behaviour of its own; callers supply both actions through the two setters.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lannorio.android.R;

public class TransgenderDialogue extends Dialog{
   private Button btn_no;
   /**
    * Held as a plain View, so the yes control may be any view type in the layout.
    */
   private View btn_yes;
   private Dialog me;

   public TransgenderDialogue(Context context) {
        super(context);
        me = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li =this.getLayoutInflater();
        View v = li.inflate(R.layout.transgender_dialog, null);
        btn_yes = v.findViewById(R.id.listbtn);
        btn_no = (Button) v.findViewById(R.id.nobtn);
        setContentView(v);
    }
   
   public void setOnYesListener(View.OnClickListener l) {
       btn_yes.setOnClickListener(l);
   }
   
   public void setOnNoListener(View.OnClickListener l) {
       btn_no.setOnClickListener(l);
   }
   
}
