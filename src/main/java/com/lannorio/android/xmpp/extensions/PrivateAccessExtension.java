/*
 * Defines a Smack extension carried in presence stanzas whose only content is an action word, and
 * the provider that reads it back. toXML writes the action as the text of a privateaccess element
 * in the NAME_SPACE namespace. PrivateAccessProvider builds a new extension from that element's
 * text, so the two sides must agree on ELEMENT_NAME and NAME_SPACE.
 */
package com.lannorio.android.xmpp.extensions;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Carried by an available presence to grant ("give") or revoke ("remove") the receiver's access
 * to the sender's private photos.
 */
public class PrivateAccessExtension implements ExtensionElement {

  public static final String ELEMENT_NAME = "privateaccess";
  public static final String NAME_SPACE   = "http://lannorio.com/privateaccess";

  public static final String ACTION_GIVE   = "give";
  public static final String ACTION_REMOVE = "remove";

  /**
   * Any string is kept without a check against ACTION_GIVE or ACTION_REMOVE; a null action is
   * written by toXML as the text null.
   */
  private String             mAction;

  public PrivateAccessExtension(String action) {
    this.mAction = action;
  }

  public String getAction() {
    return mAction;
  }

  @Override
  public String toXML() {
    // For ACTION_GIVE this yields <privateaccess xmlns='NAME_SPACE'>give</privateaccess>, with the
    // namespace constant in place of NAME_SPACE.
    StringBuilder sb = new StringBuilder();
    sb.append("<").append(ELEMENT_NAME).append(" xmlns='").append(NAME_SPACE);
    sb.append("'>").append(mAction).append("</").append(ELEMENT_NAME);
    sb.append(">");
    return sb.toString();
  }

  @Override
  public String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  public String getNamespace() {
    return NAME_SPACE;
  }

  /**
   * Takes the action from the element's text only, with no check that it is one of the two action
   * constants.
   */
  public static class PrivateAccessProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
        throws XmlPullParserException, IOException, SmackException {
      // nextText leaves the parser on the closing tag, as Smack expects.
      return new PrivateAccessExtension(parser.nextText());
    }
  }
}
