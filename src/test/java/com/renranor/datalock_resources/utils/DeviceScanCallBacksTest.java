package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanCallBacksTest {

    @Test
    public void eachResultIsBroadcastWithWhatDeviceScanResultReadsAndKeptOncePerAddress() {
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        ScanResult result = new ScanResult(device, null, -50, 0);
        DeviceScanCallBacks callback = new DeviceScanCallBacks(service);

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        Intent intent = sent.get(0);
        assertEquals("com.renranor.datalock_bt.DEVICE_SCAN_RESULT", intent.getAction());
        assertEquals("11:22:33:44:55:66", intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS"));
        assertEquals(device, intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE"));
        assertEquals(1, service.getScannedDeviceList().size());
    }
}
