/*
 * Shows ConversationContainerFragment in the shared activity_matches layout under a fixed tag,
 * creating it only when the fragment manager holds none, and titles the screen with the contacts
 * chat string.
 */
package com.lannorio.android.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.conversation.ConversationContainerFragment;

public class ConversationActivity extends BaseActivity
{

	private static final String TAG = "ConversationActivity";



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_matches);

		// A fragment restored after recreation is found by this tag and reused, instead of a
		// second one being added.
		ConversationContainerFragment conversationContainerFragment = (ConversationContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("CONVERSATION_CONTAINER_FRAGMENT_TAG");
		if (conversationContainerFragment == null)
		{
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			conversationContainerFragment = ConversationContainerFragment
					.getInstance();
			fragmentTransaction.add(R.id.layout_fragment,
					conversationContainerFragment,
					"CONVERSATION_CONTAINER_FRAGMENT_TAG");
			fragmentTransaction.commit();
		}
	}

	/**
	 * Supplies BaseActivity with the string resource used as this screen's title.
	 */
	@Override
	protected int getTitleRes()
	{
		return R.string.contacts_chat;
	}
}
