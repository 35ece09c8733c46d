/*
 * Reads an extension element whose text is JSON and acts on its command instead of building an
 * element, so parse returns null on every path. An "Alert" command stores a new unread, new alert
 * for the current member in AlertDBHelper and then posts it on the EventBus. "AdFreeDone" turns on
 * ad-free mode for the current session, and any other command is ignored.
 */
package com.lannorio.android.xmppcomponents;

import com.lannorio.android.OasisSession;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.utilities.DBHelper.AlertDBHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlertPacketProvider extends ExtensionElementProvider<ExtensionElement> {

    @Override
    public ExtensionElement parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        // nextText consumes the element's whole text content as a single JSON string.
        String jsonString = parser.nextText();
        try {
            JSONObject json = new JSONObject(jsonString);

            if (json.has("command")) {
                String cmd = json.getString("command");
                if (cmd == null) {
                    return null;
                } else {
                    if (cmd.equals("Alert")) {
                        Alert a = new Alert();
                        a.setCommand(cmd);
                        // content, username and alertCode are required: if any is missing,
                        // getString throws a JSONException, which is caught below, and nothing is
                        // stored or posted. thumbnail, memberId and images are optional.
                        a.setContent(json.getString("content"));
                        a.setUserName(json.getString("username"));
                        a.setAlertCode(json.getString("alertCode"));
                        if (json.has("thumbnail"))
                            a.setThumbnailURL(json.getString("thumbnail"));
                        a.setReceivedDate(new Date());
                        if (json.has("memberId"))
                            a.setMemberId(json.getString("memberId"));
                        // Only the first URL in images is kept, and an empty array throws a
                        // JSONException, which ends the alert handling.
                        if (json.has("images"))
                            a.setImageURL(json.getJSONArray("images").getString(0));
                        a.setIsRead(false);
                        a.setIsNew(true);
                        a.setOwnerId(OasisSession.getCurrentSession().getMemberId());
                        a.setType(0);

                        // The alert is inserted into the database before it is posted, so it has
                        // been stored by the time it is posted.
                        AlertDBHelper.getInstance().insert(a);

                        EventBus.getDefault().post(a);
                    } else if (cmd.equals("AdFreeDone")) {
                        OasisSession.getCurrentSession().activateAdFree();
                    }
                }
            }
        } catch (JSONException e) {
            // JSON errors are only printed, and the method still returns null.
            e.printStackTrace();
        }

        return null;
    }
}
