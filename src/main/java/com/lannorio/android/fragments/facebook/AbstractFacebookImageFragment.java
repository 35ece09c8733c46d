/*
 * Lets a profile fragment take a photo from Facebook, the camera or the gallery, check that it is
 * at least 360 wide by 540 high, and pass it on. A FacebookHelper built in onCreate restores its
 * session in onCreateView and logs in through validateFacebook. didValidateFacebookToken then
 * fetches the profile picture, saves it to the media store and opens ClipPhotoFragment. Camera and
 * gallery results come back through onActivityResult under four request codes: the plain codes
 * open ImageFilterActivity and the GALLERY_ codes push ProfileGalleryCreateFragment. Camera
 * results are read from mCurrentPhotoPath, so createImageFile must run before the camera is
 * launched.
 */
package com.lannorio.android.fragments.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ClipPhotoFragment;
import com.lannorio.android.fragments.ProfileGalleryCreateFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.photos.ImageFilterActivity;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.widgets.SimpleAlert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractFacebookImageFragment extends BaseFragment {

    /**
     * Request codes for camera and gallery results. The two CAMERA codes read the image from
     * mCurrentPhotoPath rather than from the result Intent. The two GALLERY_ codes send the image
     * to a new gallery entry, and the other two send it to the filter screen.
     */
    public static final int GALLERY_FROM_CAMERA = 6666;
    public static final int FROM_CAMERA = 4444;
    public static final int FROM_GALLERY = 3333;
    public static final int GALLERY_FROM_GALLERY = 5555;

    /**
     * Set by createImageFile to the Uri of the file the camera writes to, and read back in
     * onActivityResult for both camera codes.
     */
    protected Uri mCurrentPhotoPath;
    /**
     * Never assigned in this class, so it must be set before a GALLERY_ result arrives, because
     * the sizes of its galleries are summed there.
     */
    protected FullProfile mFullProfile;

    protected FacebookHelper mFacebookHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFacebookHelper = new FacebookHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses mFacebookHelper, which onCreate builds; onCreate always runs before onCreateView in
        // the fragment lifecycle.
        mFacebookHelper.restoreOrCreateSession(savedInstanceState);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void logoutFacebook() {
        mFacebookHelper.logoutFacebook();
    }

    public void validateFacebook() {
        // When the app session is not a Facebook login, any Facebook session the helper holds is
        // logged out first, so the login below starts fresh.
        if (!OasisSession.getCurrentSession().isLoggedInWithFB()) {
            mFacebookHelper.logoutFacebook();
        }
        mFacebookHelper.loginWithFacebook();
    }


    protected void didValidateFacebookToken() {
        mFacebookHelper.requestForProfilePicture(new FacebookHelper.OasisFacebookProfilePictureCallback() {
            @Override
            public void onFacebookProfilePictureLoaded(Bitmap fbProfilePicture) {
                // The picture arrives asynchronously. Stop if the fragment has left its activity,
                // since getActivity would be null and the alert and push below would fail.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                Uri uri = getImageUri(getActivity(), fbProfilePicture);
                if(uri != null) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Check if the image dimensions are too small
                    options.inJustDecodeBounds = true;
                    // Because inJustDecodeBounds is set, decodeStream reads only the image header
                    // to fill outWidth and outHeight. An exception is only printed, and the size
                    // check below still runs on whatever the options hold.
                    try {
                        InputStream bitmapStream = getActivity().getContentResolver().openInputStream(uri);
                        Bitmap bounds = BitmapFactory.decodeStream(bitmapStream, null, options);
                        if (bounds != null) bounds.recycle();
                        bitmapStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The image must be at least 540 high and 360 wide. A 720x480 picture, for
                    // example, fails because 480 < 540. A failing image is logged, removed from
                    // the media store and followed by an alert instead of the crop screen.
                    if (options.outHeight < 540 || options.outWidth < 360) {
                        CrashlyticsUtils.crashLog("onLoadFacebookImage", "the uri is: " + uri.getPath());
                        // delete the uri, unless it is the empty one from a failed insert
                        if (!uri.toString().isEmpty()) {
                            getActivity().getContentResolver().delete(uri, null, null);
                        }
                        hideProgress();
                        SimpleAlert alert = new SimpleAlert(getActivity());
                        alert.setMessage(getString(R.string.upload_photo_toosmall));
                        alert.setButtonText(R.string.ok_button);
                        alert.show();
                        return;
                    }
                }
                // Sets this fragment as the crop screen's target with request code 1.
                // StartCroppingPhoto, by contrast, uses the one-argument factory and sets no
                // target.
                ClipPhotoFragment fragment = ClipPhotoFragment.newInstance(uri, true);
                fragment.setTargetFragment(AbstractFacebookImageFragment.this, 1);
                pushFragmentToStack(fragment);
                hideProgress();
            }
        });
    }

    /**
     * Inserts the bitmap into the shared media store and parses the returned path into a Uri. A
     * null path is replaced first, so Uri.parse always receives a string.
     */
    protected Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if (path == null) {
            path = "";
        }
        return Uri.parse(path);
    }

    public void StartCroppingPhoto(Uri uri) {
        ClipPhotoFragment fragment = ClipPhotoFragment.newInstance(uri);
        pushFragmentToStack(fragment);
    }

    /**
     * Creates an empty, uniquely named .jpg in the public Pictures folder, named like
     * JPEG_yyyyMMdd_HHmmss_ plus the random part createTempFile adds. Its Uri is stored for the
     * camera result.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = Uri.fromFile(image);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage = null;
            if (requestCode == FROM_CAMERA || requestCode == GALLERY_FROM_CAMERA) {
                selectedImage = mCurrentPhotoPath;
            } else if (requestCode == FROM_GALLERY || requestCode == GALLERY_FROM_GALLERY) {
                // Gallery picks carry the chosen image's Uri in the result Intent.
                selectedImage = data.getData();
            }

            if (selectedImage != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Check if the image dimensions are too small
                options.inJustDecodeBounds = true;
                try {
                    InputStream bitmapStream = getActivity().getContentResolver().openInputStream(selectedImage);
                    Bitmap bounds = BitmapFactory.decodeStream(bitmapStream, null, options);
                    if (bounds != null) bounds.recycle();
                    bitmapStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same 360 by 540 minimum as the Facebook path. A smaller image only shows the
                // alert, and nothing is opened.
                if (options.outHeight < 540 || options.outWidth < 360) {
                    SimpleAlert alert = new SimpleAlert(getActivity());
                    alert.setMessage(getString(R.string.upload_photo_toosmall));
                    alert.setButtonText(R.string.ok_button);
                    alert.show();
                } else {
                    if (requestCode == FROM_CAMERA || requestCode == FROM_GALLERY) {
                        Intent intent = new Intent(getActivity(), ImageFilterActivity.class);
                        intent.putExtra(ImageFilterActivity.EXTRA_URI, selectedImage.toString());
                        getActivity().startActivity(intent);
                    } else if (requestCode == GALLERY_FROM_GALLERY || requestCode == GALLERY_FROM_CAMERA) {
                        // The new entry's index is the current total of both galleries; for
                        // example, 2 private plus 3 public gives 5.
                        ProfileGalleryCreateFragment fragment = ProfileGalleryCreateFragment.newInstance(selectedImage, mFullProfile.getPrivateGallery().size() + mFullProfile.getPublicGallery().size());
                        pushFragmentToStack(fragment);
                    }
                }

            }
        }

    }


}
