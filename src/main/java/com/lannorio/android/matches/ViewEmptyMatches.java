/*
 * Empty-state panel for matches. Each constructor inflates the overlay layout into this
 * LinearLayout and wires its texts and icons to open the nearby screen or a new search. Part of
 * the bottom sentence becomes a link to the profile-update screen. Both click paths cast
 * getContext() to Activity, so the view needs an Activity context.
 */
package com.lannorio.android.matches;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.utilities.NavigationHelper;

public class ViewEmptyMatches extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ViewEmptyMatches.class.getSimpleName();

    private TextView mTxtCheckOut;
    private TextView mTxtMatches;
    private ImageView mImgTick;
    private TextView mTxtDoYourOwn;
    private TextView mTxtSearch;
    private ImageView mImgSearchIcon;
    private TextView mTxtUpdateLink;

    public ViewEmptyMatches(Context context) {
        super(context);
        init();
    }

    public ViewEmptyMatches(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewEmptyMatches(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.overlay_view_empty_matches, this, true);
        mTxtCheckOut = (TextView) findViewById(R.id.checkout1);
        mTxtMatches = (TextView) findViewById(R.id.nearby);
        mImgTick = (ImageView) findViewById(R.id.locationicon);
        mTxtCheckOut.setOnClickListener(this);
        mTxtMatches.setOnClickListener(this);
        mImgTick.setOnClickListener(this);

        mTxtDoYourOwn = (TextView) findViewById(R.id.doyourown1);
        mTxtSearch = (TextView) findViewById(R.id.search1);
        mImgSearchIcon = (ImageView) findViewById(R.id.searchicon1);
        mTxtUpdateLink = (TextView) findViewById(R.id.bottomtext);

        final SpannableString ss = new SpannableString(
                "You can also update your seeking criteria so that we can try to find your more matches");
        // Offsets 13 to 41 cover "update your seeking criteria": "You can also " is 13 characters
        // and the phrase is 28. Changing the sentence means recomputing both offsets.
        ss.setSpan(new MyClickableSpan(), 13, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtUpdateLink.setText(ss);
        // LinkMovementMethod is what delivers touches on the text to the ClickableSpan; without it
        // the link would not react.
        mTxtUpdateLink.setMovementMethod(LinkMovementMethod.getInstance());

        mTxtDoYourOwn.setOnClickListener(this);
        mTxtSearch.setOnClickListener(this);
        mImgSearchIcon.setOnClickListener(this);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private class MyClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            NavigationHelper.openUpdateProfileActivity((Activity) getContext());
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // The base call applies the link styling, including the underline, and the colour is
            // then replaced with the title dark blue.
            ds.setColor(getResources().getColor(R.color.oasis_title_dark_blue));
        }
    }

    @Override
    public void onClick(View v) {
        final Activity activity = (Activity) getContext();

        // Clicks from ids not listed here fall through with no action.
        switch (v.getId()) {
            case R.id.checkout1:
            case R.id.locationicon:
            case R.id.nearby:
                NavigationHelper.openNearBy(activity);
                break;

            case R.id.search:
            case R.id.doyourown1:
            case R.id.search1:
            case R.id.searchicon1:
                NavigationHelper.openNewSearch(activity);
                break;
        }
    }
}
