/*
 * Shows one chat photo full screen for a path given in the arguments, loading it through a Fresco
 * drawee from a signed URL with ratio 0. Tapping the photo hands off to the activity's back
 * handling. When the final image arrives, the view is resized to the image's pixel size. Any
 * animation is started 500 ms later on the host's handler, which requires a ChatGalleryActivity
 * host.
 */
package com.lannorio.android.fragments.chat.gallery;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lannorio.android.R;
import com.lannorio.android.activities.ChatGalleryActivity;
import com.lannorio.android.fragments.chat.ChatUtils;
import com.lannorio.android.utilities.CrashlyticsUtils;

public class ChatGalleryViewPagerFragment extends Fragment {

    private static final String TAG = "ChatGalleryViewPagerFragment";
    public static final String EXTRA_URL = "EXTRA_URL";

    private SimpleDraweeView mImgChatPhoto;
    private String mUrl;

    /**
     * The raw path is stored; it is signed in onCreateView each time the view is created.
     */
    public static ChatGalleryViewPagerFragment getInstance(String url) {
        ChatGalleryViewPagerFragment instance = new ChatGalleryViewPagerFragment();
        Bundle extras = new Bundle();
        extras.putString(ChatGalleryViewPagerFragment.EXTRA_URL, url);
        instance.setArguments(extras);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, mUrl stays null.
            mUrl = getArguments().getString(EXTRA_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater viewInflater = LayoutInflater.from(getActivity());
        View viewLayout = viewInflater.inflate(R.layout.fragment_chat_gallery_view_pager_photo, container, false);

        mImgChatPhoto = (SimpleDraweeView)viewLayout.findViewById(R.id.iv_chat_view_pager_image);
        mImgChatPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();

            }
        });

        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable final Animatable anim) {
                // imageInfo may be null; the resize is then skipped, but the animation start is
                // still scheduled.
                if (imageInfo != null) {

                    // A layout is only requested when the size differs. For example, an 800x600
                    // image sets the params to 800x600 once, and later callbacks with the same
                    // size do nothing.
                    if(mImgChatPhoto.getLayoutParams().height != imageInfo.getHeight() ||
                            mImgChatPhoto.getLayoutParams().width != imageInfo.getWidth()) {
                        // View size differs from the loaded image, resize it to match
                        mImgChatPhoto.getLayoutParams().height = imageInfo.getHeight();
                        mImgChatPhoto.getLayoutParams().width = imageInfo.getWidth();

                        mImgChatPhoto.requestLayout();
                    }

                }

                ((ChatGalleryActivity)getActivity()).getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (anim != null) {
                            anim.start();
                        }
                    }
                }, 500);
            }
        };

        // Ratio 0 is passed for the full-screen view.
        @SuppressWarnings("deprecation")
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(ChatUtils.generateImageUrl(mUrl, 0))
                        .setControllerListener(controllerListener)
                        .setAutoPlayAnimations(true)
                        .build();

        mImgChatPhoto.setController(controller);

        // Logs this fragment to Crashlytics each time its view is created.
        CrashlyticsUtils.crashLog(this);
        return viewLayout;
    }

}
