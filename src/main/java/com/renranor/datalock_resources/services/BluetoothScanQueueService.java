package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.RSSIModel;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.DeviceScanCallBacks;
import com.renranor.datalock_resources.utils.DeviceScanCallback;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScanQueueService extends Service {

    private static String TAG = "BluetoothScanService";

    /**
     * The service is its own context.
     */
    public Context context = (Context) BluetoothScanQueueService.this;
    public DeviceScanCallback mScanCallback = null;
    public DeviceScanCallBacks mScanCallBacks = null;

    public boolean isScanning = false;
    BluetoothManager bluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;

    public Handler scanHandler = null;
    public Runnable scanRunnable;
    public HandlerThread thread;
    boolean value;
    public int testCount = 0;
    public boolean isSetFromNickName = false;

    /**
     * Each map holds at most one timer per address, because scheduling replaces the old one.
     */
    public Map<String, Timer> timeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> commandTimeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> encryptionTimeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> reConnectWatcher = new HashMap<String, Timer>();

    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<String, BluetoothGatt>();

    /**
     * Only the presence of an entry is checked, in the disconnect handling.
     */
    public Map<String,String> isDisconnectFromTimer = new HashMap<>();
    public  Map<String,String> commandQueue = new HashMap<String,String>();
    public Map<String,Boolean> notificationStates = new HashMap<String,Boolean>();
    public Map<String,String> isDeviceConnecting = new HashMap<String,String>();

    public  List<String> isCommandAlreadyFired = new ArrayList<>();

    Handler handler = null;
    Map<String,RSSIModel> rssiMap = new HashMap<String,RSSIModel>();
    boolean isFromRSSI = false;

    List<ScanFilter> filters = null;
    ScanSettings scanSettings = null;
    int disconnectCounter = 0;
    int mLastRssi = 0;


    public BluetoothGattCallback mGattCallback;

    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();

    /**
     * The binder returns the service instance directly, so binding works within the same process.
     */
    public class BluetoothQueueServiceLocalBinder extends Binder {
        public BluetoothScanQueueService getService() {
            return BluetoothScanQueueService.this;
        }
    }

    /**
     * These lists are read from GATT callbacks and from Timer threads.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. mGattCallback stays null until the posted runnable runs. Disabling only drops
     * pending posts; an already built callback stays assigned.
     */
    public void enableBleGattCallBack(boolean enable){
        if (enable){
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mGattCallback = new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            String address = gatt.getDevice().getAddress();
                            AppLog.e("TAG", "onGATT: " +status+"  " +gatt.getDevice().getName());

                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    closeReConnectWatcher(address);

                                    // put the object to the Hashmap
                                    if (mBluetoothGattMap.get(address) == null) {
                                        mBluetoothGattMap.put(address, gatt);
                                    }
                                    gatt.discoverServices();
                                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_CONNECTED", address);

                                    // The connection state is reset here so that the next
                                    // descriptor write starts a new notification pair.
                                    notificationStates.put(gatt.getDevice().getAddress(), false);
                                    commandQueue.put(gatt.getDevice().getAddress(), String.valueOf(false));
                                    // The watchdog disconnects the device if services are not
                                    // discovered in time.
                                    timeOutTimer(gatt.getDevice().getAddress(), "STATE_CONNECTED");
                                } else {
                                    // A connect reported with a failing status is closed and
                                    // forgotten only if it was stored.
                                    if (mBluetoothGattMap.get(address) != null) { // remove the object from hashmap.
                                        notificationStates.remove(gatt.getDevice().getAddress());
                                        commandQueue.remove(gatt.getDevice().getAddress());
                                        gatt.close();
                                        mBluetoothGattMap.remove(address);
                                    }
                                }
                            }

                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                AppLog.e(TAG, "STATE_DISCONNECTED: " + newState + "  " + status);
                                int gattObjectPosition = getGattObjectPosition(address);
                                isDeviceConnecting.remove(address);
                                // For these statuses all flags are set so that disconnectDevice
                                // does a full teardown without reconnecting. The device cache is
                                // refreshed after a 2000 ms pause.
                                if (status == 133 || status == 62 || status == 40) {
                                    if (gattObjectPosition != -1) {
                                        deviceList.get(gattObjectPosition).setEncrypiton(true);
                                        deviceList.get(gattObjectPosition).setCompleteEncryptionProcess(true);
                                    }
                                    gatt.disconnect();
                                    gatt.close();
                                    disconnectDevice(gatt);
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    refreshDeviceCache(gatt);
                                } else {
                                    // Timers are cancelled and the flags set only for status 22,
                                    // or when the address has no entry in isDisconnectFromTimer. A
                                    // disconnect started by a timer skips this and goes straight
                                    // to disconnectDevice.
                                    if (status == 22 || isDisconnectFromTimer.get(address) == null) {
                                        Log.e(TAG, "isDisconnectFromTimer: ");
                                        gatt.disconnect();
                                        gatt.close();
                                        closeEncryptionTimer(address);
                                        closeCommandTimer(address);
                                        closeTimer(address);
                                        if (gattObjectPosition != -1){
                                            deviceList.get(gattObjectPosition).setCompleteEncryptionProcess(true);
                                            deviceList.get(gattObjectPosition).setOperationCompleted(true);
                                            deviceList.get(gattObjectPosition).setEncrypiton(true);
                                        }
                                    }
                                    disconnectDevice(gatt);
                                }
                                // Scanning restarts after every disconnect, whichever branch ran.
                                scanForDevices(true, false);
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            super.onServicesDiscovered(gatt, status);
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                AppLog.e(TAG, "onServicesDiscovered: " + gatt.getServices().size());
                                sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress());
                                timeOutTimer(gatt.getDevice().getAddress(), "onServicesDiscovered");

                            }
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicRead(gatt, characteristic, status);
                        }

                        @Override
                        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicWrite(gatt, characteristic, status);
                            // A cleared encryption flag makes disconnectDevice take its
                            // reconnecting branch.
                            if (status == BluetoothGatt.GATT_FAILURE) {
                                int gattObjectPosition = getGattObjectPosition(gatt.getDevice().getAddress());
                                deviceList.get(gattObjectPosition).setEncrypiton(false);
                                AppLog.e(TAG, "onCharacteristicWrite Error: " + gatt.getDevice().getName() + " : " + status);
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);
                            AppLog.e(TAG, "ACTION_DATA_CHANGED: " + gatt.getDevice().getAddress() + "  " + characteristic.getUuid());
                            broadcastUpdate("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice().getAddress());
                        }

                        // Descriptor writes are handled in pairs per address. With the flag false,
                        // a successful write sets it true and enables notification on the secure
                        // status characteristic. The next successful write takes the else branch
                        // and resets the flag to false. The watchdog is restarted on every
                        // descriptor write, including failed ones.
                        @Override
                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            super.onDescriptorWrite(gatt, descriptor, status);
                            AppLog.e(TAG, "ACTION_DATA_DESCRIPTOR_WRITE: " + gatt.getDevice().getName());
                            timeOutTimer(gatt.getDevice().getAddress(), "onDescriptorWrite");

                            if (status == BluetoothGatt.GATT_SUCCESS){
                                // This relies on the entry set when the connection succeeded.
                                if (!notificationStates.get(gatt.getDevice().getAddress())) {
                                    notificationStates.put(gatt.getDevice().getAddress(),true);
                                    try {

                                        BluetoothGattCharacteristic operationCharacteristics =
                                                deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).getmGattCharacteristics()
                                                        .get(SampleGattAttributes.secure_Status_Characteristics_pos[0])
                                                        .get(SampleGattAttributes.secure_Status_Characteristics_pos[1]);
                                        setCharacteristicNotification(operationCharacteristics, true, gatt.getDevice().getAddress());

                                    } catch (Exception e) {
                                        for (int i=0;i<connectedDeviceCandidateList.size();i++){
                                            if (gatt.getDevice().getAddress().equals(connectedDeviceCandidateList.get(i).getDevice().getAddress())){
                                                BluetoothGattCharacteristic operationCharacteristics =
                                                        connectedDeviceCandidateList.get(i).getmGattCharacteristics()
                                                                .get(SampleGattAttributes.secure_Status_Characteristics_pos[0])
                                                                .get(SampleGattAttributes.secure_Status_Characteristics_pos[1]);
                                                setCharacteristicNotification(operationCharacteristics, true, gatt.getDevice().getAddress());
                                            }
                                        }

                                    }
                                } else {
                                    if (getGattObjectPosition(gatt.getDevice().getAddress())!= -1){
                                        if (deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).isEncrypiton()){
                                            closeTimer(gatt.getDevice().getAddress());
                                            getPackageDescription(gatt.getDevice().getAddress());
                                        } else {
                                            closeTimer(gatt.getDevice().getAddress());
                                            deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).setEncrypiton(true);
                                        }
                                    } else {
                                        closeTimer(gatt.getDevice().getAddress());
                                        getPackageDescription(gatt.getDevice().getAddress());
                                    }
                                    notificationStates.put(gatt.getDevice().getAddress(),false);
                                }
                            } else if (status == BluetoothGatt.GATT_FAILURE){
                                if (mBluetoothGattMap.get(gatt.getDevice().getAddress())!= null){
                                    mBluetoothGattMap.get(gatt.getDevice().getAddress()).close();
                                    mBluetoothGattMap.remove(gatt.getDevice().getAddress());
                                }
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                String address = gatt.getDevice().getAddress();
                                if (rssiMap.get(address)!= null){
                                    if (rssiMap.get(address).getLasrRssi() == rssi){
                                        rssiMap.get(address).setCurrentRssi(rssiMap.get(address).getCurrentRssi() + 1);
                                        // disconnect once the RSSI has stayed unchanged for too many reads
                                        if (rssiMap.get(address).getCurrentRssi() > 140){
                                            rssiMap.get(address).setCurrentRssi(0);
                                            // Both the flag and the argument below mark this
                                            // disconnect as caused by RSSI.
                                            isFromRSSI = true;
                                            int gattObjectPosition = getGattObjectPosition(address);
                                            if (gattObjectPosition != -1){
                                                deviceList.get(gattObjectPosition).setCompleteEncryptionProcess(true);
                                                deviceList.get(gattObjectPosition).setOperationCompleted(true);
                                                deviceList.get(gattObjectPosition).setEncrypiton(true);
                                            }
                                            disconnectDeviceWithoutCheck(address, true);
                                        }
                                    } else {
                                        rssiMap.get(address).setCurrentRssi(0);
                                    }
                                    if (rssiMap.get(address)!= null){
                                        rssiMap.get(address).setLasrRssi(rssi);
                                    }
                                } else {
                                    // The first reading for an address only creates the entry.
                                    // This reading is not stored as the last RSSI.
                                    rssiMap.put(address, new RSSIModel(0,0));
                                }
                                // Each successful read requests the next one, so the RSSI is
                                // polled for as long as reads succeed. A read that does not
                                // succeed is not re-issued.
                                gatt.readRemoteRssi();
                            }
                        }
                    };
                }
            });
        } else {
            if (handler != null){
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * The key is the address and the command joined without a separator, and it must match
     * exactly.
     */
    public boolean isCommandFired(String add, String Command){
        return isCommandAlreadyFired.contains(add+Command);
    }

    /**
     * Entries are never removed here, and the same key can be added more than once.
     */
    public void addCommand(String add, String Command) {
        isCommandAlreadyFired.add(add+Command);
    }


    /**
     * This calls a hidden refresh method through reflection. Any failure, including the method
     * being absent, is only logged.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception localException) {
            Log.e(TAG, "refreshDeviceCache: " + "exe = " + localException.getMessage());
        }
    }

    private void readRssi(String Address) {
        if (mBluetoothGattMap.get(Address) != null) {
            mBluetoothGattMap.get(Address).readRemoteRssi();
        }
    }

    /**
     * A connection only gets the full teardown when its gatt is still stored and its encryption
     * flag is set. It then reconnects only if the encryption process is not complete. Otherwise
     * the gatt is not closed here: state is cleared, the disconnect is broadcast, and the device
     * is reconnected after aSleep(1200) whenever deviceList is non-empty.
     */
    private void disconnectDevice(BluetoothGatt gatt) {
        final String address = gatt.getDevice().getAddress();
        int pos = getGattObjectPosition(address);
        if (pos != -1) {
            try {
                if (mBluetoothGattMap.get(address) != null && deviceList.get(pos).isEncrypiton()) {
                    notificationStates.remove(address);
                    commandQueue.remove(address);
                    gatt.disconnect();
                    gatt.close();
                    refreshDeviceCache(gatt);
                    mBluetoothGattMap.remove(address);

                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
                    AppLog.e(TAG, "disconnectDevice: ");

                    if (!deviceList.get(pos).isCompleteEncryptionProcess()) {
                        connect(address);
                    }
                } else {

                    notificationStates.remove(address);
                    commandQueue.remove(address);
                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
                    AppLog.e(TAG, "disconnectGattObject: ");
                    aSleep(1200);
                    if (deviceList.size() > 0) {
                        connect(address);
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            if (mBluetoothGattMap.get(address) != null) {
                disconnectDeviceWithoutCheck(address, false);
            }
        }
    }

    /**
     * State is cleared and the disconnect broadcast even when no gatt is stored. isCalledFromRSSI
     * is not read here.
     */
    public void disconnectDeviceWithoutCheck(String address, boolean isCalledFromRSSI) {
        if (mBluetoothGattMap.get(address) != null) {
            mBluetoothGattMap.get(address).disconnect();
            mBluetoothGattMap.get(address).close();
        }
        // When no gatt is stored, the reflective call fails inside refreshDeviceCache and is only
        // logged.
        refreshDeviceCache(mBluetoothGattMap.get(address));
        notificationStates.remove(address);
        commandQueue.remove(address);
        if (mBluetoothGattMap.get(address) != null) {
            mBluetoothGattMap.remove(address);
        }
        sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
        isDeviceConnecting.remove(address);

    }

    /**
     * Each call cancels and replaces the pending timer for the address, so every progress callback
     * restarts a 3000 ms watchdog. If nothing restarts it in time, the task flags the encryption
     * process as incomplete, disconnects through disconnectFromTimer and cancels its own timer, so
     * it fires once.
     */
    public void timeOutTimer(final String Address, final String commandName) {
        try {
            if (timeOutTimerMap.get(Address) != null) {
                Timer timer = timeOutTimerMap.get(Address);
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                timeOutTimerMap.remove(Address);
                timeOutTimerMap.put(Address, new Timer());
            } else {
                timeOutTimerMap.put(Address, new Timer());
            }

            if (timeOutTimerMap.get(Address) != null) {
                timeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        AppLog.e(TAG, "Time Out Timer: " + Address + "  " + commandName);
                        if (deviceList.size() > 0) {
                            if (getGattObjectPosition(Address) != -1) {
                                // With this flag false, disconnectDevice reconnects after tearing
                                // down an encrypted connection.
                                deviceList.get(getGattObjectPosition(Address)).setCompleteEncryptionProcess(false);
                            }
                        }
                        disconnectFromTimer(Address);
                        if (timeOutTimerMap.get(Address) != null) {
                            Timer timer = timeOutTimerMap.get(Address);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            timeOutTimerMap.remove(Address);
                        }
                    }
                }, 3000L, 3000L);
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }

    }

    /**
     * This uses the same replace-then-schedule pattern as timeOutTimer, with a 2500 ms delay. The
     * task disconnects first and then clears the encryption flag for the device.
     */
    public void timeOutTimerEncryption(final String Address, final String commandName) {
        if (encryptionTimeOutTimerMap.get(Address) != null) {
            Timer timer = encryptionTimeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            encryptionTimeOutTimerMap.remove(Address);
            encryptionTimeOutTimerMap.put(Address, new Timer());
        } else {
            encryptionTimeOutTimerMap.put(Address, new Timer());
        }

        if (encryptionTimeOutTimerMap.get(Address) != null) {
            encryptionTimeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AppLog.e(TAG, "timeOutTimerEncryption: " + Address + "  " + commandName);
                    disconnectFromTimer(Address);

                    int pos = getGattObjectPosition(Address);

                    deviceList.get(pos).setEncrypiton(false);
                    deviceList.get(pos).setOperationCompleted(true);

                    // wait until the encryption flag is set again
                    while (deviceList.get(pos).isEncrypiton() == false) {

                    }
                    secureQuery(Address);

                    if (encryptionTimeOutTimerMap.get(Address) != null) {
                        Timer timer = encryptionTimeOutTimerMap.get(Address);
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        encryptionTimeOutTimerMap.remove(Address);
                        AppLog.e(TAG, "timeOutTimerEncryption: Close");
                    }
                }
            }, 2500L, 2500L);
        }
    }

}
