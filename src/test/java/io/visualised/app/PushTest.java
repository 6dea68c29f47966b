package io.visualised.app;

import static org.junit.Assert.assertArrayEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.PushServer;

/** Pushes through stubs/PushServer, on the port that the app's setting names. */
public class PushTest extends Phone {

    @Test
    public void pushesUnderTheWatchedKeyReachThePageUntilReset() throws Exception {
        // Port 8787 has to match the port in the app's push setting.
        PushServer server = new PushServer(8787);
        try {
            device.pushWatch("k1");
            // The watch connects on a thread of its own: push until it has.
            for (int i = 0; i < 100 && take("push") == null; i++) {
                post("k1", "hello");
                Thread.sleep(100);
            }
            // The pause and clear drop any warm-up pushes that landed after the loop, so only the
            // following posts are judged.
            Thread.sleep(300);
            Phone.Page.told.clear();
            post("k2", "not for this page");
            post("k1", "for this page");
            assertArrayEquals(new String[]{"for this page", ""}, told("push"));
            nothingOn("push");
            device.reset();
            post("k1", "too late");
            nothingOn("push");
        } finally {
            server.stop();
        }
    }

    /**
     * Posts the body to /push/ plus the key. Reading the response code makes the request complete
     * before returning.
     */
    private static void post(String key, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8787/push/" + key).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        connection.getResponseCode();
        connection.disconnect();
    }
}
