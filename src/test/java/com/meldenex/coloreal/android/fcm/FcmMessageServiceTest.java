package com.meldenex.coloreal.android.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.meldenex.coloreal.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmMessageServiceTest {

    @Test
    public void aMessageNobodyClaimsBecomesANotificationThatOpensTheNewsItem() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("posts"));

        FcmMessageService service = Robolectric.buildService(FcmMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage("m1", Collections.singletonMap("newsId", "3"),
                new RemoteMessage.Notification("New tutorial", "Wrapping a mirror cap, in a short video.")));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(manager).getNotification("m1", 1);
        assertEquals("New tutorial", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Wrapping a mirror cap, in a short video.",
                notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3L, tap.getLongExtra("newsId", 0));
    }
}
