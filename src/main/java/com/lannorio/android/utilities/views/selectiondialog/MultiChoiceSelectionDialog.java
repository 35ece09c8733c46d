/*
 * Shows a titleless list of labels with checkboxes so the user can pick any number of keys, plus
 * OK and Clear buttons. set copies the caller's initial keys into mSelection, installs a new
 * adapter over parallel key and label lists, and binds OK to hand that set to the listener. The
 * checkboxes, Clear and OK all share mSelection. Each toggle adds or removes its row's key, Clear
 * empties the set and redraws, and every row draws its check state from the set. OK does not
 * dismiss the dialog, while a tap on the root view calls onBackPressed.
 */
package com.lannorio.android.utilities.views.selectiondialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiChoiceSelectionDialog extends Dialog {

    private IActions mListener;
    /**
     * Holds keys, not display labels. The same set object is reused across set calls and is the
     * one handed to the listener on OK.
     */
    private Set<String> mSelection=new HashSet<>();
    private SelectionAdapter mAdapter;

    private ListView mLstSelection;
    private TextView mTxtHeader;
    private Button mBtnOK;
    private Button mBtnClear;

    public MultiChoiceSelectionDialog(Context context){
        super(context);
        init();
    }
    public MultiChoiceSelectionDialog(Context context, int themeResId){
        super(context, themeResId);
        init();
    }
    @SuppressWarnings("unused")
    protected MultiChoiceSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
        init();
    }

    private void init(){
        setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow()!=null)getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View viewContent=LayoutInflater.from(getContext()).inflate(R.layout.single_multiple_list_selection,null,false);

        mLstSelection=(ListView) viewContent.findViewById(R.id.fillme);
        mTxtHeader =(TextView) viewContent.findViewById(R.id.title);
        mBtnOK =(Button) viewContent.findViewById(R.id.ok);
        mBtnClear =(Button) viewContent.findViewById(R.id.clear);

        mBtnClear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Refreshing the adapter is what unchecks the visible boxes, since getView
                        // reads their state from mSelection.
                        mSelection.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                });
        viewContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
        setContentView(viewContent);
    }

    /**
     * keys and choices must be the same length, because a row position indexes both lists.
     * selections must be non-null for addAll. Each call replaces the adapter and rebinds OK.
     */
    public void set(final List<String> keys, final List<String> choices, Set<String> selections, String header, IActions listener ){
        mListener=listener;
        mSelection.clear();
        mSelection.addAll(selections);
        mTxtHeader.setText(header);
        mAdapter =new SelectionAdapter(getContext(), R.layout.item_search_checkbox, keys, choices);
        mLstSelection.setAdapter(mAdapter);
        mBtnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The live mSelection is passed, not a copy, so later checkbox changes or
                        // another set call alter the object the listener received.
                        mListener.setResult(mSelection);
                    }
                });
    }

    ////////////////////////////////////Adapter
    private static class Holder {
        TextView mTxtRow;
        CheckBox mCheckBox;
    }

    /**
     * Shows labels from the choices list through ArrayAdapter and looks up each row's key at the
     * same position in mKeys.
     */
    private class SelectionAdapter extends ArrayAdapter<String> {

        List<String> mKeys;
        SelectionAdapter(Context context, int textViewResourceId, List<String> keys, List<String> objects) {
            super(context, textViewResourceId, objects);
            mKeys=keys;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent){
            final Holder holder;
            // A recycled row keeps its Holder in the view tag, so the view lookups run only for
            // newly inflated rows.
            if (convertView==null){
                convertView= LayoutInflater.from(getContext()).inflate(R.layout.item_search_checkbox,parent,false);
                holder= new Holder();
                holder.mTxtRow = (TextView) convertView.findViewById(R.id.textView);
                holder.mCheckBox =(CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder=(Holder) convertView.getTag();
            }
            String text=getItem(position);
            holder.mTxtRow.setText(text);
            holder.mCheckBox.setClickable(true);
            // The listener is replaced before setChecked runs. Otherwise a recycled box still
            // carrying the previous row's listener would add or remove that row's key when its
            // state flips. With the new listener in place, setChecked fires it only with a value
            // that matches current membership, so the set stays unchanged.
            holder.mCheckBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)mSelection.add(mKeys.get(position)); else mSelection.remove(mKeys.get(position));
                        }
                    });

            holder.mCheckBox.setChecked(mSelection.contains(mKeys.get(position)));
            return convertView;
        }
    }

    /////////////////////////////////////////////////Callback
    public interface IActions{
        void setResult(Set<String> selection);
    }
}
