/*
 * Shows a title-less dialog with a title and a list of strings. Taps go straight to the caller's
 * listener, which receives the position and decides what happens. setSelectedItem marks one
 * position for a light gray highlight, which is applied as rows are bound.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.R;

public class SingleSelectionList extends Dialog {
    private TextView title;
    private ListView list;
    /**
     * -1 means no highlighted row; any negative value behaves the same way.
     */
    private int selection = -1;

    public SingleSelectionList(Context context, String titleStr, String[] strArr,
            AdapterView.OnItemClickListener l) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = this.getLayoutInflater();
        View v = li.inflate(R.layout.single_list_selection, null);
        title = (TextView) v.findViewById(R.id.title);
        title.setText(titleStr);
        list = (ListView) v.findViewById(R.id.fillme);
        // Items are addressed only by position: getItemId returns the position, so the listener's
        // id equals pos.
        list.setAdapter(new TextAdapter(context, strArr));
        list.setOnItemClickListener(l);
        setContentView(v);
    }

    private class TextAdapter extends BaseAdapter {
        private String[] mItems;
        private LayoutInflater mInflater;

        public TextAdapter(Context context, String[] items) {
            mItems = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.row_single_selection_list, parent, false);
                // The row's text view is cached in the tag under the R.id.text key, so recycled
                // rows skip the lookup.
                v.setTag(R.id.text, v.findViewById(R.id.text));
            }
            TextView text = (TextView) v.getTag(R.id.text);
            // Both backgrounds are set explicitly, because a recycled row keeps the previous row's
            // colour.
            if (selection >= 0 && position == selection)
                text.setBackgroundResource(R.color.oasis_light_gray);
            else
                text.setBackgroundResource(R.color.oasis_white);
            text.setText((String) getItem(position));
            return v;
        }
    }

    /**
     * Affects only rows drawn afterwards; this call does not redraw the list.
     */
    public void setSelectedItem(int position) {
        selection = position;
    }
}
