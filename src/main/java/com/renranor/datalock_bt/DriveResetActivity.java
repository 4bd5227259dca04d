/*
 * Lets the user reset one connected device after proving they know its serial number. onCreate
 * wires the views, reads the device address from the launching intent and registers a broadcast
 * receiver, then binds BluetoothScanQueueService; once bound, the device's name is shown. Pressing
 * reset opens a dialog where the serial is typed or scanned as a barcode. A match against the
 * stored serial sends a progress broadcast, bumps the encryption counter and calls the service's
 * secure reset. The receiver shows or hides the progress dialog from service broadcasts and closes
 * the screen when the connection drops.
 */
package com.renranor.datalock_bt;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.utils.SettingsDataManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class DriveResetActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Set to this activity once the service connects and cleared in onDestroy, so getInstace
     * returns null before binding completes and after the screen is destroyed.
     */
    public static DriveResetActivity driveResetActivity;
    /**
     * The serial dialog last built; onActivityResult reads its field and positive button after a
     * barcode scan, so it must exist before a scan result arrives.
     */
    AlertDialog alertDialog;
    /**
     * Taken from the "device_address" extra; it is the key passed to getGattObjectPosition to find
     * this device's index in the service's list.
     */
    String deviceAddress;
    Button resetButton;
    TextView driveName;
    ProgressDialog progressDialog;
    private Toolbar toolbar;
    /**
     * List held by the service; indices into it come from getGattObjectPosition.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService bluetoothScanQueueService;
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Progress updates: a true flag shows the non-cancelable dialog only when the message
            // is exactly the Resetting_Device string, and any other message with a true flag is
            // ignored. A false flag hides the dialog if it is showing.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN".equals(action)) {
                boolean showProgressDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showProgressDialog) {
                    if (message.equals(getString(R.string.Resetting_Device))) {
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                // The broadcast's address gives the list index, and the entry at that index
                // carries the lock status bytes checked below.
                final String macAddress = intent
                        .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                int position = bluetoothScanQueueService
                        .getGattObjectPosition(macAddress);
                // Status bytes 40/x: the drive answered the reset (a refusal, status 2, comes here)
                if (deviceList.get(position).getLockStatusBytes()[0] == 40) {
                    // Example: status bytes starting with 40 dismiss the dialog; any other first
                    // byte leaves it up until a false progress broadcast or a disconnect.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                // No address check is made here, so a disconnect broadcast for any device ends
                // this screen.
                finish();
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // The cast holds because onCreate binds to BluetoothScanQueueService, whose local
            // binder hands back the service object.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            bluetoothScanQueueService = binder.getService();
            deviceList = bluetoothScanQueueService.getDeviceList();
            // Publishing the instance here rather than in onCreate means getInstace only returns
            // it once the service is usable.
            driveResetActivity = DriveResetActivity.this;

            driveName.setText(bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService
                    .getGattObjectPosition(deviceAddress)).getDeviceName());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public static DriveResetActivity getInstace() {
        return driveResetActivity;
    }

    @Override
    public void onClick(View view) {
        // Only the reset button uses this listener; other view ids fall through the switch and do
        // nothing.
        switch (view.getId()) {
            case R.id.reset_device_button_reset_device_activity:
                resetAfterTakingSerialNumber(deviceAddress);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_device);

        setUpViewIds();
        // Binding comes after setUpViewIds so driveName and deviceAddress are set before
        // onServiceConnected uses them.
        Intent bluetoothQueueScanServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(bluetoothQueueScanServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops getInstace from handing out a destroyed activity.
        driveResetActivity = null;
        unregisterReceiver(mUIUpdateReceiver);
        unbindService(mServiceConnection);
    }

    /**
     * Builds the serial check for the given address; it needs the bound service, since the
     * position lookup runs at once. On OK the entry is compared with SettingsDataManager's stored
     * serial for this address: typed "A1B2" against stored "A1B2" starts the reset, a mismatch
     * shows the invalid-serial toast, and an empty entry always gets the toast.
     */
    private void resetAfterTakingSerialNumber(final String address) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogView = inflater.inflate(R.layout.alert_verify_serial_number, null);


        final EditText et_serial = alertDialogView.findViewById(R.id.serial_number);
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps the serial entry at the DeviceSerialNumberLimit resource length.
        FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit));
        et_serial.setFilters(FilterArray);
        et_serial.setTypeface(Typeface.DEFAULT);
        // Masks the entered serial as it is typed.
        et_serial.setTransformationMethod(new PasswordTransformationMethod());
        // The index is captured when the dialog is built. The counter update below uses it, while
        // secureResetDevice looks the position up again at click time.
        final int pos = bluetoothScanQueueService.getGattObjectPosition(address);


        builder.setView(alertDialogView);
        builder.setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (!TextUtils.isEmpty(et_serial.getText()
                                        .toString())
                                        && et_serial
                                            .getText()
                                            .toString()
                                            .equals(SettingsDataManager.getInstance(DriveResetActivity.this, address).getDeviceSerialNumber())) {
                                        // Sent through the service so this activity's own receiver
                                        // shows the progress dialog. The message must equal
                                        // Resetting_Device, or the receiver ignores it.
                                        bluetoothScanQueueService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN",
                                                true, getString(R.string.Resetting_Device));

                                        // The incremented counter is written back to the same list
                                        // entry and then passed to secureResetDevice, so the entry
                                        // and the reset request carry the same value.
                                        int encryptionCounter = bluetoothScanQueueService.getDeviceList().get(pos).incrementEncryptionCounter(DriveResetActivity.this,
                                                getResources().getString(R.string.app_name_bt));
                                        bluetoothScanQueueService.getDeviceList().get(pos).setEncryptionCounter(encryptionCounter,
                                                DriveResetActivity.this, getResources().getString(R.string.app_name_bt));
                                        // The reset gets the device ID, the key from
                                        // getComputeSessionKeyC, the new counter and the entry's
                                        // isUnlocked flag. The progress dialog stays up until a
                                        // status broadcast whose first byte is 40, a false
                                        // progress update, or a disconnect.
                                        bluetoothScanQueueService.secureResetDevice(address,
                                                bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService
                                                        .getGattObjectPosition(address)).getDeviceID(),
                                                bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.
                                                        getGattObjectPosition(address)).getComputeSessionKeyC(), encryptionCounter,
                                                bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address)).isUnlocked);
                                } else {
                                        Toast.makeText(getApplicationContext(), getResources().
                                                getString(R.string.Alert_ValidSerial_Message), Toast.LENGTH_LONG).show();
                                }

                            }
                        })
                .setNegativeButton(R.string.Alert_Cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        // Without camera permission, this asks for it under request code 0, and
        // onRequestPermissionsResult then starts the scan. With permission, the scanner starts at
        // once under request code 101.
        Button scanBarCode = alertDialogView.findViewById(R.id.scan_bar_code);
        scanBarCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(DriveResetActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DriveResetActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                } else {
                    startActivityForResult(new Intent(DriveResetActivity.this, BarcodeScanActivity.class), 101);
                }
            }
        });
        alertDialog = builder.create();
        // Opens the soft keyboard with the dialog so the serial can be typed straight away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one without a barcode_scan_result extra, leaves the dialog
        // unchanged.
        if (data != null) {
            if (requestCode == 101) {
                if (data.getStringExtra("barcode_scan_result") != null) {
                    // Fills the masked field and clicks OK in code, so a scanned serial goes
                    // through the same comparison as a typed one.
                    EditText textView = alertDialog.findViewById(R.id.serial_number);
                    textView.setText(data.getStringExtra("barcode_scan_result"));
                    Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.performClick();
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(DriveResetActivity.this, BarcodeScanActivity.class), 101);
        }
    }

    private void resetDeviceAction(final String address) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(
                R.string.Reset_Drive_Title));
        builder.setMessage(getResources().getString(
                R.string.Label_ResetDrive));
        builder.setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.Reset_Title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.Alert_Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();


    }

    /**
     * The receiver gets disconnects, status updates and reset-screen progress updates.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN");
        return intentFilter;
    }

    /**
     * Must run before the service binds: it creates progressDialog and sets deviceAddress, both
     * used by the receiver and onServiceConnected.
     */
    private void setUpViewIds() {
        toolbar = findViewById(R.id.toolbar);

        TextView toolbarTitle = toolbar.findViewById(R.id.tv_title);
        driveName = findViewById(R.id.drive_name);
        toolbarTitle.setText(getString(R.string.Reset_Drive_Title));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        progressDialog = new ProgressDialog(DriveResetActivity.this);
        resetButton = findViewById(R.id.reset_device_button_reset_device_activity);
        resetButton.setOnClickListener(DriveResetActivity.this);
        // getExtras() is read without a null check, so the launching intent has to carry a
        // "device_address" string.
        deviceAddress = getIntent().getExtras().getString(
                "device_address");
        // Registered during onCreate so progress broadcasts sent during the reset reach this
        // screen; onDestroy unregisters it.
        registerReceiver(mUIUpdateReceiver,
                makeGattUpdateIntentFilter());


    }
}
