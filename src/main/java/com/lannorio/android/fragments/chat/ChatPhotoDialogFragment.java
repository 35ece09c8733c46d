/*
 * Shows a frameless, transparent dialog that offers two photo sources for a chat, then hands
 * control back to its target ChatFragment. Gallery dismisses the dialog and asks the fragment to
 * open its folder browser. Camera asks the fragment for an output file and starts an image-capture
 * activity, so the result returns to that fragment with request code 4444.
 */
package com.lannorio.android.fragments.chat;

import android.content.Intent;
import android.graphics.Color;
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

import java.io.File;

public class ChatPhotoDialogFragment extends DialogFragment
{
	static ChatPhotoDialogFragment newInstance()
	{
		return new ChatPhotoDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// requestFeature must run before the dialog's content is set, which is why it comes first
		// here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setStyle(STYLE_NO_FRAME, android.R.style.Theme);
		
		View v = inflater.inflate(R.layout.fragment_chat_photo_dialog, container, false);

		Button btnGallery = (Button) v.findViewById(R.id.fromgallery);
		ImageButton btnCamera = (ImageButton) v.findViewById(R.id.fromcamera);

		btnGallery.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// dismiss dialog first
				ChatPhotoDialogFragment.this.dismiss();
				// The target fragment must be a ChatFragment; this path has no type check.
				final ChatFragment fragment = (ChatFragment) getTargetFragment();
				fragment.gotoFoldersGallery();
			}
		});

		btnCamera.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Fragment parent = getTargetFragment();

				if (parent instanceof ChatFragment)
				{
					try
					{
						// A failure while creating the file or starting the camera is printed and
						// shown to the user as a short message; the dialog is dismissed either way.
						File f = ((ChatFragment) parent).createImageFile();
						dispatchTakePictureIntent(f);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getActivity(), "Could not start the camera", Toast.LENGTH_SHORT).show();
					}
				}

				// dismiss dialog
				ChatPhotoDialogFragment.this.dismiss();
			}
		});

		return v;
	}

	private void dispatchTakePictureIntent(File f)
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Nothing is launched unless some app can handle image capture and a file exists. Starting
		// from the target fragment routes onActivityResult there.
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null && f != null)
		{
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			getTargetFragment().startActivityForResult(takePictureIntent, ChatFragment.FROM_CAMERA);
		}
	}
}
