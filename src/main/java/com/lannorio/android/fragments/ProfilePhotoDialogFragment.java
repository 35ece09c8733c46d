/*
 * Dialog that offers sources for a new photo: the device gallery, the camera, and Facebook when
 * not in gallery mode, plus an optional delete of the primary photo. Two arguments set the mode:
 * isGallery chooses between the GALLERY_* and FROM_* request codes and controls the Facebook
 * button, and showDelete controls the delete button. Each choice starts work on the target
 * fragment, which receives any activity result, and then dismisses the dialog. The caller must set
 * a target fragment, because the handlers cast it to AbstractFacebookImageFragment or
 * EditProfileFragment.
 */
package com.lannorio.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lannorio.android.R;
import com.lannorio.android.fragments.facebook.AbstractFacebookImageFragment;
import com.lannorio.android.models.photo.DeletePhoto;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.updateprofile.EditProfileFragment;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.io.File;
import java.util.regex.Pattern;

public class ProfilePhotoDialogFragment extends DialogFragment {

    private static final String EXTRA_ISGALLERY = "isGallery";

    private static final String EXTRA_SHOWDELETE = "showDelete";

    private boolean isGallery;

    private boolean showDelete;

    /**
     * deleteDialog is stored as showDelete and decides whether the delete button is shown.
     */
    public static ProfilePhotoDialogFragment newInstance(boolean isGallery,
                                                         boolean deleteDialog) {
        Bundle args = new Bundle(1);
        args.putBoolean(EXTRA_ISGALLERY, isGallery);
        args.putBoolean(EXTRA_SHOWDELETE, deleteDialog);
        ProfilePhotoDialogFragment profilePhotoDialog = new ProfilePhotoDialogFragment();
        profilePhotoDialog.setArguments(args);
        return profilePhotoDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that isGallery and showDelete survive configuration changes together with
        // the dialog.
        setRetainInstance(true);
        isGallery = getArguments().getBoolean(EXTRA_ISGALLERY);
        showDelete = getArguments().getBoolean(EXTRA_SHOWDELETE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title feature is requested on the window before the view is returned, because window
        // features must be requested before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        View v = inflater.inflate(R.layout.fragment_profile_photo_dialog, container, false);

        final Button facebookButton = (Button) v
                .findViewById(R.id.fromFacebook);
        Button galleryButton = (Button) v.findViewById(R.id.fromgallery);
        ImageButton cameraButton = (ImageButton) v.findViewById(R.id.fromcamera);
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);

        // Captured once so that the delete success callback can still reach the target after the
        // dialog is dismissed.
        final Fragment targetFragment = getTargetFragment();
        if (showDelete) {
            deleteButton.setVisibility(View.VISIBLE);

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialogHelper.showDialog(getActivity(), getString(R.string.update_profile_delete_photo)
                            , getString(R.string.ok_button), getString(R.string.cancel_button), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No error callback is passed, so a failed delete updates
                                    // nothing here.
                                    FullProfileService.getInstance().deletePrimaryPhoto(getActivity(), new OasisSuccessResponseCallback<DeletePhoto>() {

                                        @Override
                                        public void onSuccessResponse(DeletePhoto response) {
                                            // The primary photo is updated only when the returned
                                            // URL is non-empty and valid; the placeholder is
                                            // replaced with 240x360, so
                                            // ".../[width]x[height]/p.jpg" becomes
                                            // ".../240x360/p.jpg".
                                            if (!response.getImageURL().isEmpty()) {
                                                if (response.isImageUrlValid()) {
                                                    String imageUrl = response.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), "240x360");
                                                    ((EditProfileFragment) targetFragment).updatePrimaryPhoto(imageUrl, false);
                                                }
                                            }
                                        }

                                    }, null);

                                    // The dialog dismisses right after the request starts, without
                                    // waiting for the response.
                                    if (isAdded()) {
                                        dismiss();
                                    }
                                }
                            }, null);
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        if (!isGallery) {
            // The Facebook button is made visible and wired only when isGallery is false.
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((AbstractFacebookImageFragment) getTargetFragment())
                            .validateFacebook();
                    dismiss();
                }
            });
        }

        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pickPhotoIntent = new Intent(
                        Intent.ACTION_GET_CONTENT
                );
                pickPhotoIntent.setType("image/*");
                // Started from the target fragment, so the result goes to its onActivityResult,
                // where the request code tells gallery mode apart from profile-photo mode.
                getTargetFragment().startActivityForResult(
                        pickPhotoIntent, isGallery ? AbstractFacebookImageFragment.GALLERY_FROM_GALLERY : AbstractFacebookImageFragment.FROM_GALLERY);
                dismiss();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment targetFragment = getTargetFragment();
                // The camera opens only for that fragment type, because it provides the output
                // file; any other target just dismisses.
                if (targetFragment instanceof AbstractFacebookImageFragment) {
                    try {
                        File photo = ((AbstractFacebookImageFragment) targetFragment).createImageFile();
                        dispatchTakePictureIntent(photo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "Could not start the camera", Toast.LENGTH_SHORT).show();
                    }
                }
                dismiss();

            }
        });

        return v;
    }

    /**
     * Does nothing when no camera app can handle the intent or the file is null.
     */
    private void dispatchTakePictureIntent(File file) {
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity()
                .getPackageManager()) != null) {
            File photoFile = file;
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT tells the camera app to write the full-size image to this file
                // instead of returning a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                getTargetFragment()
                        .startActivityForResult(
                                takePictureIntent,
                                isGallery ? AbstractFacebookImageFragment.GALLERY_FROM_CAMERA : AbstractFacebookImageFragment.FROM_CAMERA);
            }
        }
    }

}
