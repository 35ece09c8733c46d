/*
 * Editor for profile interests, split into predefined checkboxes from the layout and a user-built
 * list of custom entries. setup checks every box whose label is among the profile's interests; any
 * interest strings left over become custom entries. Toggling a box, adding an entry or removing
 * one all set a single change flag. getParam flattens checked labels first, then custom entries,
 * into numbered keys "interest1", "interest2" and so on. The adapter is built on mCustomInterests
 * itself, so list edits appear once notifyDataSetChanged runs.
 */
package com.lannorio.android.updateprofile.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditInterestsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout mLayoutPreDefinedInterests;
    private LinearListView mLstCostomInterests;
    private EditText mTxtCustomInterest;
    private ImageButton mBtnAddInterest;

    /**
     * One shared list is used by the add button, the row remove buttons and getParam. It is never
     * reassigned, so the adapter's backing list stays the same object.
     */
    private List<String> mCustomInterests;
    private InterestAdapter mAdapter;
    /**
     * Cleared only by setup; once set it stays true even if the user undoes the edit.
     */
    private boolean mHasChanged;

    public EditInterestsView(Context context) {
        super(context);
        init();
    }

    public EditInterestsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditInterestsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mCustomInterests = new ArrayList<>();
        mHasChanged = false;
        LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_interest, this, true);
        mLayoutPreDefinedInterests = (LinearLayout) findViewById(R.id.layout_interests);
        mLstCostomInterests = (LinearListView) findViewById(R.id.lst_custom_interests);
        mTxtCustomInterest = (EditText) findViewById(R.id.et_custom_interest_edit);
        mBtnAddInterest = (ImageButton) findViewById(R.id.ib_add);
        mBtnAddInterest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String interest = mTxtCustomInterest.getText().toString();
                // Ignores empty text and exact duplicates; the check is case-sensitive and
                // untrimmed, so "Chess" and "chess" can both be added.
                if (!interest.isEmpty() && !mCustomInterests.contains(interest)) {
                    mCustomInterests.add(interest);
                    buildCustomInterests();
                    // The input is cleared only after a successful add, so rejected text stays for
                    // correction.
                    mTxtCustomInterest.getText().clear();
                    mHasChanged = true;
                }
            }
        });


    }

    public void setup(FullProfile fullProfile) {
        mHasChanged =false;
        // A copy, so removing matched labels below leaves the profile's own list untouched.
        List<String> interests = new ArrayList<>();
        interests.addAll(fullProfile.getInterests());
        String interest;
        // Only two levels are scanned: direct children that are ViewGroups, then their CheckBox
        // children; deeper checkboxes are not seen.
        for (int indexParent = 0; indexParent < mLayoutPreDefinedInterests.getChildCount(); indexParent++) {
            View view = mLayoutPreDefinedInterests.getChildAt(indexParent);
            if (view instanceof ViewGroup) {
                ViewGroup layoutInterests = (ViewGroup) view;
                for (int index = 0; index < layoutInterests.getChildCount(); index++) {
                    View viewInterest = layoutInterests.getChildAt(index);
                    if (viewInterest instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) viewInterest;
                        interest = checkBox.getText().toString();
                        // The listener is detached while the saved state is applied, so loading
                        // does not fire onCheckedChanged and mark the view changed. It is
                        // reattached afterwards.
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(fullProfile.getInterests().contains(interest));
                        checkBox.setOnCheckedChangeListener(this);
                        // Removes one occurrence of each matched label. Example: profile interests
                        // ["Music", "Knitting"] with a "Music" checkbox leave only "Knitting" as a
                        // custom entry.
                        interests.remove(interest);
                    }
                }
            }
        }

        mCustomInterests.clear();
        // clear plus addAll refills the list in place rather than replacing it, which keeps the
        // adapter bound to it.
        mCustomInterests.addAll(interests);
        buildCustomInterests();

    }

    private void buildCustomInterests() {
        // The adapter is created on the first build and only notified afterwards.
        if (mAdapter == null) {
            mAdapter = new InterestAdapter(getContext(), R.layout.item_profile_edit_interest_custom, mCustomInterests);
            mLstCostomInterests.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public Map<String, String> getParam() {
        Map<String, String> params = new HashMap<>();

        for (int indexParent = 0; indexParent < mLayoutPreDefinedInterests.getChildCount(); indexParent++) {
            View view = mLayoutPreDefinedInterests.getChildAt(indexParent);
            if (view instanceof ViewGroup) {
                ViewGroup layoutInterests = (ViewGroup) view;
                for (int index = 0; index < layoutInterests.getChildCount(); index++) {
                    View viewInterest = layoutInterests.getChildAt(index);
                    if (viewInterest instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) viewInterest;
                        if (checkBox.isChecked()) {
                            // Numbering follows the map size, and each put adds a new key.
                            // Example: checked "Music" and "Travel" with custom "Knitting" give
                            // interest1=Music, interest2=Travel, interest3=Knitting.
                            params.put("interest" + (params.size() + 1), checkBox.getText().toString());
                        }
                    }
                }
            }
        }

        for (String interest : mCustomInterests) {
            params.put("interest" + (params.size() + 1), interest);
        }

        return params;
    }


    /**
     * Inner, non-static class, so row buttons can change the outer mCustomInterests and
     * mHasChanged.
     */
    class InterestAdapter extends ArrayAdapter<String> {

        InterestAdapter(final Context mContext, final int layout, final List<String> objects) {
            super(mContext, layout, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {

            // Each row is inflated fresh, and its remove button is bound to that row's string.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_edit_interest_custom, parent, false);

            final TextView textView = (TextView) view.findViewById(R.id.custom_interest_edit);
            final ImageButton btnRemove = (ImageButton) view.findViewById(R.id.btnRemove);
            final String interest = getItem(position);
            textView.setText(interest);
            btnRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Removes by value; the add check keeps entries unique, so exactly that entry
                    // goes.
                    mCustomInterests.remove(interest);
                    mHasChanged = true;
                    buildCustomInterests();
                }
            });


            return view;

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any toggle counts as a change, even one that restores the original state.
        mHasChanged = true;
    }

    public boolean hasChanged(){
        return mHasChanged;
    }
}
