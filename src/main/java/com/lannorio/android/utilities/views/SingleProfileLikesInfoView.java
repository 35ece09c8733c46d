/*
 * Fills two message bars under a profile: one for its hidden, blocked, match and contact state,
 * and one for like or rejection info. setup starts with both bars hidden and shows each only when
 * a rule applies. When several rules apply to the same bar, the one checked later sets the final
 * text.
 */
package com.lannorio.android.utilities.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.ProfileActionsService;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;

public class SingleProfileLikesInfoView extends LinearLayout {
    private final static String TAG = "SingleProfileLikesInfoView";

    private TextView    mTxtInfoOther;
    private TextView    mTxtInfoLike;

    public SingleProfileLikesInfoView(Context context) {
        super(context);
        init();
    }

    public SingleProfileLikesInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SingleProfileLikesInfoView(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_single_profile_info_bar, this, true);

        mTxtInfoOther = (TextView)view.findViewById(R.id.txtInfoOther);
        mTxtInfoLike = (TextView)view.findViewById(R.id.txtInfoLike);
    }

    /**
     * Safe to call again for another profile, since both bars are hidden first. A profile without
     * a jid gets no status text, but the like bar is still filled.
     */
    public void setup(FullProfile profile) {
        mTxtInfoLike.setVisibility(GONE);
        mTxtInfoOther.setVisibility(GONE);

        if (profile.getJid() != null) {
            // Hidden or disabled takes precedence over blocked, and either one stops all later
            // checks for the status bar.
            if (profile.isHidden() || profile.isDisabled()) {
                mTxtInfoOther.setVisibility(VISIBLE);
                mTxtInfoOther.setText(R.string.profile_message_hidden);
            } else if (profile.getLink() != null && profile.getLink().getBlockee()){
                mTxtInfoOther.setVisibility(VISIBLE);
                mTxtInfoOther.setText(R.string.action_response_blocked);
            } else {
                XmppLinkStatus linkStatus = OasisXmppRoster.getInstance().xmppLinkStatusForJid(profile.getJid());

                if (profile.getLink() != null) {
                    // The no-match text needs four things: the match is neither one-way nor
                    // two-way, the profile is not seeking matches only, and the roster link status
                    // is neither contact nor pending contact.
                    if (!profile.getMatch().isTwoWay() && !profile.getMatch().isOneWay() &&
                            !profile.getSeekingMatchOnly() && linkStatus != XmppLinkStatus.CONTACT && linkStatus != XmppLinkStatus.CONTACT_PENDING) {

                        mTxtInfoOther.setVisibility(VISIBLE);
                        mTxtInfoOther.setText(R.string.profile_message_nomatch);
                    }

                    // When private photos were given, this text replaces the no-match text.
                    if (profile.getLink().getGivenPrivatePhotos()) {
                        mTxtInfoOther.setVisibility(VISIBLE);
                        mTxtInfoOther.setText(R.string.profile_message_privatesent);
                    }
                }

                // Replaces any earlier text when contact is restricted and the lowercased username
                // is not a key in the roster's contacts map.
                if (profile.contactRestricted() && !OasisXmppRoster.getInstance().getContactsMap().containsKey(profile.getUsername().toLowerCase())) {
                    mTxtInfoOther.setVisibility(VISIBLE);
                    mTxtInfoOther.setText(R.string.action_response_profile_must_match);
                }
            }
        }

        String likeInfo = ProfileActionsService.getInstance().generateLikedInfoForProfile(profile);
        if (likeInfo != null) {
            mTxtInfoLike.setVisibility(VISIBLE);
            mTxtInfoLike.setText(likeInfo);
            mTxtInfoLike.setBackgroundResource(R.color.oasis_profile_messagebar_green);
        }

        // Rejection replaces any like info and switches the bar to the red background. A gender
        // type of 2 picks the "him" string; any other value picks the "her" one.
        if (profile.getActionStatus() == FullProfile.STATUS_YOU_REJECTED_HER) {
            mTxtInfoLike.setVisibility(VISIBLE);
            mTxtInfoLike.setText(profile.getGenderTypeId() == 2 ? R.string.profile_message_notlikehim : R.string.profile_message_notlikeher);
            mTxtInfoLike.setBackgroundResource(R.color.oasis_profile_messagebar_red);
        }
    }
}
