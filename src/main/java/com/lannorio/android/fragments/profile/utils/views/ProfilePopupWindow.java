/*
 * Popup menu of per-profile actions: share or unshare private photos, remove contact, block or
 * unblock, and report. The constructor wraps a view inflated by the caller in a focusable popup
 * that outside touches can dismiss. init must be called next: it finds the six items, sends their
 * clicks to this window and runs updateView. updateView sets which items are visible from the
 * roster's link status for the profile's JID and from the profile's Link flags, and it can be run
 * again when the profile changes. Each click forwards one IProfileActions call and then dismisses
 * the popup.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.profile.Link;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;

public class ProfilePopupWindow extends PopupWindow implements
        View.OnClickListener {
    private static final String TAG = "ProfilePopupWindow";
    private IProfileActions mListener;
    private View mItemFullProfileSharePrivate;
    private View mItemFullProfileUnsharePrivate;
    private View mItemFullProfileRemoveContact;
    private View mItemFullProfileBlock;
    private View mItemFullProfileUnblock;
    private View mItemFullProfileReport;
    private FullProfile mFullProfile;

    /**
     * The view must contain all six item ids that init looks up, or init hits a null item.
     */
    public ProfilePopupWindow(View view) {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        setContentView(view);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup dismiss it; a transparent
        // one keeps the menu's own look.
        setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
    }

    public void init(FullProfile fullProfile, IProfileActions listener) {
        mListener = listener;
        mFullProfile = fullProfile;

        mItemFullProfileSharePrivate = getContentView().findViewById(
                R.id.full_profile_share_private);
        mItemFullProfileSharePrivate.setOnClickListener(this);

        mItemFullProfileUnsharePrivate = getContentView().findViewById(
                R.id.full_profile_unshare_private);
        mItemFullProfileUnsharePrivate.setOnClickListener(this);

        mItemFullProfileRemoveContact = getContentView().findViewById(
                R.id.full_profile_remove_contact);
        mItemFullProfileRemoveContact.setOnClickListener(this);

        mItemFullProfileBlock = getContentView().findViewById(
                R.id.full_profile_block);
        mItemFullProfileBlock.setOnClickListener(this);

        mItemFullProfileUnblock = getContentView().findViewById(
                R.id.full_profile_unblock);
        mItemFullProfileUnblock.setOnClickListener(this);

        mItemFullProfileReport = getContentView().findViewById(
                R.id.full_profile_report);
        mItemFullProfileReport.setOnClickListener(this);

        updateView(mFullProfile);
    }

    /**
     * The profile must carry a non-null Link, because the block check always calls into it.
     */
    public void updateView(FullProfile fullProfile) {
        mFullProfile = fullProfile;

        XmppLinkStatus linkStatus = OasisXmppRoster.getInstance()
                .xmppLinkStatusForJid(mFullProfile.getJid());
        Link link = mFullProfile.getLink();

        // update Share and Unshare button
        if (linkStatus == XmppLinkStatus.CONTACT
                || linkStatus == XmppLinkStatus.CONTACT_PENDING
                || linkStatus == XmppLinkStatus.SENT) {
            boolean haveScope = OasisSession.getCurrentSession()
                    .getCurrentMember().getHasPrivatePhotos();
            if (haveScope) {
                if (link.getGivenPrivatePhotos()) {
                    mItemFullProfileSharePrivate.setVisibility(View.GONE);
                    mItemFullProfileUnsharePrivate.setVisibility(View.VISIBLE);
                } else {
                    mItemFullProfileSharePrivate.setVisibility(View.VISIBLE);
                    mItemFullProfileUnsharePrivate.setVisibility(View.GONE);
                }
            } else {
                mItemFullProfileSharePrivate.setVisibility(View.GONE);
                mItemFullProfileUnsharePrivate.setVisibility(View.GONE);
            }
        } else {
            mItemFullProfileSharePrivate.setVisibility(View.GONE);
            mItemFullProfileUnsharePrivate.setVisibility(View.GONE);
        }

        // Update remove button
        if (linkStatus == XmppLinkStatus.CONTACT
                || linkStatus == XmppLinkStatus.CONTACT_PENDING
                || linkStatus == XmppLinkStatus.DELETED_YOU) {
            mItemFullProfileRemoveContact.setVisibility(View.VISIBLE);
        } else {
            mItemFullProfileRemoveContact.setVisibility(View.GONE);
        }

        // Update block/unblock
        if (link.getBlocker()) {
            mItemFullProfileBlock.setVisibility(View.GONE);
            mItemFullProfileUnblock.setVisibility(View.VISIBLE);
        } else {
            mItemFullProfileBlock.setVisibility(View.VISIBLE);
            mItemFullProfileUnblock.setVisibility(View.GONE);
        }
    }

    /**
     * The popup is dismissed even when no listener is set or the id matches no case, so every tap
     * closes the menu.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            switch (v.getId()) {
            case R.id.full_profile_block:
                mListener.onBlock();
                break;
            case R.id.full_profile_remove_contact:
                mListener.onRemoveContact();
                break;
            case R.id.full_profile_report:
                mListener.onReport();
                break;
            case R.id.full_profile_share_private:
                mListener.onSharePrivate();
                break;
            case R.id.full_profile_unblock:
                mListener.onUnblock();
                break;
            // The unshare item maps to onClosePrivate.
            case R.id.full_profile_unshare_private:
                mListener.onClosePrivate();
                break;
            }
        }
        dismiss();
    }

    /**
     * The host implements these to carry out the chosen action. The methods take no arguments, so
     * the host must know which profile the popup was opened for.
     */
    public static interface IProfileActions {
        public void onRemoveContact();

        public void onSharePrivate();

        public void onClosePrivate();

        public void onBlock();

        public void onUnblock();

        public void onReport();
    }

}
