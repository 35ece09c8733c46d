/*
 * Reuses ActiveIQ's privacy-list set header but sends a list named invisible. The list holds one
 * rule, at order 1, that denies outgoing presence.
 */
package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.Element;

public class CreateInvisibleIQ extends ActiveIQ {

    public CreateInvisibleIQ() {
        super();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The query tag must be closed before the list definition is appended inside it.
        xml.rightAngleBracket();
        xml.element(new Element() {
            @Override
            public CharSequence toXML() {
                return "<list name='invisible'><item action='deny' order='1'><presence-out/></item></list>";
            }
        });
        return xml;
    }
}
