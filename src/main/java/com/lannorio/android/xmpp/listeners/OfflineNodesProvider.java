/*
 * Parses an IQ that lists offline messages into OfflineNode records, one for each item element,
 * holding its type, name and node attributes. Parsing stops at the closing query tag or at the
 * first exception, which is printed. The nodes read so far are then passed to
 * OasisXmppChat.onOfflineMessageNodesReceived.
 */
package com.lannorio.android.xmpp.listeners;

import android.text.TextUtils;

import com.lannorio.android.xmpp.OasisXmppChat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineNodesProvider extends IQProvider {

    private static final String TAG = "OfflineNodesProvider";

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        List<OfflineNode> offlineNodeList = new ArrayList<OfflineNode>();

        while (!done) {
            try {
                int eventType = parser.next();
                String elementName = parser.getName();
                // Text events have no element name, so they are skipped.
                if (elementName == null) {
                    continue;
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if (elementName.equals("query"))
                        done = true;
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("item")) {
                        String type = parser.getAttributeValue(null, "type");
                        String name = parser.getAttributeValue(null, "name");
                        String nodeName = parser.getAttributeValue(null, "node");
                        OfflineNode offlineNode = new OfflineNode();
                        // A missing or empty attribute keeps the field's empty-string default, so
                        // a node never holds null.
                        if(!TextUtils.isEmpty(name))
                            offlineNode.name = name;
                        if(!TextUtils.isEmpty(nodeName))
                            offlineNode.node = nodeName;
                        if(!TextUtils.isEmpty(type))
                            offlineNode.type = type;
                        offlineNodeList.add(offlineNode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the loop, and the partial list is still delivered below.
                break;
            }
        }

        // hand the parsed offline message nodes to the chat manager
        OasisXmppChat.getInstance().onOfflineMessageNodesReceived(offlineNodeList);
        // Returns null instead of an IQ, so the list reaches the app only through the call above.
        return null;
    }

    /**
     * A plain holder whose fields are public, start as empty strings and are set directly by the
     * parser.
     */
    public static class OfflineNode {
        public String type = "";
        public String name = "";
        public String node = "";
    }
}
