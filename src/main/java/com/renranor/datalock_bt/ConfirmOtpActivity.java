/*
 * Shows a PIN entry screen where the user types a one-time code handed in through the launching
 * intent, and compares it with the expected code. On a match, the request code in the launching
 * intent picks the path. It either sets a flag bit in the device's app data through the bound
 * BluetoothScanQueueService, opens the password change screen, or returns the device address to
 * the caller. setUpViewIds binds the service and registers a receiver, and most follow-up work
 * runs from broadcasts: progress dialogs, a read-back after a write, completion dialogs and reset
 * results. An optional reset path asks for the device serial number, typed or scanned, before
 * sending a secure reset.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.goodiebag.pinview.Pinview;

import java.util.concurrent.CopyOnWriteArrayList;

public class ConfirmOtpActivity extends AppCompatActivity implements View.OnClickListener
{
    
    /**
     * Request codes for the flows this screen serves. REQUEST_CODE_CONFIRM_OTP is the default when
     * the launching intent has no "request_code" extra.
     */
    private final static int REQUEST_CODE_CONFIRM_OTP = 20;
    private final static int REQUEST_CODE_RECOVERY_OTP = 40;
    private final static int REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY = 60;
    private final static int REQUEST_CODE_2FA_OTP = 100;
    Toolbar toolbar;
    Pinview pinview;
    /**
     * Expected code taken from the "otp" extra. Its length sets both the number of PIN boxes and
     * the digit count shown in the description.
     */
    String otp;
    TextView numberOfDigits, textViewResetDrive;
    int otpLength;
    String deviceAddress;
    Button confirmButton;
    AlertDialog alertDialog;
    /**
     * Static handle set in onCreate and cleared in onDestroy, so getInstance returns null once
     * this screen is destroyed. The receiver also passes it as the context for the reset-failure
     * alert.
     */
    public static ConfirmOtpActivity confirmOtpActivity;
    public static ConfirmOtpActivity getInstance() {return confirmOtpActivity;}
    /**
     * The service's own device list, cached when the service connects. The status and completion
     * branches of the receiver read device state from it.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * A single progress dialog shared by all receiver branches. The SET_APP_DATA branch only
     * reacts to a hide request while this dialog is showing.
     */
    ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confim_otp);
        // The static handle is stored before the views and the service are set up.
        confirmOtpActivity = this;
        setUpViewIds();
    }
    
    /**
     * Wires the views, reads the extras, binds the service and registers the receiver. The
     * "device_address" and "otp" extras must be present, because getExtras() and otp.length() are
     * used directly.
     */
    private void setUpViewIds()
    {
        
        toolbar = findViewById(R.id.toolbar);
        textViewResetDrive = findViewById(R.id.tv_reset_device);
        TextView title = toolbar.findViewById(R.id.tv_title);
        title.setText(getString(R.string.Confirm_Title));
        // The toolbar back arrow behaves the same as the system back action.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        
        numberOfDigits = findViewById(R.id.number_of_digits_confirm_otp);
        progressDialog = new ProgressDialog(this);
        deviceAddress = getIntent().getExtras().getString("device_address");
        otp = getIntent().getExtras().getString("otp");
        // The reset link appears whenever the "showResetOption" extra exists, whatever its value.
        if (getIntent().hasExtra("showResetOption")){
            textViewResetDrive.setVisibility(View.VISIBLE);
        }else {
            textViewResetDrive.setVisibility(View.GONE);
        }
        
        confirmButton = findViewById(R.id.confirm_button_confirm_otp_activity);
        confirmButton.setOnClickListener(this);
        otpLength = otp.length();
        pinview = findViewById(R.id.pinview);
        // A 6-character otp, for example, gives six PIN boxes and a description formatted with 6.
        pinview.setPinLength(otp.length());
        numberOfDigits.setText(String.format(getString(R.string.Confirm_detail_desc), otpLength));
        AppConstants.showSoftKeyboard(pinview, this);
        // Binding is asynchronous, and mBluetoothLeService stays null until onServiceConnected
        // runs. Every handler that uses the service depends on the connection having been made
        // first.
        Intent gattServiceIntent = new Intent(ConfirmOtpActivity.this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered as not exported, so only broadcasts from this app reach mUIUpdateReceiver.
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, mUIUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        textViewResetDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDeviceAction(deviceAddress);
            }
        });
    }

    /**
     * First step of the reset flow, a cancel/confirm prompt. Only the positive button moves on to
     * the serial number prompt.
     */
    private void resetDeviceAction(final String address) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Reset_Required));
        builder.setMessage(getResources().getString(R.string.Alert_Reset_Message));
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Reset_Title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        resetDriveDialog(address);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the serial number prompt and keeps it in alertDialog, so a barcode result can fill it
     * in later. The device's list position is looked up once, when the dialog is built.
     */
    private void resetDriveDialog(final String address) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set up the input
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_verify_serial_number,  null);
        final EditText et_serial = layout.findViewById(R.id.serial_number);

        // Input is limited to the DeviceSerialNumberLimit resource length and masked as a
        // password, while the default typeface is kept.
        et_serial.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});

        et_serial.setTypeface(Typeface.DEFAULT);
        et_serial.setTransformationMethod(new PasswordTransformationMethod());
        // pos is reused by the OK handler to read the stored serial number, so it refers to the
        // list as it stood when the dialog opened.
        final int pos = mBluetoothLeService.getGattObjectPosition(address);
        // Set up the buttons
        builder.setView(layout);
        builder.setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An empty entry, or one that does not match the stored serial number
                        // exactly, only shows a toast and sends nothing.
                        if (TextUtils.isEmpty(et_serial.getText().toString()) || ( !et_serial.getText().toString().equals(mBluetoothLeService.getDeviceList().get(pos).getSerialNumber()))) {
                            Toast.makeText(getApplicationContext(), "Please enter valid Serial Number", Toast.LENGTH_LONG).show();
                        } else {
                            // The reset-screen progress broadcast goes out first, then the secure
                            // reset command is sent.
                            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN", true, getString(R.string.Resetting_Device));
                            // incrementEncryptionCounter returns the next counter. That value is
                            // sent with the reset command and afterwards stored with
                            // setEncryptionCounter.
                            int encCounter = mBluetoothLeService.getDeviceList().get(pos).incrementEncryptionCounter(ConfirmOtpActivity.this, getResources().getString(R.string.app_name_bt));
                            mBluetoothLeService.secureResetDevice(address,mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceID(),
                                    mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(),
                                    encCounter, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).isUnlocked);
                            mBluetoothLeService.getDeviceList().get(pos).setEncryptionCounter(encCounter,ConfirmOtpActivity.this, getResources().getString(R.string.app_name_bt));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Without camera permission the button only asks for it, using request code 0, and
        // onRequestPermissionsResult then starts the scanner. With permission the scanner starts
        // at once with request code 101.
        Button scanBarCode = layout.findViewById(R.id.scan_bar_code);
        scanBarCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ConfirmOtpActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ConfirmOtpActivity.this, new String[]{Manifest.permission.CAMERA}, 0);

                } else {
                    startActivityForResult(new Intent(ConfirmOtpActivity.this, BarcodeScanActivity.class),101);
                }

            }
        });
        // Kept in a field so onActivityResult can fill the serial field and press OK on this
        // dialog.
        alertDialog = builder.create();
        // The soft keyboard opens together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked here: any grant of the first requested permission starts
        // the barcode scanner with request code 101.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, BarcodeScanActivity.class),101);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the setup: clears the static handle, unregisters the receiver registered in
        // setUpViewIds and unbinds the service.
        confirmOtpActivity = null;
        unregisterReceiver(mUIUpdateReceiver);
        unbindService(mServiceConnection);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every activity started from here gets a "request_code" extra equal to its request code.
        // ChangePasswordActivity, for example, receives 60 and the scanner receives 101.
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.confirm_button_confirm_otp_activity)
        {
            // Exact string match between the entered PIN and the expected otp.
            if (pinview.getValue().equals(otp))
            {
                // With no "request_code" extra, the screen runs the confirm flow (20).
                int requestCode = getIntent().getIntExtra("request_code", REQUEST_CODE_CONFIRM_OTP);
                if (requestCode == REQUEST_CODE_CONFIRM_OTP){
                    // ORs a flag into the current app data byte and keeps its other bits. With
                    // appData 0x01, "2FA" gives 0x81 and any other "isFrom" value gives 0x41.
                    byte appData = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).getAppData();
                    if (getIntent().getStringExtra("isFrom").equals("2FA")){
                        appData = (byte) (appData | 0x80);
                    }else {
                        appData = (byte) (appData | 0x40);
                    }
                    // The counter is incremented and stored before the command is sent, and the
                    // same value goes out as a decimal string.
                    int encCounter = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).incrementEncryptionCounter(this,getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).setEncryptionCounter(encCounter, this, getResources().getString(R.string.app_name_bt));
                    // A two-byte payload: the updated flags byte followed by zero.
                    byte[] payload = new byte[2];
                    payload[0] = appData;
                    payload[1] = 0;
                    mBluetoothLeService.secureSetAppDataCommand(deviceAddress, payload, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).getComputeSessionKeyC(), encCounter + "");

                }else if (requestCode == REQUEST_CODE_RECOVERY_OTP){
                    // Recovery flow: opens the password change screen with the address, a
                    // "confirm_otp" marker and the caller's "password" extra. onActivityResult
                    // handles its result.
                    Intent intent = getIntent();
                    Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
                    changePasswordIntent.putExtra("Mac", deviceAddress);
                    changePasswordIntent.putExtra("activity", "confirm_otp");
                    changePasswordIntent.putExtra("password", intent.getStringExtra("password"));
                    startActivityForResult(changePasswordIntent, REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY);
                }
                // A separate if rather than else-if, but requestCode holds a single value, so at
                // most one branch runs. The 2FA flow hands the address back with result code 100,
                // not RESULT_OK, and closes.
                if (requestCode == REQUEST_CODE_2FA_OTP){
                    Intent intent = new Intent(this, DeviceScanActivity.class);
                    intent.putExtra("Mac", deviceAddress);
                    setResult(REQUEST_CODE_2FA_OTP, intent);
                    finish();
                }
            }
            else
            {
                {
                    // A wrong code only shows an alert, so the user can edit the PIN and try
                    // again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.Alert_title);
                    builder.setMessage(R.string.Sms_Code_notvalid)
                            .setCancelable(false)
                            .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scanner result with a barcode fills the serial field and presses OK in code, which
        // runs the same check as manual entry. A result without a barcode does nothing.
        if (data != null && requestCode == 101) {
            if(data.getStringExtra("barcode_scan_result") != null){
                ((EditText) alertDialog.findViewById(R.id.serial_number)).setText(data.getStringExtra("barcode_scan_result"));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }else if (requestCode == REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY && resultCode == 1){
            setResult(1);
            finish();
        }
    }

    private BluetoothScanQueueService bluetoothScanQueueService;
    /**
     * On connect, the service is stored in both fields and its device list is cached.
     * onServiceDisconnected does nothing, so those references stay set.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder localBinder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            bluetoothScanQueueService = localBinder.getService();
            mBluetoothLeService = bluetoothScanQueueService;
            deviceList = mBluetoothLeService.getDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * The four actions the receiver is registered for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.SET_APP_DATA");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN");
        return intentFilter;
    }
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Dispatches on the broadcast action. The status and completion branches look up
     * deviceAddress's list position on each broadcast.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A true flag shows the progress dialog with the given message. A false flag, while
            // the dialog is showing, chooses the next step by comparing the message with string
            // resources.
            if ("com.renranor.datalock_bt.SET_APP_DATA".equals(action)){
                final boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                final String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showDialog){
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }else {
                    if (progressDialog.isShowing()) {
                        // The Title_Reading message marks the end of the read-back that the
                        // writing branch starts. The dialog shown depends on whether "isFrom" is
                        // "2FA".
                        if (message.equals(getString(R.string.Title_Reading))) {
                            if (getIntent() != null && getIntent().getStringExtra("isFrom").equals("2FA")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmOtpActivity.this);
                                builder.setTitle(R.string.Enabled_2FA_title);
                                builder.setMessage(R.string.Enabled_2FA_desc)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Closes this screen and, if a
                                                // PasswordRecoveryActivity instance exists, gives it
                                                // result 1 and closes it too.
                                                finish();
                                                if (PasswordRecoveryActivity.getInstance() != null) {
                                                    PasswordRecoveryActivity.getInstance().setResult(1);
                                                    PasswordRecoveryActivity.getInstance().finish();
                                                }
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmOtpActivity.this);
                                builder.setTitle(R.string.Password_recovery_activated);
                                builder.setMessage(R.string.Password_recovery_set_desc)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Recovery setup: reports result 1 to the caller
                                                // before closing.
                                                ConfirmOtpActivity.this.setResult(1);
                                                finish();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }else if (getString(R.string.writing).equals(message)){
                            progressDialog.dismiss();
                            int gattPosition = mBluetoothLeService.getGattObjectPosition(deviceAddress);
                            int encCounter = mBluetoothLeService.getDeviceList().get(gattPosition).incrementEncryptionCounter(ConfirmOtpActivity.this, getResources().getString(R.string.app_name_bt));
                            mBluetoothLeService.getDeviceList().get(gattPosition).setEncryptionCounter(encCounter, ConfirmOtpActivity.this, getResources().getString(R.string.app_name_admin));
                            mBluetoothLeService.secureGetAppDataCommand(deviceAddress,mBluetoothLeService.getDeviceList().get(gattPosition).getComputeSessionKeyC(),
                                    (mBluetoothLeService.getDeviceList().get(gattPosition).getEncryptionCounter(ConfirmOtpActivity.this, getResources().getString(R.string.app_name_bt)))+"",
                                    false);
                        }
                    }
                }
            }
            else if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN".equals(action))
            {
                final boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                final String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                // This action can only show the progress dialog. Hiding is left to the other
                // branches.
                if (showDialog){
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
            else if("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)){
                // Compares the first two lock status bytes. 0x28 followed by 0x02 dismisses
                // progress, stops the command timer and shows the Message_Reset_Failed_Verify_SN
                // alert.
                int gattPosition = mBluetoothLeService.getGattObjectPosition(deviceAddress);
                if (deviceList.get(gattPosition).getLockStatusBytes()[0] == 0x28 && deviceList.get(gattPosition).getLockStatusBytes()[1] == 0x02) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                    AppConstants.ShowAlertWithOneButton("", getString(R.string.Message_Reset_Failed_Verify_SN), null, false, confirmOtpActivity);
                }
                else{
                    // Every other status stops the command timer. Only 0x28 followed by 0x00 also
                    // dismisses progress and closes the screen.
                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                    if (deviceList.get(gattPosition).getLockStatusBytes()[0] == 0x28 && deviceList.get(gattPosition).getLockStatusBytes()[1] == 0x00) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }

                }
            }
            else if (deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).isOperationCompleted()){
                if("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)){
                    // Closes the screen when the disconnected address matches this device. A
                    // missing address extra makes equals throw, and the catch closes the screen as
                    // well.
                    try{
                        String macID = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                        if(macID.equals(deviceAddress)){
                            finish();
                        }
                    }catch (Exception e){
                        finish();
                    }
                }
                else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)){
                    finish();
                }
            }
        }
    };
}
