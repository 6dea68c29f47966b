package io.visualised.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric, its host here, and shows what the page got. Not a test: run
 *  it with {@code mvn -q test -Dtest=Start}. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("device.info(): " + ((Device) shadowOf(page).getJavascriptInterface("device")).info());
    }
}
