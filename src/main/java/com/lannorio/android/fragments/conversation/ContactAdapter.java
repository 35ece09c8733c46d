/*
 * Backs an expandable list of contact groups in which each group header is a label and each child
 * row shows one contact with a presence dot, mood text, unread-chat marker and thumbnail. Group 0
 * can also hold one banner-ad row. getChildrenCount adds that ad slot to group 0's contact count,
 * and getChildView maps a child position back to a contact index around it, so both must use the
 * same condition. A single AdView is created in the constructor and moved between recycled rows.
 * Row touches go through a swipe listener that forwards dismiss, click and long-press to the
 * caller's callbacks, and a long-press also starts a drag that carries the contact's JID.
 */
package com.lannorio.android.fragments.conversation;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.widgets.helpers.SwipeDismissExpandableViewTouchListener;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

public class ContactAdapter extends BaseExpandableListAdapter {

    private static final String TAG = ContactAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Contacts keyed by group name; getChildrenCount returns 0 for a group name missing from this
     * map.
     */
    private Map<String, List<Contact>> mGroupedContacts;
    /**
     * Group names in display order; group positions index into this list, and position 0 is the
     * only group that can carry the ad row.
     */
    private List<String> mGroups;
    private SwipeDismissExpandableViewTouchListener.DismissCallbacks mTouchListener;
    private View.OnDragListener mDragListener;
    /**
     * Child position of the ad row inside group 0; contacts from this index on are shown one
     * position further down.
     */
    private int mAdsIndex;
    private AdRequest mAdRequest;
    private ContactListener mContactListener;
    /**
     * One banner view shared by the whole adapter; getChildView detaches it from whichever
     * FrameLayout holds it before adding it to the row being bound.
     */
    private AdView mAdsView;

    /**
     * Notified when the shared banner finishes loading an ad.
     */
    public interface ContactListener {
        void onAdsReady(AdView adsView);
    }

    public ContactAdapter(Context c, List<String> groups, Map<String, List<Contact>> groupedContacts,
                          View.OnDragListener l, SwipeDismissExpandableViewTouchListener.DismissCallbacks touchListener,
                          int adsIndex, AdRequest adRequest, ContactListener contactListener) {
        mContext = c;
        mGroups = groups;
        mGroupedContacts = groupedContacts;
        mTouchListener = touchListener;
        mDragListener = l;
        mAdsIndex = adsIndex;
        mAdRequest = adRequest;
        mContactListener = contactListener;

        // Built with the application context rather than mContext; the ad unit and size are set
        // once here, and loading waits until an ad row is first bound.
        mAdsView = new AdView(OasisApplication.getAppContext());
        mAdsView.setAdUnitId(mContext.getResources().getString(R.string.Contacts_320x50));
        mAdsView.setAdSize(AdSize.BANNER);
    }

    @Override
    public Object getChild(int group, int child) {
        // Returns null for every position; rows read their Contact straight from mGroupedContacts
        // in getChildView.
        return null;
    }

    @Override
    public long getChildId(int group, int child) {
        // Every child reports id 0, in line with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        int realPosition = childPosition;
        // The ad slot exists only when getChildrenCount counted it.
        final boolean hasAdSlot = groupPosition == 0 && OasisSession.shouldShowAds() && mAdRequest != null;
        // Maps the list position to an index in the group's contact list. Example with mAdsIndex 2
        // in group 0: positions 0 and 1 are contacts 0 and 1, position 2 is the ad, and position 3
        // is contact 2.
        if (hasAdSlot && childPosition > mAdsIndex) {
            realPosition--;
        }
        // A null contact marks the ad slot and sends the bind into the ad branch below.
        final Contact contact = (realPosition < mGroupedContacts.get(mGroups.get(groupPosition)).size() && !(hasAdSlot
                && childPosition == mAdsIndex)) ? mGroupedContacts.get(mGroups.get(groupPosition)).get(realPosition) : null;
        View v;
        ViewHolder holder;
        // A fresh row is inflated and its subviews are cached in a ViewHolder tag. A recycled row
        // reuses that holder, and only its contact and group are updated, so the view state set
        // below is rewritten on each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_contact, parent, false);
            holder = new ViewHolder(groupPosition, contact, (ImageView)v.findViewById(R.id.chat_icon),
                (ImageView)v.findViewById(R.id.photo_thumb), (ImageView)v.findViewById(R.id.status_imageview),
                (TextView)v.findViewById(R.id.username_textview), (TextView)v.findViewById(R.id.moodmessage_textview), contact == null ? null : contact.getThumbnailURL(),
                (FrameLayout) v.findViewById(R.id.ads), v.findViewById(R.id.noads));
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder)v.getTag();
            holder.contact = contact;
            holder.groupNo = groupPosition;
        }

        // Ad row. It is only shown when an AdRequest was given.
        if (contact == null && mAdRequest != null) {
            holder.adsViewContainer.setVisibility(View.VISIBLE);
            // Clears whatever the recycled container held before the shared banner goes in.
            holder.adsViewContainer.removeAllViews();

            // Detaches the banner from its previous row, because Android's addView throws if the
            // view still has a parent.
            if (mAdsView.getParent() != null && mAdsView.getParent() instanceof FrameLayout) {
                ((FrameLayout) mAdsView.getParent()).removeAllViews();
            }
            holder.adsViewContainer.addView(mAdsView);
            holder.noads.setVisibility(View.GONE);

            // Loading starts only once. After the first call the banner has a listener, so later
            // binds skip this block even though each new holder's hasLoadedAds starts false.
            if (!holder.hasLoadedAds && mAdsView.getAdListener() == null) {
                mAdsView.loadAd(mAdRequest);
                mAdsView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Marks the holder that was captured when loading started.
                        holder.hasLoadedAds = true;
                        if (mContactListener != null) {
                            mContactListener.onAdsReady(mAdsView);
                        }
                    }
                });
            }
            // The ad row gets no swipe listener, so a handler left from a recycled contact row
            // does not act on it.
            v.setOnTouchListener(null);
            return v;
        }

        // Contact row: hides the ad container and shows the normal layout, undoing any earlier ad
        // binding of this recycled view.
        holder.adsViewContainer.setVisibility(View.GONE);
        holder.noads.setVisibility(View.VISIBLE);
        String contactName = contact.getUserName();
        final TextView contactNameTV = holder.userTV;
        final ImageView contactIconIV = holder.photoIV;
        final TextView contactMoodTV = holder.moodMessageTV;
        final ImageView chatIconIV = holder.chatIconIV;
        final ImageView statusIconIV = holder.statusIV;
        // Lets the row receive drag events through the caller's drag listener.
        v.setOnDragListener(mDragListener);
        // if contact's name is empty, don't display info for this contact
        if (contactName.equals("")) {
            // An empty name becomes a placeholder row with a "none" label at 17sp in a lighter
            // color, with the icon, mood, chat and status views hidden.
            contactNameTV.setText(mContext.getString(R.string.contacts_group_none));
            contactNameTV.setTextColor(mContext.getResources().getColor(R.color.oasis_title_light_blue));
            contactNameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            contactIconIV.setVisibility(View.GONE);
            contactMoodTV.setVisibility(View.GONE);
            chatIconIV.setVisibility(View.GONE);
            statusIconIV.setVisibility(View.GONE);

            // The placeholder gets no swipe, click or long-press handling.
            v.setOnTouchListener(null);
        } else {
            // current contact's icon is set later
            contactIconIV.setImageDrawable(null);
            contactIconIV.setVisibility(View.VISIBLE);

            contactMoodTV.setVisibility(View.VISIBLE);
            contactNameTV.setText(contactName);
            // Real contacts use 21sp and the dark color, which resets any placeholder styling left
            // on a recycled row.
            contactNameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            contactNameTV.setTextColor(ContextCompat.getColor(mContext,R.color.oasis_title_dark_blue));
            Map<String, List<String>> offlineMessageHeaderMap = OasisXmppChat.getInstance().getOfflineMessageHeaderMap();

            // The unread marker shows when the offline header map has the lower-cased user name as
            // a key, or when the contact itself is flagged with a new message.
            if (offlineMessageHeaderMap.containsKey(contact.getUserName().toLowerCase())
                    || contact.hasNewMessage()) {
                chatIconIV.setVisibility(View.VISIBLE);
            } else {
                chatIconIV.setVisibility(View.GONE);
            }

            statusIconIV.setVisibility(View.VISIBLE);
            // Removed contacts show a hollow gray dot and a fixed status text instead of roster
            // presence.
            if (contact.isUnsubscribe()) {
                statusIconIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hollow_dot_gray));
                contactMoodTV.setText(mContext.getString(R.string.chat_contact_removed_statusmsg));
            } else {
                Presence presence = OasisXmppRoster.getInstance().getRoster()
                              .getPresence(contact.getJid());
                // The unavailable and error presence types both count as offline.
                if (presence.getType().equals(Presence.Type.unavailable) || presence.getType().equals(Presence.Type.error)) {
                    statusIconIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.dot_gray));
                    contactMoodTV.setText(OasisApplication.getAppContext().getString(R.string.presence_offline));
                } else {
                    Presence.Mode mode = presence.getMode();
                    // A null mode counts as available (green), away and xa share orange, and dnd
                    // is red; any other mode leaves the status drawable as it was.
                    if(mode == Presence.Mode.available || mode == null) {
                        statusIconIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.dot_green));
                    } else if(mode == Presence.Mode.away || mode == Presence.Mode.xa) {
                        statusIconIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.dot_orange));
                    } else if(mode == Presence.Mode.dnd) {
                        statusIconIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.dot_red));
                    }
                    // The mood message wins, and the presence status text is used only when the
                    // mood is null or empty.
                    contactMoodTV.setText(TextUtils.isEmpty(contact.getMoodMessage()) ? contact.getPresenceStatus() : contact.getMoodMessage());
                }
            }
            final String url = contact.getThumbnailURL();
            // Stored on the holder so the async image callback can check whether this row still
            // shows the same URL.
            holder.url = url;

            if (url != null) {
                VolleyClient.getInstance().getImageLoader().get(contact.getThumbnailURL(),
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                // Sets the bitmap only if the response URL still matches the
                                // holder's current url, compared case-insensitively, so a row
                                // rebound to another contact during the load ignores the old
                                // image.
                                if (holder.url != null && response.getRequestUrl().equalsIgnoreCase(holder.url)) {
                                    contactIconIV.setVisibility(View.VISIBLE);
                                    contactIconIV.setImageBitmap(response.getBitmap());
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Image Load Error: " + error.getMessage());
                        }
                    }
                );
            }

            // Wraps the caller's callbacks: each one forwards only when mTouchListener is set, and
            // a click also hides the unread marker at once.
            v.setOnTouchListener(new SwipeDismissExpandableViewTouchListener(v, contact, new SwipeDismissExpandableViewTouchListener.DismissCallbacks() {
                @Override
                public void onDismiss(Contact contact) {
                    if (mTouchListener != null) {
                        mTouchListener.onDismiss(contact);
                    }
                }

                @Override
                public void onClick(Contact contact) {
                    if (mTouchListener != null) {
                        mTouchListener.onClick(contact);
                    }
                    chatIconIV.setVisibility(View.GONE);
                }

                @Override
                public void onLongPress(Contact contact, View view) {
                    View.DragShadowBuilder ds = new MyDragShadowBuilder(view);
                    ClipData.Item item = new ClipData.Item(contact.getJid());
                    String[] mime = new String[1];
                    mime[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    // The drag label is the source group position as text, and the single item is
                    // the contact's JID as plain text, so both travel with the drag.
                    ClipData data = new ClipData(String.valueOf(groupPosition), mime, item);
                    // The dragged row view is passed as the drag's local state, with flags 0.
                    view.startDrag(data, ds, view, 0);
                    if (mTouchListener != null) {
                        mTouchListener.onLongPress(contact, view);
                    }
                }
            }));
        }

        return v;
    }

    @Override
    public int getChildrenCount(int group) {
        // Adds one slot to group 0 under the same three conditions getChildView uses for
        // hasAdSlot; if only one side changes, contacts shift against the ad. Example: 5 contacts
        // in group 0 with ads on gives 6 children.
        int adsCount = OasisSession.shouldShowAds() && group == 0 && mAdRequest != null ? 1 : 0;
        // Null data, or a group name absent from the map, gives 0 children.
        return mGroupedContacts == null || mGroups == null
                ? 0 : mGroupedContacts.containsKey(mGroups.get(group)) ? mGroupedContacts.get(mGroups.get(group)).size() + adsCount : 0;
    }

    @Override
    public Object getGroup(int group) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int group) {
        return 0;
    }

    @Override
    public View getGroupView(final int group, boolean isExpanded, View convertView, ViewGroup parent) {
        String header = mGroups.get(group);
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each header is inflated fresh on every call, and convertView is not reused.
        View v = inflater.inflate(R.layout.row_contact_header, parent, false);
        ((TextView)v.findViewById(R.id.header_textview)).setText(header);
        v.setOnDragListener(mDragListener);
        // The tag carries only the group position, with a null contact, so both kinds of row hold
        // a ViewHolder with groupNo.
        v.setTag(new ViewHolder(group, null, null, null, null, null, null, null, null, null));
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }

    /**
     * Drag shadow: a light-gray box the size of the dragged view, with the view drawn on top of
     * it.
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        /**
         * Each builder keeps its own view and drawable, so only the view of its own drag is
         * drawn.
         */
        private Drawable shadow;
        private View myV;

        public MyDragShadowBuilder(View v) {
            super(v);
            myV = v;
            shadow = new ColorDrawable(Color.LTGRAY);
        }
        @Override
        public void onProvideShadowMetrics (Point size, Point touch) {
            // The shadow matches the view's size, with the touch point at its center; for example,
            // a 400x120 row gives a touch point of 200,60.
            int width = getView().getWidth();
            int height = getView().getHeight();
            shadow.setBounds(0,0, width, height);
            size.set(width, height);
            touch.set(width/2, height/2);
        }
        @Override
        public void onDrawShadow(Canvas canvas) {
            // Gray is drawn first and the view second, so transparent parts of the view show gray.
            shadow.draw(canvas);
            myV.draw(canvas);
        }
    }

    /**
     * Cache of one row's subviews plus the contact and group it shows; header rows fill in only
     * groupNo.
     */
    public class ViewHolder {
        public ImageView chatIconIV;
        public ImageView photoIV;
        public ImageView statusIV;
        public TextView userTV;
        public TextView moodMessageTV;
        public int groupNo;
        public Contact contact;
        public String url;
        /**
         * Set only from the ad listener, so it stays false on holders other than the one bound
         * when the first load started.
         */
        public boolean hasLoadedAds = false;
        public FrameLayout adsViewContainer;
        public View noads;

        public ViewHolder(int groupNo, Contact contact, ImageView chatIconIV, ImageView photoIV, ImageView statusIV, TextView userTV, TextView moodMessageTV, String url,
                   FrameLayout adsViewContainer, View vi) {
            this.chatIconIV = chatIconIV;
            this.photoIV = photoIV;
            this.statusIV = statusIV;
            this.userTV = userTV;
            this.moodMessageTV = moodMessageTV;
            this.groupNo = groupNo;
            this.contact = contact;
            this.url = url;
            this.adsViewContainer = adsViewContainer;
            // noads is the non-ad content, shown for contact rows and hidden on the ad row.
            noads = vi;
        }
    }
}
