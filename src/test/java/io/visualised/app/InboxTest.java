/*
 * Checks that the notification listener forwards message notifications to the page only while the
 * page is watching. Messages posted before watching are delivered once watching starts, status
 * notifications are left out, and nothing arrives after watching stops.
 */
package io.visualised.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxTest extends Phone {

    @Test
    public void messagesReachThePageOnlyWhileWatched() throws Exception {
        // Lists the service as an enabled notification listener before it is created.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                activity.getPackageName() + "/" + Inbox.class.getName());
        Inbox inbox = Robolectric.setupService(Inbox.class);
        inbox.onNotificationPosted(posted("Ann", "early", Notification.CATEGORY_MESSAGE));
        inbox.onNotificationPosted(posted("Battery", "low", Notification.CATEGORY_STATUS));
        // Of the two notifications posted earlier, only the message one is expected, as JSON with
        // app, sender and text. nothingOn then confirms that the status one was dropped.
        device.messagesWatch(true);
        JSONObject early = new JSONObject(told("messages")[0]);
        assertEquals("com.chat", early.getString("app"));
        assertEquals("Ann", early.getString("from"));
        assertEquals("early", early.getString("text"));
        nothingOn("messages");

        inbox.onNotificationPosted(posted("Bob", "now", Notification.CATEGORY_MESSAGE));
        assertEquals("now", new JSONObject(told("messages")[0]).getString("text"));
        device.messagesWatch(false);
        inbox.onNotificationPosted(posted("Cy", "later", Notification.CATEGORY_MESSAGE));
        nothingOn("messages");
    }

    /**
     * Builds a notification from package com.chat for this process's user. Its category decides
     * whether Inbox forwards it.
     */
    private StatusBarNotification posted(String title, String text, String category) {
        Notification note = new Notification.Builder(activity, "chat").setContentTitle(title).setContentText(text)
                .setCategory(category).build();
        return new StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, note,
                Process.myUserHandle(), null, 1000L);
    }
}
