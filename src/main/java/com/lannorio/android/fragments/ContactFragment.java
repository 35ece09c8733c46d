/*
 * Shows the signed-in member's chat roster as an expandable list grouped by roster group, and lets
 * the user add groups, search contacts, remove a contact by swiping, and move a contact between
 * groups by drag and drop. loadRoster copies the roster's contacts, group names and
 * group-to-contacts map into this fragment's own collections, and buildList hands those same
 * collection objects to a single ContactAdapter. Event-bus callbacks, resuming and back-stack
 * changes all re-run loadRoster or buildList. Group moves and removals go out over the XMPP
 * connection, and local lists are updated only for removals.
 */
package com.lannorio.android.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.ConversationRemovedEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.events.RosterFinishedLoadingEvent;
import com.lannorio.android.events.RosterPresenceUpdateEvent;
import com.lannorio.android.events.TransferGroupEvent;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.conversation.ContactAdapter;
import com.lannorio.android.fragments.conversation.ConversationContainerFragment;
import com.lannorio.android.fragments.conversation.SearchContactsFragment;
import com.lannorio.android.models.Member;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.widgets.NewGroup;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.widgets.helpers.SwipeDismissExpandableViewTouchListener;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.ChangeGroupIQ;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;

public class ContactFragment extends BaseFragment implements View.OnClickListener, View.OnDragListener {
    private static final String TAG = ContactFragment.class.getSimpleName();

	private ExpandableListView elv;
	private ContactAdapter mAdapter;
	private View emptyView;
	private View add, delete;
	private PopupWindow popup;

	/**
	 * These three collections are never reassigned, because the adapter built in buildList keeps
	 * references to groups and groupedContacts; refreshing is done by clearing and refilling them
	 * in place.
	 */
	private List<String> groups = new ArrayList<String>();
	private Map<String, List<Contact>> groupedContacts = new HashMap<String, List<Contact>>();
	private List<Contact> contacts = new ArrayList<Contact>();

	private ImageView image;
	private OasisXmppManager mXmppManager;

	private String jid;
	public static final int avatar_width = 40;
	public static final int avatar_height = 60;
	private View drag;

	private AdView mAdView;
	/**
	 * Handed to ContactAdapter in buildList; onCreate keeps 4 when ads should show and sets
	 * Integer.MAX_VALUE otherwise.
	 */
	private int adsIndex = 4;
    private AdRequest adRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey("jid")) {
			jid = getArguments().getString("jid");
		}

		// The registration check stops a second onCreate on the same instance from registering
		// twice; unregistering happens in onDestroyView.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (OasisSession.shouldShowAds()) {
			adsIndex = 4;
		} else {
			adsIndex = Integer.MAX_VALUE;
		}

        adRequest = AdHelper.getTempAdRequest();
        setActionBarTitle(getTitle());
	}

    private View mMenuSearch;
	private FragmentManager.OnBackStackChangedListener mBackStackListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_contact, container, false);

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		elv = (ExpandableListView) v.findViewById(R.id.contact_listview);
		// Returning true consumes group clicks, so tapping a header never collapses or expands a
		// group; loadRoster and addNewGroup expand groups in code instead.
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		emptyView = v.findViewById(R.id.empty);

		mBackStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				Log.i(TAG, "back stack changed ");
				try {
					// An empty back stack means fragments pushed over this one, such as the search
					// screen, have been popped, so the options menu is turned back on and onResume
					// is called directly to reload the roster. Throwables are caught because the
					// fragment may already be detached.
					if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
						setHasOptionsMenu(true);
						onResume();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);

		image = (ImageView) v.findViewById(R.id.image);

		View popupView = inflater.inflate(R.layout.contacts_menu, container, false);
		popup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		popup.setContentView(popupView);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		add = popupView.findViewById(R.id.add);
		add.setOnClickListener(this);
		delete = popupView.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		mMenuSearch = popupView.findViewById(R.id.search);
		mMenuSearch.setOnClickListener(this);

		popup.setBackgroundDrawable(new BitmapDrawable());

		setHasOptionsMenu(true);

        OasisApplication.trackScreen("Contacts");
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The roster is reloaded on every resume, so changes made while the fragment was hidden
		// appear without waiting for an event.
		loadRoster();

        if (mAdView != null) {
            mAdView.resume();
        }
	}

	@Override
	public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
		super.onPause();
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

		// The AdView only exists once the adapter has reported it through onAdsReady, so it may
		// still be null here.
		if (mAdView != null) {
			mAdView.setAdListener(null);
			mAdView.destroy();
			if (mAdView.getParent() instanceof FrameLayout) {
				((FrameLayout) mAdView.getParent()).removeAllViews();
			}
		}

		EventBus.getDefault().unregister(this);
		if (mBackStackListener != null && getActivity() != null) {
			getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
		}
		mBackStackListener = null;
		mAdView = null;
        adRequest = null;
    }

	@Override
	protected void setupOptionsMenu() {
		setupOptions(true, true, false, false, false, true);
	}

	@Override
	public String getTitle() {
		return getString(R.string.contacts_page_title);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The show-contacts menu entry is enabled only when at least one contact is loaded.
		setupShowContactsMenu(contacts != null && !contacts.isEmpty());
		super.onPrepareOptionsMenu(menu);
	}

	private void showAlertPopup(View parent) {
		// Each call toggles the popup: it closes if open, otherwise it opens below the anchor,
		// shifted 160dp left and 8dp up after conversion to pixels.
		if (popup.isShowing()) {
			popup.dismiss();
		} else {
			popup.showAsDropDown(parent, -(int) GenericHelper.dp2Pixel(160), -(int) GenericHelper.dp2Pixel(8));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_group:
			final NewGroup mAlert = new NewGroup(getActivity());
			mAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mAlert.setOnSaveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = mAlert.getGroupName();
					// A null or empty group name closes the dialog without creating anything.
					if (s != null && s.length() > 0) {
						addNewGroup(s);
					}
					mAlert.dismiss();
				}
			});
			mAlert.show();
			break;
		case R.id.menu_delete_group:
			// This only shows an informational alert with an OK button; no group is changed here.
			SimpleAlert mAlert2 = new SimpleAlert(getActivity());
			mAlert2.setTitle(getString(R.string.contacts_group_delete));
			mAlert2.setMessage(getString(R.string.contacts_group_delete_desc));
			mAlert2.setButtonText(R.string.ok_button);
			mAlert2.show();
			break;
		case R.id.menu_search_contacts:
			SearchContactsFragment mSearchFragment = SearchContactsFragment.getInstance();
			// The search fragment is added over mainLayout and put on the back stack, so popping
			// it fires the back-stack listener set up in onCreateView.
			getActivity().getSupportFragmentManager().beginTransaction().
					setCustomAnimations(R.anim.enter_from_right, 0, 0, R.anim.exit_to_right).
					add(R.id.mainLayout, mSearchFragment, SearchContactsFragment.TAG).
					addToBackStack(null).
					commit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Of the popup's three entries, only the search view is acted on by this method.
		if (v.getId() == R.id.search) {
			pushFragmentToStack(new SearchContactsFragment());
		}
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Returning true for the drag actions keeps this view receiving the rest of the drag;
		// unknown actions return false.
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			return true;
		case DragEvent.ACTION_DRAG_ENTERED:
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			int h = elv.getFirstVisiblePosition();
			int k = elv.getLastVisiblePosition();
			int pos = elv.getPositionForView(v);
			int c = elv.getAdapter().getCount();

			// scroll the list when dragging near its visible edges
			if (((k - pos) <= 3) && (k < (c - 1))) {
				elv.smoothScrollToPosition(Math.min(c - 1, k + 1));
			} else if (((pos - h) <= 3) && (h > 0)) {
				elv.smoothScrollToPosition(Math.max(0, h - 1));
			}
			return true;
		case DragEvent.ACTION_DRAG_EXITED:
			return true;
		case DragEvent.ACTION_DROP:
			Object t = v.getTag();
			if (t instanceof ContactAdapter.ViewHolder) {
				// The drop target's group number comes from its row's ViewHolder, and the clip
				// label holds the dragged contact's group number. A request is sent only when the
				// two differ.
				int i = ((ContactAdapter.ViewHolder) t).groupNo;
				String targetIndex = event.getClipDescription().getLabel().toString();
				if (i != Integer.parseInt(targetIndex)) {
					String contact = event.getClipData().getItemAt(0).getText().toString();
					changeContactGroup(contact, i);
				}
			}
			// The long-pressed row saved by onLongPress is made visible again after any drop.
			if (drag != null)
				drag.setVisibility(View.VISIBLE);
			return true;
		case DragEvent.ACTION_DRAG_ENDED:
			return true;
		// An unknown action type was received.
		default:
			break;
		}
		return false;
	}

	private void changeContactGroup(String contact, int targetIndex) {
		// The target group number is an index into groups, so groups must still be in the order
		// the adapter displays.
		ChangeGroupIQ gq = new ChangeGroupIQ(contact, groups.get(targetIndex));
		try {
			mXmppManager.getXMPPConnection().sendStanza(gq);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	private void addNewGroup(final String s) {

		// The name is recorded once in the application-wide newGroups list, even when it is
		// entered repeatedly.
		if (!OasisApplication.newGroups.contains(s))
			OasisApplication.newGroups.add(s);
		if (!groupedContacts.containsKey(s)) {
			List<Contact> c = new ArrayList<Contact>();
			// The new group gets one Contact with an empty user name, and that same list object is
			// stored both here and in the roster's group map.
			Contact c4 = new Contact();
			c4.setUserName("");
			c.add(c4);
			groupedContacts.put(s, c);
			OasisXmppRoster.getInstance().getGroupContactsMap().put(s, c);
			// With more than one group, the new group goes just before the last one. For [A,B,C],
			// C's expanded state is read at index 2, the list becomes [A,B,new,C], the new group
			// at index 2 is expanded, and C at index 3 is expanded again only if it was before.
			if (groups.size() > 1) {
				boolean expand = elv.isGroupExpanded(groups.size() - 1);
				groups.add(groups.size() - 1, s);
				elv.expandGroup(groups.size() - 2);
				if (expand) {
					elv.expandGroup(groups.size() - 1);
				}
			} else {
				groups.add(s);
				elv.expandGroup(groups.size() - 1);
			}

			buildList();
		}
	}

	public void onEventMainThread(NewMessageEvent event) {
		buildList();
	}

	public void onEventMainThread(TransferGroupEvent event) {
		buildList();
	}

	public void onEventMainThread(RosterFinishedLoadingEvent event) {
		if (OasisXmppManager.getInstance().isConnected()) {
			loadRoster();
			if (jid != null) {
				// After a roster load, any jid passed in the arguments is cleared so it is used at
				// most once.
				for (Contact c : contacts) {
					c.getJid().equals(jid);
				}
				jid = null;
			}
		}
	}

	public void onEventMainThread(RosterPresenceUpdateEvent event) {
		// Only presence updates with a null from field trigger a reload.
		if (OasisXmppManager.getInstance().isConnected() && event.from == null) {
			loadRoster();
		}
	}

	public void onEventMainThread(NewContactEvent event) {
		loadRoster();
	}

	private void showConfirmationPop(final Contact contact) {
		// The "[Username]" placeholder in the string resource is replaced with the contact's user
		// name. The alert's main button cancels, while its skip button, labelled remove, deletes
		// the contact.
		final String s = getString(R.string.chat_contact_confirm_remove).replace("[Username]", contact.getUserName());
		final SimpleAlert alert = new SimpleAlert(getActivity(), true);
		alert.setButtonText(R.string.cancel_button);
		alert.setSkipButtonText(R.string.remove_button);
		alert.setMessage(s);
		alert.setTitle(R.string.chat_contact_action_remove);
		alert.setOnSkipListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteContact(contact);
				alert.dismiss();
			}
		});
		alert.show();
	}

	private void deleteContact(Contact contact) {
		// Removal is skipped unless a contact is given and the XMPP connection is up.
		if (contact == null || mXmppManager == null || !mXmppManager.isXmppConnected())
			return;

		OasisXmppChat.getInstance().viewedUnreadMessageFromContact(contact);

		OasisSubscriptionHandler.getInstance().unsubscribeToUser(contact.getJid());

        // apply local changes
        for (String group : groupedContacts.keySet()) {
            List<Contact> c = groupedContacts.get(group);
            if (c.contains(contact)) {
                c.remove(contact);
                contacts.remove(contact);
                buildList();
                break;
            }
        }

        // inform change to conversation fragment
        EventBus.getDefault().post(new ConversationRemovedEvent(contact.getUserName()));
    }

	private void addDefaultGroups() {
		// Used for the empty state: the list and the popup's add and delete entries are hidden,
		// and when a member is known a welcome image is chosen by gender type.
		elv.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);

		Member currentMember = OasisSession.getCurrentSession().getCurrentMember();
		add.setVisibility(View.GONE);
		delete.setVisibility(View.GONE);
		if (currentMember != null) {
			// gender type 2 is female
			if (currentMember.getGenderTypeId().intValue() == 2) {
				image.setImageResource(R.drawable.welcome_female);
			} else {
				image.setImageResource(R.drawable.welcome_male);
			}
		}
	}

	public void loadRoster() {
		mXmppManager = OasisXmppManager.getInstance();

		if (mXmppManager == null) {
			Log.w(TAG, "mXmppManager is null");
            addDefaultGroups();
			return;
		}

		// When disconnected, the fragment shows the empty state rather than a stale list.
		if (mXmppManager.isXmppConnected()) {
			OasisXmppRoster roster = OasisXmppRoster.getInstance();
			List<Contact> tempContacts = roster.getContactList();
			contacts.clear();
			contacts.addAll(tempContacts);
			groups.clear();
			groups.addAll(roster.getGroupList());
            groupedContacts.clear();
			groupedContacts.putAll(roster.getGroupContactsMap());

			if (contacts.isEmpty()) {
				addDefaultGroups();
			} else {
				elv.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				add.setVisibility(View.VISIBLE);
				delete.setVisibility(View.VISIBLE);
				buildList();
				// Every group is expanded after each load, because header clicks are consumed and
				// cannot expand them.
				for (int i = 0; i < groups.size(); i++) {
					elv.expandGroup(i);
				}
			}
		} else {
			addDefaultGroups();
		}

	}

	private void buildList() {
		// The adapter is created once over the shared collections; later calls only notify it, so
		// the adapter sees the refilled data.
		if (mAdapter == null) {
			mAdapter = new ContactAdapter(
					getActivity(),
					groups,
					groupedContacts,
					this,
					new SwipeDismissExpandableViewTouchListener.DismissCallbacks() {
						@Override
						public void onDismiss(final Contact contact) {
							showConfirmationPop(contact);
						}

						@Override
						public void onClick(final Contact contact) {
							// A tap clears the contact's new-message flag and opens the chat only
							// when the target fragment is a ConversationContainerFragment.
							contact.setHasNewMessage(false);
							if (getTargetFragment() instanceof ConversationContainerFragment) {
								((ConversationContainerFragment) getTargetFragment()).startChat(contact.getUserName());
							}
						}

						@Override
						public void onLongPress(Contact contact, View v) {
							// The long-pressed row is remembered so ACTION_DROP can make it
							// visible again.
							drag = v;
						}
					}, adsIndex, adRequest, new ContactAdapter.ContactListener() {
						@Override
						public void onAdsReady(AdView ads) {
							// Storing the adapter's AdView lets onResume, onPause and
							// onDestroyView drive its lifecycle.
							mAdView = ads;
                        }
					});
			elv.setAdapter(mAdapter);
		} else {
			if (elv.getExpandableListAdapter() != mAdapter) {
				elv.setAdapter(mAdapter);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

}
