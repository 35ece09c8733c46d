/*
 * Shows the signed-in member's username, age and location, gender icon, photo and presence in a
 * header view, and lets the user pick a presence from a spinner. Construction inflates the layout,
 * builds the four presence labels, and wires the click listeners, the photo request and the
 * spinner from the session member. onResume later refreshes the text, icon, spinner position and
 * photo from the same session. Photos come through the shared Volley image loader and are also
 * stored on the session member. The spinner position links the label array, the dot drawables and
 * OnlineStatus.values(), so all three must keep the same order.
 */
package com.lannorio.android;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.models.Member;
import com.lannorio.android.utilities.AccountUtils;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.enums.OnlineStatus;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A LinearLayout that inflates its own children into itself. All three constructors end in init(),
 * so the view works whether it is built in code or inflated from XML.
 */
public class DrawerInfoView extends LinearLayout {
    private static final String TAG = "DrawerInfoView";
    private CircleImageView mImgThumbnail;
    private TextView mTxtUsername;
    private TextView mTxtUserBio;
    private Spinner mStatusSpinner;
    /**
     * Presence labels in spinner order: position 0 is available, 1 do-not-disturb, 2 away and 3
     * invisible. The adapter and updateStatusText map the same positions to green, red, orange and
     * gray dots.
     */
    private String[] mStatusList;

    public DrawerInfoView(Context context) {
        super(context);
        init();
    }

    public DrawerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawerInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Passing attachToRoot true makes this LinearLayout the parent, so the findViewById calls
        // below search the freshly inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_drawer_info, this, true);
        mImgThumbnail = (CircleImageView) findViewById(R.id.thumb_imageview);
        mTxtUsername = (TextView) findViewById(R.id.username_textview);
        mTxtUserBio = (TextView) findViewById(R.id.user_bio_textview);
        mStatusSpinner = (Spinner) findViewById(R.id.statusList);
        // The order here must match OnlineStatus.values(), because onItemSelected uses the
        // selected position as the index into that array.
        mStatusList = new String[]{getContext().getString(R.string.presence_available),
                getContext().getString(R.string.presence_dnd),
                getContext().getString(R.string.presence_away),
                getContext().getString(R.string.presence_invisible)};
        // Called only from init, so the listeners and the adapter are attached once per view
        // instance. onResume only refreshes values.
        setupNavigationDrawerMemberInfo();
    }

    protected void setupNavigationDrawerMemberInfo() {
        // Set before the member check, so the header opens the profile page even when the session
        // has no member. The cast requires the view's context to be an Activity.
        findViewById(R.id.current_user_info_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openSingleProfilePage((Activity) getContext(), null);
            }
        });

        final Member currentMember = OasisSession.getCurrentSession().getCurrentMember();
        // With no member, the photo request, the thumbnail listener and the spinner adapter are
        // all skipped, and the spinner stays empty for this instance.
        if(currentMember == null) {
            return;
        }
        // Example: age 30 and location Tokyo produce the text " 30, Tokyo", with a leading space.
        mTxtUserBio.setText(" " + currentMember.getAge() + ", " + currentMember.getLocation());

        // The success callback reads the member from the session again rather than using
        // currentMember, so the bitmap lands on whichever member the session holds when the
        // response arrives.
        VolleyClient.getInstance().getImageLoader().get(currentMember.getImageUrl(), new ImageLoader.ImageListener() {
           @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley may first call onResponse with isImmediate true and no bitmap when the
                // image is not cached, then call it again once loaded. Only a non-null bitmap is
                // applied.
                if(response.getBitmap() != null) {
                    mImgThumbnail.setImageBitmap(response.getBitmap());
                    OasisSession.getCurrentSession().getCurrentMember().setImage(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Image Load Error: " + error.getMessage());
            }
        });

        mImgThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openSingleProfilePage((Activity) getContext(), null);
            }
        });

        // Both getView and getDropDownView are overridden and inflate their own layouts, so the
        // closed row and the open rows look different.
        mStatusSpinner.setAdapter(new StatusAdapter(getContext(),
                R.layout.sub_status_item, mStatusList));

        mStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // skips the selection event fired when the adapter is first attached
            private boolean selectionControl = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (selectionControl) {
                    selectionControl = false;
                } else {
                    // Each later selection sends the status whose index in OnlineStatus.values()
                    // equals the spinner position. When the XMPP manager instance is null, nothing
                    // is sent.
                    updateStatusText(position);
                    if (OasisXmppManager.getInstance() != null){
                        OasisXmppManager.getInstance().changeOnlineStatus(OnlineStatus.values()[position]);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Refreshes the username, bio, gender icon, spinner selection and photo from the session. When
     * the member is null, the account or last-login username is logged for crash reports and
     * nothing is refreshed.
     */
    public void onResume() {
        Member currentMember = OasisSession.getCurrentSession().getCurrentMember();

        if(currentMember == null) {
            CrashlyticsUtils.crashLog("currentMember is null");
            Account currAccount = AccountUtils.getAccount();
            if(currAccount != null) {
                CrashlyticsUtils.crashLog(currAccount.name + " has a null member object in the current session.");
            } else {
                // Falls back to the stored last-login username, or an empty string when none was
                // saved.
                CrashlyticsUtils.crashLog(PreferenceManager.getDefaultSharedPreferences(OasisApplication.getAppContext())
                        .getString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", "") + " doesn't have account in AccountManager.");
            }
            return;
        }

        mTxtUsername.setText(currentMember.getUsername());
        Drawable gender;
        mTxtUserBio.setText(" " + currentMember.getAge() + ", " + currentMember.getLocation());

        // A gender type id of 1 selects the female icon; every other value selects the male icon.
        if(currentMember.getGenderTypeId().intValue() == 1) {
            gender = getResources().getDrawable(R.drawable.icons_female);
        } else {
            gender = getResources().getDrawable(R.drawable.icons_male);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here: x from
        // 0 to 7dp, and y from 2 pixels to 12dp.
        gender.setBounds(0, 2, (int) GenericHelper.dp2Pixel(7), (int) GenericHelper.dp2Pixel(12));
        mTxtUserBio.setCompoundDrawables(gender, null, null, null);

        // Looks up the status last saved for this member's jid, which defaults to Online, so the
        // spinner shows the saved presence.
        updateStatusSpinner(OasisApplication.getLastOnlineStatus(OasisSession
                .getCurrentSession().getCurrentMember().getJid()));

        updateProfileImage();
    }

    private void updateStatusSpinner(OnlineStatus status) {
        // Status values are one more than spinner positions. A status with value 1 selects
        // position 0, the available row with the green dot.
        mStatusSpinner.setSelection(status.getValue() - 1);
        updateStatusText(status.getValue() - 1);
    }

    /**
     * Maps a spinner position from 0 to 3 to its dot drawable, in the same colour order the
     * adapter uses.
     */
    private void updateStatusText(int pos) {
        int id = 0;
        switch (pos) {
            case 0:
                id = R.drawable.dot_green;
                break;
            case 1:
                id = R.drawable.dot_red;
                break;
            case 2:
                id = R.drawable.dot_orange;
                break;
            case 3:
                id = R.drawable.dot_gray;
                break;
        }

        Drawable dwDrawable = getContext().getResources().getDrawable(id);
        dwDrawable.setBounds(0, 0, dwDrawable.getIntrinsicWidth(), dwDrawable.getIntrinsicHeight());
    }

    /**
     * Uses the same " age, location" format as the session-driven text. The session member itself
     * is not changed here.
     */
    public void updateBio(String ageStr, String locationStr) {
        mTxtUserBio.setText(" " + ageStr + ", " + locationStr);
    }

    /**
     * Stores the bitmap on the session member before showing it, so later reads of the member see
     * the new photo. A session member must exist.
     */
    public void updateProfileImage(Bitmap photo) {
        OasisSession.getCurrentSession().getCurrentMember().setImage(photo);
        mImgThumbnail.setImageBitmap(photo);
    }

    public void updateProfileImage() {
        if (mImgThumbnail == null) {
            return;
        }

        // The response bitmap is stored on the member captured here, even if the session member
        // changes before the load finishes.
        final Member currentMember = OasisSession.getCurrentSession().getCurrentMember();

        VolleyClient.getInstance().getImageLoader().get(currentMember.getImageUrl(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if(response.getBitmap() != null) {
                    currentMember.setImage(response.getBitmap());
                    mImgThumbnail.setImageBitmap(response.getBitmap());
                }
            }

            // Load failures are ignored, and the current image stays in place.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    }

    /**
     * Builds the closed spinner row and the drop-down rows for the four presence labels. It reads
     * mStatusList and mStatusSpinner from the enclosing view, so it only works as an inner class
     * of a constructed DrawerInfoView.
     */
    class StatusAdapter extends ArrayAdapter<String> {
        Context context;

        StatusAdapter(Context context, int layoutResourceId, String[] status) {
            super(context, layoutResourceId, status);
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    @NonNull ViewGroup parent) {
            // Drop-down rows use the sub_status_item layout, which has a separate icon view and
            // can highlight the selected row.
            return getCustomView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row is inflated on every call and convertView is not reused. The root of
            // status_view is cast to TextView, so that layout's root must be a TextView.
            View row = inflater.inflate(R.layout.status_view, parent, false);
            final TextView label = (TextView) row;

            label.setText(mStatusList[position]);

            int id = 0;
            switch (position) {
                case 0:
                    id = R.drawable.dot_green;
                    break;
                case 1:
                    id = R.drawable.dot_red;
                    break;
                case 2:
                    id = R.drawable.dot_orange;
                    break;
                case 3:
                    id = R.drawable.dot_gray;
                    break;
            }

            // A resource id of 0 means no drawable. With a four-entry list, positions stay within
            // 0 to 3.
            label.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
            return row;
        }

        View getCustomView(int position, View convertView, ViewGroup parent) {
            // Inflating the layout for the custom Spinner
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View layout = inflater.inflate(
                    R.layout.sub_status_item, parent, false);

            // Declaring and Typecasting the textview in the inflated layout
            TextView tvLanguage = (TextView) layout
                    .findViewById(R.id.status_label);

            // Setting the text using the array
            tvLanguage.setText(mStatusList[position]);

            // Declaring and Typecasting the imageView in the inflated layout
            ImageView img = (ImageView) layout.findViewById(R.id.status_img);

            // Setting the status dot for the position
            switch (position) {
                case 0:
                    img.setImageResource(R.drawable.dot_green);
                    break;
                case 1:
                    img.setImageResource(R.drawable.dot_red);
                    break;
                case 2:
                    img.setImageResource(R.drawable.dot_orange);
                    break;
                case 3:
                    img.setImageResource(R.drawable.dot_gray);
                    break;
            }

            RelativeLayout spinnerItem = (RelativeLayout) layout.findViewById(R.id.status_area);
            // change selected Item's gray background
            if(mStatusSpinner.getSelectedItemPosition() == position) {
                spinnerItem.setBackgroundColor(context.getResources().getColor(R.color.oasis_light_gray));
            }

            return layout;
        }
    }
}
