package io.visualised.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The app as Android starts it, with the Device that its page was given, and what reached
 *  the page through tell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Page.class, Phone.Picker.class})
public abstract class Phone {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    Device device;

    @Before
    public void startApp() {
        Page.told.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        device = (Device) shadowOf(web).getJavascriptInterface("device");
    }

    /** Android's answer to the permissions that the app asked for last. */
    void answer(int... results) {
        var asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The next [value, error] told to the page on this channel, waiting for it a while. */
    String[] told(String channel) throws Exception {
        for (int i = 0; i < 1000; i++) {
            String[] found = take(channel);
            if (found != null) return found;
            Thread.sleep(10);
        }
        fail("Nothing reached the page on " + channel);
        return null;
    }

    /** That nothing reached the page on this channel within a while. */
    void nothingOn(String channel) throws Exception {
        Thread.sleep(300);
        assertTrue(take(channel) == null);
    }

    /** The next [value, error] told on this channel, or null where nothing is there now. */
    String[] take(String channel) throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        for (JSONArray told : Page.told) {
            if (told.getString(0).equals(channel)) {
                Page.told.remove(told);
                return new String[]{told.getString(1), told.getString(2)};
            }
        }
        return null;
    }

    /** The page: every call that the app makes on it is kept. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<JSONArray> told = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            try {
                told.add(new JSONArray("[" + script.substring(script.indexOf("fromDevice(") + 11, script.length() - 1) + "]"));
            } catch (JSONException wrong) {
                throw new AssertionError(script, wrong);
            }
        }
    }

    /** The phone's WebView engine reads what a file picker gave back; Robolectric has no
     *  engine, so this stands in for it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Picker {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
