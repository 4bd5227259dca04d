package com.renranor.datalock_resources.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BroadcastConstants;
import com.renranor.datalock_resources.utils.DeviceScanCallBacks;
import com.renranor.datalock_resources.utils.DeviceScanCallback;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.google.android.gms.common.util.Hex;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScanQueueService extends Service {

    private static String TAG = "BluetoothScanService";
    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();
    public Map<String, Boolean> notificationStates = new HashMap<>();
    /**
     * The value is the address itself; the entry serves only as a presence marker.
     */
    public Map<String, String> isDeviceConnecting =
            new HashMap<>();
    public BluetoothAdapter mBluetoothAdapter;
    public Runnable scanRunnable;
    public DeviceScanCallback mScanCallback = null;
    public DeviceScanCallBacks mScanCallBacks = null;
    boolean value;
    public BluetoothGattCallback mGattCallback;
    public boolean isScanning = false;
    public android.os.Handler scanHandler = null;
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<>();
    public Map<String, String> isDisconnectFromTimer =
            new HashMap<>();
    public Map<String, String> commandQueue = new HashMap<>();
    List<ScanFilter> filters = null;
    ScanSettings scanSettings = null;
    BluetoothManager bluetoothManager;
    /**
     * Copy-on-write lists let a loop run over a snapshot while other code adds entries.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // The handler and the GATT callback are created only on the first bind. Later binds reuse
        // them until onDestroy sets scanHandler back to null.
        if (scanHandler == null) {
            scanHandler = new Handler(getApplication().getMainLooper());
            enableBleGattCallBack(true);
        }

        return mBluetoothQueueServiceLocalBinder;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        scanHandler.removeCallbacks(scanRunnable);
        scanHandler = null;
        // Each pass takes a fresh iterator to read the first key, so removing that entry never
        // disturbs an iterator still in use.
        while (mBluetoothGattMap.keySet().iterator().hasNext()) {
            BluetoothGatt mBluetoothGatt = mBluetoothGattMap.get(mBluetoothGattMap.keySet().iterator().next());
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGattMap.remove(mBluetoothGattMap.keySet().iterator().next());
            }
        }
        enableBleGattCallBack(false);
        mBluetoothGattMap.clear();
        super.onDestroy();

    }

    /**
     * Returns true only on the call that obtains the adapter. False means the adapter was already
     * set, not that anything failed.
     */
    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            return true;
        }
        return false;
    }

    /**
     * A true startDecision starts a scan on a new thread, and only when isScanning is false. A
     * false startDecision stops scanning on the calling thread. The result is the shared value
     * field, which nothing here resets to false. After any earlier call it is already true, and on
     * a first start it may still be false when read, because the worker thread sets it later.
     */
    public boolean scanForDevices(final boolean startDecision, final boolean isFilterEnable) {
        AppLog.e(TAG, "scanForDevices: " + startDecision);
        // These are cleared on every call, so an unfiltered start never reuses the address filters
        // from an earlier call.
        filters = null;
        scanSettings = null;
        if (startDecision && !isScanning) {
            // This runnable only stops the scan. It is not posted here; onDestroy removes it from
            // scanHandler.
            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.e(TAG, "BLE Scan: STOP");
                    // The callback objects are created lazily and reused. The platform matches
                    // stopScan and stopLeScan against the same instance that was passed at start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mScanCallBacks == null) {
                            mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                            isScanning = false;
                            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBacks);
                            // This hands any batched results the controller still holds to the
                            // callback.
                            mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallBacks);
                        }

                    } else {
                        if (mScanCallback == null) {
                            mScanCallback = new DeviceScanCallback(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            isScanning = false;
                            mBluetoothAdapter.stopLeScan(mScanCallback);
                        }
                    }
                    value = true;
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Saved devices with an empty address are skipped. If none remain, the
                        // empty list still goes to the filtered startScan, because filters and
                        // scanSettings are both non-null.
                        if (isFilterEnable) {
                            filters = new ArrayList<>();
                            if (!(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 2).size() == 0)) {
                                for (DeviceData mDevice : SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 2)) {
                                    if (!mDevice.getDeviceAddress().equals("")) {
                                        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(mDevice.getDeviceAddress()).build();
                                        filters.add(filter);
                                    }
                                }
                            }
                            scanSettings = new ScanSettings.Builder().build();
                        }
                        if (mScanCallBacks == null) {
                            mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                            AppLog.e(TAG, "BLE Scan: START");
                            if (filters != null && scanSettings != null) {
                                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallBacks);
                            } else {
                                mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallBacks);
                            }
                            // With Bluetooth off, getBluetoothLeScanner returns null. No scan
                            // starts and isScanning stays false.
                            isScanning = true;
                        }
                    } else {
                        if (mScanCallback == null) {
                            mScanCallback = new DeviceScanCallback(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.startLeScan(mScanCallback);
                            isScanning = true;
                        }
                    }
                    value = true;
                }
            }).start();
        }
        // Stopping ignores isScanning, so stopScan is called even when no scan is running.
        if (!startDecision) {
            AppLog.e(TAG, "BLE Scan: STOP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mScanCallBacks == null) {
                    mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    isScanning = false;
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBacks);
                    mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallBacks);
                }

            } else {
                if (mScanCallback == null) {
                    mScanCallback = new DeviceScanCallback(BluetoothScanQueueService.this);
                }
                if (mBluetoothAdapter != null) {
                    isScanning = false;
                    mBluetoothAdapter.stopLeScan(mScanCallback);
                }
            }
            value = true;
        }
        return value;
    }

    /**
     * Connected means only that a GATT object is stored for this address. It says nothing about
     * the current link state.
     */
    public boolean isConnected(String macAddress) {
        return mBluetoothGattMap.get(macAddress) != null;
    }

    public void connect(String macAddress) {
        // mBluetoothAdapter must already be set by initialize(). The manager fetched on this line
        // is not used to connect.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The isDeviceConnecting entry blocks repeat attempts for the same address. Only
        // disconnectAll removes it, so a second connect before that does nothing. The
        // BluetoothGatt returned by connectGatt is not stored here.
        if (isDeviceConnecting.get(macAddress) == null) {
            isDeviceConnecting.put(macAddress, macAddress);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!mBluetoothGattMap.keySet().contains(macAddress)) {
                    mBluetoothAdapter.getRemoteDevice(macAddress).connectGatt(this,
                            false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGattMap.get(macAddress).connect();
                }
            } else {
                if (!mBluetoothGattMap.keySet().contains(macAddress)) {
                    mBluetoothAdapter.getRemoteDevice(macAddress).connectGatt(this,
                            false, mGattCallback);
                } else {
                    aSleep(1000);
                    mBluetoothGattMap.get(macAddress).connect();
                }
            }
        }

    }

    /**
     * This always calls connectGatt, even if a GATT for the address is already in the map.
     */
    public void connectByDevice(BluetoothDevice device) {
        if (isDeviceConnecting.get(device.getAddress()) == null) {
            isDeviceConnecting.put(device.getAddress(), device.getAddress());
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                device.connectGatt(this, false, mGattCallback);
            }
        }
    }

    /**
     * The timer marker is set before disconnect(), so it already exists when the resulting state
     * change reaches mGattCallback.
     */
    private void disconnectFromTimer(String macAddress) {
        if (mBluetoothGattMap.get(macAddress) != null) {
            AppLog.e(TAG, "disconnectFromTimer: ");
            isDisconnectFromTimer.put(macAddress, macAddress);
            mBluetoothGattMap.get(macAddress).disconnect();
        }
    }

    /**
     * The GATT stays in the map and unclosed. isConnected keeps returning true, and connect() can
     * reuse it.
     */
    public void disconnect(String macAddress) {
        if (isConnected(macAddress)) {
            mBluetoothGattMap.get(macAddress).disconnect();
        }
    }

    /**
     * For each address the order is: disconnect, refresh the cache, close, then broadcast. The
     * per-address notification, queue and connecting entries are dropped, so a later connect
     * starts fresh. The map is cleared after the loop, not inside it, so its keySet is not changed
     * while being iterated.
     */
    public void disconnectAll() {
        if (mBluetoothGattMap != null) {
            for (final String address : mBluetoothGattMap.keySet()) {
                notificationStates.remove(address);
                commandQueue.remove(address);
                mBluetoothGattMap.get(address).disconnect();
                clearBleCache(address);
                mBluetoothGattMap.get(address).close();
                sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
                isDeviceConnecting.remove(address);
            }
            mBluetoothGattMap.clear();
        }
    }

    public void addConnectedDeviceCandidate(DeviceData mDevice) {
        // Duplicates are judged by DeviceData.equals. addDevice and addScannedDevice do no such
        // check.
        if (!connectedDeviceCandidateList.contains(mDevice)) {
            connectedDeviceCandidateList.add(mDevice);
        }
    }

    public void addDevice(DeviceData mDevice) {
        deviceList.add(mDevice);
    }

    public void addScannedDevice(DeviceData mDevice) {
        scannedDeviceList.add(mDevice);
    }

    private void broadcastUpdate(final String action, String UID, String value, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", value);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", UID);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        if (BroadcastConstants.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            AppLog.e(TAG, "UUID_HEART_RATE_MEASUREMENT: ");
            int flag = characteristic.getProperties();
            int format = -1;
            // Bit 0 of flag selects the width read at byte offset 1. For example, flag 0x01 reads
            // UINT16 and flag 0x00 reads UINT8.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;

            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            final byte[] data = characteristic.getValue();
            // A null or empty value still sends the intent, carrying only the address. Data goes
            // out as raw bytes and as uppercase hex with no separators: {0x0A, 0xFF} becomes
            // "0AFF".
            if (data != null && data.length > 0) {
                intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
                intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", characteristic.getUuid().toString());
                intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", Hex.bytesToStringUppercase(data, false));
                intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", data);
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Unlike broadcastUpdate, this sends nothing when the value is null or empty.
     */
    private void sendBroadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", characteristic.getUuid().toString());

            String recString = Hex.bytesToStringUppercase(data, false);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", recString);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", data);
            sendBroadcast(intent);
            Log.i("Response", "Data Received : " + recString);
        }
    }

    public void broadcastUpdate_PD(final String action, boolean key, String value) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", key);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE", value);
        sendBroadcast(intent);
    }

    private boolean checkCharacNGatt(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics, BluetoothGatt mBluetoothGatt) {
        // At least five characteristic groups and a non-null GATT are both required.
        boolean isCharacD = mGattCharacteristics != null && mGattCharacteristics.size() >= 5;
        return mBluetoothGatt != null && isCharacD;
    }

    public void clearConnectionCandidates() {
        connectedDeviceCandidateList.clear();
    }

    /**
     * This calls BluetoothGatt's hidden refresh() through reflection. Any failure is only logged.
     */
    public void clearBleCache(String macAddress) {
        try {
            mBluetoothGattMap.get(macAddress).getClass().getMethod("refresh").invoke(mBluetoothGattMap.get(macAddress));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, and it needs
     * mBluetoothAdapter to be set.
     */
    public BluetoothDevice getBluetoothDevice(String macAddress) {
        return mBluetoothAdapter.getRemoteDevice(macAddress);
    }

    public CopyOnWriteArrayList<DeviceData> getConnectedDeviceCandidateList() {
        return connectedDeviceCandidateList;
    }

    public CopyOnWriteArrayList<DeviceData> getDeviceList() {
        return deviceList;
    }

    public BluetoothGatt getGattObject(String macAddress) {
        return mBluetoothGattMap.get(macAddress);
    }

    /**
     * Addresses match case-insensitively here and case-sensitively in
     * getGattObjectPositionCandidateList. Both return -1 when the address is absent.
     */
    public int getGattObjectPosition(String macAddress) {
        int index = -1;
        if (deviceList != null) {
            for (DeviceData mDevice : deviceList) {
                if (mDevice.getDeviceAddress().equalsIgnoreCase(macAddress)) {
                    index = deviceList.indexOf(mDevice);
                    break;
                }
            }
        }
        return index;
    }

    public int getGattObjectPositionCandidateList(String macAddress) {
        int index = -1;
        for (DeviceData mDevice : connectedDeviceCandidateList) {
            if (mDevice.getDeviceAddress().equals(macAddress)) {
                index = connectedDeviceCandidateList.indexOf(mDevice);
                break;
            }
        }
        return index;
    }

    public CopyOnWriteArrayList<DeviceData> getScannedDeviceList() {
        return scannedDeviceList;
    }

    /**
     * This replaces the list instance. References from earlier getScannedDeviceList calls keep
     * pointing at the old list.
     */
    public void setScannedDeviceList(CopyOnWriteArrayList<DeviceData> scannedDeviceList) {
        this.scannedDeviceList = scannedDeviceList;
    }

    public List<BluetoothGattService> getSupportedGattServices(String macAddress) {
        BluetoothGatt mBluetoothGatt = getGattObject(macAddress);
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    public void sendBroadcast(final String action, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        sendBroadcast(intent);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled, String macAddress) {
        BluetoothGatt mBluetoothGatt = getGattObject(macAddress);
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return false;
        }
        // This switches delivery on the Android side only. The characteristic must carry the
        // configuration descriptor written below. A false result means no adapter, no GATT, or a
        // write the stack would not queue.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Notifications are switched on the remote side through the client characteristic configuration descriptor
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(
                        UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

        descriptor.setValue(
                enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Both overloads write with WRITE_TYPE_DEFAULT, which asks for a response. They clear the busy
     * flag on every path: success, exception and null characteristic.
     */
    private boolean writeSuccessToCharac(BluetoothGattCharacteristic mGattCharacteristics, byte[] mCommand, BluetoothGatt mBluetoothGatt, String label, String case_label) {
        if (mGattCharacteristics != null) {
            try {
                Log.i("writeCharacteristic", "**************************************** New Command ****************************************");
                Log.i(TAG, "Writing Command : " + mBluetoothGatt.getDevice().getName() + "---:" + label + ", UUID : " + mGattCharacteristics.getUuid());
                mGattCharacteristics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mGattCharacteristics.setValue(mCommand);
                return mBluetoothGatt.writeCharacteristic(mGattCharacteristics);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                setDeviceBusy(mBluetoothGatt.getDevice().getAddress(), false);
            }
        }
        setDeviceBusy(mBluetoothGatt.getDevice().getAddress(), false);
        return false;
    }

    /**
     * The label must contain a "/", since parts 0 and 1 are both logged. Without one,
     * split("/")[1] throws inside the try. The catch then returns false and nothing is written.
     */
    private boolean writeSuccessToCharac(BluetoothGattCharacteristic mGattCharacteristics, byte[] mCommand, BluetoothGatt mBluetoothGatt, String label) {
        if (mGattCharacteristics != null) {
            try {
                AppLog.i("writeCharacteristic", "******************************** " + label.split("/")[0] + " ********************************");
                AppLog.i("writeCharacteristic", "******************************** " + label.split("/")[1] + " ********************************");
                mGattCharacteristics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mGattCharacteristics.setValue(mCommand);
                return mBluetoothGatt.writeCharacteristic(mGattCharacteristics);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                setDeviceBusy(mBluetoothGatt.getDevice().getAddress(), false);
            }
        }
        setDeviceBusy(mBluetoothGatt.getDevice().getAddress(), false);
        return false;
    }

    /**
     * This is step one of a two-step reset. The positive button opens the serial entry dialog with
     * the same arguments. The dialog cannot be dismissed with back or an outside tap. The context
     * must be able to host an AppCompat dialog.
     */
    private void ShowAlertResetConfirmation(final String serial, final Context context, final String Mac, final String eK, final String Counter, final boolean isLocked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Reset_Title);
        builder.setMessage(R.string.Alert_Reset_Message).setCancelable(
                false).setPositiveButton(R.string.Reset_Title, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShowAlertResetSerialEntry(serial, context, Mac, eK, Counter, isLocked);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
