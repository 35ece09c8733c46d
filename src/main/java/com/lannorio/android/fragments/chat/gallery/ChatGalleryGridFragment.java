/*
 * Shows the chat photos from a list of ChatItems, passed in the arguments, as a grid of
 * thumbnails. It overrides the ChatPhotoFilesFragment hooks for item count, column count, image
 * loading and clicks. Thumbnails are loaded with Picasso from signed URLs built by ChatUtils. A
 * tap opens ChatGalleryActivity with the whole list and the tapped position.
 */
package com.lannorio.android.fragments.chat.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.R;
import com.lannorio.android.activities.ChatGalleryActivity;
import com.lannorio.android.fragments.chat.ChatFragment;
import com.lannorio.android.fragments.chat.ChatPhotoFilesFragment;
import com.lannorio.android.fragments.chat.ChatUtils;
import com.lannorio.android.xmppcomponents.ChatItem;
import com.lannorio.android.xmppcomponents.Contact;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChatGalleryGridFragment extends ChatPhotoFilesFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "ChatGalleryGridFragment";
    public static final String EXTRA_CHAT_LIST = "extra_chat_list";
    public static final String TAG_FRAGMENT = "tag_" + ChatGalleryGridFragment.class.getSimpleName() + "_fragment";

    private List<ChatItem> mChatItems;

    /**
     * The list is cast to ArrayList so that it can be stored as a Serializable. A List of another
     * type throws ClassCastException, and the items must be serializable for the Bundle to be
     * saved.
     */
    public static ChatGalleryGridFragment getInstance(List<ChatItem> chatItemList) {
        ChatGalleryGridFragment instance = new ChatGalleryGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CHAT_LIST, (ArrayList) chatItemList);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle args = getArguments();
        if(args != null) {
            // An unchecked cast. Missing arguments or a missing key leave an empty list, so
            // getItemCount returns 0 instead of throwing.
            mChatItems = (List<ChatItem>) args.getSerializable(EXTRA_CHAT_LIST);
        }
        if(mChatItems == null){
            mChatItems = new ArrayList<>();
        }

        // The contact is taken from the target fragment when it is a ChatFragment; otherwise a
        // blank Contact is created.
        Contact contact = null;
        if(getTargetFragment() instanceof ChatFragment) {
            contact = ((ChatFragment)getTargetFragment()).getContact();
        }
        if(contact == null) {
            contact = new Contact();
        }

        // Each item's image URL is set to its raw, unsigned message path; loadImage builds its own
        // signed URL from the same message.
        for(ChatItem chatItem : mChatItems){
            chatItem.setImageUrl(chatItem.message);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void getFiles() {

    }

    @Override
    protected int getColsNum() {
        // Read from an integer resource, so the value can differ per configuration. It also sets
        // the resize ratio in loadImage.
        return getResources().getInteger(R.integer.chat_gallery_cols);
    }

    @Override
    protected void onGalleryItemClicked(int position) {
        // The full list and the position are passed so that the pager can open on the tapped
        // photo.
        Intent startGalleryViewPager = new Intent(getActivity(), ChatGalleryActivity.class);
        startGalleryViewPager.putExtra(ChatGalleryActivity.EXTRA_CHAT_ITEMS, (ArrayList) mChatItems);
        startGalleryViewPager.putExtra(ChatGalleryActivity.EXTRA_SELECTED_ITEM, position);
        startActivity(startGalleryViewPager);
    }

    @Override
    protected void loadImage(int position, ViewHolder viewHolder) {
        // The ratio is 1/columns; for example, 3 columns give about 0.333.
        String f_name = ChatUtils.generateImageUrl(mChatItems.get(position),  (1f/getColsNum()));
        // Center-cropped to a square of getImageLength on each side.
        Picasso.with(getActivity()).load(Uri.parse(f_name)).centerCrop().resize(getImageLength(), getImageLength()).into(viewHolder.imageview);
        // The GIF label shows when ".gif" appears anywhere in the signed URL, including the query.
        viewHolder.mTxtGif.setVisibility(f_name.contains(".gif")? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getItemCount() {
        return mChatItems.size();
    }

}
