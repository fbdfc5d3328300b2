/*
 * Checks how FcmMessageService handles a pushed message that carries a newsId. With no screen in
 * front, the message becomes a notification on the "posts" channel whose tap opens MainActivity,
 * which then fetches the news item and opens its detail screen. With MainActivity in front, the
 * message goes to that screen through a broadcast limited to the app's package and is shown in a
 * dialog instead, so no notification is posted. After each onMessageReceived the main looper is
 * run so that work posted there is done before the checks.
 */
package com.meldenex.coloreal.android.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.ApiServerRule;
import com.meldenex.coloreal.android.MainActivity;
import com.meldenex.coloreal.android.NewsDetailActivity;
import com.meldenex.coloreal.android.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmMessageServiceTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    /** A selector other than the default one is shown, so the main screen downloads none. */
    @Before
    public void showAnotherSelector() {
        Prefs.get(RuntimeEnvironment.getApplication()).setSelectedSelector(2);
    }

    /** The pushed item is not downloaded yet: the main screen downloads the news, then opens it. */
    @Test
    public void aMessageNobodyClaimsBecomesANotificationThatOpensTheNewsItem() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel already exists before the service is created.
        assertNotNull(manager.getNotificationChannel("posts"));

        FcmMessageService service = Robolectric.buildService(FcmMessageService.class).create().get();
        // The news id arrives as the string "3" in the data map.
        service.onMessageReceived(new RemoteMessage("m1", Collections.singletonMap("newsId", "3"),
                new RemoteMessage.Notification("New tutorial", "Wrapping a mirror cap, in a short video.")));
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is found under the message id "m1" as its tag and id 1.
        Notification notification = shadowOf(manager).getNotification("m1", 1);
        assertEquals("New tutorial", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Wrapping a mirror cap, in a short video.",
                notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the id as the long 3, parsed from the data string.
        assertEquals(3L, tap.getLongExtra("newsId", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The detail screen is started only after MainActivity has fetched the news, so the test
        // waits until an intent has been recorded.
        ApiServerRule.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3L, opened.getLongExtra(NewsDetailActivity.EXTRA_NEWS_ITEM_ID, 0));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        // The title comes from the downloaded news item, not from the notification text.
        assertEquals("Wrapping a mirror cap", ((TextView) detail.findViewById(R.id.news_detail_title_textview)).getText().toString());
    }

    @Test
    public void aMessageWhileTheMainScreenIsInFrontIsShownThere() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FcmMessageService service = Robolectric.buildService(FcmMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage("m2", Collections.singletonMap("newsId", "2"),
                new RemoteMessage.Notification("Wrap meetup", "See you on Saturday.")));
        shadowOf(Looper.getMainLooper()).idle();
        // the message goes to this app's receivers alone
        assertEquals(main.getPackageName(), shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.meldenex.carwrapper.android.ACTION_NOTIFICATION".equals(i.getAction())).findFirst().get().getPackage());

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the main screen in front, nothing is posted to the notification manager.
        assertEquals(0, shadowOf(manager).size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("See you on Saturday.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog makes the main screen open news item 2 once it has been fetched.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ApiServerRule.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(2L, shadowOf(main).getNextStartedActivity().getLongExtra(NewsDetailActivity.EXTRA_NEWS_ITEM_ID, 0));
    }
}
