/*
 * Callback that hands an implementer a thread-safe list of DeviceData.
 */
package com.renranor.datalock_resources.listeners;

import com.renranor.datalock_resources.models.DeviceData;

import java.util.concurrent.CopyOnWriteArrayList;

public interface OnDeviceDataListener {
    void onDeviceData(CopyOnWriteArrayList<DeviceData> deviceDataArrayList);
}
