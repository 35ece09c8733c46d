/*
 * Shows a title-less dialog that lists the options of one form row and records the user's choice
 * in a shared parameter map, under the row's parameter name. Options come from a lookup dictionary
 * named by the row, or else from the row's own key and text lists. When there is no key list, each
 * option's position, as a string, serves as its key. In single mode a tap stores the key, writes
 * the option text to the output view and closes the dialog. In multiple mode taps toggle keys in a
 * list that the map itself holds, and the OK and Clear buttons finish or reset that list.
 */
package com.lannorio.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.adapters.DetailItemOne;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMultipleSelectionList extends Dialog implements AdapterView.OnItemClickListener {
    private TextView title;
    private ListView listView;
    private Button btn_ok, btn_clear;
    /**
     * Keys chosen in multiple mode; when non-null this is the same list object stored in mParams,
     * so adding or removing keys here changes the map directly.
     */
    private List<String> selectedKeys;
    /**
     * Key chosen in single mode; getView compares it with each row's key to decide which row to
     * highlight.
     */
    private String selectedKey;
    private String mDictName = null;
    private String mParamName;
    /**
     * Display text of the entry whose key matched the initial single selection; stays null if
     * nothing matched.
     */
    private String orgValue;
    private boolean mIsMultiple;
    /**
     * Parallel to mEntries by index; null means positions act as keys, e.g. the third entry has
     * key "2".
     */
    private List<String> mKeys;
    private List<String> mEntries;
    private DetailItemOne mOneRow;
    private Dialog me;
    private Map<String, Object> mParams;
    private TextView mOutput;
    private LayoutInflater mLayoutInflater;


    private class SingleMultipleSelectionListAdapter extends
           ArrayAdapter<String> {

        private Context mContext;


        /**
         * Hands mEntries to the base adapter, so the outer constructor must fill that list before
         * it creates the adapter.
         */
        public SingleMultipleSelectionListAdapter(Context context, int resource) {
            super(context, resource, mEntries);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            View v = convertView;
            String key;
            if (mKeys == null)
                key = String.valueOf(position);
            else
                key = mKeys.get(position);
            ViewHolder viewHolder;
            // A row is inflated only when no recycled one is offered; its ViewHolder goes into the
            // tag for reuse and for onItemClick.
            if (convertView == null) {
                v = mLayoutInflater.inflate(R.layout.item_search_checkbox, parent,
                        false);
                viewHolder = new ViewHolder((TextView) v.findViewById(R.id.textView), (CheckBox) v.findViewById(R.id.checkbox));
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            viewHolder.text.setText(mEntries.get(position));
            // Each branch sets the checked state or background explicitly, because a recycled row
            // keeps whatever the previous position left on it.
            if (mIsMultiple) {
                viewHolder.box.setVisibility(View.VISIBLE);
                if (selectedKeys != null && selectedKeys.contains(key)) {
                    viewHolder.box.setChecked(true);
                } else {
                    viewHolder.box.setChecked(false);
                }
            } else {
                // single
                viewHolder.box.setVisibility(View.GONE);
                // In single mode the background colour is the only cue for the selected row.
                if (selectedKey != null && selectedKey.equals(key)) {
                    v.setBackgroundResource(R.color.oasis_title_gray);
                } else {
                    v.setBackgroundResource(R.color.oasis_white);
                }
            }
            return v;
        }
    }

    private static class ViewHolder {
        public final TextView text;
        public final CheckBox box;

        public ViewHolder(TextView t, CheckBox b) {
            this.text = t;
            this.box = b;
        }
    }

    /**
     * Reads the current selection from dest (or from the row's value in single mode), builds the
     * option lists, then inflates the layout; the adapter and the orgValue match both need the
     * lists, so they are built first. dest and output are kept and written later, on taps and
     * button presses.
     */
    public SingleMultipleSelectionList(final Context context, DetailItemOne oneRow, Map<String, Object> dest,
            TextView output) {
        super(context);
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        me = this;
        me.setTitle("");
        // Must come before setContentView, since an Android window accepts feature requests only
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = this.getLayoutInflater();
        mParamName = oneRow.mParameter_name;
        mParams = dest;
        mIsMultiple = oneRow.isMultipleSelection;
        mOutput = output;
        mOneRow = oneRow;

        if (mParams.containsKey(mParamName)) {
            if (mIsMultiple) {
                // Takes the stored list itself rather than a copy, so later toggles change the
                // value held in dest.
                selectedKeys = (ArrayList<String>) mParams.get(mParamName);
            } else {
                // A non-list value is read through toString, so a stored number such as 3 becomes
                // the key "3".
                selectedKey =  mParams.get(mParamName).toString();
            }
        } else if (oneRow.mValue != null && !mIsMultiple) {
            selectedKey = oneRow.mValue;
        }

        mDictName = oneRow.dictName;
        if (mDictName != null) {
            String notSpecifiedSpokenLanguage = context.getString(R.string.not_specified);
            JSONArray array = LookupHelper.getInstance()
                    .getArray(oneRow.dictName);
            mEntries = new ArrayList<>(array.length());
            mKeys = new ArrayList<>(array.length());
            // For the "secondLanguages" parameter an extra first option is added, with an empty
            // key and the not-specified text.
            if (mParamName.equals("secondLanguages")) {
                mKeys.add("");
                mEntries.add(notSpecifiedSpokenLanguage);
            }
            // Each dictionary item gives its key from "id" and its label from the first element of
            // "parts".
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String key = obj.getString("id");
                    JSONArray parts = obj.getJSONArray("parts");
                    String value = parts.getString(0);
                    if (mIsMultiple) {
                        if (!value
                                .equals(notSpecifiedSpokenLanguage)) { // for multiple, remove 'not specified'
                            mKeys.add(key);
                            mEntries.add(value);
                        }
                    } else {
                        mKeys.add(key);
                        mEntries.add(value);
                    }
                }
            } catch (JSONException e) {
                // A malformed item ends the loop, and the entries parsed before it stay in the
                // lists.
                e.printStackTrace();
            }
        } else {
            // The row's own lists are used as they are; mKeys may be null here.
            mKeys = oneRow.mKeys;
            mEntries = oneRow.mList;
        }

        // The loop condition also checks selectedKey, so nothing runs in multiple mode or when
        // there is no selection.
        for (int i = 0; selectedKey != null && i < mEntries.size(); i++) {
            String k = mKeys == null ? String.valueOf(i) : mKeys.get(i);
            if (selectedKey.equals(k)) {
                orgValue = mEntries.get(i);
                break;
            }
        }

        View v = li.inflate(R.layout.single_multiple_list_selection, null);
        title = (TextView) v.findViewById(R.id.title);
        title.setText(oneRow.mLabel);
        listView = (ListView) v.findViewById(R.id.fillme);
        final SingleMultipleSelectionListAdapter adapter = new SingleMultipleSelectionListAdapter(context, R.layout.item_search_checkbox);
        listView.setAdapter(adapter);
        // Shows at most 5 rows in multiple mode or 6 in single mode, each the dp2Pixel value for
        // 43; e.g. 10 options in multiple mode give 5 rows' height, 2 options give 2.
        listView.getLayoutParams().height =
                Math.min((mIsMultiple ? 5 : 6), adapter.getCount()) * (int) GenericHelper.dp2Pixel(43);
        listView.setOnItemClickListener(this);
        btn_ok = (Button) v.findViewById(R.id.ok);
        btn_clear = (Button) v.findViewById(R.id.clear);
        if (mIsMultiple) {
            btn_ok.setVisibility(View.VISIBLE);
            btn_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No keys shows the not-specified text; otherwise the count replaces
                    // [NumberSelected] in the template, e.g. 3 keys put "3" there.
                    if (selectedKeys == null || selectedKeys.size() <= 0) {
                        mOutput.setText(context.getString(R.string.not_specified));
                    } else {
                        String output =
                                context.getString(R.string.search_multiple_selected);
                        mOutput.setText(output.replace("[NumberSelected]",
                                String.valueOf(selectedKeys.size())));
                    }
                    me.dismiss();
                }
            });

            btn_clear.setVisibility(View.VISIBLE);
            btn_clear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedKeys != null) {
                        selectedKeys.clear();
                        // a new list is created and stored on the next selection
                        selectedKeys = null;
                    }
                    // Dropping the entry from dest, together with the list, leaves the parameter
                    // unset until the next checked item creates and stores a new list.
                    mParams.remove(mParamName);
                    // Redraws the rows so that every checkbox reads unchecked.
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            btn_ok.setVisibility(View.GONE);
            btn_clear.setVisibility(View.GONE);
        }
        setContentView(v);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // The tag is the ViewHolder set in getView; a row without one ignores the tap.
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null)
            return;
        String key;
        if (mKeys == null)
            key = String.valueOf(pos);
        else
            key = mKeys.get(pos);
        if (mIsMultiple) {
            // The checkbox is flipped by hand here, and its new state then decides whether the key
            // is added or removed.
            vh.box.setChecked(vh.box.isChecked() ? false : true);
            if (vh.box.isChecked()) {
                // The list is created lazily and put into dest at once, so dest gains the
                // parameter only when something is checked.
                if (selectedKeys == null) {
                    selectedKeys = new ArrayList<String>();
                    mParams.put(mParamName, selectedKeys);
                }
                selectedKeys.add(key);
            } else {
                // Removes only the first copy of the key.
                selectedKeys.remove(key);
            }
        } else {
            // Compares display text rather than keys, ignoring case; equalsIgnoreCase is false for
            // a null orgValue, so with no initial match any pick marks the row changed.
            String t = vh.text.getText().toString();
            mOutput.setText(t);
            // orgValue holds the text of the entry selected when the dialog opened, so choosing
            // it again leaves hasChanged as it was.
            if (!t.equalsIgnoreCase(orgValue)) {
                mOneRow.hasChanged = true;
            }
            // Stores the key, not the text, in both dest and the row, so the next opening
            // preselects it.
            mParams.put(mParamName, key);
            mOneRow.mValue = key;
            this.dismiss();
        }
    }
}
