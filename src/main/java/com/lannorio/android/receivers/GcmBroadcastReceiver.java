/*
 * Receives GCM broadcasts, takes the JSON string in the "message" extra of regular messages, and
 * turns it into a system notification that opens MatchesActivity. handleGCMMessage filters by
 * message type, and processOasisGcmPayload parses the JSON and fills the intent. sendNotification
 * posts through one builder held by the receiver instance. When the payload names a thumbnail, the
 * post waits for Volley to load the image and happens in its callback.
 */
package com.lannorio.android.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();
    private GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(OasisApplication.getAppContext());
    /**
     * One builder is reused for every notification this instance posts, so sendNotification must
     * reset each per-message field on it.
     */
    private NotificationCompat.Builder mBuilder = null;
    private NotificationManager mNotificationManager = null;
    private Intent mIntent;

    public GcmBroadcastReceiver() {
        // Settings shared by all notifications: green light on for 1000 ms and off for 2000 ms,
        // high priority, the default notification sound, and removal when tapped.
        mBuilder = new NotificationCompat.Builder(OasisApplication.getAppContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(SettingsHelper.getSiteName())
                .setLights(Color.GREEN, 1000, 2000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
        mNotificationManager = (NotificationManager) OasisApplication
                .getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Handle the received GCM message
        handleGCMMessage(intent);

        // Mark the broadcast as handled
        setResultCode(Activity.RESULT_OK);
    }

    private void handleGCMMessage(Intent intent){
        Bundle extras = intent.getExtras();
        String messageType = gcm.getMessageType(intent);
        // Intents without extras are ignored. Only MESSAGE_TYPE_MESSAGE with a non-empty "message"
        // string reaches the parser.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted-messages notices are ignored
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (extras.containsKey("message")) {
                    String key = extras.getString("message");
                    if (!TextUtils.isEmpty(key)) {
                        processOasisGcmPayload(key);
                    }
                }
            }
        }
    }

    private void processOasisGcmPayload(final String json) {
        String alertCode = "";
        String message = "";
        String portraitURL = "";
        mIntent = new Intent(OasisApplication.getAppContext(), MatchesActivity.class);
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("alertCode")) {
                alertCode = jsonObject.getString("alertCode");
            }
            if (jsonObject.has("content")) {
                message = jsonObject.getString("content");
            }
            if (jsonObject.has("thumbnail")) {
                portraitURL = jsonObject.getString("thumbnail");
            }
            // memberId is read as an int but stored as a string extra. It is left out for
            // "offline-message" alerts, so those intents carry no memberId extra.
            if (jsonObject.has("memberId") && !alertCode.equals("offline-message")) {
                int memberId = jsonObject.getInt("memberId");
                mIntent.putExtra("memberId", String.valueOf(memberId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashlyticsUtils.crashLog(TAG, json);
        } finally {
            // The final copies let the listener use this message and intent even if another
            // payload replaces mIntent before the image arrives.
            final String msg = message;
            final Intent intent = mIntent;
            if(TextUtils.isEmpty(portraitURL)) {
                sendNotification(null, message, mIntent);
            } else {
                VolleyClient.getInstance().getImageLoader().get(ImageHelper.getImageURLWithADifferentSize(portraitURL,
                        120, 180), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        // Volley's ImageLoader can call onResponse immediately with a null bitmap
                        // while the image is still loading. Skipping that call means only one
                        // notification is posted, once the bitmap arrives.
                        if (bitmap != null) {
                            sendNotification(bitmap, msg, intent);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed thumbnail download still posts the notification, just without a
                        // large icon.
                        sendNotification(null, msg, intent);
                    }
                });
            }
        }
    }

    private void sendNotification(Bitmap bmp, final String message, Intent intent) {
        // The request code and notification ID are the millisecond clock cast to int, which keeps
        // only its low 32 bits and may be negative. Differing codes keep FLAG_UPDATE_CURRENT from
        // rewriting an earlier pending intent's extras, and differing IDs keep earlier
        // notifications instead of replacing them.
        PendingIntent contentIntent = PendingIntent.getActivity(
                OasisApplication.getAppContext(),
                (int) new Date().getTime() /* Request code */,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentText(message).setContentIntent(contentIntent);
        // This is set on every call, null included, so a large icon from an earlier notification
        // does not carry over through the shared builder.
        mBuilder.setLargeIcon(bmp);
        mNotificationManager.notify(((int) new Date().getTime() /* ID of notification */), mBuilder.build());
    }
}
