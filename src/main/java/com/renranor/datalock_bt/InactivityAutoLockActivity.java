/*
 * Shows a list of inactivity auto-lock timings for one Bluetooth device, identified by the "Mac"
 * extra, and lets the user pick one. onCreate binds to BluetoothScanQueueService. Only when the
 * binder arrives does onServiceConnected read the device's current timing, build the views and
 * fill the list, so anything that uses deviceList, the views or the adapter depends on that
 * callback having run. Tapping a row advances the device's counter and asks the service to send
 * the new timeout. The selection mark moves only when a status broadcast for the same address
 * comes back. Broadcasts also drive the progress dialog and close the screen on disconnect, on
 * lock or on a close-other-apps request.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_bt.adapters.TimingAdapter;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InactivityAutoLockActivity extends AppCompatActivity {
    private static final String TAG = InactivityAutoLockActivity.class.getName();
    /**
     * Rows backing the list, rebuilt by initList from two parallel resource arrays;
     * Selected_Timing and Clicked_Timing index into it.
     */
    ArrayList<TimingData> timingData = new ArrayList<>();

    private String Mac;
    private Toolbar toolbar;
    private TextView tv_title;
    private TextView tv_DeviceName;
    private ListView lvc_timing;
    /**
     * Index of the row currently marked selected; it stays 0 if no row matched AutoLock_value.
     */
    private int Selected_Timing;
    /**
     * Last tapped row, held until ACTION_STATUS_UPDATED confirms the change.
     */
    private int Clicked_Timing;
    /**
     * Timing read from the device on connect; it keeps its default 0 if that read or parse fails.
     */
    int AutoLock_value;
    /**
     * Set in onServiceConnected, so getInstance returns null before the first connection.
     */
    static InactivityAutoLockActivity mContext;
    ProgressDialog progressDialog;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: .......................");
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder mBinder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder;
            mBluetoothLeService = mBinder.getService();
            mContext = InactivityAutoLockActivity.this;
            deviceList = mBluetoothLeService.getDeviceList();
            // A non-numeric stored timing or a failed device lookup is only printed, leaving
            // AutoLock_value unchanged.
            try {
                AutoLock_value = Integer.parseInt(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getAutoLockTiming());
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.e("TAG", "onCreate: .....autolockvalue..." + AutoLock_value);
            // setComponents must run before initList, which needs lvc_timing; it also relies on
            // mContext being set just above.
            setComponents();
            setListeners();
            initList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };
    private TimingAdapter timingAdapter;

    public static InactivityAutoLockActivity getInstance() {
        return mContext;
    }

    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A missing boolean extra reads as false, so this branch then dismisses the dialog and
            // closes the screen.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN".equals(action)) {
                try {
                    boolean show = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String msg = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                    // When shown, the dialog cannot be cancelled by the user and stays up until a
                    // later broadcast with show=false.
                    if (show) {
                        progressDialog.setMessage(msg);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        finish();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    AppLog.e("ACTION_STATUS_UPDATED", "");
                    String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // A null address throws NullPointerException here, which the catch below logs.
                    if (address.equals(Mac)) {

                        // Moves the mark from the old row to the tapped one: with Selected_Timing
                        // 2 and Clicked_Timing 4, row 2 is cleared, row 4 is set and
                        // Selected_Timing becomes 4.
                        timingData.get(Selected_Timing).setSelected(false);
                        Selected_Timing = Clicked_Timing;
                        timingData.get(Clicked_Timing).setSelected(true);
                        timingAdapter.notifyDataSetChanged();

                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        boolean isDeviceLocked = deviceList.get(position).isDeviceLocked();

                        // Once the device reports itself locked, this screen closes instead of
                        // staying open.
                        if (isDeviceLocked) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }

            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {

                try {
                    String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // Only a disconnect of this screen's device closes it; a null address throws,
                    // and the catch also finishes.
                    if (address.equals(Mac)) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.e("catch", "onReceive: ...." + e.getMessage());
                    finish();
                }

            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Holds exactly the five actions that onReceive branches on; onStart registers it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactivity_auto_lock);

        //Service Bind
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Read here, before the connection callback that uses Mac can run on the main thread.
        Mac = getIntent().getStringExtra("Mac");
    }

    /**
     * DEFINE XML COMPONENTS TO VARIABLES AND PERFORM INITIAL TASK ON COMPONENTS
     */

    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        lvc_timing = findViewById(R.id.lvc_timing);
        // The dialog is built on mContext, which onServiceConnected has already set to this
        // activity.
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }

    private void setControls() {
        tv_title.setText(R.string.Autolock_Title);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The device name comes from the service's list entry at the position found for Mac.
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getDeviceName()));

    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens help for the same device; every menu click is reported as handled.
                if (item.getItemId() == R.id.menu_help) {
                    Intent intent = new Intent(mContext, HelpActivity.class);
                    intent.putExtra("Mac", Mac);
                    startActivity(intent);
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lvc_timing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Only records the tap; the visible selection changes when the device's status
                // update arrives.
                Clicked_Timing = position;
                AppLog.e("TAG", "onItemClick: " + timingData.get(position).getTimeNumber());
                // The counter is incremented, stored back, then read again and passed as a decimal
                // string with the session key; the device position is looked up afresh for each
                // call.
                int finalEncryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setEncryptionCounter(finalEncryptionCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureSetInActivityTimeOut(Mac, timingData.get(position).getTimeNumber(),
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), "" + deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)),false);


            }
        });

    }

    private void initList() {
        timingData.clear();
        // Both arrays must list timings in the same order, and the int array must be at least as
        // long as the string array, or timeInteger[i] throws.
        List<String> timing = Arrays.asList(getResources().getStringArray(R.array.AutoLockTimings));
        int[] timeInteger = getResources().getIntArray(R.array.AutoLockTimings_Int);
        for (int i = 0; i < timing.size(); i++) {
            TimingData time = new TimingData();
            time.setTimeString(timing.get(i));
            time.setTimeNumber(timeInteger[i]);

            AppLog.e("TAG", "initList: " + timeInteger[i] + "....." + AutoLock_value);
            // A row is selected when its number equals AutoLock_value: with values {0, 30, 60} and
            // AutoLock_value 30, row 1 is selected and Selected_Timing becomes 1. If values
            // repeat, every match is flagged, and the last match sets Selected_Timing.
            time.setSelected(timeInteger[i] == AutoLock_value);
            AppLog.e("TAG", "initList: " + time.isSelected());
            if (time.isSelected()) {
                Selected_Timing = i;
            }
            timingData.add(time);

        }

        // A new adapter is created on each call, because initList runs on every service
        // connection.
        timingAdapter = new TimingAdapter(mContext,
                R.layout.row_timing, timingData);
        lvc_timing.setAdapter(timingAdapter);
        timingAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start but unregistered only in onDestroy.
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls share one try, so if unregistering throws, the unbind is skipped and the
        // error is only printed.
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
