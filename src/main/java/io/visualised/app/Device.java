package io.visualised.app;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts of the phone that only the app can move, offered to the page: brightness, the
 * torch, vibration, voice, sensors, contacts, messages, files, notifications and web requests.
 *
 * <p>This is the front desk: it answers what it can by itself, and forwards the rest to where
 * it belongs.</p>
 */
final class Device {

    private static final String NOTIFICATION_CHANNEL = "apps";

    private final MainActivity activity;

    /** Text to speech. Its engine takes a moment to start, so text asked for early waits
     *  until it is ready. */
    private TextToSpeech voice;
    private boolean voiceReady;
    private String waitingToSay;

    /** Text messages. */
    private final Texts texts;

    public Device(MainActivity activity) {
        this.activity = activity;
        this.texts = new Texts(activity);
        SshDrives.listener = activity::tell;
    }

    /** Move the brightness, in percent, or -1 to go back to whatever the phone decides. */
    @JavascriptInterface
    public void brightness(final int percent) {
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.screenBrightness = percent < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    : Math.max(0.01f, Math.min(100, percent) / 100f);
            activity.getWindow().setAttributes(attrs);
        });
    }

    /** Keep the screen on while something is running. That belongs to the window, so it is
     *  done there. */
    @JavascriptInterface
    public void keepAwake(final boolean on) {
        activity.runOnUiThread(() -> {
            if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** Let the app keep running in the background, or stop that. */
    @JavascriptInterface
    public void background(final boolean on) {
        activity.runOnUiThread(() -> activity.runInBackground(on));
    }

    /** Vibrate for this many milliseconds. */
    @JavascriptInterface
    public void vibrate(int milliseconds) {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        milliseconds = Math.max(1, Math.min(milliseconds, 5000));
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /** Switch the torch of the first back camera that has one on or off. */
    @JavascriptInterface
    public void torch(boolean on) {
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        if (cameras == null) return;
        try {
            for (String cameraId : cameras.getCameraIdList()) {
                CameraCharacteristics facts = cameras.getCameraCharacteristics(cameraId);
                Integer facing = facts.get(CameraCharacteristics.LENS_FACING);
                if (Boolean.TRUE.equals(facts.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                        && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameras.setTorchMode(cameraId, on);
                    torchOn = on;
                    return;
                }
            }
        } catch (CameraAccessException | RuntimeException ignored) {
            // No torch after all: then it does nothing, and says nothing.
        }
    }

    /** Whether this app last switched the torch on, so that a reset can switch it off. */
    private boolean torchOn;

    /** Blink to a pattern: a list of milliseconds, alternating on and off, starting on. It runs
     *  on a thread of its own and replaces any pattern still running. */
    @JavascriptInterface
    public void flash(final String pattern) {
        if (signalling != null) signalling.interrupt();

        java.util.List<Long> gaps = new java.util.ArrayList<>();
        for (String part : (pattern == null ? "" : pattern).split(",")) {
            try {
                // Each step is kept between nothing and a minute.
                gaps.add(Math.max(0L, Math.min(Long.parseLong(part.trim()), 60000L)));
            } catch (NumberFormatException ignored) {
            }
        }
        if (gaps.isEmpty()) return;

        final Thread previous = signalling;
        signalling = new Thread(() -> {
            try {
                if (previous != null) previous.join(500);
                long next = android.os.SystemClock.uptimeMillis();
                for (int i = 0; i < gaps.size(); i++) {
                    torch(i % 2 == 0);
                    next += gaps.get(i);
                    // Measured from when it started rather than waited out each time, so the
                    // pattern does not drift.
                    long wait = next - android.os.SystemClock.uptimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                }
            } catch (InterruptedException stopped) {
                // A newer pattern took over; only a finished pattern is reported.
                return;
            } finally {
                torch(false);
            }
            activity.tell("flash", "", "");
        }, "visualised-flash");
        signalling.start();
    }

    /** The running signal, so that a new one can take its place. */
    private volatile Thread signalling;

    /** The latest barometer reading. */
    private volatile float pressureNow;
    private SensorEventListener pressureListener;

    /** The air pressure of now, in hectopascals, or nothing where the phone has no barometer.
     *  The first call starts listening, so it answers nothing until a reading has arrived. */
    @JavascriptInterface
    public String pressure() {
        if (pressureListener == null) {
            SensorManager sensors = activity.getSystemService(SensorManager.class);
            Sensor barometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometer == null) return "";
            sensors.registerListener(pressureListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    pressureNow = event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            }, barometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return pressureNow > 0 ? String.valueOf(Math.round(pressureNow * 100) / 100.0) : "";
    }

    /** Say it aloud. */
    @JavascriptInterface
    public void speak(final String text) {
        activity.runOnUiThread(() -> speakNow(text));
    }

    private void speakNow(String text) {
        if (voice == null) {
            // The engine starts asynchronously; the text waits until it is ready.
            voice = new TextToSpeech(activity, status -> {
                voiceReady = status == TextToSpeech.SUCCESS;
                if (voiceReady && waitingToSay != null) {
                    voice.speak(waitingToSay, TextToSpeech.QUEUE_ADD, null, "say");
                }
                waitingToSay = null;
            });
            waitingToSay = text;
        } else if (voiceReady) {
            voice.speak(text == null ? "" : text, TextToSpeech.QUEUE_ADD, null, "say");
        } else {
            waitingToSay = text;
        }
    }

    /** Warm the voice up before anyone has asked it to speak, so that the first words will
     *  not have to wait for the engine to start. */
    public void warmVoice() {
        if (voice == null) {
            voice = new TextToSpeech(activity, status -> {
                voiceReady = status == TextToSpeech.SUCCESS;
                if (voiceReady && waitingToSay != null) {
                    voice.speak(waitingToSay, TextToSpeech.QUEUE_ADD, null, "say");
                }
                waitingToSay = null;
            });
        }
    }

    /** Show a line of words to the person as a short toast. */
    @JavascriptInterface
    public void toast(final String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity,
                text == null ? "" : text, Toast.LENGTH_SHORT).show());
    }

    /** What the page may know about the app and the phone, as JSON. */
    @JavascriptInterface
    public String info() {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android-app");
            info.put("app", true);
            info.put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            info.put("android", Build.VERSION.RELEASE);
            info.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            BatteryManager battery = activity.getSystemService(BatteryManager.class);
            if (battery != null) {
                info.put("battery", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
                info.put("charging", battery.isCharging());
            }
            ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
            info.put("online", network != null && network.getActiveNetwork() != null);
        } catch (JSONException | PackageManager.NameNotFoundException | RuntimeException ignored) {
            // Whatever was gathered so far is still answered.
        }
        return info.toString();
    }

    /** Read a QR code from a camera frame: its luminance plane, base64, of this size. */
    @JavascriptInterface
    public String readCode(String frame, int width, int height) {
        try {
            byte[] pixels = Base64.decode(frame == null ? "" : frame, Base64.DEFAULT);
            if (width >= 21 && height >= 21 && pixels.length >= width * height) {
                PlanarYUVLuminanceSource source =
                        new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false);
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            }
        } catch (ReaderException | RuntimeException ignored) {
            // No code in this frame.
        }
        return "";
    }

// ── Bluetooth: what answers next to the phone ─────────────────────────────────

    /** Which Bluetooth devices the phone is paired with, as JSON. On Android 12 and up this
     *  needs a permission first; without it the answer is an empty list. */
    @JavascriptInterface
    public void bluetoothDevices() {
        activity.runOnUiThread(() -> {
            String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[0];
            activity.withPermission(needed, granted -> activity.tell("bluetooth",
                    granted ? Places.paired(activity) : "[]",
                    granted ? "" : "Seeing Bluetooth devices wasn't allowed."));
        });
    }

    /** The Bluetooth log kept by {@link Places}. */
    @JavascriptInterface
    public String bluetoothLog() {
        return Places.log(activity);
    }

    /** Name a device to watch, or stop naming it. */
    @JavascriptInterface
    public void bluetoothWatch(final String address, final boolean on) {
        activity.runOnUiThread(() -> activity.watchBluetooth(address, on));
    }

// ── SSH drives ────────────────────────────────────────────────────────────────

    @JavascriptInterface
    public void sshMount(final String address) {
        SshDrives.mount(activity, address);
    }

    @JavascriptInterface
    public void sshUnmount(final String address) {
        SshDrives.unmount(activity, address);
    }

    @JavascriptInterface
    public void sshTest(final String address) {
        SshDrives.test(activity, address);
    }

    @JavascriptInterface
    public String sshStatus(final String address) {
        return SshDrives.status(activity, address);
    }

// ── Web requests ──────────────────────────────────────────────────────────────

    /**
     * Make a web request on a thread of its own and say what came back.
     *
     * <p>Only http and https addresses are fetched. A body makes it a POST.</p>
     */
    @JavascriptInterface
    public void fetch(final String id, final String address, final String body) {
        new Thread(() -> fetchUrl(address, body, id)).start();
    }

    private void fetchUrl(String address, String body, String id) {
        String text = "";
        String error = "";
        HttpURLConnection connection = null;
        try {
            if (address == null || !address.matches("(?i)https?://.+")) {
                throw new java.io.IOException("Only http:// and https:// addresses can be fetched.");
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "Visualised");
            if (body != null && !body.isEmpty()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                String trimmed = body.trim();
                connection.setRequestProperty("Content-Type",
                        trimmed.startsWith("{") || trimmed.startsWith("[")
                                ? "application/json" : "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // Even an error answer has words in it worth hearing ("Not Found"), so read
            // the error stream too - carefully, because it can be missing.
            try (InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                if (stream != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = stream.read(chunk)) > 0) {
                        // Answers are capped at 2 MB.
                        if (bytes.size() + n > 2 * 1024 * 1024) {
                            throw new java.io.IOException("The answer was over 2 MB.");
                        }
                        bytes.write(chunk, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
            }
            if (status >= 400) error = "The server said " + status + ".";
        } catch (java.io.IOException | RuntimeException caught) {
            error = caught.getMessage() == null ? "It couldn't be reached." : caught.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
        }
        activity.tell("fetch:" + id, text, error);
    }

// ── Notifications ─────────────────────────────────────────────────────────────

    /** Put up a notification, or a long toast where notifications weren't allowed. */
    @JavascriptInterface
    public void notify(final String title, final String text) {
        activity.runOnUiThread(() -> activity.withPermission(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{android.Manifest.permission.POST_NOTIFICATIONS}
                        : new String[0],
                granted -> {
                    if (granted) {
                        post(title, text);
                    } else {
                        Toast.makeText(activity,
                                (title == null ? "" : title + ": ")
                                        + (text == null ? "" : text),
                                Toast.LENGTH_LONG).show();
                    }
                }));
    }

    private int nextNote = 1;

    private void post(String title, String text) {
        android.app.NotificationManager notifications =
                activity.getSystemService(android.app.NotificationManager.class);
        if (notifications == null) return;
        if (notifications.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            notifications.createNotificationChannel(new android.app.NotificationChannel(
                    NOTIFICATION_CHANNEL, "From your apps", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        android.app.PendingIntent tap = android.app.PendingIntent.getActivity(activity, 0, intent,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification note = new android.app.Notification.Builder(activity, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title == null ? "" : title)
                .setContentText(text == null ? "" : text)
                .setStyle(new android.app.Notification.BigTextStyle().bigText(text == null ? "" : text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        notifications.notify(nextNote++, note);
    }

// ── Messages ──────────────────────────────────────────────────────────────────

    /** Watch the phone's incoming messages, or stop. Only for an app exported on its own. */
    @JavascriptInterface
    public void messagesWatch(boolean on) {
        if (!on) {
            Inbox.messages = false;
            return;
        }
        if (!activity.isOwnApp()) {
            activity.tell("messages", "", "Messages can only be read by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> {
            Inbox.messages = true;
            // Hand over what arrived before anyone was listening.
            Inbox.flush(activity, "messages");
            // Chat (RCS) messages are only seen through notification access. Say so, and open
            // the settings for it once, never again after that.
            String listening = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
            if (listening == null || !listening.contains(activity.getPackageName() + "/")) {
                activity.tell("messages", "",
                        "To hear messages that come by chat (RCS), turn on notification access for this app.");
                android.content.SharedPreferences memory =
                        activity.getSharedPreferences("visualised", android.content.Context.MODE_PRIVATE);
                if (!memory.getBoolean("asked_listen", false)) {
                    memory.edit().putBoolean("asked_listen", true).apply();
                    try {
                        activity.startActivity(new android.content.Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    } catch (RuntimeException ignored) {
                        // No settings screen to open: the answer above says what to do by hand.
                    }
                }
            }
        });
    }

    /** Pass a line to the app's log. */
    @JavascriptInterface
    public void log(String text) {
        activity.log(text == null ? "" : text);
    }

    /** Listen for speech, with what to listen for handed on to the activity. */
    @JavascriptInterface
    public void listen(String grammar) {
        activity.runOnUiThread(() -> activity.listen(grammar));
    }

// ── Contacts: the phone's own address book ────────────────────────────────────

    /** The number saved for a name, preferring one that matches the given number. Only for
     *  an app exported on its own, and only with the permission to read contacts. */
    @JavascriptInterface
    public void lookupNumber(final String token, final String name, final String preferred) {
        final String channel = "number:" + token;
        if (!activity.isOwnApp()) {
            activity.tell(channel, "", "Numbers can only be looked up by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{android.Manifest.permission.READ_CONTACTS},
                granted -> {
                    if (!granted) activity.tell(channel, "", "Looking up numbers wasn't allowed.");
                    else new Thread(() -> lookupNumberInContacts(name, preferred, channel)).start();
                }));
    }

    private void lookupNumberInContacts(String name, String preferred, String channel) {
        String wanted = preferred == null ? "" : preferred.replaceAll("[^0-9]", "");
        // A person can be saved under several numbers: one matching the wanted number comes
        // first, then the default one, then a mobile, then any.
        String matching = null, primary = null, mobile = null, any = null;
        String[] fields = new String[]{
                android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                android.provider.ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                android.provider.ContactsContract.CommonDataKinds.Phone.TYPE};
        try (Cursor found = activity.getContentResolver().query(
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, fields,
                android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?",
                new String[]{name}, null)) {
            while (found != null && found.moveToNext()) {
                String number = found.getString(0);
                if (number == null) continue;
                String digits = number.replaceAll("[^0-9]", "");
                // The wanted number may not be empty: every number ends with the empty suffix.
                boolean wantedHere = !wanted.isEmpty() && digits.length() >= 6
                        && (wanted.endsWith(digits.substring(Math.max(0, digits.length() - 10)))
                        || digits.endsWith(wanted.substring(Math.max(0, wanted.length() - 10))));
                if (wantedHere) matching = number;
                if (primary == null && found.getInt(1) != 0) primary = number;
                if (mobile == null
                        && found.getInt(2) == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    mobile = number;
                if (any == null) any = number;
            }
        } catch (RuntimeException problem) {
            activity.tell(channel, "", "The number couldn't be looked up: " + problem.getMessage());
            return;
        }
        String chosen = matching != null ? matching
                : primary != null ? primary : mobile != null ? mobile : any;
        // Only the digits and the plus are the number; spaces and brackets are formatting.
        String digits = chosen == null ? "" : chosen.replaceAll("[^0-9+]", "");
        activity.tell(channel, digits,
                chosen == null ? ("No number for " + name + " on this phone.") : "");
    }

    /** The names saved for a JSON list of numbers, as a JSON object from number to name, with
     *  an empty name where there is none. At most 100 numbers are looked up. Only for an app
     *  exported on its own, and only with the permission to read contacts. */
    @JavascriptInterface
    public void lookupNames(String token, String numbers) {
        final String channel = "names:" + token;
        if (!activity.isOwnApp()) {
            activity.tell(channel, "", "Names can only be looked up by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{android.Manifest.permission.READ_CONTACTS},
                granted -> {
                    if (!granted) activity.tell(channel, "", "Looking up names wasn't allowed.");
                    else new Thread(() -> lookupNamesNow(numbers, channel)).start();
                }));
    }

    private void lookupNamesNow(String numbers, String channel) {
        org.json.JSONObject names = new org.json.JSONObject();
        try {
            org.json.JSONArray asked = new org.json.JSONArray(numbers);
            for (int i = 0; i < asked.length() && i < 100; i++) {
                String number = asked.optString(i);
                // Numbers with fewer than six digits are not looked up.
                String name = "";
                if (number.replaceAll("[^0-9]", "").length() >= 6) {
                    android.net.Uri lookup = android.net.Uri.withAppendedPath(
                            android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            android.net.Uri.encode(number));
                    try (Cursor found = activity.getContentResolver().query(
                            lookup, new String[]{android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME},
                            null, null, null)) {
                        if (found != null && found.moveToFirst() && found.getString(0) != null) {
                            name = found.getString(0);
                        }
                    }
                }
                names.put(number, name);
            }
            activity.tell(channel, names.toString(), "");
        } catch (RuntimeException | org.json.JSONException problem) {
            activity.tell(channel, "", "Names couldn't be looked up: " + problem.getMessage());
        }
    }

    /**
     * Who is on this phone, as name and number and the label the number is filed under, each
     * number once. Only for an app exported on its own, and only with the permission to read
     * contacts.
     */
    @JavascriptInterface
    public void readContacts(final String token) {
        final String channel = "contacts:" + token;
        if (!activity.isOwnApp()) {
            activity.tell(channel, "", "The address book can only be read by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{android.Manifest.permission.READ_CONTACTS},
                granted -> {
                    if (!granted) activity.tell(channel, "", "Reading the address book wasn't allowed.");
                    else new Thread(() -> readPhoneContacts(channel)).start();
                }));
    }

    private void readPhoneContacts(String channel) {
        org.json.JSONArray entries = new org.json.JSONArray();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        String[] columns = {
                android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
                android.provider.ContactsContract.CommonDataKinds.Phone.LABEL,
        };
        try (Cursor found = activity.getContentResolver().query(
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns,
                null, null, android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (found != null && found.moveToNext()) {
                String name = found.getString(0);
                String number = found.getString(1);
                if (name == null || number == null) continue;
                // The same number filed twice is not said twice.
                String digits = number.replaceAll("[^0-9+]", "");
                if (digits.length() < 6 || !seen.add(digits)) continue;
                CharSequence label = android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        activity.getResources(), found.getInt(2), found.getString(3));
                entries.put(new org.json.JSONObject()
                        .put("name", name)
                        .put("number", digits)
                        .put("label", label == null ? "" : label.toString().toLowerCase(java.util.Locale.ROOT)));
            }
            activity.tell(channel, entries.toString(), "");
        } catch (RuntimeException | org.json.JSONException problem) {
            activity.tell(channel, "", "The address book couldn't be read: " + problem.getMessage());
        }
    }

    /** Save a name and number to the address book. With {@code note}, the contact saved under
     *  that name is renamed to {@code name} and given the number if it doesn't have it yet;
     *  without, a contact called {@code name} is given the number, or a new contact is made.
     *  Only for an app exported on its own, and only with the permissions for contacts. */
    @JavascriptInterface
    public void saveContact(final String token, final String name, final String number, final String note) {
        final String channel = "contact:" + token;
        if (!activity.isOwnApp()) {
            activity.tell(channel, "", "The address book can only be changed by an app exported on its own (vml apk).");
            return;
        }
        String savedName = name == null ? "" : name.trim();
        String existing = note == null ? "" : note.trim();
        String digits = number == null ? "" : number.replaceAll("[^0-9+]", "");
        if (savedName.isEmpty()) {
            activity.tell(channel, "", "A contact needs a name.");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                granted -> {
                    if (!granted) activity.tell(channel, "", "Changing the address book wasn't allowed.");
                    else new Thread(() -> saveContactNow(existing, savedName, channel, digits)).start();
                }));
    }

    private void saveContactNow(String existing, String name, String channel, String number) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            long contactId = -1L;
            try (Cursor found = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"},
                    "display_name = ?", new String[]{existing.isEmpty() ? name : existing}, null)) {
                if (found != null && found.moveToFirst()) contactId = found.getLong(0);
            }

            long rawId = -1L;
            if (contactId >= 0L) {
                int best = -1;
                try (Cursor raws = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{"_id", "account_type"}, "contact_id = ? AND deleted = 0",
                        new String[]{String.valueOf(contactId)}, null)) {
                    while (raws != null && raws.moveToNext()) {
                        String type = raws.getString(1) == null ? "" : raws.getString(1);
                        // The Google account is preferred, then the phone's own, then other
                        // accounts, and messenger copies last.
                        int rank;
                        if (type.equals("com.google")) {
                            rank = 3;
                        } else if (type.isEmpty() || type.startsWith("vnd.sec.contact") || type.contains("local")) {
                            rank = 2;
                        } else if (type.contains("whatsapp") || type.contains("telegram")
                                || type.contains("signal") || type.contains("viber")) {
                            rank = 0;
                        } else {
                            rank = 1;
                        }
                        if (rank > best) {
                            rawId = raws.getLong(0);
                            best = rank;
                        }
                    }
                }
            }
            if (!existing.isEmpty() && rawId < 0L) {
                activity.tell(channel, "", "Nobody called " + existing + " on this phone.");
                return;
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            if (rawId < 0L) {
                if (number.replaceAll("\\D", "").length() < 6) {
                    activity.tell(channel, "", "A new contact needs a number.");
                    return;
                }
                // A new contact goes into the Google account where there is one.
                Uri rawContacts = ContactsContract.RawContacts.CONTENT_URI;
                String accountName = null;
                String accountType = null;
                try (Cursor google = resolver.query(rawContacts, new String[]{"account_name"},
                        "account_type = ? AND deleted = 0", new String[]{"com.google"}, null)) {
                    if (google != null && google.moveToFirst() && google.getString(0) != null) {
                        accountName = google.getString(0);
                        accountType = "com.google";
                    }
                }
                operations.add(ContentProviderOperation.newInsert(rawContacts)
                        .withValue("account_type", accountType)
                        .withValue("account_name", accountName).build());
                Uri data = ContactsContract.Data.CONTENT_URI;
                operations.add(ContentProviderOperation.newInsert(data)
                        .withValueBackReference("raw_contact_id", 0)
                        .withValue("mimetype", "vnd.android.cursor.item/name")
                        .withValue("data1", name).build());
                operations.add(ContentProviderOperation.newInsert(data)
                        .withValueBackReference("raw_contact_id", 0)
                        .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                        .withValue("data1", number)
                        .withValue("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
            } else {
                String rawIdText = String.valueOf(rawId);
                if (!existing.isEmpty() && !existing.equals(name)) {
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection("raw_contact_id = ? AND mimetype = ?",
                                    new String[]{rawIdText, "vnd.android.cursor.item/name"})
                            .withValue("data1", name).withValue("data2", null).withValue("data5", null)
                            .withValue("data3", null).withValue("data4", null).withValue("data6", null)
                            .build());
                }
                // The number is added only if the contact doesn't have it yet, compared by
                // its last ten digits.
                String digits = number.replaceAll("\\D", "");
                String tail = digits.substring(Math.max(0, digits.length() - 10));
                boolean known = false;
                if (!tail.isEmpty()) {
                    try (Cursor phones = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                            "raw_contact_id = ? AND mimetype = ?",
                            new String[]{rawIdText, "vnd.android.cursor.item/phone_v2"}, null)) {
                        while (phones != null && phones.moveToNext()) {
                            String saved = phones.getString(0) == null
                                    ? "" : phones.getString(0).replaceAll("\\D", "");
                            if (saved.endsWith(tail) || (saved.length() >= 6
                                    && tail.endsWith(saved.substring(Math.max(0, saved.length() - 10))))) {
                                known = true;
                            }
                        }
                    }
                }
                if (tail.length() >= 6 && !known) {
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue("raw_contact_id", rawId)
                            .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                            .withValue("data1", number)
                            .withValue("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
                }
            }
            if (!operations.isEmpty()) {
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            }
            activity.tell(channel, name, "");
        } catch (Exception problem) {
            activity.tell(channel, "", "The address book couldn't be changed: " + problem.getMessage());
        }
    }

// ── Pushes, links, files and sharing ──────────────────────────────────────────

    private void watchPush(final String key) {
        Push.watch(activity, key);
    }

    /** Open an address in whatever app on the phone handles it. */
    @JavascriptInterface
    public void open(String address) {
        Uri uri = Uri.parse(address == null ? "" : address);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // Only web, phone, message, mail and map addresses; never a file.
        if (!java.util.Arrays.asList("http", "https", "tel", "sms", "smsto", "mailto", "geo")
                .contains(scheme)) return;
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "Nothing on this phone opens that.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Watch for pushes under this key. A non-empty key is only for an app exported on its
     *  own. */
    @JavascriptInterface
    public void pushWatch(final String key) {
        if (key != null && !key.isEmpty() && !activity.isOwnApp()) {
            activity.tell("push", "", "Pushes can only reach an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> watchPush(key));
    }

    /** Save text, or a base64 data address, as a file in Downloads/Visualised, and answer its
     *  name, or nothing where it couldn't be saved. */
    @JavascriptInterface
    public String saveFile(String name, String content) {
        String fileName = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (fileName.isEmpty()) fileName = "file.txt";
        String type = URLConnection.guessContentTypeFromName(fileName);
        if (content == null) content = "";
        int comma = content.indexOf(',');
        try {
            byte[] bytes;
            if (content.startsWith("data:") && comma > 0 && content.substring(0, comma).endsWith(";base64")) {
                bytes = Base64.decode(content.substring(comma + 1), Base64.DEFAULT);
                // The media type sits between "data:" and ";base64".
                int typeEnd = comma - 7;
                if (!content.substring(5, typeEnd).isEmpty()) type = content.substring(5, typeEnd);
            } else {
                bytes = content.getBytes(StandardCharsets.UTF_8);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, type == null ? "application/octet-stream" : type);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Visualised");
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return "";
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                if (out == null) return "";
                out.write(bytes);
            }
        } catch (IOException | RuntimeException problem) {
            return "";
        }
        final String saved = fileName;
        activity.runOnUiThread(() -> Toast.makeText(activity,
                saved + " is in Downloads, in Visualised.", Toast.LENGTH_LONG).show());
        return fileName;
    }

// ── Texts ─────────────────────────────────────────────────────────────────────

    /** Send a text message; {@link Texts} does the sending. */
    @JavascriptInterface
    public void smsSend(final String number, final String body, final String id) {
        texts.send(number, body, id);
    }

    @JavascriptInterface
    public void smsWatch(final boolean on) {
        texts.watch(on);
    }

    /** Hand text to another app through the phone's own share picker. */
    @JavascriptInterface
    public void share(String text, String subject) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (subject != null && !subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.runOnUiThread(() -> activity.startActivity(
                Intent.createChooser(send, subject == null || subject.isEmpty() ? null : subject)));
    }

// ── Lifecycle ─────────────────────────────────────────────────────────────────

    /** Stop everything the page started, and put the screen brightness back. */
    public void reset() {
        texts.stop();
        Inbox.messages = false;
        Push.stop();
        if (pressureListener != null) {
            SensorManager sensors = activity.getSystemService(SensorManager.class);
            if (sensors != null) sensors.unregisterListener(pressureListener);
            pressureListener = null;
            pressureNow = 0f;
        }
        Thread running = signalling;
        if (running != null) running.interrupt();
        if (torchOn) torch(false);
        if (voice != null) voice.stop();
        brightness(-1);
    }

    /** Reset, and let go of the speech engine. */
    public void close() {
        reset();
        if (voice != null) {
            voice.shutdown();
            voice = null;
        }
    }

}
