/*
 * Checks Bluetooth reporting with connect permission granted, one paired device and one known but
 * unpaired device. The paired list is answered on the bluetooth channel, and connection changes
 * are logged only for watched devices.
 */
package io.visualised.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class PlacesTest extends Phone {

    private BluetoothDevice speaker;
    private BluetoothDevice other;

    @Before
    public void pairASpeaker() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
        other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(Set.of(speaker));
    }

    @Test
    public void bluetoothDevicesAnswersThePairedOnes() throws Exception {
        device.bluetoothDevices();
        JSONArray paired = new JSONArray(told("bluetooth")[0]);
        assertEquals(1, paired.length());
        assertEquals("Speaker", paired.getJSONObject(0).getString("name"));
        assertEquals("00:11:22:33:44:55", paired.getJSONObject(0).getString("address"));
    }

    @Test
    public void onlyWatchedDevicesComingAndGoingAreLogged() throws Exception {
        // Of the five broadcasts, only the two for speaker while it is watched are expected in the
        // log, oldest first. came is true on connect and false on disconnect, and the entry
        // carries the name given in setup.
        device.bluetoothWatch(speaker.getAddress(), true);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, speaker);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, speaker);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, other);
        device.bluetoothWatch(speaker.getAddress(), false);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, speaker);
        JSONArray log = new JSONArray(device.bluetoothLog());
        assertEquals(2, log.length());
        assertTrue(log.getJSONObject(0).getBoolean("came"));
        assertFalse(log.getJSONObject(1).getBoolean("came"));
        assertEquals("Speaker", log.getJSONObject(1).getString("name"));
    }

    /**
     * Idles the main looper so the registered receiver handles the broadcast before the next step.
     */
    private void send(String action, BluetoothDevice which) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, which));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
