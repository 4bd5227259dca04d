/*
 * Runs the settings screen for one Bluetooth drive, picked by the "Mac" intent extra. onCreate
 * binds BluetoothScanQueueService, and only once that bind connects does the screen fetch the
 * shared device list and the SettingsDataManager for the address, build its views, attach
 * listeners and fill in labels. Switches and rows open confirmation dialogs whose positive buttons
 * take the next value from incrementEncryptionCounter, store it with setEncryptionCounter, and
 * send a secure command that carries the value from getComputeSessionKeyC and the counter as a
 * decimal string. The service reports back through broadcasts to mUIUpdateReceiver, which shows or
 * dismisses the shared ProgressDialog and closes the screen when the drive locks, goes blank or
 * disconnects. Enabling remote wipe chains an app-data write, a read-back and an HTTP license
 * request, while isControlsSet and needToPerformAction stop setChecked calls made by the code from
 * reopening dialogs.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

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
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.SimpleSHA;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Behaves as an Activity through DataLockApplication, and the lifecycle methods below chain to it
 * through super. Call order matters here: onCreate binds the service, onStart registers the
 * receiver, and the view fields stay null until onServiceConnected runs setComponents.
 */
public class SettingsActivity extends DataLockApplication {
    private static final String TAG = SettingsActivity.class.getName();

    /**
     * Set to this instance when the service connects and cleared in onDestroy. getInstance exposes
     * it, and processLicenseResponse checks it for null so that an HTTP reply arriving after the
     * screen is gone does not touch the progress dialog or open an alert.
     */
    public static SettingsActivity settingsActivity;
    /**
     * Request codes for the two launches of PasswordRecoveryActivity. onActivityResult uses them
     * to tell the password-recovery flow (10) from the 2FA flow (11), since both launch the same
     * activity class.
     */
    private static final int REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY = 10;
    private static final int REQUEST_CODE_2FA_ACTIVITY = 11;
    /**
     * The result code the launched activity must return for onActivityResult to count the flow as
     * finished and close this screen. Any other code, including the cancel result from a back
     * press, reverts the matching switch.
     */
    private static final int RESULT_SUCCESS = 1;
    /**
     * Null until onServiceConnected runs. onResume checks it, so a lifecycle resume that arrives
     * before the bind completes returns without touching the views.
     */
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Address of the drive, taken from the launching intent. Each device lookup, each preference
     * key and the target of each command sent from this screen is built from it.
     */
    private String Mac;
    private Toolbar toolbar;
    CardView cvChangeName, cvLockingOption;
    TextView tvChangeNameHeading, tvLockingOption;
    private TextView tv_title, tv_DeviceName, tv_FirmwareVersion, tv_AutoLock_Timing;
    TextView inActivityTimeoutTextView,readOnlyTextView,rememberPasswordTextView,proximityTextView,touchIdTextView;
    private LinearLayout ll_ChangeName, ll_ChangePassword, ll_RememberPassword,ll_ProximityAutoLock, ll_InactivityAutoLock, ll_ReadOnly, ll_LockOverride, ll_ResetDrive, ll_RemoteWipe, ll_2FA,touchIdLinearLayout;
    private FrameLayout fl_LockDevice;
    ImageView inActivityTimeoutImageView,readOnlyImageView,rememberPasswordImageView,proximityImageView,touchIdImageView;

    private Timer timeOutTimer;
    public SwitchCompat sc_RememberPassword,sc_ProximityAutoLock, sc_ReadOnly, sc_OnlyThisPhone, lockOverrideSwitch, remoteWipeSwitchCompat,sc_2FASwitch,touchIdSwitch;
    private SwitchCompat passwordRecoverySwitch;
    /**
     * The list returned by the bound service. Entries are found with getGattObjectPosition(Mac)
     * each time they are needed rather than through a stored index, and a result of -1 means the
     * drive is absent.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    Context mContext = this;
    SettingsDataManager settingsDataManager;
    /**
     * Created in setComponents and shared by the receiver, the HTTP callbacks and the dialog
     * flows. Whether it is showing decides several receiver branches, so showing or dismissing it
     * changes what later broadcasts do.
     */
    ProgressDialog progressDialog;
    /**
     * Raised just before a remote-wipe enable write is sent. When the SET_APP_DATA read completes,
     * the receiver checks it to decide between the license request and closing the screen, and
     * clears it first so the request goes out once per write.
     */
    boolean remoteWipeGoingOn = false;
    boolean is2FAGoingOn = false;
    /**
     * isControlsSet gates every switch listener, so setChecked calls made while the screen is
     * built or while a switch is reverted do nothing. A dialog's cancel button clears
     * needToPerformAction just before it reverts a switch, so the listener call that the revert
     * triggers only sets the flag back to true and opens no opposite dialog.
     */
    private boolean isControlsSet = false, needToPerformAction = true;

    /**
     * Completes setup once the bind started in onCreate connects. All view and listener work waits
     * for this callback because it needs both the service and its device list.
     */
    private final ServiceConnection mServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    Log.i(TAG, "onServiceConnected: .......................");
                    BluetoothScanQueueService.BluetoothQueueServiceLocalBinder localBinder =
                            (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
                    mBluetoothLeService = localBinder.getService();
                    // The device list and the SettingsDataManager for this address have to exist
                    // before setComponents runs, because setComponents and setControls read both.
                    deviceList = mBluetoothLeService.getDeviceList();
                    int devicePosition = mBluetoothLeService.getGattObjectPosition(Mac);
                    settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), Mac);
                    // setComponents applies the saved switch states before setListeners attaches
                    // the listeners, so those first setChecked calls open no dialogs.
                    // isControlsSet goes up only after both have run.
                    setComponents();
                    setListeners();
                    isControlsSet = true;
                    settingsActivity = SettingsActivity.this;
                    // With the drive present, this asks it for its inactivity timeout using the
                    // next counter and then stores that counter. It then calls onResume directly,
                    // because a lifecycle onResume that ran before the bind finished returned
                    // early without filling the labels.
                    if (devicePosition != -1) {
                        int currentCounter = deviceList.get(devicePosition).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.secureGetInActivityTimeOut(Mac, deviceList.get(devicePosition).getComputeSessionKeyC(), ""+currentCounter);
                        deviceList.get(devicePosition).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        onResume();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.i(TAG, "onServiceDisconnected: ");
                }
            };

    private final BroadcastReceiver mUIUpdateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Until the service has connected and set up the screen there is no list or dialog to update
                    if (progressDialog == null) {
                        return;
                    }
                    // Each broadcast can carry a flag asking for the progress dialog and the text
                    // to show in it. The flag defaults to false, so intents that lack it take the
                    // dismiss paths.
                    final String action = intent.getAction();
                    boolean showProgressDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    AppLog.e(TAG, "Settings onReceive: " + showProgressDialog + "   " + message + "   " + action);
                    switch (action) {

                        // For this action a show request is honoured only when the message equals
                        // the Resetting_Device string. Any other message with the flag set leaves
                        // the dialog as it is, while a hide request dismisses it whatever the
                        // message.
                        case "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN":


                            if (showProgressDialog) {

                                if(message.equals(getString(R.string.Resetting_Device))){
                                    progressDialog.setMessage(message);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                }

                            } else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }


                            break;

                        // Lock-override progress shows the dialog with whatever text the broadcast
                        // supplies, and the dialog cannot be cancelled by the user while it is
                        // showing.
                        case "com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE":


                            if (showProgressDialog) {
                                progressDialog.setMessage(message);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                            } else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }


                            break;

                        case "com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN":
                        case "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN":
                            // Settings and scan updates are acted on only after the device entry
                            // reports isOperationCompleted. While an operation is still running
                            // these broadcasts change nothing on screen.
                            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {
                                if (showProgressDialog) {

                                    progressDialog.setMessage(message);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } else {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }


                                    // Once the dialog has been dismissed, a drive that now reports
                                    // itself locked closes this screen.
                                    int devicePosition = mBluetoothLeService.getGattObjectPosition(Mac);
                                    if (deviceList.get(devicePosition).isDeviceLocked()) {

                                        finish();
                                    }
                                }
                            }

                            break;

                        // Status changes for other addresses are ignored. A missing address extra
                        // makes equals throw on null, and a missing device makes the list lookup
                        // throw; the catch only logs either case.
                        case "com.renranor.datalock_bt.ACTION_STATUS_UPDATED":
                            try {
                                if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                                    int devicePosition = mBluetoothLeService.getGattObjectPosition(Mac);
                                    AppLog.e("Testing", deviceList.get(devicePosition).isBlank() + "=>" + devicePosition);
                                    // A blank entry closes the screen at once. A locked entry
                                    // closes it only when no progress dialog is showing, so a
                                    // running operation keeps the screen open.
                                    if (deviceList.get(devicePosition).isBlank())
                                        finish();
                                    else {
                                        if(deviceList.get(devicePosition).isDeviceLocked()){

                                            if (!progressDialog.isShowing()) {
                                                finish();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {

                                AppLog.e("Exception Raised", e.toString());

                            }
                            break;

                        // A disconnect is acted on only once the current operation has completed.
                        // A matching address closes the screen, and so does an intent whose
                        // address cannot be read, because the catch also calls finish; a
                        // disconnect for another address is ignored.
                        case "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED":

                            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {
                                try {
                                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                                        finish();
                                    }
                                } catch (Exception e) {
                                    finish();
                                }
                            }

                            break;

                        case "com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED":
                            try {
                                if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {


                                    int position = mBluetoothLeService.getGattObjectPosition(Mac);

                                    // The auto-lock timing is held as a decimal string of minutes.
                                    // "0" picks the zero wording, "5" passes 5 as both the
                                    // quantity and the format argument of the plural resource, and
                                    // a non-numeric value throws NumberFormatException, which the
                                    // catch turns into an empty label.
                                    String autoLockTiming = deviceList.get(position).getAutoLockTiming();
                                    int intMinutes = Integer.parseInt(autoLockTiming);

                                    if (intMinutes == 0) {

                                        tv_AutoLock_Timing.setText(getResources().getString(R.string.AutoLockString_zero));
                                    } else {
                                        tv_AutoLock_Timing.setText(getResources().getQuantityString(R.plurals.AutoLockString, intMinutes, intMinutes));

                                    }


                                }
                            } catch (Exception e) {
                                tv_AutoLock_Timing.setText("");
                                AppLog.e("Exception Raised", e.toString());

                            }
                            break;


                        // This action reaches the receiver only after one of the dialog handlers
                        // registers it, because makeGattUpdateIntentFilter does not include it.
                        case "com.renranor.datalock_bt.SET_APP_DATA":

                            if (showProgressDialog) {

                                progressDialog.setMessage(message);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            } else {
                                // The completion paths run only while a progress dialog is
                                // showing. A hide request with no dialog up does nothing, so
                                // nothing is chained after it.
                                if (progressDialog.isShowing()) {


                                    // A completed read either goes on with the remote-wipe enable
                                    // flow, clearing remoteWipeGoingOn first so it runs once, or
                                    // closes the screen when no remote-wipe enable is pending.
                                    if (message.equals("Reading")) {
                                        if(remoteWipeGoingOn) {
                                            remoteWipeGoingOn = false;
                                            purchaseLicenseRemoteWipe(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)));
                                        }else {
                                              finish();
                                        }
                                    } else if (getString(R.string.writing).equals(message)) {
                                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                                        int currentCounter = mBluetoothLeService.getDeviceList().get(position).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                                        mBluetoothLeService.getDeviceList().get(position).setEncryptionCounter(currentCounter, SettingsActivity.this, getResources().getString(R.string.app_name_admin));
                                      mBluetoothLeService.secureGetAppDataCommand(Mac, mBluetoothLeService.getDeviceList().get(position).getComputeSessionKeyC(), ""+mBluetoothLeService.getDeviceList().get(position).getEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt)), false);
                                    }
                                }
                            }

                            break;
                    }
                }
            };


    /**
     * Builds the filter that onStart registers for this screen's broadcasts. SET_APP_DATA is left
     * out and is added by the dialog handlers that send app-data writes.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");


        return intentFilter;
    }

    /**
     * Returns the live screen, or null before the service has connected and after onDestroy.
     */
    public static SettingsActivity getInstance() {
        return settingsActivity;
    }


    /**
     * Parses the license reply as XML and walks the child nodes of its root, reading
     * IsLicenseValid and Ok from each of them. Each pass overwrites both flags, so only the last
     * child decides the outcome. When both read "true" the method sets result 1 and, if the screen
     * still exists, replaces the progress dialog with the remote-wipe-enabled alert. Any other
     * pair of values returns without changing the screen.
     */
    private void processLicenseResponse(String object) {
        Boolean status_code, lic_status;

        Log.d("API Response : ", object);
        XMLParser parser = new XMLParser();
        NodeList nl = parser.getDomElement(object).getChildNodes();

        status_code = false;
        lic_status = false;
        for (int k = 0; k < nl.getLength(); k++) {
            Element e = (Element) nl.item(k);
            lic_status = parser.getValue(e, "IsLicenseValid").equalsIgnoreCase("true");
            status_code = parser.getValue(e, "Ok").equalsIgnoreCase("true");
        }


        Log.i("Api Status : ", "" + status_code);
        if (status_code && lic_status) {
            setResult(1);
            if (getInstance() != null) {

                progressDialog.dismiss();

                ShowAlertRemoteWipeEnabled();
            }

        }
    }

    /**
     * Last step of enabling remote wipe, reached from the SET_APP_DATA read completion. It sends a
     * GET to the license endpoint built by string concatenation: the login, the Uri-encoded
     * password, and the Uri-encoded driveInfo prefix followed by the drive's serial number as it
     * is, then fixed licenseDays and security fields.
     */
    private void purchaseLicenseRemoteWipe(DeviceData DeviceData) {

        // A new Volley request queue is created on each call instead of being shared.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String url = null;
        try {
            url = WebServices.PURCHASE_REMOTE_WIPE_LICENCE +
                    "login=" + getString(R.string.username_remote_wipe) +
                    "&passwordHash=" + Uri.encode(getString(R.string.password_remote_wipe))
                    + "&driveInfo=" + Uri.encode("UAC_DI_1_0|") +
                    DeviceData.getSerialNumber() + "&licenseDays=1&security=2";

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The full URL carries the credentials, so only the endpoint is logged
        Log.i("Request URL : ", "" + WebServices.PURCHASE_REMOTE_WIPE_LICENCE);

        // On a reply the result is first set to 0. processLicenseResponse raises it to 1 only when
        // the reply confirms the license, so the caller sees 1 only on a confirmed license.
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("SMS Response : ", response);

                setResult(0);
                processLicenseResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Any failure dismisses the progress dialog. Because "" + getMessage() turns a
                // null message into the text "null", an error without a message produces nothing
                // on screen; among the others only NoConnectionError shows a toast.
                progressDialog.dismiss();

                AppLog.e("Request Failed : ", error.toString());

                String err = "" + error.getMessage();

                if (err.equals("null")) {

                } else {
                    if ((error instanceof TimeoutError)) {

                    } else if (error instanceof NoConnectionError) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();

                    } else if (error instanceof AuthFailureError ||
                            error instanceof ServerError
                            ) {

                    } else if (error instanceof NetworkError) {

                    } else if (error instanceof ParseError) {

                    }

                }

            }
        });

        // Each attempt waits up to 25 s, with one retry and a backoff multiplier of 1.0. Under
        // Volley's DefaultRetryPolicy the timeout grows by itself times the multiplier on each
        // retry, so the retry waits 50 s.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                1,
                1.0f));
        queue.add(sr);

    }

    /**
     * Alert shown once the license is confirmed. It cannot be cancelled, and its single button
     * closes the settings screen, which ends the remote-wipe enable flow.
     */
    private void ShowAlertRemoteWipeEnabled() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        // set title
        mDialogBuilder.setTitle(R.string.Remote_Wipe_Enabled_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Remote_Wipe_Enabled_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Confirms turning step-away auto-lock on. Yes sends secureSetProximity with "true" and the
     * next counter. Cancel clears needToPerformAction before unchecking the switch, so the
     * listener swallows that change instead of sending "false" to the drive.
     */
    private void ShowAlertProximityAutoLock() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Alert_Active_StepAway_AutoLock_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Active_StepAway_AutoLock_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.secureSetProximity(Mac, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), "" + currentCounter);
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        sc_ProximityAutoLock.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Confirms turning read-only off. The positive button ignores the switch and reads the
     * device's own read-only flag, then sends the opposite: a device that reports read-only gets
     * false. Cancel puts the switch back to checked without reopening a dialog.
     */
    private void ShowAlertReadOnlyOFF() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Alert_Disable_Read_Only_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Read_Only_Disable_Message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Title_Lock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        if(deviceList.get(position).isReadOnly()) {
                            mBluetoothLeService.secureSetReadOnly(Mac, false, deviceList.get(position).getComputeSessionKeyC(), "" + currentCounter, false);
                        }else{
                            mBluetoothLeService.secureSetReadOnly(Mac, true, deviceList.get(position).getComputeSessionKeyC(), "" + currentCounter, false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        sc_ReadOnly.setChecked(true);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Confirms turning read-only on. Like the off dialog, its positive button sends the opposite
     * of the device's current isReadOnly value rather than the switch state. Cancel unchecks the
     * switch, guarded by needToPerformAction.
     */
    private void ShowAlertReadOnlyON() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Alert_Read_Only_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Read_Only_Enable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Lock, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        if(deviceList.get(position).isReadOnly()) {
                            mBluetoothLeService.secureSetReadOnly(Mac, false, deviceList.get(position).getComputeSessionKeyC(), "" + currentCounter, false);
                        }else{
                            mBluetoothLeService.secureSetReadOnly(Mac, true, deviceList.get(position).getComputeSessionKeyC(), "" + currentCounter, false);
                        }
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        sc_ReadOnly.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Builds one of two dialogs. With remember password on, it only shows the
     * Disable_Remember_Password_Biometric message and a single button that unchecks Touch ID.
     * Otherwise Yes stores the Touch ID flag, unchecks remember password, marks it prohibited and
     * refreshes the row states.
     */
    private void ShowAlertEnableTouchId() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.TouchId_Title);

        String negativeButtonTxt = "";

        // set dialog message
        String alertMessagePart = "";

        if(sc_RememberPassword.isChecked()) {
             alertMessagePart = getString(R.string.Disable_Remember_Password_Biometric);
             negativeButtonTxt = getString(R.string.Alert_Ok);

        }else{
            mDialogBuilder.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The key is "STR_TOUCH_ID_" plus the address after
                    // AppConstants.removeCollons, the same key that setControls reads to restore
                    // the switch.
                    Preferences.setValue(mContext,"STR_TOUCH_ID_"+AppConstants.removeCollons(Mac), true);
                    sc_RememberPassword.setChecked(false);
                    settingsDataManager.setRememberPasswordProhibited(true);
                    setUpProhibitionState();
                }
            });
            alertMessagePart = getString(R.string.Alert_Biometric_Enable_Message);
             negativeButtonTxt = getString(R.string.Alert_Cancel);

        }

        mDialogBuilder
                .setMessage(alertMessagePart)
                .setCancelable(false);

        // The negative button in both forms unchecks the Touch ID switch. That listener has no
        // needToPerformAction check, so when the switch was on the uncheck also runs its off
        // branch, which writes false and lifts the remember-password prohibition.
        mDialogBuilder.setNegativeButton(negativeButtonTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                touchIdSwitch.setChecked(false);
                Preferences.setValue(mContext,"STR_TOUCH_ID_"+AppConstants.removeCollons(Mac), false);
            }
        });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Yes stores the device's current password under "STR_REMEMBER_" plus the processed address,
     * and setControls treats any non-empty value there as the switch being on. Cancel unchecks the
     * switch, which runs the listener's off branch and stores an empty string.
     */
    private void ShowAlertRememberPassword() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Remember_Password_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_RemeberPassword_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Preferences.setValue(mContext,"STR_REMEMBER_"+AppConstants.removeCollons(Mac), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPassword());
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        sc_RememberPassword.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Continue hands 2FA setup to PasswordRecoveryActivity with isFrom "2FA". onActivityResult
     * closes this screen on RESULT_SUCCESS and unchecks the switch on any other result.
     */
    private void ShowAlert2FAON() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Title_2FA);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_2FA_Message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Title_Continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent setup2FAIntent = new Intent(SettingsActivity.this, PasswordRecoveryActivity.class);
                        setup2FAIntent.putExtra("device_address", Mac);
                        setup2FAIntent.putExtra("isFrom", "2FA");
                        startActivityForResult(setup2FAIntent, REQUEST_CODE_2FA_ACTIVITY);
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        sc_2FASwitch.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Confirms turning 2FA off. Yes records 2FA as disabled in SettingsDataManager before the
     * write goes out, then writes the app-data byte with bit 7 cleared.
     */
    private void ShowAlert2FAOFF() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.DISABLE_2FA_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.DISABLE_2FA_Message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Alert_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        IntentFilter filterSuccess = new IntentFilter();
                        filterSuccess.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        // Registering for SET_APP_DATA here lets the receiver see when the write
                        // completes and send the read-back that follows it.
                        registerReceiver(mUIUpdateReceiver, filterSuccess);

                        is2FAGoingOn = true;
                        settingsDataManager.set2FAEnable(false);
                        int deviceDataSetting = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac)).getAppData();
                        // Masking with 127 clears bit 7 of the low byte only: app data 0xA0 (160)
                        // becomes 0x20 (32), and the other bits are kept. The byte cast keeps the
                        // low 8 bits of the int.
                        byte newAppData = (byte) (deviceDataSetting & 127);

                        int currentCounter = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac)).setEncryptionCounter(currentCounter, SettingsActivity.this, getResources().getString(R.string.app_name_bt));

                        // The command payload is two bytes: the new settings byte, then a zero
                        // byte.
                        byte[] data = new byte[2];
                        data[0] = newAppData;
                        data[1] =  0;
                        mBluetoothLeService.secureSetAppDataCommand(Mac, data, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), String.valueOf(currentCounter));
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        sc_2FASwitch.setChecked(true);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refreshes the drive name, the auto-lock label and the prohibition states each time the
     * screen comes forward, and also when onServiceConnected calls it directly.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Until the bind completes, or while the drive is missing from the service's list, there
        // is nothing to fill in yet.
        if (mBluetoothLeService == null || mBluetoothLeService.getGattObjectPosition(Mac) == -1) {
            return;
        }

        int i = mBluetoothLeService.getGattObjectPosition(Mac);
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(i).getDeviceName()).trim());

        // An empty timing string counts as 0 minutes: "" shows the zero wording, and "10" shows
        // the plural wording with 10.
        int intMinutes = 0;
        if(deviceList.get(i).getAutoLockTiming().length() > 0){
             intMinutes = Integer.parseInt(deviceList.get(i).getAutoLockTiming());
        }


        if (intMinutes == 0) {
            tv_AutoLock_Timing.setText(getResources().getString(R.string.AutoLockString_zero));
        } else {
            tv_AutoLock_Timing.setText(getResources().getQuantityString(R.plurals.AutoLockString, intMinutes, intMinutes));

        }
        if (i != -1) {
            // A drive that is already locked closes the screen right after its labels are set.
            if (deviceList.get(i).isDeviceLocked()) {
                finish();
            }
        }

        // Raising isControlsSet here turns the switch listeners back on after onActivityResult
        // turned them off to revert a switch; Android delivers onActivityResult just before
        // onResume.
        isControlsSet = true;

        setUpProhibitionState();
    }

    /**
     * Applies the per-drive prohibitions from SettingsDataManager. The biometric row is visible
     * only where AppConstants reports biometric support, each prohibited option gets its disabled
     * icon and grey text, and its row and switch are disabled. The inactivity option has no switch
     * on this screen, so only its row is disabled.
     */
    private void setUpProhibitionState(){
        if (AppConstants.isBiometricSupported(SettingsActivity.this)) {
            touchIdLinearLayout.setVisibility(View.VISIBLE);
        }else {
            touchIdLinearLayout.setVisibility(View.GONE);
        }

        if (settingsDataManager.getTouchIDProhibited()) {
            touchIdImageView.setImageDrawable(getResources().getDrawable(R.drawable.touch_id_disabled));
            touchIdTextView.setTextColor(getResources().getColor(R.color.grey));

        }else {
            touchIdImageView.setImageDrawable(getResources().getDrawable(R.drawable.touch_id_icon));
            touchIdTextView.setTextColor(getResources().getColor(R.color.black));

        }

        if(settingsDataManager.isReadOnlyProhibited()){
            readOnlyImageView.setImageDrawable(getResources().getDrawable(R.drawable.read_only_disabled));
            readOnlyTextView.setTextColor(getResources().getColor(R.color.grey));

        }else {
            readOnlyImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_readonly));
            readOnlyTextView.setTextColor(getResources().getColor(R.color.black));
        }

        if(settingsDataManager.isInactivityAutolockProhibited()){
            inActivityTimeoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.inactivity_disabled));
            inActivityTimeoutTextView.setTextColor(getResources().getColor(R.color.grey));

        }else {
            inActivityTimeoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_inactivity_autolock));
            inActivityTimeoutTextView.setTextColor(getResources().getColor(R.color.black));
        }

        if(settingsDataManager.isRememberPasswordProhibited()){
            rememberPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.remember_password_disabled));
            rememberPasswordTextView.setTextColor(getResources().getColor(R.color.grey));

        }else {
            rememberPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.remember_password_icon));
            rememberPasswordTextView.setTextColor(getResources().getColor(R.color.black));
        }

        if(settingsDataManager.getStepAwayAutoLockProhibited()){
            proximityImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_proximity_disable));
            proximityTextView.setTextColor(getResources().getColor(R.color.grey));

        }else {
            proximityImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_proximity_autolock));
            proximityTextView.setTextColor(getResources().getColor(R.color.black));
        }

        // A prohibition disables the control whatever its checked state. For example, setControls
        // shows step-away auto-lock checked when it is prohibited, and this line keeps the user
        // from changing it.
        ll_ProximityAutoLock.setEnabled(settingsDataManager.getStepAwayAutoLockProhibited() ? false : true);
        sc_ProximityAutoLock.setEnabled(settingsDataManager.getStepAwayAutoLockProhibited() ? false : true);
        ll_RememberPassword.setEnabled(settingsDataManager.isRememberPasswordProhibited()? false : true);
        sc_RememberPassword.setEnabled(settingsDataManager.isRememberPasswordProhibited()? false : true);
        ll_InactivityAutoLock.setEnabled(settingsDataManager.isInactivityAutolockProhibited()? false : true);
        ll_ReadOnly.setEnabled(settingsDataManager.isReadOnlyProhibited() ? false : true);
        sc_ReadOnly.setEnabled(settingsDataManager.isReadOnlyProhibited() ? false : true);
        touchIdLinearLayout.setEnabled(settingsDataManager.getTouchIDProhibited() ? false : true);
        touchIdSwitch.setEnabled(settingsDataManager.getTouchIDProhibited() ? false : true);
    }

    /**
     * Only reads the address and starts the bind. The views are found later, in
     * onServiceConnected, so nothing here can touch them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Intent i = getIntent();
        Mac = i.getStringExtra("Mac");

        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. onDestroy releases
        // the binding.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onDestroy. Until setComponents creates the progress
        // dialog, the receiver drops every broadcast it gets.
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops the timer, hides any progress dialog and clears the static instance so that late HTTP
     * replies skip the UI. It then unregisters the receiver and unbinds the service inside a try
     * whose exceptions are only printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timeOutTimer != null) {
            // purge removes cancelled tasks from the timer's queue, cancel ends the timer, and the
            // null assignment keeps this block from running on it again.
            timeOutTimer.purge();
            timeOutTimer.cancel();
            timeOutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SettingsActivity.settingsActivity = null;



        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Looks up every view the screen uses. It runs only from onServiceConnected, because the
     * consumer-drive check at the end needs the service and the device list.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        tv_AutoLock_Timing = findViewById(R.id.tv_AutoLock_Timing);
        tvChangeNameHeading = findViewById(R.id.change_name_heading);
        tvLockingOption = findViewById(R.id.tv_locking_option);
        ll_ChangeName = findViewById(R.id.ll_ChangeName);
        fl_LockDevice = findViewById(R.id.fl_LockDevice);
        ll_ChangePassword = findViewById(R.id.ll_ChangePassword);
        ll_RememberPassword = findViewById(R.id.ll_RememberPassword);
        ll_InactivityAutoLock = findViewById(R.id.ll_InactivityAutoLock);
        ll_ProximityAutoLock = findViewById(R.id.ll_ProximityAutoLock);
        ll_ReadOnly = findViewById(R.id.ll_ReadOnly);
        ll_LockOverride = findViewById(R.id.ll_lock_override);
        lockOverrideSwitch = findViewById(R.id.sc_lock_override);
        ll_2FA= findViewById(R.id.ll_2FA);
        ll_ResetDrive = findViewById(R.id.ll_ResetDrive);
        // The reset and remote-wipe rows are made visible first, so the consumer-drive check below
        // is the only thing here that hides them.
        ll_ResetDrive.setVisibility(View.VISIBLE);
        ll_RemoteWipe = findViewById(R.id.ll_remote_wipe);
        ll_RemoteWipe.setVisibility(View.VISIBLE);

        sc_RememberPassword = findViewById(R.id.sc_RememberPassword);
        sc_ProximityAutoLock = findViewById(R.id.sc_ProximityAutoLock);
        proximityImageView =  findViewById(R.id.img_proximity_autolock);
        proximityTextView =findViewById(R.id.txt_proximity_autolock);
        sc_ReadOnly = findViewById(R.id.sc_ReadOnly);
        sc_OnlyThisPhone = findViewById(R.id.sc_OnlyThisPhone);
        remoteWipeSwitchCompat = findViewById(R.id.sc_remote_wipe);

        cvChangeName = findViewById(R.id.cv_changeName);
        cvLockingOption = findViewById(R.id.cv_lockingOptions);

        readOnlyTextView = findViewById(R.id.read_only_text_view_settings_activity);
        readOnlyImageView =  findViewById(R.id.read_only_image_view_settings_activity);

        inActivityTimeoutTextView = findViewById(R.id.inactivity_autolock_text_view_settings_activity);
        inActivityTimeoutImageView = findViewById(R.id.inactivity_autolock_image_view_settings_activity);

        rememberPasswordTextView = findViewById(R.id.remember_password_text_view_settings_activity);
        rememberPasswordImageView = findViewById(R.id.remember_password_image_view_settings_activity);

        touchIdImageView = findViewById(R.id.touch_id_image_view_settings_activity);
        touchIdTextView = findViewById(R.id.touch_id_text_view_settings_activity);
        touchIdLinearLayout = findViewById(R.id.ll_touch_id);
        touchIdSwitch = findViewById(R.id.sc_touch_id);

        sc_2FASwitch = findViewById(R.id.enable_2FA_switch_settings_activity);

        passwordRecoverySwitch = findViewById(R.id.password_recovery_switch_settings_activity);

        // The progress dialog is created only now, after the service connects. Before this the
        // receiver's null check drops every broadcast.
        progressDialog = new ProgressDialog(mContext);

        int i = mBluetoothLeService.getGattObjectPosition(Mac);
        if (i != -1) {
            // For consumer drives this hides the rename and locking-option cards with their
            // headings, as well as the 2FA and remote-wipe rows.
            if (deviceList.get(i).isConsumerDrive()) {
                tvChangeNameHeading.setVisibility(View.GONE);
                tvLockingOption.setVisibility(View.GONE);
                cvChangeName.setVisibility(View.GONE);
                cvLockingOption.setVisibility(View.GONE);
                ll_2FA.setVisibility(View.GONE);
                ll_RemoteWipe.setVisibility(View.GONE);
            }

        }

        setControls();
    }

    /**
     * Fills the firmware text, the toolbar and the switch states from the device entry,
     * SettingsDataManager and Preferences. It runs before setListeners, so these setChecked calls
     * trigger no dialogs.
     */
    private void setControls() {

        int position = mBluetoothLeService.getGattObjectPosition(Mac);
        if (position != -1) {
            tv_FirmwareVersion.setText(deviceList.get(position).getFirmwareVersion());
        }
        tv_title.setText(R.string.Label_DriveSetting);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The lock-override row and its divider are shown only when the package description is "8"
        // or "9". With no device the description is an empty string, so the row stays hidden.
        String packageDescption = position != -1 ? deviceList.get(position).getPackageDescription() : "";
        if (packageDescption.equals("8") || packageDescption.equals("9")) {
            ll_LockOverride.setVisibility(View.VISIBLE);
            findViewById(R.id.view_lock_override).setVisibility(View.VISIBLE);
        } else {
            ll_LockOverride.setVisibility(View.GONE);
            findViewById(R.id.view_lock_override).setVisibility(View.GONE);
        }

        lockOverrideSwitch.setChecked(settingsDataManager.getLockOverride());
        passwordRecoverySwitch.setChecked(settingsDataManager.getPasswordRecoveryStatus());

        sc_2FASwitch.setChecked(settingsDataManager.is2FAEnabled());
        // Remember password shows as on exactly when a non-empty string is stored under its
        // preference key.
        sc_RememberPassword.setChecked(Preferences.getString(mContext,"STR_REMEMBER_"+AppConstants.removeCollons(Mac)).length() > 0 ? true:false);
        remoteWipeSwitchCompat.setChecked(settingsDataManager.getRemoteWipeStatus());
        touchIdSwitch.setChecked(Preferences.getBoolean(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac)));

        // A prohibited step-away auto-lock is shown checked. Otherwise the switch follows the
        // boolean saved for this drive.
        if(settingsDataManager.getStepAwayAutoLockProhibited()){
            sc_ProximityAutoLock.setChecked(true);
        }else {
            sc_ProximityAutoLock.setChecked(Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac)));
        }
        if (mBluetoothLeService.getGattObjectPosition(Mac) != -1) {
            sc_ReadOnly.setChecked(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isReadOnly());
            sc_OnlyThisPhone.setChecked(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).is1Phone());

        }
    }

    /**
     * Attaches the row, switch and toolbar handlers. Row clicks open other screens and pass the
     * address as the "Mac" extra. Switch handlers first check isControlsSet and, on the guarded
     * switches, needToPerformAction.
     */
    private void setListeners() {
        ll_ChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ChangeNameActivity.class);
                i.putExtra("Mac", Mac);
                startActivity(i);
            }
        });

        fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lock is sent at once, with no confirmation, using the next counter. A lock that
                // the receiver later sees for this drive closes the screen.
                int position = mBluetoothLeService.getGattObjectPosition(Mac);
                int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureLockDev(Mac, deviceList.get(position).getComputeSessionKeyC(), ""+currentCounter);

            }
        });

        ll_ChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ChangePasswordActivity.class);
                i.putExtra("Mac", Mac);
                startActivity(i);
            }
        });

        // Turning password recovery on opens the setup prompt and turning it off opens the disable
        // prompt. When needToPerformAction is false the change came from a dialog's cancel button,
        // so the flag is only reset.
        passwordRecoverySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {
                    
                    if (needToPerformAction) {
                            if (isChecked) {
                                showAlertEnablePasswordRecovery();
                            } else {
                                showAlertDisablePasswordRecovery();
                            }
                    }else{
                        needToPerformAction = true;
                    }
                }
            }
        });

        // Lock override follows the same guard pattern; both dialogs send setDEKPurgeDelay, and
        // their cancel buttons revert the switch.
        lockOverrideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {

                    if (needToPerformAction) {
                            if (isChecked) {
                                showAlertEnableLockOverride();
                            } else {
                                showAlertDisableLockOverride();
                            }
                    }else{
                        needToPerformAction = true;
                    }
                }
            }
        });

        // 2FA on opens the setup hand-off dialog and 2FA off opens the disable confirmation, with
        // the same needToPerformAction guard as the other switches.
        sc_2FASwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {

                    if (needToPerformAction) {
                        if (isChecked) {
                            ShowAlert2FAON();
                        } else {
                            ShowAlert2FAOFF();
                        }
                    }else{
                        needToPerformAction = true;
                    }
                }
            }
        });

        // Turning Touch ID off needs no confirmation. It clears the stored flag, lifts the
        // remember-password prohibition that turning it on had set, and refreshes the rows.
        touchIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {

                        if (isChecked) {
                            ShowAlertEnableTouchId();
                        } else {
                           Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), isChecked);
                           settingsDataManager.setRememberPasswordProhibited(false);
                           setUpProhibitionState();
                        }
                }
            }
        });



        // Turning remember password off removes the stored password by writing an empty string,
        // which setControls reads as off.
        sc_RememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isControlsSet) {

                        if (isChecked) {
                            ShowAlertRememberPassword();
                        } else {
                            Preferences.setValue(mContext,"STR_REMEMBER_"+AppConstants.removeCollons(Mac), "");

                        }

                }
            }
        });

        ll_InactivityAutoLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, InactivityAutoLockActivity.class);
                i.putExtra("Mac", Mac);
                startActivity(i);
            }
        });




        // Turning step-away auto-lock on asks for confirmation first, but turning it off sends
        // secureSetProximity with "false" right away.
        sc_ProximityAutoLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {
                    if (needToPerformAction) {
                        if (isChecked) {

                            ShowAlertProximityAutoLock();
                        } else {

                            int position = mBluetoothLeService.getGattObjectPosition(Mac);
                            int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                            deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                            mBluetoothLeService.secureSetProximity(Mac, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), ""+currentCounter);
                        }
                    }else{
                        needToPerformAction = true;
                    }
                }
            }
        });

        sc_ReadOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {
                    // Example: the user turns read-only on and then cancels. The cancel handler
                    // clears needToPerformAction and unchecks the switch; this listener sees the
                    // flag false, sets it back to true and opens no dialog.
                    if (needToPerformAction) {
                        if (isChecked) {
                            ShowAlertReadOnlyON();

                        } else {
                            ShowAlertReadOnlyOFF();

                        }
                    }else{
                        needToPerformAction = true;
                    }
                }
            }
        });

        // Hands the drive address to DriveResetActivity and closes this screen, so it is not left
        // in the back stack behind the reset screen.
        ll_ResetDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mBluetoothLeService.getGattObjectPosition(Mac);

                Intent resetIntent = new Intent(SettingsActivity.this, DriveResetActivity.class);
                resetIntent.putExtra("device_address", deviceList.get(position).getDeviceAddress());
                startActivity(resetIntent);
                finish();
            }
        });

        // Remote wipe on starts the write, read and license chain, and remote wipe off writes the
        // bit cleared; a cancel on either dialog reverts the switch under the usual guard.
        remoteWipeSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isControlsSet) {
                    if (needToPerformAction) {
                            if (isChecked) {
                                showAlertEnableRemoteWipe();
                            } else {
                                showAlertDisableRemoteWipe();
                            }
                    }else{
                        needToPerformAction = true;
                    }
                }
            }
        });

        // Only the help item opens a screen, but every item click is reported as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent i = new Intent(mContext, HelpActivity.class);
                    i.putExtra("Mac", Mac);
                    startActivity(i);
                }
                return true;
            }
        });

        // The toolbar's navigation icon acts like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Handles the return from PasswordRecoveryActivity for both request codes. RESULT_SUCCESS
     * closes the screen. Any other result unchecks the switch with isControlsSet false, so the
     * listener ignores the change, and onResume raises the flag again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY) {
            if (resultCode == RESULT_SUCCESS) {
                finish();
            } else {
                // needToPerformAction is set back to true so that the user's next change to a
                // switch is handled normally.
                needToPerformAction = true;
                isControlsSet =false;
                passwordRecoverySwitch.setChecked(false);
            }
        }else if(requestCode == REQUEST_CODE_2FA_ACTIVITY){
            if (resultCode == RESULT_SUCCESS) {
                finish();
            } else {
                needToPerformAction = true;
                isControlsSet =false;
                sc_2FASwitch.setChecked(false);
            }
        }

    }

    /**
     * Continue opens PasswordRecoveryActivity with isFrom "PasswordRecovery". Later reverts the
     * switch without reopening a dialog.
     */
    private void showAlertEnablePasswordRecovery() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Enable_Password_Recovery);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Password_Recovery_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent setPasswordRecoveryIntent = new Intent(SettingsActivity.this, PasswordRecoveryActivity.class);
                        setPasswordRecoveryIntent.putExtra("device_address", Mac);
                        setPasswordRecoveryIntent.putExtra("isFrom", "PasswordRecovery");
                        startActivityForResult(setPasswordRecoveryIntent, REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY);
                    }
                })
                .setNegativeButton(getString(R.string.Alert_Later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        passwordRecoverySwitch.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Confirm writes the app-data byte with bit 6 cleared and registers for SET_APP_DATA so the
     * write completion leads to a read-back. Cancel checks the switch again.
     */
    private void showAlertDisablePasswordRecovery() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Disable_Password_Recovery);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Disable_Password_Recovery_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        IntentFilter filterSuccess = new IntentFilter();
                        filterSuccess.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        registerReceiver(mUIUpdateReceiver, filterSuccess);

                        int deviceDataSetting = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getAppData();
                        // Masking with 191 clears bit 6 only: 0x60 (96) becomes 0x20 (32).
                        byte newAppData = (byte) (deviceDataSetting & 191);

                        int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setEncryptionCounter(currentCounter, SettingsActivity.this, getResources().getString(R.string.app_name_bt));

                        byte[] data = new byte[2];
                        data[0] = newAppData;
                        data[1] =  0;
                        mBluetoothLeService.secureSetAppDataCommand(Mac, data, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), ""+currentCounter);
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        passwordRecoverySwitch.setChecked(true);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Continue sends setDEKPurgeDelay with true and the next counter. Cancel unchecks the switch,
     * guarded by needToPerformAction.
     */
    private void showAlertEnableLockOverride() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Alert_Enable_Lock_Override_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Lock_Override_Enable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.setDEKPurgeDelay(Mac, true, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), ""+currentCounter, false);
                    }
                })
                .setNegativeButton(getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        lockOverrideSwitch.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Continue sends setDEKPurgeDelay with false and the next counter. Cancel checks the switch
     * again, guarded by needToPerformAction.
     */
    private void showAlertDisableLockOverride() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Alert_Disable_Lock_Override_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Lock_Override_Disable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        int position = mBluetoothLeService.getGattObjectPosition(Mac);

                        int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(position).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.setDEKPurgeDelay(Mac, false, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), ""+currentCounter, false);
                    }
                })
                .setNegativeButton((R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        lockOverrideSwitch.setChecked(true);
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Enable starts the remote-wipe chain. It writes app data with bit 5 set and raises
     * remoteWipeGoingOn; the write completion sends a read-back, and the read completion sends the
     * license request.
     */
    private void showAlertEnableRemoteWipe() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Title_RemoteWipe);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Remote_Wipe_Enable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        IntentFilter filterSuccess = new IntentFilter();
                        filterSuccess.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        registerReceiver(mUIUpdateReceiver, filterSuccess);


                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        DeviceData data = deviceList.get(position);
                        int deviceDataSetting = data.getAppData();
                        // OR with 32 sets bit 5 and leaves the rest as they are: 0x41 (65) becomes
                        // 0x61 (97). A drive that already has bit 5 set gets the same byte written
                        // again.
                        byte newAppData = (byte) (deviceDataSetting | 32);
                        int currentCounter = deviceList.get(position).incrementEncryptionCounter(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.app_name_bt));
                        data.setEncryptionCounter(currentCounter, SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.app_name_bt));


                        // Raised before the write is sent, so the flag is already set when the
                        // completion broadcasts arrive.
                        remoteWipeGoingOn = true;


                        byte[] _data = new byte[2];
                        _data[0] = newAppData;
                        _data[1] = 0;

                        mBluetoothLeService.secureSetAppDataCommand(Mac, _data, data.getComputeSessionKeyC(), ""+currentCounter);
                    }
                })
                .setNegativeButton((android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction = false;
                        remoteWipeSwitchCompat.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }


    /**
     * OK writes the app-data byte with bit 5 cleared. Since remoteWipeGoingOn stays false, the
     * read completion that follows the write closes the screen instead of requesting a license.
     */
    private void showAlertDisableRemoteWipe() {

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        mDialogBuilder.setTitle(R.string.Alert_Disable_Remote_Wipe_Title);

        // set dialog message
        mDialogBuilder
                .setMessage(R.string.Alert_Remote_Wipe_Disable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        IntentFilter filterSuccess = new IntentFilter();
                        filterSuccess.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        registerReceiver(mUIUpdateReceiver, filterSuccess);
                        // 223 is the complement of 32 within a byte, so the mask clears only that
                        // bit: 97 becomes 65.
                        int deviceDataSetting = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getAppData();
                        //*IsRemoteEnable* Bit position - Bit #5
                        byte newAppData = (byte) (deviceDataSetting & 223);

                        int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setEncryptionCounter(currentCounter, SettingsActivity.this, getResources().getString(R.string.app_name_bt));

                        byte[] data = new byte[2];
                        data[0] = newAppData;
                        data[1] =  0;

                        mBluetoothLeService.secureSetAppDataCommand(Mac, data, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), ""+currentCounter);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        needToPerformAction  = false;
                        remoteWipeSwitchCompat.setChecked(true);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = mDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Looks in an XML reply for SetRemoteWipeDriveResetResponse elements. For each one that has a
     * SetRemoteWipeDriveResetResult child it reads "a:Ok" from the response element, and the last
     * value read decides. "true" shows an alert whose button only closes itself; anything else
     * shows a toast.
     */
    private void processResponse(String response) {
        Boolean ok;

        Log.d("API Response : ", response);
        XMLParser parser = new XMLParser();
        NodeList nl = parser.getDomElement(response).getElementsByTagName("SetRemoteWipeDriveResetResponse");
        ok = false;

        for (int i = 0; i < nl.getLength(); i++) {
            NodeList children = nl.item(i).getChildNodes();
            for (int k = 0; k < children.getLength(); k++) {
                if ((children.item(k).getNodeName()).equals("SetRemoteWipeDriveResetResult")) {

                    Element e = (Element) nl.item(i);
                    ok = parser.getValue(e, "a:Ok").equalsIgnoreCase("true");
                }
            }
        }

        Log.i("Api Status : ", "" + ok);
        if (ok) {

            AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
            // set title
            mDialogBuilder.setTitle(R.string.RW_ResetEnabled);

            // set dialog message
            mDialogBuilder
                    .setMessage(R.string.ResetCommand_RW_Description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = mDialogBuilder.create();

            // show it
            alertDialog.show();

        } else {
            Toast.makeText(getApplicationContext(), "Remote wipe was not enabled", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the remote-wipe reset request over HTTP. On any reply it writes app data with bit 5
     * set when reset is "true", or with bit 5 cleared otherwise; the reply body is only logged and
     * not checked.
     */
    private void sendExecuteRemoteWipeRequest(DeviceData deviceData, final String reset) {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        // Looks up the SettingsDataManager for the device's own address to read its serial number
        // for the driveInfo field.
        SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceData.getDeviceAddress());

        String BASE_URL = getResources().getString(R.string.BASE_URL);
        String ENDPOINT = getResources().getString(R.string.set_remote_wipe_reset);

        String url = null;
        try {
            // The password is sent as the SHA-1 text of the configured password plus
            // WebServices.API_SALT, with newlines removed from the hash text.
            String PASSWORD_HASH = SimpleSHA.SHA1(getString(R.string.password_remote_wipe) + WebServices.API_SALT).replace("\n", "");
            // Uri.Builder encodes each query value, unlike the concatenated URL in
            // purchaseLicenseRemoteWipe.
            url = Uri.parse(getResources().getString(R.string.BASE_URL) + getResources().getString(R.string.set_remote_wipe_reset)).buildUpon()
                    .appendQueryParameter("login", getString(R.string.username_remote_wipe))
                    .appendQueryParameter("passwordHash", PASSWORD_HASH)
                    .appendQueryParameter("driveInfo=UAC_DI_1_0|", settingsDataManager.getDeviceSerialNumber())
                    .appendQueryParameter("Reset", reset).toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The full URL carries the credentials, so only the endpoint is logged
        Log.i("Request URL : ", BASE_URL + ENDPOINT);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // A "true" reset takes the same bit-5-set path as the enable dialog, including
                // remoteWipeGoingOn, so the later read completion goes on to the license request.
                if (reset.equals("true")) {


                    int position = mBluetoothLeService.getGattObjectPosition(Mac);
                    DeviceData data = deviceList.get(position);

                    int deviceDataSetting = data.getAppData();
                    byte newAppData = (byte) (deviceDataSetting | 32);

                    int currentCounter = deviceList.get(position).incrementEncryptionCounter(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.app_name_bt));
                    data.setEncryptionCounter(currentCounter, SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.app_name_bt));


                    remoteWipeGoingOn = true;


                    byte[] _data = new byte[2];
                    _data[0] = newAppData;
                    _data[1] = 0;

                    mBluetoothLeService.secureSetAppDataCommand(Mac, _data, data.getComputeSessionKeyC(), ""+currentCounter);


                } else {

                    // Any other reset value clears bit 5 with the same mask as the disable dialog,
                    // and the read that follows closes the screen.
                    int deviceDataSetting = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getAppData();
                    //*IsRemoteEnable* Bit position - Bit #5
                    byte newAppData = (byte) (deviceDataSetting & 223);

                    int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setEncryptionCounter(currentCounter, SettingsActivity.this, getResources().getString(R.string.app_name_bt));

                    byte[] data = new byte[2];
                    data[0] = newAppData;
                    data[1] = 0;

                    mBluetoothLeService.secureSetAppDataCommand(Mac, data, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getComputeSessionKeyC(), ""+currentCounter);
                }
                Log.i("SMS Response : ", response);

                // The activity result is set to 0 on any reply, after the write has been sent.
                setResult(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures follow the same path as the license request: the dialog is dismissed,
                // and only a NoConnectionError with a message produces a toast.
                progressDialog.dismiss();

                AppLog.e("Request Failed : ", error.toString());

                String err = "" + error.getMessage();

                if (err.equals("null")) {

                } else {
                    if ((error instanceof TimeoutError)) {

                    } else if (error instanceof NoConnectionError) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();

                    } else if (error instanceof AuthFailureError ||
                            error instanceof ServerError
                            ) {

                    } else if (error instanceof NetworkError) {

                    } else if (error instanceof ParseError) {

                    }

                }

            }
        });

        // Each attempt waits up to 25 s, using Volley's default retry count and backoff
        // multiplier.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

}
