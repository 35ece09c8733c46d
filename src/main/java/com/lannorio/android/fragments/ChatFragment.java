/*
 * Runs a one-to-one XMPP chat with a single contact: it shows sent and received messages in a
 * list, sends typed text and composing notices, and shows the contact's presence as a colored dot
 * next to the name. The host must call setContact and setXmppManager before the view is built and
 * resumed. onResume registers this fragment as a packet listener for the contact's chat messages
 * and as the IQ provider for archive "chat" elements, then requests archive and offline messages;
 * onStop removes both registrations. processPacket (live and offline messages, composing notices)
 * and parseIQ (archived history) both change the shared chatItems list and then refresh the
 * adapter on the UI thread.
 */
package com.lannorio.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.events.RosterPresenceUpdateEvent;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.ProfileActionsService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.xmpp.ChatItem;
import com.lannorio.android.xmpp.OasisPacketListener;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.ArchiveIQ;
import com.lannorio.android.xmppcomponents.ChangeGroupIQ;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.io.StringReader;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as its own Smack packet listener and IQ provider, so incoming chat messages and archive
 * replies are written straight into chatItems without an intermediate handler.
 */
public class ChatFragment extends OasisFragment implements IQProvider, PacketListener {

    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Renders chatItems; it is recreated in every onCreateView together with the list it reads.
     */
    private ChatListAdapter adapter;

    /**
     * Injected through setXmppManager; sending, composing notices and all archive or offline
     * requests are skipped while it is null.
     */
    private OasisXmppManager xmppManager;

    /**
     * Shared by the UI thread and the connection thread; parseIQ inserts archived history ahead of
     * the existing items.
     */
    private List<ChatItem> chatItems;

    private ListView lv;

    private EditText messageField;

    private ImageButton sendButton;

    private View bottomView;

    /**
     * Injected through setContact; when it is null, onCreateView binds no views and onResume sends
     * the user back to the contacts screen.
     */
    private Contact contact;

    /**
     * Replaces the input row with a notice once the contact has unsubscribed; see updateStatus.
     */
    private TextView blackzone;
    private TextView nameTV;
    /**
     * When non-null it is reused for every incoming-message thumbnail instead of loading one by
     * URL; onDetach recycles it.
     */
    private Bitmap contactPhoto;

    /**
     * Kept from onResume so that onStop removes the listener from the same connection it was added
     * to.
     */
    private XMPPConnection xmppConn;

    private Format dateFormatter = new SimpleDateFormat("HH:mm:ss");

    /**
     * The TextView currently showing the typing dots; it is reset to null before each adapter
     * refresh so getView can attach the animation to the newest placeholder row.
     */
    private TextView animationView;
    /**
     * Drives the typing-dots animation by posting USE_TYPING to itself every 300 ms.
     */
    private Handler handler;

    /**
     * Position in chatItems of the pending composing placeholder, or -1 when there is none;
     * processPacket swaps the placeholder out for the real message.
     */
    private int index = -1;
    private final int USE_TYPING = 100;

    private PublisherAdRequest adRequest;

    private boolean canBlock = true;

    public ChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A retained instance keeps the contact and manager set through the setters when the
        // activity is recreated, so they don't have to be injected again.
        setRetainInstance(true);

        // greenrobot EventBus rejects a second registration of the same subscriber, so
        // registration happens only when it is missing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        adRequest = new PublisherAdRequest.Builder().build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so presence events stop once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread because of its method name; updateStatus ignores
     * events that are not about this contact.
     */
    public void onEventMainThread(RosterPresenceUpdateEvent e) {
        if (e.from != null) {
            updateStatus(e.from);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A synchronized list, because processPacket adds items from the connection's thread while
        // the adapter reads from the UI thread.
        chatItems = Collections.synchronizedList(new ArrayList<ChatItem>());
        adapter = new ChatListAdapter();

        View v = inflater.inflate(R.layout.fragment_chat, null);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.profile_action_chat));

        // Without a contact, only the bare layout with the action-bar title is returned, and none
        // of the fields below are set.
        if (contact != null) {

            nameTV = (TextView) v.findViewById(R.id.contactName);
            nameTV.setText(contact.getUserName());
            blackzone = (TextView) v.findViewById(R.id.blackzone);
            bottomView = v.findViewById(R.id.chat_text_layout);
            lv = (ListView) v.findViewById(R.id.chat_listview);
            lv.setAdapter(adapter);

            messageField = (EditText) v.findViewById(R.id.message_field);
            // Every edit that leaves text in the field sends a composing notice, so each keystroke
            // produces one notice.
            messageField.addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable editable) {
                                                        // The length check keeps the setText("") after a
                                                        // send from sending a composing notice.
                                                        if (editable.toString().length() > 0 && xmppManager != null) {
                                                            xmppManager.sendComposingNotice(contact.getJid());
                                                        }
                                                    }
                                                }
            );
            sendButton = (ImageButton) v.findViewById(R.id.send_button);
            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    String msg = messageField.getText().toString();

                    // Messages that are empty or only whitespace are ignored, and nothing is sent
                    // while no manager is set; non-empty text is sent untrimmed.
                    if (msg.trim().length() > 0 && xmppManager != null) {

                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                        // Toggles the soft keyboard, which hides it when it is showing while the
                        // user taps send.
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);

                        xmppManager.sendChatMessage(messageField.getText().toString(), contact.getJid());

                        // Local echo: the sent text is added right away as a right-aligned row
                        // stamped with the current time, because the connection listener only
                        // receives the contact's messages.
                        ChatItem item = new ChatItem();
                        item.IsSent = true;
                        item.message = messageField.getText().toString();
                        item.localDateTime = new Date();
                        chatItems.add(item);

                        // Clearing animationView lets getView restart the dots on whichever row
                        // still holds a composing placeholder.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animationView = null;
                                adapter.notifyDataSetChanged();
                                lv.setSelection(adapter.getCount() - 1);
                            }
                        });

                        messageField.setText("");
                    }

                }

            });

            // Cycles the placeholder through ".", "..", "..." every 300 ms; the chain stops by
            // itself once animationView is null or hidden, because no further message is posted
            // then.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case USE_TYPING:
                            if (animationView != null && animationView.isShown()) {
                                String s = animationView.getText().toString();
                                if (s.equals(".")) {
                                    animationView.setText("..");
                                } else if (s.equals("..")) {
                                    animationView.setText("...");
                                } else if (s.equals("...")) {
                                    animationView.setText(".");
                                }
                                handler.sendMessageDelayed(handler.obtainMessage(USE_TYPING), 300);
                            }
                            break;
                    }
                }
            };

            setHasOptionsMenu(true);

            // Hides the profile screen's menu while the chat is on top of it; onDetach shows it
            // again.
            if (getTargetFragment() != null && getTargetFragment() instanceof ProfileFragment) {
                getTargetFragment().setMenuVisibility(false);
            }

            // Sets the presence dot from the contact's current presence before any roster event
            // arrives.
            updateStatus(contact.getUserName());
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.icon_viewprofile:
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // Reads the fragment list at the index equal to the back-stack count (for example,
                // count 1 reads element 1); if that is a ProfileFragment, it goes back to it
                // instead of pushing another profile.
                if (manager.getBackStackEntryCount() > 0) {
                    Fragment pre_fragment = manager.getFragments().get(manager.getBackStackEntryCount());
                    if (pre_fragment instanceof ProfileFragment) {
                        getActivity().onBackPressed();
                        break;
                    }
                }

                // Otherwise it pushes a fresh profile for the contact and refreshes the menu for
                // the new screen.
                ProfileFragment fragment = ProfileFragment.newInstance(contact.getMemberId());
                pushFragmentToStack(fragment);

                getActivity().invalidateOptionsMenu();
                break;
            case R.id.icon_changegroup:
                Map<String, List<Contact>> groups = OasisXmppRoster.getInstance(getActivity()).getGroupContactsMap();

                if (groups != null) {
                    AlertDialog.Builder groupBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

                    // The preselected entry is the last group, in key-set order, whose list is
                    // null or contains the contact. With keys A (without the contact) then B (with
                    // it), selected becomes 1.
                    int selected = 0;
                    final String[] groupArrays = new String[groups.size()];

                    int index = 0;
                    for (String key : groups.keySet()) {
                        if (groups.get(key) == null || groups.get(key).contains(contact)) {
                            selected = index;
                        }
                        groupArrays[index++] = key;
                    }

                    final int selection = selected;

                    groupBuilder.setTitle(getString(R.string.chat_contact_action_group));

                    groupBuilder.setSingleChoiceItems(groupArrays, selection, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping the group that is already selected sends nothing; any other
                            // choice sends a ChangeGroupIQ to move the contact into that group.
                            if (which != selection) {
                                ChangeGroupIQ iq = new ChangeGroupIQ(contact.getJid(), groupArrays[which]);
                                xmppManager.getXMPPConnection().sendPacket(iq);
                            }
                            dialog.dismiss();
                        }
                    });
                    Dialog groupDialog = groupBuilder.create();
                    groupDialog.show();
                }

                break;

            case R.id.icon_clearchat:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setMessage(getString(R.string.chat_contact_action_remove_confirmmsg));
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the history through the manager and also empties the local list,
                        // so the screen matches without waiting for a reload.
                        xmppManager.clearChatHistory(contact.getJid());
                        chatItems.clear();
                        adapter.notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(R.string.cancel_button, null);
                Dialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

                break;
            case R.id.icon_block:

                // The "[Username]" placeholder in the localized text is replaced with the
                // contact's user name.
                String msg = getString(R.string.chat_contact_confirm_block).replace("[Username]",
                        contact.getUserName());

                AlertDialogHelper.showDialog(getActivity(), msg, getString(R.string.ok_button),
                        getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The block is only requested after the user confirms; see
                                // blockContact.
                                blockContact(contact);
                            }
                        }, null);

                break;
            case R.id.icon_report:
                pushFragmentToStack(ReportFragment.newInstance(contact.getUserName(), contact.getMemberId()));
                break;
            case R.id.icon_remove:
                AlertDialog.Builder removeBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

                String removeMsg = getString(R.string.chat_contact_confirm_remove).replace("[Username]",
                        contact.getUserName());
                removeBuilder.setMessage(removeMsg);
                removeBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unsubscribes from the contact and then leaves the chat, because the
                        // conversation can't continue.
                        OasisSubscriptionHandler.getInstance(getActivity()).unsubscribeToUser(contact.getJid());
                        getActivity().onBackPressed();
                    }
                });

                removeBuilder.setNegativeButton(R.string.cancel_button, null);
                Dialog removeDialog = removeBuilder.create();
                removeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                removeDialog.show();

                break;
            default:
                break;
        }

        // Every branch falls through to the superclass, so the return value always comes from
        // super, even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Restores the profile menu that onCreateView hid.
        if (getTargetFragment() != null && getTargetFragment() instanceof ProfileFragment) {
            getTargetFragment().setMenuVisibility(true);
        }

        if (contactPhoto != null) {
            contactPhoto.recycle();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_action_chat);
    }

    /**
     * Acts only when "from" matches the contact's user name. An unsubscribed contact gets a hollow
     * gray dot and the input is swapped for the notice. Otherwise the input comes back and the dot
     * reflects the presence: gray when unavailable; for available, orange for away or xa, red for
     * dnd, and green for available, chat or no mode. An error-type presence leaves everything
     * unchanged.
     */
    private void updateStatus(String from) {
        if (from != null && from.equals(contact.getUserName())) {
            int resID = 0;

            Presence presence = contact.getPresence();
            if (presence.getType() != Presence.Type.error) {

                if (contact.isUnsubscribe()) {

                    resID = R.drawable.hollow_dot_gray;

                    sendButton.setVisibility(View.GONE);
                    messageField.setVisibility(View.GONE);

                    blackzone.setVisibility(View.VISIBLE);
                    // The lowercase "[username]" placeholder is replaced with the name in bold
                    // HTML, which Html.fromHtml turns into styled text.
                    blackzone.setText(Html.fromHtml(getString(R.string.chat_contact_removed).replace("[username]",
                            "<b>" + contact.getUserName() + "</b>")));

                } else {

                    sendButton.setVisibility(View.VISIBLE);
                    messageField.setVisibility(View.VISIBLE);

                    blackzone.setVisibility(View.GONE);

                    if (presence.getType() == Presence.Type.unavailable) {
                        resID = R.drawable.dot_gray;

                    } else if (presence.getType() == Presence.Type.available) {
                        if (presence.getMode() != null) {
                            switch (presence.getMode()) {
                                case available:
                                    resID = R.drawable.dot_green;
                                    break;

                                case away:
                                case xa:
                                    resID = R.drawable.dot_orange;
                                    break;

                                case dnd:
                                    resID = R.drawable.dot_red;
                                    break;

                                default:
                                    resID = R.drawable.dot_green;
                                    break;
                            }

                        } else {
                            resID = R.drawable.dot_green;

                        }
                    }
                }

                Drawable image = getActivity().getResources().getDrawable(resID);
                // setCompoundDrawables draws with the drawable's own bounds, so the dot is given
                // an explicit 18 dp square first.
                int pixel = (int) GenericHelper.dp2Pixel(18);
                image.setBounds(0, 0, pixel, pixel);
                nameTV.setCompoundDrawables(image, null, null, null);
            }
        }
    }

    /**
     * Must be set before onResume; otherwise no listener is registered and no history is
     * requested.
     */
    public void setXmppManager(OasisXmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    /**
     * Must be set before onCreateView; the views and onResume all depend on it.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Shows the chat menu group and hides the status item while the chat is on screen.
        menu.setGroupVisible(R.id.group_chat, true);

        MenuItem popup = menu.findItem(R.id.status);
        if (popup != null) {
            popup.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (contact != null) {

            // Marks the contact as the open conversation while the chat is resumed; onStop clears
            // the mark.
            contact.isTalking = true;
            if (xmppManager != null) {

                // Registers this fragment as the global parser for "chat" elements in the
                // urn:xmpp:archive namespace, so archive results go to parseIQ; onStop removes it.
                ProviderManager.getInstance().addIQProvider("chat", "urn:xmpp:archive", this);

                xmppConn = xmppManager.getXMPPConnection();

                if (xmppConn != null) {
                    // Only chat-type messages from the contact's user name reach processPacket;
                    // all other traffic is filtered out.
                    PacketFilter fromFilter = new FromMatchesFilter(contact.getUserName());
                    PacketFilter messageTypeFilter = new MessageTypeFilter(
                            org.jivesoftware.smack.packet.Message.Type.chat);

                    PacketFilter andFilter = new AndFilter(fromFilter, messageTypeFilter);
                    xmppConn.addPacketListener(this, andFilter);
                }

                // Empties the list before requesting the archive again, so resuming does not show
                // the history twice.
                if (chatItems != null) {
                    chatItems.clear();
                    adapter.notifyDataSetChanged();
                }
                xmppManager.getArchiveMessages(contact.getJid());

                // If the packet listener has queued offline messages for this contact, they are
                // fetched; otherwise the contact is dropped from its tracking.
                if (OasisPacketListener.offlineMessageSet.contains(contact)) {
                    xmppManager.getOfflineMessages(contact);
                } else {
                    OasisPacketListener.removeContact(contact);
                }
            }

        } else if (isAdded()) {
            ((MainActivity) getActivity()).gotoContacts();
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (contact != null) {
            // Undoes the registrations made in onResume, so packets and archive IQs no longer
            // reach a chat that is not visible.
            contact.isTalking = false;
            if (xmppConn != null) {

                xmppConn.removePacketListener(this);

            }

            ProviderManager.getInstance().removeIQProvider("chat", "urn:xmpp:archive");
        }


    }

    class ChatListAdapter extends BaseAdapter {

        private Date todayTime = new Date();
        /**
         * Midnight at the start of the day the adapter was created, taken once at construction;
         * getToday is used only if this is null.
         */
        private Date today = new Date(todayTime.getYear(), todayTime.getMonth(), todayTime.getDate());

        private Date lastDate = null;

        @Override
        public int getCount() {

            return chatItems.size();
        }

        @Override
        public Object getItem(int position) {

            return chatItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            // All rows share id 0, and isEnabled returns false, so rows can't be selected,
            // although views inside a row such as the thumbnail still receive clicks.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        private Date getToday() {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            return c.getTime();
        }

        /**
         * Inflates a new row on every call (convertView is never reused), choosing the right
         * layout for sent items and the left one for received items.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ChatItem item = chatItems.get(position);

            // Date headers depend on the previous item's timestamp; the first row has none, so it
            // always qualifies for a header.
            if (position == 0) {
                lastDate = null;
            } else {
                lastDate = chatItems.get(position - 1).localDateTime;
            }

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item.IsSent) {
                view = inflater.inflate(R.layout.row_chat_right, null);
            } else {
                view = inflater.inflate(R.layout.row_chat_left, null);
            }

            final TextView dateTV = (TextView) view.findViewById(R.id.date_textview);

            dateTV.setVisibility(View.GONE);

            int flag = 0;
            if (today == null) {
                today = getToday();
            }

            // For an item before today, the date is shown when the previous item falls on another
            // day (day, month or year differs), and the year is added when it differs
            // from this year and is later than the previous item's year. Items from today get a
            // "Today" header only when the previous item was before today or there is none.
            if (item.localDateTime != null && item.localDateTime.before(today)) {

                int year = item.localDateTime.getYear();
                int month = item.localDateTime.getMonth();
                int date = item.localDateTime.getDate();

                if (lastDate == null || lastDate.getYear() != year || lastDate.getMonth() != month
                        || lastDate.getDate() != date) {
                    flag |= DateUtils.FORMAT_SHOW_DATE;
                }

                if (year != today.getYear() && (lastDate == null || lastDate.getYear() < year)) {
                    flag |= DateUtils.FORMAT_SHOW_YEAR;
                }

                // A flag of zero means the header would repeat the previous row's date, so the
                // header stays hidden.
                if (flag > 0) {
                    dateTV.setText(DateUtils.formatDateTime(ChatFragment.this.getActivity(), item.localDateTime.getTime(),
                            flag));
                    dateTV.setVisibility(View.VISIBLE);
                }
            } else if (lastDate == null || lastDate.before(today)) {
                dateTV.setText(getString(R.string.chat_today));
                dateTV.setVisibility(View.VISIBLE);
            }

            lastDate = item.localDateTime;


            final ImageView iv = (ImageView) view.findViewById(R.id.photo_thumb);

            // Sent rows show the signed-in member's image and have no click action.
            if (item.IsSent) {
                iv.setImageBitmap(OasisSession.getCurrentSession(ChatFragment.this.getActivity()).getCurrentMember().getImage());
                iv.setOnClickListener(null);
            } else {

                // With no cached photo, the thumbnail is requested through Volley's ImageLoader;
                // its listener can first be called with a null bitmap, so the image is set only
                // when a bitmap is present.
                if (contactPhoto == null) {
                    if (contact.getThumbnailURL() != null) {
                        ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
                        imageLoader.get(contact.getThumbnailURL(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                                if (imageContainer.getBitmap() != null) {
                                    iv.setVisibility(View.VISIBLE);
                                    iv.setImageBitmap(imageContainer.getBitmap());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
                            }
                        });
                    }
                } else {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(contactPhoto);
                }

                // Launch a profile for the contact
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileFragment fragment = ProfileFragment.newInstance(contact.getMemberId());
                        pushFragmentToStack(fragment);

                        getActivity().invalidateOptionsMenu();
                    }
                });
            }

            TextView msgTV = (TextView) view.findViewById(R.id.message_textview);

            // A null message marks a composing placeholder. The first time, it starts the dots at
            // ".". On later redraws it copies the current dots onto the new row, cancels the
            // pending tick so only one chain runs, and moves animationView to the new row.
            if (item.message == null) {
                if (animationView == null) {
                    msgTV.setText(".");
                    animationView = msgTV;
                    handler.sendMessageDelayed(handler.obtainMessage(USE_TYPING), 300);
                } else {
                    msgTV.setText(animationView.getText());
                    handler.removeMessages(USE_TYPING);
                    handler.sendMessageDelayed(handler.obtainMessage(USE_TYPING), 300);
                    animationView = msgTV;
                }
            } else {
                msgTV.setText(item.message);
            }

            TextView timeTV = (TextView) view.findViewById(R.id.time_textview);

            // A placeholder or offline item whose time could not be set shows no time here.
            if (item.localDateTime != null) {
                timeTV.setText(DateUtils.formatDateTime(ChatFragment.this.getActivity(), item.localDateTime.getTime(),
                        DateUtils.FORMAT_SHOW_TIME));
            }

            return view;
        }

    }

    /**
     * Called on Smack's listener thread for messages that passed the filter set in onResume. A
     * message with a body becomes a received item, and a message without a body becomes a
     * composing placeholder if it has a "composing" extension. Items without a timestamp are
     * dropped at the end.
     */
    @Override
    public void processPacket(Packet packet) {

        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

        ChatItem item = null;

        boolean needUpdate = false;

        if (message.getBody() != null) {

            item = new ChatItem();
            item.IsSent = false;
            item.message = message.getBody();

            // A message with an offline extension gets a time only when its node matches;
            // otherwise localDateTime stays null and the message is not shown. Other messages are
            // stamped with the current time.
            if (message.getExtensions().size() > 0) {
                PacketExtension extension = message.getExtension("offline", "http://jabber.org/protocol/offline");
                if (extension != null) {
                    String xml = extension.toXML();
                    XmlPullParser parser = Xml.newPullParser();

                    try {
                        parser.setInput(new StringReader(xml));
                        // Two next() calls from the document start leave the parser on the second
                        // event, which is expected to carry the node attribute.
                        parser.next();
                        parser.next();

                        String node = parser.getAttributeValue(null, "node");


                        // The node string serves as an archive start value, with a zero-second
                        // offset, to date the message. The node is then removed from the server
                        // queue and from the contact's pending set, and the contact leaves the
                        // listener's tracking once the set is empty.
                        if (contact.getNode() != null && contact.getNode().contains(node)) {
                            xmppManager.removeOfflineMessages(node);

                            contact.getNode().remove(node);

                            ArchiveIQ.Item archiveItem = new ArchiveIQ.Item();
                            archiveItem.setStart(node);
                            archiveItem.setSeconds(0);

                            item.localDateTime = archiveItem.getDate();
                            item.isOffline = true;

                            if (contact.getNode().size() == 0) {
                                OasisPacketListener.removeContact(contact);
                            }
                        }
                    } catch (Exception ex) {
                        // A parsing failure leaves the item without a time, so the message is
                        // discarded below.
                        ex.printStackTrace();
                    }
                } else {
                    item.localDateTime = new Date();
                }
            } else {
                item.localDateTime = new Date();
            }
        } else if (message.getExtensions().size() > 0) {
            Iterator<PacketExtension> it = message.getExtensions().iterator();

            PacketExtension extension;

            while (it.hasNext()) {

                extension = it.next();

                // Only the first composing extension matters; the loop stops as soon as it has
                // built the placeholder.
                if (extension.getElementName().equals("composing")) {
                    item = new ChatItem();
                    item.IsSent = false;
                    item.message = null;
                    item.localDateTime = new Date();
                    break;
                }
            }
        }

        if (item != null && item.localDateTime != null) {
            if (item.message == null) {
                // A placeholder is added only when no equal item is already in the list, and index
                // records its position for the next real message.
                if (!chatItems.contains(item)) {
                    chatItems.add(item);
                    index = chatItems.size() - 1;
                    needUpdate = true;
                }
            } else {
                // A real incoming message takes the place of the pending placeholder, and index
                // goes back to -1.
                if (!item.IsSent && index >= 0) {
                    synchronized (chatItems) {
                        for (int i = chatItems.size() - 1; i >= 0; i--) {
                            if (chatItems.get(i).message == null) {
                                chatItems.remove(i);
                                break;
                            }
                        }
                    }
                    index = -1;
                }
                chatItems.add(item);
                needUpdate = true;
            }

            if (needUpdate) {
                // Offline messages carry their original send time and can land after newer items,
                // so the list is reordered by ChatItem's natural ordering.
                if (item.isOffline) {
                    Collections.sort(chatItems);
                }
                // This runs off the UI thread, so the adapter refresh and the scroll to the last
                // row are posted to the activity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animationView = null;
                        adapter.notifyDataSetChanged();
                        lv.setSelection(adapter.getCount() - 1);
                    }
                });
            }
        }
    }

    @Override
    public IQ parseIQ(XmlPullParser xmlPullParser) {
        boolean done = false;

        ArchiveIQ archiveIQ = new ArchiveIQ();

        List<ChatItem> temp = new ArrayList<ChatItem>();

        String name;
        int tagType;

        ArchiveIQ.Item archiveItem = null;
        String start = null;

        try {
            if (xmlPullParser.getName().equals("chat")) {
                start = xmlPullParser.getAttributeValue(null, "start");
            }
            while (!done) {
                tagType = xmlPullParser.next();
                name = xmlPullParser.getName();
                // Text and other nameless events are skipped, so only element tags are examined.
                if (name == null) {
                    continue;
                }

                if (tagType == XmlPullParser.END_TAG) {
                    if (name.equals("chat")) {
                        done = true;
                    }
                } else if (tagType == XmlPullParser.START_TAG) {
                    if (name.equals("from") || name.equals("to")) {
                        archiveItem = new ArchiveIQ.Item();
                        archiveIQ.getItems().add(archiveItem);
                        archiveItem.setItemType(name);

                        if (start != null) {
                            archiveItem.setStart(start);
                        }

                        String secs = xmlPullParser.getAttributeValue(null, "secs");

                        if (secs != null) {
                            // secs is an offset added to the shared start value; when it is
                            // missing, the item keeps the offset set by ArchiveIQ.Item.
                            archiveItem.setSeconds(Long.parseLong(secs));
                        }

                    } else if (name.equals("body") && archiveItem != null) {
                        archiveItem.setContent(xmlPullParser.nextText());

                        ChatItem item = new ChatItem();
                        item.message = archiveItem.getContent();
                        item.localDateTime = archiveItem.getDate();
                        item.IsSent = archiveItem.getItemType().equals("to");

                        // Entries equal to items already shown are skipped, so a repeated archive
                        // reply adds nothing.
                        if (!chatItems.contains(item)) {
                            temp.add(item);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Archived entries go ahead of what is already shown; existing [live1] plus archive [a1,
        // a2] becomes [a1, a2, live1].
        if (temp.size() > 0) {
            chatItems.addAll(0, temp);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animationView = null;
                    adapter.notifyDataSetChanged();
                    lv.setSelection(adapter.getCount() - 1);
                }
            });
        }
        // Returns the parsed items to Smack inside an ArchiveIQ; the display was already updated
        // above.
        return archiveIQ;
    }

    /**
     * Asks the web service to block the member; only on success does it unsubscribe from the
     * contact's address and leave the chat. Errors are left unhandled here, and hasMyOwnPopUp
     * returns false.
     */
    private void blockContact(final Contact contact) {
        ProfileActionsService.getInstance(getActivity()).blockProfile(contact.getMemberId(),
                new OasisSuccessResponseCallback<String>() {
                    @Override
                    public void onSuccessResponse(String s) {
                        OasisSubscriptionHandler.getInstance(getActivity()).unsubscribeToUser(contact.getJid());
                        getActivity().onBackPressed();
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }

                    @Override
                    public void onErrorResponse(OasisErrorResponse errorResponse) {

                    }
                });
    }

}
