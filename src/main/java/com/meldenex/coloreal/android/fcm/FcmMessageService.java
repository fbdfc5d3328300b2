/*
 * Receives Firebase push messages and sends each one that has a notification body as an ordered
 * broadcast restricted to this app. If no receiver claims the broadcast, it posts a system
 * notification instead. processMessage pulls a news id from the data payload and broadcasts the
 * title, body and id. Its final receiver calls showNotification only when the result code is still
 * cancelled. showNotification posts into a single group, adds a summary on newer systems and
 * attaches a PendingIntent that opens MainActivity with the same fields. On Android O and later,
 * the static createChannels needs to have run, because both notifications use its channel.
 */
package com.meldenex.coloreal.android.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.MainActivity;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FcmMessageService extends FirebaseMessagingService {

    private static final Logger LOG = Logger.getLogger(FcmMessageService.class.getName());
    private static final String CHANNEL_POSTS = "posts";
    private static final String GROUP_KEY = "group";
    /**
     * Each message notification uses id 1 with the message id as its tag, so messages with
     * different ids appear side by side. The summary, posted under id 2 with no tag, is replaced
     * each time.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_ID_GROUP = 2;

    private static final String DATA_NEWS_ID = "newsId";

    /**
     * Does nothing below Android O, where channels do not exist. On O and later it creates the
     * posts channel only when it is missing, so repeated calls leave an existing channel
     * untouched.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channels
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create channels for notifications
            NotificationChannel channelPosts =
                    notificationManager.getNotificationChannel(CHANNEL_POSTS);
            if (channelPosts == null) {
                channelPosts = new NotificationChannel(CHANNEL_POSTS,
                        context.getString(R.string.channel_posts), NotificationManager.IMPORTANCE_DEFAULT);
                channelPosts.setDescription(
                        context.getString(R.string.channel_posts_description));
                notificationManager.createNotificationChannel(channelPosts);
            }
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Data-only messages and notifications with a null or empty body are dropped. Later steps
        // rely on getNotification being non-null.
        if (message.getNotification() == null || TextUtils.isEmpty(message.getNotification().getBody())) {
            return;
        }

        processMessage(message);
    }

    private void processMessage(final RemoteMessage message) {
        final long newsId = getNewsId(message);

        // Ordered broadcast that starts as RESULT_CANCELED. A receiver claims the message by
        // setting RESULT_OK. The final receiver below always runs last. Only this app's receivers
        // get it.
        sendOrderedBroadcast(new Intent("com.meldenex.carwrapper.android.ACTION_NOTIFICATION")
                        .setPackage(getPackageName())
                        .putExtra("title", message.getNotification().getTitle())
                        .putExtra("message", message.getNotification().getBody())
                        .putExtra(DATA_NEWS_ID, newsId),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (getResultCode() == Activity.RESULT_OK) {
                            // Already handled by a receiver
                            return;
                        }
                        showNotification(message, newsId);
                    }
                },
                null, Activity.RESULT_CANCELED, null, null);
    }

    private void showNotification(RemoteMessage message, long newsId) {
        String msgTitle = message.getNotification().getTitle();
        String msgText = message.getNotification().getBody();
        PendingIntent intent = createNotificationIntent(msgTitle, msgText, newsId);

        // GROUP_ALERT_CHILDREN makes sound and vibration come from this child rather than the
        // summary. When the title is null, the body is used as both title and ticker.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_POSTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setGroup(GROUP_KEY)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setTicker(msgTitle != null ? msgTitle : msgText)
                .setContentTitle(msgTitle != null ? msgTitle : msgText)
                .setContentText(msgText)
                .setContentIntent(intent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msgText));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A group summary is posted only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification notificationSummary = new NotificationCompat.Builder(this, CHANNEL_POSTS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setGroup(GROUP_KEY)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .build();
            notificationManager.notify(NOTIFICATION_ID_GROUP, notificationSummary);
        }
        notificationManager.notify(message.getMessageId(), NOTIFICATION_ID, builder.build());
    }

    private PendingIntent createNotificationIntent(String title, String message, long newsId) {
        // Title and body are cut to at most 50 characters for the data URI only; for example, an
        // 80-character title keeps its first 50. The extras still carry the full text, and null
        // becomes an empty string in the URI.
        String shortTitle = title == null ? "" : title.length() > 50 ? title.substring(0, 50) : title;
        String shortMessage = message == null ? "" : message.length() > 50 ? message.substring(0, 50) : message;
        Intent intent = new Intent(this, MainActivity.class)
                .setData(Uri.parse("cwr://main?title=" + shortTitle + "&content=" + shortMessage + "&news=" + newsId))
                .putExtra("title", title)
                .putExtra("message", message)
                .putExtra(DATA_NEWS_ID, newsId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final int requestCode = 0;
        // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take this intent's extras.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(this, requestCode, intent, flags);
    }

    /**
     * Returns 0 when the data has no newsId or its value is not a whole number. For example, "abc"
     * logs a warning and yields 0, so callers get 0 for both missing and bad ids.
     */
    private static long getNewsId(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data != null && data.containsKey(DATA_NEWS_ID)) {
            // Extract news id from message
            try {
                return Long.parseLong(data.get(DATA_NEWS_ID));
            } catch (NumberFormatException e) {
                LOG.log(Level.WARNING, "Invalid news id value", e);
            }
        }
        return 0;
    }
}
