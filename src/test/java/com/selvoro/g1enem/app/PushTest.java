/*
 * Feeds a title and body as a data message to MyFcmListenerService, checks that the single
 * notification it posts carries those texts, fires the notification's content intent, and confirms
 * it starts LoginActivity with fromNotification set. It then creates that activity and checks that
 * the analytics tracker's last hit records a push open. The message does not pass through
 * Firebase; the service method is called directly.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages: a received message shows a notification, which opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    @Test
    public void messageNotificationOpensTheLoginScreenWhichCountsThePushOpen() throws Exception {
        AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Novo desafio!");
        data.put("body", "Ana te desafiou em Matemática.");
        // create runs the service's onCreate before the message is handed in.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Novo desafio!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ana te desafiou em Matemática.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // send fires the PendingIntent, and the started activity is recorded on the application,
        // not on an activity.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        // Only create is run, so the push-open hit must be recorded while LoginActivity is being
        // created.
        Robolectric.buildActivity(LoginActivity.class, opened).create();
        Map<String, String> hit = app.getDefaultTracker().getLastHit();
        assertEquals("push", hit.get("category"));
        assertEquals("open", hit.get("action"));
    }
}
