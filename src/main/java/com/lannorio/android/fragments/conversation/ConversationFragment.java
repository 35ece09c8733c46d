/*
 * Shows the conversations held by ConversationManager and refreshes them from roster data whenever
 * EventBus events arrive on the main thread. Every refresh ends in buildList, which drops
 * conversations whose partner is not in the roster contacts map, sets their presence mode, decodes
 * text content, sorts the list and then either creates the adapter or notifies it. The adapter and
 * click listener keep the list from their first build, and later builds only notify the adapter.
 * EventBus registration happens in onCreateView and is undone in onDestroyView. A banner ad is
 * added only when the session allows ads.
 */
package com.lannorio.android.fragments.conversation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.ConversationListLoaded;
import com.lannorio.android.events.ConversationRemovedEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.events.NewSelfSentMessageEvent;
import com.lannorio.android.events.RosterPresenceUpdateEvent;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.chat.ChatUtils;
import com.lannorio.android.models.messenger.Conversation;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.ConversationManager;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.listeners.ConversationListProvider;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationFragment extends BaseFragment {

    private static final String TAG = "ConversationFragment";
    private TextView mTxtEmpty;
    private ListView mLstConversation;
    private ConversationAdapter mAdapterConversation;
    private OasisXmppManager mXmppManager;
    private FrameLayout mLayoutAds;
    private AdView adView;
    private AdRequest adRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        mTxtEmpty = (TextView) rootView.findViewById(R.id.tv_no_conversation);
        mLstConversation = (ListView) rootView.findViewById(R.id.lst_conversations);

        mLayoutAds = (FrameLayout) rootView.findViewById(R.id.layout_ads);
        // The ad view is created only when ads are allowed, and the request is made here but
        // loaded in onViewCreated. Without ads, the container is hidden and adView stays null,
        // which every later lifecycle call checks for.
        if (OasisSession.shouldShowAds()) {
            adView = new AdView(getActivity());
            adView.setTag("adsView");
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getResources().getString(R.string.Contacts_320x50));
            mLayoutAds.removeAllViews();
            mLayoutAds.addView(adView);
            adRequest = AdHelper.getTempAdRequest();
        } else {
            mLayoutAds.setVisibility(View.GONE);
        }

        // Registering here pairs with the unregister in onDestroyView, so events are received only
        // while a view exists.
        EventBus.getDefault().register(this);
        mXmppManager = OasisXmppManager.getInstance();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (adView != null) {
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until the provider reports the list as loaded, a progress indicator is shown; the
        // ConversationListLoaded handler later hides it and builds the list.
        if (ConversationListProvider.CONVERSATION_IS_LOADED) {
            buildList();
        } else {
            showProgress(-1);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void setupOptionsMenu() {
        setupOptions(true, true, false, false, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Clearing the adapter makes the next buildList create a new one and attach it to the new
        // ListView after the view is recreated.
        mAdapterConversation = null;
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Filters, updates and sorts the manager's conversations in place, then shows either the list
     * or the empty text.
     */
    private void buildList() {
        final List<Conversation> conversations = ConversationManager.getInstance().getConversations();
        Iterator<Conversation> iterator = conversations.iterator();
        while (iterator.hasNext()) {
            Conversation conversation = iterator.next();
            // A conversation whose partner has no roster contact is removed from the manager's
            // list itself, through the iterator, so the loop can continue safely.
            boolean isConversationValid = updateConversationMode(conversation);
            if (!isConversationValid) {
                iterator.remove();
                continue;
            }
            // Only conversations of type 0 have their content passed through
            // ChatUtils.decodeMessage.
            if (conversation.getType() == 0) {
                conversation.setContent(ChatUtils.decodeMessage(conversation.getContent()));
            }
        }
        // The order comes from Conversation's own natural ordering.
        Collections.sort(conversations);
        if (mAdapterConversation == null) {
            mAdapterConversation = new ConversationAdapter(getActivity(), R.layout.adapter_conversation, conversations);
            mLstConversation.setAdapter(mAdapterConversation);
            mLstConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The new-message flag is cleared before the partner name is handed to the
                    // target fragment. That fragment must be a ConversationContainerFragment, or
                    // the cast fails.
                    conversations.get(position).setHasNewMsg(false);
                    ((ConversationContainerFragment) getTargetFragment()).startChat(conversations.get(position).getWith());
                }
            });
        } else {
            mAdapterConversation.notifyDataSetChanged();
        }
        // An empty list hides the ListView and shows the empty text instead.
        mLstConversation.setVisibility(conversations.isEmpty() ? View.GONE : View.VISIBLE);
        mTxtEmpty.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);

    }

    /**
     * Handles a message sent by the user. An empty message is ignored. Otherwise, matching
     * conversations are first refreshed from the roster, and then the matching conversation gets
     * the new type, content and current date; if none matches, a new one is added at the front.
     */
    public void onEventMainThread(NewSelfSentMessageEvent evt) {
        if (TextUtils.isEmpty(evt.message)) {
            return;
        }
        loadRoster(evt.message, evt.userName, evt.type);
        boolean found = false;
        List<Conversation> conversations = ConversationManager.getInstance().getConversations();
        Iterator<Conversation> iterator = conversations.iterator();
        while (iterator.hasNext()) {
            Conversation item = iterator.next();
            // Matching ignores case, so a userName of "Bob" matches a conversation with "bob".
            if (item.getWith().equalsIgnoreCase(evt.userName.toLowerCase())) {
                found = true;
                item.setType(evt.type);
                item.setContent(evt.message);
                item.setStartDate(new Date());
                break;
            }
        }
        if (!found) {
            Conversation conversation = new Conversation();
            conversation.setType(evt.type);
            conversation.setContent(evt.message);
            conversation.setWith(evt.userName);
            conversation.setThumbnailUrl(evt.imageUrl);
            conversation.setStartDate(new Date());
            // A new conversation takes its mode from the roster presence of the event's jid.
            conversation.setMode(OasisXmppRoster.getInstance().getRoster().getPresence(evt.jid));
            conversations.add(0, conversation);
        }

        // buildList still drops the new conversation if its userName is not in the roster contacts
        // map.
        buildList();
    }

    public void onEventMainThread(NewMessageEvent evt) {
        buildList();
    }

    public void onEventMainThread(NewContactEvent evt) {
        ConversationManager.getInstance().updateJid(evt.getJid(), true);
        buildList();
    }

    /**
     * A presence change refreshes thumbnails, new-message flags and modes through loadRoster
     * before the list is rebuilt.
     */
    public void onEventMainThread(RosterPresenceUpdateEvent evt) {
        loadRoster();
        buildList();
    }

    public void onEventMainThread(ConversationRemovedEvent evt) {
        List<Conversation> conversations = ConversationManager.getInstance().getConversations();
        for (Conversation conversation : conversations) {
            // The name is compared ignoring case. The loop stops right after the remove, which
            // avoids a ConcurrentModificationException from the for-each iterator.
            if (conversation.getWith().equalsIgnoreCase(evt.getName())) {
                // The removal happens on the manager's list, so the conversation is gone for any
                // later build as well.
                conversations.remove(conversation);
                break;
            }
        }
        buildList();
    }

    public void onEventMainThread(ConversationListLoaded evt) {
        hideProgress();
        buildList();
    }

    private void loadRoster() {
        loadRoster(null, null, 0);
    }

    /**
     * Copies roster data onto each conversation whose partner is in the contacts map. When message
     * and sender are given, it also applies that message to the sender's conversation. Nothing
     * happens unless the XMPP manager exists and is connected.
     */
    private void loadRoster(String message, String sender, int type) {
        if (mXmppManager == null || !mXmppManager.isXmppConnected())
            return;
        Map<String, Contact> contactsMap = OasisXmppRoster.getInstance().getContactsMap();
        for (Conversation conversation : ConversationManager.getInstance().getConversations()) {
            // The contacts map is keyed by lowercase name, so both the check and the lookup use it.
            if (contactsMap.containsKey(conversation.getWith().toLowerCase())) {
                Contact contact = contactsMap.get(conversation.getWith().toLowerCase());
                conversation.setThumbnailUrl(contact.getThumbnailURL());
                // The flag is set when the contact has either a new message or an offline message.
                conversation.setHasNewMsg(contact.hasNewMessage() || contact.hasOfflineMessage());
                updateConversationMode(conversation, contact);

                // For example, message "hi" with sender "Bob" matches the conversation with "bob",
                // so that conversation gets the current date and content "hi". The no-argument
                // overload passes nulls, so only contact.hasNewMessage() can move the date then.
                boolean hasNewMessageFromSender = !TextUtils.isEmpty(message) && !TextUtils.isEmpty(sender)
                        && sender.equalsIgnoreCase(conversation.getWith());

                if (contact.hasNewMessage() || hasNewMessageFromSender) {
                    conversation.setStartDate(new Date());
                }
                if (hasNewMessageFromSender) {
                    conversation.setContent(message);
                    conversation.setType(type);
                }

            }
        }
    }

    private static boolean updateConversationMode(Conversation conversation) {
        return updateConversationMode(conversation, null);
    }

    /**
     * Returns false when no roster contact exists for the conversation, which buildList uses to
     * drop it. A contact passed in by the caller saves a second lookup in the contacts map.
     */
    private static boolean updateConversationMode(Conversation conversation, Contact contact) {
        if (contact == null) {
            contact = OasisXmppRoster.getInstance().getContactsMap().get(conversation.getWith().toLowerCase());
        }
        if (contact == null) {
            return false;
        }
        if (contact.isUnsubscribe()) {
            // mode used for contacts that are unsubscribed
            conversation.setMode(10);
        } else {
            // Subscribed contacts take their mode from the roster presence of the contact's jid.
            conversation.setMode(OasisXmppRoster.getInstance().getRoster().getPresence(contact.getJid()));
        }
        return true;
    }

}
