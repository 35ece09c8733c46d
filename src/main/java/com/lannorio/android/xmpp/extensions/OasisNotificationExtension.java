/*
 * A notification extension element whose text is a notification string. toXML escapes that string
 * for XML and wraps it in the element, and the nested provider reads the text back into a new
 * instance.
 */
package com.lannorio.android.xmpp.extensions;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OasisNotificationExtension implements ExtensionElement {

  public static final String ELEMENT_NAME    = "notification";
  public static final String NAME_SPACE      = "http://lannorio.com/notification";

  /**
   * Starts as an empty string, not null, so an instance built with the no-argument constructor
   * writes an empty element body.
   */
  private String             mNotification="";

  public OasisNotificationExtension() {

  }

  public OasisNotificationExtension(String notification) {
    this.mNotification = notification;
  }

  public String getNotification() {
    return mNotification;
  }

  @Override
  public String toXML() {
    StringBuilder sb = new StringBuilder();
    sb.append("<").append(ELEMENT_NAME).append(" xmlns='").append(NAME_SPACE);
    sb.append("'>").append(StringUtils.escapeForXML(mNotification)).append("</").append(ELEMENT_NAME);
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

  public static class OasisNotificationProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
        throws XmlPullParserException, IOException, SmackException {
      OasisNotificationExtension extension = new OasisNotificationExtension();
      // The message listener treats this text as a template key when it handles a type 2 message,
      // and looks it up under TemplateNotification.
      extension.mNotification = parser.nextText();
      return extension;
    }
  }
}
