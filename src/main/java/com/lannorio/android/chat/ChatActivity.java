/*
 * Opens a chat with the user named in the EXTRA_USERNAME extra, waiting briefly for that contact
 * to show up in the XMPP roster before adding a ChatFragment. onCreate reads the intent, then
 * posts a retrying Runnable on the BaseActivity handler. onNewIntent only replaces the stored
 * username and does not rebuild the fragment.
 */
package com.lannorio.android.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.chat.ChatFragment;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

public class ChatActivity extends BaseActivity {

	public static final String EXTRA_USERNAME = "EXTRA_USERNAME";

	private static final String TAG = "ChatActivity";

	/**
	 * Set from the intent; onCreate needs it non-null because it lowercases it.
	 */
	private String mUsername;

	private void handleIntent(Intent intent) {
		mUsername = intent.getStringExtra(EXTRA_USERNAME);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_matches);
		if (getIntent() != null) {
			handleIntent(getIntent());
		}

		// The lowercased name is used both as the roster map key and to build the fragment tag.
		final String lowercaseUsername = mUsername.toLowerCase();
		getHandler().postDelayed(new Runnable() {

			// Counts retries across re-posts of this same Runnable instance.
			int times = 0;

			@Override
			public void run() {
				// Stops polling once the activity is closing, so no fragment is committed to it.
				if (isFinishing()) {
					return;
				}
				Contact contact = OasisXmppRoster.getInstance().getContactsMap()
						.get(lowercaseUsername);
				// The first run is at 50 ms, then retries at about 1050, 2050 and so on up to 5050
				// ms. Once times reaches 5, the fragment is added even if the contact is still
				// missing.
				if (contact == null && times < 5) {
					showProgress();
					times++;
					getHandler().postDelayed(this, 1000);
					return;
				}
				hideProgress();
				String tag = ChatFragment.getFragmentTag(lowercaseUsername);
				ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager()
						.findFragmentByTag(tag);
				if (chatFragment == null) {
					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					chatFragment = ChatFragment.getInstance(lowercaseUsername);
					fragmentTransaction.add(R.id.layout_fragment, chatFragment, tag);
					fragmentTransaction.commit();
				}
			}
		}, 50);
	}
}
