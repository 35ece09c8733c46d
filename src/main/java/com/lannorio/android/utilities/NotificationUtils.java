/*
 * Shows system notifications for new chat messages and for alerts through one singleton that holds
 * a single NotificationCompat.Builder. The builder's icon, title, lights, priority, sound and
 * auto-cancel are set once. Each send overwrites the large icon, vibration, text and tap intent,
 * then notifies. Every send first passes canSendNotification, which allows at most three
 * notifications per clock hour counted from the epoch. Message notifications can first load a
 * sender image through Volley's ImageLoader and fall back to the launcher icon.
 */
package com.lannorio.android.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.chat.ConversationActivity;
import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.webservice.VolleyClient;

import java.util.Date;

public class NotificationUtils {

    private final static String TAG = NotificationUtils.class.getSimpleName();
    /**
     * Counts notifications allowed within the hour bucket held in CURRENT_HOURS.
     */
    private static int NOTIFICATION_COUNT;
    /**
     * The number of hour elapsed (in Java) since 1970
     */
    private static long CURRENT_HOURS = (new Date()).getTime() / (1000 * 60 * 60);
    /**
     * Vibration pattern used when a notification should buzz
     */
    private static long[] PATTERN = new long[]{500, 500, 500, 500};
    /**
     * Decoded once, when the class loads, so the application context must already exist by then.
     */
    private static Bitmap LAUNCHER_ICON_BITMAP = BitmapFactory.decodeResource(OasisApplication.getAppContext().getResources(), R.drawable.ic_launcher);

    private NotificationManager mNotificationManager;
    /**
     * Shared by every send. Each send overwrites the earlier send's icon, vibration, text and
     * intent before building.
     */
    private NotificationCompat.Builder mBuilder;
    private static NotificationUtils INSTANCE;

    private NotificationUtils() {
        mNotificationManager = (NotificationManager) OasisApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder = new NotificationCompat.Builder(OasisApplication.getAppContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(SettingsHelper.getSiteName())
                .setLights(Color.GREEN, 1000, 2000)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
    }

    public static NotificationUtils getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new NotificationUtils();
        }

        return INSTANCE;

    }

    /**
     * Check if it is the same hour. If yes, we only send a limited number of
     * notifications in this hour. If no, we refresh every counters
     *
     * @return If we are allowed to send notification
     */
    public boolean canSendNotification() {

        long hours_now = (new Date()).getTime() / (1000 * 60 * 60);

        // Within the same hour bucket, counts 0 to 2 are raised and allowed, and count 3 refuses.
        // For example, the fourth call in one hour returns false. In a new bucket the count
        // restarts at 1 for the call that is allowed.
        if (hours_now == CURRENT_HOURS) {
            // A maximum of 3 notifications per hour
            if (NOTIFICATION_COUNT >= 3) {
                return false;
            } else {
                NOTIFICATION_COUNT++;
            }
        } else {
            NOTIFICATION_COUNT = 1;
            CURRENT_HOURS = hours_now;
        }

        return true;

    }


    /**
     * Asks ImageHelper for a 120 by 180 version of the image URL.
     */
    public static String generateImageUrlForNotification(String imageUrlStart) {
        int width = 120;
        int height = 180;
        String dynamicImageUrl = ImageHelper.getImageURLWithADifferentSize(imageUrlStart, width, height);
        return dynamicImageUrl;
    }

    private void sendNewMessageNotification(NewMessageEvent event, Bitmap bitmap) {
        Intent intent = new Intent(OasisApplication.getAppContext(), ConversationActivity.class);
        //notification id will be time long
        int id = (int) event.time.getTime();
        /*
         * PendingIntent.FLAG_UPDATE_CURRENT: keeps the existing pending intent and replaces its extras.
         */
        PendingIntent pending = PendingIntent.getActivity(OasisApplication.getAppContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //set large icon
        mBuilder.setLargeIcon(bitmap == null ? LAUNCHER_ICON_BITMAP : bitmap);
        //set the vibration
        mBuilder.setVibrate(event.needBuzz ? PATTERN : new long[]{0});
        //Set the text and intent
        mBuilder.setContentText(event.userName + " :" + event.message)
                .setContentIntent(pending);

        mNotificationManager.notify(id, mBuilder.build());

    }

    /**
     * The hourly limit is checked before any image load. A null url sends at once with the
     * launcher icon.
     */
    public void onReceiveNewMessage(final NewMessageEvent event, String url) {
        //Check if we can send the notification
        if (!canSendNotification()) {
            return;
        }
        if (url != null) {
            VolleyClient.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader can first call back immediately with a null bitmap
                    // while the image is still loading. This check skips that call, so only a
                    // loaded bitmap sends the notification.
                    if (response.getBitmap() != null)
                        NotificationUtils.getInstance().sendNewMessageNotification(event, response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Image Load Error: " + error.getMessage());
                    // A failed image load still sends the notification, with the launcher icon.
                    NotificationUtils.getInstance().sendNewMessageNotification(event, null);
                }
            });
        } else {
            NotificationUtils.getInstance().sendNewMessageNotification(event, null);
        }

    }


    /**
     * Opens HomeActivity with the alert's member id when tapped. FLAG_ACTIVITY_CLEAR_TOP brings an
     * existing HomeActivity forward instead of stacking another one. The id comes from the alert's
     * received time, truncated to an int. When the hourly limit is reached the alert is dropped
     * without notice.
     */
    public void sendNotification(Alert alert, Bitmap bitmap, boolean needBuzz) {
        //Check if we can send the notification
        if (canSendNotification()) {
            Intent intent;

            intent = new Intent(OasisApplication.getAppContext(), HomeActivity.class);

            intent.putExtra("memberId", alert.getMemberId());

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int id = (int) alert.getReceivedDate().getTime();

            PendingIntent pending = PendingIntent.getActivity(OasisApplication.getAppContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (bitmap == null) {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(OasisApplication.getAppContext().getResources(), R.drawable.ic_launcher));
            } else {
                mBuilder.setLargeIcon(bitmap);
            }
            if (needBuzz) {
                mBuilder.setVibrate(PATTERN);
            } else {
                mBuilder.setVibrate(new long[] { 0 });
            }

            // The alert content passes through GenericHelper.removeBlocks before it is shown.
            mBuilder.setContentText(GenericHelper.removeBlocks(alert.getContent()))
                    .setContentIntent(pending);

            mNotificationManager.notify(id, mBuilder.build());
        }
    }
}
