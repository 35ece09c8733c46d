/*
 * Shows a carousel of matched profiles on top of ProfileCarouselFragment by supplying its title,
 * MatchesStore as the profile source and the "/matches" path with no extra parameters. When there
 * are no matches, getEmptyView inflates an empty-state overlay once and caches it in mEmptyView.
 * Its texts and icons send clicks to onClick, which turns the view id into a left-bar position
 * (nearby or search) and asks MainActivity to select it. A clickable span in the bottom sentence
 * opens the edit-profile position instead.
 */
package com.lannorio.android.fragments.profile;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.services.MatchesStore;
import com.lannorio.android.services.MiniProfileStore;

import java.util.Map;

public class MatchesCarouselFragment extends ProfileCarouselFragment implements View.OnClickListener{
    private static final String sPath = "/matches";

    /**
     * The int index is boxed and stored as a Serializable under the carousel current-index key.
     */
    public static MatchesCarouselFragment newInstance(int startingIndex) {
        Bundle args = new Bundle();
        args.putSerializable("com.lannorio.android.EXTRA_CAROUSEL_CURRENT_INDEX", startingIndex);

        MatchesCarouselFragment fragment = new MatchesCarouselFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle()    {
        return this.getString(R.string.navigation_matches);
    }

    @Override
    public MiniProfileStore getMiniProfileStore()    {
        return MatchesStore.get(this.getActivity());
    }

    /*---Start of getPath() and getParameters()---*/
    @Override
    public String getPath() {
        // sPath is static, so reading it through this gives the one shared "/matches" value.
        return this.sPath;
    }

    @Override
    protected Map<String, Object> getParameters() {
        // Returns null rather than an empty map when there are no request parameters.
        return null;
    }
    /*---End of getPath() and getParameters()---*/

    @Override
    protected String getEmptyText() {
        // Null here means no plain empty text is given; the empty state comes from getEmptyView.
        return null;
    }

    @Override
    protected View getEmptyView() {
        // The overlay is built at most once; later calls return the cached view.
        if(mEmptyView == null)  {
            try{
                // With no attached activity nothing is inflated and null is returned, so a later
                // call tries again.
                if(this.getActivity() != null)  {
                    mEmptyView = this.getActivity().getLayoutInflater().inflate(R.layout.overlay_view_empty_matches, null);
                    TextView tv1 = (TextView) mEmptyView.findViewById(R.id.checkout1);
                    TextView tv2 = (TextView) mEmptyView.findViewById(R.id.nearby);
                    ImageView imgview=(ImageView) mEmptyView.findViewById(R.id.locationicon);
                    tv1.setOnClickListener(this);
                    tv2.setOnClickListener(this);
                    imgview.setOnClickListener(this);

                    TextView tv3 = (TextView) mEmptyView.findViewById(R.id.doyourown1);
                    TextView tv4 = (TextView) mEmptyView.findViewById(R.id.search1);
                    ImageView imgview1=(ImageView) mEmptyView.findViewById(R.id.searchicon1);

                    TextView tv5 = (TextView) mEmptyView.findViewById(R.id.bottomtext);
                    // Span offsets 13 and 41 cover "update your seeking criteria": "You can also "
                    // is 13 chars and the phrase is 28, so 13 + 28 = 41. Changing this text means
                    // changing both offset pairs below.
                    String str2Search = "You can also update your seeking criteria so that we can try to find your more matches";
                    SpannableString spannableString = new SpannableString(str2Search);
                    // "update your seeking criteria" becomes a link to the edit profile screen
                    spannableString.setSpan(new MyClickableSpan(), 13,41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(this.getActivity().getResources().getColor(R.color.oasis_title_dark_blue)), 13, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv5.setText(spannableString);
                    // Without LinkMovementMethod the TextView would not pass taps to the
                    // ClickableSpan.
                    tv5.setMovementMethod(LinkMovementMethod.getInstance());
                    tv3.setOnClickListener(this);
                    tv4.setOnClickListener(this);
                    imgview1.setOnClickListener(this);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                    mEmptyView.setLayoutParams(lp);
                }
            }catch (Exception e)
            {
                // Any failure while inflating or wiring resets the half-built view to null, so the
                // next call rebuilds it from scratch.
                mEmptyView = null;
            }


        }
        return mEmptyView;
    }

    @Override
    public void onClick(View view) {
        // -1 stays for ids not listed below, and the leftbar > 0 check then skips navigation.
        int leftbar = -1;
        switch (view.getId()) {
            // Every id in this group goes to the nearby position, whichever icon or text was
            // tapped.
            case R.id.locationicon:
            case R.id.checkout1:
            case R.id.nearby:
            case R.id.tickicon:
            case R.id.checkout:
            case R.id.matches:
                leftbar = OasisApplication.myNearbyPosition;
                break;

            // Every id in this group goes to the search position.
            case R.id.doyourown1:
            case R.id.search1:
            case R.id.searchicon1:
            case R.id.searchicon:
            case R.id.search:
            case R.id.doyourown:
                leftbar = OasisApplication.mySearchPosition;
                break;
        }
        // Navigation only happens when the host is MainActivity, so another host ignores the tap.
        if(this.getActivity() instanceof MainActivity && leftbar > 0)   {
            ((MainActivity) this.getActivity()).clickLeftBar(leftbar);
        }
    }

    /**
     * Link span in the bottom sentence; tapping it selects the edit-profile left-bar position in
     * MainActivity.
     */
    private class MyClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View textView) {
            ((MainActivity) getActivity()).clickLeftBar(OasisApplication.editProfilePosition);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Super sets the default link colour and underline; the colour is then replaced with
            // dark blue to match the ForegroundColorSpan, and the underline is kept.
            ds.setColor(getActivity().getResources().getColor(R.color.oasis_title_dark_blue));
        }
    }

}
