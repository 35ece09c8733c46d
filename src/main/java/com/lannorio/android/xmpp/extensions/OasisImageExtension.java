/*
 * An image extension element that carries one image URL as its text. toXML escapes the URL for XML
 * and writes it between the opening and closing tags, and the nested provider reads that text back
 * into a new instance, so a URL makes the round trip through a message.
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

public class OasisImageExtension implements ExtensionElement {

  public static final String ELEMENT_NAME       = "image";
  public static final String NAME_SPACE         = "http://lannorio.com/image";

  private String             mImageUrl;

  /**
   * Leaves the URL null. The provider uses this constructor and then sets the field directly.
   */
  public OasisImageExtension() {

  }

  public OasisImageExtension(String imageUrl) {
    this.mImageUrl = imageUrl;
  }

  public String getImageUrl() {
    return mImageUrl;
  }

  @Override
  public String toXML() {
    StringBuilder sb = new StringBuilder();
    sb.append("<").append(ELEMENT_NAME).append(" xmlns='").append(NAME_SPACE);
    sb.append("'>").append(StringUtils.escapeForXML(mImageUrl)).append("</").append(ELEMENT_NAME);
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

  public static class OasisImageExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
        throws XmlPullParserException, IOException, SmackException {
      OasisImageExtension oie = new OasisImageExtension();
      // nextText returns the element's text up to its end tag, so an empty element gives an empty
      // string.
      oie.mImageUrl = parser.nextText();
      return oie;
    }
  }
}
