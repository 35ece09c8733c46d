/*
 * Lets the member preview a chosen image, add a caption, choose public or private and upload it to
 * their gallery. onCreate reads the image Uri from the arguments and retains the instance.
 * onCreateView loads the image into a Target that stores the bitmap, and the save button
 * compresses that bitmap to JPEG and uploads it with the caption and privacy flag. A successful
 * upload posts ProfileUpdated on the EventBus and goes back; cancel goes back without uploading.
 */
package com.lannorio.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lannorio.android.R;
import com.lannorio.android.events.ProfileUpdated;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.photo.UploadPhoto;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class ProfileGalleryCreateFragment extends BaseFragment {

    private final static String TAG = ProfileGalleryCreateFragment.class.getSimpleName();

    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TOTAL = "total";
    private Uri filePath;
    private int total;

    /**
     * The Uri travels in the arguments as a string and is parsed back in onCreate; total is stored
     * beside it.
     */
    public static ProfileGalleryCreateFragment newInstance(Uri path, int total) {

        ProfileGalleryCreateFragment fragment = new ProfileGalleryCreateFragment();

        // The 2 is a capacity hint for the two entries.
        Bundle args = new Bundle(2);
        args.putString(EXTRA_PATH, path.toString());
        args.putInt(EXTRA_TOTAL, total);
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView mPhoto;
    private Button cancel, privacy, save;
    private EditText editDesc;
    private boolean isPrivate = false;
    private FullProfileService mFullProfileService;
    private Target myTarget;
    private Bitmap myBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so the bitmap, the privacy choice and
        // the service are kept while onCreateView runs again for the new views.
        this.setRetainInstance(true);
        mFullProfileService = FullProfileService.getInstance();
        this.total = getArguments().getInt(EXTRA_TOTAL);
        filePath = Uri.parse(getArguments().getString(EXTRA_PATH));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile_gallery_create, container, false);

        mPhoto = (ImageView) v.findViewById(R.id.photo);
        cancel = (Button) v.findViewById(R.id.cancel);
        privacy = (Button) v.findViewById(R.id.privacy);
        save = (Button) v.findViewById(R.id.save);
        editDesc = (EditText) v.findViewById(R.id.editdesc);

        // release the reference to the previously loaded bitmap; the loader's cache still owns it
        if (myBitmap != null) {
            myBitmap = null;
        }
        // Held in a field so the target stays reachable after this method returns. On load it
        // stores the bitmap that save later compresses; a failed load only logs and leaves
        // myBitmap null.
        myTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                if (bitmap != null) {
                    myBitmap = bitmap;
                    mPhoto.setImageBitmap(myBitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                Log.e(TAG, "Load bitmap failed");
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };
        // Loading starts here; until onBitmapLoaded runs, save ignores clicks.
        ImageHelper.decodeFile(filePath, myTarget);


        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Flags are written to the base fragment's mTParams before going back; the upload
                // path writes "update" instead.
                mTParams = new HashMap<String, String>();
                mTParams.put("isGallery", "true");
                mTParams.put("showDialog", "true");


                // return
                getActivity().onBackPressed();
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each tap flips isPrivate and sets the button label for the new state.
                if (isPrivate) {
                    privacy.setText(getString(R.string.profile_gallery_photo_ispublic_make_private));
                    isPrivate = false;
                } else {
                    privacy.setText(getString(R.string.profile_gallery_photo_isprivate_make_public));
                    isPrivate = true;

                }

            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no bitmap yet, because it is still loading or the load failed, nothing is
                // uploaded.
                if (myBitmap == null) {
                    return;
                }
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                // The keyboard is hidden before the progress state is shown.
                inputManager.hideSoftInputFromWindow(editDesc.getWindowToken(), 0);

                Map<String, Object> params = new HashMap<String, Object>();
                String title = editDesc.getText().toString().trim();

                if (title.length() == 0) {
                    // A blank or whitespace-only caption is sent as five spaces, so "label" is
                    // never an empty string.
                    title = "     ";
                }
                params.put("label", title);
                // "private" is added only when chosen; a public photo sends no such key.
                if (isPrivate)
                    params.put("private", true);

                showProgress();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 is the JPEG maximum; the bytes are taken from the stream before it
                // is closed.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                try {
                    stream.flush();
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mFullProfileService.uploadGalleryPhoto(getActivity(), byteArray, params, new OasisSuccessResponseCallback<UploadPhoto>() {
                    @Override
                    public void onSuccessResponse(UploadPhoto response) {
                        // A reply that arrives after the fragment is detached is dropped, so
                        // getActivity() is not used on a detached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();

                        mTParams = new HashMap<String, String>();
                        mTParams.put("update", "true");

                        // Subscribers to ProfileUpdated are notified before this screen is left.
                        EventBus.getDefault().post(new ProfileUpdated());
                        getActivity().onBackPressed();
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse error) {
                        // Errors only end the progress state, and the fragment stays open so the
                        // user can try again.
                        if (isAdded()) {
                            hideProgress();
                        }
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });
            }
        });

        return v;
    }


    @Override
    public String getTitle() {
        return null;
    }


}
