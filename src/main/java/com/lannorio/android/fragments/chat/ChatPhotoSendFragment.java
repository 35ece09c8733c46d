/*
 * Previews a chosen photo and, on Send, uploads it as JPEG bytes through MessengerService for the
 * chat named in the arguments. onCreateView decodes a bitmap no wider than the screen, and
 * uploadImage later compresses that bitmap. On success the target ChatFragment gets the returned
 * image and this screen is popped. On failure an alert shows a parsed message, and dismissing it
 * pops the screen. Both callbacks return early once the fragment is detached.
 */
package com.lannorio.android.fragments.chat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.photo.MessagePhoto;
import com.lannorio.android.services.MessengerService;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatPhotoSendFragment extends BaseFragment implements View.OnClickListener
{
	private static final String	EXTRA_PATH		= "path";
	private static final String	EXTRA_CHAT_NAME	= "chat_name";

	private static final String	TAG				= "ChatPhotoSendFragment";

	private String				m_strPhotoPath;
	private String				mChatName;

	private Button				mBtnCancel;
	private Button				mBtnSend;
	private ImageView			mImageView;
	private Bitmap				mBitmap;

	public static ChatPhotoSendFragment newInstance(String strPhotoPath, String strChatName)
	{
		final ChatPhotoSendFragment instance = new ChatPhotoSendFragment();

		final Bundle args = new Bundle();
		args.putString(EXTRA_PATH, strPhotoPath);
		args.putString(EXTRA_CHAT_NAME, strChatName);
		instance.setArguments(args);

		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps the instance, and so the decoded bitmap and pending upload, across configuration
		// changes.
		setRetainInstance(true);

		m_strPhotoPath = getArguments().getString(EXTRA_PATH);
		mChatName = getArguments().getString(EXTRA_CHAT_NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_chat_photo_send, container, false);

		mBtnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		mBtnSend = (Button) rootView.findViewById(R.id.btnSend);
		mImageView = (ImageView) rootView.findViewById(R.id.imgPhoto);

		mBtnSend.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		// Decoded with the screen width as the size limit. It may be null, and then the preview
		// stays empty.
		mBitmap = ImageHelper.getSafeDecodeBitmap(m_strPhotoPath, ImageHelper.getScreenWidth(getActivity()));

		if (mBitmap != null)
		{
			mImageView.setImageBitmap(mBitmap);
		}
		
		setHasOptionsMenu(true);

		return rootView;
	}
	
	@Override
	protected void setupOptionsMenu()
	{
		setupOptions(false, true, false, false, false);
	}


	@Override
	public String getTitle()
	{
		return getString(R.string.chat_send_photo);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnCancel:
				getActivity().onBackPressed();
				break;

			case R.id.btnSend:
				uploadImage();
				break;
		}
	}

	private void uploadImage()
	{
		byte[] byteArray;
		
		if (mBitmap == null)
		{
			return;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 means the least JPEG loss. The bytes are copied out before close, which does
		// not affect them. This step needs mBitmap to be non-null.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byteArray = stream.toByteArray();
		
		try
		{
			stream.flush();
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Map<String, Object> postParams = new HashMap<>();
		// The chat name is URL-encoded before it goes into the post parameters.
		postParams.put("username", Uri.encode(mChatName));
		showProgress();
		MessengerService messengerService = MessengerService.getInstance();
		messengerService.photo(getActivity(), postParams, byteArray, new OasisSuccessResponseCallback<MessagePhoto>()
		{
			@Override
			public void onSuccessResponse(MessagePhoto response)
			{
				// The response may arrive after the user has left; this check stops getActivity
				// and getTargetFragment from being used on a detached fragment.
				if (!isAdded())
				{
					return;
				}

				hideProgress();

				final Fragment parent = getTargetFragment();

				// The chat is updated and the screen popped only for a ChatFragment target and a
				// non-empty image; otherwise the screen stays open with the progress hidden.
				if ((parent instanceof ChatFragment) && !response.getImage().isEmpty())
				{
					((ChatFragment) parent).updateChatView(1, response.getImage());
					
					getActivity().onBackPressed();
				}
			}
		}, new OasisErrorResponseCallback()
		{
			@Override
			public void onErrorResponse(OasisErrorResponse error)
			{
				if (!isAdded())
				{
					return;
				}

				hideProgress();
				
				JSONObject jsonObject = error.getJsonErrorResponse();				
				SimpleAlert alert = new SimpleAlert(getActivity());
				// ChatUtils maps the JSON error, which may be null, to a string resource id.
				int resourceStringID = ChatUtils.parseErrorMessage(jsonObject);
				alert.setMessage(getString(resourceStringID));
				alert.setButtonText(R.string.ok_button);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{						
						// Dismissing the alert pops this screen, so a failed upload always leaves
						// the send view.
						getActivity().onBackPressed();
					}
				});
				alert.show();

				if (jsonObject != null)
				{
					Log.d(TAG, jsonObject.toString());
				}
			}

			@Override
			public boolean hasMyOwnPopUp()
			{
				return false;
			}
		});

	}
}
