/*
 * Shows one pick-from-list profile field as a row with an icon, a title and the current text, and
 * lets the user change it through a single-choice dialog. The icon and title come from layout
 * attributes in initAttrs. initAttrs runs before init, so init can apply them. The option keys and
 * names are either pushed in with setKeysAndNames or fetched from LookupHelper by the lookup key
 * on the first tap. The dialog reports back through setResult. setResult stores the chosen key for
 * getValue, updates the shown name and the change flag, and notifies the item-change listener.
 */
package com.lannorio.android.updateprofile.views.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.search.views.SearchBasicCriteriaView;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.views.selectiondialog.SingleChoiceSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceListEditItem extends EditItem implements SingleChoiceSelectionDialog.IActions {

    private ImageView mImgIcon;
    private TextView mTxtSubTitle, mTxtContent;
    private int mImgRes, mTitleRes;
    private SearchBasicCriteriaView.IChangeListener mOnItemChangeListener;
    private SingleChoiceSelectionDialog dialog;
    /**
     * The two lists are handed together to the dialog, and an empty one is filled from
     * LookupHelper on tap.
     */
    private List<String> mKeys = new ArrayList<>(), mNames = new ArrayList<>();

    private String mKey;
    private String mParamKey, mParamValue;

    private static final String TAG = SingleChoiceListEditItem.class.getSimpleName();

    /**
     * This constructor skips initAttrs, so init gets no icon or title resource and leaves both
     * views as inflated.
     */
    public SingleChoiceListEditItem(Context context) {
        super(context);
        init();
    }

    public SingleChoiceListEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public SingleChoiceListEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init();
    }


    private void initAttrs(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.InfoRowLayout,
                0, 0
        );
        // recycle runs in finally, so the TypedArray is released even if a read throws; a missing
        // attribute reads as 0, which means none.
        try {
            // styleable indices: 0 = icon, 5 = title
            mImgRes = a.getResourceId(0, 0);
            mTitleRes = a.getResourceId(5, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_edit_profile_item, this, true);

        mImgIcon = (ImageView) findViewById(R.id.iv_icon);
        if (mImgRes != 0)
            mImgIcon.setImageResource(mImgRes);

        mTxtSubTitle = (TextView) findViewById(R.id.tv_edit_sub_title);
        if (mTitleRes != 0)
            mTxtSubTitle.setText(mTitleRes);

        mTxtContent = (TextView) findViewById(R.id.tv_edit_content);

        setOnClickListener(this);
    }

    @Override
    public void setContent(String content) {
        // Null or empty text shows the not_specified string instead, so setContent("") displays
        // that placeholder.
        if (TextUtils.isEmpty(content))
            content = getResources().getString(R.string.not_specified);
        mTxtContent.setText(content);
    }

    @Override
    public void setContent(int id) {
        if (id == 0)
            id = R.string.not_specified;
        mTxtContent.setText(id);
    }

    public void setKeyInLookUp(String key) {
        mKey = key;
    }

    public void setParamKey(String paramKey) {
        setParamKey(paramKey, false);
    }

    /**
     * With updateKey true, the param key also becomes the lookup key that onClick uses.
     */
    public void setParamKey(String paramKey, boolean updateKey) {
        mParamKey = paramKey;
        if (updateKey)
            this.mKey = paramKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    public void setItemChangeListener(SearchBasicCriteriaView.IChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    public void setKeysAndNames(List<String> keys, List<String> names) {
        // Each call clears and refills the held lists, so it replaces the earlier options rather
        // than appending to them.
        mKeys.clear();
        mKeys.addAll(keys);

        mNames.clear();
        mNames.addAll(names);
    }

    @Override
    public void onClick(View v) {
        // Without a lookup key the tap does nothing, even when options were set with
        // setKeysAndNames.
        if (TextUtils.isEmpty(mKey))
            return;
        CrashlyticsUtils.crashLog("SingleChoiceList: " + mKey);

        // A lookup result replaces a list only when that list is empty, so options set earlier
        // take precedence.
        if (mKeys.isEmpty())
            mKeys = LookupHelper.getKeysByKey(mKey);
        if (mNames.isEmpty())
            mNames = LookupHelper.getEntriesByKey(mKey);

        dialog = new SingleChoiceSelectionDialog(getContext());
        // The currently shown text is passed to the dialog as the preselected entry.
        dialog.set(mKeys, mNames, getResources().getString(mTitleRes), mTxtContent.getText().toString(), this);
        dialog.show();
    }

    @Override
    public void setResult(String key, String itemName) {
        if (dialog != null)
            dialog.dismiss();

        // The key is stored even when the name matches, so the value can change while no change is
        // reported.
        mParamValue = key;

        // Change is judged by display name, not key, so picking the option already shown leaves
        // mChanged as it was and the listener is not called.
        boolean differs = ! itemName.equals(mTxtContent.getText().toString());
        mChanged = mChanged || differs;

        mTxtContent.setText(itemName);

        updateBackground();

        if (mOnItemChangeListener != null && differs) {
            mOnItemChangeListener.onItemChanged();
        }
    }

    @Override
    public void resetChanged() {
        super.resetChanged();
        mParamValue = null;
        // After a reset, getValue returns null and isEmpty is true, while the row shows the
        // search_any text.
        setContent(R.string.search_any);
    }

    public void setValue(String value) {
        mParamValue = value;
    }

    public String getValue() {
        return mParamValue;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mParamValue);
    }

}
