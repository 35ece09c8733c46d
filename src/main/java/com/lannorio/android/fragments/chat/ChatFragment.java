/*
 * Runs a one-to-one chat screen with a single roster contact: it loads history, listens for that
 * contact's incoming message stanzas, sends text and image messages, and reflects presence and
 * subscription state in the title bar. onCreate resolves the Contact from the arguments,
 * onCreateView builds the views and the ChatHandler, and onResume makes sure a messenger signature
 * exists before startListenXMPP registers the stanza listener and archive IQ provider, which
 * onDestroyView removes again. Incoming stanzas (processPacket), parsed archive replies
 * (ChatIQProvider) and local sends (updateChatView) all feed the shared chatItems list, persist
 * through ChatItemDaoHelper and redraw through buildList. The options menu covers unblurring,
 * clearing, regrouping, media, reporting, removing and blocking, and nested fragments handle
 * picking photos from local folders.
 */
package com.lannorio.android.fragments.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.ChatGalleryActivity;
import com.lannorio.android.events.ConversationRemovedEvent;
import com.lannorio.android.events.LogoutNowEvent;
import com.lannorio.android.events.NewSelfSentMessageEvent;
import com.lannorio.android.events.ReceivedReceiptEvent;
import com.lannorio.android.events.RosterPresenceUpdateEvent;
import com.lannorio.android.fragments.ReportFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.chat.gallery.ChatGalleryGridFragment;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;
import com.lannorio.android.models.messenger.SignatureWrapper;
import com.lannorio.android.models.photo.MessagePhoto;
import com.lannorio.android.services.MessengerService;
import com.lannorio.android.services.ProfileActionsService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.utilities.FunctionReleaseSwitchManager;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.LocalGalleryHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.ProfileUtils;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.extensions.OasisImageExtension;
import com.lannorio.android.xmppcomponents.ArchiveIQ;
import com.lannorio.android.xmppcomponents.ChangeGroupIQ;
import com.lannorio.android.xmppcomponents.ChatItem;
import com.lannorio.android.xmppcomponents.Contact;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements StanzaListener so Smack delivers the contact's message stanzas to processPacket off
 * the UI thread, which is why list rendering from that path goes through runOnUiThread; as a
 * scroll listener it drops input focus when the user starts dragging the list.
 */
public class ChatFragment extends BaseFragment implements AbsListView.OnScrollListener, StanzaListener {
    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Argument key for the contact's user name; onCreate uses the stored value to look the Contact
     * up in the roster contacts map.
     */
    public static final String ARG_CONTACT = "ARG_CONTACT";

    public static final int FROM_GALLERY = 3333;
    /**
     * Request code checked in onActivityResult to hand the captured photo path to the send page.
     */
    public static final int FROM_CAMERA = 4444;
    /**
     * Request codes set as the target request code on the photo-send, folder and image-gallery
     * fragments pushed from here.
     */
    public static final int REQ_PHOTO_SELECTED = 5000;
    public static final int REQ_PHOTO_GALLERY = 5001;
    public static final int REQ_CHAT_IMAGE_GALLERY = 5002;

    /**
     * The list behind the adapter, written from both the XMPP thread (processPacket,
     * ChatIQProvider) and the UI thread; onCreateView replaces it with a synchronized list, and
     * startListenXMPP empties and refills it on each resume.
     */
    private List<ChatItem> chatItems;

    /**
     * Connection manager singleton; onCreate fetches it again, and a null value makes the send
     * click and startListenXMPP skip XMPP work.
     */
    private OasisXmppManager xmppManager = OasisXmppManager.getInstance();
    /**
     * Kept so onDestroyView can remove the same stanza listener that startListenXMPP added to this
     * connection.
     */
    private XMPPConnection xmppConn;

    /* List view */
    private ListView lv;
    /**
     * Created lazily on the first buildList call and reused afterwards, with only
     * notifyDataSetChanged on later rebuilds.
     */
    private ChatListAdapter adapter;

    /**
     * Gives each contact its own fragment tag, e.g. user name "alice" yields
     * "CHAT_FRAGMENT_CHAT_alice".
     */
    public static String getFragmentTag(String userName) {
        return "CHAT_FRAGMENT_CHAT_" + userName;
    }

    /**
     * Only the user name goes into the arguments; the Contact object itself is resolved from the
     * roster when the fragment is created.
     */
    public static ChatFragment getInstance(String userName) {
        final ChatFragment fragment = new ChatFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_CONTACT, userName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Add timer task for sending composing (and for calculating the 5s).
     */
    private boolean mShouldSendComposing = true;
    /**
     * Created on first use in startComposingTimerTask and cancelled and nulled in
     * stopComposingTimerTask, since a cancelled Timer cannot schedule new tasks.
     */
    private Timer mTimer;
    /**
     * The latest one-shot task that re-enables composing notices; a new one is built each time a
     * notice goes out.
     */
    private TimerTask mTimerTask;

    /**
     * Decides what the send button does: MODE_TEXT sends the field's text, anything else opens the
     * photo dialog. It starts as text, switches to image in onCreateView when photo sending is
     * enabled, and then follows focus changes through ChatHandler.
     */
    private int mSendMode = MODE_TYPE.MODE_TEXT;
    /**
     * Created in onCreateView on the UI thread, so its messages and posted runnables run there; it
     * carries focus-driven mode changes, the typing animation and the composing timer callback.
     */
    private ChatHandler handler;

    /**
     * Declare View
     */
    private LinearLayout titleView;
    private TextView nameTV;
    /**
     * Shown in place of the input field and send button when updateStatus finds the contact cannot
     * currently be messaged.
     */
    private TextView blackzone;

    private EditText messageField;
    private ImageButton sendButton;
    /**
     * Resolved in onCreate or replaced through setContact; when it is null, onCreateView returns
     * the bare layout without wiring any controls.
     */
    private Contact contact;

    /**
     * Registers for EventBus events and resolves the contact once; with the instance retained,
     * this does not rerun on configuration changes while the views do get rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, including the contact, message list and timer, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);

        // EventBus rejects registering the same subscriber twice, so the check keeps registration
        // idempotent.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        xmppManager = OasisXmppManager.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            // A missing argument becomes an empty name, and any name absent from the roster map
            // leaves contact null.
            String userName = args.getString(ARG_CONTACT, "");
            contact = OasisXmppRoster.getInstance().getContactsMap().get(userName);
        }
    }

    /**
     * Cancels the composing timer so no task fires after destruction, then stops the
     * onEventMainThread handlers from receiving events.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopComposingTimerTask();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the chat UI; the order matters because the focus listener and send click use handler
     * and mSendMode, which are set up later in this method but before any user interaction.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View fragment = inflater.inflate(R.layout.fragment_chat, container, false);

        // An unready XMPP manager triggers a logout event, but the view is still built and
        // returned.
        if (!OasisXmppManager.isReady()) {
            EventBus.getDefault().post(new LogoutNowEvent());
        }

        // A fresh list on every view creation; any items the retained instance held before are
        // dropped and reloaded by startListenXMPP on resume.
        chatItems = Collections.synchronizedList(new ArrayList<ChatItem>());

        // Without a contact none of the views below are looked up, so the screen stays inert.
        if (contact == null)
            return fragment;

        titleView = (LinearLayout)fragment.findViewById(R.id.chatTitle);
        nameTV = (TextView)fragment.findViewById(R.id.contactName);
        nameTV.setText(contact.getUserName());
        blackzone = (TextView)fragment.findViewById(R.id.blackzone);

        lv = (ListView)fragment.findViewById(R.id.chat_listview);

        messageField = (EditText)fragment.findViewById(R.id.message_field);
        // Watches edits only to throttle composing notices; the text itself is read when the send
        // button is clicked.
        messageField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {

                /**
                 * Send a composing notice if there's any text; the timer
                 * keeps it from being sent again too soon.
                 */
                if (s.toString().length() > 0 && mShouldSendComposing) {
                    // mShouldSendComposing is false for about five seconds after each notice, so
                    // at most one notice goes out per window.
                    sendComposingIfNecessary();
                }
            }

        });
        messageField.setFocusable(true);
        messageField.setTag(this);
        // Besides showing or hiding the keyboard, focus drives the send mode when photo sending is
        // enabled: gaining focus switches to text mode and losing it switches to image mode.
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(v);
                } else {
                    hideKeyboard(v);
                }

                if (FunctionReleaseSwitchManager.ENABLE_PHOTO_SENDING) {
                    if (hasFocus) {
                        // The what values 1 and 2 equal MODE_TYPE.MODE_TEXT and
                        // MODE_TYPE.MODE_IMAGE, which ChatHandler maps to
                        // setModeAndRefreshSendButton.
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        });

        sendButton = (ImageButton)fragment.findViewById(R.id.send_button);
        // Sends in the current mode and then posts a NewSelfSentMessageEvent for the contact in
        // either branch.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String strBody = "";
                int nContentType = 0;

                // The body is trimmed before sending, e.g. "  hi  " goes out as "hi"; a blank
                // field sends nothing and keeps its text.
                if (mSendMode == MODE_TYPE.MODE_TEXT) {
                    strBody = messageField.getText().toString();
                    if (strBody.trim().length() > 0 && xmppManager != null) {
                        updateChatView(0, strBody.trim());
                        messageField.setText("");
                    }
                } else if (mSendMode == MODE_TYPE.MODE_IMAGE) {
                    // In image mode the click opens the picker dialog, and the event uses the
                    // "[Picture]" placeholder with content type 1 instead of an image URL.
                    showPhotoDialog();
                    strBody = "[Picture]";
                    nContentType = 1;
                }

                // strBody was read before the field was cleared, so in text mode the event carries
                // what the user typed (untrimmed).
                String name = contact.getUserName();
                String icon = contact.getThumbnailURL();
                String msg = strBody;
                String jid = contact.getJid();
                Date date = new Date();
                int type = nContentType;
                NewSelfSentMessageEvent event = new NewSelfSentMessageEvent(name, icon, msg, jid, date, type);
                EventBus.getDefault().post(event);
            }
        });

        // ChatHandler is static and reaches the fragment only through this listener, which applies
        // mode changes and exposes the typing-animation view.
        handler = new ChatHandler(new ChatHandler.ChatHandlerListener() {
            @Override
            public void setModeAndRefreshSendButton(int modeType) {
                mSendMode = modeType;
                refreshSendButton();
            }

            @Override
            public TextView getAnimView() {
                return ChatFragment.this.getAnimView();
            }

            @Override
            public void removeAnimView() {
                ChatFragment.this.removeAnimView();
            }
        });

        setHasOptionsMenu(true);

        // Hides the profile fragment's menu items while the chat shows over it; onDetach shows
        // them again.
        if (getTargetFragment() != null && getTargetFragment() instanceof ProfileSingleFragment) {
            getTargetFragment().setMenuVisibility(false);
        }

        // With photo sending enabled, the button starts as a camera until the message field gains
        // focus.
        if (FunctionReleaseSwitchManager.ENABLE_PHOTO_SENDING) {
            mSendMode = MODE_TYPE.MODE_IMAGE;
        }

        refreshSendButton();

        OasisApplication.trackScreen("Chat");

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().invalidateOptionsMenu(); // Refresh the menu
    }

    /**
     * ScrollListener
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /**
     * Only a finger-driven scroll clears focus, which in turn hides the keyboard and, when photo
     * sending is on, switches back to image mode.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (messageField.hasFocus()) {
                messageField.clearFocus();
            }
        }
    }

    /**
     * Menu part
     */
    @Override
    protected void setupOptionsMenu() {
        setupOptions(true, true, false, true, false);
    }

    /**
     * Saved so refreshBlurText can retitle the item; it stays null until onPrepareOptionsMenu has
     * run.
     */
    private MenuItem mMenuItemUnBlur;
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mMenuItemUnBlur = menu.findItem(R.id.icon_unblur);

        refreshBlurText();
    }

    /**
     * Every branch ends by hiding the soft keyboard for the message field before deferring to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.icon_viewprofile:
                NavigationHelper.openSingleProfilePage(getActivity(), contact.getMemberId());
                break;
            case R.id.icon_unblur:
                // Requests the opposite of the contact's current unblur state; only on success is
                // the flag flipped locally and copied onto every item, after which the title and
                // list are refreshed. Errors change nothing.
                MessengerService.getInstance().unBlur(getActivity(), contact.getUserName(),
                        !contact.isUnblurPhoto(), new OasisSuccessResponseCallback<MessagePhoto>() {

                            @Override
                            public void onSuccessResponse(MessagePhoto response) {
                                contact.setUnblurPhoto(!contact.isUnblurPhoto());
                                for (ChatItem chatItem : chatItems) {
                                    chatItem.setUnblurPhoto(contact.isUnblurPhoto());
                                }
                                refreshBlurText();
                                buildList();
                            }
                        }, new OasisErrorResponseCallback() {

                            @Override
                            public void onErrorResponse(OasisErrorResponse errorMessage) {
                            }

                            @Override
                            public boolean hasMyOwnPopUp() {
                                return false;
                            }
                        });
                break;
            case R.id.icon_clearchat:
                // Clearing removes the server-side history for the JID, the in-memory list and the
                // contact's ChatItemDaoHelper rows, then posts ConversationRemovedEvent.
                AlertDialog.Builder dlgClearChat = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        R.style.AlertTheme));
                dlgClearChat.setMessage(getString(R.string.chat_contact_action_remove_confirmmsg));
                dlgClearChat.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OasisXmppChat.getInstance().clearChatHistory(contact.getJid());
                        chatItems.clear();
                        ChatItemDaoHelper.getInstance().deleteChats(contact.getMemberId());
                        buildList();

                        EventBus.getDefault().post(new ConversationRemovedEvent(contact.getUserName()));
                    }
                });
                dlgClearChat.setNegativeButton(R.string.cancel_button, null);
                Dialog dialog = dlgClearChat.create();
                // The title feature must be requested before the dialog's content is created,
                // which show triggers, so this call has to precede it.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                break;
            case R.id.icon_changegroup:

                // Offers every roster group in a list dialog, highlights the contact's current
                // group and sends a ChangeGroupIQ when another group is picked; a null group map
                // shows nothing.
                Map<String, List<Contact>> groups = OasisXmppRoster.getInstance().getGroupContactsMap();
                if (groups != null) {
                    int selectPos = 0;
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            R.style.AlertTheme));
                    final View groupDlgView = getActivity().getLayoutInflater().inflate(R.layout.alert_change_group,
                            null);
                    TextView titleTV = (TextView)groupDlgView.findViewById(R.id.alert_title);
                    final ListView listView = (ListView)groupDlgView.findViewById(R.id.listview_groups);
                    titleTV.setText(getString(R.string.chat_contact_action_group));
                    dlgBuilder.setView(groupDlgView);

                    // ListView
                    int cntGroups = 0;
                    // Group names follow the map's key iteration order, and the array index
                    // matches the list position used when a row is tapped.
                    final String[] arrayGroups = new String[groups.size()];
                    for (Iterator<String> it = groups.keySet().iterator(); it.hasNext();) {
                        String strKey = it.next();

                        // Get Select Postion
                        if (groups.get(strKey) == null || groups.get(strKey).contains(contact)) {
                            // The highlighted row is the last group that is null or contains the
                            // contact, e.g. keys [Friends, Work] with the contact in Work gives
                            // position 1; with no match it stays 0.
                            selectPos = cntGroups;
                        }

                        arrayGroups[cntGroups++] = strKey;
                    }

                    // Copied into a final local so the adapter and click listener can read it.
                    final int Select = selectPos;
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_list_item_1, arrayGroups) {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            View view = super.getView(position, convertView, parent);
                            TextView textView = (TextView)view.findViewById(android.R.id.text1);

                            textView.setTextColor(this.getContext().getResources().getColor(R.color.oasis_blue));
                            textView.setTextSize(18);
                            // Only the contact's current group gets the light gray background; all
                            // other rows are white.
                            if (position == Select) {
                                view.setBackgroundColor(this.getContext().getResources()
                                        .getColor(R.color.oasis_light_gray));
                            } else {
                                view.setBackgroundColor(this.getContext().getResources()
                                        .getColor(R.color.oasis_white));
                            }

                            return view;
                        }
                    };

                    // The dialog is shown before the adapter is attached; listView belongs to the
                    // dialog's view, so setting the adapter afterwards still fills the visible
                    // list.
                    final Dialog dlg = dlgBuilder.create();
                    dlg.show();

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            // Tapping the current group only dismisses; another group sends the IQ
                            // with the contact's JID and the chosen name, and a lost connection is
                            // just printed.
                            if (pos != Select) {
                                ChangeGroupIQ changeGroupIQ = new ChangeGroupIQ(contact.getJid(), arrayGroups[pos]);
                                try {
                                    xmppManager.getXMPPConnection().sendStanza(changeGroupIQ);
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                            dlg.dismiss();
                        }
                    });

                    listView.setAdapter(adapter);
                    listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.oasis_title_gray)));
                    listView.setDividerHeight(2);
                }
                break;
            case R.id.icon_viewmedia:
                gotoChatImagesGallery();
                break;
            case R.id.icon_report: {
                pushFragmentToStack(ReportFragment.newInstance(contact.getUserName(), contact.getMemberId()));
                break;
            }
            case R.id.icon_remove:
                // Removing the contact deletes its stored chat rows, removes the contact through
                // ProfileUtils and leaves the screen.
                AlertDialog.Builder dlgRemove = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        R.style.AlertTheme));
                dlgRemove.setMessage(getString(R.string.chat_contact_confirm_remove).replace("[Username]",
                        contact.getUserName()));
                dlgRemove.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ChatItemDaoHelper.getInstance().deleteChats(contact.getMemberId());
                        ProfileUtils.removeContact(contact.getJid(), contact.getUserName());
                        getActivity().onBackPressed();
                    }
                });
                dlgRemove.setNegativeButton(R.string.cancel_button, null);
                Dialog remove_dialog = dlgRemove.create();
                remove_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                remove_dialog.show();
                break;
            case R.id.icon_block:
                // The confirmation text replaces the "[Username]" placeholder with the contact's
                // name before blockContact runs on OK.
                String strBlock = getString(R.string.chat_contact_confirm_block);
                strBlock = strBlock.replace("[Username]", contact.getUserName());
                AlertDialogHelper.showDialog(getActivity(), strBlock, getString(R.string.ok_button),
                        getString(R.string.cancel_button), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                blockContact(contact);
                            }
                        }, null);
                break;
            default:
                break;
        }

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows "Blur Photo" when the contact is currently unblurred and "Unblur Photo" otherwise; it
     * needs mMenuItemUnBlur to be set already.
     */
    private void refreshBlurText() {
        if (contact != null) {
            mMenuItemUnBlur.setTitle(contact.isUnblurPhoto() ? "Blur Photo" : "Unblur Photo");
        }
    }

    /**
     * Restores the profile fragment's menu items hidden in onCreateView.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (getTargetFragment() != null && getTargetFragment() instanceof ProfileSingleFragment) {
            getTargetFragment().setMenuVisibility(true);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_action_chat);
    }

    /**
     * Only MODE_TEXT shows the send icon; every other mode, including MODE_TYPING, shows the
     * camera.
     */
    public void refreshSendButton() {
        if (mSendMode == MODE_TYPE.MODE_TEXT) {
            sendButton.setImageResource(R.drawable.button_send);
        } else {
            sendButton.setImageResource(R.drawable.button_camera);
        }
    }

    /**
     * Xmpp part
     */
    private void updateStatus(String from) {
        // Acts only when the presence source equals the lowercased user name, e.g. from "alice"
        // matches contact "Alice". It decides whether the contact can be messaged, then sets the
        // status dot and the title background color.
        if (from != null && from.equals(contact.getUserName().toLowerCase())) {
            /* Receive online presence event */
            Presence presence = OasisXmppRoster.getInstance().getRoster().getPresence(contact.getJid());
            int bg = R.color.oasis_invisible;

            // An error presence leaves the title, input and blackzone as they were.
            if (presence.getType() == Presence.Type.error) {
                return;
            }

            RosterEntry entry = OasisXmppRoster.getInstance().getRoster().getEntry(contact.getJid());

            int status = R.drawable.dot_green;
            // Messaging is allowed when the contact is not unsubscribed and the roster entry is
            // mutual, or is a "from" subscription with a request still pending.
            if (!contact.isUnsubscribe()
                    && (entry.getType() == RosterPacket.ItemType.both || (entry.getType() == RosterPacket.ItemType.from
                    && entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING))) {
                sendButton.setVisibility(View.VISIBLE);
                messageField.setVisibility(View.VISIBLE);
                blackzone.setVisibility(View.GONE);

                // unavailable gives a gray dot with the default invisible background; available
                // picks by mode: dnd is red, away and xa are orange, and any other or missing mode
                // keeps the green dot with the online background.
                if (presence.getType() == Presence.Type.unavailable) {
                    status = R.drawable.dot_gray;
                } else if (presence.getType() == Presence.Type.available) {
                    /* Pick the contact's status icon by presence mode */
                    if (presence.getMode() != null) {
                        switch (presence.getMode()) {
                            case dnd:
                                status = R.drawable.dot_red;
                                bg = R.color.oasis_doNdisturb;
                                break;
                            case away:
                            case xa:
                                status = R.drawable.dot_orange;
                                bg = R.color.oasis_away;
                                break;
                            default:
                                bg = R.color.oasis_online;
                                break;
                        }
                    } else {
                        bg = R.color.oasis_online;
                    }
                } else {
                    bg = 0x00000000;
                    status = 0x00000000;
                }
            } else {
                // Otherwise the input is replaced by the blackzone notice, with a hollow gray dot.
                status = R.drawable.hollow_dot_gray;
                sendButton.setVisibility(View.GONE);
                messageField.setVisibility(View.GONE);
                blackzone.setVisibility(View.VISIBLE);
                if (contact.isUnsubscribe()) {
                    String strContactRemoved = getString(R.string.chat_contact_removed);
                    // The user name is wrapped in bold tags and the string rendered through
                    // Html.fromHtml, so only this message shows the name in bold.
                    strContactRemoved = strContactRemoved.replace("[username]", "<b>" + contact.getUserName() + "</b>");
                    blackzone.setText(Html.fromHtml(strContactRemoved));
                } else {
                    blackzone.setText(getString(R.string.chat_contact_removed_statusmsg));
                }
            }

            Drawable drawable = getActivity().getResources().getDrawable(status);
            // The status dot is sized to 18dp square before being set as the name's left compound
            // drawable, since setCompoundDrawables uses the drawable's own bounds.
            int px = (int)GenericHelper.dp2Pixel(18);
            drawable.setBounds(0, 0, px, px);
            nameTV.setCompoundDrawables(drawable, null, null, null);

            titleView.setBackgroundColor(getActivity().getResources().getColor(bg));
        }
    }

    /**
     * Only swaps the contact reference; views built earlier are not refreshed by this call.
     */
    public void setContact(Contact contactModel) {
        this.contact = contactModel;
    }

    /* Override resume event */
    @Override
    public void onResume() {
        // Refreshes the presence display, then starts listening. The first resume without a cached
        // signature requests one and stores it, together with the CloudFront URL, in
        // ChatSignatureManager before listening; later resumes start right away.
        super.onResume();
        // Without a contact onCreateView wired no views, so there is nothing to show or listen for.
        if (contact == null)
            return;
        updateStatus(contact.getUserName().toLowerCase());

        if (ChatSignatureManager.SIGNATURE == null) {
            MessengerService.getInstance().sign(getActivity(), new OasisSuccessResponseCallback<SignatureWrapper>() {

                @Override
                public void onSuccessResponse(SignatureWrapper response) {
                    ChatSignatureManager.SIGNATURE = response.mSignature;
                    ChatSignatureManager.CLOUD_FRONT_URL = response.mCloudFrontUrl;

                    startListenXMPP();
                }
            }, null);
        } else {
            startListenXMPP();
        }
    }

    /**
     * Undoes startListenXMPP: the contact is no longer marked as talking, the stanza listener is
     * removed and the archive IQ provider unregistered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contact != null) {
            contact.isTalking = false;
            if (xmppConn != null) {
                xmppConn.removeSyncStanzaListener(this);
            }
            ProviderManager.removeIQProvider("chat", "urn:xmpp:archive");
        }
        // The adapter belongs to this view's list; the retained instance builds a new one for the
        // next view.
        adapter = null;
    }

    /**
     * True from an archive fetch request until ChatIQProvider finishes parsing the reply; while
     * set, live messages are also buffered in mDeleyedLiveMessages.
     */
    private boolean mIsLoadingArchiivedMessages = false;
    /**
     * Live messages that arrive during an archive load; ChatIQProvider appends any not already
     * present after the archive items and then empties the list.
     */
    private List<ChatItem> mDeleyedLiveMessages = Collections.synchronizedList(new ArrayList<ChatItem>());
    /**
     * Offline message nodes consumed so far, sent in one removal request once every expected node
     * has arrived.
     */
    private List<String> mOfflineNodes = new ArrayList<String>();

    /**
     * Registers the archive parser and the contact-filtered stanza listener, then picks a history
     * source: pending offline messages are requested from the server, otherwise stored rows are
     * shown, otherwise the archive is fetched.
     */
    private void startListenXMPP() {
        if (null == contact)
            return;

        // Set before the manager check, so the contact counts as talking even when no listener can
        // be added.
        contact.isTalking = true;

        if (xmppManager == null)
            return;

        // Replies whose child element is chat in the urn:xmpp:archive namespace are now parsed by
        // ChatIQProvider, which also merges them into the list.
        ProviderManager.addIQProvider("chat", "urn:xmpp:archive", new ChatIQProvider());
        xmppConn = xmppManager.getXMPPConnection();

        if (xmppConn != null) {
            // Only message stanzas from the contact's JID reach processPacket.
            final FromMatchesFilter fromFilter = FromMatchesFilter.create(contact.getJid());
            final StanzaTypeFilter stzFilter = StanzaTypeFilter.MESSAGE;
            final AndFilter aFilter = new AndFilter(fromFilter, stzFilter);
            xmppConn.addSyncStanzaListener(this, aFilter);
        }

        // Emptied on every resume so the reload below does not duplicate items.
        if (chatItems != null) {
            chatItems.clear();
        }

        OasisXmppChat oasisXmppChat = OasisXmppChat.getInstance();
        // The offline header map is keyed by the lowercased user name; a match means processPacket
        // will consume the offline messages and later fetch the archive.
        if (OasisXmppChat.getInstance().getOfflineMessageHeaderMap()
                .containsKey(contact.getUserName().toLowerCase())) {
            oasisXmppChat.sendRetrieveOfflineMessagePacket(contact.getJid());
        } else {
            final List<ChatItem> chats = ChatItemDaoHelper.getInstance().getChats(contact.getMemberId());

            // Stored rows are shown directly without contacting the archive.
            if (!chats.isEmpty()) {
                chatItems.clear();
                chatItems.addAll(chats);

                onChatsItemsRetrieved();
            } else {
                // With nothing stored, the archive is fetched, the loading flag is raised so live
                // messages get buffered, and the contact's unread messages are marked as viewed.
                oasisXmppChat.fetchArchivedMessagesWithJid(contact.getJid());
                mIsLoadingArchiivedMessages = true;

                oasisXmppChat.viewedUnreadMessageFromContact(contact);
            }
        }
        
        updateUnreadMessageCount();
    }

    /**
     * Turns one incoming message stanza into a ChatItem and decides whether it is a typing
     * placeholder, an image, an offline message to consume, or a normal text. Runs on Smack's
     * thread, so it changes the list and views on the UI thread.
     */
    @Override
    public void processPacket(Stanza packet) {
        Message message = (Message)packet;

        ChatItem chatItem = new ChatItem();
        chatItem.setMemberId(contact.getMemberId());
        chatItem.setJid(contact.getJid());
        chatItem.IsSent = false;
        chatItem.message = ChatUtils.decodeMessage(message.getBody());
        chatItem.setReceiptId(packet.getStanzaId());
        // Uses the device clock; an empty body leaves the date null, so the item is dropped below
        // unless a later branch sets one.
        if (!TextUtils.isEmpty(chatItem.message)) {
            /**
             * Use the device date
             */
            chatItem.localDateTime = new Date();
        }

        boolean needUpdate = true;

        OfflineMessageInfo offlineInfo = null;
        // If several offline extensions are present, the last one wins.
        for (ExtensionElement ext : message.getExtensions()) {
            if (ext instanceof OfflineMessageInfo) {
                offlineInfo = (OfflineMessageInfo)ext;
            }
        }

        // For live messages the first composing or image extension decides: composing becomes a
        // bare placeholder with a null message, and an image becomes type 1 with the image URL as
        // its message.
        if (offlineInfo == null) {
            for (ExtensionElement ext : message.getExtensions()) {
                if (ext.getElementName().equals("composing")) {
                    chatItem = new ChatItem();
                    chatItem.IsSent = false;
                    chatItem.message = null;
                    chatItem.localDateTime = new Date();
                    break;
                } else if (ext instanceof OasisImageExtension) {
                    OasisImageExtension imageExt = (OasisImageExtension)ext;

                    chatItem = new ChatItem();
                    chatItem.setMemberId(contact.getMemberId());
                    chatItem.setJid(contact.getJid());
                    chatItem.IsSent = false;
                    chatItem.localDateTime = new Date();
                    chatItem.message = imageExt.getImageUrl();
                    chatItem.type = 1;
                    chatItem.setReceiptId(packet.getStanzaId());

                    break;
                }
            }
        } else {
            // Offline messages listed in the header map are consumed without being shown, e.g.
            // pending nodes [n1, n2]: n1 arrives and n2 remains; n2 arrives, the list empties,
            // both are removed on the server and the archive is fetched so they appear through
            // ChatIQProvider.
            String node = offlineInfo.getNode();
            if (OasisXmppChat.getInstance().getOfflineMessageHeaderMap()
                    .containsKey(contact.getUserName().toLowerCase())) {
                List<String> nodes = OasisXmppChat.getInstance().getOfflineMessageHeaderMap()
                        .get(contact.getUserName().toLowerCase());

                if (nodes.contains(node)) {

                    mOfflineNodes.add(node);

                    contact.getNode().remove(node);

                    // The node value is used as the start of an ArchiveIQ.Item with a zero second
                    // offset to derive the item's date.
                    ArchiveIQ.Item item = new ArchiveIQ.Item();
                    item.setStart(node);
                    item.setSeconds(0);

                    chatItem.localDateTime = item.getDate();
                    chatItem.isOffline = true;

                    nodes.remove(node);

                    if (nodes.isEmpty()) {
                        try {
                            mIsLoadingArchiivedMessages = true;
                            OasisXmppChat.getInstance().sendRemoveOfflineMessageWithNode(mOfflineNodes);
                            OasisXmppChat.getInstance().fetchArchivedMessagesWithJid(contact.getJid());
                            OasisXmppChat.getInstance().viewedUnreadMessageFromContact(contact);
                            mOfflineNodes.clear();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Consumed offline items end processing here; an offline message whose node is
                    // not in the map falls through to the normal path.
                    needUpdate = false;
                }
            }
        }

        if (!needUpdate) {
            return;
        }

        // A plain message without extensions is stamped now and, during an archive load, also
        // buffered so it survives the list being rebuilt from the archive.
        if (message.getExtensions().size() == 0) {
            chatItem.localDateTime = new Date();
            if (mIsLoadingArchiivedMessages) {
                mDeleyedLiveMessages.add(chatItem);
            }
        }

        // Items without a date, such as an empty body carrying only an unrecognised extension, are
        // ignored. chatItems backs the list's adapter, so it is changed on the UI thread.
        final ChatItem received = chatItem;
        if (received.localDateTime != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean needUpdate = true;
                    if (received.message == null) {
                        // A null message marks the typing placeholder; the contains check relies on
                        // ChatItem equality so repeated composing notices add one row, and a
                        // duplicate skips the redraw.
                        if (!chatItems.contains(received)) {
                            chatItems.add(received);
                        } else {
                            needUpdate = false;
                        }
                    } else {
                        // A real message from the contact first removes the typing placeholder,
                        // then is appended and stored.
                        if (!received.IsSent) {
                            removeAnimView();
                        }

                        chatItems.add(received);
                        ChatItemDaoHelper.getInstance().add(received);
                    }

                    if (needUpdate) {
                        if (received.isOffline) {
                            Collections.sort(chatItems);
                        }

                        // The unread count is refreshed after each new item.
                        onChatsItemsRetrieved();
                        updateUnreadMessageCount();
                    }
                }
            });
        }
    }

    /**
     * Parses an archive chat element into ArchiveIQ items and, as a side effect, merges the
     * messages into chatItems, stores them and refreshes the screen. Any parse exception is
     * printed and whatever was collected so far is still merged.
     */
    private class ChatIQProvider extends IQProvider {
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
                SmackException {
            ArchiveIQ archiveIQ = new ArchiveIQ();
            List<ChatItem> newChatItems = new ArrayList<ChatItem>();
            try {
                ArchiveIQ.Item item = null;
                boolean done = false;
                String start = null;
                String secs = null;
                // The parser starts on the chat element, whose start attribute is the base time
                // for every message inside it.
                if (parser.getName().equals("chat")) {
                    start = parser.getAttributeValue(null, "start");
                }

                // Reads events until the closing chat tag; nested from and to elements each start
                // a new item.
                while (!done) {
                    int tag = parser.next();

                    String name = parser.getName();
                    // Text and other nameless events are skipped.
                    if (name == null) {
                        continue;
                    }

                    if (tag == XmlPullParser.END_TAG) {
                        if (name.equals("chat")) {
                            done = true;
                        }
                    } else if (tag == XmlPullParser.START_TAG) {
                        if (name.equals("from") || name.equals("to")) {
                            item = new ArchiveIQ.Item();

                            archiveIQ.getItems().add(item);

                            item.setItemType(name);

                            if (start != null) {
                                item.setStart(start);
                            }

                            // secs, when present, is the item's offset from the chat start, and
                            // Long.parseLong throws on a non-numeric value, which the outer catch
                            // handles.
                            secs = parser.getAttributeValue(null, "secs");

                            if (secs != null) {
                                item.setSeconds(Long.parseLong(secs));
                            }
                        } else if (name.equals("body")) {
                            // A body seen before any from or to element is ignored.
                            if (item != null) {
                                String type = parser.getAttributeValue(null, "type");
                                String receiptId = parser.getAttributeValue(null, "id");

                                // Unknown content types fall back to "0", the text type.
                                if (!ChatItem.isValidType(type)) {
                                    type = Integer.toString(0);
                                }

                                item.setContent(parser.nextText());

                                ChatItem chatItem = new ChatItem();
                                chatItem.message = ChatUtils.decodeMessage(item.getContent());
                                chatItem.localDateTime = item.getDate();
                                // "to" elements are messages sent by this user and "from" elements
                                // are the contact's; a body without an id is treated as already
                                // received.
                                chatItem.IsSent = item.getItemType().equals("to");
                                chatItem.type = Integer.parseInt(type);
                                chatItem.setReceiptId(receiptId);
                                chatItem.setReceived(TextUtils.isEmpty(receiptId));
                                chatItem.setMemberId(contact.getMemberId());
                                chatItem.setJid(contact.getJid());

                                // Messages already in the list are skipped, so reloading the same
                                // archive adds nothing.
                                if (!chatItems.contains(chatItem)) {
                                    newChatItems.add(chatItem);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // chatItems backs the list's adapter, so the merge runs on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Archive messages go in front of the current ones, e.g. current [x, y] and new
                    // [a, b] become [a, b, x, y].
                    if (newChatItems.size() > 0) {
                        newChatItems.addAll(chatItems);
                        chatItems.clear();
                        chatItems.addAll(newChatItems);
                    }

                    if (mDeleyedLiveMessages.size() > 0) {
                        for (ChatItem chatItem : mDeleyedLiveMessages) {
                            if (!chatItems.contains(chatItem)) {
                                chatItems.add(chatItem);
                            }
                        }

                        mDeleyedLiveMessages.clear();
                    }

                    // Marks older items as received before the whole list is stored, rendered and
                    // the unread count refreshed.
                    checkUnread();
                    ChatItemDaoHelper.getInstance().add(chatItems);
                    onChatsItemsRetrieved();
                    updateUnreadMessageCount();
                    // Cleared last, so messages arriving during the merge are still buffered rather
                    // than lost.
                    mIsLoadingArchiivedMessages = false;
                }
            });
            return archiveIQ;
        }
    }

    /**
     * Posts the redraw to the UI thread, drops the typing-animation view reference and scrolls to
     * the last row.
     */
    private void onChatsItemsRetrieved() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animationView = null;
                buildList();

                // Try to scroll down to the bottom.
                lv.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Only after the server confirms the block are the contact's stored rows deleted, the
     * subscription cancelled, the conversation-removed event posted and the screen closed.
     */
    private void blockContact(final Contact contact) {
        ProfileActionsService.getInstance().blockProfile(getActivity(), contact.getMemberId(),
                new OasisSuccessResponseCallback<String>() {

                    @Override
                    public void onSuccessResponse(String response) {
                        ChatItemDaoHelper.getInstance().deleteChats(contact.getMemberId());
                        OasisSubscriptionHandler.getInstance().unsubscribeToUser(contact.getJid());
                        EventBus.getDefault().post(new ConversationRemovedEvent(contact.getUserName()));
                        getActivity().onBackPressed();
                    }
                }, null);
    }

    /**
     * Send a composing notice to the contact
     */
    private void sendComposingIfNecessary() {
        // Sends nothing when the connection is not authenticated, leaving the flag set so the next
        // keystroke tries again.
        OasisXmppChat xmppChat = OasisXmppChat.getInstance();

        if (xmppChat.isConnectionAuthenticated()) {
            xmppChat.sendComposingNotice(contact.getJid());
            mShouldSendComposing = false;
            startComposingTimerTask();
        }
    }

    /*
     * Timer task
     */
    private void startComposingTimerTask() {
        // Re-enables composing notices five seconds later through the handler, e.g. a notice at 0s
        // suppresses further notices from keystrokes until 5s.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mShouldSendComposing = true;
                    }
                });
            }
        };

        mTimer.schedule(mTimerTask, 5000);
    }

    /**
     * cancel drops every scheduled task, and the Timer is nulled because a cancelled Timer cannot
     * be reused.
     */
    private void stopComposingTimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Replaces any fragment already shown under the "dialog" tag, adds the transaction to the back
     * stack and shows the photo dialog with this fragment as its target.
     */
    private void showPhotoDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ChatPhotoDialogFragment newFragment = ChatPhotoDialogFragment.newInstance();

        newFragment.setTargetFragment(this, 1001);
        newFragment.show(ft, "dialog");
    }

    /**
     * Path of the file most recently created for a camera capture; onActivityResult hands it to
     * the send page.
     */
    private String mSelectedPhotoPath = null;

    /**
     * Names the file "JPEG_" plus the current time as yyyyMMdd_HHmmss and an underscore;
     * createTempFile adds a unique part and ".jpg" inside the public Pictures directory. The path
     * is remembered before returning.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
                );

        mSelectedPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Only a successful camera result is handled; a null path makes gotoSendPhotoPage do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == FROM_CAMERA) {
            gotoSendPhotoPage(mSelectedPhotoPath);
        }
    }

    /**
     * Chat view modes: text, image and the typing animation message
     */
    public interface MODE_TYPE {
        /**
         * Serve both as mSendMode values and as ChatHandler message codes; MODE_TYPING drives the
         * typing animation.
         */
        public static final int MODE_TEXT = 1;
        public static final int MODE_IMAGE = 2;
        public static final int MODE_TYPING = 100;
    }

    /**
     * selectedPos indexes chatItems, and the result indexes the image-only list: images before the
     * first one whose URL matches count up, e.g. [text, A, text, B] with selectedPos 3 gives
     * images [A, B] and index 1.
     */
    public void gotoChatViewPages(int selectedPos) {
        int nSelectedImagePos = 0;
        boolean bFound = false;
        ArrayList<ChatItem> imageList = new ArrayList<ChatItem>();

        for (ChatItem item : chatItems) {
            if (item.isImage()) {
                imageList.add(item);

                if (item.message.equals(chatItems.get(selectedPos).message)) {
                    bFound = true;
                }

                if (!bFound) {
                    nSelectedImagePos++;
                }
            }
        }

        Intent intent = new Intent(getActivity(), ChatGalleryActivity.class);
        intent.putExtra(ChatGalleryActivity.EXTRA_CHAT_ITEMS, imageList);
        intent.putExtra(ChatGalleryActivity.EXTRA_SELECTED_ITEM, nSelectedImagePos);
        getActivity().startActivity(intent);
    }

    /**
     * Acts as a toggle: when the image grid is already on top it goes back, otherwise it pushes a
     * grid of the conversation's images with this fragment as target.
     */
    public void gotoChatImagesGallery() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Check if this isShown
        if (fm.getBackStackEntryCount() > 0) {
            Fragment fragmentTmp = fm.getFragments().get(fm.getBackStackEntryCount());
            if (fragmentTmp instanceof ChatGalleryGridFragment) {
                getActivity().onBackPressed();
                return;
            }
        }

        List<ChatItem> imageList = new ArrayList<ChatItem>();
        for (ChatItem item : chatItems) {
            if (item.isImage()) {
                imageList.add(item);
            }
        }

        ChatGalleryGridFragment new_fragment = ChatGalleryGridFragment.getInstance(imageList);
        new_fragment.setTargetFragment(this, REQ_CHAT_IMAGE_GALLERY);
        pushFragmentToStack(new_fragment);
    }

    /**
     * Same toggle for the local photo folders picker, targeted back at this fragment.
     */
    public void gotoFoldersGallery() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Check if this isShown
        if (fm.getBackStackEntryCount() > 0) {
            Fragment fragmentTmp = fm.getFragments().get(fm.getBackStackEntryCount());
            if (fragmentTmp instanceof ChatPhotoFoldersFragment) {
                getActivity().onBackPressed();
                return;
            }
        }

        ChatPhotoFoldersFragment new_fragment = ChatPhotoFoldersFragment.newInstance();
        new_fragment.setTargetFragment(this, REQ_PHOTO_GALLERY);

        pushFragmentToStack(new_fragment);
    }

    /**
     * Same toggle for the send page, which gets the selected file path and the contact's user
     * name; a null path does nothing.
     */
    public void gotoSendPhotoPage(String strSelForder) {
        if (strSelForder == null)
            return;

        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Check if this isShown
        if (fm.getBackStackEntryCount() > 0) {
            Fragment fragmentTmp = fm.getFragments().get(fm.getBackStackEntryCount());
            if (fragmentTmp instanceof ChatPhotoSendFragment) {
                getActivity().onBackPressed();
                return;
            }
        }

        ChatPhotoSendFragment new_fragment = ChatPhotoSendFragment.newInstance(strSelForder, contact.getUserName());
        new_fragment.setTargetFragment(this, REQ_PHOTO_SELECTED);

        pushFragmentToStack(new_fragment);
    }

    /**
     * Shows local image folders as a square grid; picking a folder opens its files, and a chosen
     * file comes back through onFinishedFileSelect to open the send page on the chat.
     */
    public static class ChatPhotoFoldersFragment extends BaseFragment implements View.OnClickListener {
        private static final String TAG = ChatFragment.TAG + "$" + ChatPhotoFoldersFragment.class.getSimpleName();
        private static final int REQ_FOLDER_SELECTED = 5003;

        /**
         * Cell side in pixels, shared by every grid item and by Picasso's resize.
         */
        int m_nItemWidth;
        String m_strSelectedFilePath = null;

        public static ChatPhotoFoldersFragment newInstance() {
            return new ChatPhotoFoldersFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragment = inflater.inflate(R.layout.fragment_chat_photo_folders, container, false);

            // Width = (screen − spacing × (cols + 1)) / cols, e.g. 1080px, 10px spacing and 3
            // columns give (1080 − 40) / 3 = 346 with integer division.
            m_nItemWidth = ((int)(ImageHelper.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(
                    R.dimen.folder_grid_item_spacing)
                    * (getResources().getInteger(R.integer.folder_gallery_cols) + 1))
                    / getResources().getInteger(R.integer.folder_gallery_cols));

            // Loaded before the grid is built because the adapter and click handler read
            // LocalGalleryHelper.stLocalImageFolders by position.
            LocalGalleryHelper.loadData(getActivity());
            showGridView(fragment);

            setHasOptionsMenu(true);

            return fragment;
        }

        @Override
        public String getTitle() {
            return getString(R.string.upload_photo_import_existing);
        }

        /**
         * Cancel and Send both only go back.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    getActivity().onBackPressed();
                    break;
                case R.id.btnSend:
                    getActivity().onBackPressed();
                    break;
            }
        }

        private void showGridView(View view) {
            GridView gridview = (GridView)view.findViewById(R.id.gridList);
            gridview.setAdapter(new PhotoAdapter());
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The same position indexes the static folder list the adapter draws, so the
                    // tapped cell maps to its folder.
                    LocalGalleryHelper.LocalImageFolder folder = LocalGalleryHelper.stLocalImageFolders.get(position);
                    ChatPhotoFilesFragment new_fragment = ChatPhotoFilesFragment.newInstance(folder.m_nId, folder.m_strName);
                    new_fragment.setTargetFragment(ChatPhotoFoldersFragment.this, REQ_FOLDER_SELECTED);
                    pushFragmentToStack(new_fragment);
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Goes back first and only then opens the send page, so the send page is pushed over the
         * chat; a null name or a target other than ChatFragment only goes back.
         */
        public void onFinishedFileSelect(String strFileName) {
            m_strSelectedFilePath = strFileName;
            getActivity().onBackPressed();
            if (strFileName != null && getTargetFragment() instanceof ChatFragment) {
                ((ChatFragment)getTargetFragment()).gotoSendPhotoPage(strFileName);
            }
        }

        /* ImageAdapter */
        private class PhotoAdapter extends BaseAdapter {
            /**
             * Draws one cell per folder with a cover image, the folder name and its photo count.
             */
            private LayoutInflater mInflater;

            public PhotoAdapter() {
                mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return LocalGalleryHelper.stLocalImageFolders.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns no item; the grid's click handler looks folders up by position instead.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // New cells are sized square before their holder is stored as the tag, while
                // recycled cells reuse the holder.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_chat_photo_folder, null);
                    convertView.setLayoutParams(new GridView.LayoutParams(m_nItemWidth, m_nItemWidth));
                    holder = new ViewHolder();
                    holder.imageview = (ImageView)convertView.findViewById(R.id.imgView);
                    holder.txtFolderName = (TextView)convertView.findViewById(R.id.txtFolderName);
                    holder.txtPhotoCnt = (TextView)convertView.findViewById(R.id.txtPhotoCnt);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                LocalGalleryHelper.LocalImageFolder folder = LocalGalleryHelper.stLocalImageFolders.get(position);
                // The cover file is center-cropped to the cell size so every tile fills the same
                // square.
                Picasso.with(getActivity()).load(new File(folder.m_strImagePath)).centerCrop()
                        .resize(m_nItemWidth, m_nItemWidth).into(holder.imageview);
                holder.txtFolderName.setText(folder.m_strName);
                holder.txtPhotoCnt.setText(String.valueOf(folder.m_nFileCnt));

                return convertView;
            }

            private class ViewHolder {
                ImageView imageview;
                TextView txtFolderName;
                TextView txtPhotoCnt;
            }
        }
    }

    /**
     * Reaches the fragment only through ChatHandlerListener; it switches send modes on focus
     * messages and runs the typing-dot animation.
     */
    private static class ChatHandler extends Handler {
        ChatHandlerListener mListener;
        /**
         * Steps taken by the current typing animation; reset only when the animation completes.
         */
        int time;

        public ChatHandler(ChatHandlerListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Runs only while the typing view exists and is shown; otherwise the loop stops
                // without resetting the step count.
                case MODE_TYPE.MODE_TYPING:
                    // Handle the typing animation.
                    if (mListener != null && mListener.getAnimView() != null && mListener.getAnimView().isShown()) {
                        String typingNotice = mListener.getAnimView().getText().toString();

                        // Cycles ".", "..", "..." every 300ms; any other text is left as is but
                        // still counts as a step.
                        if (typingNotice.equals(".")) {
                            mListener.getAnimView().setText("..");
                        } else if (typingNotice.equals("..")) {
                            mListener.getAnimView().setText("...");
                        } else if (typingNotice.equals("...")) {
                            mListener.getAnimView().setText(".");
                        }

                        // Remove the view once the animation has run 15 steps.
                        if (time < 15) {
                            // After 15 rescheduled steps, about 4.5 seconds, the count resets and
                            // the typing placeholder row is removed.
                            time++;
                            sendMessageDelayed(obtainMessage(MODE_TYPE.MODE_TYPING), 300);
                        } else {
                            time = 0;
                            mListener.removeAnimView();
                        }
                    }
                    break;
                // Text and image messages come from the focus listener; each sets the send mode
                // and refreshes the button icon.
                case MODE_TYPE.MODE_TEXT:
                    removeCallbacksAndMessages(obtainMessage(MODE_TYPE.MODE_TYPING));

                    if (mListener != null) {
                        mListener.setModeAndRefreshSendButton(MODE_TYPE.MODE_TEXT);
                    }
                    break;
                case MODE_TYPE.MODE_IMAGE:
                    removeCallbacksAndMessages(obtainMessage(MODE_TYPE.MODE_TYPING));

                    if (mListener != null) {
                        mListener.setModeAndRefreshSendButton(MODE_TYPE.MODE_IMAGE);
                    }
                    break;
                default:
                    break;
            }
        }

        public interface ChatHandlerListener {
            void setModeAndRefreshSendButton(int mode);

            TextView getAnimView();

            void removeAnimView();
        }
    };

    /**
     * Null until onCreateView has created the handler.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Type 0 sends text and type 1 sends an image; any other type sends nothing and leaves the
     * receipt id empty. The sent item is appended, stored and drawn directly, so this must run on
     * the UI thread.
     */
    public void updateChatView(int contentType, String message) {
        Date date = new Date();
        String receiptId = "";

        if (contentType == 0) {
            receiptId = OasisXmppChat.getInstance().sendChatMessage(message, contact.getJid());
        } else if (contentType == 1) {
            receiptId = OasisXmppChat.getInstance().sendImage(message, contact.getJid());
        }

        ChatItem item = new ChatItem();
        item.IsSent = true;
        item.message = message;
        item.type = contentType;
        item.localDateTime = date;
        item.setReceiptId(receiptId);
        item.setMemberId(contact.getMemberId());
        item.setJid(contact.getJid());
        chatItems.add(item);
        ChatItemDaoHelper.getInstance().add(item);

        buildList();

        // Try to scroll down to the bottom.
        lv.setSelection(adapter.getCount() - 1);

        animationView = null;
    }

    /*
     * Typing animation
     */
    private TextView animationView;

    /**
     * The TextView showing the typing dots; ChatHandler animates it, and it is cleared whenever
     * the list is rebuilt from new items.
     */
    public void setAnimView(TextView view) {
        this.animationView = view;
    }

    public TextView getAnimView() {
        return animationView;
    }

    /**
     * Only delegates to BaseFragment, letting the gallery helpers here and the nested picker push
     * fragments through this one.
     */
    @Override
    public void pushFragmentToStack(Fragment fragment) {
        super.pushFragmentToStack(fragment);
    }

    /**
     * Scans from the newest item and removes only the latest placeholder (null message, type 0);
     * callers redraw the list themselves.
     */
    private void removeAnimView() {
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            ChatItem item = chatItems.get(i);
            if (item.message == null && item.type == 0) {
                chatItems.remove(i);
                break;
            }
        }
    }

    /**
     * Exposes the resolved contact, which is null when the name was not found in the roster.
     */
    public Contact getContact() {
        return contact;
    }

    /**
     * Finds the newest item without a receipt id and marks every older item that has one as
     * received, e.g. [a(id1), b(""), c(id3)] marks a only; c stays as it was.
     */
    private void checkUnread() {
        boolean fetch = false;
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            ChatItem item = chatItems.get(i);
            if (fetch) {
                // Items without a receipt id (live messages) are not
                // marked as received.
                if (!item.getReceiptId().isEmpty()) {
                    item.setReceived(true);
                }

                continue;
            }
            if (item.getReceiptId().isEmpty()) {
                fetch = true;
            }
        }
    }

    /**
     * Merges the contact's unblur flag into each item with OR, so an item stays unblurred once it
     * has been. The adapter and its touch handling are created once for each view, and later calls
     * just notify it.
     */
    private void buildList() {
        for (ChatItem chatItem : chatItems) {
            chatItem.setUnblurPhoto(contact.isUnblurPhoto() || chatItem.isUnblurPhoto());
        }

        if (adapter == null) {
            adapter = new ChatListAdapter(getActivity(), chatItems, this, contact);
            lv.setAdapter(adapter);
            lv.setOnScrollListener(this);
            lv.setFocusable(true);
            lv.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap while the field has focus only clears focus and consumes the event, so
                    // the first tap hides the keyboard without reaching a row.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (messageField.isFocused()) {
                            messageField.clearFocus();
                            return true;
                        }
                    }

                    return false;
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }

        // The media menu entry depends on an image being present, and the menu is invalidated so
        // the change takes effect.
        setVisibilityViewMediaInChatGroup(chatHasImage());

        getActivity().invalidateOptionsMenu(); // Refresh the menu

        // Each received item with a receipt id gets exactly one receipt; the flag is stored so
        // later rebuilds and reloads do not resend it.
        if (FunctionReleaseSwitchManager.SENDING_RECEIPTS_ENABLED) {
            for (ChatItem chatItem : chatItems) {
                if (!chatItem.isSent() && !chatItem.isReceptSent() && !chatItem.getReceiptId().isEmpty()) {
                    OasisXmppChat.getInstance().sendReceipt(chatItem.getReceiptId(), contact.getJid());
                    chatItem.setReceptSent(true);
                    ChatItemDaoHelper.getInstance().updateReceipt(chatItem);
                }
            }
        }
    }

    /**
     * Removes the contact from the unread set, keyed by the lowercased user name, before the base
     * class recomputes the badge.
     */
    @Override
    protected void updateUnreadMessageCount() {
        // Set as seen.
        OasisXmppChat.getInstance().getUnreadMessageUsernameSet().remove(contact.getUserName().toLowerCase());

        super.updateUnreadMessageCount();
    }

    /**
     * Always false when photo sending is disabled, which keeps the media entry hidden even if
     * images exist.
     */
    private boolean chatHasImage() {
        if (FunctionReleaseSwitchManager.ENABLE_PHOTO_SENDING) {
            for (ChatItem item : chatItems) {
                if (item.isImage()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Called on the main thread; updateStatus itself ignores presences from other users.
     */
    public void onEventMainThread(RosterPresenceUpdateEvent event) {
        if (event.from != null) {
            updateStatus(event.from);
        }
    }

    /**
     * Marks only the newest item whose receipt id matches as received, then redraws; runOnUiThread
     * runs the redraw at once because this handler is already on the main thread.
     */
    public void onEventMainThread(ReceivedReceiptEvent event) {
        if (!isAdded()) {
            return;
        }

        if (event.memberId.equals(contact.getMemberId())) {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                final ChatItem chatItem = chatItems.get(i);
                if (chatItem.getReceiptId().equals(event.receiptId)) {
                    chatItem.setReceived(true);
                    break;
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildList();
                }
            });
        }
    }
}
