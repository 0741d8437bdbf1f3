/*
 * Drives the messaging service with a fake incoming message, takes the notification it posts, and
 * opens the repair order list from that notification's tap intent to see what the list does next.
 * Three message types are covered: a web link starts a view intent, an app package starts a store
 * page, and a plain message shows its body in a dialog. Each type is posted under its own
 * notification id, and the tests use those ids to tell notifications apart.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RoMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The list opens without the first-run screens, so the first activity it starts is the message's.
    @Before
    public void pastFirstRun() {
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        // commit() writes synchronously, so both values are stored before any test builds the
        // list.
        app.getSharedPreferences("recentchanges", 0).edit().putInt("recentchanges.versioncode", 1).commit();
    }

    // Hands the message to the service as the platform would, and returns the notification posted.
    private Notification receive(String title, String... data) {
        Map<String, String> map = new HashMap<>();
        // data holds key and value in turn, so ("msgtype", "msgtype-http") becomes one map entry;
        // an odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        Robolectric.setupService(RoMessagingService.class)
                .onMessageReceived(new RemoteMessage("sender", map, new RemoteMessage.Notification(title, "New version", null)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taking entry 0 relies on the manager holding just this notification; after two receives,
        // as in the second test, the notifications are fetched by id instead.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    // Opens the list from the notification, as a tap on it would.
    private RoListActivity open(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap must go to the list first, not straight to a browser or store page.
        assertEquals(RoListActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the list has handled the intent's extras by
        // the time this returns.
        return Robolectric.buildActivity(RoListActivity.class, intent).setup().get();
    }

    @Test
    public void webMessageOpensTheUrlFromTheList() {
        Notification notification = receive("Update", "msgtype", "msgtype-http", "msgtype-http-url", "https://example.org");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Web messages are posted under id 2; plain ones use 1 and app ones 0, as the other tests
        // check.
        assertEquals(notification, shadowOf(manager).getNotification(2));
        assertEquals("Update", shadowOf(notification).getContentTitle().toString());
        RoListActivity list = open(notification);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org", started.getDataString());
    }

    @Test
    public void appMessageWithoutTitleOpensTheStorePage() {
        // A web message arrives first; each notification keeps its own extras.
        receive("Update", "msgtype", "msgtype-http", "msgtype-http-url", "https://example.org");
        receive("", "msgtype", "msgtype-app", "msgtype-app-package", "com.example.app");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification appNotification = shadowOf(manager).getNotification(0);
        // An empty title falls back to the app's name.
        assertEquals(app.getString(R.string.app_name), shadowOf(appNotification).getContentTitle().toString());
        // The package extra goes after details?id= in the market URI.
        assertEquals("market://details?id=com.example.app",
                shadowOf(open(appNotification)).getNextStartedActivity().getDataString());
    }

    @Test
    public void plainMessageShowsItsBody() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification message = receive("Hello", "msgtype", "msgtype-message", "msgtype-message-body", "Shop closed Monday");
        assertEquals(message, shadowOf(manager).getNotification(1));
        open(message);
        // A plain message starts no activity; the list shows the body in an alert dialog instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop closed Monday", shadowOf(dialog).getMessage().toString());
    }
}
