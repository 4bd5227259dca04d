package com.renranor.datalock_resources.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.util.List;

/**
 * Scan callback for API 21 and later. Each result is broadcast as DEVICE_SCAN_RESULT (address,
 * device and advertised name) and added once per address to the service's scanned device list.
 * The service creates one instance and reuses it, because stopScan must get the same object.
 */
public class DeviceScanCallBacks extends ScanCallback {

    private static final String TAG = "DeviceScanCallBacks";

    static final String ACTION_DEVICE_SCAN_RESULT = "com.renranor.datalock_bt.DEVICE_SCAN_RESULT";
    static final String EXTRA_ADDRESS = "com.renranor.datalock_bt.EXTRA_ADDRESS";
    static final String EXTRA_DEVICE = "com.renranor.datalock_bt.EXTRA_DEVICE";
    static final String EXTRA_NAME = "com.renranor.datalock_bt.EXTRA_NAME";

    private final BluetoothScanQueueService service;

    public DeviceScanCallBacks(BluetoothScanQueueService service) {
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST || result == null) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        onDeviceFound(service, result.getDevice(), record != null ? record.getDeviceName() : null);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        AppLog.e(TAG, "onScanFailed: " + errorCode);
        // Error 1 (already started) means this callback is still scanning. For any other error no
        // scan is running, so let the next start request try again.
        if (errorCode != SCAN_FAILED_ALREADY_STARTED && service != null) {
            service.isScanning = false;
        }
    }

    /**
     * Shared by both callback classes. advertisedName may be null, in which case the name the
     * system knows for the device is used.
     */
    static void onDeviceFound(BluetoothScanQueueService service, BluetoothDevice device, String advertisedName) {
        if (service == null || device == null || device.getAddress() == null) {
            return;
        }
        String address = device.getAddress();
        String name = advertisedName;
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                // Without BLUETOOTH_CONNECT (API 31+) the system name cannot be read.
                name = null;
            }
        }

        Intent intent = new Intent(ACTION_DEVICE_SCAN_RESULT);
        intent.setPackage(service.getPackageName());
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_NAME, name);
        service.sendBroadcast(intent);

        addScannedDevice(service, device, address, name);
    }

    /**
     * addScannedDevice itself does not check for duplicates, so the address is looked up first.
     */
    private static synchronized void addScannedDevice(BluetoothScanQueueService service, BluetoothDevice device, String address, String name) {
        List<DeviceData> scanned = service.getScannedDeviceList();
        if (scanned != null) {
            for (DeviceData data : scanned) {
                if (data != null && address.equalsIgnoreCase(data.getDeviceAddress())) {
                    return;
                }
            }
        }
        DeviceData data = new DeviceData();
        try {
            data.setDevice(device);
        } catch (SecurityException e) {
            // setDevice stores the device first and then reads its name, which needs
            // BLUETOOTH_CONNECT on API 31+.
            data.setDeviceAddress(address);
        }
        if (name != null) {
            data.setDeviceName(name);
        }
        service.addScannedDevice(data);
    }
}
