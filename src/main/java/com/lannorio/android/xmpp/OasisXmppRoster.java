/*
 * Keeps an in-memory view of the XMPP contact list, built from the Smack Roster for the current
 * connection, with a contacts map keyed by lowercase username and a map from group name to contact
 * lists. When a connection is established the single instance attaches itself as roster listener,
 * switches subscription handling to manual and posts the outgoing subscription requests that are
 * still pending. Roster add, update and delete callbacks rebuild the group map from the roster's
 * groups, then fetch member profiles through MemberService and merge them into the cached
 * contacts. Presence changes post EventBus events and recount online contacts. The class also
 * derives a link status per bare JID from roster entry type and status, allows per-JID overrides
 * of it, and creates or removes roster entries.
 */
package com.lannorio.android.xmpp;

import android.text.TextUtils;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.events.ContactOnlineEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.events.RosterFinishedLoadingEvent;
import com.lannorio.android.events.RosterPresenceUpdateEvent;
import com.lannorio.android.events.XmppRosterDidFinishLoadingEvent;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenRemovedEvent;
import com.lannorio.android.events.subscription.SentSubscriptionRejectedEvent;
import com.lannorio.android.events.subscription.SubPresenceSentEvent;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.models.messenger.Conversation;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.services.stores.LikeSentStore;
import com.lannorio.android.services.stores.MaybesStore;
import com.lannorio.android.utilities.ConversationManager;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.FunctionReleaseSwitchManager;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;
import com.lannorio.android.xmpp.interfaces.IOasisXmppConnectionListener;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class OasisXmppRoster implements IOasisXmppConnectionListener, RosterListener, RosterLoadedListener {

	private static final String TAG = "OasisXmppRoster";
	/**
	 * Both default group names are read from string resources once, when the class loads, so the
	 * application context must be available before this class is first used.
	 */
	private static String FAVORITES_GROUP_NAME = OasisApplication.getAppContext().getString(R.string.contacts_group_favorites);
	private static String OTHERS_GROUP_NAME = OasisApplication.getAppContext().getString(R.string.contacts_group_others);

	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static OasisXmppRoster sXmppRoster;
	/**
	 * Number of cached contacts whose roster presence type is available, recomputed from zero by
	 * changeOnlineNumber.
	 */
	public static int ONLINE_COUNTER = 0;
	/**
	 * Turned on only after a profile fetch succeeds and turned off by clear; it gates
	 * ContactOnlineEvent and isLoaded.
	 */
	public static boolean START_MEMBER_ONLINE_MONITOR = false;

	/**
	 * Set true whenever the group map is rebuilt, and false once getGroupContactsMap is read or a
	 * contact is moved between groups.
	 */
	private boolean firstQuest = true;

	/**
	 * A group with no real contacts holds the single Contact.EMPTY_CONTACT placeholder, so the
	 * favorites and others groups still appear when empty.
	 */
	private ConcurrentHashMap<String, java.util.List<Contact>> mGroupContactsMap = new ConcurrentHashMap<String, List<Contact>>();
	/**
	 * Keyed by the lowercased part of the JID before '@'; updateContacts leaves it alone, and only
	 * initFriendList clears it.
	 */
	private Map<String, Contact> mContactsMap = new ConcurrentHashMap<String, Contact>();
	private XMPPConnection mXMPPConnection;
	private Roster mRoster;

	/**
	 * Overrides of the computed link status, keyed by bare JID; recreated empty on each new
	 * connection, so overrides do not outlive a reconnect.
	 */
	private Map<String, XmppLinkStatus> mXmppLinkStatusMap;

	/**
	 * Conversations created for newly accepted contacts, keyed by username; filled only while
	 * FAKE_CONVERSATION_OBJECT_ENABLED is on.
	 */
	private Map<String, Conversation> mNewConversationsMap = new HashMap<String, Conversation>();

	public static OasisXmppRoster getInstance() {
		if (sXmppRoster == null) {
			sXmppRoster = new OasisXmppRoster();
		}
		return sXmppRoster;
	}

	private OasisXmppRoster() {
		// do not call
	}

	@Override
	public void xmppManagerWillCleanUpXmppConnnection(OasisXmppManager xmppManager, XMPPConnection connection) {

	}

	/**
	 * Manual subscription mode means Smack neither accepts nor rejects incoming subscription
	 * requests on its own, so the app must answer them.
	 */
	@Override
	public void xmppManagerDidEstablishXmppConnection(OasisXmppManager xmppManager, XMPPConnection connection) {
		Log.i(TAG, "xmppManagerDidEstablishXmppConnection called");
		mXmppLinkStatusMap = new HashMap<String, XmppLinkStatus>();
		this.mXMPPConnection = connection;
		// Must run before mRoster is reassigned, because clear detaches the listeners from the
		// previous connection's roster.
		clear();
		mRoster = Roster.getInstanceFor(mXMPPConnection);
		mRoster.addRosterListener(this);
		mRoster.addRosterLoadedListener(this);
		mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		publishXmppRosterFinishLoadingEvent();
	}

	/**
	 * Offline messages are requested through the chat singleton only after the roster has loaded.
	 */
	@Override
	public void onRosterLoaded(Roster roster) {
		CrashlyticsUtils.crashLog("ROSTER IS LOADED: "+mXMPPConnection.getUser());
		OasisXmppChat.getInstance().sendOfflineMessageDiscoPacket();
	}

	/**
	 * Detaches from the current roster and stops online monitoring, but keeps the mRoster
	 * reference, so getRoster still returns it.
	 */
	public void clear() {
		START_MEMBER_ONLINE_MONITOR = false;
		if (mRoster != null) {
			mRoster.removeRosterListener(this);
			mRoster.removeRosterLoadedListener(this);
		}
	}

	/**
	 * The list holds lowercase usernames of entries of type none with a pending subscription,
	 * meaning requests we sent that are not yet answered.
	 */
	private void publishXmppRosterFinishLoadingEvent() {

		final List<String> sentSubcriptionUsernameList = getSentSubscriptionList();
		Log.i(TAG, "-------------" +sentSubcriptionUsernameList.size() + " sub presence sent-------------");
		Log.i(TAG, sentSubcriptionUsernameList.toString());
		EventBus.getDefault().post(new XmppRosterDidFinishLoadingEvent(sentSubcriptionUsernameList));
	}

	/**
	 * Returns a contact only for entries whose presence we receive (to or both) or that asked us
	 * and are pending (from plus pending). For none plus pending it posts SubPresenceSentEvent and
	 * returns null; null is also returned for a missing entry, a JID without '@' or an
	 * unauthenticated connection. A cached contact is reused, so fields filled in by the profile
	 * fetch are kept.
	 */
	private Contact createContactFromRosterEntry(final RosterEntry rosterEntry) {
		Contact contact = null;
		if (rosterEntry != null && rosterEntry.getUser().contains("@") && mXMPPConnection != null && mXMPPConnection.isAuthenticated()) {

			// The nickname is the lowercased part before the first "@". Map keys elsewhere rely on
			// this lowercase form.
			String nickName = rosterEntry.getUser().toLowerCase().substring(0, rosterEntry.getUser().indexOf("@"));

			if ((rosterEntry.getType() == RosterPacket.ItemType.both || rosterEntry.getType() == RosterPacket.ItemType.to)
					|| (rosterEntry.getType() == RosterPacket.ItemType.from && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)) {
				Presence presence = mRoster.getPresence(rosterEntry.getUser());

				contact = mContactsMap.get(nickName);
				if (contact == null) {
					contact = new Contact();
				}

				contact.setJid(rosterEntry.getUser());
				contact.setMoodMessage(presence.getStatus());

				// Type to means we see their presence but they do not see ours; this flag is only
				// set here, and entriesUpdated resets it once the link becomes mutual.
				if (rosterEntry.getType() == RosterPacket.ItemType.to) {
					//set TO ITEM unSubscribe
					contact.setUnsubscribe(true);
				}
				OasisXmppChat xmppChat = OasisXmppChat.getInstance();
				// Unread and offline message flags are copied from the chat state, which is keyed
				// by the same lowercase username.
				if (xmppChat.getUnreadMessageUsernameSet().contains(nickName)) {
					contact.setHasNewMessage(true);
				}

				if (xmppChat.getOfflineMessageHeaderMap().containsKey(nickName)) {
					contact.setHasOfflineMessage(true, (List) xmppChat.getOfflineMessageHeaderMap().get(nickName));
				}

				//cache contactsMap initially
				if (!mContactsMap.containsKey(nickName)) {
					mContactsMap.put(nickName, contact);
				}

			} else if ((rosterEntry.getType() == RosterPacket.ItemType.none && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)) {
				EventBus.getDefault().post(new SubPresenceSentEvent(nickName));
			}
		}
		return contact;
	}

	/**
	 * Compares the given name against each contact's username ignoring case, scanning every group,
	 * and stops at the first match.
	 */
	private static boolean isContact(String jid, Map<String, List<Contact>> groupContactsMap) {
		Iterator<String> iterator = groupContactsMap.keySet().iterator();
		while (iterator.hasNext()) {
			String groupName = iterator.next();
			List<Contact> contactList = groupContactsMap.get(groupName);
			for (Contact contact : contactList) {
				if (contact.getUserName().equalsIgnoreCase(jid)) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	  roster event listeners
	  */

	@Override
	public void entriesAdded(final Collection<String> jids) {
		// The whole group map is rebuilt from the roster, and profiles are then fetched only for
		// the added JIDs.
		Log.d(TAG, "entries added " + jids.toString());
		updateContacts(jids);
		CrashlyticsUtils.crashLog("entriesAdded", Integer.valueOf(jids.size()));
	}


	/**
	 * For each JID, newContact is computed before the rebuild, so it reflects the state before
	 * this update: the user was in no group, or was flagged unsubscribe. Pending outgoing requests
	 * post SubPresenceSentEvent. A mutual or incoming-pending link clears the like stores and the
	 * unsubscribe flag, and when newContact is true it adds a conversation and posts
	 * NewContactEvent. Example: an entry going from to (unsubscribe true) to both gives newContact
	 * true, so a conversation is added.
	 */
	@Override
	public void entriesUpdated(final Collection<String> jids) {
		Log.d(TAG, "entries updated " + jids.toString());
		CrashlyticsUtils.crashLog("entriesUpdated", Integer.valueOf(jids.size()));
		boolean newContact;
		for (String jid : jids) {
			final RosterEntry rosterEntry = mRoster.getEntry(jid);
			final String jidUsername = jid.substring(0, jid.indexOf("@"));
			newContact = jid.contains("@") && (!isContact(jidUsername, mGroupContactsMap) || mContactsMap.get(jidUsername).isUnsubscribe());

			// The rebuild gets the full collection on every pass of this loop, and each pass
			// re-reads the whole roster.
			updateContacts(jids);

			if (rosterEntry.getType() == RosterPacket.ItemType.none && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
				EventBus.getDefault().post(new SubPresenceSentEvent(jidUsername));
				Log.e(TAG, ">>>>>>>>>>>like sent to : " + jid);
			} else if ((rosterEntry.getType() == RosterPacket.ItemType.from && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)
					|| rosterEntry.getType() == RosterPacket.ItemType.both) {
				//receive invitation from mMember and accept
				if (jid.contains("@")) {
					String fullName = getFullNameFromJidOrNickName(jid);

					//add a conversation to the recent list
					Conversation conv = new Conversation();
					conv.setType(2);
					conv.setWith(fullName);
					conv.setHasNewMsg(true);
					conv.setStartDate(new Date());
					if (FunctionReleaseSwitchManager.FAKE_CONVERSATION_OBJECT_ENABLED) {
						mNewConversationsMap.put(jidUsername, conv);
					}
					// Once the link is mutual, the pending like records for this JID are dropped
					// in both directions.
					LikeReceiveStore.getInstance().removeJid(jid);
					LikeSentStore.getInstance().removeUsernameByJid(jid);

					if (mContactsMap.containsKey(jidUsername)) {
						mContactsMap.get(jidUsername).setUnsubscribe(false);

						//set headerIcon for messages in MessageManager
						conv.setThumbnailUrl(mContactsMap.get(jidUsername).getThumbnailURL());
						String memberId = mContactsMap.get(jidUsername).getMemberId();


						// The stores are also cleared by member id, which is known only after a
						// profile fetch has filled the cached contact.
						LikeReceiveStore.getInstance().remove(memberId);
						LikeSentStore.getInstance().remove(memberId);
						MaybesStore.get().remove(memberId);
					}

					//if unsubscribe then silent handshake when subscribe again, only add to contact list
					if (newContact) {
						ConversationManager.getInstance().addConversation(conv);
						EventBus.getDefault().post(new NewContactEvent(jid));
					}
				}
			}
		}
	}

	/**
	 * For each removed JID, a received request ends as ACTION_CANCELLED; otherwise a sent request
	 * ends as rejected. The received check wins if both stores hold the user. The group map is
	 * rebuilt after the loop.
	 */
	@Override
	public void entriesDeleted(final Collection<String> jids) {
		CrashlyticsUtils.crashLog("entriesDeleted", Integer.valueOf(jids.size()));
		Log.d(TAG, "entries deleted " + jids.toString());
		for (String jid : jids) {
			final String nickName = jid.substring(0, jid.indexOf("@"));

			if (LikeReceiveStore.getInstance().containsJid(jid)) {
				EventBus.getDefault().post(new ReceivedSubscriptionBeenRemovedEvent("ACTION_CANCELLED", jid));
				LikeReceiveStore.getInstance().removeJid(jid);
			} else if (LikeSentStore.getInstance().contains(nickName)) {
				EventBus.getDefault().post(new SentSubscriptionRejectedEvent(nickName));
				LikeSentStore.getInstance().removeUsername(nickName);
			}
		}
		//remove occupy from list, replace real contacts if list empty
		updateContacts(jids);
	}

	/**
	 * Error presences are dropped before any event or recount. For a cached contact that is not
	 * flagged unsubscribe, RosterPresenceUpdateEvent is posted; ContactOnlineEvent is posted only
	 * for plain available presence (no mode set) while monitoring is on. Finish-loading and the
	 * recount follow on every non-error presence.
	 */
	@Override
	public void presenceChanged(final Presence presence) {
		Log.i(TAG, presence.toString() + "|" + presence.getFrom());

		if (presence.getType() == Presence.Type.error) {
			return;
		}

		String from = presence.getFrom();
		// A check greater than zero requires a non-empty part before '@', so bare domain senders
		// are skipped.
		if (from.indexOf("@") > 0) {
			String username = from.substring(0, from.indexOf("@"));
			Contact contact = mContactsMap.get(username);
			if (contact != null && !contact.isUnsubscribe()) {
				if (presence.isAvailable() && presence.getMode() == null) {
					if (START_MEMBER_ONLINE_MONITOR) {
						EventBus.getDefault().post(new ContactOnlineEvent(contact));
					}
				}
				EventBus.getDefault().post(new RosterPresenceUpdateEvent(username));
			}
		}
        notifyFinishLoading();
		changeOnlineNumber();
	}

	/**
	 * counts the contacts that are currently online
	 */
	public synchronized void changeOnlineNumber() {
		// Asks the Roster for each cached contact's presence and counts type available regardless
		// of mode, so away contacts count too. The lock is the instance, which
		// getNickNamesFromJids also uses.
		ONLINE_COUNTER = 0;
		for (Contact contact : mContactsMap.values()) {
			Presence p = mRoster.getPresence(contact.getJid());
			if (p.getType() == Presence.Type.available) {
				ONLINE_COUNTER++;
			}
		}
	}

	/**
	 * Resets to a blank state: both maps are cleared, and favorites, others and every name in
	 * OasisApplication.newGroups get the placeholder. All of these groups share one list object,
	 * so a change through one group shows in all of them until updateContacts replaces them.
	 */
	public void initFriendList() {
		mGroupContactsMap.clear();
		mContactsMap.clear();
		firstQuest = true;
		ONLINE_COUNTER = 0;
		List<Contact> occupyContactList = Collections.synchronizedList(new ArrayList<Contact>());
		occupyContactList.add(Contact.EMPTY_CONTACT);
		if (!mGroupContactsMap.containsKey(FAVORITES_GROUP_NAME)) {
			mGroupContactsMap.put(FAVORITES_GROUP_NAME, occupyContactList);
		}
		if (!mGroupContactsMap.containsKey(OTHERS_GROUP_NAME)) {
			mGroupContactsMap.put(OTHERS_GROUP_NAME, occupyContactList);
		}

		for (String group : OasisApplication.newGroups) {
			if (!mGroupContactsMap.containsKey(group) || mGroupContactsMap.get(group).size() == 0) {
				mGroupContactsMap.put(group, occupyContactList);
			}
		}
	}

	/*
	 * write contacts data to initialize mGroupContactsMap and fetch profile
	 */
	private void updateContacts(Collection<String> jids) {
		// Runs only while authenticated. It rebuilds every roster group, adds each group name to
		// OasisApplication.newGroups, and drops from both any group other than favorites or others
		// that ends with no contacts. Ungrouped entries do not appear in roster groups. Example:
		// group Work with one entry of type both and one of type none pending yields a list of one
		// contact; if both entries were pending, Work would be removed.
		if (mXMPPConnection != null && mXMPPConnection.isAuthenticated()) {
			//clear up map, add others's jids, these jids do not belongs to any group
			//does not clear mContactsMap enyway
			mGroupContactsMap.clear();
			firstQuest = true;

			List<Contact> emptyList = Collections.synchronizedList(new ArrayList<Contact>());
			emptyList.add(Contact.EMPTY_CONTACT);

			for (RosterGroup group : mRoster.getGroups()) {
				String groupName = group.getName();
				//update newGroups
				if (!OasisApplication.newGroups.contains(groupName)) {
					OasisApplication.newGroups.add(groupName);
				}

				if (!mGroupContactsMap.containsKey(groupName)) {
					mGroupContactsMap.put(groupName, Collections.synchronizedList(new ArrayList<Contact>()));
				}

				List<Contact> currentGroupContactList = mGroupContactsMap.get(groupName);
				if (group.getEntries().size() > 0) {
					for (RosterEntry entry : group.getEntries()) {
						final Contact contact = createContactFromRosterEntry(entry);
						if (contact != null) {
							currentGroupContactList.add(contact);
						}
					}

					if (currentGroupContactList.size() == 0) {
						//add occupyContact
						if (groupName.equalsIgnoreCase(FAVORITES_GROUP_NAME) || groupName.equalsIgnoreCase(OTHERS_GROUP_NAME)) {
							currentGroupContactList.add(Contact.EMPTY_CONTACT);
						} else {
							//remove groups from map and from newGroups
							mGroupContactsMap.remove(groupName);
							//remove group from the all groups after roster is empty and not favorites, others
							OasisApplication.newGroups.remove(groupName);
						}
					} else {
						//sort contacts order by username of this group
						Collections.sort(currentGroupContactList);
					}
				} else {
					//add occupyContact
					if (groupName.equalsIgnoreCase(FAVORITES_GROUP_NAME) || groupName.equalsIgnoreCase(OTHERS_GROUP_NAME)) {
						currentGroupContactList.add(Contact.EMPTY_CONTACT);
					} else {
						//remove groups from map and from newGroups
						mGroupContactsMap.remove(groupName);
						//remove group from the all groups after roster is empty and not favorites, others
						OasisApplication.newGroups.remove(groupName);
					}
				}
			}

			//make sure the favorites and others groups exist
			if (!mGroupContactsMap.containsKey(FAVORITES_GROUP_NAME)) {
				mGroupContactsMap.put(FAVORITES_GROUP_NAME, emptyList);
			}
			if (!mGroupContactsMap.containsKey(OTHERS_GROUP_NAME)) {
				mGroupContactsMap.put(OTHERS_GROUP_NAME, emptyList);
			}

			// A null username tells listeners to refresh everything. Profiles are then fetched
			// only for the JIDs passed in.
			EventBus.getDefault().post(new RosterPresenceUpdateEvent(null));
			getMembersByUsername((List<String>) jids);
		}

	}

	/**
	 * Sends the usernames to MemberService. On success each member updates or creates the cached
	 * contact, replaces the same-JID entry in its roster group, and has its fields copied onto
	 * same-JID contacts in every group. Each group's list is then replaced by a plain ArrayList
	 * copy. Only then is monitoring turned on and loading reported. Errors are ignored, so
	 * monitoring and isLoaded stay off.
	 */
	private void getMembersByUsername(List<String> jids) {

		MemberService.get().getMembersByUsername(null, getNickNamesFromJids(jids), new OasisSuccessResponseCallback<List<com.lannorio.android.models.MiniMember>>() {
			@Override
			public void onSuccessResponse(List<MiniMember> memberList) {

				for (MiniMember tmpMember : memberList) {
					String username = tmpMember.getUsername().toLowerCase();
					Contact tmpContact = mContactsMap.get(username);

					if (tmpContact == null) {
						tmpContact = new Contact();
					}

					tmpContact.setUserName(tmpMember.getUsername());
					// Pattern.quote is needed because the brackets are regex metacharacters; only
					// the first template is replaced. Example: a_[width]x[height].jpg becomes
					// a_40x60.jpg.
					String thumbnailURL = tmpMember.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), String.valueOf(40) + "x" + String.valueOf
							(60));
					tmpContact.setThumbnailURL(thumbnailURL);
					tmpContact.setMemberId(tmpMember.getMemberId());
					tmpContact.setUnblurPhoto(tmpMember.getUnblurPhoto());

					// The JID from the server overwrites the one taken from the roster entry, and
					// the roster lookup below uses it.
					tmpContact.setJid(tmpMember.getJid());


					if (!mContactsMap.containsKey(username)) {
						mContactsMap.put(username, tmpContact);
					}

					RosterEntry entry = mRoster.getEntry(tmpContact.getJid());
					if (entry != null) {
						// Only the entry's first group is searched, and others is used when the
						// entry has none.
						String groupName = entry.getGroups().isEmpty() ? OTHERS_GROUP_NAME : entry.getGroups().get(0).getName();
						List<Contact> groupList = mGroupContactsMap.get(groupName);

						if (groupList != null) {
							int size = groupList.size();
							for (int i = 0; i < size; i++) {
								Contact contact = groupList.get(i);
								final String jid = contact.getJid();
								if (jid != null) {
									// Swapped for the cached instance, so the group list and
									// mContactsMap hold the same object.
									if (jid.equals(tmpContact.getJid())) {
										groupList.set(i, tmpContact);
									}
								}
							}
						}
					}


					// Iterating a ConcurrentHashMap key set while replacing values does not throw.
					// The rebuilt lists are copies, so contacts swapped in above are carried over.
					for (String groupName : mGroupContactsMap.keySet()) {
						List<Contact> contacts = mGroupContactsMap.get(groupName);
						if (contacts != null) {
							List<Contact> contactList = new ArrayList<>();
							contactList.addAll(contacts);

							for (Contact contact : contactList) {

								// The placeholder is skipped by identity before getJid is called
								// on it.
								if (contact == Contact.EMPTY_CONTACT) {
									continue;
								}

								if (contact.getJid().equals(tmpMember.getJid())) {
									contact.setUserName(tmpMember.getUsername());
									contact.setThumbnailURL(thumbnailURL);
									contact.setMemberId(tmpMember.getMemberId());
									break;
								}
							}

							mGroupContactsMap.remove(groupName);
							mGroupContactsMap.put(groupName, contactList);
						}
					}
				}

				// Monitoring starts only after the first successful fetch, so presence arriving
				// during loading posts no ContactOnlineEvent.
				START_MEMBER_ONLINE_MONITOR = true;
				notifyFinishLoading();
				EventBus.getDefault().post(new RosterPresenceUpdateEvent(null));
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {

			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

	/**
	 * Moves the contact with an exactly matching JID out of the first group that holds it and into
	 * the target group, in the local map only, not on the server. An emptied source gets the
	 * placeholder, and a lone entry with an empty username in the target is removed first. Nothing
	 * happens if the target group is missing or the JID is not found. The break right after
	 * list.remove keeps the for-each from going on over the list it just changed.
	 */
	public void changeContactGroup(String targetJid, String targetGroupName) {
		if (mGroupContactsMap.containsKey(targetGroupName)) {
			List<Contact> list = null;
			Contact contact = null;
			for (String groupName : mGroupContactsMap.keySet()) {
				list = mGroupContactsMap.get(groupName);
				for (Contact tmpContact : list) {
					if (tmpContact.getJid() != null && tmpContact.getJid().equals(targetJid)) {
						contact = tmpContact;
						list.remove(tmpContact);
						if (list.size() == 0) {
							//add occupyContact
							list.add(Contact.EMPTY_CONTACT);
						}
						break;
					}
				}
				if (contact != null) {
					break;
				}
			}

			if (contact != null) {
				list = mGroupContactsMap.get(targetGroupName);
				if (list.size() == 1 && list.get(0).getUserName().equals("")) {
					list.remove(0);
				}

				list.add(contact);
				//sort contacts order by username of this group
				Collections.sort(list);
				firstQuest = false;
			}
		}
	}

	public void notifyFinishLoading() {
		EventBus.getDefault().post(new RosterFinishedLoadingEvent());
	}

	/**
	 * @return a copy of the cached contacts
	 */
	public List<Contact> getContactList() {
		// The list is new, but it holds the same Contact objects as the map, in map iteration
		// order rather than sorted.
		if (mContactsMap == null) {
			return new ArrayList<Contact>();
		} else {
			return new ArrayList<Contact>(mContactsMap.values());

		}
	}

	/**
	 * Favorites always comes first and others last, with the remaining map groups in between in
	 * map order; both defaults are listed even if absent from the map.
	 */
	public List<String> getGroupList() {

		String favoritesGN = OasisApplication.getAppContext().getString(R.string.contacts_group_favorites);
		String othersGN = OasisApplication.getAppContext().getString(R.string.contacts_group_others);

		List<String> groupList = new ArrayList<String>();
		groupList.add(favoritesGN);
		if (mGroupContactsMap != null) {
			for (String groupName : mGroupContactsMap.keySet()) {
				if (!groupName.equals(favoritesGN) && !groupName.equals(othersGN)) {
					groupList.add(groupName);
				}
			}
		}
		groupList.add(othersGN);
		return groupList;
	}

	/**
	 * sort the lists in mGroupContactsMap by username
	 *
	 * @return the mGroupContactsMap
	 */

	public Map<String, List<Contact>> getGroupContactsMap() {
		// Every list is sorted in place on every call, which needs Contact to be Comparable; the
		// live map is returned, so caller changes affect roster state.
		if (firstQuest) {
			firstQuest = false;
		}
		for (String groupName : mGroupContactsMap.keySet()) {
			Collections.sort(mGroupContactsMap.get(groupName));
		}
		return mGroupContactsMap;
	}

	/**
	 * @return the mContactsMap
	 */
	public Map<String, Contact> getContactsMap() {
		// Live map, not a copy.
		return mContactsMap;
	}

	/**
	 * The resource after '/' is stripped first, so bob@host/phone is looked up as bob@host; an
	 * override wins over the computed status.
	 */
	public XmppLinkStatus xmppLinkStatusForJid(final String jid) {
		String jidNameOnly = jid;
		if (jidNameOnly.indexOf('/') != -1) {
			jidNameOnly = jidNameOnly.substring(0, jidNameOnly.indexOf('/'));
		}

		if (mXmppLinkStatusMap != null) {
			XmppLinkStatus status = mXmppLinkStatusMap.get(jidNameOnly);
			if (status != null) {
				Log.i(TAG, "-------->got override link status for " + jidNameOnly + " : " + status + " default : "
						+ defaultXmppLinkStatusForJid(jidNameOnly));
				return status;
			}
		}
		return defaultXmppLinkStatusForJid(jidNameOnly);
	}

	/**
	 * Mapping: no entry gives RECEIVED if the like-receive store holds the JID, else NONE; to with
	 * no status gives DELETED_YOU; both gives CONTACT; from with subscribe pending gives
	 * CONTACT_PENDING; from with unsubscribe pending gives DELETED_BY_YOU; none with subscribe
	 * pending gives SENT; every other case gives NONE.
	 */
	private XmppLinkStatus defaultXmppLinkStatusForJid(final String jid) {
		if (TextUtils.isEmpty(jid) || mRoster == null) {
			return XmppLinkStatus.NONE;
		} else {
			RosterEntry entry = mRoster.getEntry(jid);

			if (entry == null) {
				if (LikeReceiveStore.getInstance().containsJid(jid)) {
					return XmppLinkStatus.RECEIVED;
				} else {
					return XmppLinkStatus.NONE;
				}
			}

			final RosterPacket.ItemType rosterEntryType = entry.getType();

			if (rosterEntryType == RosterPacket.ItemType.to && entry.getStatus() == null) {
				return XmppLinkStatus.DELETED_YOU;
			} else if (rosterEntryType == RosterPacket.ItemType.both) {
				return XmppLinkStatus.CONTACT;
			} else if (rosterEntryType == RosterPacket.ItemType.from) {
				if (entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
					return XmppLinkStatus.CONTACT_PENDING;
				} else if (entry.getStatus() == RosterPacket.ItemStatus.UNSUBSCRIPTION_PENDING) {
					return XmppLinkStatus.DELETED_BY_YOU;
				}
			} else if (rosterEntryType == RosterPacket.ItemType.none && entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
				return XmppLinkStatus.SENT;
			}
			return XmppLinkStatus.NONE;
		}
	}

	/**
	 * Keyed by the exact string given while lookups use the bare JID, so a bare JID must be passed
	 * for the override to apply. The map exists only after the first connection.
	 */
	public void overrideXmppLinkStatusForJid(final String jid, XmppLinkStatus xmppLinkStatus) {
		mXmppLinkStatusMap.put(jid, xmppLinkStatus);
	}

	public void clearXmppLinkStatusForJid(final String jid) {
		mXmppLinkStatusMap.remove(jid);
	}

	/**
	 * Creates an entry in one group only when the roster lacks the JID. An XMPPException is
	 * printed and swallowed, so the caller is not told; IllegalStateException from createEntry
	 * does propagate.
	 */
	public void addRosterItemForUser(final String userJid, final String nickName, final String groupName) {
		// Checks membership by the JID that is about to be added.
		if (!mRoster.contains(userJid)) {
			try {
				String groupNames[] = new String[]{groupName};
				createEntry(userJid, nickName, groupNames);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when the JID has no roster entry; every listed failure is printed and
	 * swallowed.
	 */
	public void removeRosterItemForUser(String userJid) {
		final RosterEntry rosterEntry = mRoster.getEntry(userJid);
		if (rosterEntry != null) {
			try {
				mRoster.removeEntry(rosterEntry);
			} catch (XMPPException | SmackException.NotLoggedInException | SmackException.NotConnectedException | SmackException.NoResponseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a roster set IQ and waits up to Smack's default reply timeout. A send failure, a
	 * timeout and an error reply are each thrown as an XMPPException, so callers can tell whether
	 * the entry was created.
	 */
	protected void createEntry(String user, String name, String[] groups) throws XMPPException {
		if (!mXMPPConnection.isAuthenticated()) {
			throw new IllegalStateException("Not logged in to server.");
		}
		if (mXMPPConnection.isAnonymous()) {
			throw new IllegalStateException("Anonymous users can't have a roster.");
		}

		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.set);
		RosterPacket.Item item = new RosterPacket.Item(user, name);
		if (groups != null) {
			for (String group : groups) {
				// Null or blank group names are left out of the item.
				if (group != null && group.trim().length() > 0) {
					item.addGroupName(group);
				}
			}
		}

		rosterPacket.addRosterItem(item);
		// Wait up to a certain number of seconds for a reply.
		PacketCollector response = mXMPPConnection.createPacketCollector(new StanzaIdFilter(rosterPacket.getStanzaId()));

		try {
			mXMPPConnection.sendStanza(rosterPacket);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			// Cancelling removes the collector from the connection before the exception is thrown.
			response.cancel();
			throw new XMPPException.XMPPErrorException("Not connected to server.", new XMPPError(XMPPError.Condition.service_unavailable));
		}
		IQ iq = (IQ) response.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
		response.cancel();
		if (iq == null) {
			// no reply from the server
			throw new XMPPException.XMPPErrorException("No response from the server.", new XMPPError(XMPPError.Condition.remote_server_timeout));
		} else if (iq.getType() == IQ.Type.error) {
			// error reply from the server
			throw new XMPPException.XMPPErrorException(iq.getError());
		}
	}

	/**
	 * Counts the same entries that getSentSubscriptionList lists, but without its '@' check;
	 * returns 0 before the first connection.
	 */
	public int getSentSubscriptionCount() {
		int sentSubPresenceCount = 0;
		if (mRoster != null && mXMPPConnection.isAuthenticated()) {
			for (RosterEntry rosterEntry : mRoster.getEntries()) {
				if (rosterEntry.getType() == RosterPacket.ItemType.none && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
					sentSubPresenceCount++;
				}
			}
		}

		return sentSubPresenceCount;
	}

	/**
	 * Returns lowercase usernames of pending outgoing requests; JIDs without '@' are skipped.
	 */
	public List<String> getSentSubscriptionList() {
		if (mRoster == null || !mXMPPConnection.isAuthenticated()) {
			return new ArrayList<>();
		}
		List<String> sentSubscriptionList = new ArrayList<>();
		for (RosterEntry rosterEntry : mRoster.getEntries()) {
			if (rosterEntry.getType() == RosterPacket.ItemType.none && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
				String jid = rosterEntry.getUser();
				if (jid != null && jid.contains("@")) {
					sentSubscriptionList.add(jid.substring(0, jid.indexOf("@")).toLowerCase());
				}
			}
		}
		return sentSubscriptionList;
	}

	public Roster getRoster() {
		return mRoster;
	}


	public Map<String, Conversation> getNewContactsSet() {
		return mNewConversationsMap;
	}

	/**
	 * True only after the roster has loaded and a profile fetch has succeeded since the last
	 * clear.
	 */
	public boolean isLoaded() {
		return mRoster != null && mRoster.isLoaded() && START_MEMBER_ONLINE_MONITOR;
	}

	/**
	 * Each JID must contain '@', otherwise substring throws. Case is kept as given. The lock is
	 * the singleton, shared with changeOnlineNumber.
	 */
	public static List<String> getNickNamesFromJids(List<String> jidList) {
		List<String> nickNames = new ArrayList<>();
		synchronized (getInstance()) {
			for (String jid : jidList) {
				nickNames.add(jid.substring(0, jid.indexOf("@")));
			}
		}
		return nickNames;
	}

	//If it is originated from web, username passed will be just username
	public static String getFullNameFromJidOrNickName(String jidOrNickName) {
		// Input is lowercased and cut at '@' to form the cache key; the cached contact's username
		// is returned, which may differ in case, or null if not cached. Example: Bob@host becomes
		// key bob.
		jidOrNickName = jidOrNickName.toLowerCase();
		if (jidOrNickName.contains("@")) {
			jidOrNickName = jidOrNickName.substring(0, jidOrNickName.indexOf("@"));
		}

		if (getInstance().mContactsMap.containsKey(jidOrNickName)) {
			return getInstance().mContactsMap.get(jidOrNickName).getUserName();
		}

		return null;
	}
}
