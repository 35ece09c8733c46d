/*
 * Builds an OasisExtension from a parsed element by copying only its token attribute, so every
 * other attribute is dropped and a missing token is stored as null.
 */
package com.lannorio.android.xmpp.extensions;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OasisExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        String number = parser.getAttributeValue(null, "token");
        OasisExtension nl = new OasisExtension();
        nl.setAttribute("token", number);
        return nl;
    }
}
