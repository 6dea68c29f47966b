package io.visualised.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/** Text messages: sending them, and hearing the ones that arrive while the page watches. */
final class Texts {

    private final MainActivity activity;
    private BroadcastReceiver listening;

    Texts(MainActivity activity) {
        this.activity = activity;
    }

    /** Send a text, split into parts where it is long, and answer on sms:id the number it
     *  went to. */
    void send(String number, String body, String id) {
        final String channel = "sms:" + id;
        activity.runOnUiThread(() -> activity.withPermission(new String[]{android.Manifest.permission.SEND_SMS}, granted -> {
            if (!granted) {
                activity.tell(channel, "", "Sending texts wasn't allowed.");
            } else if (number == null || number.trim().isEmpty()) {
                activity.tell(channel, "", "A text needs a number.");
            } else {
                try {
                    SmsManager sms = activity.getSystemService(SmsManager.class);
                    sms.sendMultipartTextMessage(number, null, sms.divideMessage(body == null ? "" : body), null, null);
                    activity.tell(channel, number, "");
                } catch (RuntimeException problem) {
                    activity.tell(channel, "", "The text wasn't sent: " + problem.getMessage());
                }
            }
        }));
    }

    /** Hear texts as they arrive, on channel sms, or stop. */
    void watch(boolean on) {
        if (!on) {
            activity.runOnUiThread(this::stop);
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(new String[]{android.Manifest.permission.RECEIVE_SMS}, granted -> {
            if (!granted) {
                activity.tell("sms", "", "Hearing texts wasn't allowed.");
                return;
            }
            if (listening != null) return;
            listening = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    StringBuilder text = new StringBuilder();
                    String from = "";
                    for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                        from = part.getDisplayOriginatingAddress();
                        text.append(part.getDisplayMessageBody());
                    }
                    try {
                        activity.tell("sms", new JSONObject().put("from", from).put("text", text).toString(), "");
                    } catch (JSONException ignored) {
                        // Sender and text are plain strings.
                    }
                }
            };
            activity.registerReceiver(listening, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
                    Context.RECEIVER_EXPORTED);
        }));
    }

    /** Stop hearing texts. */
    void stop() {
        if (listening != null) {
            activity.unregisterReceiver(listening);
            listening = null;
        }
    }
}
