/*
 * Builds each row of a chat conversation from a shared list of ChatItem entries. Sent items use a
 * right-aligned layout and received items a left-aligned one. For every row it decides whether to
 * show a date header by comparing the item's timestamp with the previous item's and with midnight
 * of the day the adapter was created. It then fills in the avatar, the text or image body, the
 * time and the delivery tick. Image rows load through Fresco and can stay under a blur overlay
 * until tapped. Pending rows share one dots view and one Handler owned by the ChatFragment.
 */
package com.lannorio.android.fragments.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.utilities.FunctionReleaseSwitchManager;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.views.OasisChatBlurView;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.xmppcomponents.ChatItem;
import com.lannorio.android.xmppcomponents.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatListAdapter extends BaseAdapter {

    private final static String TAG = "ChatListAdapter";

    /**
     * Held by reference and read directly by position, so edits made by the owner appear once the
     * list view refreshes.
     */
    private List<ChatItem> chatItems;
    private Context mContext;
    private Contact mContact;
    private ChatFragment mChatFragment;

    private Date todayTime = new Date(); // tiempo de hoy
    /**
     * Midnight of the day the adapter was built, made with the Date(year, month, day) constructor;
     * it is not refreshed while the adapter lives.
     */
    private Date today = new Date(todayTime.getYear(), todayTime.getMonth(), todayTime.getDate());
    /**
     * Scratch value used only inside getView; each call resets it from the previous item, so rows
     * can be built in any order.
     */
    private Date lastDate = null;


    public ChatListAdapter(Context context, List<ChatItem> chatItems, ChatFragment fragment, Contact contact) {
        this.chatItems = chatItems;
        mContext = context;
        mChatFragment = fragment;
        mContact = contact;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a whole; taps are handled only by listeners on the avatar, image
        // and overlay views inside the row.
        return false;
    }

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
        // Every row reports id 0, so callers must go by position.
        return 0;
    }

    private Date getToday() {
        // Zeroes the hour, minute, second and millisecond of the current moment, e.g. 14:35:12.250
        // becomes 00:00:00.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatItem item = chatItems.get(position);
        // The previous item's timestamp decides whether this row starts a new day; the first row
        // has none, so it always qualifies for a header.
        if (position == 0) {
            lastDate = null;
        } else {
            lastDate = chatItems.get(position - 1).localDateTime;
        }
        // A fresh view is inflated on every call and convertView is ignored, so listeners and blur
        // state never carry over from another item.
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentView;
        if (item.IsSent) { // mostrar elemento como propio
            currentView = mInflater.inflate(R.layout.row_chat_right, parent, false);
        } else { // mostrar elemento como recibido
            currentView = mInflater.inflate(R.layout.row_chat_left, parent, false);
        }
        TextView textView = (TextView) currentView.findViewById(R.id.date_textview);
        // The header starts hidden; only one of the branches below can show it.
        textView.setVisibility(View.GONE);
        if (today == null) {
            today = getToday();
        }
        // Items from before today get a formatted date. Items from today, or with no timestamp, go
        // to the "today" branch instead.
        if (item.localDateTime != null && item.localDateTime.before(today)) {
            int year = item.localDateTime.getYear(); // año del elemento
            int month = item.localDateTime.getMonth(); // mes del elemento
            int day = item.localDateTime.getDate(); // dia del elemento
            int flags = 0; // inicializar flags
            // Example: previous item on day 3 and this one on day 4 sets FORMAT_SHOW_DATE; two
            // items on the same day set no flag.
            if (lastDate == null || lastDate.getDate() != day || lastDate.getMonth() != month || lastDate.getYear() != year) { // si es un nuevo dia...
                flags |= DateUtils.FORMAT_SHOW_DATE; // mostrar el nuevo dia
            }
            // The year is added only for items outside the current year when the previous item is
            // absent or from an earlier year, e.g. the first message from last year shows both
            // date and year.
            if (year != today.getYear() && (lastDate == null || lastDate.getYear() < year)) { // si es un nuevo año...
                flags |= DateUtils.FORMAT_SHOW_YEAR; // mostrar el año
            }
            // flags stays 0 when neither day nor year changed, and the header then remains hidden.
            if (flags > 0) { // si son validos los flags...
                if (java.util.Locale.getDefault().getLanguage().startsWith("pt")) {
                    textView.setText(DateUtils.formatDateTime(mContext, item.localDateTime.getTime(), flags));
                } else {
                    textView.setText(DateUtils.formatDateTime(mContext, item.localDateTime.getTime(), flags));
                }
                textView.setVisibility(View.VISIBLE);
            }
        } else if (lastDate == null || lastDate.before(today)) {
            textView.setText(mContext.getString(R.string.chat_today));
            textView.setVisibility(View.VISIBLE);
        }
        lastDate = item.localDateTime;

        final ImageView photoThumb = (ImageView) currentView.findViewById(R.id.photo_thumb);
        final OasisChatBlurView ivBlurOverlay = (OasisChatBlurView) currentView.findViewById(R.id.iv_blur_overlay);
        if (item.IsSent) {
            // Sent rows show the signed-in member's image and clear any click listener, so tapping
            // one's own avatar does nothing.
            photoThumb.setImageBitmap(OasisSession.getCurrentSession().getCurrentMember().getImage());
            photoThumb.setOnClickListener(null);
        } else {
            String photoThumbnailURL = mContact.getThumbnailURL();
            if (photoThumbnailURL != null) {
                VolleyClient.getInstance().getImageLoader().get(photoThumbnailURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley can answer at once with a null bitmap on a cache miss; that
                        // answer is skipped, and the later one fills this row's view.
                        if (response.getBitmap() != null) {
                            photoThumb.setVisibility(View.VISIBLE);
                            photoThumb.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Image Load Error: " + error.getMessage());
                    }
                });
            }

            photoThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the contact's profile on the chat fragment's stack and rebuilds the
                    // options menu; the cast requires mContext to be an Activity.
                    ProfileSingleFragment profileFragment = ProfileSingleFragment.newInstance(mContact.getMemberId());
                    mChatFragment.pushFragmentToStack(profileFragment);
                    ((Activity) mContext).invalidateOptionsMenu();
                }
            });
        }

        TextView tvMessage = (TextView) currentView.findViewById(R.id.message_textview);
        final SimpleDraweeView imgChatImage = (SimpleDraweeView) currentView.findViewById(R.id.iv_chat_image);
        if (item.isImage()) {
            tvMessage.setVisibility(View.GONE);
            imgChatImage.setVisibility(View.VISIBLE);
            // The overlay stays visible unless the photo was sent or already unblurred, as
            // isShowPhoto decides.
            ivBlurOverlay.setVisibility(isShowPhoto(item) ? View.GONE : View.VISIBLE);

            BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable final Animatable anim) {
                    if (imageInfo == null) {
                        return;
                    }
                    // The resize runs only when Fresco's size differs from the current layout
                    // size, so a repeat callback with the same size does nothing.
                    if (imgChatImage.getLayoutParams().height != imageInfo.getHeight() || imgChatImage.getLayoutParams().width != imageInfo.getWidth()) {
                        imgChatImage.getLayoutParams().height = imageInfo.getHeight();
                        imgChatImage.getLayoutParams().width = imageInfo.getWidth();
                        imgChatImage.requestLayout();
                        // isShowPhoto decides whether the overlay is sized and gets a tap
                        // listener; when the photo may be shown, the animation starts at once.
                        if (!isShowPhoto(item)) {
                            ivBlurOverlay.getLayoutParams().height = imageInfo.getHeight();
                            ivBlurOverlay.getLayoutParams().width = imageInfo.getWidth();
                            ivBlurOverlay.requestLayout();
                            ivBlurOverlay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ivBlurOverlay.setVisibility(View.GONE);
                                    item.setUnblurPhoto(true);
                                    // Saving the item through ChatItemDaoHelper keeps the photo
                                    // unblurred when the row is rebuilt.
                                    ChatItemDaoHelper.getInstance().updateReceipt(item);
                                    startAnimation(anim);
                                }
                            });
                        } else {
                            startAnimation(anim);
                        }
                    }
                }
            };

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(ChatUtils.generateImageUrl(item, 0.5f))
                    .setControllerListener(controllerListener)
                    .setAutoPlayAnimations(true)
                    .build();
            imgChatImage.setController(controller);
            imgChatImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The photo pager opens at this position only for photos that may be shown.
                    if (isShowPhoto(item)) {
                        mChatFragment.gotoChatViewPages(position);
                    }
                }
            });

        } else {
            tvMessage.setVisibility(View.VISIBLE);
            imgChatImage.setVisibility(View.GONE);
            ivBlurOverlay.setVisibility(View.GONE);

            if (item.isMessage()) {
                tvMessage.setText(item.message);
            } else if (item.type == 2) { // notificacion
                String template = LookupHelper.getInstance().getValue("TemplateNotification", item.message);
                tvMessage.setText(template.replace("[Username]", mChatFragment.getContact().getUserName()));
            } else { // enviando: animar los puntos
                Handler timer = mChatFragment.getHandler();
                // The fragment keeps a single dots view. The first pending row starts it at "."
                // and later rows copy its current text before taking it over.
                if (mChatFragment.getAnimView() == null) {
                    tvMessage.setText(".");
                    mChatFragment.setAnimView(tvMessage);
                } else {
                    tvMessage.setText(mChatFragment.getAnimView().getText());
                }
                // The typing message is removed before it is posted again, so only one 300 ms tick is
                // ever pending.
                timer.removeMessages(ChatFragment.MODE_TYPE.MODE_TYPING);
                timer.sendMessageDelayed(timer.obtainMessage(ChatFragment.MODE_TYPE.MODE_TYPING), 300);
                mChatFragment.setAnimView(tvMessage);
            }
        }

        TextView textView2 = (TextView) currentView.findViewById(R.id.time_textview);
        if (item.localDateTime != null) {
            if (java.util.Locale.getDefault().getLanguage().startsWith("pt")) {
                textView2.setText(new SimpleDateFormat("HH:mm").format(item.localDateTime));
            } else {
                textView2.setText(DateUtils.formatDateTime(mContext, item.localDateTime.getTime(), DateUtils.FORMAT_SHOW_TIME));
            }
        }

        // The tick's visibility is changed only for sent items while the release switch is on;
        // otherwise the layout default stands.
        if (item.IsSent && FunctionReleaseSwitchManager.SENDING_RECEIPTS_ENABLED) {
            ImageView iv = (ImageView) currentView.findViewById(R.id.iv_chat_received);
            iv.setVisibility(item.IsSent && item.isReceived() ? View.VISIBLE : View.GONE);
        }

        return currentView;
    }

    private void startAnimation(final Animatable anim) {
        // Waits 500 ms on the fragment's handler; for a still image anim is null and the post does
        // nothing.
        mChatFragment.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (anim != null) {
                    anim.start();
                }
            }
        }, 500);
    }

    private static boolean isShowPhoto(ChatItem item) {
        // A photo shows unblurred when the user unblurred it or sent it.
        return item.isUnblurPhoto() || item.isSent();
    }
}
