/*
 * Fills each row of a conversation list with the partner's name, a one-line preview chosen by
 * message type, an unread marker, a network-loaded thumbnail, a presence dot and the start time.
 * Presence comes from the roster's contact map, keyed by the lower-cased partner name. Partners
 * not found there, and removed contacts, show a hollow gray dot.
 */
package com.lannorio.android.fragments.conversation;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorio.android.R;
import com.lannorio.android.fragments.chat.ChatUtils;
import com.lannorio.android.models.messenger.Conversation;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.TimeUtils;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * Adapter of the conversation list.
 */
public class ConversationAdapter extends ArrayAdapter<Conversation> {
    private static final String TAG = ConversationAdapter.class.getSimpleName();
    /**
     * Layout id passed to the constructor; getView inflates R.layout.adapter_conversation
     * directly.
     */
    private int mRes = 0;

    public ConversationAdapter(Context context, int resource, List<Conversation> objects) {
        super(context, resource, objects);
        this.mRes = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationViewHolder viewHolder;
        // Subviews are looked up once per inflated row and cached in the tag, and recycled rows
        // reuse them.
        if (convertView == null) {
            viewHolder = new ConversationViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_conversation, parent, false);
            viewHolder.ivHasMsg = (ImageView) convertView.findViewById(R.id.iv_new_chat_indicator);
            viewHolder.ivIcon = (NetworkImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_online_status);
            viewHolder.tvMsg = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ConversationViewHolder) convertView.getTag();
        }

        Conversation conversation = getItem(position);
        viewHolder.tvName.setText(conversation.getWith());
        // Any type other than 0, 1 or 2 leaves the preview empty.
        String msg = "";
        // 0: text, 1: picture, 2: contact-added notification
        if (conversation.getType() == 0) {
            msg = conversation.getContent();
        } else if (conversation.getType() == 1) {
            msg = "[Picture]";
        } else if (conversation.getType() == 2) {
            // Takes a template from LookupHelper and puts the partner name in place of the
            // [Username] placeholder.
            msg = LookupHelper.getInstance().getValue("TemplateNotification", "contact-added").replace("[Username]", conversation.getWith());
        }
        viewHolder.tvMsg.setText(msg);
        viewHolder.ivHasMsg.setVisibility(conversation.hasNewMsg() ? View.VISIBLE : View.GONE);
        // NetworkImageView loads through the shared image loader, so a recycled row swaps to the
        // new URL's image.
        viewHolder.ivIcon.setImageUrl(conversation.getThumbnailUrl(), VolleyClient.getInstance().getImageLoader());

        // The lookup uses the lower-cased name, so names that differ only in case find the same
        // contact.
        Contact contact = OasisXmppRoster.getInstance().getContactsMap().get(conversation.getWith().toLowerCase());
        if (contact != null) {
            Presence presence = OasisXmppRoster.getInstance().getRoster()
                    .getPresence(contact.getJid());
            if (contact.isUnsubscribe()) {
                viewHolder.ivStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hollow_dot_gray));
            } else {
                // The drawable choice for live presence is left to ChatUtils.
                viewHolder.ivStatus.setImageResource(ChatUtils.getStatusDrawableIDByPresence(presence));
            }
        } else {
            viewHolder.ivStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hollow_dot_gray));
        }

        viewHolder.tvTime.setText(TimeUtils.getTime(conversation.getStartDate()));

        return convertView;
    }

    private static class ConversationViewHolder {
        ImageView ivHasMsg;
        NetworkImageView ivIcon;
        ImageView ivStatus;
        TextView tvMsg;
        TextView tvName;
        TextView tvTime;
    }
}
