/*
 * Builds an XMPP set request <remove xmlns='urn:xmpp:archive' with='…'/>, carrying the given with
 * value as an attribute.
 */
package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.IQ;

public class RemoveChatHistoryIQ extends BaseOasisIQ{

    private static final String CHILD_ELEMENT_NAME = "remove";
    private static final String CHILD_ELEMENT_NAMESPACE = "urn:xmpp:archive";

    private String with;

    public RemoveChatHistoryIQ(String with) {
        super(CHILD_ELEMENT_NAME, CHILD_ELEMENT_NAMESPACE);
        setType(Type.set);
        this.with = with;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        // The attribute must be written before rightAngleBracket closes the opening tag.
        xml.attribute("with", with);
        xml.rightAngleBracket();
        return xml;
    }
}
