/*
 * Turns incoming push messages into system notifications that open HomeActivity. onMessageReceived
 * takes the message string, processOasisGcmPayload parses it as JSON into intent extras,
 * notification text and an optional thumbnail, and sendNotification posts the result. When a
 * thumbnail is present, the image is loaded on the main thread through Volley's ImageLoader and
 * the notification is posted from its callback with the bitmap as large icon. One
 * NotificationCompat.Builder, built in the constructor, is reused for every notification, which is
 * why sendNotification is synchronized.
 */
package com.lannorio.android.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.gcm.GcmListenerService;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OasisGcmListenerService extends GcmListenerService {

    public static final String EXTRA_OFFLINE_MSG = "COM.OASIS.EXTRA.OFFLINE_MESSAGE";

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Replaced for each payload; the image callback captures its own final copy, so a later
     * message cannot swap the intent of one still waiting for its thumbnail.
     */
    private Intent mIntent;
    private static final String TAG = "OasisGcmListenerService";

    public OasisGcmListenerService() {
        super();

        // Icon, title, lights, priority, sound and auto-cancel are set once here; only the text,
        // content intent and large icon change per notification.
        mBuilder = new NotificationCompat.Builder(OasisApplication.getAppContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(SettingsHelper.getSiteName())
                .setLights(Color.GREEN, 1000, 2000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        mNotificationManager = (NotificationManager) OasisApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // A missing or empty message field produces no notification.
        if (!TextUtils.isEmpty(message))
            processOasisGcmPayload(message);
    }

    private void processOasisGcmPayload(String payload) {

        // These defaults let a notification go out when fields are missing: with no alertCode,
        // EXTRA_OFFLINE_MSG is false, and with no content the text is empty.
        String alert = "";

        String content = "";
        String thumbnail = "";

        mIntent = new Intent(OasisApplication.getAppContext(), HomeActivity.class);
        String username;

        Log.e(TAG, payload);

        try {
            JSONObject jsonObject = new JSONObject(payload);
            if (jsonObject.has("alertCode")) {
                alert = jsonObject.getString("alertCode");
                mIntent.putExtra("alert-code", alert);
            }
            if (jsonObject.has("content")) {
                content = jsonObject.getString("content");
            }
            if (jsonObject.has("thumbnail")) {
                thumbnail = jsonObject.getString("thumbnail");
            }

            if (jsonObject.has("username")) {
                username = jsonObject.getString("username");
                mIntent.putExtra("username", username);
            }
            if (jsonObject.has("memberId")) {
                // memberId is read as a number and stored as a string extra; a non-numeric value
                // throws JSONException, which skips the offline-message extra below.
                int intValue = jsonObject.getInt("memberId");
                mIntent.putExtra("memberId", String.valueOf(intValue));
            }

            mIntent.putExtra(EXTRA_OFFLINE_MSG, alert.equals("offline-message"));
        } catch (JSONException e) {
            e.printStackTrace();
            CrashlyticsUtils.crashLog(TAG, payload);
        } finally {
            // Notify with whatever was parsed, even when the payload was malformed
            if (TextUtils.isEmpty(thumbnail))
                sendNotification(null, content, mIntent);
            else {
                final String thumbnailUrl = thumbnail;
                final String text = content;
                final Intent intent = mIntent;
                // Volley's ImageLoader must be invoked on the main thread, so the load is posted
                // there instead of running on the thread that delivered the message.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The thumbnail URL is rewritten to ask for a 120 by 180 image before
                        // loading.
                        VolleyClient.getInstance().getImageLoader().get(ImageHelper.getImageURLWithADifferentSize(thumbnailUrl, 120, 180),
                                new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                        Bitmap largeIcon = response.getBitmap();
                                        // ImageLoader can call onResponse first with a null bitmap
                                        // when the image is not cached; that call is ignored and
                                        // the notification is posted once the bitmap arrives.
                                        if (largeIcon != null)
                                            sendNotification(largeIcon, text, intent);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed image load still notifies, just without a large
                                        // icon.
                                        sendNotification(null, text, intent);
                                    }
                                });
                    }
                });
            }
        }
    }

    private synchronized void sendNotification(Bitmap largeIcon, String message, Intent intent) {
        // Both the request code and the notification id are the millisecond clock cast to int, its
        // low 32 bits, so each message posts a separate notification instead of replacing the last
        // one; FLAG_UPDATE_CURRENT writes this intent's extras into any matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(OasisApplication.getAppContext(),
                (int) new Date().getTime(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is shared across messages, so the large icon is set or cleared for each
        // notification.
        mBuilder
                .setContentText(message)
                .setContentIntent(pendingIntent);

        if (largeIcon != null)
            mBuilder.setLargeIcon(largeIcon);
        else
            mBuilder.setLargeIcon(null);

        mNotificationManager.notify((int) new Date().getTime(), mBuilder.build());

    }

}
