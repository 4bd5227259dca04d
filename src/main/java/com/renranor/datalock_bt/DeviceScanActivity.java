/*
 * Runs the drive-list screen and steps each Bluetooth LE drive through connection and a secure
 * session, reacting to replies that BluetoothScanQueueService relays. The activity binds the
 * service and shares the service's DeviceData list with an ActionBroadcastReceiver and the
 * RecyclerView adapter. It registers itself as that receiver's listener, so each handler finds a
 * drive by address through getGattObjectPosition and edits the shared entry. On a zero status byte
 * at data[1], most handlers issue the next service command, forming a chain from package
 * description and firmware version through secure start, chunked arguments, secure finish and
 * secure query to serial number, app data and proximity.
 */
package com.renranor.datalock_bt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_bt.adapters.DeviceRecyclerViewAdapter;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.WearableDevice;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.daimajia.swipe.util.Attributes;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceScanActivity extends DataLockApplication implements DataClient.OnDataChangedListener {

    private static final String TAG = "DeviceScanActivity";
    /**
     * Static handle to the running screen, assigned in onBleSatisfy once the BLE requirement is
     * met; it stays null until then.
     */
    public static Activity act;
    /**
     * Static across instances. Set true when a factory reset completes, either directly in
     * commandFactoryReset or through the reset path in commandSecureQuery. Cleared on a non-zero
     * app data reply. While true, disconnectDevice leaves UnlockActivity and SettingsActivity
     * open.
     */
    public static boolean isResetDone = false;
    public BluetoothScanQueueService mBluetoothLeService;
    /**
     * Points at this activity. Inner classes and worker threads use it for counters, preferences
     * and starting activities.
     */
    public Context mContext = this;
    Date encryptionTime;
    Gson gson;
    List<WearableDevice> wearableDeviceList;
    RequestQueue requestQueue;
    /**
     * Armed by the first back press and cleared by a handler 2000 ms later; a second press inside
     * that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Scratch copy of the per-drive chunk index. The DeviceData value is the authoritative one and
     * is re-read before each use and written back after.
     */
    int chunkCounter = 0;
    /**
     * Set after a secure start that follows a scan result. With it set, status code 6 in
     * statusCharacteristics removes the drive through a dialog instead of only disconnecting.
     */
    boolean isSecureStartFromScan = false;
    /**
     * Set when commandFactoryReset gets a reply code other than 0 or 2. commandSecureQuery then
     * finishes the reset once the drive reports unlocked, and clears this flag with countForReset.
     */
    boolean isFromReset = false;
    int countForReset = 0;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private RecyclerView rv_deviceList;
    private TextView tv_title;
    /**
     * The service's own list object, taken in onServiceConnected, so every edit here is also seen
     * by the service and by ActionBroadcastReceiver. Positions come from
     * mBluetoothLeService.getGattObjectPosition, which yields -1 for an unknown address.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Devices reported by scans, kept free of duplicates by addIfAbsent in deviceScanResult.
     * disconnectDevice picks its full reset only when this list is non-empty.
     */
    private CopyOnWriteArrayList<BluetoothDevice> mLeDevices;
    private DeviceRecyclerViewAdapter deviceAdapter;
    /**
     * Shows the progress dialog with the message extra or dismisses it, driven by the boolean
     * extra. It relies on progressDialog having been created in onCreate before registration.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN")) {
                boolean isCreate = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String msg = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (isCreate) {
                    progressDialog.setMessage(msg);
                    progressDialog.show();
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Gates the toolbar plus button that opens ScanActivity. Connection and handshake handlers
     * clear it, and completion, removal, disconnect and reset handlers set it again.
     */
    private boolean isEncryptionProcessFinish = true;
    private ActionBroadcastReceiver actionBroadcastReceiver;

    private static final int REQUEST_CODE_2FA_OTP = 100;
    private static final int REQUEST_CODE_REMOTE_WIPE_EXECUTION_ENABLE = 80;

    /**
     * Backing field for getInstance, assigned in onCreate; it refers to the most recently created
     * instance.
     */
    static DeviceScanActivity deviceScanActivity;

    /**
     * Builds the filter used to register actionBroadcastReceiver. It covers GATT connection
     * events, data, scan results, adapter state changes, the two close-other-apps actions and
     * START_SERVICE. Both onServiceConnected and startSecureCommand register the receiver with
     * this filter.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.DEVICE_SCAN_RESULT");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("START_SERVICE");
        return intentFilter;
    }

    public static DeviceScanActivity getInstance(){
        return deviceScanActivity;
    }


    /**
     * Creates the progress dialog before registering mBroadcastReceiver, because that receiver
     * calls setMessage on it without a null check. The service binding started here drives
     * everything else: the list, the receiver and the BLE check all wait for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        gson = new Gson();
        deviceScanActivity = this;
        progressDialog = new ProgressDialog(this);

         /* check if ble is supported on the device */
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.Alert_Not_Supported_Message, Toast.LENGTH_SHORT).show();
            finish();
        }

        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN"));
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // From here on deviceList is the same object the service holds, and
            // ActionBroadcastReceiver gets that same list and service.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            actionBroadcastReceiver = new ActionBroadcastReceiver(deviceList, mBluetoothLeService);
            try {
                // The same receiver goes to the system broadcasts with the GATT filter and to
                // LocalBroadcastManager for current-command updates. A registration failure is
                // only printed, and setup continues.
                registerReceiver(actionBroadcastReceiver, makeGattUpdateIntentFilter());
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                IntentFilter intentFilter = new IntentFilter("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND");
                localBroadcastManager.registerReceiver(actionBroadcastReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A false result from the service's initialize ends the screen, but the support check
            // below still runs in this same call.
            if (!mBluetoothLeService.initialize()) {
                AppLog.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            // The support test repeats the PackageManager BLE feature check from onCreate. Only
            // when it passes does checkBleRequirement from the base class run.
            if (!isDeviceSupported()) {
                Toast.makeText(getApplicationContext(), "Device not Supported", Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG, "NEW checkBleRequirement......");
                checkBleRequirement();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
            // Handlers below dereference mBluetoothLeService directly, so after this point they
            // rely on no further events arriving.
            mBluetoothLeService = null;
        }
    };

    /**
     * setComponents runs first, and through setControls it loads the saved drives into deviceList.
     * An empty list at the check therefore means no drive was ever saved, which opens ScanActivity
     * with request code 101. Otherwise, or when no list exists, the service starts scanning with
     * both flags true.
     */
    @Override
    public void onBleSatisfy() {
        super.onBleSatisfy();
        int value = Build.VERSION.SDK_INT;
        setComponents();
        setListeners();
        act = this;
        if (deviceList != null) {
            if (deviceList.size() == 0) {
                Intent intent = new Intent(this, ScanActivity.class);
                startActivityForResult(intent, 101);
            } else {
                mBluetoothLeService.scanForDevices(true, true);
            }
        } else {
            mBluetoothLeService.scanForDevices(true, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.e(TAG, "onPause: ");
        if (deviceAdapter != null)
            notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.e(TAG, "onResume: ");
        if (deviceAdapter != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActionBroadcastReceiver.setOnReceiveBroadcastListener(this);
        Wearable.getDataClient(this).addListener(this);
    }

    @Override
    protected void onStop() {
        Log.i("DataLockApplication", "onStop Called");
        Wearable.getDataClient(this).removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(mBroadcastReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.commandQueue.clear();
                unbindService(mServiceConnection);
                // Reached only when the service was still connected. After unbinding, the process
                // is killed, so nothing queued later in this process runs.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the drive address as a global broadcast so other screens can reload that drive's
     * status.
     */
    private void broadcastStatusUpdate(String address) {
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    /**
     * Sends the optional-data broadcast with the address and then calls setWearableDeviceData,
     * whose body is empty.
     */
    private void broadcastUpdateOptional(String address) {
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
        setWearableDeviceData();
    }

    private void setWearableDeviceData() {
    }

    /**
     * True when the package manager reports the Bluetooth LE feature; onServiceConnected shows a
     * toast and skips the BLE requirement check when false.
     */
    public boolean isDeviceSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Posts the refresh to the UI thread so that handlers and worker threads can call it. A null
     * adapter, as before setControls, makes it a no-op.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same as notifyDataSetChanged but rebinds only one row. The position is captured when the
     * Runnable is built, not when it runs.
     */
    public void notifyItemChanged(int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            String address = data.getExtras().getString("Address");
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            deviceList.get(pos).setUUID(address);
            CPPUtils.initSecurestate(deviceList.get(pos).getUUID());
            CPPUtils.setIdentity("*", deviceList.get(pos).getUUID());
            CPPUtils.composeSecureStart(deviceList.get(pos).getUUID());
            CPPUtils.printSecureState(deviceList.get(pos).getUUID());
            mBluetoothLeService.secureStart(address);
            isSecureStartFromScan = true;
        }

        // After the OTP screen, a drive that is not authenticated opens UnlockActivity with
        // isUnlock false. An authenticated but locked drive opens it with isUnlock true. Any other
        // state opens nothing.
        if (requestCode == REQUEST_CODE_2FA_OTP && data != null) {
            String mac = data.getStringExtra("Mac");
            int pos = mBluetoothLeService.getGattObjectPosition(mac);
            if (!deviceList.get(pos).isAuthenticated()) {
                Intent intent = new Intent(mContext, UnlockActivity.class);
                intent.putExtra("Mac", mac);
                intent.putExtra("isUnlock", false);
                mContext.startActivity(intent);
            } else if (deviceList.get(pos).isDeviceLocked()) {
                Intent intent = new Intent(mContext, UnlockActivity.class);
                intent.putExtra("Mac", mac);
                intent.putExtra("isUnlock", true);
                mContext.startActivity(intent);
            }
        }

    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // Each pass reads the first key again because the previous pass removed an entry; the
            // loop ends when the map has no keys left.
            while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                BluetoothGatt bluetoothGatt = mBluetoothLeService.mBluetoothGattMap.get(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    mBluetoothLeService.mBluetoothGattMap.remove(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                }
            }
            mBluetoothLeService.mBluetoothGattMap.clear();
            mBluetoothLeService.scanForDevices(false, false);
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Handler() binds to the current thread's looper, which is the main thread here, and
        // clears the flag after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Dumps the current logcat buffer into a file named after app_name_bt at the external storage
     * root by running a shell command. Any failure is only printed.
     */
    private void enableLogs() {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/" + mContext.getResources().getString(R.string.app_name_bt) + ".log");
            file.mkdirs();
            file.createNewFile();
            String cmd = "logcat -d -f" + file.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the remote-wipe check reply. It hides the row's encryption label and reads
     * ResetRequired and Ok from each top-level node, so the last node wins. Ok true with a reset
     * sends secureResetDevice under a fresh counter. Ok true without a reset clears the
     * remote-reset flag, and Ok false shows a toast.
     */
    private void processRemoteWipe(String res, DeviceData device) {
        Log.d("API Response : ", res);

        // findViewByPosition returns null for rows not laid out, such as rows scrolled off screen,
        // so the label is hidden only for a visible row.
        if (rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress())) != null) {
            View tv_encryption = rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress())).findViewById(R.id.tv_Encryption);
            tv_encryption.setVisibility(View.GONE);
        }
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(res);
        NodeList nl = doc.getChildNodes();
        boolean result = false;
        boolean isReset = false;
        // getChildNodes of the Document gives its top-level nodes, and each is cast to Element;
        // the values from the last node overwrite earlier ones.
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            isReset = parser.getValue(e, "ResetRequired").equalsIgnoreCase("true");
            result = parser.getValue(e, "Ok").equalsIgnoreCase("true");
        }

        Log.i("Api Status : ", result + "");
        if (result) {
            if (isReset) {
                progressDialog.setMessage("Resetting Device");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Each secure command needs a new counter. It is incremented and stored before the
                // command is built, so the drive and the saved value agree.
                int counter = device.incrementEncryptionCounter(this, getResources().getString(R.string.app_name_bt));
                device.setEncryptionCounter(counter, this, getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureResetDevice(device.getDeviceAddress(), device.getDeviceID(), device.getComputeSessionKeyC(), counter, device.isUnlocked);
            } else {
                device.setRemoteResetRequire(false);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Couldn't enable Remote Wipe", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server whether the drive must be wiped. It uses a new Volley queue for each call,
     * posts the remote-wipe login and password hash from string resources as form fields, and
     * gives the reply to processRemoteWipe. A success response also dismisses the dialog and sets
     * RESULT_CANCELED on this activity.
     */
    public void checkRemoteWipe(final DeviceData device) {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String url = null;
        try {
            // Uri.encode leaves letters, digits and underscores alone and escapes the bar, so
            // serial ABC gives driveInfo=UAC_DI_1_0%7CABC. If building the URL throws, url stays
            // null.
            url = WebServices.CHECK_REMOTE_WIPE_RESET +
                    "&driveInfo=" + Uri.encode("UAC_DI_1_0|") +
                    "" + device.getSerialNumber() +
                    "&security=2";

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Request URL : ", WebServices.CHECK_REMOTE_WIPE_RESET);

        // Request a string response from the provided URL; the login and password go in the body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("SMS Response : ", response);
                        setResult(RESULT_CANCELED);
                        processRemoteWipe(response, device);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the encryption label is hidden and the dialog dismissed. The
                // null-message test comes first, so any error whose getMessage() is null ends in
                // that empty branch. Only a NoConnectionError that reaches its own branch marks
                // the drive as needing a remote reset and tells the user to check the connection.
                if (rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress())) != null) {
                    View tv_encryption = rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress())).findViewById(R.id.tv_Encryption);
                    tv_encryption.setVisibility(View.GONE);
                }
                progressDialog.dismiss();
                AppLog.e("Request Failed : ", error.toString());
                if (("" + error.getMessage()).equals("null")) {

                } else if (error instanceof TimeoutError) {

                } else if (error instanceof NoConnectionError) {
                    device.setRemoteResetRequire(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {

                } else if (error instanceof ServerError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof ParseError) {

                }


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("login", getString(R.string.username_remote_wipe));
                params.put("passwordHash", getString(R.string.password_remote_wipe));
                return params;
            }
        };
        // Each attempt waits up to 25000 ms before timing out, with Volley's default retry count
        // and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Copies each discovered service's characteristics into its own list, keeping the service
     * order, and stores the outer list on the drive. onPostExecute later indexes it with the
     * two-element status_Characteristics_pos array. A null service list or an unknown address
     * leaves the drive untouched.
     */
    private void saveGattServices(List<BluetoothGattService> gattServices, String address) {
        if (gattServices == null)
            return;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
                new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            AppLog.e(TAG, "saveGattServices: " + gattService.getUuid().toString());
            final List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>(gattCharacteristics);
            mGattCharacteristics.add(charas);
        }

        int pos = mBluetoothLeService.getGattObjectPosition(address);
        if (pos != -1 && deviceList.get(pos) != null) {
            deviceList.get(pos).setmGattCharacteristics(mGattCharacteristics);
        }
    }

    /**
     * Looks up the toolbar, its title and the list view, and must run before setControls, which
     * uses all three.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        rv_deviceList = findViewById(R.id.rv_deviceList);
        setControls();
    }

    private void setControls() {
        // This queue serves send2FAOtpRequest, while checkRemoteWipe creates a separate one for
        // each call.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        wearableDeviceList = new ArrayList<>();
        tv_title.setText(getResources().getString(R.string.Search_Device_Title));
        toolbar.inflateMenu(R.menu.menu);
        TextView text = findViewById(R.id.text);
        text.setText(getResources().getString(R.string.info_Device));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_plus));
        // The plus button opens ScanActivity with request code 101, but only while no connection
        // or handshake is running.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEncryptionProcessFinish) {
                    Intent intent = new Intent(DeviceScanActivity.this, ScanActivity.class);
                    startActivityForResult(intent, 101);
                }
            }
        });
        mLeDevices = new CopyOnWriteArrayList<BluetoothDevice>();
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        // Appends the saved drive list to the service's list; the third argument is passed through
        // to SharedPrefsUtils as is.
        deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 2));
        if (deviceList != null) {
            // Marks every saved drive disconnected, not found and without a secure query, saving
            // the whole list after each entry. The list is then cleared and reloaded, so it holds
            // the saved copies with these reset values.
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).setLockStatus(R.string.Status_Disconnected);
                deviceList.get(i).setStatusFound(false);
                deviceList.get(i).setSecureQueryPerformed(false);
                SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
            }
            deviceList.clear();
            deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 2));

            // The adapter gets the shared list, so row positions equal deviceList positions and
            // getGattObjectPosition results. Its callbacks route deletion to a confirmation
            // dialog, remote wipe to RemoteWipeActivity with code 80, lock to secureLockDev under
            // a new counter, and 2FA unlock to the OTP request.
            deviceAdapter = new DeviceRecyclerViewAdapter(this, deviceList) {
                @Override
                protected void deleteDevice(int pos, DeviceViewHolder viewHolder) {
                    showAlertDeleteAllConfirmation(DeviceScanActivity.this, pos, viewHolder);
                }

                @Override
                protected void remoteWipe(int pos, DeviceViewHolder viewHolder) {
                    Intent intent = new Intent(DeviceScanActivity.this, RemoteWipeActivity.class);
                    intent.putExtra("device_address", deviceList.get(pos).getDeviceAddress());
                    startActivityForResult(intent, REQUEST_CODE_REMOTE_WIPE_EXECUTION_ENABLE);
                }

                @Override
                protected void onLockDevice(int pos) {
                    int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureLockDev(deviceList.get(pos).getDeviceAddress(), deviceList.get(pos).getComputeSessionKeyC(), "" + counter);
                }

                @Override
                protected void on2FAUnlock(int pos) {
                    send2FAOtpRequest(pos);
                }

                @Override
                protected boolean isDeviceConnecting() {
                    return false;
                }
            };

            // Multiple mode lets several rows stay swiped open at once; disconnectDevice and the
            // progress-dialog handler close them all with closeAllItems.
            deviceAdapter.setMode(Attributes.Mode.Multiple);
            rv_deviceList.setAdapter(deviceAdapter);
        }
    }

    /**
     * Parses the 2FA reply. Message, Ok and ConfirmationCode are read from every
     * ConfirmationPasswordAnswer element, and the last element wins. With Ok true,
     * ConfirmOtpActivity opens with the code as otp, and its result comes back to onActivityResult
     * under REQUEST_CODE_2FA_OTP. Otherwise nothing happens and the user sees nothing further.
     */
    private void processResponse(String res, int position) {
        Log.d("API Response : ", res);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(res);
        NodeList nl = doc.getElementsByTagName("ConfirmationPasswordAnswer");
        boolean result = false;
        String key = "";
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String message = parser.getValue(e, "Message");
            result = parser.getValue(e, "Ok").equalsIgnoreCase("true");
            key = parser.getValue(e, "ConfirmationCode");
        }
        Log.i("Api Status : ", result + "");
        if (result) {

            Intent intent = new Intent(this, ConfirmOtpActivity.class);
            intent.putExtra("device_address", deviceList.get(position).getDeviceAddress());
            intent.putExtra("otp", key);
            intent.putExtra("showResetOption", "true");
            intent.putExtra("request_code", REQUEST_CODE_2FA_OTP);
            startActivityForResult(intent, REQUEST_CODE_2FA_OTP);
        }
    }

    /**
     * Requests a 2FA code by GET for the drive at the given position of the service list. The
     * reply goes to processResponse. The dialog is shown before its message is set, and a success
     * or error reply dismisses it.
     */
    private void send2FAOtpRequest(final int position) {
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));

        DeviceData device = mBluetoothLeService.getDeviceList().get(position);

        String url = null;
        try {
            // The query joins the encoded drive prefix and serial, the encoded 2FA message text
            // resource, the BT client code and security=2 onto the base URL.
            url = WebServices.VALIDATE_2FA +
                    "&driveInfo=" + Uri.encode("UAC_DI_1_0|") + device.getSerialNumber() +
                    "&smsMessageText=" + Uri.encode(getResources().getString(R.string.drive_2fa_code)) +
                    "&clientAppCode=" + WebServices.CLIENTCODE_BT +
                    "&security=2";

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Request URL : ", url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        Log.i("SMS Response : ", response);
                        processResponse(response, position);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppLog.e("Request Failed : ", error.toString());
                // A failure with a null message whose class is exactly VolleyError sends the whole
                // request again by calling this method. Subclasses such as TimeoutError skip this
                // branch, and only NoConnectionError produces a toast.
                if (("" + error.getMessage()).equals("null") && error.getClass() == VolleyError.class) {
                    send2FAOtpRequest(position);
                } else if (error instanceof TimeoutError) {

                } else if (error instanceof NoConnectionError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {

                } else if (error instanceof ServerError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof ParseError) {

                }


            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }


    private void setListeners() {
        // Only the help item opens a screen, but every item is reported as handled by returning
        // true.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent intent = new Intent(mContext, HelpActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    private void setTimeOut(int position, String address) {
    }


    /**
     * Asks before removing a drive. Confirming disconnects it, hides the row's encryption label
     * and clears its button text. It then removes the entry, saves the list and notifies the
     * removal plus a range change so later rows rebind with their shifted positions. The position
     * is the one captured when the dialog opened.
     */
    private void showAlertDeleteAllConfirmation(Context context, final int position, final DeviceRecyclerViewAdapter.DeviceViewHolder viewHolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Title_Remove);
        builder.setMessage(String.format(getString(R.string.Alert_Remove_From_List), deviceList.get(position).getDeviceName()))
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (deviceList.size() > 0) {
                            try {
                                mBluetoothLeService.disconnectDeviceWithoutCheck(deviceList.get(position).getDeviceAddress(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            viewHolder.tv_Encryption.setVisibility(View.GONE);

                            isEncryptionProcessFinish = true;
                            viewHolder.btn_connect.setText("");
                            deviceList.remove(position);
                            SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
                            deviceAdapter.notifyItemRemoved(position);
                            deviceAdapter.notifyItemRangeChanged(position, deviceAdapter.getItemCount());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Alert_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown after a failed secure start. The dialog cannot be cancelled, and OK disconnects the
     * drive, removes it from the list and saved data, and re-enables the plus button. Nothing is
     * removed when the list is already empty.
     */
    private void showFailedEncryptionAndRemoveDrive(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alert_Encryption_Failed_Title);
        builder.setMessage(R.string.Alert_ValidDeviceID_Message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (deviceList.size() > 0) {
                    isEncryptionProcessFinish = true;
                    try {
                        mBluetoothLeService.disconnect(deviceList.get(position).getDeviceAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deviceList.remove(position);
                    SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
                    deviceAdapter.notifyItemRemoved(position);
                    deviceAdapter.notifyItemRangeChanged(position, deviceAdapter.getItemCount());
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts a secure session for the address in the intent. It registers the receiver again,
     * resets chunk index, query and ID flags, prepares the native secure state keyed by the
     * address, then sends secureStart. The native state must be composed first, because
     * secureStart runs right after on the same thread.
     */
    protected void startSecureCommand(Intent intent) {
        registerReceiver(actionBroadcastReceiver, makeGattUpdateIntentFilter());
        String address = intent.getExtras().getString("Address");
        int position = mBluetoothLeService.getGattObjectPosition(address);
        deviceList.get(position).setUUID(address);
        deviceList.get(position).setChunkCounter(0);
        deviceList.get(position).setSecureQueryPerformed(false);
        deviceList.get(position).setDeviceIdFetched(false);
        deviceList.get(position).setEncrypted(true);
        CPPUtils.initSecurestate(deviceList.get(position).getUUID());
        CPPUtils.setIdentity("*", deviceList.get(position).getUUID());
        CPPUtils.composeSecureStart(deviceList.get(position).getUUID());
        CPPUtils.printSecureState(deviceList.get(position).getUUID());
        mBluetoothLeService.secureStart(address);
        isSecureStartFromScan = true;
    }

    @Override
    public boolean actionStatusChange(Context context, Intent intent, int newState) {
        AppLog.e(TAG, "actionStatusChange: " + newState);
        if (newState == BluetoothAdapter.STATE_OFF) {
            try {
                // The loop keeps taking the first remaining key; a NoSuchElementException from an
                // empty iterator is caught, and clear() then empties the map anyway.
                while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                    BluetoothGatt bluetoothGatt = mBluetoothLeService.mBluetoothGattMap.get(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        mBluetoothLeService.mBluetoothGattMap.remove(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                    }
                }
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
            mBluetoothLeService.mBluetoothGattMap.clear();
            if (deviceList != null && deviceList.size() > 0) {
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceList.get(i).setLockStatus(R.string.Status_Disconnected);
                    deviceList.get(i).setLockStatusBytes(null);
                    deviceList.get(i).setChunkCounter(0);
                    deviceList.get(i).setSecureQueryPerformed(false);
                    deviceList.get(i).setDeviceIdFetched(false);
                    deviceList.get(i).setEncrypted(true);
                    mBluetoothLeService.isDeviceConnecting.remove(deviceList.get(i).getDeviceAddress());
                    notifyDataSetChanged();
                }
            }
        } else if (newState == BluetoothAdapter.STATE_ON) {
            mBluetoothLeService.scanForDevices(true, false);
        }
        return false;
    }

    @Override
    public boolean deviceScanResult(Context context, Intent intent) {
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        final BluetoothDevice device = intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE");
        int position = mBluetoothLeService.getGattObjectPosition(address);
        if (mBluetoothLeService.mBluetoothAdapter.isEnabled()) {
            if (position != -1 && deviceList.get(position).getDeviceAddress().equalsIgnoreCase(address)) {
                deviceList.get(position).setDeviceName(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME"));
                mLeDevices.addIfAbsent(device);
                // Connects unless the row already shows Connecting or a GATT for this address
                // exists. Because the status is compared as resolved text, a second scan result
                // during a connection attempt does nothing.
                if (!(getString(deviceList.get(position).getLockStatus()).equals(getString(R.string.Connecting)) || mBluetoothLeService.mBluetoothGattMap.get(address) != null)) {
                    mBluetoothLeService.connectByDevice(device);
                    deviceList.get(position).setLockStatus(R.string.Connecting);
                    notifyItemChanged(position);
                    Log.e(TAG, "Session ID: " + intent.getStringExtra("EXTRA_SESSION_ID"));
                }
            }
        }
        return false;
    }

    @Override
    public boolean extraCurrentCommand(Context context, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = mBluetoothLeService.getGattObjectPosition(intent.getExtras().getString("address"));
                // the row at this list position; there is none while it is off screen
                View row = rv_deviceList.getLayoutManager().findViewByPosition(position);
                if (row == null)
                    return;
                TextView btn_connect = row.findViewById(R.id.btn_connect);
                btn_connect.setVisibility(View.VISIBLE);
                btn_connect.setText(intent.getExtras().getString("command"));
            }
        });
        return false;
    }

    @Override
    public boolean actionGattConnected(Context context, Intent intent) {
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int position;
        isEncryptionProcessFinish = false;
        try {
            AppLog.e(TAG, "Connection Established : " + address);
            position = mBluetoothLeService.getGattObjectPosition(address);
            if (address.equals(deviceList.get(position).getDeviceAddress())) {
                deviceList.get(position).setLockStatus(R.string.status_connected);
                deviceList.get(position).setEncrypted(false);
                deviceList.get(position).setSecureQueryPerformed(false);
                deviceList.get(position).setDeviceUnLocked(false);
                deviceList.get(position).setDeviceLocked(true);
                deviceList.get(position).setDeviceIdFetched(false);
                deviceList.get(position).setStepAway(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mBluetoothLeService.disconnectDeviceWithoutCheck(address, false);
        }
        notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean actionGattDisconnected(Context context, Intent intent) {
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int position = mBluetoothLeService.getGattObjectPosition(address);
        if (position != -1) {
            if (deviceList.get(position).isCompleteEncryptionProcess() && deviceList.get(position).isEncrypiton()) {
                disconnectDevice(address);
            } else if (position != -1) {
                deviceList.get(position).setCompleteEncryptionProcess(true);
                deviceList.get(position).setChunkCounter(0);
                deviceList.get(position).setSecureQueryPerformed(false);
                deviceList.get(position).setDeviceIdFetched(false);
                deviceList.get(position).setEncryptionProcessComplete(false);
                deviceList.get(position).setEncrypted(true);
            } else {
                disconnectDevice(address);
            }
        }
        return false;
    }

    /**
     * Resets a disconnected drive's row and state and re-enables the plus button. With scan
     * results present it also closes swiped rows, clears lock bytes and session flags, and
     * finishes open detail screens. Without scan results it only clears status, lock bytes and the
     * query flag.
     */
    private void disconnectDevice(String address) {
        int position = mBluetoothLeService.getGattObjectPosition(address);


        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        try {
            AppLog.e(TAG, "Disconnected : " + address);
            isEncryptionProcessFinish = true;
            if (mLeDevices.size() > 0) {
                // The loop only looks for an entry whose address matches, and all the work uses
                // the position taken from the service, not the loop variable.
                for (DeviceData device : deviceList) {
                    if (address.equals(device.getDeviceAddress())) {
                        deviceAdapter.mItemManger.closeAllItems();
                        if (position != -1 && deviceList.get(position) != null) {
                            deviceList.get(position).setLockStatus(R.string.Status_Disconnected);
                            // the row at this list position; there is none while it is off screen
                            View row = rv_deviceList.getLayoutManager().findViewByPosition(position);
                            if (row != null) {
                                View iv_Status = row.findViewById(R.id.iv_Status);
                                iv_Status.setVisibility(View.INVISIBLE);
                                View tv_encryption = row.findViewById(R.id.tv_Encryption);
                                tv_encryption.setVisibility(View.GONE);
                            }
                            deviceList.get(position).setLockStatusBytes(null);
                            deviceList.get(position).setChunkCounter(0);
                            deviceList.get(position).setSecureQueryPerformed(false);
                            deviceList.get(position).setDeviceIdFetched(false);
                            deviceList.get(position).setEncrypted(true);
                            if (row != null) {
                                View btn = row.findViewById(R.id.btn_connect);
                                btn.setVisibility(View.GONE);
                            }
                            notifyItemChanged(position);
                            // Dependent screens close because their drive is gone. Only one of the
                            // two password screens is finished. Unlock and Settings stay open
                            // while isResetDone is set so a reset flow can finish.
                            if (ChangePasswordActivity.getInstance() != null) {
                                ChangePasswordActivity.getInstance().finish();
                            } else if (CreatePasswordActivity.getInstance() != null) {
                                CreatePasswordActivity.getInstance().finish();
                            }
                            if(ChangeNameActivity.getInstance() != null)
                            {
                                ChangeNameActivity.getInstance().finish();
                            }
                            if(InactivityAutoLockActivity.getInstance() != null)
                            {
                                InactivityAutoLockActivity.getInstance().finish();
                            }
                            if (!isResetDone) {
                                if(UnlockActivity.getInstance() != null)
                                {
                                    UnlockActivity.getInstance().finish();
                                }
                            }


                            if (!isResetDone && SettingsActivity.getInstance() != null) {
                                SettingsActivity.getInstance().finish();
                            }

                        }
                    }

                }
            } else {
                if (position != -1 && deviceList.get(position) != null) {
                    deviceList.get(position).setLockStatus(R.string.Status_Disconnected);
                    deviceList.get(position).setLockStatusBytes(null);
                    // the row at this list position; there is none while it is off screen
                    View row = rv_deviceList.getLayoutManager().findViewByPosition(position);
                    if (row != null) {
                        View iv_Status = row.findViewById(R.id.iv_Status);
                        iv_Status.setVisibility(View.INVISIBLE);
                        View tv_encryption = row.findViewById(R.id.tv_Encryption);
                        tv_encryption.setVisibility(View.GONE);
                    }
                    deviceList.get(position).setSecureQueryPerformed(false);
                    if (row != null) {
                        View btn = row.findViewById(R.id.btn_connect);
                        btn.setVisibility(View.GONE);
                    }
                    notifyItemChanged(position);

                }
            }
        } catch (Exception e) {
            // Any exception while resetting the row ends this activity after printing it.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        try {
            String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            int position = mBluetoothLeService.getGattObjectPosition(address);
            new onServicesDiscovered().execute(address, "" + position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] data) {
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");

        int position = mBluetoothLeService.getGattObjectPosition(address);
        if (data[1] == 0) {
            if (deviceList != null && position != -1) {
                deviceList.get(position).setLockStatusBytes(data);
            }
        } else if (data[1] == 6) {
            AppLog.e(TAG, "ERROR : Invalid Secure Finalization, Code : 6");
            if (isSecureStartFromScan) {
                showFailedEncryptionAndRemoveDrive(position);
            } else {
                mBluetoothLeService.disconnect(address);
            }

            return false;
        }
        notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean actionUpdateUiDeviceScanScreen(Context context, Intent intent) {
        boolean isCreate = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
        String msg = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
        if (isCreate) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            deviceAdapter.mItemManger.closeAllItems();
        }

        if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(intent.getAction()) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())) {
            finish();
        }

        return false;
    }

    @Override
    public boolean commandDeviceID(final String Address, final byte[] data, String requestType, boolean notificationNeeded) {
        final int pos = mBluetoothLeService.getGattObjectPosition(Address);
        if (!notificationNeeded) {
            // This mode needs at least 11 bytes, because byte 10 is read as a character: C or c
            // marks a consumer drive.
            if (data.length >= 11) {
                if (data[1] == 0) {
                    if (pos != -1 && Character.toString((char) data[10]).equalsIgnoreCase("C")) {
                        deviceList.get(pos).setConsumerDrive(true);
                    } else {
                        deviceList.get(pos).setConsumerDrive(false);
                    }
                    Log.i(TAG, "SUCCESS");
                    String deviceId = deviceList.get(pos).getDeviceID();
                    // A stored ID of eight or more characters is kept. Otherwise the last eight
                    // characters of the reply, decoded with the default charset, become the ID: a
                    // reply ending in 1234ABCD yields 1234ABCD.
                    if (deviceId != null) {
                        if (deviceId.length() < 8) {
                            String dataString = new String(data);
                            deviceId = dataString.substring(dataString.length() - 8);
                            Log.i("Device ID : ", deviceId + "");
                        }
                        deviceList.get(pos).setDeviceID(deviceId);
                    } else {
                        String dataString = new String(data);
                        deviceId = dataString.substring(dataString.length() - 8);
                        AppLog.e("A_D_A_S:", "Serial number" + deviceId);
                        deviceList.get(pos).setDeviceID(deviceId);
                    }
                    deviceList.get(pos).setUUID(Address);
                    // The native secure-start setup and secureStart run on a separate thread,
                    // while the row's encryption label is shown at once on the UI thread.
                    Thread loadingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CPPUtils.initSecurestate(deviceList.get(pos).getUUID());
                            CPPUtils.setIdentity("*", deviceList.get(pos).getUUID());
                            CPPUtils.composeSecureStart(deviceList.get(pos).getUUID());
                            CPPUtils.printSecureState(deviceList.get(pos).getUUID());
                            mBluetoothLeService.secureStart(Address);
                        }
                    });
                    loadingThread.start();
                    // the row at this list position; there is none while it is off screen
                    View row = rv_deviceList.getLayoutManager().findViewByPosition(pos);
                    if (row != null)
                        row.findViewById(R.id.tv_Encryption).setVisibility(View.VISIBLE);
                } else {
                    AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                }
            } else {
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
            }
        } else if (data[1] == 0) {
            if (data.length > 10) {
                if (Character.toString((char) data[10]).equalsIgnoreCase("C")) {
                    deviceList.get(pos).setConsumerDrive(true);
                } else {
                    deviceList.get(pos).setConsumerDrive(false);
                }
            }
            Log.i(TAG, "SUCCESS");
            String dataString = new String(data);
            String deviceID = dataString.substring(dataString.length() - 8, dataString.length());
            Log.i(TAG, "  : " + deviceID);
            deviceList.get(pos).setDeviceID(deviceID);
            int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
            AppLog.e(TAG, "DBTE : Get Role Counter : " + counter);
            mBluetoothLeService.GetSecureRoleDev(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + counter);
            deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandSecureStart(String address, byte[] data, String requestType) {
        isEncryptionProcessFinish = false;
        int pos = mBluetoothLeService.getGattObjectPosition(address);
        if (data[1] == 12) {
            AppLog.e(TAG, "ERROR : Known Error but Unknown");
            new onServicesDiscovered().execute(address, "" + pos);
        }
        if (data[1] == 4) {
            AppLog.e(TAG, "ERROR : Invalid Credentials, Code : 4");
            showFailedEncryptionAndRemoveDrive(pos);
        } else if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            if (pos != -1 && deviceList.get(pos).isLongResponse()) {
                // The reply string loses its spaces and its first eight characters. For "01 00 10
                // 00 AB CD" the spaces go to give 01001000ABCD, and substring(8) keeps ABCD.
                String response = requestType.replace(" ", "");
                AppLog.e("DBTE : Secure String : ", response.substring(8));
                deviceList.get(pos).setSecureString(response.substring(8));
                // The response counter is the offset of the next read and advances by 16 per
                // piece; commandReadResponse and commandSecureFinish reset it to 16.
                int count = deviceList.get(pos).getSecureStartResponseCounter();
                mBluetoothLeService.readResponse(address, count);
                deviceList.get(pos).setSecureStartResponseCounter(count + 16);
                View row = rv_deviceList.getLayoutManager().findViewByPosition(pos);
                if (row != null)
                    row.findViewById(R.id.tv_Encryption).setVisibility(View.VISIBLE);
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandReadResponse(String address, byte[] data, String requestType) {
        if (data[1] == 0) {

            String response = requestType.replace(" ", "");
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            String subString = response.substring(8, response.length());
            // This branch runs once per secure finish: the flag set in commandSecureFinish is
            // cleared here before M2 goes to the native receiveSecureFinish, whose result is only
            // logged.
            if (pos != -1 && deviceList.get(pos).isFormSecureFinish()) {
                deviceList.get(pos).setSecureStartResponseCounter(16);
                deviceList.get(pos).setFormSecureFinish(false);
                String m2String = deviceList.get(pos).getM2String();
                m2String += subString;
                deviceList.get(pos).setM2String(m2String);
                Log.d(TAG, "DBTE : M2 : " + m2String);
                Log.i(TAG, "DBTE : ReceiveSecureFinish Response" + CPPUtils.receiveSecureFinish(m2String, deviceList.get(pos).getUUID()));
                CPPUtils.printSecureState(deviceList.get(pos).getUUID());
                mBluetoothLeService.secureQuery(address);
            } else if (pos != -1 && data.length < 16) {
                deviceList.get(pos).setSecureStartResponseCounter(16);
                String secureStringResponse = deviceList.get(pos).getSecureString();
                secureStringResponse += subString;
                deviceList.get(pos).setSecureString(secureStringResponse);
                // From the assembled string, s is characters 2 to 17 and b is the rest from 18. A
                // 50-character string gives s of 16 characters and b of 32.
                String s = secureStringResponse.substring(2, 18);
                deviceList.get(pos).setS(s);
                String b = secureStringResponse.substring(18, secureStringResponse.length());
                deviceList.get(pos).setB(b);
                // The native steps run in this order on the same UUID key: receive the start
                // reply, set identity with the device ID, generate keys, compute the master
                // secret. composeSecureFinish then yields AM1.
                CPPUtils.receiveSecureStart(secureStringResponse, deviceList.get(pos).getUUID());
                CPPUtils.setIdentitySerialNo("*", deviceList.get(pos).getDeviceID(), deviceList.get(pos).getUUID());
                CPPUtils.generateKey(deviceList.get(pos).getUUID());
                CPPUtils.computeMastersecret(deviceList.get(pos).getUUID());

                String AM1 = null;
                try {
                    AM1 = CPPUtils.composeSecureFinish(deviceList.get(pos).getUUID());
                } catch (Exception e) {
                    mBluetoothLeService.getGattObject(address).close();
                    return false;
                }
                Log.i(TAG, "DBTE : ComposeSecureFinish Response : " + AM1);
                CPPUtils.printSecureState(deviceList.get(pos).getUUID());
                deviceList.get(pos).setAM1(AM1);

                // Split AM1 (minus its last 8 hex chars) into 10-byte append-argument chunks, each prefixed with 17
                int i = 0;
                ArrayList<byte[]> arrayList = new ArrayList<>();
                byte[] append = new byte[10];
                append[i++] = 17;
                // Each hex pair becomes one byte, stopping eight characters before the end. A
                // 62-character AM1 reads characters 0 to 53 as 27 bytes, which fill three chunks
                // of 17 plus nine bytes.
                for (int j = 0; j < AM1.length() - 8; j = j + 2) {
                    try {
                        String hex = AM1.substring(j, j + 2);
                        int decValue = Integer.parseInt(hex, 16);
                        append[i++] = (byte) decValue;
                        // A full chunk of ten bytes is stored, and the next one starts again with
                        // 17 at index 0, so the write index restarts at 1.
                        if (i == 10) {
                            arrayList.add(append);
                            append = new byte[10];
                            append[0] = 17;
                            i = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                }
                // The last 16 characters of AM1 become one more chunk through getStringByte. In
                // the 62-character example that is characters 46 to 61, the fourth chunk. The
                // chunk list is only set on the drive inside this check.
                if (AM1.length() > 16) {
                    String sub = AM1.substring(AM1.length() - 16);
                    append = CPPUtils.getStringByte(sub);
                    arrayList.add(append);
                    deviceList.get(pos).setAM1Chunk(arrayList);
                }
                // The first chunk goes out with its index. commandAppendArgument sends the rest,
                // one per acknowledgement, from the counter stored here.
                chunkCounter = deviceList.get(pos).getChunkCounter();
                mBluetoothLeService.appendArgument(address, deviceList.get(pos).getAM1Chunk().get(chunkCounter), chunkCounter);
                chunkCounter++;
                deviceList.get(pos).setChunkCounter(chunkCounter);
            } else if (pos != -1) {
                AppLog.e(TAG, "DBTE : Read Response : " + subString);
                String secureResponse = deviceList.get(pos).getSecureString();
                secureResponse += subString;
                deviceList.get(pos).setSecureString(secureResponse);
                int count = deviceList.get(pos).getSecureStartResponseCounter();
                mBluetoothLeService.readResponse(address, count);
                deviceList.get(pos).setSecureStartResponseCounter(count + 16);
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }


    @Override
    public boolean commandAppendArgument(String address, byte[] data) {
        if (data[1] == 0) {
            Log.i(TAG, "commandAppendArgument SUCCESS" + AppConstants.bytesToHex(data));
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            chunkCounter = deviceList.get(pos).getChunkCounter();
            if (chunkCounter < deviceList.get(pos).getAM1Chunk().size() - 1) {
                mBluetoothLeService.appendArgument(address, deviceList.get(pos).getAM1Chunk().get(chunkCounter), chunkCounter);
                chunkCounter++;
                deviceList.get(pos).setChunkCounter(chunkCounter);
            } else {
                // When the chunks carry a new name instead, the last chunk is turned back into
                // text and sent with secureChangeName under a new counter, and the decryption
                // counter takes that value.
                if (!deviceList.get(pos).isNameSetUsingAppendArgument()) {
                    mBluetoothLeService.SecureFinish(address, deviceList.get(pos).getAM1Chunk().get(chunkCounter));
                    chunkCounter = 0;
                    deviceList.get(pos).setChunkCounter(chunkCounter);
                } else {
                    deviceList.get(pos).setNameSetUsingAppendArgument(false);
                    int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                    mBluetoothLeService.secureChangeName(address, AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(chunkCounter))), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(counter), false);
                    deviceList.get(pos).setDecryptionCounter(counter);
                }
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandSecureFinish(String address, byte[] data, String requestString) {
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            if (deviceList.get(pos).isLongResponse()) {
                String response = requestString.replace(" ", "");
                String substring = response.substring(8, response.length());
                deviceList.get(pos).setFormSecureFinish(true);
                deviceList.get(pos).setM2String(substring);
                mBluetoothLeService.readResponse(address, deviceList.get(pos).getSecureStartResponseCounter());
                deviceList.get(pos).setEncryptionCounter(1, mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setDecryptionCounter(1);
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
            // Code 3 marks the encryption process incomplete before disconnecting, so
            // actionGattDisconnected resets the drive's flags instead of running disconnectDevice.
            if (data[1] == 3) {
                int pos = mBluetoothLeService.getGattObjectPosition(address);
                deviceList.get(pos).setCompleteEncryptionProcess(false);
                mBluetoothLeService.disconnect(address);
            }
        }
        return false;
    }

    @Override
    public boolean commandSecureQuery(final String Address, final byte[] data, String requestString) {
        final int pos = mBluetoothLeService.getGattObjectPosition(Address);
        if (pos != -1 && !deviceList.get(pos).isSecureQueryPerformed()) {
            if (data[1] == 0) {
                try {
                    Log.i(TAG, "SUCCESS");
                    Log.i(TAG, "Current Parameter information Below :");
                    deviceList.get(pos).setEncrypted(true);
                    String response = requestString.replace(" ", "");
                    Log.d(TAG, "DBTE : Status Byte length : " + response.length());
                    // With spaces removed, the key index is characters 10 to 11, the status
                    // counter 14 to 15, the command counter 16 to 17, and the session ID the rest.
                    // For 010012345602780A1B9988 that gives key 02, status 0A, command 1B and
                    // session 9988.
                    final String currentKeyResponse = response.substring(10, 12);
                    Log.d(TAG, "DBTE : Current Key Response : " + currentKeyResponse);
                    final String statusMessageCounter = response.substring(14, 16);
                    Log.d(TAG, "DBTE : Status Message Counter : " + statusMessageCounter);
                    final String commandMessageCounter = response.substring(16, 18);
                    Log.d(TAG, "DBTE : Command Message Counter : " + commandMessageCounter);
                    final String sessionID = response.substring(18, response.length());
                    Log.d(TAG, "DBTE : Session ID : " + sessionID);
                    // The key index is parsed as decimal, while both counters are parsed as hex,
                    // so 0A becomes decryption counter 10 and 1B becomes encryption counter 27.
                    final int indexCurrent = Integer.parseInt(currentKeyResponse);
                    // Key computation runs on a new thread, with a 250 ms pause between the
                    // command key and the response key. A counter that does not parse as hex stops
                    // the thread before the query is marked performed.
                    Thread loadingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String keyC = CPPUtils.computeSessionKeyIVCMD(indexCurrent, deviceList.get(pos).getUUID());
                                deviceList.get(pos).setComputeSessionKeyC(keyC);
                                int encryptionCounter = Integer.parseInt(commandMessageCounter, 16);
                                deviceList.get(pos).setEncryptionCounter(encryptionCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                                Log.d(TAG, "DBTE : Encryption Counter (" + Address + ") : " + encryptionCounter);
                                deviceList.get(pos).setDecryptionCounter(Integer.parseInt(statusMessageCounter, 16));
                                Log.d(TAG, "DBTE : Compute Session Key CMD computed");
                                sleep(250);
                                String keyS = CPPUtils.computeSessionKeyIVRSP(indexCurrent, deviceList.get(pos).getUUID());
                                deviceList.get(pos).setComputeSessionKeyS(keyS);
                                Log.d(TAG, "DBTE : Compute Session Key RSP computed");
                                deviceList.get(pos).setSecureQueryPerformed(true);
                                Log.i(TAG, "SUCCESS : Secure Query Performed Successfuly.");
                                // When the drive's operation flag is set, a new counter goes with
                                // GetSecureRoleDev and the flags are cleared. commandStepAway and
                                // a code-4 app data reply set that flag. Otherwise the native
                                // state is reset and the drive is marked fetched, complete and
                                // operation-completed.
                                if (deviceList.get(pos).isOperationCompleted()) {
                                    int encryptionCounter1 = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                                    deviceList.get(pos).setEncryptionCounter(encryptionCounter1, mContext, mContext.getResources().getString(R.string.app_name_bt));
                                    deviceList.get(pos).setDeviceIdFetched(false);
                                    deviceList.get(pos).setEncryptionProcessComplete(false);
                                    deviceList.get(pos).setOperationCompleted(false);
                                    mBluetoothLeService.GetSecureRoleDev(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter1);
                                } else {
                                    CPPUtils.initSecurestate(deviceList.get(pos).getUUID());
                                    deviceList.get(pos).setDeviceIdFetched(true);
                                    deviceList.get(pos).setEncryptionProcessComplete(true);
                                    deviceList.get(pos).setOperationCompleted(true);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    loadingThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
            }
        } else {
            // Completes a reset only after a factory reset reply set isFromReset and only for a
            // consumer drive that now reports unlocked. It then clears the reset flags, requests
            // the nickname under a new counter and marks the drive as a consumer drive without a
            // password.
            final int pos2 = mBluetoothLeService.getGattObjectPosition(Address);
            if (pos2 != -1 && isFromReset) {
                if (deviceList.get(pos2).isConsumerDrive()) {
                    countForReset++;
                    if (deviceList.get(pos2).isUnlocked) {
                        isResetDone = true;
                        isEncryptionProcessFinish = true;
                        isFromReset = false;
                        countForReset = 0;
                        int counter = deviceList.get(pos2).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_bt));
                        deviceList.get(pos2).setEncryptionCounter(counter, mContext, getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.GetNickName(Address, deviceList.get(pos2).getComputeSessionKeyC(), "" + counter);
                        deviceList.get(pos2).setConsumerDrive(true);
                        deviceList.get(pos2).setConsumerDriveWithPassword(false);
                    }
                }
            }
            AppLog.e(TAG, "OTHER : Secure Query Already Performed " + data[0]);
        }
        return false;
    }

    @Override
    public boolean commandGetFirmwareVersionPartOne(String address, byte[] data) {
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            String response = AppConstants.bytesToHex(data);
            Log.v(TAG, "Firmware Version Raw Response : " + response);
            String readableString = AppConstants.hexStringToReadableString(response.substring(8).trim());
            Log.v(TAG, "Firmware Version Readable Response : " + readableString);
            String firmwareVersion = readableString.split(",")[0];
            Log.i(TAG, "Firmware Version : " + firmwareVersion);
            firmwareVersion = firmwareVersion.replaceAll(" ", "");


            if (AppConstants.isDeviceAvailable(mBluetoothLeService, deviceList, address)) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setFirmwareVersion(firmwareVersion);
                mBluetoothLeService.getDeviceID(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address)));
            }

        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandGetPackageDescription(String address, byte[] data) {

        if (data[1] == 0) {
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            if (pos != -1) {
                isEncryptionProcessFinish = false;
                String response = AppConstants.bytesToHex(data);
                Log.v(TAG, "Package Description Raw Response : " + response);
                String readableString = AppConstants.hexStringToReadableString(response.substring(8).trim());
                Log.v(TAG, "Package Description Readable Response : " + readableString);
                String packageDescription = readableString.split(",")[0];
                Log.i(TAG, "Package Description : " + packageDescription);
                packageDescription = packageDescription.replaceAll(" ", "");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setPackageDescription(packageDescription);
                mBluetoothLeService.getFirmwareVersion(address);
            } else {
                mBluetoothLeService.disconnect(address);
            }
        } else {
            if (data[1] == 2) {
                mBluetoothLeService.disconnect(address);
            }
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandGetRole(String address, byte[] data) {
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            View row = rv_deviceList.getLayoutManager().findViewByPosition(pos);
            if (row != null)
                row.findViewById(R.id.btn_connect).setVisibility(View.GONE);
            deviceList.get(pos).setLockStatusBytes(data);
            notifyDataSetChanged();
            int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
            deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
            deviceList.get(pos).setSerialNumber("");
            mBluetoothLeService.secureNewSerialNo(address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(counter));

        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandGetLastAuth(String address, byte[] data) {
        if (data[1] == 0) {
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            View row = rv_deviceList.getLayoutManager().findViewByPosition(pos);
            if (row != null) {
                View tv_encryption = row.findViewById(R.id.tv_Encryption);
                tv_encryption.setVisibility(View.GONE);
                TextView tv_new_serial_no = row.findViewById(R.id.tv_new_serial_no);
                tv_new_serial_no.setVisibility(View.VISIBLE);
                tv_new_serial_no.setText(getResources().getString(R.string.lbl_SerialNumber, deviceList.get(pos).getSerialNumber()));
            }
            deviceList.get(pos).setDeviceIdFetched(true);
            if (data[5] == 0x10) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setConsumerDriveWithPassword(false);
            } else {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setConsumerDriveWithPassword(true);
            }
            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
            int newPos = mBluetoothLeService.getGattObjectPosition(address);
            int counter = deviceList.get(newPos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
            deviceList.get(newPos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
            if (!settingsDataManager.getStepAwayAutoLockProhibited() && !Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(address))) {
                mBluetoothLeService.secureSetProximity(address, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), "" + counter);
            } else {
                mBluetoothLeService.secureSetProximity(address, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), "" + counter);
            }
        }
        return false;
    }

    @Override
    public boolean commandSerialNo(String address, byte[] data) {
        int pos;
        if (data[1] == 0) {
            String serialNo;
            Log.i(TAG, "SUCCESS");
            pos = mBluetoothLeService.getGattObjectPosition(address);
            String moreBitCheck = AppConstants.byteToBinary(data[2]);
            if (moreBitCheck.charAt(7) == '1') {
                String dataString = new String(data);
                serialNo = deviceList.get(pos).getSerialNumber() + dataString.substring(4);
                deviceList.get(pos).setSerialNumber(serialNo);
                int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureNewSerialNoLongResponse(address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(counter));
            } else {
                String dataString = new String(data);
                serialNo = deviceList.get(pos).getSerialNumber() + dataString.substring(4);
                deviceList.get(pos).setSerialNumber(serialNo);
                // Only non-consumer drives show the serial and are marked fetched here; consumer
                // drives do this later in commandGetLastAuth.
                if (!deviceList.get(pos).isConsumerDrive()) {
                    View row = rv_deviceList.getLayoutManager().findViewByPosition(pos);
                    if (row != null) {
                        row.findViewById(R.id.tv_Encryption).setVisibility(View.GONE);
                        TextView tv_new_serial_no = row.findViewById(R.id.tv_new_serial_no);
                        tv_new_serial_no.setVisibility(View.VISIBLE);
                        tv_new_serial_no.setText(getResources().getString(R.string.lbl_SerialNumber, serialNo));
                    }
                    deviceList.get(pos).setDeviceIdFetched(true);
                }
                int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
                settingsDataManager.setDeviceId(deviceList.get(pos).getDeviceID());
                settingsDataManager.setDeviceSerialNumber(deviceList.get(pos).getSerialNumber());

                // Package description 8 or 9 reads the DEK purge delay first, and that handler
                // then requests app data. Every other description requests app data directly,
                // reusing the counter stored just before.
                if (deviceList.get(pos).getPackageDescription().equals("8") || deviceList.get(pos).getPackageDescription().equals("9")) {
                    mBluetoothLeService.getDEKPurgeDelay(address, deviceList.get(pos).getComputeSessionKeyC(), "" + deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
                } else {
                    mBluetoothLeService.secureGetAppDataCommand(address, deviceList.get(pos).getComputeSessionKeyC(), "" + deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
                }

            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandSerialNoLong(String address, byte[] data) {
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            View row = rv_deviceList.getLayoutManager().findViewByPosition(pos);
            if (row != null) {
                View tv_encryption = row.findViewById(R.id.tv_Encryption);
                tv_encryption.setVisibility(View.GONE);
            }
            setWearableDeviceData();
            String dataString = new String(data);
            String serialNo = deviceList.get(pos).getSerialNumber() + dataString.substring(4);
            deviceList.get(pos).setSerialNumber(serialNo);
            if (row != null) {
                TextView tv_new_serial_no = row.findViewById(R.id.tv_new_serial_no);
                tv_new_serial_no.setVisibility(View.VISIBLE);
                tv_new_serial_no.setText(getResources().getString(R.string.lbl_SerialNumber, serialNo));
            }
            deviceList.get(pos).setDeviceIdFetched(true);
            int newPos = mBluetoothLeService.getGattObjectPosition(address);
            int counter = deviceList.get(newPos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_admin));
            deviceList.get(newPos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_admin));
            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(newPos).getDeviceAddress());
            settingsDataManager.setDeviceId(deviceList.get(newPos).getDeviceID());
            settingsDataManager.setDeviceSerialNumber(deviceList.get(newPos).getSerialNumber());

            if (deviceList.get(newPos).getPackageDescription().equals("8") || deviceList.get(newPos).getPackageDescription().equals("9")) {
                mBluetoothLeService.getDEKPurgeDelay(address, deviceList.get(newPos).getComputeSessionKeyC(), "" + deviceList.get(newPos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
            } else {
                mBluetoothLeService.secureGetAppDataCommand(address, deviceList.get(newPos).getComputeSessionKeyC(), "" + deviceList.get(newPos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
            }

        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandDEKPurgeDelay(String address, byte[] data) {
        if (data[1] == 0) {
            String hexString = AppConstants.bytesToHex(data);
            if (hexString.substring(hexString.length() - 4).equalsIgnoreCase("FFFF"))
                SettingsDataManager.getInstance(mContext, address).setLockOverride(true);
            else SettingsDataManager.getInstance(mContext, address).setLockOverride(false);

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE", false, getString(R.string.Alert_Please_Wait));

            if (SettingsActivity.getInstance() == null) {
                int position = mBluetoothLeService.getGattObjectPosition(address);
                int counter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(position).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureGetAppDataCommand(address, deviceList.get(position).getComputeSessionKeyC(), "" + deviceList.get(position).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
            }

        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutGet(final String address, String requestString, String value, byte[] data) {

        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            if (requestString.length() > 14) {
                String response = value.substring(value.length() - 2, value.length());
                response = response.trim();
                int timeOut = Integer.parseInt(response, 16);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setAutoLockTiming("" + timeOut);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceIdFetched(true);
                broadcastUpdateOptional(address);
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }

        return false;
    }

    @Override
    public boolean commandUnlock(String address, byte[] data) {
        if (data[1] == 4) {
            AppLog.e(TAG, "ERROR : Invalid Credentials, Code : " + data[1]);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            notifyDataSetChanged();
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            broadcastStatusUpdate(address);
        } else if (data[1] == 0) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            notifyDataSetChanged();
            broadcastStatusUpdate(address);
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isConsumerDrive() && CreatePasswordActivity.getInstance() != null) {
                CreatePasswordActivity.getInstance().createPassword();
            } else {
                Log.i(TAG, "SUCCESS");
                if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isMixpanelEntryAdded()) {
                    AppLog.e(TAG, "Mixpanel Entry Added: ");
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_app_id_bt));
                    JSONObject props = new JSONObject();
                    try {
                        props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceID());
                        props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber());
                        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isAdmin()) {
                            props.put("Role", "Admin");
                            props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isUnlockUsingBiometric());
                            props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isUnlockUsingRememberPassword());
                        } else {
                            props.put("Role", "User");
                            props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isUnlockUsingBiometric());
                            props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isUnlockUsingRememberPassword());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mixpanel.track("Unlock Drive", props);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setMixpanelEntryAdded(true);
                }
            }
        } else {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setMixpanelEntryAdded(false);
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandReadOnlySet(String address, byte[] data) {
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            int pos = mBluetoothLeService.getGattObjectPosition(address);
            int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(this, mContext.getResources().getString(R.string.app_name_bt));
            deviceList.get(pos).setEncryptionCounter(encryptionCounter, this, mContext.getResources().getString(R.string.app_name_bt));
            mBluetoothLeService.secureLockDev(address, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandLock(Context context, String address, byte[] data) {
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            mBluetoothLeService.closeCommandTimer(address);
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN", false, getString(R.string.Locking_Device));
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getResources().getString(R.string.mixpanel_app_id_bt));
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber());
                props.put("Role", "User");
                mixpanel.track("Lock Drive", props);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setMixpanelEntryAdded(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            notifyDataSetChanged();
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandFactoryReset(String address, byte[] data) {
        int position;
        if (data[1] == 2) {
            AppLog.e(TAG, "ERROR : Command Failed, Code : " + data[1]);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            broadcastStatusUpdate(address);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Alert_ValidDeviceID_Message), Toast.LENGTH_LONG).show();
            mBluetoothLeService.closeCommandTimer(address);
        } else {
            if (data[1] == 0) {
                Log.i(TAG, "SUCCESS");
                isResetDone = true;
                isEncryptionProcessFinish = true;
                mBluetoothLeService.closeCommandTimer(address);
                position = mBluetoothLeService.getGattObjectPosition(address);
                deviceList.get(position).setAppData((byte) 0);
                int counter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(position).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.GetNickName(address, deviceList.get(position).getComputeSessionKeyC(), "" + counter);
            } else {
                isFromReset = true;
            }
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandGetNickName(String address, byte[] data) {
        AppLog.e(TAG, "commandGetNickName: " + data[1]);
        if (data[1] == 0) {
            int newPos = mBluetoothLeService.getGattObjectPosition(address);
            AppLog.e(TAG, "commandGetNickName: " + new String(data).substring(4));
            String nickName = new String(data).substring(4);
            mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceName(nickName);
            mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 2));
            mBluetoothLeService.getScannedDeviceList().get(newPos).setDeviceName(nickName);
            SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
            // The preference keys use the address with colons removed, so these keys must match
            // the ones read in the proximity and unlock code.
            SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceAddress()).deleteDevicePreferences();
            Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(address), false);
            Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(address), "");
            Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(address), false);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (DriveResetActivity.getInstace() != null) {
                DriveResetActivity.getInstace().finish();
            }
            if (UnlockActivity.getInstance() != null)
                UnlockActivity.getInstance().finish();
            if (ConfirmOtpActivity.getInstance() != null)
                ConfirmOtpActivity.getInstance().finish();
        }
        return false;
    }

    @Override
    public boolean commandChangeSetPassword(String address, byte[] data) {
        deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
        notifyDataSetChanged();
        if (data[1] == 0) {
            Log.i(TAG, "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setIsValid(true);
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
            broadcastStatusUpdate(address);
        } else {
            if (data[1] == 2) {
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                AppLog.e(TAG, "ERROR : Failed, Code : " + data[1]);
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
            } else if (data[1] != 1) {
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
            }
        }
        return false;
    }

    @Override
    public boolean commandSetNickname(String address, byte[] data) {
        mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
        return false;
    }

    @Override
    public boolean commandGetAppData(String address, byte[] data) {
        int pos;
        SettingsDataManager settingsDataManager;
        if (data[1] == 0) {
            isEncryptionProcessFinish = true;
            notifyDataSetChanged();
            pos = mBluetoothLeService.getGattObjectPosition(address);
            settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
            if (!deviceList.get(pos).isStepAway()) {
                Log.i(TAG, "SUCCESS");
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isConsumerDrive()) {
                    int position = mBluetoothLeService.getGattObjectPosition(address);
                    int counter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    deviceList.get(position).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.GetLastAuth(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), "" + counter);
                } else {
                    int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                    if (!settingsDataManager.getStepAwayAutoLockProhibited() && !Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(address))) {
                        mBluetoothLeService.secureSetProximity(address, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), "" + counter);
                    } else {
                        mBluetoothLeService.secureSetProximity(address, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), "" + counter);
                    }
                }

            } else {
                View row = rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(address));
                if (row != null) {
                    View tv_encryption = row.findViewById(R.id.tv_Encryption);
                    tv_encryption.setVisibility(View.GONE);
                }
            }
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", false, getResources().getString(R.string.Title_Reading));
            deviceList.get(pos).setAppData(data[5]);
            mBluetoothLeService.generateAppData(Arrays.copyOfRange(data, 5, 7), deviceList.get(pos).getDeviceAddress());
            settingsDataManager.setDeviceId(deviceList.get(pos).getDeviceID());
            settingsDataManager.setDeviceSerialNumber(deviceList.get(pos).getSerialNumber());
        } else {
            // A failed reply ends the reset flow, broadcasts the status and closes the reset
            // screen. It also closes Settings unless its remote wipe switch is on. Code 4 marks
            // the operation done and encrypted, and a consumer drive without a valid password is
            // also marked complete.
            isResetDone = false;
            isEncryptionProcessFinish = true;
            broadcastStatusUpdate(address);
            if (DriveResetActivity.getInstace() != null) {
                DriveResetActivity.getInstace().finish();
            }
            if (SettingsActivity.getInstance() != null) {
                if (!SettingsActivity.getInstance().remoteWipeSwitchCompat.isChecked())
                    SettingsActivity.getInstance().finish();
            }

            if (data[1] == 4) {
                pos = mBluetoothLeService.getGattObjectPosition(address);
                deviceList.get(pos).setOperationCompleted(true);
                deviceList.get(pos).setEncrypiton(true);
                if (deviceList.get(pos).isConsumerDrive() && !deviceList.get(pos).isValid()) {
                    deviceList.get(pos).setEncryptionProcessComplete(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceIdFetched(true);
                    notifyDataSetChanged();
                    View row = rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(address));
                    if (row != null)
                        row.findViewById(R.id.tv_Encryption).setVisibility(View.GONE);
                }
            }
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandSetAppData(String address, byte[] data) {
        if (data[1] == 0) {
            isEncryptionProcessFinish = true;
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", false, getString(R.string.writing));
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", true, getString(R.string.Title_Reading));
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            notifyDataSetChanged();

        }
        return false;
    }

    @Override
    public boolean commandStepAway(String address, byte[] data) {
        int pos = mBluetoothLeService.getGattObjectPosition(address);
        SettingsDataManager settingsDataManager;
        if (data[1] == 0) {
            settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
            Log.e(TAG, "commandGetAppData: COMPLETED :: " + deviceList.get(pos).isEncryptionProcessComplete());
            if (!deviceList.get(pos).isEncryptionProcessComplete()) {
                Log.e(TAG, "commandGetAppData: ENABLED :: " + settingsDataManager.getRemoteWipeStatus());

                try {
                    if (SettingsActivity.getInstance() == null && settingsDataManager.getRemoteWipeStatus()) {
                        checkRemoteWipe(deviceList.get(pos));

                    } else {
                        View row = rv_deviceList.getLayoutManager().findViewByPosition(mBluetoothLeService.getGattObjectPosition(address));
                        if (row != null)
                            row.findViewById(R.id.tv_Encryption).setVisibility(View.GONE);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            deviceList.get(pos).setEncryptionProcessComplete(true);
            deviceList.get(pos).setStepAway(true);
            deviceList.get(pos).setOperationCompleted(true);
            deviceList.get(pos).setEncrypiton(true);

        } else {
            if (data[1] == 2) {
                deviceList.get(pos).setOperationCompleted(true);
                deviceList.get(pos).setEncrypiton(true);
            }
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getDataItem().getUri().getPath().equals("/config/notify_data")) {
                String message = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("message");
                String data[] = message.split(" ");
                if (data[0].equals("Lock")) {
                    int pos = mBluetoothLeService.getGattObjectPosition(data[1]);
                    int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureLockDev(deviceList.get(pos).getDeviceAddress(), deviceList.get(pos).getComputeSessionKeyC(), "" + counter);
                } else {
                    int pos = mBluetoothLeService.getGattObjectPosition(data[1]);
                    int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureUnlock(data[1], deviceList.get(pos).getComputeSessionKeyC(), "" + deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(data[1])));
                }

            }
        }
    }

    @Override
    public boolean secureStatusCharacteristics(Context context, Intent intent, byte[] data) {
        return false;
    }

    /**
     * Blocks the calling thread; commandSecureQuery uses it on its worker thread, and an
     * interruption is only printed.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the refresh method of BluetoothGatt by reflection. getMethod throws when no such
     * method exists, so every failure ends in the catch and is printed.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                method.invoke(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the drive's GATT services in the background and saves them. On the UI thread it then
     * enables notifications on the status characteristic chosen by
     * SampleGattAttributes.status_Characteristics_pos. Address and position are kept in fields so
     * onPostExecute can use them.
     */
    private class onServicesDiscovered extends AsyncTask<String, Void, Void> {
        int position = -1;
        String Address = "";

        @Override
        protected Void doInBackground(String... params) {
            Address = params[0];
            // The position arrives as text and must parse as an int; a -1 position or an empty
            // address makes onPostExecute do nothing.
            position = Integer.parseInt(params[1]);
            try {
                saveGattServices(mBluetoothLeService.getSupportedGattServices(Address), Address);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.e("Exception", "" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (position > -1 && Address.length() > 0) {
                    AppLog.e(TAG, "onPostExecute: " + position);
                    // Notification is enabled only when the position is inside the list and the
                    // drive has saved characteristic lists. Any index error from the lookup is
                    // caught and printed.
                    if (deviceList.size() > position && deviceList.get(position).getmGattCharacteristics().size() > 0) {
                        BluetoothGattCharacteristic characteristic = deviceList.get(position).getmGattCharacteristics().get(SampleGattAttributes.status_Characteristics_pos[0]).get(SampleGattAttributes.status_Characteristics_pos[1]);
                        mBluetoothLeService.setCharacteristicNotification(characteristic, true, Address);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
