/*
 * A Smack extension element named oasis, in its own namespace, that carries any set of string
 * attributes. Callers set attributes by name, toXML writes them all onto one self-closing element,
 * and OasisExtensionProvider builds one of these when parsing.
 */
package com.lannorio.android.xmpp.extensions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.ExtensionElement;

public class OasisExtension implements ExtensionElement {

    public static final String sElementName = "oasis";
    public static final String sNameSpace = "http://lannorio.com/xmpp";
    /**
     * Setting a name a second time replaces its earlier value, and the HashMap gives the
     * attributes no fixed order in the output.
     */
    private Map<String, String> mAttributesMap = new HashMap<String, String>();

    public void setAttribute(String name, String value) {
        mAttributesMap.put(name, value);
    }

    public String getAttribute(String name) {
        return mAttributesMap.get(name);
    }

    public Set<String> getAttributeNames() {
        return mAttributesMap.keySet();
    }

    @Override
    public String toXML() {
        // Example: a single attribute token=abc gives <oasis xmlns='...' token='abc' />, with
        // values written exactly as stored and a space after each attribute.
        StringBuilder buf = new StringBuilder("<");
        buf.append(getElementName());
        buf.append(" xmlns=\'").append(getNamespace()).append("\' ");
        for (String name : mAttributesMap.keySet()) {
            buf.append(name);
            buf.append("=\'").append(mAttributesMap.get(name)).append("\' ");
        }
        buf.append("/>");
        return buf.toString();
    }

    @Override
    public String getElementName() {
        return sElementName;
    }

    @Override
    public String getNamespace() {
        return sNameSpace;

    }
}
