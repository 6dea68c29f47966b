/*
 * Drives the Device object that the page is given, as Phone sets it up, through the calls the page
 * can make. Each test checks the effect on the platform through Robolectric shadows: window
 * attributes, wake locks, camera torch, sensors, speech, notifications, intents and content
 * inserts. Calls that answer later are checked with told, which idles the main looper and polls
 * for the [value, error] pair sent to the page on a named channel. Calls that answer at once are
 * checked by their return value. Some tests first register a back camera through backCamera or
 * answer a permission request through answer.
 */
package io.visualised.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

public class DeviceTest extends Phone {

    @Test
    public void startOpensThePageAndOffersTheDevice() throws Exception {
        // The activity is expected to load the bundled page from the asset folder with JavaScript
        // turned on. The asset must exist and contain a title element, so a missing or renamed
        // index.html fails here.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(device != null);
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes()).contains("<title>"));
        assertTrue(activity.isOwnApp());
    }

    @Test
    public void brightnessMovesAndGivesBack() {
        // Brightness is taken as a percentage, so 40 is expected to become a window
        // screenBrightness of 0.4. A negative value hands control back to the system setting, and
        // the zero delta demands that exact constant.
        device.brightness(40);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        device.brightness(-1);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void keepAwakeSetsTheWindowFlag() {
        device.keepAwake(true);
        // The flag is tested by masking, since other window flags may be set alongside
        // FLAG_KEEP_SCREEN_ON.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        device.keepAwake(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backgroundKeepsThePageRunning() {
        // background(true) is expected to take a wake lock. The latest lock is fetched right away
        // so that the same object can be checked for release later.
        device.background(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // While in the background, pausing must not reach the WebView's onPause. The activity is
        // resumed before switching back, so that the later pause is a fresh transition that must
        // reach the WebView.
        controller.pause();
        assertFalse(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        device.background(false);
        assertFalse(lock.isHeld());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
    }

    @Test
    public void vibrateIsKeptWithinFiveSeconds() {
        // A request of 60000 ms is expected to be capped to 5000 ms of vibration.
        device.vibrate(60000);
        assertEquals(5000, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    /**
     * Registers one camera with id "0" that faces back and has a flash, so torch and flash have a
     * camera to pick. Tests read its torch mode back by that id.
     */
    private CameraManager backCamera() {
        CameraCharacteristics facts = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(facts).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(facts).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", facts);
        return cameras;
    }

    @Test
    public void torchSwitchesTheBackCamerasFlash() {
        CameraManager cameras = backCamera();
        device.torch(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        device.torch(false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashBlinksThenSaysSoWithTheTorchOff() throws Exception {
        CameraManager cameras = backCamera();
        // The pattern holds an entry that is not a number, and the call is still expected to
        // finish. It reports on the flash channel with an empty value and no error and leaves the
        // torch off. told polls for that report for up to about ten seconds.
        device.flash("30, x, 30, 30");
        assertArrayEquals(new String[]{"", ""}, told("flash"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void pressureAnswersTheBarometer() {
        // With no barometer the answer is an empty string, and it stays empty after one is added
        // until a reading arrives. A reading of 1013.254 is then expected back as text rounded to
        // two decimals, 1013.25.
        assertEquals("", device.pressure());
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(barometer);
        assertEquals("", device.pressure());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1013.254f}).build());
        assertEquals("1013.25", device.pressure());
    }

    @Test
    public void speakWaitsForTheWarmedVoice() {
        // The activity creates its TextToSpeech at startup, so the last instance is the app's.
        // Text given before onInit reports SUCCESS is expected to be held and spoken once the
        // engine is ready, while later text is spoken at once.
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        device.speak("hello");
        assertNull(shadowOf(voice).getLastSpokenText());
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(voice).getLastSpokenText());
        device.speak("again");
        assertEquals("again", shadowOf(voice).getLastSpokenText());
    }

    @Test
    public void toastShowsTheText() {
        // The text is read back from the shadow of the most recently shown toast.
        device.toast("hi there");
        assertEquals("hi there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoTellsTheAppsVersion() throws Exception {
        // info is expected to return a JSON string carrying at least the version and platform
        // fields.
        JSONObject info = new JSONObject(device.info());
        assertEquals("1.0", info.getString("version"));
        assertEquals("android-app", info.getString("platform"));
    }

    @Test
    public void readCodeDecodesAQrCode() throws Exception {
        // Builds a 120 by 120 greyscale frame with one byte per pixel in row order, at index
        // y*120+x, with dark modules as 0 and light ones as 255. readCode is given this frame as
        // Base64 together with its width and height.
        BitMatrix code = new QRCodeWriter().encode("https://visualised.io/a", BarcodeFormat.QR_CODE, 120, 120);
        byte[] frame = new byte[120 * 120];
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) frame[y * 120 + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        assertEquals("https://visualised.io/a", device.readCode(Base64.getEncoder().encodeToString(frame), 120, 120));
        // An all-zero frame holds no code and must answer an empty string.
        assertEquals("", device.readCode(Base64.getEncoder().encodeToString(new byte[120 * 120]), 120, 120));
    }

    @Test
    public void fetchAnswersWhatCameBack() throws Exception {
        // A local HTTP server on a free port, chosen by asking for port 0, echoes the request
        // method and body. It answers 404 for the /missing path, so each fetch outcome can be told
        // apart.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String at = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Each fetch answers on its own channel, "fetch:" plus the id. An empty body is
            // expected to send GET and a non-empty one POST. A 404 still passes the echoed body as
            // the value, along with an error text, and a file: address is refused with no value.
            device.fetch("1", at + "/", "");
            assertArrayEquals(new String[]{"GET ", ""}, told("fetch:1"));
            device.fetch("2", at + "/", "{\"a\":1}");
            assertArrayEquals(new String[]{"POST {\"a\":1}", ""}, told("fetch:2"));
            device.fetch("3", at + "/missing", "");
            assertArrayEquals(new String[]{"GET ", "The server said 404."}, told("fetch:3"));
            device.fetch("4", "file:///etc/hosts", "");
            assertArrayEquals(new String[]{"", "Only http:// and https:// addresses can be fetched."}, told("fetch:4"));
        } finally {
            // Stopping with no delay frees the port even when an assertion above has failed.
            server.stop(0);
        }
    }

    @Test
    public void notifyPostsANotificationOrAToastWhenRefused() {
        // With notification permission granted, the title is expected in the posted notification's
        // android.title extra.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        device.notify("Title", "Words");
        NotificationManager notes = activity.getSystemService(NotificationManager.class);
        assertEquals("Title", shadowOf(notes).getAllNotifications().get(0).extras.getString("android.title"));

        // Once the permission is denied, notify asks for it again. Answering with a denial must
        // post nothing new and instead show the title and text as a toast joined by a colon.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        device.notify("Other", "Words");
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(1, shadowOf(notes).size());
        assertEquals("Other: Words", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logWritesToTheAppsLog() {
        // The line is expected as the first entry under the app's log tag.
        device.log("a line");
        assertEquals("a line", ShadowLog.getLogsForTag("Visualised").get(0).msg);
    }

    @Test
    public void listenAnswersTheBestMatchOrWhyNot() throws Exception {
        // An empty model argument is expected to default to free-form recognition.
        device.listen("");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // The results extra lists alternatives best first, so only the first, "turn left", is
        // expected as the answer.
        ArrayList<String> heard = new ArrayList<>(java.util.List.of("turn left", "turn loft"));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertArrayEquals(new String[]{"turn left", ""}, told("listen"));

        device.listen("web_search");
        // A cancelled result with no data must answer an empty value and an error text.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{"", "Nothing was heard."}, told("listen"));
    }

    @Test
    public void openViewsOnlyWebAndPhoneAddresses() {
        // A file: address must start no activity, while a tel: address is expected to open as
        // ACTION_VIEW with the same URI.
        device.open("file:///sdcard/secret");
        assertNull(shadowOf(activity).getNextStartedActivity());
        device.open("tel:+3161234");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("tel:+3161234"), opened.getData());
    }

    @Test
    public void saveFileWritesToDownloads() throws Exception {
        // The shadow resolver hands back this stream for row 1 under the Downloads collection, the
        // row the insert is expected to create, so the written bytes can be read back.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), () -> written);
        // The slash in "a/b.csv" is expected to be replaced, giving "a_b.csv". The MIME type from
        // the data URL and its decoded Base64 payload are stored under the app's Downloads
        // subfolder.
        assertEquals("a_b.csv", device.saveFile("a/b.csv", "data:text/csv;base64,"
                + Base64.getEncoder().encodeToString("x,y".getBytes(StandardCharsets.UTF_8))));
        var values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("text/csv", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/Visualised", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("x,y", written.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void shareOffersTheText() {
        // The share is expected to go through a chooser, with the send intent nested in it as
        // EXTRA_INTENT.
        device.share("some words", "A subject");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("some words", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNewPageResetsAndClosingLetsTheVoiceGo() {
        // Starting a page load is expected to undo what the last page switched on, turning the
        // torch off and handing brightness back to the system.
        CameraManager cameras = backCamera();
        device.torch(true);
        device.brightness(30);
        shadowOf(web).getWebViewClient().onPageStarted(web, "file:///android_asset/index.html", null);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the activity must shut down the TextToSpeech engine.
        controller.destroy();
        assertTrue(shadowOf(voice).isShutdown());
    }

    @Test
    public void locationPromptAnswersWhatWasAllowed() {
        // One-element arrays let the lambda store a result the test can read. Answering two grants
        // must call back with allow true for the same origin that asked.
        boolean[] answer = new boolean[1];
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.b",
                (origin, allow, retain) -> answer[0] = allow && origin.equals("https://a.b"));
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(answer[0]);
    }

    @Test
    public void filePickerHandsBackThePickedFile() {
        // createIntent supplies the picker intent, which the app is expected to start for a
        // result. The OK result is turned into a Uri array by Phone.Picker's parseResult and
        // passed to the callback.
        Uri[][] picked = new Uri[1][];
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> picked[0] = files, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        });
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri file = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }
}
