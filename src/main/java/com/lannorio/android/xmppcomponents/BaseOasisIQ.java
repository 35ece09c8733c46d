/*
 * Base class for the app's custom IQs. It passes the child element name and namespace up to IQ and
 * writes an extra xmlns attribute among the IQ's common attributes. That namespace is
 * jabber:client unless a subclass calls setNamespace.
 */
package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public abstract class BaseOasisIQ extends IQ {

    private static final String NAMESPACE = "jabber:client";
    protected String mNamespace;

    protected BaseOasisIQ(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);

        setNamespace(NAMESPACE);
    }

    protected void setNamespace(String ns) {
        mNamespace = ns;
    }

    protected String getNamespace() {
        return mNamespace;
    }

    @Override
    protected void addCommonAttributes(XmlStringBuilder xml) {
        // A null namespace leaves out the attribute entirely. When present, it is written before
        // the attributes the superclass adds.
        if (getNamespace() != null) {
            xml.optAttribute("xmlns", getNamespace());
        }
        super.addCommonAttributes(xml);
    }
}
