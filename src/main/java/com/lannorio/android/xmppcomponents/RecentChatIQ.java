/*
 * Builds an XMPP get request whose child is <list xmlns='urn:xmpp:archive'>, holding a result-set
 * element that limits the reply to one result. Item holds one archived-chat entry. The items list
 * starts empty, and getItems hands out the list itself, so entries added through it belong to this
 * IQ.
 */
package com.lannorio.android.xmppcomponents;

import com.lannorio.android.utilities.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;

public class RecentChatIQ extends BaseOasisIQ {

    private static final String CHILD_ELEMENT_NAME = "list";
    private static final String CHILD_ELEMENT_NAMESPACE = "urn:xmpp:archive";

    private List<Item> mItems = new ArrayList<Item>();

    public RecentChatIQ() {
        super(CHILD_ELEMENT_NAME, CHILD_ELEMENT_NAMESPACE);
        setType(IQ.Type.get);
    }

    public List<Item> getItems() {
        return mItems;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {

        // Closes the <list ...> opening tag first, so the nested <set> is written as content of
        // the element and not inside its tag.
        xml.rightAngleBracket();

        xml.element(new Element() {
            @Override
            public CharSequence toXML() {
                return  "<set xmlns='http://jabber.org/protocol/rsm'>" +
                            "<max>1</max>" +
                        "</set>";
            }
        });

        return xml;
    }

    public static class Item {

        public static final String FROM = "from";
        public static final String TO = "to";

        private int mType;
        private String mContent;
        private String mWith;
        private Date mStartTime;

        public void setType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }

        public void setContent(String content) {
            mContent = content;
        }

        public String getContent() {
            return mContent;
        }

        public void setWith(String with) {
            mWith = with;
        }

        public String getWith() {
            return mWith;
        }

        /**
         * Stores the given UTC time string after TimeUtils converts it to local time.
         */
        public void setStartDate(String startTime) {
            mStartTime = TimeUtils.convertTimeZoneFromUTCToLocal(startTime);
        }

        public Date getStartDate() {
            // With no start time set, the first call stores the current time, so later calls
            // return that same instant.
            if (mStartTime == null) {
                mStartTime = new Date();
            }

            return mStartTime;
        }
    }
}
