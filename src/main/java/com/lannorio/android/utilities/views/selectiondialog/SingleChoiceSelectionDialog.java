/*
 * Shows a titleless list of labels in which one label can be highlighted, and a row tap reports
 * that row's key and label. set stores the listener and the highlighted text, builds an adapter
 * over the label list, and binds item clicks to index both lists at the tapped position. The
 * adapter reads mSelectedText from the dialog on every row draw, which is how updateSelectedText
 * moves the highlight after a refresh. Tapping a row does not dismiss the dialog, while tapping
 * the root view calls onBackPressed.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.R;

import java.util.List;

public class SingleChoiceSelectionDialog extends Dialog {

    private IActions mListener;
    /**
     * Label (not key) that is drawn highlighted; null highlights nothing.
     */
    private String mSelectedText;
    private SelectionAdapter mAdapter;
    private ListView mLstSelection;
    private TextView mTxtHeader;

    public SingleChoiceSelectionDialog(Context context){
        super(context);
        init();
    }

    public SingleChoiceSelectionDialog(Context context, int themeResId){
        super(context, themeResId);
        init();
    }

    @SuppressWarnings("unused")
    protected SingleChoiceSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
        init();
    }

    private void init(){
        setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow()!=null)getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View viewContent=LayoutInflater.from(getContext()).inflate(R.layout.dialog_selection_list,null,false);
        mLstSelection=(ListView)viewContent.findViewById(R.id.lst_selections);
        mTxtHeader =(TextView)viewContent.findViewById(R.id.tv_selection_header);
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
     * keys and selections are parallel lists: a tap on row n reports keys.get(n) and
     * selections.get(n), so keys must be at least as long as selections.
     */
    public void set(final List<String> keys, final List<String> selections, String header, String selectedText, IActions listener ){
        mListener=listener;
        mSelectedText=selectedText;
        mTxtHeader.setText(header);
        mAdapter =new SelectionAdapter(getContext(), R.layout.adapter_view_selection_item, selections,mSelectedText);
        mLstSelection.setAdapter(mAdapter);
        mLstSelection.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mListener != null) mListener.setResult(keys.get(position), selections.get(position));
                    }
                });
    }

    /**
     * Before set there is no adapter to refresh, and a later set call overwrites this text with
     * its own selectedText argument.
     */
    public void updateSelectedText(String text){
        mSelectedText=text;
        if (mAdapter !=null) mAdapter.notifyDataSetChanged();
    }

    ////////////////////////////////////Adapter
    private static class Holder {
        TextView mTxtRow;
    }

    private class SelectionAdapter extends ArrayAdapter<String> {

        SelectionAdapter(Context context, int textViewResourceId, List<String> objects, String selectedText) {
            super(context, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent){
            final Holder holder;
            if (convertView==null){
                convertView= LayoutInflater.from(getContext()).inflate(R.layout.adapter_view_selection_item,parent,false);
                holder= new Holder();
                holder.mTxtRow = (TextView) convertView.findViewById(R.id.tv_selection_row);
                convertView.setTag(holder);
            } else {
                holder=(Holder) convertView.getTag();
            }
            String text=getItem(position);
            holder.mTxtRow.setText(getItem(position));
            // Rows are matched by label with equals, so every row whose label equals mSelectedText
            // turns gray. Example: labels [A, B, A] with selected text "A" gray rows 0 and 2 and
            // leave row 1 white.
            holder.mTxtRow.setBackgroundResource(mSelectedText !=null && mSelectedText.equals(text)? R.color.oasis_title_gray: R.color.oasis_white);
            return convertView;
        }
    }

    /////////////////////////////////////////////////Callback
    public interface IActions{
        void setResult(String key, String selection);
    }
}
