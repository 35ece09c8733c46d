/*
 * Reuses ActiveIQ's privacy-list set header, but its active element names the invisible list, so
 * the request selects that list instead of declining an active list as the empty element does.
 */
package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.Element;

public class InactiveIQ extends ActiveIQ {

    public InactiveIQ() {
        super();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The query tag must be closed before the active element is appended inside it.
        xml.rightAngleBracket();
        xml.element(new Element() {
            @Override
            public CharSequence toXML() {
                return "<active name='invisible'/>";
            }
        });
        return xml;
    }
}
