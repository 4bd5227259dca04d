/*
 * Keeps Bluetooth LE links to several devices, keyed by MAC address, as a bound Android service:
 * it scans, connects, and sends plain and CPPUtils-encrypted commands to characteristics chosen
 * from each DeviceData's characteristic table. A client binds, calls initialize and
 * scanForDevices, then connect. The one BluetoothGattCallback built in enableBleGattCallBack
 * drives every link, from connection through service discovery and two descriptor writes, to
 * getPackageDescription. Each public sender finds the DeviceData by address, starts one of three
 * per-address watchdog timers and runs an AsyncTask that writes the command bytes. Replies leave
 * as broadcasts, and an expired watchdog disconnects, reconnects and can replay its command
 * through executeCommand. The maps, lists and DeviceData flags are shared by the main thread,
 * Timer threads, AsyncTask threads and the GATT callback thread.
 */
package com.renranor.datalock_resources.services;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.common.util.Hex;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.RSSIModel;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BroadcastConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.DeviceScanCallBacks;
import com.renranor.datalock_resources.utils.DeviceScanCallback;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScanQueueService extends Service {

    private static String TAG = "BluetoothScanService";

    /**
     * Points at the service itself. executeCommand, the reset dialogs and secureAppendArgument
     * pass it wherever a Context is needed, mostly to read the R.string names that key the
     * per-device encryption counters.
     */
    public Context context = BluetoothScanQueueService.this;
    /**
     * Scan callbacks created on first use and then reused. mScanCallBacks serves the scanner API
     * from Lollipop on, and mScanCallback serves the older startLeScan path. Reusing one object
     * matters because a scan can only be stopped with the same callback object that started it.
     */
    public DeviceScanCallback mScanCallback = null;
    public DeviceScanCallBacks mScanCallBacks = null;

    /**
     * True between a started scan and the next stop. scanForDevices will not start a second scan
     * while it is set. The start path sets it on a worker thread, and the stop paths clear it on
     * the caller's thread.
     */
    public boolean isScanning = false;
    BluetoothManager bluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Created once, in onBind, on the application's main looper. Its only use in this class is in
     * onDestroy, which removes scanRunnable from it before it is cleared.
     */
    public Handler scanHandler = null;
    public Runnable scanRunnable;
    public HandlerThread thread;
    /**
     * The value scanForDevices returns. It starts false and every start or stop that reaches the
     * adapter code sets it to true, so after the first completed call it stays true.
     */
    boolean value;
    public int testCount = 0;
    /**
     * Public flag read and cleared only by the setRemoteEnforced branch of executeCommand. While
     * it is true, that branch sends the enforced setting instead of an admin password creation.
     */
    public boolean isSetFromNickName = false;

    /**
     * Per-address watchdogs. timeOutTimerMap holds the 3 s timer from timeOutTimer,
     * commandTimeOutTimerMap the 6 or 8 s timer from timeOutTimerWithCommand, and
     * encryptionTimeOutTimerMap the 2.5 s timer from timeOutTimerEncryption. Each starter cancels
     * the previous timer for the address before putting a new one, so each map holds at most one
     * timer per address.
     */
    public Map<String, Timer> timeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> commandTimeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> encryptionTimeOutTimerMap = new HashMap<String, Timer>();
    /**
     * 10 s connection watchers started by reConnectWatcher. A successful STATE_CONNECTED removes
     * them through closeReConnectWatcher, so only a connection that does not come up in time lets
     * one fire.
     */
    public Map<String, Timer> reConnectWatcher = new HashMap<String, Timer>();

    /**
     * Live GATT objects by MAC address. isConnected, getGattObject and every command task read
     * from it. An entry appears on the first successful connection for an address and disappears
     * when a close path removes it. A plain HashMap is used even though callback, timer and task
     * threads all touch it.
     */
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<String, BluetoothGatt>();

    /**
     * Addresses whose disconnect was started by disconnectFromTimer. The disconnected branch of
     * onConnectionStateChange checks this map to decide whether to skip the full close, which
     * keeps the reconnect chosen by the timer's flags.
     */
    public Map<String,String> isDisconnectFromTimer = new HashMap<>();
    /**
     * Per-address text set to "false" on every successful connection and removed by every
     * disconnect path in this class.
     */
    public  Map<String,String> commandQueue = new HashMap<String,String>();
    /**
     * Two-step descriptor state per address. It is false after connecting, true after the first
     * successful descriptor write, and false again once onDescriptorWrite has handled the second
     * write. onDescriptorWrite unboxes it directly, so it needs the entry that STATE_CONNECTED
     * puts.
     */
    public Map<String,Boolean> notificationStates = new HashMap<String,Boolean>();
    /**
     * Guards against duplicate connection attempts. connect and connectByDevice return without
     * doing anything while the address is present. The disconnected callback,
     * disconnectDeviceWithoutCheck and disconnectAll remove the entry so that a later attempt can
     * go through.
     */
    public Map<String,String> isDeviceConnecting = new HashMap<String,String>();

    /**
     * Keys made by joining an address and a command name with no separator. addCommand appends
     * without a duplicate check, and nothing in this class removes entries, so the list only
     * grows.
     */
    public  List<String> isCommandAlreadyFired = new ArrayList<>();

    /**
     * Handler on the thread that called enableBleGattCallBack(true). It only runs the posted
     * runnable that builds mGattCallback, and disabling removes anything still pending on it.
     */
    Handler handler = null;
    /**
     * Per-address RSSIModel holding the last reading and how many consecutive readings were
     * identical. onReadRemoteRssi uses the count to drop a link whose signal stopped changing.
     */
    Map<String,RSSIModel> rssiMap = new HashMap<String,RSSIModel>();
    /**
     * Set to true when the RSSI check forces a disconnect. Nothing in this class sets it back to
     * false.
     */
    boolean isFromRSSI = false;

    /**
     * Filters and settings for one scan start. scanForDevices sets both to null on entry, and the
     * start thread fills them only when filtering is requested. They therefore describe only the
     * most recent start.
     */
    List<ScanFilter> filters = null;
    ScanSettings scanSettings = null;
    int disconnectCounter = 0;
    int mLastRssi = 0;


    /**
     * The one callback shared by every connection. It stays null until the runnable posted by
     * enableBleGattCallBack(true) has run, so connect and connectByDevice must only be called
     * after that.
     */
    public BluetoothGattCallback mGattCallback;

    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();

    /**
     * Local binder. A client in the same process casts the IBinder from onBind and calls
     * getService to get this instance directly.
     */
    public class BluetoothQueueServiceLocalBinder extends Binder {
        public BluetoothScanQueueService getService() {
            return BluetoothScanQueueService.this;
        }
    }

    /**
     * Devices the command code works on. getGattObjectPosition maps an address to an index here,
     * and most tasks pass that index straight to deviceList.get, so an address missing from the
     * list makes get(-1) throw. Copy-on-write lets timer, task and callback threads iterate while
     * others add.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    /**
     * Devices reported by scanning, added through addScannedDevice. setScannedDeviceList can swap
     * in a different list object.
     */
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();

    /**
     * Connected devices that may not be in deviceList yet. getDeviceID, GetPackageDescription,
     * GetFirmwareVersion and onDescriptorWrite fall back to this list when the deviceList lookup
     * throws.
     */
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();

    /**
     * With enable true, creates a Handler on the calling thread's looper, which must exist, and
     * posts the creation of mGattCallback to it. The callback object exists only after that
     * runnable has run. With enable false, pending posts are removed, but an already built
     * callback stays assigned and stays in use by open connections.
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
                            // The address taken here keys every map touched below, so all
                            // per-device state for this event is found through it.
                            String address = gatt.getDevice().getAddress();
                            AppLog.e("TAG", "onGATT: " +status+"  " +gatt.getDevice().getName());

                            // A successful connection stops the reconnect watcher, stores the
                            // first gatt for the address, starts service discovery, announces the
                            // connection and resets the per-address state. It then arms the 3 s
                            // watchdog, which the next GATT step must reset before it runs out.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    closeReConnectWatcher(address);

                                    // put the object to the Hashmap
                                    if (mBluetoothGattMap.get(address) == null) {
                                        // An existing entry is kept, so a reconnect through
                                        // gatt.connect() on a stored object finds the same object
                                        // already in place.
                                        mBluetoothGattMap.put(address, gatt);
                                    }
                                    // discoverServices returns at once. The result arrives in
                                    // onServicesDiscovered, which resets the watchdog started just
                                    // below.
                                    gatt.discoverServices();
                                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_CONNECTED", address);

                                    // Starting at false makes the next successful descriptor write
                                    // take the first-write branch in onDescriptorWrite.
                                    notificationStates.put(gatt.getDevice().getAddress(), false);
                                    commandQueue.put(gatt.getDevice().getAddress(), String.valueOf(false));
                                    // If no later GATT event restarts this timer within 3 s, the
                                    // timer clears the complete-encryption flag and disconnects.
                                    // The disconnected branch then goes through disconnectDevice,
                                    // which reconnects because that flag is clear.
                                    timeOutTimer(gatt.getDevice().getAddress(), "STATE_CONNECTED");
                                } else {
                                    // A connection reported with a failure status is closed and
                                    // forgotten only if a gatt is stored for the address. An
                                    // unstored one is left as it is, and its connecting marker
                                    // stays until a disconnected event removes it.
                                    if (mBluetoothGattMap.get(address) != null) { // remove the object from hashmap.
                                        notificationStates.remove(gatt.getDevice().getAddress());
                                        commandQueue.remove(gatt.getDevice().getAddress());
                                        gatt.close();
                                        mBluetoothGattMap.remove(address);
                                    }
                                }
                            }

                            // The DeviceData position is read first because its flags decide
                            // whether disconnectDevice reconnects. Removing the connecting marker
                            // lets a later connect call for this address proceed.
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                AppLog.e(TAG, "STATE_DISCONNECTED: " + newState + "  " + status);
                                int gattObjectPosition = getGattObjectPosition(address);
                                isDeviceConnecting.remove(address);
                                // For these three status values the device is marked encrypted and
                                // complete, so disconnectDevice closes the link for good instead
                                // of reconnecting. The callback thread then sleeps 2 s before
                                // refreshing the cache, and no other callback is delivered to it
                                // meanwhile.
                                if (status == 133 || status == 62 || status == 40) {
                                    if (gattObjectPosition != -1) {
                                        deviceList.get(gattObjectPosition).setEncrypiton(true);
                                        deviceList.get(gattObjectPosition).setCompleteEncryptionProcess(true);
                                    }
                                    gatt.disconnect();
                                    gatt.close();
                                    // With the flags just set, disconnectDevice finds the stored
                                    // gatt, closes it again, removes it and broadcasts, without
                                    // reconnecting. For an unlisted address it falls back to
                                    // disconnectDeviceWithoutCheck.
                                    disconnectDevice(gatt);
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    refreshDeviceCache(gatt);
                                } else {
                                    // Status 22, or a disconnect not started by
                                    // disconnectFromTimer, is treated as final. The link is
                                    // closed, all three timers are cancelled and the device is
                                    // marked finished, so disconnectDevice will not reconnect. A
                                    // timer-started disconnect skips this and keeps the flags the
                                    // timer set.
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
                                    // Runs for both kinds of disconnect. Its choice between
                                    // closing and reconnecting rests on isEncrypiton and
                                    // isCompleteEncryptionProcess, as set just above or by
                                    // whichever timer started the disconnect.
                                    disconnectDevice(gatt);
                                }
                                // Asks for an unfiltered scan after every disconnect.
                                // scanForDevices ignores the start while a scan is already marked
                                // as running.
                                scanForDevices(true, false);
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            super.onServicesDiscovered(gatt, status);
                            // Only success is handled. A failed discovery leaves the 3 s watchdog
                            // from STATE_CONNECTED running, and when it fires it disconnects and
                            // reconnects.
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
                            // Only GATT_FAILURE is acted on. Clearing the encryption flag means
                            // the next disconnect takes disconnectDevice's branch that keeps the
                            // gatt, sleeps and reconnects.
                            if (status == BluetoothGatt.GATT_FAILURE) {
                                int gattObjectPosition = getGattObjectPosition(gatt.getDevice().getAddress());
                                if (gattObjectPosition != -1) {
                                    deviceList.get(gattObjectPosition).setEncrypiton(false);
                                }
                                AppLog.e(TAG, "onCharacteristicWrite Error: " + gatt.getDevice().getName() + " : " + status);
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);
                            AppLog.e(TAG, "ACTION_DATA_CHANGED: " + gatt.getDevice().getAddress() + "  " + characteristic.getUuid());
                            // Every notification is forwarded as a broadcast carrying the address.
                            // Parsing the data is left to the receivers.
                            broadcastUpdate("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice().getAddress());
                        }

                        @Override
                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            super.onDescriptorWrite(gatt, descriptor, status);
                            AppLog.e(TAG, "ACTION_DATA_DESCRIPTOR_WRITE: " + gatt.getDevice().getName());
                            // Any descriptor write, whether or not it succeeded, restarts the 3 s
                            // watchdog before the status is examined.
                            timeOutTimer(gatt.getDevice().getAddress(), "onDescriptorWrite");

                            if (status == BluetoothGatt.GATT_SUCCESS){
                                // A false entry marks the first successful write. The secure
                                // status characteristic then gets its notification switched on,
                                // and that write triggers a second call to this method. A missing
                                // entry unboxes to a NullPointerException, so STATE_CONNECTED must
                                // have put one.
                                if (!notificationStates.get(gatt.getDevice().getAddress())) {
                                    notificationStates.put(gatt.getDevice().getAddress(),true);
                                    try {

                                        // The characteristic is picked from the DeviceData table
                                        // at the two indexes in secure_Status_Characteristics_pos.
                                        // For an address not in deviceList, get(-1) throws, and
                                        // the catch below repeats the lookup in the candidate
                                        // list.
                                        BluetoothGattCharacteristic operationCharacteristics =
                                                deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).getmGattCharacteristics()
                                                        .get(SampleGattAttributes.secure_Status_Characteristics_pos[0])
                                                        .get(SampleGattAttributes.secure_Status_Characteristics_pos[1]);
                                        setCharacteristicNotification(operationCharacteristics, true, gatt.getDevice().getAddress());

                                    } catch (Exception e) {
                                        // Compares full addresses case-sensitively, unlike
                                        // getGattObjectPosition. A candidate that does not match
                                        // exactly gets no notification write, and setup for that
                                        // link stops here until the watchdog fires.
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
                                    // On the second write a listed device already marked encrypted
                                    // starts getPackageDescription. A listed device not yet marked
                                    // only gets its flag set, and an unlisted candidate always
                                    // starts getPackageDescription. In each case the 3 s watchdog
                                    // is stopped first, because getPackageDescription arms a new
                                    // one.
                                    if (getGattObjectPosition(gatt.getDevice().getAddress())!= -1){
                                        if (deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).isEncrypiton()){
                                            closeTimer(gatt.getDevice().getAddress());
                                            getPackageDescription(gatt.getDevice().getAddress());
                                        } else {
                                            closeTimer(gatt.getDevice().getAddress());
                                            // Setting the flag here releases the wait loops in
                                            // timeOutTimerEncryption and timeOutTimerWithCommand
                                            // that are blocking their timer threads until
                                            // encryption returns.
                                            deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).setEncrypiton(true);
                                        }
                                    } else {
                                        closeTimer(gatt.getDevice().getAddress());
                                        getPackageDescription(gatt.getDevice().getAddress());
                                    }
                                    // Going back to false lets a later pair of descriptor writes
                                    // run the same two steps.
                                    notificationStates.put(gatt.getDevice().getAddress(),false);
                                }
                            } else if (status == BluetoothGatt.GATT_FAILURE){
                                // A failed descriptor write closes and forgets the stored gatt.
                                // There is no broadcast or reconnect, and the connecting marker
                                // stays in place.
                                if (mBluetoothGattMap.get(gatt.getDevice().getAddress())!= null){
                                    mBluetoothGattMap.get(gatt.getDevice().getAddress()).close();
                                    mBluetoothGattMap.remove(gatt.getDevice().getAddress());
                                }
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            // Each successful reading requests the next one, so once started the
                            // reads repeat until one fails or no further callback arrives.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                String address = gatt.getDevice().getAddress();
                                if (rssiMap.get(address)!= null){
                                    // Counts consecutive identical readings, and any change resets
                                    // the count to 0. The first identical reading makes it 1, so
                                    // the check below passes when the count reaches 141.
                                    if (rssiMap.get(address).getLasrRssi() == rssi){
                                        rssiMap.get(address).setSameRssiCount(rssiMap.get(address).getSameRssiCount() + 1);
                                        // disconnect once the RSSI has stayed unchanged for too many reads
                                        if (rssiMap.get(address).getSameRssiCount() > 140){
                                            // When the limit is passed the count restarts at 0 and
                                            // the device is marked finished, so nothing reconnects
                                            // it. The link is then torn down without waiting for a
                                            // state callback.
                                            rssiMap.get(address).setSameRssiCount(0);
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
                                        rssiMap.get(address).setSameRssiCount(0);
                                    }
                                    if (rssiMap.get(address)!= null){
                                        rssiMap.get(address).setLasrRssi(rssi);
                                    }
                                } else {
                                    // The first reading for an address only creates the record.
                                    // Its value is not stored, so the next reading is compared
                                    // with whatever the new RSSIModel starts with.
                                    rssiMap.put(address, new RSSIModel(0,0));
                                }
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
     * True when addCommand has stored the same address and command joined together. The lookup is
     * a linear scan of the list.
     */
    public boolean isCommandFired(String address, String Command){
        return isCommandAlreadyFired.contains(address+Command);
    }

    /**
     * Appends even when the same pair is already present. Entries are never taken out here.
     */
    public void addCommand(String address, String Command) {
        isCommandAlreadyFired.add(address+Command);
    }


    /**
     * Calls BluetoothGatt's hidden refresh method through reflection. Any failure is caught and
     * only logged, including a null gatt making getClass throw, so callers carry on either way.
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

    /**
     * Requests one RSSI reading for a stored gatt. onReadRemoteRssi then keeps asking for more as
     * long as the readings succeed.
     */
    private void readRssi(String Address) {
        if (mBluetoothGattMap.get(Address) != null) {
            mBluetoothGattMap.get(Address).readRemoteRssi();
        }
    }

    /**
     * Decides whether a dropped link is closed or reconnected. A listed device with a stored gatt
     * and the encryption flag set is closed, refreshed, forgotten and announced, then reconnected
     * only if its complete flag is clear. Otherwise the gatt is kept and its state dropped; after
     * a broadcast and a 1.2 s sleep, connect runs while deviceList is non-empty.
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

                    // For example, after timeOutTimer fired the complete flag is false, so connect
                    // opens a fresh gatt. After a status 22 disconnect or a forced RSSI disconnect
                    // the flag is true and nothing reconnects.
                    if (!deviceList.get(pos).isCompleteEncryptionProcess()) {
                        connect(address);
                    }
                } else {

                    notificationStates.remove(address);
                    commandQueue.remove(address);
                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
                    AppLog.e(TAG, "disconnectGattObject: ");
                    // This branch leaves the gatt in the map, so connect reuses it through
                    // gatt.connect() instead of opening a new connection.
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
                // An unlisted address has no flags to consult, so a stored gatt is simply torn
                // down.
                disconnectDeviceWithoutCheck(address, false);
            }
        }
    }

    /**
     * Tears a link down without looking at any DeviceData. It disconnects and closes a stored
     * gatt, refreshes, drops the notification and command state, forgets the gatt, broadcasts the
     * disconnect and clears the connecting marker, so a later connect opens a new link.
     */
    public void disconnectDeviceWithoutCheck(String address, boolean isCalledFromRSSI) {
        if (mBluetoothGattMap.get(address) != null) {
            mBluetoothGattMap.get(address).disconnect();
            mBluetoothGattMap.get(address).close();
        }
        // Refresh runs after close. With no stored gatt it receives null, which refreshDeviceCache
        // catches and logs.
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
     * Per-address watchdog that each GATT step resets: any earlier timer for the address is
     * cancelled and a new one is scheduled. The task runs at a 3 s fixed rate but cancels its own
     * timer on its first run. It fires once, 3 s after the latest reset, unless closeTimer or
     * another reset comes first.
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
                        // Clearing the complete flag is what later makes disconnectDevice
                        // reconnect. disconnectFromTimer records the address, so the disconnected
                        // callback skips the full close that would set the flag again.
                        if (deviceList.size() > 0) {
                            if (getGattObjectPosition(Address) != -1) {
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
     * Watchdog for encryption-phase commands, reset like timeOutTimer but with a 2.5 s period.
     * When it fires it disconnects, marks the device unencrypted with its operation completed, and
     * blocks its Timer thread until the encryption flag is set again. It then sends secureQuery.
     * The blocked thread stays busy for as long as the reconnection takes.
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

                    // An address gone from deviceList has nothing to wait on; only the timer closes.
                    if (pos != -1) {
                        // The cleared encryption flag sends the disconnect down disconnectDevice's
                        // reconnect branch. The loop below ends only when setEncrypiton(true) is
                        // called again, for example by the second descriptor write in
                        // onDescriptorWrite or by a final disconnect.
                        deviceList.get(pos).setEncrypiton(false);
                        deviceList.get(pos).setOperationCompleted(true);

                        // wait until the encryption flag is set again
                        while (deviceList.get(pos).isEncrypiton() == false) {
                            aSleep(100);
                        }
                        // secureQuery arms a fresh 2.5 s timer of its own through
                        // timeOutTimerEncryption.
                        secureQuery(Address);
                    }

                    // The timer stored for the address at this moment is cancelled and its entry
                    // removed, so the fixed-rate schedule does not run again.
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

    /**
     * Watchdog that replays a command: 8 s for the four names listed, 6 s for all others,
     * replacing any earlier timer. When it fires it disconnects, clears the operation and
     * encryption flags, and waits on the Timer thread for encryption to return. It then sends
     * secureQuery, waits for the operation flag, pauses 250 ms and calls executeCommand with the
     * same name and argument.
     */
    public void timeOutTimerWithCommand(final String Address, final String commandName, final String extraParam) {
        int Time = 6000;
        // Names are matched exactly. For example "secureChangePassword" gets 8000 ms, while
        // "secureUnlock" and "secureChangeName" get 6000 ms.
        if (commandName.equals("secureAdminDeleteAll") || commandName.equals("secureCreatePasswordAdmin") ||
                commandName.equals("secureCreatePassword") ||
                commandName.equals("secureChangePassword")) {
            Time = 8000;
        }

        if (commandTimeOutTimerMap.get(Address) != null) {
            commandTimeOutTimerMap.get(Address).cancel();
            commandTimeOutTimerMap.get(Address).purge();
            commandTimeOutTimerMap.remove(Address);
            commandTimeOutTimerMap.put(Address, new Timer());
        } else {
            commandTimeOutTimerMap.put(Address, new Timer());
        }

        if (commandTimeOutTimerMap.get(Address) != null) {
            Timer timer = commandTimeOutTimerMap.get(Address);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AppLog.e(TAG, "timeOutTimerWithCommand: " + Address + "  " + commandName);
                    int pos = getGattObjectPosition(Address);
                    // The position is taken before the disconnect, and the flag changes and wait
                    // loops below all index deviceList with it.
                    disconnectFromTimer(Address);
                    // An address gone from deviceList has nothing to wait on; only the timer closes.
                    if (pos != -1) {
                        deviceList.get(pos).setOperationCompleted(false);
                        deviceList.get(pos).setEncrypiton(false);
                        // wait until the reconnection has completed encryption
                        while (!deviceList.get(pos).isEncrypiton()) {
                            // Polls every 100 ms. The loop ends when some path sets the encryption
                            // flag back to true, such as the second descriptor write after a
                            // successful reconnect.
                            aSleep(100);
                        }
                        secureQuery(Address);
                        // Waits for isOperationCompleted to become true. Within this class,
                        // timeOutTimerEncryption, reConnectWatcher, the RSSI check and the
                        // final-disconnect branch set it.
                        while (!deviceList.get(pos).isOperationCompleted()) {
                            aSleep(100);
                        }
                        aSleep(250);
                        // executeCommand draws a new counter value and sends again. extraParam
                        // must have the form that branch parses, for example "secret--true" for
                        // secureAuthenticate or decimal text for setUnlockKeypadCounter.
                        executeCommand(commandName, Address, extraParam);
                    }
                    if (commandTimeOutTimerMap.get(Address) != null) {
                        commandTimeOutTimerMap.get(Address).cancel();
                        commandTimeOutTimerMap.get(Address).purge();
                        commandTimeOutTimerMap.remove(Address);
                        AppLog.e(TAG, "timeOutTimerWithCommand: Close");
                    }
                }
            }, (long) Time, (long) Time);
        }
    }

    /**
     * Bounds a connection attempt to 10 s. Unless closeReConnectWatcher runs first, as it does on
     * a successful connection, the watcher cancels the encryption and command timers and marks the
     * device finished. It then closes any stored gatt through disconnectDevice, which does not
     * reconnect because of those flags, and finally cancels itself.
     */
    public void reConnectWatcher(final String Address) {

        try {
            if (reConnectWatcher.get(Address) != null) {
                reConnectWatcher.get(Address).cancel();
                reConnectWatcher.get(Address).purge();
                reConnectWatcher.remove(Address);
            }
            reConnectWatcher.put(Address, new Timer());

            if (reConnectWatcher.get(Address) != null) {
                Timer timer = reConnectWatcher.get(Address);

                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        AppLog.e(TAG, "reConnectWatcher: " + Address);
                        closeEncryptionTimer(Address);
                        closeCommandTimer(Address);
                        int pos = getGattObjectPosition(Address);
                        if (pos != -1) {
                            deviceList.get(pos).setCompleteEncryptionProcess(true);
                            deviceList.get(pos).setOperationCompleted(true);
                            deviceList.get(pos).setEncrypiton(true);
                        }
                        // A connection that never reached STATE_CONNECTED has no stored gatt, so
                        // in that case only the flags and timers change.
                        if (mBluetoothGattMap != null && mBluetoothGattMap.get(Address) != null) {
                            disconnectDevice(mBluetoothGattMap.get(Address));
                        }
                        if (reConnectWatcher.get(Address) != null) {
                            Timer timer = reConnectWatcher.get(Address);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            reConnectWatcher.remove(Address);
                        }
                    }
                }, 10000, 10000);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels and forgets the 10 s watcher. A null address or a missing watcher does nothing.
     */
    public void closeReConnectWatcher(String Address) {

        if (Address == null)
            return;

        if (reConnectWatcher.get(Address) != null) {
            Timer timer = reConnectWatcher.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            reConnectWatcher.remove(Address);
        }
    }

    /**
     * Cancels the encryption watchdog without running its task, so neither the disconnect nor the
     * follow-up secureQuery happens.
     */
    public void closeEncryptionTimer(String Address) {
        if (Address == null)
            return;
        if (encryptionTimeOutTimerMap.get(Address) != null) {
            Timer timer = encryptionTimeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            encryptionTimeOutTimerMap.remove(Address);
        }
    }

    /**
     * Cancels the command watchdog, so the pending replay through executeCommand never runs.
     */
    public void closeCommandTimer(String Address) {
        if (Address == null)
            return;

        if (commandTimeOutTimerMap.get(Address) != null) {
            Timer timer = commandTimeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            commandTimeOutTimerMap.remove(Address);
        }
    }

    /**
     * Cancels the 3 s watchdog. onDescriptorWrite calls it once the setup step the watchdog was
     * guarding has finished.
     */
    public void closeTimer(String Address) {
        if (Address == null)
            return;

        if (timeOutTimerMap.get(Address) != null) {
            Timer timer = timeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timeOutTimerMap.remove(Address);
        }
    }

    /**
     * Runs one named command and returns true when the name matched a case; any other name sends
     * nothing and returns false. Each case stores the value returned by incrementEncryptionCounter
     * back with setEncryptionCounter and passes it as the counter, so every send and replay uses a
     * new value. Address must be in deviceList, otherwise get(-1) throws.
     */
    public boolean executeCommand(String Command, String Address, String ExtraParam) {
        boolean returnValue = false;
        int pos = getGattObjectPosition(Address);
        AppLog.e(TAG, "executeCommand: " + Command);

        switch (Command) {
            case "secureUnlock":
                // The counter is kept per device under the R.string.app_name_bt text, which every
                // case here uses. startResetDeviceCommand uses R.string.app_name_admin instead.
                int myNum = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNum, context, context.getResources().getString(R.string.app_name_bt));
                secureUnlock(Address, deviceList.get(pos).getComputeSessionKeyC(), myNum + "", ExtraParam);
                returnValue = true;
                break;
            case "secureLockDev":
                int myNumlock = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumlock, context, context.getResources().getString(R.string.app_name_bt));
                // Passes the DeviceData's own address, which matched Address ignoring case, so the
                // letter case sent on may differ from the argument.
                secureLockDev(deviceList.get(pos).getDeviceAddress(), deviceList.get(pos).getComputeSessionKeyC(), myNumlock + "");
                returnValue = true;
                break;
            case "secureSetReadOnly":
                int myNumSetReadOnly = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSetReadOnly, context, context.getResources().getString(R.string.app_name_bt));
                // Sends the opposite of the current isReadOnly state. ExtraParam is parsed as the
                // isAdmin flag, which is how secureSetReadOnly stores it for the replay.
                if (deviceList.get(pos).isReadOnly()) {
                    secureSetReadOnly(Address, false, deviceList.get(pos).getComputeSessionKeyC(), myNumSetReadOnly + "", Boolean.parseBoolean(ExtraParam));
                } else {
                    secureSetReadOnly(Address, true, deviceList.get(pos).getComputeSessionKeyC(), myNumSetReadOnly + "", Boolean.parseBoolean(ExtraParam));
                }
                returnValue = true;
                break;
            case "secureCreatePassword":
                int myNumSCPassword = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSCPassword, context, context.getResources().getString(R.string.app_name_bt));
                // A device whose isConsumerDrive is true gets secureUnlock with an empty password
                // instead of a password creation, and ExtraParam is not sent in that case.
                if (deviceList.get(getGattObjectPosition(Address)).isConsumerDrive()) {
                    secureUnlock(Address, deviceList.get(pos).getComputeSessionKeyC(), myNumSCPassword + "", "");
                } else {
                    // The non-admin creation sends ExtraParam as the new password, together with
                    // the device ID stored on the DeviceData.
                    secureCreatePassword(Address, deviceList.get(pos).getDeviceID(), ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), myNumSCPassword + "", false);
                }
                returnValue = true;
                break;
            case "secureChangePassword":
                int myNumCHPassword = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumCHPassword, context, context.getResources().getString(R.string.app_name_bt));
                secureChangePassword(Address, ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), myNumCHPassword + "", false);
                returnValue = true;
                break;
            case "secureResetDevice":
                int myNumRD = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumRD, context, context.getResources().getString(R.string.app_name_bt));
                secureResetDevice(Address, ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), myNumRD, deviceList.get(pos).isUnlocked);
                returnValue = true;
                break;
            case "setRemoteEnforced":
                int myNumSetRE = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSetRE, context, context.getResources().getString(R.string.app_name_bt));


                // isSetFromNickName is a one-shot flag and is cleared as soon as it has been used.
                // The enforced value comes from the shared "renranor" settings: "01" when it is set,
                // "00" when it is not.
                if (deviceList.get(pos).isProvisionWithreset() || isSetFromNickName) {
                    isSetFromNickName = false;
                    if (SettingsDataManager.getInstance(context, "renranor").getRmEnforced()) {
                        setRemoteEnforced(Address, deviceList.get(pos).getComputeSessionKeyC(), myNumSetRE + "", "01");
                    } else {
                        setRemoteEnforced(Address, deviceList.get(pos).getComputeSessionKeyC(), myNumSetRE + "", "00");
                    }

                } else {
                    // Otherwise the admin-password flag for this address is cleared in the
                    // settings, and an admin password creation is sent with the device's stored
                    // password under the same counter value.
                    SettingsDataManager.getInstance(context, Address).setAdminPasswordAlreadySet(false);
                    secureCreatePassword(Address, deviceList.get(pos).getDeviceID(), deviceList.get(pos).getPassword(), deviceList.get(pos).getComputeSessionKeyC(), myNumSetRE + "", true);
                }
                returnValue = true;
                break;
            case "secureCreatePasswordAdmin":
                int myNumCPasswordA = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumCPasswordA, context, context.getResources().getString(R.string.app_name_bt));
                secureCreatePassword(Address, deviceList.get(pos).getDeviceID(), ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), myNumCPasswordA + "", true);
                returnValue = true;
                break;
            case "secureAuthenticate":
                int myNumSecureAuth = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSecureAuth, context, context.getResources().getString(R.string.app_name_bt));
                // ExtraParam must look like "secret--true". The part before "--" is the password,
                // and the part after it is parsed as the dual flag. Without a "--" the read of
                // index 1 throws.
                String[] SplitString = ExtraParam.split("--");
                boolean isAdmin = Boolean.parseBoolean(SplitString[1]);
                secureAuthenticate(Address, deviceList.get(pos).getComputeSessionKeyC(), myNumSecureAuth + "", SplitString[0], isAdmin);
                returnValue = true;
                break;
            case "secureSetProximity":
                int myNumsecureSetProximity = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumsecureSetProximity, context, context.getResources().getString(R.string.app_name_bt));
                secureSetProximity(Address, Boolean.parseBoolean(ExtraParam) + "", deviceList.get(pos).getComputeSessionKeyC(), myNumsecureSetProximity + "");
                returnValue = true;
                break;
            case "GetNickName":
                int myNumGetNIckName = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumGetNIckName, context, context.getResources().getString(R.string.app_name_bt));
                GetNickName(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumGetNIckName));
                returnValue = true;
                break;
            case "secureChangeName":
                int myNumSecureChangeName = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSecureChangeName, context, context.getResources().getString(R.string.app_name_bt));
                secureChangeName(Address, ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumSecureChangeName), false);
                returnValue = true;
                break;
            case "secureAdminDeleteAll":
                int myNumSecureAdminDeleteAll = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSecureAdminDeleteAll, context, context.getResources().getString(R.string.app_name_bt));
                secureAdminDeleteAll(Address, ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumSecureAdminDeleteAll));
                returnValue = true;
                break;
            case "secureAdminChangePassword":
                int myNumSecureAdminChangePassword = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSecureAdminChangePassword, context, context.getResources().getString(R.string.app_name_bt));
                secureAdminChangePassword(Address, ExtraParam, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumSecureAdminChangePassword));
                returnValue = true;
                break;
            case "secureUnlockAdmin":
                int myNumSecureUnlockAdmin = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSecureUnlockAdmin, context, context.getResources().getString(R.string.app_name_bt));
                // Same "password--flag" layout as secureAuthenticate, with the flag passed on as
                // isMaster.
                String[] SplitStringSecureUnlockAdmin = ExtraParam.split("--");
                secureUnlockAdmin(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumSecureUnlockAdmin), SplitStringSecureUnlockAdmin[0], Boolean.parseBoolean(SplitStringSecureUnlockAdmin[1]));
                returnValue = true;
                break;
            case "SecureSetAppData":
                int myNumSecureSetAppData = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSecureSetAppData, context, context.getResources().getString(R.string.app_name_bt));
                // ExtraParam holds hex text. It becomes bytes here and is turned back into hex
                // text inside secureSetAppDataCommand before the task sends it.
                secureSetAppDataCommand(Address, AppConstants.hexStringToByteArray(ExtraParam), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumSecureSetAppData));
                returnValue = true;
                break;
            case "setUnlockKeypadCounter":
                int myNumSetUnlockKeypadCounter = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumSetUnlockKeypadCounter, context, context.getResources().getString(R.string.app_name_bt));
                // ExtraParam must be decimal text, because Integer.parseInt throws on anything
                // else.
                setUnlockKeypadCounter(Address, Integer.parseInt(ExtraParam), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumSetUnlockKeypadCounter), true);
                returnValue = true;
                break;
            case "setDEKPurgeDelay":
                int myNumsetDEKPurgeDelay = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumsetDEKPurgeDelay, context, context.getResources().getString(R.string.app_name_bt));
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // text sends the false option.
                setDEKPurgeDelay(Address, Boolean.parseBoolean(ExtraParam), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumsetDEKPurgeDelay), true);
                returnValue = true;
                break;
            case "getDEKPurgeDelay":
                int myNumgetDEKPurgeDelay = deviceList.get(pos).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(myNumgetDEKPurgeDelay, context, context.getResources().getString(R.string.app_name_bt));
                getDEKPurgeDelay(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(myNumgetDEKPurgeDelay), true);
                returnValue = true;
                break;
        }

        return returnValue;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (scanHandler == null) {
            scanHandler = new Handler(getApplication().getMainLooper());
            enableBleGattCallBack(true);
        }

        return mBluetoothQueueServiceLocalBinder;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onDestroy() {
        scanHandler.removeCallbacks(scanRunnable);
        scanHandler = null;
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
     * Fetches the adapter once. True means it was just fetched, and false means it was already
     * set. Later calls never replace a cached adapter.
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
     * Starts or stops LE scanning and returns the shared value flag. A start while isScanning is
     * false goes to a new thread, and a stop runs at once on the caller's thread. The start thread
     * sets isScanning and value only after it gets this monitor, which it cannot do until this
     * method returns, so the returned value can come from an earlier call.
     */
    public synchronized boolean scanForDevices(final boolean startDecision, final boolean isFilterEnable) {
        AppLog.e(TAG, "scanForDevices: " + startDecision);
        // Cleared on every call, so an unfiltered start never reuses filters left over from a
        // filtered one.
        filters = null;
        scanSettings = null;
        if (startDecision && !isScanning) {
            // scanRunnable holds the same stop steps as the stop branch below. onDestroy removes
            // it from scanHandler.
            scanRunnable = new Runnable() {
                @Override
                public void run() {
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
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Holds the service's lock, as scanForDevices does, so a call on another thread
                    // cannot clear filters while this builds them and starts the scan.
                    synchronized (BluetoothScanQueueService.this) {
                        // Taking the service's monitor here means the thread waits for the
                        // scanForDevices call that created it to return before it touches filters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // With filtering, each saved device with a non-empty address adds one
                            // address filter. The saved list is read twice, once for the size
                            // check and once for the loop. If no address qualifies, the filter
                            // list stays empty but non-null and is still passed to startScan with
                            // default settings.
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
                                // Both objects are non-null only on the filtered path; otherwise
                                // the scan starts with no filters.
                                if (filters != null && scanSettings != null) {
                                    mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallBacks);
                                } else {
                                    mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallBacks);
                                }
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
                }
            }).start();
        }
        // The stop branch runs even if no scan was started, creating the callback if needed so
        // that stopScan has an object to receive.
        if (!startDecision) {
            AppLog.e(TAG, "BLE Scan: STOP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mScanCallBacks == null) {
                    mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    isScanning = false;
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBacks);
                    // After stopping, flushPendingScanResults asks the scanner to deliver any
                    // batched results to the same callback.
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
     * True while a gatt is stored for the address. That starts at the first successful
     * STATE_CONNECTED, and a link whose disconnect callback has not yet arrived still counts.
     */
    public boolean isConnected(String macAddress) {
        return mBluetoothGattMap.get(macAddress) != null;
    }

    /**
     * Starts or resumes a connection unless one is already marked for the address. With no stored
     * gatt it opens a new one with autoConnect false and the shared callback, over LE transport
     * from Android M on. With a stored gatt it calls connect() on that object, after a 1 s pause
     * on older versions. initialize must have set mBluetoothAdapter.
     */
    public void connect(String macAddress) {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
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
     * Same connecting guard as connect, but it always opens a new gatt for the given device, even
     * if one is already stored for its address.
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
     * Records the address before disconnecting so onConnectionStateChange can tell that a watchdog
     * dropped the link. Without a stored gatt nothing is recorded and nothing is sent.
     */
    private void disconnectFromTimer(String macAddress) {
        if (mBluetoothGattMap.get(macAddress) != null) {
            AppLog.e(TAG, "disconnectFromTimer: ");
            isDisconnectFromTimer.put(macAddress, macAddress);
            mBluetoothGattMap.get(macAddress).disconnect();
        }
    }

    /**
     * Only asks the stack to disconnect. Closing, clean-up and any reconnect happen later in
     * onConnectionStateChange.
     */
    public void disconnect(String macAddress) {
        if (isConnected(macAddress)) {
            mBluetoothGattMap.get(macAddress).disconnect();
        }
    }

    /**
     * Drops every link at once without waiting for callbacks. For each address it clears the
     * state, refreshes the cache, closes the gatt, broadcasts a disconnect and clears the
     * connecting marker. The map is cleared only after the loop, so the key iteration is not
     * disturbed.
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

    /**
     * Adds the device only when contains, which relies on DeviceData's equals, finds no equal
     * entry.
     */
    public void addConnectedDeviceCandidate(DeviceData mDevice) {
        if (!connectedDeviceCandidateList.contains(mDevice)) {
            connectedDeviceCandidateList.add(mDevice);
        }
    }

    /**
     * No duplicate check, unlike addConnectedDeviceCandidate. getGattObjectPosition returns the
     * first matching index, so a later entry for the same address is never found.
     */
    public void addDevice(DeviceData mDevice) {
        deviceList.add(mDevice);
    }

    public void addScannedDevice(DeviceData mDevice) {
        scannedDeviceList.add(mDevice);
    }

    /**
     * Broadcast carrying data text, UUID and address extras under the action given.
     */
    private void broadcastUpdate(final String action, String UID, String value, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", value);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", UID);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        sendBroadcast(intent);
    }

    /**
     * Forwards a notification. When the UUID equals UUID_HEART_RATE_MEASUREMENT, a number is read
     * at offset 1, as UINT16 if bit 0x01 of getProperties() is set and as UINT8 otherwise. Any
     * other characteristic's bytes go out as upper-case hex text plus the raw array. A null or
     * empty value still sends the broadcast, with only the address.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        if (BroadcastConstants.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            AppLog.e(TAG, "UUID_HEART_RATE_MEASUREMENT: ");
            int flag = characteristic.getProperties();
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;

            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            final byte[] data = characteristic.getValue();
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
     * Same as the non-numeric path of broadcastUpdate, except that nothing is sent or logged when
     * the value is null or empty.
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

    /**
     * Tells receivers to show or hide a progress dialog with the given message. The tasks send
     * true from onPreExecute and false when they finish or fail.
     */
    public void broadcastUpdate_PD(final String action, boolean showProgressDialog, String message) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", showProgressDialog);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Precondition for every command task: a gatt must exist and the characteristic table must
     * have at least five groups before the index pairs from SampleGattAttributes are used. For
     * example, a table of four groups returns false and the task sends nothing.
     */
    private boolean checkCharacNGatt(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics, BluetoothGatt mBluetoothGatt) {
        boolean isCharacD = mGattCharacteristics != null && mGattCharacteristics.size() >= 5;
        return mBluetoothGatt != null && isCharacD;
    }

    public void clearConnectionCandidates() {
        connectedDeviceCandidateList.clear();
    }

    /**
     * Calls the hidden refresh method on the stored gatt. The catches cover only the reflective
     * failures, so a gatt must be stored for the address. disconnectAll calls this while the map
     * still holds one.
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
     * Needs initialize to have set mBluetoothAdapter first.
     */
    public BluetoothDevice getBluetoothDevice(String macAddress) {
        return mBluetoothAdapter.getRemoteDevice(macAddress);
    }

    /**
     * Returns the live list rather than a copy, so additions or removals by the caller change the
     * service's state directly.
     */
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
     * Index of the first deviceList entry whose address equals macAddress ignoring case, or -1.
     * Many callers pass the result straight to deviceList.get, so -1 shows up as an
     * IndexOutOfBoundsException in their catch blocks.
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

    /**
     * Counterpart for connectedDeviceCandidateList that compares addresses case-sensitively; it
     * returns -1 when there is no match.
     */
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
     * Replaces the list object. A caller still holding the list from an earlier
     * getScannedDeviceList call keeps the old one.
     */
    public void setScannedDeviceList(CopyOnWriteArrayList<DeviceData> scannedDeviceList) {
        this.scannedDeviceList = scannedDeviceList;
    }

    /**
     * Null when no gatt is stored for the address; otherwise the services the stack discovered on
     * that link.
     */
    public List<BluetoothGattService> getSupportedGattServices(String macAddress) {
        BluetoothGatt mBluetoothGatt = getGattObject(macAddress);
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Broadcast carrying only the address extra. It is used for the connected, services-discovered
     * and disconnected actions.
     */
    public void sendBroadcast(final String action, String macAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", macAddress);
        sendBroadcast(intent);
    }

    /**
     * Turns the notification on locally, then writes the client configuration descriptor. The
     * return value only tells whether the write was queued; the outcome arrives in
     * onDescriptorWrite, which drives the setup steps. Missing adapter or gatt returns false
     * without doing anything.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled, String macAddress) {
        BluetoothGatt mBluetoothGatt = getGattObject(macAddress);
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return false;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Notifications are switched on the remote side through the client characteristic configuration descriptor
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(
                        UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

        // The characteristic must carry the configuration descriptor, because a missing one makes
        // getDescriptor return null and this call throw.
        descriptor.setValue(
                enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Writes a command with response and returns whether the write was queued. The device's answer
     * comes back later through the callbacks. A null characteristic returns false without writing.
     * setDeviceBusy(address, false) is called in every case, so mBluetoothGatt must not be null.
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
     * Same write as the five-argument form, but it logs the two halves of label. label must
     * contain a '/': without one, split("/")[1] throws inside the try, so false is returned before
     * setValue or the write.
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
     * First reset dialog, which outside taps cannot cancel. Confirming opens the serial entry
     * dialog with the same arguments, and cancelling only dismisses. context must be able to host
     * a dialog.
     */
    private void ShowAlertResetConfirmation(final String serial, final Context context, final String Mac, final String computeSessionKeyC, final String counter, final boolean isAdmin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Reset_Title);
        builder.setMessage(R.string.Alert_Reset_Message).setCancelable(
                false).setPositiveButton(R.string.Reset_Title, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShowAlertResetSerialEntry(serial, context, Mac, computeSessionKeyC, counter, isAdmin);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Serial entry dialog for a reset. context is cast to Activity for the cancel button, which
     * finishes that activity, so it must be one. The input is masked and capped at the
     * DeviceSerialNumberLimit integer resource.
     */
    private void ShowAlertResetSerialEntry(String serial, Context context, String Mac, String computeSessionKeyC, String counter, boolean isAdmin) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final Activity act = (Activity) context;

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.alert_with_edittext, null);
        final EditText et_serial = textEntryView.findViewById(R.id.et_general);
        et_serial.setHint(getString(R.string.Enter_serialNumber));
        et_serial.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});
        et_serial.setTypeface(Typeface.DEFAULT);
        et_serial.setTransformationMethod(new PasswordTransformationMethod());
        alert.setView(textEntryView);

        alert.setMessage(R.string.unPlug_Alert).setCancelable(false).setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The dialog is already dismissed, so an empty entry only shows a toast and the
                // user has to start the reset again.
                if (TextUtils.isEmpty(et_serial.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Please enter valid Device Id", Toast.LENGTH_LONG).show();
                } else {
                    int resetCounter;
                    // A new counter value is drawn here and sent with the typed serial. Mac must
                    // be in deviceList, or get(-1) throws inside this click handler.
                    int index = getGattObjectPosition(Mac);
                    resetCounter = deviceList.get(index).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                    deviceList.get(index).setEncryptionCounter(resetCounter, context, context.getResources().getString(R.string.app_name_bt));
                    BluetoothScanQueueService.this.secureResetDevice(Mac, et_serial.getText().toString(), computeSessionKeyC, resetCounter, isAdmin);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                act.finish();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Sleeps on the calling thread. An interruption is logged and ends the sleep early; the
     * interrupt status is not restored afterwards.
     */
    public void aSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the settings stored for macAddress into two bytes. Byte 0 ORs 0x01 step-away auto
     * lock, 0x02 remember password, 0x04 touch ID prohibited, 0x08 inactivity timeout on and 0x10
     * read only. Byte 1 is 0x01 when At4SD is true and 0x00 otherwise. For example, step-away and
     * read only with At4SD false give {0x11, 0x00}.
     */
    public byte[] generateSetAppDataCommandValue(String macAddress, boolean At4SD) {
        SettingsDataManager manager = SettingsDataManager.getInstance(getApplicationContext(), macAddress);
        int appData = 0;
        if (manager.getStepAwayAutoLock()) {
            appData = appData | 0x01;
        }
        if (manager.getRememberPassword()) {
            appData = appData | 0x02;
        }
        if (manager.getTouchIDProhibited()) {
            appData = appData | 0x04;
        }
        if (manager.isInActivityTimeoutTurnedOn()) {
            appData = appData | 0x08;
        }
        if (manager.getReadOnly()) {
            appData = appData | 0x10;
        }

        int appData1;
        if (At4SD) {
            appData1 = 0x01;
        } else {
            appData1 = 0x00;
        }
        byte[] appDataArray = {(byte) appData, (byte) appData1};
        AppLog.e(TAG, "generateSetAppDataCommandValue : " + appData1 + "  " + AppConstants.bytesToHex(appDataArray));
        return appDataArray;
    }

    /**
     * Unpacks a reply into the settings stored for deviceAdress. Each bit of response[0], from
     * 0x01 to 0x80, sets one flag true or false, and bit 0x01 of response[1] sets
     * create-password-allowed. response needs at least two bytes. For example, {0x21, 0x01} sets
     * step-away prohibited, remote wipe and create-password-allowed, and clears the other six
     * flags.
     */
    public void generateAppData(byte[] response, String deviceAdress) {
        SettingsDataManager manager = SettingsDataManager.getInstance(getApplicationContext(), deviceAdress);

        if (((response[0] & 0x01) == 1)) {
            Log.i("App Data : ", "StepAway : true");
            manager.setStepAwayAutoLockProhibited(true);
        } else {
            Log.i("App Data : ", "StepAway : false");
            manager.setStepAwayAutoLockProhibited(false);
        }

        if (((response[0] & 0x02) == 2)) {
            Log.i("App Data : ", "Remember Password Prohibited : true");
            manager.setRememberPasswordProhibited(true);
        } else {
            Log.i("App Data : ", "Remember Password Prohibited : false");
            manager.setRememberPasswordProhibited(false);
        }

        if (((response[0] & 0x04) == 4)) {
            Log.i("App Data : ", "TouchID Prohibited : true");
            manager.setTouchIDProhibited(true);
        } else {
            Log.i("App Data : ", "TouchID Prohibited : false");
            manager.setTouchIDProhibited(false);
        }

        if (((response[0] & 0x08) == 8)) {
            Log.i("App Data : ", "InActivity Prohibited : true");
            manager.setInactivityAutolockProhibited(true);
        } else {
            Log.i("App Data : ", "InActivity Prohibited : false");
            manager.setInactivityAutolockProhibited(false);
        }

        if (((response[0] & 0x10) == 16)) {
            Log.i("App Data : ", "ReadOnly Prohibited : true");
            manager.setReadOnlyProhibited(true);
        } else {
            Log.i("App Data : ", "ReadOnly Prohibited : false");
            manager.setReadOnlyProhibited(false);
        }

        if (((response[0] & 0x20) == 32)) {
            Log.i("App Data : ", "RemoteWipe Status : true");
            manager.setRemoteWipeStatus(true);
        } else {
            Log.i("App Data : ", "RemoteWipe Status : false");
            manager.setRemoteWipeStatus(false);
        }

        if (((response[0] & 0x40) == 64)) {
            Log.i("App Data : ", "PasswordRecovery Status : true");
            manager.setPasswordRecoveryStatus(true);
        } else {
            Log.i("App Data : ", "PasswordRecovery Status : false");
            manager.setPasswordRecoveryStatus(false);
        }

        // The byte is widened to an int with its sign, but the mask keeps only bit 0x80, so (byte)
        // 0x80, which is -128, still gives 128 and matches.
        if (((response[0] & 0x80) == 128)) {
            Log.i("App Data : ", "2FA Status : true");
            manager.set2FAEnable(true);
        } else {
            Log.i("App Data : ", "2FA Status : false");
            manager.set2FAEnable(false);
        }

        if (((response[1] & 0x01) == 1)) {
            Log.i("App Data : ", "Create Password Dialog : true");
            manager.setCreatePasswordAllowed(true);
        } else {
            Log.i("App Data : ", "Create Password Dialog : false");
            manager.setCreatePasswordAllowed(false);
        }
    }

    /**
     * Pattern shared by the senders below. If isDeviceBusy reports the address busy, the thread
     * spins until it reports free and then calls the method again, so the check repeats. Otherwise
     * it calls setDeviceBusy(address, true), arms a watchdog and runs the task. Called from
     * onDescriptorWrite, the spin would occupy the GATT callback thread.
     */
    public void getPackageDescription(String deviceAddress) {
        AppLog.e(TAG, "Encryption Start: " + deviceAddress);

        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            getPackageDescription(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            // The 3 s watchdog replaces the one closed in onDescriptorWrite, so a reply that never
            // arrives still leads to a disconnect and reconnect.
            timeOutTimer(deviceAddress, "getPackageDescription");
            new GetPackageDescription().execute(deviceAddress);
        }
    }

    /**
     * Firmware request under the 3 s watchdog. The task writes two plain bytes to the unencrypted
     * command characteristic.
     */
    public void getFirmwareVersion(String deviceAddress) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            getFirmwareVersion(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getFirmwareVersion");

            new GetFirmwareVersion().execute(deviceAddress);
        }
    }

    /**
     * The task finds the device by address in deviceList and falls back to the candidate list when
     * that lookup throws.
     */
    public void getDeviceID(String deviceAddress, DeviceData device) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            getDeviceID(deviceAddress, device);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getDeviceID");
            new getDeviceID(device).execute(deviceAddress);
        }
    }

    /**
     * Plain three-byte start command under the 3 s watchdog.
     */
    public void secureStart(String deviceAddress) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureStart(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "secureStart");
            new secureStart().execute(deviceAddress);
        }
    }

    /**
     * The counter travels to the task as decimal text and is cut to its low byte there. For
     * example, 300 goes out as 0x2C.
     */
    public void readResponse(String deviceAddress, int encryptionCounterValue) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            readResponse(deviceAddress, encryptionCounterValue);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "readResponse");

            new readResponse().execute(deviceAddress, "" + encryptionCounterValue);
        }
    }

    /**
     * The task writes the chunk stored on the DeviceData at index chunkCounter, unencrypted, under
     * the 3 s watchdog.
     */
    public void appendArgument(String deviceAddress, byte[] argA, int chunkCounter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            appendArgument(deviceAddress, argA, chunkCounter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "appendArgument");
            new appendArgument().execute(deviceAddress, "" + chunkCounter);
        }

    }

    /**
     * The task writes 0x2a followed by the last chunk stored on the DeviceData.
     */
    public void SecureFinish(String deviceAddress, byte[] data) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            SecureFinish(deviceAddress, data);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "SecureFinish");
            new SecureFinish().execute(deviceAddress);
        }
    }

    /**
     * Uses the encryption watchdog. If it fires, it calls secureQuery again once the device has
     * reconnected and regained its encryption flag.
     */
    public void secureQuery(String deviceAddress) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            secureQuery(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureQuery");
            new secureQuery().execute(deviceAddress);
        }
    }

    /**
     * Role query under the encryption watchdog. The key and counter text go to the task unchanged,
     * and the task encrypts with that key.
     */
    public void GetSecureRoleDev(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            GetSecureRoleDev(deviceAddress, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "GetSecureRoleDev");
            new GetSecureRoleDev().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * Last-authentication query under the encryption watchdog. The task encrypts with the key
     * stored on the device.
     */
    public void GetLastAuth(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            GetLastAuth(deviceAddress, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "GetLastAuth");
            new GetLastAuth().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * Registered with the command watchdog as "GetNickName" with an empty argument, so a timeout
     * replays it through executeCommand with a new counter value.
     */
    public void GetNickName(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            GetNickName(deviceAddress, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerWithCommand(deviceAddress, "GetNickName", "");
            new GetNickName().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * Admin role query under the encryption watchdog. The task encrypts a fixed command with the
     * device's stored key.
     */
    public void GetAdminSecureRoleDev(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            GetAdminSecureRoleDev(deviceAddress, computeSessionKeyC, counter);
        } else {
            timeOutTimerEncryption(deviceAddress, "GetAdminSecureRoleDev");
            setDeviceBusy(deviceAddress, true);
            new GetAdminSecureRoleDev().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * Serial number query under the encryption watchdog. The task encrypts with the key passed in
     * here.
     */
    public void secureNewSerialNo(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureNewSerialNo(deviceAddress, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureNewSerialNo");
            new secureNewSerialNo().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * Long-response variant under the encryption watchdog. The task encrypts with the key stored
     * on the device.
     */
    public void secureNewSerialNoLongResponse(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            secureNewSerialNoLongResponse(deviceAddress, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureNewSerialNoLongResponse");
            new secureNewSerialNoLongResponse().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * isAdmin picks 0x30 or 0x31 as the single argument byte. Its bytesToHex text is appended
     * after the "24" code in the task before encryption.
     */
    public void secureGetAppDataCommand(String deviceAddress, String computeSessionKeyC, String counter, boolean isAdmin) {
        byte[] deviceType = new byte[1];
        if (isAdmin) {
            deviceType[0] = 0x30;
        } else {
            deviceType[0] = 0x31;
        }
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureGetAppDataCommand(deviceAddress, computeSessionKeyC, counter, isAdmin);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureGetAppDataCommand");
            new SecureGetAppData().execute(deviceAddress, computeSessionKeyC, counter, AppConstants.bytesToHex(deviceType));
        }
    }

    /**
     * Registered for replay as "SecureSetAppData" with appData as hex text, which executeCommand
     * turns back into bytes.
     */
    public void secureSetAppDataCommand(String deviceAddress, byte[] appData, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureSetAppDataCommand(deviceAddress, appData, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerWithCommand(deviceAddress, "SecureSetAppData", AppConstants.bytesToHex(appData));
            new SecureSetAppData().execute(deviceAddress, computeSessionKeyC, counter, AppConstants.bytesToHex(appData));
        }
    }

    public void secureChangePassword(String deviceAddress, String newPwd, String computeSessionKeyC, String counter, boolean isDual) {
        if (isDeviceBusy(deviceAddress)) {
            // wait until the device is free, then retry
            while (isDeviceBusy(deviceAddress)) {
            }
            secureChangePassword(deviceAddress, newPwd, computeSessionKeyC, counter, isDual);
        } else {
            // The new password is kept as the replay argument for executeCommand's
            // secureChangePassword branch, which has an 8 s window.
            timeOutTimerWithCommand(deviceAddress, "secureChangePassword", newPwd);
            setDeviceBusy(deviceAddress, true);
            new secureChangePassword().execute(deviceAddress, newPwd, computeSessionKeyC, counter, String.valueOf(isDual));
        }
    }

    public void secureChangeName(String deviceAddress, String nickName, String computeSessionKeyC, String counter, boolean isDual) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureChangeName(deviceAddress, nickName, computeSessionKeyC, counter, isDual);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerWithCommand(deviceAddress, "secureChangeName", nickName);
            // Names under 16 characters go in one SecureChangeName command. Longer ones are split
            // into two chunks stored on the DeviceData, and only the first is sent now, through
            // secureAppendArgument.
            if (nickName.length() < 16) {
                new SecureChangeName().execute(deviceAddress, nickName, computeSessionKeyC, counter, String.valueOf(isDual));
            } else {
                // Long names are sent in two chunks through append-argument
                deviceList.get(getGattObjectPosition(deviceAddress)).setChunkCounter(0);
                ArrayList<byte[]> argA = new ArrayList();
                // Byte 0 is the 0x11 marker, followed by all but the last 9 characters; the last 9
                // form the second chunk.
                byte[] chunk = new byte[nickName.length() - 8];
                // For example, a 20-character name gives a 12-byte first chunk holding the marker
                // and the first 11 characters, and the last 9 characters form the second chunk.
                chunk[0] = 0x11;
                String data = nickName.substring(0, nickName.length() - 9);
                for (int i = 1; i <= data.length(); i++) {
                    chunk[i] = data.getBytes()[i - 1];
                }
                argA.add(chunk);
                argA.add(nickName.substring(nickName.length() - 9).getBytes());
                deviceList.get(getGattObjectPosition(deviceAddress)).setAM1Chunk(argA);
                deviceList.get(getGattObjectPosition(deviceAddress)).setNameSetUsingAppendArgument(true);
                new secureAppendArgument().execute(deviceAddress, "" + 0);
                // execute returns at once, so the counter becomes 1 without waiting for chunk 0 to
                // be written.
                deviceList.get(getGattObjectPosition(deviceAddress)).setChunkCounter(1);
            }
        }
    }

    /**
     * No busy check. The watchdog and the task start directly. isAdmin only picks the replay name,
     * and both names get the 8 s window.
     */
    public void secureCreatePassword(String deviceAddress, String serialNumber, String newPwd, String computeSessionKeyC, String counter, boolean isAdmin) {
        if (isAdmin) {
            timeOutTimerWithCommand(deviceAddress, "secureCreatePasswordAdmin", newPwd);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureCreatePassword", newPwd);
        }
        new secureCreatePassword().execute(deviceAddress, serialNumber, newPwd, computeSessionKeyC, counter, String.valueOf(isAdmin));
    }

    public void secureGetInActivityTimeOut(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            // "" + counter turns a null counter into the text "null" before it reaches the task.
            secureGetInActivityTimeOut(deviceAddress, computeSessionKeyC, "" + counter);
        } else {
            // Uses the 3 s watchdog instead of the encryption one. The task encrypts a fixed
            // command with the key given here and an empty UUID.
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "secureGetInActivityTimeOut");
            new secureGetInActivityTimeOut().execute(deviceAddress, computeSessionKeyC, "" + counter);
        }
    }

    public void secureLockDev(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureLockDev(deviceAddress, computeSessionKeyC, counter);
        } else {
            // Registered with a null argument, which the secureLockDev branch of executeCommand
            // does not read.
            timeOutTimerWithCommand(deviceAddress, "secureLockDev", null);
            setDeviceBusy(deviceAddress, true);
            new secureLockDev().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * Same lock command as secureLockDev, but with no watchdog and no progress broadcast.
     */
    public void secureLockDevWithoutDialog(String deviceAddress, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureLockDevWithoutDialog(deviceAddress, computeSessionKeyC, counter);
        } else {
            setDeviceBusy(deviceAddress, true);
            new secureLockDevWithoutDialog().execute(deviceAddress, computeSessionKeyC, counter);
        }
    }

    /**
     * With isAdmin true the task gets an empty password; otherwise it gets the device's stored
     * password, so the address must be listed. The serial number is kept as the replay argument
     * for the secureResetDevice branch.
     */
    public void secureResetDevice(String deviceAddress, String serialNumber, String computeSessionKeyC, int encryptionValue, boolean isAdmin) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureResetDevice(deviceAddress, serialNumber, computeSessionKeyC, encryptionValue, isAdmin);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureResetDevice", serialNumber);
            setDeviceBusy(deviceAddress, true);
            new SecureResetDev().execute(deviceAddress, serialNumber, isAdmin ? "" : deviceList.get(getGattObjectPosition(deviceAddress)).getPassword(), computeSessionKeyC, "" + encryptionValue);
        }
    }

    /**
     * Without a serial the confirmation dialog is shown; with one, the serial-entry dialog is
     * shown, with the same arguments.
     */
    public void secureResetDevPlus(String address, String serial, final Context context, final String computeSessionKeyC, final String counter, boolean isAdmin, boolean hasSerial) {
        // Decides which reset dialog opens first. Both dialogs lead to secureResetDevice with a
        // freshly drawn counter.
        if (!hasSerial) {
            ShowAlertResetConfirmation(serial, context, address, computeSessionKeyC, counter, isAdmin);
        } else {
            ShowAlertResetSerialEntry(serial, context, address, computeSessionKeyC, counter, isAdmin);
        }
    }

    /**
     * No watchdog. The timing value goes to the task as decimal text and the admin flag as "true"
     * or "false".
     */
    public void secureSetInActivityTimeOut(String deviceAddress, int timeValue, String computeSessionKeyC, String counter, boolean isAdmin) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware

            }
            secureSetInActivityTimeOut(deviceAddress, timeValue, computeSessionKeyC, counter, isAdmin);
        } else {
            setDeviceBusy(deviceAddress, true);
            new secureSetInActivityTimeOut().execute(deviceAddress, "" + timeValue, computeSessionKeyC, counter, String.valueOf(isAdmin));
        }
    }

    /**
     * stringValue is passed on unchanged, and the task treats only "true", in any letter case, as
     * on. The same text is kept for the replay.
     */
    public void secureSetProximity(String deviceAddress, String stringValue, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureSetProximity(deviceAddress, stringValue, computeSessionKeyC, counter);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureSetProximity", String.valueOf(stringValue));
            setDeviceBusy(deviceAddress, true);
            new secureSetProximity().execute(deviceAddress, stringValue, computeSessionKeyC, counter);
        }
    }

    /**
     * enable travels as text, and the task compares it exactly with "true". isAdmin is kept as the
     * replay argument, matching how executeCommand reads it.
     */
    public void secureSetReadOnly(String deviceAddress, boolean enable, String computeSessionKeyC, String counter, boolean isAdmin) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureSetReadOnly(deviceAddress, enable, computeSessionKeyC, counter, isAdmin);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureSetReadOnly", String.valueOf(isAdmin));
            setDeviceBusy(deviceAddress, true);
            new secureSetReadOnly().execute(deviceAddress, "" + enable, computeSessionKeyC, counter, String.valueOf(isAdmin));
        }
    }

    public void secureUnlock(String deviceAddress, String computeSessionKeyC, String counter, String password) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureUnlock(deviceAddress, computeSessionKeyC, counter, password);
        } else {
            // The password is kept as the replay argument for executeCommand's secureUnlock
            // branch.
            timeOutTimerWithCommand(deviceAddress, "secureUnlock", password);
            new secureUnlock().execute(deviceAddress, computeSessionKeyC, counter, password);
            setDeviceBusy(deviceAddress, true);
        }
    }

    public void secureAdminDeleteAll(String deviceAddress, String password, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureAdminDeleteAll(deviceAddress, password, computeSessionKeyC, counter);
        } else {
            // The password is the replay argument for the secureAdminDeleteAll branch, which gets
            // the 8 s window.
            timeOutTimerWithCommand(deviceAddress, "secureAdminDeleteAll", password);
            new SecureAdminDeleteAll().execute(deviceAddress, password, computeSessionKeyC, counter);
        }
    }

    public void secureAdminChangePassword(String deviceAddress, String password, String computeSessionKeyC, String counter) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureAdminChangePassword(deviceAddress, password, computeSessionKeyC, counter);
        } else {
            // A timeout replays through the secureAdminChangePassword branch with the same
            // password and a new counter.
            timeOutTimerWithCommand(deviceAddress, "secureAdminChangePassword", password);
            setDeviceBusy(deviceAddress, true);
            new SecureAdminChangePassword().execute(deviceAddress, password, computeSessionKeyC, counter);
        }
    }

    public void secureUnlockAdmin(String deviceAddress, String computeSessionKeyC, String counter, String password, boolean isMaster) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureUnlockAdmin(deviceAddress, computeSessionKeyC, counter, password, isMaster);
        } else {
            // The replay argument joins the password and isMaster with "--", the layout the
            // secureUnlockAdmin branch of executeCommand splits.
            timeOutTimerWithCommand(deviceAddress, "secureUnlockAdmin", password + "--" + isMaster);
            setDeviceBusy(deviceAddress, true);
            new SecureUnlockAdmin().execute(deviceAddress, computeSessionKeyC, counter, password, String.valueOf(isMaster));
        }
    }

    public void secureAuthenticate(String deviceAddress, String computeSessionKeyC, String counter, String password, boolean isDual) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
            }
            secureAuthenticate(deviceAddress, computeSessionKeyC, counter, password, isDual);
        } else {
            // Same "--" layout for the replay argument, here carrying isDual.
            timeOutTimerWithCommand(deviceAddress, "secureAuthenticate", password + "--" + String.valueOf(isDual));
            setDeviceBusy(deviceAddress, true);
            new SecureAuthenticate().execute(deviceAddress, computeSessionKeyC, counter, password, String.valueOf(isDual));
        }
    }

    /**
     * The task reads the characteristics and flags from the DeviceData passed in, not from a
     * deviceList lookup, so it also works for a device that is not listed yet.
     */
    public void getSerialNumber(String deviceAddress, DeviceData device) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            getSerialNumber(deviceAddress, device);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getSerialNumber");
            new getSerialNumber(device).execute(deviceAddress);
        }
    }

    /**
     * Draws the counter under the R.string.app_name_admin text, while executeCommand and the reset
     * dialog use app_name_bt. The address must be listed.
     */
    public void startResetDeviceCommand(String address, Context context, String serialNumber, String sessionKeyC, boolean isAdmin) {
        int resetEncryptionCounterVal;
        int index = getGattObjectPosition(address);
        resetEncryptionCounterVal = deviceList.get(index).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_admin));
        deviceList.get(index).setEncryptionCounter(resetEncryptionCounterVal, context, context.getResources().getString(R.string.app_name_admin));
        secureResetDevice(address, serialNumber, sessionKeyC, resetEncryptionCounterVal, isAdmin);
    }

    /**
     * sessionValues must look like "X/Y". The command goes to device X with the app data built
     * from the settings stored for Y. There is no busy check and no watchdog.
     */
    public void secureSetAppDataCommand(String sessionValues, String computeSessionKeyC, String counter, boolean At4SD) {
        String values[] = sessionValues.split("/");

        byte[] appDataArray = generateSetAppDataCommandValue(values[1], At4SD);
        new SecureSetAppData().execute(values[0], computeSessionKeyC, counter, AppConstants.bytesToHex(appDataArray));

    }

    /**
     * No busy check or watchdog. When enable is false, the task's onPostExecute also clears the
     * stored one-phone-key preference.
     */
    public void secureAssociateOnePhoneKey(String devAddress, boolean enable, String serialNumber, String computeSessionKeyC, String counter) {
        // There is no busy check or timer. enable reaches the task as "true" or "false".
        new SecureAssociateOnePhoneKey().execute(devAddress, "" + enable, serialNumber, computeSessionKeyC, counter);
    }

 /* Start of Secure commands request */

  /* Start of Independent Secure commands request  */

    public void setRemoteEnforced(String Mac, String computeSessionKeyC, String counter, String status) {

        if (isDeviceBusy(Mac)) {
            // wait until the device is free, then retry
            while (isDeviceBusy(Mac)) {
            }
            // The retry repeats the busy check with the same arguments, so the counter value drawn
            // by the caller is kept.
            setRemoteEnforced(Mac, computeSessionKeyC, counter, status);
        } else {
            // status is both the argument sent after "21" and the replay argument, although
            // executeCommand's setRemoteEnforced branch works out its own value from the settings.
            timeOutTimerWithCommand(Mac, "setRemoteEnforced", status);
            setDeviceBusy(Mac,true);
            new SecureSetRemoteEnforced().execute(Mac, computeSessionKeyC, counter, status);
        }
    }

    public void setUnlockKeypadCounter(String Mac, int TimingValue, String computesessionKeyC, String counter, boolean isAdminApp) {

        // No busy check. The timing is the replay argument, parsed back with Integer.parseInt by
        // the setUnlockKeypadCounter branch.
        timeOutTimerWithCommand(Mac, "setUnlockKeypadCounter", String.valueOf(TimingValue));
        new SetUnlockByKeypadCounter().execute(Mac, TimingValue + "", computesessionKeyC, counter, String.valueOf(isAdminApp));
    }

    /**
     * Builds "34" followed by a four-digit hex timing, encrypts it with the device's stored key
     * and UUID, and writes it to the secure command characteristic. The success flag on the
     * DeviceData is cleared before the attempt and set only after the write is queued.
     */
    public class SetUnlockByKeypadCounter extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        int TimingValue;
        String computesessionKeyC, counter, strTiming;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                TimingValue = Integer.parseInt(strings[1]);
                computesessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {

                    // The timing becomes hex padded to four digits. For example, 5 gives "0005",
                    // 10 gives "000a", 255 gives "00ff" and 4096 gives "1000".
                    if (TimingValue <= 9) {
                        strTiming = "000" + TimingValue;
                    } else {
                        String hexTiming = Integer.toHexString(TimingValue);
                        strTiming = "0000".substring(Math.min(hexTiming.length(), 4)) + hexTiming;
                    }

                    if (strTiming.length() < 2) {
                        strTiming = "000" + strTiming;
                    }

                    String keyStore = "34" + strTiming;
                    String enCodedKS;
                    // A non-numeric counter makes Integer.parseInt throw, and the catch turns that
                    // into false.
                    enCodedKS = CPPUtils.encryptMessage(keyStore, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetUnlockByKeypadCounter/" + keyStore)) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The busy flag is cleared whatever the result, and no progress dialog is involved.
            setDeviceBusy(Mac, false);
        }
    }

    public void setDEKPurgeDelay(String Mac, boolean lockOverrideOption, String computesessionKeyC, String counter, boolean isAdminApp) {

        // No busy check. The option is the replay argument, parsed back with Boolean.parseBoolean.
        timeOutTimerWithCommand(Mac, "setDEKPurgeDelay", String.valueOf(lockOverrideOption));
        new SetDEKPurgeDelay().execute(Mac, String.valueOf(lockOverrideOption), computesessionKeyC, counter, String.valueOf(isAdminApp));
    }

    public class SetDEKPurgeDelay extends AsyncTask<String, Void, Boolean> {

        boolean lockOverrideOption;
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computesessionKeyC, counter, strTiming;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE", true, getString(R.string.Alert_Please_Wait));
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {

                Mac = strings[0];
                lockOverrideOption = Boolean.parseBoolean(strings[1]);
                computesessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {

                    // true sends "35FFFF". false sends "35" + "00" + "3c", the hex text of 60,
                    // giving "35003c".
                    if (lockOverrideOption) {
                        strTiming = "FFFF";
                    } else {
                        strTiming = "00" + Integer.toHexString(60);
                    }

                    String keyStore = "35" + strTiming;
                    String enCodedKS;
                    enCodedKS = CPPUtils.encryptMessage(keyStore, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetDEKPurgeDelay/" + keyStore)) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            setDeviceBusy(Mac, false);
        }
    }

    public void getDEKPurgeDelay(String Mac, String computesessionKeyC, String counter, boolean isAdminApp) {

        // Sends the bare "35" code with no argument, the same code SetDEKPurgeDelay sends with
        // four hex digits after it.
        timeOutTimerWithCommand(Mac, "getDEKPurgeDelay", "");
        new GetDEKPurgeDelay().execute(Mac, computesessionKeyC, counter, String.valueOf(isAdminApp));
    }

    public class GetDEKPurgeDelay extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computesessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                computesessionKeyC = strings[1];
                counter = strings[2];
                isAdminApp = Boolean.parseBoolean(strings[3]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);

                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {

                    String strCommand = "35";
                    String enCodedKS = CPPUtils.encryptMessage(strCommand, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetDEKPurgeDelay/" + strCommand)) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            setDeviceBusy(Mac, false);
        }
    }

    public void setSelfDestructPin(String Mac, String pin, String computeSessionKeyC, String ctr, boolean isAdminApp) {

        // Registered as "secureChangePassword", so the window is 8 s and a timeout replays through
        // that branch of executeCommand, with the pin as its argument.
        timeOutTimerWithCommand(Mac, "secureChangePassword", pin);
        new SetSelfDestructPin().execute(Mac, pin, computeSessionKeyC, ctr, String.valueOf(isAdminApp));
    }

    public class SetSelfDestructPin extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                // The pin gets a "Z" prefix and then follows the "1a" code. The self-destruct flag
                // is cleared first and set again only after the write is queued.
                password = "Z" + strings[1];


                deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(false);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    String commandString = "1a" + CPPUtils.bytesString(password.getBytes());
                    commandString = commandString.replaceAll(" ", "");
                    String enCodedKS = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    command = CPPUtils.getStringByte(enCodedKS);
                    // Both isAdminApp branches write the same bytes and differ only in logging on
                    // failure.
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetSelfDestructPin/" + commandString)) {

                        } else {
                            return false;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetSelfDestructPin/" + commandString))
                            ;
                        else {
                            Log.e(TAG, "command_Characteristics write Failed");
                            return false;
                        }
                    }

                    Log.i("Write Command", "COMMAND SetSelfDestructPin");

                    deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(true);
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                // Exceptions return false without being logged, and the DeviceData flags keep
                // whatever was set before the failure.
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
        }
    }

    public void setRecoveryPin(String Mac, String pin, String computeSessionKeyC, String ctr, boolean isAdminApp) {

        // Same replay registration as setSelfDestructPin, under "secureChangePassword".
        timeOutTimerWithCommand(Mac, "secureChangePassword", pin);
        new SetRecoveryPin().execute(Mac, pin, computeSessionKeyC, ctr, String.valueOf(isAdminApp));
    }

    public class SetRecoveryPin extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                // Same layout as SetSelfDestructPin but with an "A" prefix, and the recovery-pin
                // flag instead of the self-destruct flag.
                password = "A" + strings[1];

                deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(false);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    String commandString = "1a" + CPPUtils.bytesString(password.getBytes());
                    commandString = commandString.replaceAll(" ", "");
                    String enCodedKS = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetRecoveryPin/" + commandString)) {

                        } else {
                            return false;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetRecoveryPin/" + commandString))
                            ;
                        else {
                            return false;
                        }
                    }


                    deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(true);
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
        }
    }

    /**
     * Unlike the other senders, no timeout timer is started here.
     */
    public void secureCreateAdminPassword(String Mac, String serialNumber, String password, String computeSessionKeyC, String counter) {

        // The task prefixes the password with "0", puts it behind the "1a" code and encrypts it
        // with the device's stored key.
        new secureCreateAdminPassword().execute(Mac, serialNumber, password, computeSessionKeyC, counter);
    }

    private void sentLocalBroadCast(String action, String value) {
    }

    public boolean isDeviceBusy(String Mac) {
        return false;
    }

    public void setDeviceBusy(String Mac, boolean busy) {
    }

    public class GetAdminSecureRoleDev extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computSessionKeyC;
        String counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = strings[2];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);

                // Encrypts "1530" with the device's stored key and UUID before the gatt check, so
                // for an unlisted address the get(-1) here throws and the result is false.
                String enCodedKS = CPPUtils.encryptMessage("1530", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "GetAdminSecureRoleDev/1530")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : GetSecureRoleDev");
        }
    }


    /* End of Independent Secure commands */

 /* End of Secure commands request */

    public class SecureSetRemoteEnforced extends
            AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String status;
        String counter;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Mac = params[0];

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac))
                        .getmGattCharacteristics();

                computeSessionKeyC = params[1];
                counter = params[2];
                status = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                // For example, status "01" gives "2101". Spaces are removed before encryption with
                // the device's stored key and UUID.
                String v_status = "21" + status;
                v_status = v_status.replaceAll(" ", "");
                Log.e(TAG, "V_RM_ENFORCED.." + v_status);

                byte[] Remote_mode_enforced_status = CPPUtils
                        .getStringByte(CPPUtils.encryptMessage(v_status,
                                Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                                deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                BluetoothGattCharacteristic RM = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                if (!writeSuccessToCharac(RM,
                        Remote_mode_enforced_status, gattObject, "SecureSetRemoteEnforced/" + v_status)) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
        }
    }

    public class SecureAssociateOnePhoneKey extends AsyncTask<String, Void, Boolean> {

        String Mac, serialNumber, computeSessionKeyc, counter;
        boolean Enable;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {


            try {
                Mac = params[0];
                // Only the exact text "true" enables, and onPostExecute reads this flag.
                Enable = params[1].equals("true");
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = params[2];
                computeSessionKeyc = params[3];
                counter = params[4];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // The serial number text is appended to "26" as it is, not through bytesString,
                // and is encrypted with the caller's key and an empty UUID.
                byte[] writeValue = CPPUtils.getStringByte(CPPUtils.encryptMessage("26" + serialNumber, Integer.parseInt(counter), computeSessionKeyc, ""));

                if (!writeSuccessToCharac(command_Characteristics, writeValue, gattObject,
                        "SecureAssociateOnePhoneKey")) {
                    Log.e(TAG, "command (Associate 1PhnKey)_Characteristics write Failed");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // When disabling, the one-phone-key preference for the address without colons is
            // blanked whatever the write result. The settings progress dialog is hidden in both
            // cases.
            if (!Enable)
                Preferences.setValue(getApplicationContext(), "STR_ONEPHONEKEY_NEW_" + AppConstants.removeCollons(Mac), "");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));


        }
    }

    public class getSerialNumber extends AsyncTask<String, Void, Boolean> {

        String Mac, serialNumber;
        DeviceData dataSample;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        public getSerialNumber(DeviceData sample) {
            dataSample = sample;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {


            try {
                Mac = params[0];
                mGattCharacteristics = dataSample.getmGattCharacteristics();
                dataSample.setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                // Plain single byte 0x14 to the unencrypted command characteristic, the same byte
                // getDeviceID sends.
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.command_Characteristics_pos[0])
                        .get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] command_byte_Sno = new byte[1];
                command_byte_Sno[0] = 0x14;
                if (!writeSuccessToCharac(command_Characteristics, command_byte_Sno, gattObject,
                        "getSerialNumber/" + AppConstants.bytesToHex(command_byte_Sno))) {
                    return false;
                }
                dataSample.setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class SecureAuthenticate extends AsyncTask<String, Void, Boolean> {

        String Mac, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber,counter;
        String Password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Mac = params[0];
                computeSessionKeyC = params[1];
                counter= params[2];
                Password = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);


                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                String password;
                // The admin app sends "1631" and the other app "1630", each followed by the
                // password's bytesString text.
                if (isAdminApp) {
                    password = "1631" + CPPUtils.bytesString(Password.getBytes());
                } else {
                    password = "1630" + CPPUtils.bytesString(Password.getBytes());
                }
                password = password.replaceAll(" ", "");

                String encryPass = CPPUtils.encryptMessage(password, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // The flag is cleared only after encryption, so a failing encryptMessage or
                // counter parse leaves the previous value in place.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic secure_command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] currentResp = CPPUtils.getStringByte(encryPass);
                Log.e(TAG, "SecureAuthenticate: " + isAdminApp + "  " + Mac);
                // Both branches write the same bytes.
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureAuthenticate")) {
                        return false;
                    }
                } else {

                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureAuthenticate")) {
                        return false;
                    }

                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
        }
    }

    public class SecureUnlockAdmin extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber,counter;
        String Password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Mac = params[0];
                computeSessionKeyC = params[1];
                counter= params[2];
                Password = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                // Always "1730" plus the password's bytesString text. isAdminApp only chooses
                // between two identical writes.
                String password = "1730" + CPPUtils.bytesString(Password.getBytes());
                password = password.replaceAll(" ", "");

                String encryPass = CPPUtils.encryptMessage(password, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic secure_command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] currentResp = CPPUtils.getStringByte(encryPass);


                if (!isAdminApp) {
                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureUnlockAdmin")) {
                        return false;
                    }
                } else {

                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureUnlockAdmin")) {
                        return false;

                    }

                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
        }
    }

    public class secureCreateAdminPassword extends
            AsyncTask<String, Void, Boolean> {

        String Mac, password, serialNumber, counter, computeSessionkeyC;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                Mac = params[0];

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac))
                        .getmGattCharacteristics();

                serialNumber = params[1];

                // "0" is prefixed to the password and "1a" to the result, the same layout
                // secureCreatePassword uses for the admin app.
                password = "0" + params[2];

                computeSessionkeyC = params[3];

                counter = params[4];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                String secureCmdString = "1a" +

                        CPPUtils.bytesString(password.getBytes());
                secureCmdString = secureCmdString.replaceAll(" ", "");

                byte[] commandSecure = CPPUtils.getStringByte(CPPUtils.encryptMessage(secureCmdString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!writeSuccessToCharac(command_Characteristics, commandSecure, gattObject,
                        "secureCreateAdminPassword")) {
                    Log.e(TAG, "command_Characteristics write Failed");
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
            // Hides the create-password progress whether or not the write was queued.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));

        }
    }

    public class SecureAdminChangePassword extends
            AsyncTask<String, Void, Boolean> {

        String Mac, password, computeSessionKeyC;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String counter;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Shows progress on the change-password screen; onPostExecute hides it in every case.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                Mac = params[0];

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac))
                        .getmGattCharacteristics();

                password = params[1];
                computeSessionKeyC = params[2];
                counter = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                /**
                 * Write it to command characteristics...
                 */

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // The code "1a30" is followed directly by the password's bytesString text, with no
                // "0" or "1" prefix on the password itself.
                String commandString = "1a30" + CPPUtils.bytesString(password.getBytes());
                commandString = commandString.replaceAll(" ", "");


                byte[] command = CPPUtils.getStringByte
                        (CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                                deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!writeSuccessToCharac(command_Characteristics, command, gattObject,
                        "SecureAdminChangePassword")) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
        }
    }

    public class SetProximity extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        boolean Enabled;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                Enabled = strings[1].equalsIgnoreCase("true");
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bpGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bpGatt))
                    return false;
                // Uses the maxPathLoss characteristic and the five-argument writer. 80 enables and
                // 0 disables, written unencrypted, and the proximity preference is saved only
                // after the write is queued.
                BluetoothGattCharacteristic maxPathLoss_Characteristic = mGattCharacteristics.get(SampleGattAttributes.maxPathLoss_Characteristics_pos[0]).get(SampleGattAttributes.maxPathLoss_Characteristics_pos[1]);
                byte[] command = new byte[1];
                if (Enabled) {
                    command[0] = (byte) 80;
                    //   0x50 = 80

                } else {
                    command[0] = (byte) 0;

                }

                if (writeSuccessToCharac(maxPathLoss_Characteristic, command, bpGatt, "Set Proximity", command[0] + "")) {
                    String Key=AppConstants.removeCollons(Mac);
                    Preferences.setValue(getApplicationContext(),"BOOL_PROXIMITY_AUTOLOCK_"+Key,Enabled);

                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    Log.e(TAG, "MaxPathLoss_Characteristics write Failed");
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                // A failed write drops the link through disconnect. The disconnected callback then
                // chooses between closing and reconnecting.
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception ignored) {

            }
        }
    }

    public class SecureAdminDeleteAll extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        String password;
        String computeSessionKeyC;
        String counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                password = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bpGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bpGatt))
                    return false;
                BluetoothGattCharacteristic secure_command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // command 27 30 followed by the password bytes as hex
                String commandString = "2730" + CPPUtils.bytesString(password.getBytes());
                commandString = commandString.replaceAll(" ", "");
                String encryptedCommand = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command = CPPUtils.getStringByte(encryptedCommand);
                if (writeSuccessToCharac(secure_command_Characteristics, command, bpGatt, "SecureAdminDeleteAll/2730")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            // Reached only after a queued write, because every failure returns earlier.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
        }
    }

    public class SetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        int TimingValue;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                TimingValue = Integer.parseInt(strings[1]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt AutoLockTOGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, AutoLockTOGatt))
                    return false;
                BluetoothGattCharacteristic AutoLockTO_Characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] autoLockTO = new byte[1];
                // The timing becomes hex text, then bytes through getStringByte, and is appended
                // after the byte 29. The command goes unencrypted to the plain command
                // characteristic.
                byte[] length = CPPUtils.getStringByte(Integer.toHexString(TimingValue));
                autoLockTO[0] = (byte) 29;

                byte[] command = AppConstants.combineBytes(autoLockTO, length);


                if (writeSuccessToCharac(AutoLockTO_Characteristic, command, AutoLockTOGatt, "Set Inactivity Timeout", "29")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }
                //                    0x1d = 29

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {

                    // On success the decimal timing text is stored on the DeviceData. Any
                    // exception here, such as an unlisted address, is ignored.
                    int position = getGattObjectPosition(Mac);
                    deviceList.get(position).setAutoLockTiming(""+TimingValue);

                }
            } catch (Exception ignored) {

            }
        }
    }

    public class GetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt AutoLockTOGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, AutoLockTOGatt))
                    return false;
                BluetoothGattCharacteristic AutoLockTO_Characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] command = new byte[1];
                byte[] value = new byte[1];
                command[0] = (byte) 30;

                value[0] = (byte) 49;

                // Two plain bytes, 30 then 49, to the command characteristic. onPostExecute adds
                // nothing, so neither a busy reset nor a broadcast follows.
                byte[] commandWithStatus = AppConstants.combineBytes(command, value);

                if (writeSuccessToCharac(AutoLockTO_Characteristic, commandWithStatus, AutoLockTOGatt, "Get Inactivity Timeout", "30")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }
                //                30 = 0x1e

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }
    }

    public class queryPArameter extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        String serialNumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] status = new byte[1];
                // Plain byte 0x13 to the command characteristic. A failed write disconnects in
                // onPostExecute.
                status[0] = (byte) 0x13;

                if (writeSuccessToCharac(command_Characteristics, status, mGatt, "Query Size", "0x13")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {

                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception ignored) {

            }
        }
    }

    public class secureUnlock extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String Password;
        String serialNumber;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computeSessionKeyC = strings[1];
                counter = strings[2];
                Password = strings[3];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // "1731" plus the password's bytesString text, encrypted with the device's stored
                // key and UUID.
                String commandString = "1731" + CPPUtils.bytesString(Password.getBytes());
                commandString = commandString.replaceAll(" ", "");
                String encryptedCommand = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bpGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bpGatt))
                    return false;
                BluetoothGattCharacteristic secure_command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command = CPPUtils.getStringByte(encryptedCommand);
                if (writeSuccessToCharac(secure_command_Characteristics, command, bpGatt, "secureUnlock/1731")) {
                    Log.e(TAG, "doInBackground: Secure Unlock");
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "V_Exception...." + e.getMessage());
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            try {
                // The unlock progress is hidden here only on failure; on success it is left
                // showing.
                if (!aBoolean) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));

                }
            } catch (Exception ignored) {

            }
        }
    }

    public class secureLockDevWithoutDialog extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // An unknown Mac or a counter that is not a number is caught below and yields false.
            Boolean status = false;
            try {
                Mac = strings[0];
                computeSessionKeyC = strings[1];
                counter = strings[2];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                // "18" encrypted with the device's stored key and UUID, the same command
                // secureLockDev sends with a progress dialog.
                String commandString = "18";
                String encryptedCommand = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return status;
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command = CPPUtils.getStringByte(encryptedCommand);

                if (writeSuccessToCharac(characteristic, command, mGatt, "secureLockDevWithoutDialog/" + commandString)) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {

                    Log.e(TAG, "Command(Lock)_characteristic write Failed");
                    return status;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return status;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
        }
    }

    public class secureLockDev extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN",true, getString(R.string.Locking_Device));

        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        /**
         * A bad MAC or a non-numeric counter is caught and returns false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                computeSessionKeyC = params[1];
                counter = params[2];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String StringToSend = CPPUtils.encryptMessage("18", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // A failed gatt check leaves Success false without writing, and that is the value
                // returned.
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                    byte[] valu = CPPUtils.getStringByte(StringToSend);

                    if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureLockDev/18")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        Success = true;
                    }else{
                        Success = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return Success;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only the busy flag is cleared. The locking progress shown in onPreExecute is not
            // hidden here.
            setDeviceBusy(Mac,false);

        }
    }


    public class secureSetReadOnly extends AsyncTask<String, Void, Boolean> {

        String Mac, computeSessionKeyC, Counter,serialNumber;
        boolean Enable;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                Enable = params[1].equals("true");
                computeSessionKeyC = params[2];
                Counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                String StringToSend = "";
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                    if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                        // Enable sends "1f01" and otherwise "1f00". Both are encrypted with the
                        // key passed by the caller rather than the device's stored key.
                        if (Enable) {
                            StringToSend = CPPUtils.encryptMessage("1f01", Integer.parseInt(Counter), computeSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID());
                            BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                            byte[] valu = CPPUtils.getStringByte(StringToSend);
                            if (!isAdminApp) {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f01")) {
                                    Success = true;
                                }
                            } else {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f01")) {
                                    Success = true;
                                }

                            }

                        } else {
                            StringToSend = CPPUtils.encryptMessage("1f00", Integer.parseInt(Counter), computeSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID());
                            BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                            byte[] valu = CPPUtils.getStringByte(StringToSend);
                            if (!isAdminApp) {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f00")) {
                                    Success = true;
                                }
                            } else {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f00")) {
                                    Success = true;
                                } else {
                                    Success = false;
                                }

                            }

                        }
                        if (Success) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        return Success;
                    }

            } catch (Exception e) {
                Log.e(TAG, "V_Exception REad Only.." + e.getMessage());
                e.printStackTrace();
            }

            // A failed gatt check or an exception ends up here with Success still false.
            return Success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            try{
                if (!result) { //if function returns false
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    public class SecureChangeName extends AsyncTask<String, Void, Boolean> {
        String Mac, Name, computeSessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN",true, getString(R.string.changing_name));

        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                Name = params[1];
                computeSessionKeyC = params[2];
                counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String StringToSend = "";
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    // "1b" plus the name's bytesString text with spaces removed. The same text is
                    // built twice, once for the log label and once for encryption.
                    String commandString = ("1b" + CPPUtils.bytesString(Name.getBytes())).replaceAll(" ", "");
                    StringToSend = CPPUtils.encryptMessage(("1b" + CPPUtils.bytesString(Name.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                    byte[] valu = CPPUtils.getStringByte(StringToSend);

                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "SecureChangeName/" + commandString)) {
                            Success = true;
                        }
                    } else {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "SecureChangeName/" + commandString)) {
                            Success = true;
                        } else {
                            Success = false;
                        }

                    }
                }
                if (Success) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return Success;
            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            try{
                if (!result) { //if function returns false
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


    public class secureChangePassword extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter, password;
        boolean isAdminApp;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN",true, getString(R.string.changing_password));

        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[2];
                counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                // The new password gets a "1" prefix and goes behind "1a", the same layout as a
                // non-admin password creation.
                password = "1" + params[1];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String StringToSend = "";
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                    StringToSend = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    byte[] valu = CPPUtils.getStringByte(StringToSend);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureChangePassword/" + ("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""))) {
                            Success = true;
                        }
                    } else {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureChangePassword/" + ("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""))) {
                            Success = true;
                        } else {
                            Success = false;
                        }

                    }
                }
                if (Success) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return Success;
            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            try{
                if (!result) { //if function returns false
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                }
            }catch (Exception e){}

        }
    }


    public class SecureResetDev extends AsyncTask<String, Void, Boolean> {
        String serialNumber;
        String Password, computeSessionKeyC, counter, Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the reset progress on both the unlock and OTP screens. onPostExecute hides
            // both whatever the result.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",true, getString(R.string.Resetting_Device));
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN",true, getString(R.string.Resetting_Device));

        }


        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = params[1];
                Password = "1" + params[2];
                computeSessionKeyC = params[3];
                counter = params[4];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    // The command is "28" plus the serial's bytesString text, encrypted with the
                    // device's stored key and UUID.
                    String StringToSend = CPPUtils.encryptMessage(("28" + CPPUtils.bytesString(serialNumber.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] value = CPPUtils.getStringByte(StringToSend);
                    // The log tag strips spaces only from the bytesString part; the payload
                    // above strips the whole string. Both end up the same because "28" has no
                    // spaces.
                    if (writeSuccessToCharac(BluetoothGattChar, value, mBluetoothGatt, "SecureResetDev/" + ("28" + CPPUtils.bytesString(serialNumber.getBytes()).replaceAll(" ", "")))) {
                        Success = true;
                    }
                }
                if (Success) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return Success;
            } catch (Exception e) {
                Log.e("Disconnecting", "V_Exception.." + e.getMessage());
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",false, getString(R.string.Resetting_Device));
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN",false, getString(R.string.Resetting_Device));
            try{
                if (result) {
                    // A queued reset write stores "00" as the device's auto lock timing. An
                    // exception from the lookup is ignored.
                    deviceList.get(getGattObjectPosition(Mac)).setAutoLockTiming("00");
                }
            }catch (Exception e){}



        }

    }

    /**
     * creating a new password on the device:
     * the password string gets the prefix "1" (non-admin app) or "0" (admin app),
     * is hex encoded behind the command "1a", encrypted and written
     * to the secure command characteristic
     */
    public class secureCreatePassword extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, password, serialNumber, computeSessionkeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = strings[1];
                computeSessionkeyC = strings[3];
                counter = strings[4];
                isAdminApp = Boolean.parseBoolean(strings[5]);
              
                // The prefix is added here in the task, so callers pass the password without it.
                if (!isAdminApp) {
                    password = "1" + strings[2];
                } else {
                    password = "0" + strings[2];
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                // get the bluetooth gatt object of the device with the mac
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charac object to write
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

             
                // convert the password to a byte string behind the command header, without spaces
                String command = ("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", "");

                // encrypt the message
                String encrypted = CPPUtils.encryptMessage(command,
                        Integer.parseInt(counter),
                        deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                        deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // get the string to bytes with handmade function
                byte[] tempBytes = CPPUtils.getStringByte(encrypted);

                // non-admin app
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureCreatePassword/" + command)) {
                        return false;
                    }
                }
                // admin app
                else {
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureCreatePassword/" + command)) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The progress dialog is hidden only on failure; on success it is left showing.
            setDeviceBusy(Mac, false);
            try {
                if (!aBoolean) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



  
    /**
     * get inactivity timeout
     * writes the encrypted command "1e31" to the secure command characteristic
     */
    public class secureGetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, computesessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computesessionKeyC = strings[1];
                counter = strings[2];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // Encrypted with the caller's key and an empty UUID, while most secure commands
                // use the device's stored key and UUID. A counter of "null" text fails parseInt
                // and returns false.
                String encrypted = CPPUtils.encryptMessage("1e31",
                        Integer.parseInt(counter),
                        computesessionKeyC,"");

                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] tempBytes = CPPUtils.getStringByte(encrypted);

                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureGetInActivityTimeOut/" + "1e31")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
        }
    }



    /**
     * sending inactivity timeout that comes from the ui
     */
    public class secureSetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, computesessionKeyC, counter, strTiming;
        int TimingValue;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                TimingValue = Integer.parseInt(strings[1]);
                computesessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // two-digit timing value: decimal up to 9, hex above
                if (TimingValue <= 9) {
                    strTiming = "0" + TimingValue;
                } else {
                    // Values of 256 or more give three or more hex digits, for example 300 gives
                    // "12c" and the command "1d12c". Values from 10 to 15 give a single digit such
                    // as "a", which the length check pads to "0a".
                    strTiming = "" + Integer.toHexString(TimingValue);
                }

                if (strTiming.length() < 2) {
                    strTiming = "0" + strTiming;
                }

                // create command string using the value of the timing
                String strCommand = "1d" + strTiming;

                String encrypted = CPPUtils.encryptMessage(strCommand,
                        Integer.parseInt(counter),
                        deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                        deviceList.get(getGattObjectPosition(Mac)).getUUID());
                // now write this value to the device

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                
                byte[] tempBytes = CPPUtils.getStringByte(encrypted);
                // send the bytes now
                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureSetInActivityTimeOut/" + strCommand)) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            try {
                if (aBoolean) {
                    // position of the device in the device list
                    int tempPos = getGattObjectPosition(Mac);

                    // A zero timing also clears the inactivity auto-locked flag. The timing is
                    // stored as decimal text, so 10 is saved as "10".
                    if (TimingValue == 0) {
                        deviceList.get(tempPos).setInActivityAutoLocked(false);
                    }
                    deviceList.get(tempPos).setAutoLockTiming("" + TimingValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class secureSetProximity extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean Enabled;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                Enabled = strings[1].equalsIgnoreCase("true");
                computeSessionKeyC = strings[2];
                counter = strings[3];


                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] tempBytes;
                // "2e0060" turns proximity on and "2e0000" turns it off, both encrypted with the
                // device's stored key. The preference is saved only after the write is queued.
                if (Enabled) {
                    // 1. Turn On
                    String enCmdProximity = CPPUtils.encryptMessage("2e0060",
                            Integer.parseInt(counter),
                            deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                            deviceList.get(getGattObjectPosition(Mac)).getUUID());

                    tempBytes = CPPUtils.getStringByte(enCmdProximity);
                    // send the bytes now
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureSetProximity/" + "2e0060")) {
                        return false;
                    }

                } else {
                    // 2. Turn Off
                    String disCmdProximity = CPPUtils.encryptMessage("2e0000",
                            Integer.parseInt(counter),
                            deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                            deviceList.get(getGattObjectPosition(Mac)).getUUID());

                    tempBytes = CPPUtils.getStringByte(disCmdProximity);
                    // send the bytes now
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureSetProximity/" + "2e0000")) {
                        return false;
                    }
                }

                Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac), Enabled);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));


        }
    }

    public class GetNickName extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, computSessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // Only the counter is read from the arguments here; the key and UUID come from the
                // DeviceData.
                counter = strings[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // encrypt the get nickname command
                String encrypted = CPPUtils.encryptMessage("33",
                        Integer.parseInt(counter),
                        deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                        deviceList.get(getGattObjectPosition(Mac)).getUUID());


                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] tempBytes = CPPUtils.getStringByte(encrypted);
                // send the bytes now
                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "GetNickName/" + "33")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "Get Nick Name");


        }
    }
    public class GetLastAuth extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac,computSessionKeyC,counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // Like GetNickName, only the counter is taken from the arguments, and the command
                // "19" is encrypted with the device's stored key and UUID.
                counter = strings[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // encrypt the get last auth command
                String encrypted = CPPUtils.encryptMessage("19",
                                                                    Integer.parseInt(counter),
                                                                    deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                                                                    deviceList.get(getGattObjectPosition(Mac)).getUUID());


                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    Log.e(TAG, "doInBackground: checkCharacNGatt");
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

              
                byte[] tempBytes = CPPUtils.getStringByte(encrypted);
                // send the bytes now
                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "GetLastAuth/" + "19")) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: "+Mac+" : "+"GetLastAuth" );


        }
    }

    // SECURE METHODS

    public class secureQuery extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber, Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // A single unencrypted byte 0x2c to the plain command characteristic. The
                // encryption and command watchdogs resend this after a reconnect.
                byte[] byteArray = {0x2c};
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "secureQuery/".concat(AppConstants.bytesToHex(byteArray))))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only exceptions reach this line; they are logged and reported as false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "secureQuery");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class SecureFinish extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // Joins 0x2a with the last chunk in the stored list. An empty list makes get(-1)
                // throw, which ends in false.
                byte[] byteArray = AppConstants.combineBytes(new byte[]{0x2a}, deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().size() - 1));
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "SecureFinish/".concat(AppConstants.bytesToHex(byteArray)))) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "SecureFinish");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class appendArgument extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, chunkCounter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                chunkCounter = params[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt)) {
                    return false;
                }
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // chunkCounter is a decimal index into the stored chunk list. The chunk is written
                // unencrypted, unlike in secureAppendArgument.
                byte[] byteArray = (deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter)));
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "appendArgument/".concat(AppConstants.bytesToHex(byteArray))))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception append argument...." + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "appendArgument");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class secureNewSerialNo extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        BluetoothGattCharacteristic charac;
        BluetoothGatt bGatt;
        String computeSessionkeyC, counter, Mac;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = params[1];
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);


                // "31" encrypted with the caller's key and the device's UUID. The space removal
                // has nothing to strip here.
                String command = "31";
                String command2 = command.replaceAll(" ", "");
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), computeSessionkeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, byteArray, bGatt, "secureNewSerialNo/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The base AsyncTask onPostExecute does nothing, so calling it after the busy reset
            // changes nothing.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "secureNewSerialNo");
            super.onPostExecute(aBoolean);
        }
    }

    public class GetSecureRoleDev extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        BluetoothGattCharacteristic charac;
        BluetoothGatt bGatt;
        String computSessionKeyC, counter, Mac;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computSessionKeyC = params[1];
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                // Encrypts "1531" with the caller's key before the gatt check, so an unlisted
                // address fails on get(-1) here.
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("1531", Integer.parseInt(counter), computSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(charac, byteArray, bGatt, "GetSecureRoleDev/1531")) {
                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + "false  Get Role");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "GetSecureRoleDev");

        }
    }

    public class secureNewSerialNoLongResponse extends AsyncTask<String, Void, Boolean> {
        String computeSessionkeyC, counter, Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        BluetoothGattCharacteristic charac;
        BluetoothGatt bGatt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = params[1];
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // "520c" encrypted with the device's stored key and UUID.
                String command = "520c";
                String command2 = command.replaceAll(" ", "");

                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, byteArray, bGatt, "secureNewSerialNoLongResponse/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "secureNewSerialNoLongResponse");
        }
    }

    public class SecureGetAppData extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC, counter, value, Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);


                BluetoothGatt bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;


                String command_main = "24" + value;
                String command2 = command_main.replaceAll(" ", "");
                // The fourth encryptMessage argument is the device address, where most commands
                // pass getUUID(). value is the hex text chosen by secureGetAppDataCommand.
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));

                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "SecureGetAppData/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
        }
    }

    public class SecureSetAppData extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC, counter, value, Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows progress under the SET_APP_DATA action; onPostExecute only clears the busy
            // flag.
            broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;


                // "23" plus the hex text of the app data bytes, encrypted like SecureGetAppData,
                // with the device address where the UUID usually goes.
                String command_main = "23" + value;
                String command2 = command_main.replaceAll(" ", "");

                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));

                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "SecureSetAppData/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
        }
    }

    public class readResponse extends AsyncTask<String, Void, Boolean> {
        String Mac;
        int counter;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                counter = Integer.parseInt(params[1]);
                if (deviceList.size() > 0) {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                }
                // The flag is cleared before anything is written, so every early return or caught
                // exception below leaves it false. Only a completed write sets it back to true.
                // The size check above guards only the characteristics lookup: on an empty
                // deviceList this get throws, and the catch turns that into a false result.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // command: opcode followed by the response counter
                byte[] opcode = new byte[1];
                // The cast keeps the low eight bits, so 18 is sent as 0x12 and 300 as 0x2C.
                byte[] Counter = new byte[1];
                opcode[0] = 0x12;
                Counter[0] = (byte) counter;
                byte[] value = AppConstants.combineBytes(opcode, Counter);
                if (writeSuccessToCharac(mCommandcharacteristic, value, mGatt, "readResponse" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }

                if (deviceList.size() > 0) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "readResponse");

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    false, getString(R.string.writing));
        }
    }

    public class secureStart extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] opcode = new byte[1];
                byte[] Counter = new byte[1];
                byte[] lockType = new byte[1];
                opcode[0] = (byte) 0x29;
                Counter[0] = (byte) 0x2A;
                lockType[0] = (byte) 0x06;
                // Three plain bytes in this order: 0x29, 0x2A, 0x06, written unencrypted.
                byte[] value = AppConstants.combineBytes(AppConstants.combineBytes(opcode, Counter), lockType);
                if (writeSuccessToCharac(mCommandcharacteristic, value, mGatt, "secureStart" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : " + "secureStart");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    false, getString(R.string.writing));
        }
    }

    public class secureAppendArgument extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String chunkCounter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                chunkCounter = params[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false)
                {
                    return false;
                }
                byte[] value = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter));
                // The counter is read with getEncryptionCounter and not incremented, so the chunk
                // uses the value currently stored under R.string.app_name_bt.
                int counter_idx = deviceList.get(getGattObjectPosition(Mac)).getEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                String message = CPPUtils.bytesString(value).replaceAll(" ","");
                // the chunk is encrypted with the session key before it is written
                byte[] encryptedData = CPPUtils.getStringByte(CPPUtils.encryptMessage(message, counter_idx, deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // The log label shows the plain chunk, while the encrypted bytes are what is
                // written.
                if (writeSuccessToCharac(mCommandcharacteristic, encryptedData, mGatt, "appendArgument" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception ex) {
                Log.e(TAG, "Exception append argument...." + ex.getMessage());
                ex.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "appendArgument");
        }
    }

    public class getDeviceID extends AsyncTask<String, Void, Boolean> {
        DeviceData data;
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        public getDeviceID(DeviceData data) {
            this.data = data;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                // a device not yet in deviceList is looked up in the candidate list
                try
                {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                }
                catch (Exception e)
                {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);

                }
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] opcode = new byte[1];
                opcode[0] = 0x14;
                // Plain byte 0x14 to the command characteristic.
                if (writeSuccessToCharac(mCommandcharacteristic, opcode, mGatt, "getDeviceID" + "/" + AppConstants.bytesToHex(opcode)) == false) {
                    return false;
                }
                // The success flag goes to whichever list holds the device, using the same lookup
                // that falls back on an exception.
                try
                {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                catch (Exception e)
                {
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : " + "getDeviceID");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    false, getString(R.string.writing));
        }
    }


    public class GetPackageDescription extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                try
                {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                }
                catch (Exception e)
                {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);

                }
                BluetoothGatt mGatt = getGattObject(Mac);
                byte[] opcode = new byte[1];
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                opcode[0] = (byte) 0x32;
                // The label shows the opcode as a decimal int, so 0x32 is logged as
                // "GetPackageDescription/50".
                if (writeSuccessToCharac(mCommandcharacteristic, opcode, mGatt,  "GetPackageDescription" + "/" + String.valueOf((int) opcode[0])) == false) {
                    return false;
                }
                try
                {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                catch (Exception e)
                {
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only the busy flag is cleared. The device's reply arrives later as a notification
            // and is broadcast from onCharacteristicChanged.
            setDeviceBusy(Mac, false);
        }
    }

    public class GetFirmwareVersion extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                try
                {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                }
                catch (Exception e)
                {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);

                }
                BluetoothGatt mGatt = getGattObject(Mac);
                byte[] value = new byte[2];
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // Two plain bytes, 0x54 then 0x02. The device is looked up in deviceList first and
                // in the candidate list if that throws.
                value[0] = 0x54;
                value[1] = 0x02;
                if (writeSuccessToCharac(mCommandcharacteristic, value, mGatt, "GetFirmwareVersion" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }
                try
                {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                catch (Exception e)
                {
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // No broadcast follows, so receivers learn the version only from the notification that
            // answers the write.
            setDeviceBusy(Mac, false);
        }

    }

}
