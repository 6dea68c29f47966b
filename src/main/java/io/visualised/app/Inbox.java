package io.visualised.app;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's incoming messages, seen through notification access, since chat (RCS) messages
 * are only seen that way. What arrives while no page listens is kept until one asks.
 */
public final class Inbox extends NotificationListenerService {

    /** Whether the page is watching messages. */
    static boolean messages;

    private static final ArrayList<String> kept = new ArrayList<>();
    private static MainActivity page;
    private static String channel;

    @Override
    public void onNotificationPosted(StatusBarNotification posted) {
        Notification note = posted.getNotification();
        if (!Notification.CATEGORY_MESSAGE.equals(note.category) || getPackageName().equals(posted.getPackageName())) return;
        String entry;
        try {
            entry = new JSONObject()
                    .put("app", posted.getPackageName())
                    .put("from", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE, "")))
                    .put("text", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT, "")))
                    .put("time", posted.getPostTime()).toString();
        } catch (JSONException ignored) {
            return;
        }
        synchronized (kept) {
            if (messages && page != null) page.tell(channel, entry, "");
            else kept.add(entry);
        }
    }

    /** Tell this activity, from now on, on this channel, and hand it what was kept, oldest
     *  first. */
    static void flush(MainActivity activity, String channel) {
        synchronized (kept) {
            page = activity;
            Inbox.channel = channel;
            for (String entry : kept) activity.tell(channel, entry, "");
            kept.clear();
        }
    }
}
