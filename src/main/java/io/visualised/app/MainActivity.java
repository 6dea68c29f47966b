package io.visualised.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The app's one screen: a WebView that shows the start page and offers it {@link Device}, the
 * page's way to the phone. Answers that come later reach the page through {@link #tell}.
 */
public class MainActivity extends Activity {

    private static final String TAG = "Visualised";
    private static final int LISTEN = 1;
    private static final int PICK = 2;

    /** What is told to a permission request when Android answers it, by request code. */
    public interface Answer {
        void got(boolean granted);
    }

    private WebView page;
    private Device device;
    private Asks asks;
    private final Map<Integer, Answer> asked = new HashMap<>();
    private int nextRequest = 100;
    private boolean background;
    private PowerManager.WakeLock awake;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.setWebChromeClient(asks = new Asks(this));
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new page starts with nothing of the last one still running.
                device.reset();
            }
        });
        device = new Device(this);
        page.addJavascriptInterface(device, "device");
        setContentView(page);
        device.warmVoice();
        page.loadUrl(getString(R.string.start));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!background) {
            page.onPause();
            page.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
        page.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        device.close();
        runInBackground(false);
        page.destroy();
        super.onDestroy();
    }

    /** Whether the start page is inside the app: an app exported on its own, not the shell
     *  that opens outside pages. */
    boolean isOwnApp() {
        return getString(R.string.start).startsWith("file:///android_asset/");
    }

    /** Tell the page something, from any thread: the page's {@code fromDevice(channel, value,
     *  error)} is called with the three. */
    public void tell(String channel, String value, String error) {
        runOnUiThread(new Device$$ExternalSyntheticLambda20(this, channel, value, error, 0));
    }

    static void $r8$lambda$w_EttUjqEFuGKxfG0lugFLBR9t4(MainActivity activity, String channel, String value, String error) {
        activity.page.evaluateJavascript("window.fromDevice && fromDevice(" + JSONObject.quote(channel) + ", "
                + JSONObject.quote(value) + ", " + JSONObject.quote(error) + ")", null);
    }

    /** Answer at once where every permission needed is granted, else ask Android first. */
    void withPermission(String[] needed, Answer answer) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            answer.got(true);
            return;
        }
        int request = nextRequest++;
        asked.put(request, answer);
        requestPermissions(missing.toArray(new String[0]), request);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        Answer answer = asked.remove(request);
        if (answer == null) return;
        boolean all = results.length > 0;
        for (int result : results) all &= result == PackageManager.PERMISSION_GRANTED;
        answer.got(all);
    }

    /** While on, the page keeps running when the app is out of sight, and the phone stays
     *  awake for it. */
    void runInBackground(boolean on) {
        background = on;
        if (on && awake == null) {
            awake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "visualised:background");
            awake.acquire();
        } else if (!on && awake != null) {
            awake.release();
            awake = null;
        }
    }

    /** Add or drop an address among the Bluetooth devices that {@link Places} watches. */
    void watchBluetooth(String address, boolean on) {
        keep(this, Places.WATCHED, address, on);
    }

    /** Add or drop a value in a set kept in the app's memory. */
    static void keep(Context context, String key, String value, boolean on) {
        SharedPreferences memory = memory(context);
        Set<String> kept = new HashSet<>(memory.getStringSet(key, new HashSet<>()));
        if (on) kept.add(value);
        else kept.remove(value);
        memory.edit().putStringSet(key, kept).apply();
    }

    /** What the app keeps between runs. */
    static SharedPreferences memory(Context context) {
        return context.getSharedPreferences("visualised", MODE_PRIVATE);
    }

    void log(String text) {
        Log.i(TAG, text);
    }

    /** Start the phone's speech recognizer; the best match comes back on channel listen. */
    void listen(String grammar) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                grammar == null || grammar.isEmpty() ? RecognizerIntent.LANGUAGE_MODEL_FREE_FORM : grammar);
        try {
            startActivityForResult(intent, LISTEN);
        } catch (ActivityNotFoundException none) {
            tell("listen", "", "No speech recognizer on this phone.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == LISTEN) {
            ArrayList<String> heard = result == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            if (heard == null || heard.isEmpty()) tell("listen", "", "Nothing was heard.");
            else tell("listen", heard.get(0), "");
        } else if (request == PICK && asks.picking != null) {
            asks.picking.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            asks.picking = null;
        }
    }

    /** What the page asks of the app itself: a location, or files. */
    static final class Asks extends WebChromeClient {
        private final MainActivity activity;
        private ValueCallback<Uri[]> picking;

        Asks(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            activity.withPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, new Device$$ExternalSyntheticLambda29(callback, origin, 1));
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (picking != null) picking.onReceiveValue(null);
            picking = callback;
            activity.withPermission(params.isCaptureEnabled() ? new String[]{android.Manifest.permission.CAMERA} : new String[0],
                    new Device$$ExternalSyntheticLambda29(this, params, 0));
            return true;
        }

        static void $r8$lambda$X6juXpJC_6GkHGQL2cHpzMGTAig(GeolocationPermissions.Callback callback, String origin, boolean granted) {
            callback.invoke(origin, granted, false);
        }

        static void $r8$lambda$SkbedGD8fUGZD69Ek0rPX12O7TA(Asks asks, FileChooserParams params, boolean granted) {
            // Without the camera, the picker still offers the files that are already there.
            try {
                asks.activity.startActivityForResult(params.createIntent(), PICK);
            } catch (ActivityNotFoundException none) {
                asks.picking.onReceiveValue(null);
                asks.picking = null;
            }
        }
    }
}
