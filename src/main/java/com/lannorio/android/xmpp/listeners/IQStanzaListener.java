/*
 * Watches IQ results and errors to keep invisible mode in step with the server's privacy lists.
 * When a result that is not a roster result has a query child, that child is scanned. An active
 * element named invisible sends an available presence. A list element named invisible sends an
 * unavailable presence and then an InactiveIQ. A policy-violation error is answered with a
 * CreateInvisibleIQ. Any exception while scanning a result is printed, and the rest of that result
 * is dropped.
 */
package com.lannorio.android.xmpp.listeners;

import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmppcomponents.CreateInvisibleIQ;
import com.lannorio.android.xmppcomponents.InactiveIQ;

import java.io.StringReader;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IQStanzaListener implements StanzaListener {

    @Override
    public void processPacket(final Stanza stanza) throws SmackException.NotConnectedException {
        if (stanza instanceof IQ) {
            IQ iq = (IQ)stanza;
            if (iq.getType() == IQ.Type.result) {
                try {
                    // The child element is turned back into text and parsed again with a new pull
                    // parser, so the scan works on its own copy of the XML.
                    String result = iq.getChildElementXML().toString();
                    // A result whose XML mentions the roster namespace anywhere is skipped before
                    // any parsing.
                    if (result.contains("jabber:iq:roster")) {
                        return;
                    }
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader(result));
                    // The first next() lands on the child's start tag, and that tag's name decides
                    // whether the scan runs.
                    int event = parser.next();
                    boolean done = false;
                    String nodeName = parser.getName();
                    if (nodeName != null && nodeName.equals("query")) {
                        while (!done) {
                            event = parser.next();
                            // The closing query tag ends the scan; an "active" element naming
                            // "invisible" makes the user available again with status "online".
                            // Attributes are only reported on the start tag.
                            if (event == XmlPullParser.END_TAG) {
                                // Only the end tag with the outer name ends the scan. The end of
                                // any nested element lets it go on.
                                if (parser.getName() != null && parser.getName().equals(nodeName)) {
                                    done = true;
                                }
                            }else if(event == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("active")) {
                                    // An active element with no attributes is passed over before
                                    // its name is looked up.
                                    if (parser.getAttributeCount() > 0) {
                                        if (parser.getAttributeValue(null, "name").equals("invisible")) {
                                            Presence presence = new Presence(Presence.Type.available);
                                            presence.setStatus("online");
                                            OasisXmppManager.getInstance().getXMPPConnection().sendStanza(presence);
                                        }
                                    }
                                }
                                // This check runs on every start tag, not only after an active
                                // element.
                                if (parser.getName().equals("list")) {
                                    if (parser.getAttributeValue(null, "name").equals("invisible")) {
                                        // The unavailable presence is sent before the InactiveIQ.
                                        Presence presence = new Presence(Presence.Type.unavailable);
                                        OasisXmppManager.getInstance().getXMPPConnection().sendStanza(presence);
                                        OasisXmppManager.getInstance().getXMPPConnection().sendStanza(new InactiveIQ());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(iq.getType() == IQ.Type.error) {
                // Only the policy-violation condition gets an answer. Other errors are ignored.
                if (iq.getError().getCondition()== XMPPError.Condition.policy_violation) {
                    OasisXmppManager.getInstance().getXMPPConnection().sendStanza(new CreateInvisibleIQ());
                }
            }
        }
    }
}
