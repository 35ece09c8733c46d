/*
 * Starts OasisXmppService through the given context, using an explicit intent that carries the
 * given action string.
 */
package com.lannorio.android.systemservices;

import android.content.Context;
import android.content.Intent;

public class OasisServiceUtils {

	public static void startXmppServiceWithIntent(Context context,
												  String action) {
		Intent intent = new Intent(action, null, context, OasisXmppService.class);
		context.startService(intent);		
	}
	
}
