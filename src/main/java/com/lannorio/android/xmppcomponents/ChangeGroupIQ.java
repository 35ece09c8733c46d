/*
 * Builds a roster set IQ that places the contact with the given JID into one group. The item name
 * is taken from the local part of the JID, and the IQ is sent from the current member's JID when a
 * session exists.
 */
package com.lannorio.android.xmppcomponents;

import com.lannorio.android.OasisSession;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.util.StringUtils;

public class ChangeGroupIQ extends BaseOasisIQ {

    private static final String CHILD_ELEMENT_NAME = "query";
    private static final String CHILD_ELEMENT_NAMESPACE = "jabber:iq:roster";

    private String jid;
    private String name;
    private String group;

    public ChangeGroupIQ(String jid, String group) {
        super(CHILD_ELEMENT_NAME, CHILD_ELEMENT_NAMESPACE);
        this.jid = jid;
        this.group = group;
        // The name is the text before '@', so a JID of the form local@domain gives the name local.
        // A JID without '@' makes indexOf return -1, and substring then throws.
        this.name = jid.substring(0, jid.indexOf("@"));
        setType(Type.set);
        if (OasisSession.getCurrentSession() != null)
            setFrom(OasisSession.getCurrentSession().getCurrentMember().getJid());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The query's opening tag is closed so that the item is written as its child.
        xml.rightAngleBracket();
        xml.element(new Element() {
            @Override
            public CharSequence toXML() {
                // values are escaped so they cannot break out of the XML
                return String.format("<item name='%s' jid='%s'><group>%s</group></item>",
                        StringUtils.escapeForXML(name), StringUtils.escapeForXML(jid),
                        StringUtils.escapeForXML(group));
            }
        });
        return xml;
    }
}
