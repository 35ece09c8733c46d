package com.lannorio.android.xmppcomponents;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArchiveIQProvider extends IQProvider<ArchiveIQ> {

	@Override
	public ArchiveIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		
		ArchiveIQ iq = new ArchiveIQ();
		
		boolean done = false;
		
		ArchiveIQ.Item item = null;
		// The parser starts on the chat element, whose start attribute is the base time of every item.
		String start = parser.getAttributeValue("", "start");
		
		// Reads until the closing chat tag. Each from or to element starts a new item, and a body
		// element fills the most recent one.
		while(!done) {
			int event = parser.next();
			if(event == XmlPullParser.END_TAG && parser.getName().equals("chat")) done = true;
			
			if(event == XmlPullParser.START_TAG) {
				if(parser.getName().equals("from") || parser.getName().equals("to")) {
					
					item = new ArchiveIQ.Item();
					iq.getItems().add(item);

					item.setItemType(parser.getName());
					if(start != null) {
						item.setStart(start);
					}
					// A missing secs attribute gives null, and Long.parseLong then throws
					// NumberFormatException.
					item.setSeconds(Long.parseLong(parser.getAttributeValue(
							"", "secs")));
					
				}
				 
				// A body element seen before any from or to element is skipped.
				if(parser.getName().equals("body") && item!= null) {
					item.setContent(parser.nextText());
				}
			}
		}
		
		return iq;
	}
}
