package io.visualised.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth devices next to the phone: the paired ones, and a log of the watched ones coming
 * and going, kept in the app's memory.
 */
public final class Places extends BroadcastReceiver {

    /** The addresses watched, as {@link MainActivity#watchBluetooth} keeps them. */
    static final String WATCHED = "bluetooth_watched";
    private static final String LOG = "bluetooth_log";
    private static final int KEPT = 100;

    /** The phone's paired devices as a JSON array of name and address. */
    static String paired(Context context) {
        JSONArray devices = new JSONArray();
        BluetoothManager bluetooth = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
        if (adapter == null) return devices.toString();
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.put(new JSONObject().put("name", device.getName()).put("address", device.getAddress()));
            }
        } catch (JSONException ignored) {
            // Names and addresses are plain strings.
        }
        return devices.toString();
    }

    /** The log, oldest first, as a JSON array. */
    static String log(Context context) {
        return MainActivity.memory(context).getString(LOG, "[]");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        SharedPreferences memory = MainActivity.memory(context);
        if (device == null || !memory.getStringSet(WATCHED, new HashSet<>()).contains(device.getAddress())) return;
        try {
            JSONArray log = new JSONArray(log(context));
            log.put(new JSONObject()
                    .put("address", device.getAddress())
                    .put("name", device.getName())
                    .put("came", BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
                    .put("time", System.currentTimeMillis()));
            while (log.length() > KEPT) log.remove(0);
            memory.edit().putString(LOG, log.toString()).apply();
        } catch (JSONException ignored) {
            // The log is only ever written here, as JSON.
        }
    }
}
