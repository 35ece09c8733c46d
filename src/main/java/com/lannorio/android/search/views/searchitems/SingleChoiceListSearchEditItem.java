/*
 * A clickable row with an icon, a subtitle and a summary line, which opens a multi-choice dialog
 * and keeps the set of selected keys. Callers set a lookup key and a parameter key. When no keys
 * or entries have been supplied, the first click loads them from LookupHelper. The dialog sends
 * its result back through setResult, which updates the summary, the changed flag and the
 * background. getValue returns the selection as a new list.
 */
package com.lannorio.android.search.views.searchitems;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.updateprofile.views.utils.EditItem;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.views.selectiondialog.MultiChoiceSelectionDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleChoiceListSearchEditItem extends EditItem implements MultiChoiceSelectionDialog.IActions {
    private static final String TAG = "SingleChoiceListSearchEditItem" ;

    private ImageView mImgIcon;
    private int mImgRes;

    private TextView mTxtSubTitle;
    private int mTitleRes;

    private TextView mTxtContent;

    private String mKey;
    private String mParamKey;
    private List<String> mKeys = new ArrayList<String>();
    private List<String> mEntries = new ArrayList<String>();
    private Set<String> mSelection = new HashSet<String>();

    private MultiChoiceSelectionDialog dialog;

    public SingleChoiceListSearchEditItem(Context context) {
        super(context);
        init();
    }

    public SingleChoiceListSearchEditItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public SingleChoiceListSearchEditItem(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init();
    }

    /**
     * Reads indices 0 (icon) and 5 (subtitle) of the InfoRowLayout styleable. A missing attribute
     * yields 0, and init then leaves that view untouched. The single-argument constructor does not
     * call this method. recycle runs in finally so the TypedArray is released even if a read
     * throws.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.InfoRowLayout, 0, 0);

        try {
            //Image res
            mImgRes = typedArray.getResourceId(0, 0);
            // Subtitle
            mTitleRes = typedArray.getResourceId(5, 0);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void init() {
        // Shows the "not specified" placeholder until something is chosen, and registers this item
        // as its own click listener.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_profile_item, this, true);
        mImgIcon = (ImageView) findViewById(R.id.iv_icon);
        if (mImgRes != 0){
            mImgIcon.setImageResource(mImgRes);
        }

        mTxtSubTitle = (TextView) findViewById(R.id.tv_edit_sub_title);
        if (mTitleRes != 0){
            mTxtSubTitle.setText(mTitleRes);
        }
        mTxtContent = (TextView) findViewById(R.id.tv_edit_content);
        mTxtContent.setText(R.string.not_specified);
        setOnClickListener(this);
    }


    @Override
    public void setContent(String content) {
        if(TextUtils.isEmpty(content)){
            content = getResources().getString(R.string.not_specified);
        }
        mTxtContent.setText(content);
    }

    @Override
    public void setContent(int resId) {
        // here the res id is used to differentiate between a user input and
        // the default data
        if(resId == 0){
            resId = R.string.not_specified;
        }
        mTxtContent.setText(resId);
    }

    /**
     * A null or empty set shows the placeholder. Otherwise the "[NumberSelected]" token in the
     * template is replaced by the set size; for example, three picks insert "3".
     */
    public void setContent(Set<String> content) {
        if(content == null || content.isEmpty()){
            mTxtContent.setText(R.string.not_specified);
            return;
        }
        String result = getContext().getString(R.string.search_multiple_selected).replace("[NumberSelected]", String.valueOf(content.size()));
        mTxtContent.setText(result);
    }

    public void setKeyInLookUp(String lookUpKey) {
        mKey = lookUpKey;
    }

    public void setParamKey(String paramKey) {
        mParamKey = paramKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    /**
     * Checks the selection set, not the displayed text.
     */
    public boolean isEmpty(){
        return mSelection.isEmpty();
    }

    public void setKeysAndEntries(List<String> keys, List<String> entries) {
        mKeys = keys;
        mEntries = entries;
    }

    @Override
    public void resetChanged() {
        super.resetChanged();
        setContent(0);
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(mKey)) {
            return;
        }
        if (mKeys.isEmpty()) {
            mKeys = LookupHelper.getKeysByKey(mKey, true);
        }
        if (mEntries.isEmpty()) {
            mEntries = LookupHelper.getEntriesByKey(mKey, true);
        }
        dialog = new MultiChoiceSelectionDialog(getContext());
        dialog.set(mKeys, mEntries, mSelection, mTxtContent.getText().toString(), this);
        dialog.show();
    }

    @Override
    public void setResult(Set<String> selected) {
        if (dialog != null) {
            dialog.dismiss();
        }
        mChanged = !mSelection.equals(selected);
        mSelection = selected;
        setContent(mSelection);
        updateBackground();
    }

    /**
     * Returns a copy of the selection, so changes to the returned list do not affect mSelection.
     */
    public List<String> getValue() {
        return new ArrayList<String>(mSelection);
    }
}
