/*
 * Tests sending and watching texts against Robolectric's SmsManager shadow, driving the device
 * object and reading its replies through helpers inherited from Phone. Sending checks both a
 * granted permission and a refusal answered after the call; watching builds a raw SMS_RECEIVED
 * broadcast and checks that reports stop once watching is turned off.
 */
package io.visualised.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Registers Sim so every SmsManager call in these tests goes through it.
 */
@Config(shadows = TextsTest.Sim.class)
public class TextsTest extends Phone {

    /** The phone's SIM: Robolectric has no telephony service to name the subscription that
     *  texts go out on. */
    @Implements(SmsManager.class)
    public static class Sim extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    @Test
    public void smsSendSendsTheTextWhenAllowed() throws Exception {
        // The permission is granted before the call, so sending goes ahead without waiting for an
        // answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        device.smsSend("+31612345678", "see you at eight", "7");
        // The reply pairs a result with an error text: success carries the number and an empty
        // error.
        assertArrayEquals(new String[]{"+31612345678", ""}, told("sms:7"));
        // The multipart record is read even for this short text, so smsSend is expected to send
        // through the multipart call.
        var sent = shadowOf(activity.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
        assertEquals("+31612345678", sent.getDestinationAddress());
        assertEquals(List.of("see you at eight"), sent.getParts());
    }

    @Test
    public void smsSendRefusedSendsNothing() throws Exception {
        device.smsSend("+31612345678", "hi", "8");
        // Permission was never granted, so the request is answered only here, after the call.
        answer(PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{"", "Sending texts wasn't allowed."}, told("sms:8"));
        assertNull(shadowOf(activity.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void smsWatchHearsTextsUntilStopped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        device.smsWatch(true);
        activity.sendBroadcast(received("+31611", "Hello"));
        // The first reply field holds the text as JSON with from and text keys.
        JSONObject text = new JSONObject(told("sms")[0]);
        assertEquals("+31611", text.getString("from"));
        assertEquals("Hello", text.getString("text"));
        device.smsWatch(false);
        activity.sendBroadcast(received("+31611", "Again"));
        nothingOn("sms");
    }

    /** An SMS_RECEIVED broadcast with one SMS-DELIVER PDU, its text in UCS-2. */
    private static Intent received(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // No service-centre address, an SMS-DELIVER header, the digit count, then the
        // international number type.
        pdu.writeBytes(new byte[]{0, 0x04, (byte) digits.length(), (byte) 0x91});
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are packed two per byte with the second in the high nibble; an odd count pads
            // with 0xF, so 31611 gives 0x13, 0x16, 0xF1.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | digits.charAt(i) - '0');
        }
        // Protocol, UCS-2, and the time stamp 2026-12-17 12:00:00 in swapped semi-octets.
        pdu.writeBytes(new byte[]{0, 0x08, 0x62, 0x21, 0x71, 0x21, 0, 0, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // A single byte, so the count holds only for texts up to 127 UTF-16 units; Hello gives 10.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
