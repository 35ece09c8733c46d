/*
 * Parses the server's recent-chat list IQ into a RecentChatIQ and, on the way, rebuilds the app's
 * conversation list. Each chat element opens an item with its partner and start date. The body
 * that follows becomes a Conversation only when that partner matches a roster entry and a known
 * contact, and it then takes the contact's thumbnail, unread flag and presence. After the closing
 * list tag the method puts placeholder conversations at the front and pushes the list to
 * ConversationManager. It then requests offline message details if any headers are cached, raises
 * the loaded flags and posts ConversationListLoaded.
 */
package com.lannorio.android.xmpp.listeners;

import android.text.TextUtils;

import com.lannorio.android.events.ConversationListLoaded;
import com.lannorio.android.models.messenger.Conversation;
import com.lannorio.android.utilities.ConversationManager;
import com.lannorio.android.utilities.FunctionReleaseSwitchManager;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;
import com.lannorio.android.xmppcomponents.RecentChatIQ;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.roster.RosterEntry;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConversationListProvider extends IQProvider {

    /**
     * Static, and set only once a list has been parsed to its end. Nothing in this class clears
     * it.
     */
    public static boolean CONVERSATION_IS_LOADED;
    private static final String TAG = "ConversationListProvider";

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;

        RecentChatIQ recentChatIQ = new RecentChatIQ();
        // This map is keyed by username, the part before '@', and is matched below against the
        // prefix of the roster entry.
        Map<String, Contact> nameMaps = OasisXmppRoster.getInstance().getContactsMap();
        List<Conversation> conversations = new ArrayList<Conversation>();
        RecentChatIQ.Item item = null;
        // Loops until the closing list tag. Parser and IO errors are rethrown, while any other
        // exception from one entry is printed and the loop goes on with the next event.
        while (!done) {
            try {
                int eventType = parser.next();
                String elementName = parser.getName();
                // Text events have no element name, so they are skipped.
                if (elementName == null) {
                    continue;
                }

                if (eventType == XmlPullParser.END_TAG) {
                    if (elementName.equals("list"))
                        done = true;
                } else if (eventType == XmlPullParser.START_TAG) {
                    // The item is added to the IQ at once, even if its body is skipped later, so
                    // the IQ lists every chat while conversations keep only the matched contacts.
                    if (elementName.equals("chat")) {
                        item = new RecentChatIQ.Item();
                        recentChatIQ.getItems().add(item);
                        item.setWith(parser.getAttributeValue(null, "with"));
                        item.setStartDate(parser.getAttributeValue(null, "start"));
                    } else if (elementName.equals("from")) {

                    } else if (elementName.equals("to")) {

                    } else if (elementName.equals("body")) {
                        // A body that comes before any chat element has no item to fill.
                        if (item == null)
                            continue;
                        String jid = getJidFromRoster(item.getWith());

                        // Ignore users who are not in the current roster
                        if (jid == null) continue;

                        // A missing type counts as 0. A type that is not all digits leaves the
                        // item's type as it was.
                        String type = parser.getAttributeValue(null, "type");
                        if (type == null)
                            type =  Integer.toString(0);
                        // nextText moves past the body's end tag. An empty body keeps the item's
                        // earlier content, yet still builds a conversation with empty content.
                        String content = parser.nextText();
                        if (!TextUtils.isEmpty(content))
                            item.setContent(content);
                        if (!TextUtils.isEmpty(type) && TextUtils.isDigitsOnly(type)) {
                            item.setType(Integer.parseInt(type));
                        }
                        Conversation c = new Conversation();
                        c.setType(item.getType());
                        c.setWith(OasisXmppRoster.getFullNameFromJidOrNickName(jid));
                        c.setStartDate(item.getStartDate());
                        setupContent(c, item.getType(), content);
                        // getJidFromRoster only returns addresses that contain '@', so this index
                        // is always found; for example, ann@host gives ann.
                        String username = jid.substring(0, jid.indexOf("@"));
                        if (nameMaps.containsKey(username)) {
                            Contact contact = nameMaps.get(username);
                            c.setThumbnailUrl(contact.getThumbnailURL());
                            // The conversation counts as new if the contact has either a live or
                            // an offline unread message.
                            c.setHasNewMsg(contact.hasNewMessage() || contact.hasOfflineMessage());
                            c.setMode(OasisXmppRoster.getInstance().getRoster().getPresence(contact.getJid()));
                            conversations.add(c);
                        }
                    } else {
                        // To ignore the unknown elements
                    }
                }
            } catch (XmlPullParserException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Add placeholder conversations for new contacts only when the release switch enables it.
        if (FunctionReleaseSwitchManager.FAKE_CONVERSATION_OBJECT_ENABLED && OasisXmppRoster.getInstance().getNewContactsSet().size() != 0) {
            // Each entry goes to index 0, so the last key visited in the map ends up first.
            for (String key: OasisXmppRoster.getInstance().getNewContactsSet().keySet()) {
                // Each placeholder is inserted at index 0 before the manager update, so
                // placeholders sit at the front of the list.
                conversations.add(0, OasisXmppRoster.getInstance().getNewContactsSet().get(key));
            }
        }

        // When the list is empty the manager is not updated at all.
        if (!conversations.isEmpty())
            ConversationManager.getInstance().updateAllConversations(conversations);

        // if any messages in memory cache then sending retrieve request to load messages details
        if (!OasisXmppChat.getInstance().getOfflineMessageHeaderMap().isEmpty()) {
            OasisXmppChat.getInstance().sendRetrieveLatestOfflineMessages();
        }

        // Set after every parse that reaches the end of the list, even one with bad entries, so
        // waiting code is not blocked.
        CONVERSATION_IS_LOADED = true;
        // Posted after the flag is set, so subscribers that read CONVERSATION_IS_LOADED see true.
        EventBus.getDefault().post(new ConversationListLoaded());
        // OasisOfflineMessageDiscoIQResultListener polls this flag and stops waiting once it is
        // set.
        OasisXmppRoster.START_MEMBER_ONLINE_MONITOR = true;
        return recentChatIQ;
    }

    /**
     * Type 2 content is a template key. It is replaced by the template found under
     * TemplateNotification, and [Username] in it becomes the partner's name. For example, a
     * template Hi [Username] with partner Ann gives Hi Ann. Other types keep the text unchanged.
     */
    private static void setupContent(Conversation c, int type, String content) {
        if (type == 2) {
            content = LookupHelper.getInstance().getValue("TemplateNotification", content);
            c.setContent(content.contains("[Username]") ? content.replace("[Username]", c.getWith()) : content);
        } else {
            c.setContent(content);
        }
    }

    /**
     * Compares the user, ignoring case, with the part before '@' of each roster entry and returns
     * the first full entry address that matches. Entries without '@' are skipped, and the result
     * is null when nothing matches.
     */
    private String getJidFromRoster(String user) {
        Collection<RosterEntry > entries = OasisXmppRoster.getInstance().getRoster().getEntries();
        for (RosterEntry entry : entries) {
            int at = entry.getUser().indexOf("@");
            if (at >= 0 && entry.getUser().substring(0, at).equalsIgnoreCase(user))
                return entry.getUser();
        }
        return null;
    }
}
