package com.lannorio.android.xmpp.listeners;

import com.lannorio.android.events.ReceivedReceiptEvent;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.xmppcomponents.ChatItem;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * Receipt listener class for chat entity; it updates the stored ChatItem and notifies receipt events to UI.
 */
public class OasisReadReceiptListener implements ReceiptReceivedListener {

    @Override
    public void onReceiptReceived(String from, String to, String receiptId, Stanza receipt) {
        // Returns null when no stored item has this receipt id, in which case no event is posted.
        ChatItem chatItem = ChatItemDaoHelper.getInstance().updateReceipt(receiptId);
        if (chatItem != null)
            EventBus.getDefault().post(new ReceivedReceiptEvent(receiptId, chatItem.getMemberId()));

    }

}
