/*
 * Models an archive retrieval IQ. The JID constructor builds a get request for the conversation
 * with that JID, capped through result set management at 300 entries. The no-arg constructor
 * creates a result IQ with an empty items list, which getItems exposes to be filled. Each Item
 * holds one archived entry: its direction, its content, a collection start time read from a UTC
 * timestamp, and an offset in seconds from that start.
 */
package com.lannorio.android.xmppcomponents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Element;

public class ArchiveIQ extends BaseOasisIQ {

    private static final String CHILD_ELEMENT_NAME = "retrieve";
    private static final String CHILD_ELEMENT_NAMESPACE = "urn:xmpp:archive";

    private String jid;
    private List<Item> items;

    public static class Item {

        public static final String FROM = "from";
        public static final String TO = "to";

        private String itemType;
        private Date start;
        private String content;
        private long seconds;

        /**
         * The default zone is captured once, when each Item is created, and setStart later uses
         * it.
         */
        private TimeZone mTimeZone = TimeZone.getDefault();

        public String getItemType() {
            return itemType;
        }

        public void setItemType(String itemType) {
            this.itemType = itemType;
        }

        public long getSeconds() {
            return seconds;
        }

        public void setSeconds(long seconds) {
            this.seconds = seconds;
        }

        /**
         * Keeps the text before the last '.', dropping fractional seconds and anything after them,
         * and parses it as UTC. The input must contain a '.', or the substring call throws.
         * Formatting the date in the captured zone and parsing it back in that same zone gives the
         * same instant. If parsing fails, the trace is printed and the previous start is kept.
         */
        public void setStart(String start) {
            try {
                String startDate = start.substring(0, start.lastIndexOf("."));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // assume from server the time was in UTC
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormat.parse(startDate);

                dateFormat.setTimeZone(mTimeZone);
                this.start = dateFormat.parse(dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        public Date getStart() {
            return start;
        }

        /**
         * Adds the offset to start in milliseconds; for example, seconds = 90 gives start plus
         * 90000 ms. It returns null while start is unset.
         */
        public Date getDate() {
            if (start != null) {
                return new Date(start.getTime() + (seconds * 1000));
            }
            return null;
        }

        /**
         * Also adds the default zone's offset at start. For example, in a zone two hours ahead of
         * UTC with seconds = 30, the result is start + 7200000 + 30000 ms.
         */
        public Date getArchivedDate() {
            if (start != null) {
                TimeZone tz = TimeZone.getDefault();
                return new Date(start.getTime() + tz.getOffset(start.getTime()) + (seconds * 1000));
            }
            return null;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    public ArchiveIQ(String jid) {
        super(CHILD_ELEMENT_NAME, CHILD_ELEMENT_NAMESPACE);
        this.jid = jid;
        setType(Type.get);
        items = new ArrayList<>();
    }

    public ArchiveIQ() {
        super(CHILD_ELEMENT_NAME, CHILD_ELEMENT_NAMESPACE);
        setType(Type.result);
        items = new ArrayList<>();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The peer goes into the with attribute. The no-arg result constructor leaves jid unset.
        xml.attribute("with", jid);
        xml.rightAngleBracket();
        xml.element(new Element() {
            @Override
            public CharSequence toXML() {
                // The RSM set element limits the server's reply to at most 300 items.
                return "<set xmlns='http://jabber.org/protocol/rsm'><max>300</max></set>";
            }
        });
        return xml;
    }

    public List<Item> getItems() {
        return items;
    }
}
