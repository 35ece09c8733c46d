/*
 * Builds a privacy-list IQ of type set whose query holds an empty active element. It is addressed
 * from the current member's JID when a session exists. Its subclasses keep this constructor and
 * replace only the query's content.
 */
package com.lannorio.android.xmppcomponents;

import com.lannorio.android.OasisSession;

import org.jivesoftware.smack.packet.Element;

public class ActiveIQ extends BaseOasisIQ {

    private static final String CHILD_ELEMENT_NAME = "query";

    private static final String CHILD_ELEMENT_NAMESPACE = "jabber:iq:privacy";

    public ActiveIQ() {
        super(CHILD_ELEMENT_NAME, CHILD_ELEMENT_NAMESPACE);
        setType(Type.set);
        if (OasisSession.getCurrentSession() != null)
            setFrom(OasisSession.getCurrentSession().getCurrentMember().getJid());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The opening query tag must be closed before the child element is appended inside it.
        xml.rightAngleBracket();
        xml.element(new Element() {
            @Override
            public CharSequence toXML() {
                return "<active/>";
            }
        });
        return xml;
    }
}
