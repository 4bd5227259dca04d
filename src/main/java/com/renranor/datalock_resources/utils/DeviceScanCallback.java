package com.renranor.datalock_resources.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.nio.charset.StandardCharsets;

/**
 * Scan callback for the pre-API 21 scanner (startLeScan). Each result is handled as in
 * DeviceScanCallBacks: broadcast as DEVICE_SCAN_RESULT and added once per address to the service's
 * scanned device list.
 */
public class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Advertising data types for the complete and the shortened local name.
     */
    private static final int AD_TYPE_SHORT_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_NAME = 0x09;

    private final BluetoothScanQueueService service;

    public DeviceScanCallback(BluetoothScanQueueService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        DeviceScanCallBacks.onDeviceFound(service, device, getAdvertisedName(scanRecord));
    }

    /**
     * Reads the local name from the raw advertising data, a sequence of {length, type, data}
     * structures. The complete name wins over the shortened one; null when neither is present.
     */
    private static String getAdvertisedName(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String shortName = null;
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length marks the end; a structure running past the array is malformed.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == AD_TYPE_COMPLETE_NAME || type == AD_TYPE_SHORT_NAME) {
                String name = new String(scanRecord, index + 2, length - 1, StandardCharsets.UTF_8);
                if (type == AD_TYPE_COMPLETE_NAME) {
                    return name;
                }
                shortName = name;
            }
            index += length + 1;
        }
        return shortName;
    }
}
