package io.visualised.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Pushes: a stream of lines read from the push server (the setting {@code push}) under a key,
 * each told to the page on channel push. A broken stream is tried again after a pause.
 */
final class Push {

    private static final long PAUSE = 3000;

    private static Thread watching;

    /** Watch this key instead of any other; an empty key only stops. */
    static synchronized void watch(MainActivity activity, String key) {
        stop();
        if (key == null || key.isEmpty()) return;
        String address = activity.getString(R.string.push) + URLEncoder.encode(key, StandardCharsets.UTF_8);
        watching = new Thread(() -> {
            Thread self = Thread.currentThread();
            while (watching(self)) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), StandardCharsets.UTF_8))) {
                        // A stopped watch ends at the next line that comes.
                        for (String line; (line = lines.readLine()) != null && watching(self); ) {
                            if (!line.isEmpty()) activity.tell("push", line, "");
                        }
                    }
                    if (watching(self)) activity.tell("push", "", "The push stream ended.");
                } catch (IOException | RuntimeException problem) {
                    if (watching(self)) activity.tell("push", "", "Pushes couldn't be reached: " + problem.getMessage());
                }
                try {
                    Thread.sleep(PAUSE);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }, "visualised-push");
        watching.start();
    }

    /** End the watch. */
    static synchronized void stop() {
        if (watching != null) watching.interrupt();
        watching = null;
    }

    private static synchronized boolean watching(Thread thread) {
        return watching == thread;
    }
}
