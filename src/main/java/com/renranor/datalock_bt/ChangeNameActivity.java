/*
 * Lets the user rename one Bluetooth lock device, identified by the "Mac" extra of the launching
 * intent. On create it binds to BluetoothScanQueueService, and only when the binding arrives does
 * it find the views, fill the name field from the service's device list and attach listeners, so
 * all UI setup waits on the service. The button checks the name, advances the device's encryption
 * counter and asks the service for a secure rename. The service answers through broadcasts: a
 * progress-off update writes the new name into the live and persisted device lists and closes the
 * screen, and lock, disconnect or close-apps events also close it.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeNameActivity extends AppCompatActivity {
    /**
     * Fully qualified class name, used as the log tag when the service disconnects.
     */
    private static final String TAG = ChangeNameActivity.class.getName();
    // ---------------------------||  Global Variables  ||---------------------------
    static ChangeNameActivity mContext;
    /**
     * Created in setComponents, so it stays null until the service connection has arrived.
     */
    ProgressDialog progressDialog;
    private EditText et_ChangeName;
    private TextView tv_title;
    private Toolbar toolbar;
    private Button btn_changeName;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Address taken from the launching intent; it is the key for every getGattObjectPosition
     * lookup and for matching the address extra of incoming broadcasts.
     */
    private String Mac;

    /**
     * Taken from the service in onServiceConnected and indexed with the position the service
     * reports for Mac.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;

    /**
     * Returns the static field that only onServiceConnected assigns, so it yields null before the
     * first binding completes.
     */
    public static ChangeNameActivity getInstance() {
        return mContext;
    }

    /**
     * These are the service's own events, registered in onStart as not exported so only this app
     * can deliver them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        return intentFilter;
    }

    /**
     * Close requests from the admin and plus apps, registered as exported so broadcasts from
     * outside this app can reach the receiver.
     */
    private static IntentFilter makeCloseAppsIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    // ---------------------------||  Methods START  ||---------------------------
    private boolean isNameValid() {
        boolean valid = true;
        // Whitespace-only input counts as empty: "   " trims to length 0, fails, and the field
        // shows an error.
        if (et_ChangeName.getText().toString().trim().length() == 0) {
            valid = false;
            et_ChangeName.setError(getString(R.string.Change_Local_Name_Title));
        } else {
            // Clearing the error removes a message left over from an earlier failed attempt.
            et_ChangeName.setError(null);
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        // Get Mac Address
        Intent prevIntent = getIntent();
        Mac = prevIntent.getStringExtra("Mac");

        // Bind service start.
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the rest of setup
        // happens in the connection callback.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // The same receiver object is registered under both filters, the first not exported and
        // the second exported.
        ContextCompat.registerReceiver(this, mUIUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mUIUpdateReceiver, makeCloseAppsIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering comes before unbinding inside one try, so if unregisterReceiver
            // throws, unbindService is skipped and the exception is only printed.
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setComponents() {
        //******************* Toolbar ******************//
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        et_ChangeName = findViewById(R.id.et_ChangeName);
        btn_changeName = findViewById(R.id.btn_changeName);

        // mContext is this activity here, because onServiceConnected sets it just before calling
        // setComponents.
        progressDialog = new ProgressDialog(mContext);
        // setControls needs both the views found above and the bound service.
        setControls();
    }

    private void setControls() {
        //******************* Toolbar ******************//
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_title.setText(R.string.ChangeName_lbl);
        // get Local device Name from the device list
        int position = mBluetoothLeService.getGattObjectPosition(Mac);
        et_ChangeName.setText(deviceList.get(position).getDeviceName());
        // Puts the cursor after the prefilled name; for "Front Door" (10 characters) the selection
        // lands at index 10.
        et_ChangeName.setSelection(deviceList.get(position).getDeviceName().length());
    }

    private void setListeners() {
        //******************* var ToolBar ******************//
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the help item opens a screen, but every item click returns true and counts
                // as handled.
                if (item.getItemId() == R.id.menu_help) {
                    Intent intent = new Intent(mContext, HelpActivity.class);
                    // Passes the address on so the help screen refers to the same device.
                    intent.putExtra("Mac", Mac);
                    startActivity(intent);
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow behaves the same as the system back button.
                onBackPressed();
            }
        });
        btn_changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndProceed();
            }
        });
    }

    // ---------------------------|| Validation START ||---------------------------------|
    private void validateAndProceed() {
        if (isNameValid()) {
            int gattPosition = mBluetoothLeService.getGattObjectPosition(Mac);
            // Generate Encryption Counter
            int lastUsedEncryptionCounter = deviceList.get(gattPosition).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
            DeviceData deviceData = deviceList.get(gattPosition);
            deviceData.setEncryptionCounter(lastUsedEncryptionCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));

            // Sends the trimmed name, the device's session key C and the stored counter turned
            // into a String by the +"" concatenation; the name is only changed locally once the
            // service broadcasts completion.
            mBluetoothLeService.secureChangeName(Mac, et_ChangeName.getText().toString().trim(), deviceList.get(gattPosition).getComputeSessionKeyC(), deviceList.get(gattPosition).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt))+"",false);
        }
    }
    // ---------------------------|| Validation END ||---------------------------------|

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established.
         * @param componentName The concrete component name of the service that has
         * been connected.
         * @param service The IBinder of the Service's communication channel,
         * which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to the local binder works because the service runs in this app's process.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            // Assigning mContext here is what makes getInstance and the progress dialog usable.
            mContext = ChangeNameActivity.this;
            deviceList = mBluetoothLeService.getDeviceList();
            // setComponents must run before setListeners, which attaches handlers to the views it
            // finds.
            setComponents();
            setListeners();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logged; the fields keep the last service reference.
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    // Handles various events fired by the Service.
    // ACTION_UPDATE_UI_CHANGE_NAME_SCREEN: shows the progress dialog, or stores the new name and closes this activity.
    // ACTION_STATUS_UPDATED: if the device got locked, close this activity.
    // ACTION_GATT_DISCONNECTED: if Device Disconnected Close this activity.
    // ACTION_CLOSEOTHERAPPS: close this activity.
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN".equals(action)) {// Update UI
                // Defaults to false when the extra is absent, so such a broadcast takes the
                // completion branch.
                boolean enable = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (enable) {
                    // Display progress message.
                    progressDialog.setMessage(message);
                    // Not cancelable, so the user cannot dismiss the dialog while the rename is in
                    // progress.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // On completion, the device entry in the service's live list gets the name
                    // from the text field.
                    DeviceData device = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac));
                    device.setDeviceName(et_ChangeName.getText().toString());
                    // updating scanned device list
                    mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
                    // The position is looked up again after the reload and used to index the
                    // scanned list.
                    int pos = mBluetoothLeService.getGattObjectPosition(Mac);
                    device = mBluetoothLeService.getScannedDeviceList().get(pos);
                    device.setDeviceName(et_ChangeName.getText().toString());
                    // Saving the updated scanned list back under "DeviceList" makes the new name
                    // persist after the screen closes.
                    SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
                    finish();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    // Check for address.
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        // Check for Locked Event
                        if (deviceList.get(position).isDeviceLocked()) {
                            // The screen closes only when the device now reports itself locked;
                            // other status changes leave it open.
                            finish();
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    // A missing address throws here, and the catch then finishes the activity too,
                    // so any disconnect without an address also closes the screen.
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                        finish();
                    }
                } catch (Exception e) {
                    // finish activity
                    finish();
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // finish activity
                finish();
            }
        }
    };
}
