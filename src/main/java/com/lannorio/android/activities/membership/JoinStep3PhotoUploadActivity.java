/*
 * Runs the third join step, where the user picks a profile photo from the gallery, the camera or
 * their Facebook profile picture, or skips to the next step. Each source ends in a Uri that is
 * checked by decoding only the image bounds and rejected when shorter than 540 or narrower than
 * 360 pixels. A photo that passes opens in ClipPhotoFragment, added on top of the layout and onto
 * the back stack. The camera path depends on photoPath being set before the camera starts and
 * surviving recreation through the saved instance state. Facebook login results come back through
 * onActivityResult to FacebookHelper, whose callback then fetches the picture.
 */
package com.lannorio.android.activities.membership;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.facebook.internal.CallbackManagerImpl;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ClipPhotoFragment;
import com.lannorio.android.photos.PhotoPreviewFragment;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.widgets.SimpleAlert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class JoinStep3PhotoUploadActivity extends PreLoginBaseAcitivity {

    private static final String TAG = "JoinStep3PhotoUploadActivity";
    private Button mBtnFromFacebook;
    private Button mBtnFromGallery;
    private ImageButton mBtnFromCamera;

    /**
     * Uri of the file the camera app is told to write into; camera results read it back because
     * they carry no image data themselves.
     */
    private Uri photoPath;

    private ProgressDialog mProgressDialog = null;

    private FacebookHelper mFacebookHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored here because the activity may be recreated while the camera app is in
            // front, and the camera result still needs the file location.
            photoPath = savedInstanceState.getParcelable("photoPath");
        }

        setContentView(R.layout.activity_join_3);

        mBtnFromFacebook = (Button) findViewById(R.id.fromFacebook);
        mBtnFromGallery = (Button) findViewById(R.id.fromgallery);
        mBtnFromCamera = (ImageButton) findViewById(R.id.fromcamera);

        mBtnFromFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateFacebook();
            }
        });

        mBtnFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The request code 3333 marks gallery results in onActivityResult.
                startActivityForResult(intent, 3333);
            }
        });

        mBtnFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // createImageFile can throw IOException, for example when the pictures
                    // directory cannot be written, and that case shows the alert below.
                    dispatchTakePictureIntent(createImageFile());
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    SimpleAlert alert = new SimpleAlert(JoinStep3PhotoUploadActivity.this);
                    alert.setMessage("Could not start the camera");
                    alert.setButtonText(R.string.ok_button);
                    alert.show();
                }
            }
        });

        // Startup Facebook
        mFacebookHelper = new FacebookHelper(this, new FacebookHelper.OasisFacebookAuthCallback() {
            @Override
            public void onSuccessFacebookAuthentication(String access_token, JSONObject userObj) {

                didValidateFacebookToken(access_token, userObj);
            }
        });
        // Gets the saved instance state so the helper can restore a session across recreation
        // instead of starting a fresh one.
        mFacebookHelper.restoreOrCreateSession(savedInstanceState);

        OasisApplication.trackScreen("JoinStep3PhotoUpload");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoPath", photoPath);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops the helper's callback when the activity is no longer visible.
        if (mFacebookHelper != null) mFacebookHelper.removeCallback();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file's URI for the camera result
        photoPath = Uri.fromFile(image);
        return image;
    }


    private void dispatchTakePictureIntent(File photoFile) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                // The request code 4444 marks camera results in onActivityResult.
                startActivityForResult(takePictureIntent, 4444);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles facebook login
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);

        }

        if (resultCode == Activity.RESULT_OK) {
            Uri image = null;
            if (requestCode == 4444) {
                // A camera result reuses the file from createImageFile, since the camera intent
                // returns no data when an output file is given.
                image = photoPath;
            } else if (requestCode == 3333) {
                image = data.getData();
            }
            if (image != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only width and height are read, so a large photo is never fully loaded into
                // memory.
                options.inJustDecodeBounds = true;
                try {
                    InputStream input = this.getContentResolver().openInputStream(image);
                    Bitmap bmp = BitmapFactory.decodeStream(input, null, options);
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    input.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // If decoding failed, the bounds stay below the minimum, so the image is treated
                // as too small. Example: 400 wide by 600 high passes, since 600 is at least 540
                // and 400 at least 360; 1000 by 500 fails on height.
                if (options.outHeight < 90 * 6 || options.outWidth < 60 * 6) {
                    SimpleAlert alert = new SimpleAlert(this);
                    alert.setMessage(getString(R.string.upload_photo_toosmall));
                    alert.setButtonText(R.string.ok_button);
                    alert.show();

                } else {
                    StartCroppingPhoto(image, false);
                }
            }
        }
    }

    private void gotoNextStep() {
        Intent intent = new Intent(JoinStep3PhotoUploadActivity.this, JoinStep4ProfileInitActivity.class);
        startActivity(intent);

        // Finishing removes this step from the task, so back from step 4 does not return here.
        finish();
    }

    /**
     * The fromFacebook flag is handed to the crop fragment; gallery and camera photos pass false.
     */
    public void StartCroppingPhoto(Uri photoUri, boolean fromFacebook) {
        ClipPhotoFragment crop = ClipPhotoFragment.newInstance(photoUri, fromFacebook);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.mainLayout, crop)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.skip, menu);
        MenuItem item = menu.findItem(R.id.skipmenuitem);
        // The skip button is a custom action view, so its click listener is set on the inflated
        // button and not handled through onOptionsItemSelected.
        MenuItemCompat.setActionView(item, R.layout.button_skip);
        View view = MenuItemCompat.getActionView(item);
        Button btnSkip = (Button) view.findViewById(R.id.skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextStep();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        // With an empty back stack, back does nothing, so this activity is not closed by the back
        // key.
        if (count == 0) return;

        boolean quit = false;
        // Visits each attached fragment and pops one back stack entry for each index below the
        // count. Example: a count of 2 with 3 fragments pops two entries.
        for (int i = 0; i < manager.getFragments().size(); i++) {
            Fragment fragment = manager.getFragments().get(i);
            if (fragment instanceof PhotoPreviewFragment) {
                PhotoPreviewFragment photoPreviewFragment = (PhotoPreviewFragment) manager.getFragments().get(i);
                // A preview fragment whose params contain "update" makes back go on to step 4
                // instead of staying here.
                if (photoPreviewFragment.mTParams != null && photoPreviewFragment.mTParams.containsKey("update"))
                    quit = true;
            }
            if (i < count) {
                manager.popBackStack();
            }
        }
        if (quit) {
            gotoNextStep();
        }
    }

    @Override
    public synchronized void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        // Returns early so at most one spinner is shown at a time; a new dialog is only built when
        // none is showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        // Not cancelable, so the spinner stays until hideProgress is called.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    public void validateFacebook() {

        // When the app session is not marked as logged in with Facebook, any existing Facebook
        // session is logged out first, so login starts fresh.
        if (!OasisSession.getCurrentSession().isLoggedInWithFB()) {
            mFacebookHelper.logoutFacebook();
        }
        mFacebookHelper.loginWithFacebook();
    }

    //************************************ Facebook ************************************//

    protected void didValidateFacebookToken(String accessToken, JSONObject userObject) {

        // The picture is stored in the media store to get a Uri, checked with the same 540 by 360
        // minimum, and then cropped with fromFacebook set.
        mFacebookHelper.requestForProfilePicture(new FacebookHelper.OasisFacebookProfilePictureCallback() {
            @Override
            public void onFacebookProfilePictureLoaded(Bitmap pictureBitmap) {
                Uri image = getImageUri(JoinStep3PhotoUploadActivity.this, pictureBitmap);
                if (image != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        InputStream input = getContentResolver().openInputStream(image);
                        Bitmap bmp = BitmapFactory.decodeStream(input, null, options);
                        if (bmp != null) {
                            bmp.recycle();
                        }
                        if (input != null)
                            input.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (options.outHeight < 90 * 6 || options.outWidth < 60 * 6) {
                        // Remove the too small picture from the media store again
                        getContentResolver().delete(image, null, null);
                        hideProgress();
                        SimpleAlert alert = new SimpleAlert(JoinStep3PhotoUploadActivity.this);
                        alert.setMessage(getString(R.string.upload_photo_toosmall));
                        alert.setButtonText(R.string.ok_button);
                        alert.show();
                        return;
                    }
                }
                // Start crop
                if (image != null)
                    StartCroppingPhoto(image, true);
                hideProgress();
            }
        });

    }

    protected Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage saves the bitmap to the shared media store and returns its content Uri as a
        // string, or null when the insert fails, which is passed on as a null Uri.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    @Override
    protected boolean hasHomeKey() {
        return false;
    }
}
