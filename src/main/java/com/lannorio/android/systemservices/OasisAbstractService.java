/*
 * Abstract base Service that concrete services extend; it declares private notification manager
 * and notification fields.
 */
package com.lannorio.android.systemservices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

public abstract class OasisAbstractService extends Service {

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	
}
