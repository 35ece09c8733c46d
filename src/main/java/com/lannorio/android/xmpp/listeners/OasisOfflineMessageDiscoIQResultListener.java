/*
 * Runs when offline messages are reported as loaded. It logs the event, restores or sets the
 * online status, waits briefly until the conversation-list parser raises its flag, and then asks
 * OasisXmppChat to fetch recent chat messages.
 */
package com.lannorio.android.xmpp.listeners;

import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class OasisOfflineMessageDiscoIQResultListener implements StanzaListener {

  private static final String   TAG = OasisOfflineMessageDiscoIQResultListener.class.getSimpleName();
  private OasisXmppChat  mOasisXmppChat;
  /**
   * Counts the waits across calls and is never reset, so all calls on one instance share the
   * three-second allowance.
   */
  private int times = 0;
  public OasisOfflineMessageDiscoIQResultListener(OasisXmppChat xmppChat) {
    this.mOasisXmppChat = xmppChat;
  }

  @Override
  public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
    CrashlyticsUtils.crashLog("### Offline messages are LOADED ###");
    OasisXmppManager.getInstance().recoverOrSetOnlineStatus();
    // wait up to three seconds for the member online monitor to start
    while (!OasisXmppRoster.START_MEMBER_ONLINE_MONITOR && times < 3) {
        times ++;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    OasisXmppChat.getInstance().fetchRecentChatMessages();
  }
}
