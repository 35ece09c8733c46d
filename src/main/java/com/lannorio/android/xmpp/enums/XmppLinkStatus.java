package com.lannorio.android.xmpp.enums;

/**
 * Oasis xmpp enums:
 * Some xmpp workflows are always and only on a known sent/received enum set,
 * so we define a set of values here.
 */
public enum XmppLinkStatus {

    NONE("none"),
    SENT("sent"),
    RECEIVED("received"),
    CONTACT("contact"),
    /**
     * CONTACT_PENDING shares the wire value "contact" and DELETED_BY_YOU shares "none", so a
     * lookup by string cannot tell these pairs apart.
     */
    CONTACT_PENDING("contact"),
    DELETED_BY_YOU("none"),
    DELETED_YOU("deleted"),;

    private String mValue;

    XmppLinkStatus(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
