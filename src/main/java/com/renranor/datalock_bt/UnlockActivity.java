/*
 * Runs the password screen for one Bluetooth device, chosen by the Mac intent extra. onCreate
 * builds the biometric prompt, binds BluetoothScanQueueService and registers mUIUpdateReceiver.
 * Setup that needs the service's shared DeviceData list waits for onServiceConnected, which fills
 * the views and may submit a remembered password, start the biometric prompt or offer a reset.
 * validateAndProceed advances the encryption counter and sends a secure unlock; the receiver then
 * reads the device status, saves the password, shows wrong-attempt alerts or closes the screen.
 * Side flows cover serial-number reset, forgot-password recovery through a web request, and
 * reporting a changed password to the server.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Works on a single device at a time; each access re-reads its DeviceData from the service list by
 * index from getGattObjectPosition(Mac) rather than keeping a reference, so index lookups repeat
 * throughout.
 */
public class UnlockActivity extends AppCompatActivity {

    private TextView tv_DeviceName, tv_FirmwareVersion, resetDeviceTextView, tv_title, forgotPasswordTextView;
    private Toolbar toolbar;
    /**
     * Owned by the service and obtained in onServiceConnected; it stays null until the binding
     * completes.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private EditText et_Password;
    private Button btn_reconnect;
    private ImageButton ib_Unlock;
    /**
     * Set only in onServiceConnected; null before that.
     */
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * isUnlock starts from the launching intent and picks the unlock or authenticate layout; a
     * hide-progress broadcast sets both flags true, which arms the wrong-password and
     * drive-not-installed branches of the status handler.
     */
    private boolean isUnlock, driveReset;
    SettingsDataManager settingsDataManager;
    /**
     * Static handle to the live screen, set when the service connects and cleared in onDestroy;
     * used as the Context for preferences, dialogs and alert helpers.
     */
    public static UnlockActivity mContext;
    private String Mac;
    /**
     * Holds the serial-number reset dialog so onActivityResult can fill in a scanned barcode and
     * press its OK button.
     */
    AlertDialog alertDialog;
    /**
     * Created in setComponents and used for recovery-code requests; the password-change request
     * builds its own queue.
     */
    RequestQueue requestQueue;
    /**
     * Created in setComponents; shown by the unlock, recovery and password-change flows and
     * dismissed when their status update, response or error arrives.
     */
    ProgressDialog progressDialog;
    private static final String TAG = "Response";
    private static final int REQUEST_CODE_2FA_OTP = 100;
    /**
     * Request code for ConfirmOtpActivity; a result of 1 under it is passed back to this screen's
     * caller.
     */
    private static final int REQUEST_CODE_RECOVERY_OTP = 40;
    /**
     * Limits the wrong-password alert to one per submit: the status handler clears it, and the
     * unlock and reconnect buttons set it again.
     */
    boolean showPopUp = true;
    public static boolean isFrom10Atempts;
    BiometricPrompt.PromptInfo promptInfo;
    BiometricPrompt biometricPrompt;

    /**
     * Handles broadcasts for this device: progress updates, the device status after a command,
     * and, once the current operation is complete, disconnects and close requests from sibling
     * apps.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
            /*Code to handle UI Update(View to show/hide progress dialog) based on UI controls.*/
                try {
                    // True shows the progress dialog with the sent message; false means the
                    // pending command ended, so isUnlock and driveReset are armed for the status
                    // branch.
                    boolean isShowProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    if (isShowProgress) {
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        isUnlock = true;
                        driveReset = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    // The position is looked up before the address check; if the service is not
                    // bound or the lookup fails, the exception is caught and logged at the end of
                    // this branch.
                    final int position = mBluetoothLeService.getGattObjectPosition(Mac);
                    String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // Status updates for other addresses are ignored.
                    if (address.equals(Mac)) {
                        // Unlocked and authenticated means the password was accepted: it is stored
                        // on the DeviceData and in settings, and the remembered copy is refreshed
                        // only when one was already saved, so remembering stays opt-in.
                        if (deviceList.get(position).isDeviceUnLocked() && deviceList.get(position).isAuthenticated()) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                mBluetoothLeService.closeCommandTimer(address);
                            }
                            deviceList.get(position).setPassword(et_Password.getText().toString().trim());
                            settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());
                            if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0) {
                                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), et_Password.getText().toString().trim());
                            }
                            Log.i("Response", "SUCCESS : " + "Unlock Device, Event : Status Update" + deviceList.get(position).getWrongPasswordCounter());
                            // With password recovery on and a connection found within 5000 ms, the
                            // new password is sent to the server before closing; otherwise the
                            // screen closes at once.
                            if (SettingsDataManager.getInstance(mContext, Mac).getPasswordRecoveryStatus() && AppConstants.isInternetAvailable(5000L)) {
                                passwordChangedRequest();
                            } else {
                                finish();
                            }
                        } else if (deviceList.get(position).getLockStatusBytes()[0] == 23 && deviceList.get(position).getLockStatusBytes()[1] == 4 && deviceList.get(position).getWrongPasswordCounter() > 0 && isUnlock && showPopUp) {
                            showPopUp = false;
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // At exactly 10 wrong attempts ShowAlertWithFinnish shows the
                            // 10-failed-attempts message; otherwise the counter is passed twice to
                            // String.format, e.g. 3 fills both placeholders of the
                            // remaining-attempts text with 3.
                            if (deviceList.get(position).getWrongPasswordCounter() == 10) {
                                AppConstants.ShowAlertWithFinnish(getString(R.string.incorrect_password_title), getString(R.string.Alert_10_Failed_Attempts_Title), null, false, UnlockActivity.this);
                            } else {
                                AppConstants.ShowAlertWithOneButton(getString(R.string.incorrect_password_title), String.format(getString(R.string.Str_10_Attempts_Remaining), deviceList.get(position).getWrongPasswordCounter(), deviceList.get(position).getWrongPasswordCounter()), null, false, UnlockActivity.mContext);
                            }
                        } else if (deviceList.get(position).getWrongPasswordCounter() == 0 && driveReset) {
                            AppConstants.ShowAlertWithOneButton("", getString(R.string.drive_not_installed), null, false, UnlockActivity.mContext);
                            driveReset = false;
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            mBluetoothLeService.closeCommandTimer(address);
                        } else if (deviceList.get(position).getLockStatusBytes()[0] == 0x28 && deviceList.get(position).getLockStatusBytes()[1] == 0x02) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            mBluetoothLeService.closeCommandTimer(address);
                            AppConstants.ShowAlertWithOneButton("", getString(R.string.Message_Reset_Failed_Verify_SN), null, false, UnlockActivity.mContext);
                        } else {
                            mBluetoothLeService.closeCommandTimer(address);
                            if (deviceList.get(position).getLockStatusBytes()[0] == 0x28 || deviceList.get(position).isDeviceUnLocked()) {
                                if(progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                finish();
                            }
                        }
                        // Checked after the branches above: a device that is not blank, not locked
                        // and not authenticated, with status byte 4 equal to zero, has its
                        // password saved the same way as a full success and the screen closes.
                        if (!deviceList.get(position).isBlank() && !deviceList.get(position).isDeviceLocked() && !deviceList.get(position).isAuthenticated()) {
                            if (deviceList.get(position).getLockStatusBytes()[4] == 0) {
                                deviceList.get(position).setPassword(et_Password.getText().toString().trim());
                                settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());
                                if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0) {
                                    Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), et_Password.getText().toString().trim());
                                }
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                mBluetoothLeService.closeCommandTimer(address);
                                Log.i("Response", "SUCCESS : " + "Unlock Device, Event : Status Update");
                                finish();
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLog.e("Exception Raised", ex.toString());
                }
            } else if (mBluetoothLeService != null && deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {
                if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                    AppLog.e("Response", "Unlock Activity: com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {
                        try {
                            String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                            if (address.equals(Mac)) {
                                // A disconnect of this device starts a reconnect to the same
                                // address; a missing address extra throws, and the catch closes
                                // the screen.
                                mBluetoothLeService.connect(Mac);
                            }
                        } catch (Exception ex) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                    finish();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // All setup lives here rather than in onCreate because the views, flags and
            // auto-submit depend on the service's DeviceData.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            mContext = UnlockActivity.this;
            // setComponents must run first: it finds the views and creates progressDialog, which
            // setListeners and the prefill below use.
            setComponents();
            setListeners();
            ClearPrefsIfNecessory();
            // A remembered password for this MAC is filled in, and for a valid drive it is
            // submitted right away, marked as a remember-password unlock rather than a biometric
            // one.
            String str_saved_pwd = Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac));
            if (str_saved_pwd.length() > 0) {
                et_Password.setText(str_saved_pwd);
                et_Password.setSelection(str_saved_pwd.length());
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isValid()) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingRememberPassword(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingBiometric(false);
                    validateAndProceed();
                }
            }
            // When touch ID is enabled for this MAC and supported, the biometric prompt opens;
            // this can follow an automatic remembered-password attempt.
            if (Preferences.getBoolean(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac))) {
                if (AppConstants.isBiometricSupported(UnlockActivity.this))
                    biometricPrompt.authenticate(promptInfo);
            }
            // An invalid drive goes straight to the offer to reset it.
            if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isValid()) {
                driveNotValidAction();
            }
        }

        // Nothing is cleared here, so mBluetoothLeService keeps its last value after the service
        // goes away.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Returns the live screen, or null before the service connects and after onDestroy.
     */
    public static UnlockActivity getInstance() {
        return mContext;
    }

    /**
     * For drives not flagged by is1Phone, both stored one-phone keys for this MAC are set to empty
     * strings.
     */
    private void ClearPrefsIfNecessory() {
        if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).is1Phone()) {
            Preferences.setValue(mContext, "STR_ONEPHONEKEY_NEW_" + AppConstants.removeCollons(Mac), "");
            Preferences.setValue(mContext, "STR_ONEPHONEKEY_OLD_" + AppConstants.removeCollons(Mac), "");
        }
    }

    /**
     * Blank or whitespace-only input fails and puts the password label as an error on the field;
     * any other input passes and clears a previous error.
     */
    private boolean PWDValid() {
        if (et_Password.getText().toString().trim().length() == 0) {
            et_Password.setError(getString(R.string.Label_Password));
            return false;
        } else {
            et_Password.setError(null);
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        // The Mac extra selects the device in the service list; isUnlock defaults to false, which
        // gives the authenticate layout.
        Mac = getIntent().getStringExtra("Mac");
        isUnlock = getIntent().getBooleanExtra("isUnlock", false);
        settingsDataManager = SettingsDataManager.getInstance(this, Mac);
        // The prompt's negative button uses the password label, leaving the user to type the
        // password instead.
        promptInfo = new BiometricPrompt.PromptInfo.Builder().setDescription(getString(R.string.Alert_Biometric_Device_Owner)).setNegativeButtonText(getString(R.string.Label_Password)).setTitle(getString(R.string.Alert_Biomatric_Title)).setSubtitle(getString(R.string.Alert_Biomatric_Desc)).build();
        // Binding completes later in onServiceConnected, while the receiver is registered at once,
        // so broadcasts can arrive before mBluetoothLeService is set.
        bindService(new Intent(this, BluetoothScanQueueService.class), mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
        // Callbacks are handed to executor, a field initialised during construction and so ready
        // before onCreate, which runs them on the UI thread.
        biometricPrompt = new BiometricPrompt(UnlockActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // On error the prompt is cancelled and the empty error runnable runs, leaving the
                // password field for manual entry.
                biometricPrompt.cancelAuthentication();
                executor.execute(error);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // A recognised fingerprint marks the attempt as biometric before success fills in
                // and submits the password.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingBiometric(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingRememberPassword(false);
                executor.execute(success);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Each unrecognised attempt shows a short toast.
                executor.execute(wrong);
            }
        });
    }

    /**
     * Posts every command to the UI thread so biometric callbacks can update views.
     */
    final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            runOnUiThread(command);
        }
    };
    /**
     * Fills in the password that settings saved after an earlier accepted unlock and submits it,
     * clearing the remember-password flag onServiceConnected may have set.
     */
    final Runnable success = new Runnable() {
        @Override
        public void run() {
            et_Password.setText(settingsDataManager.getDevicePassword());
            et_Password.setSelection(settingsDataManager.getDevicePassword().length());
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingRememberPassword(false);
            validateAndProceed();
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isValid();
        }
    };
    final Runnable error = new Runnable() {
        @Override
        public void run() {

        }
    };
    final Runnable wrong = new Runnable() {
        @Override
        public void run() {

            Toast.makeText(UnlockActivity.this, "Wrong Person", Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Lists exactly the actions mUIUpdateReceiver handles; an action left out here never reaches
     * it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * After a successful unlock with recovery on, reports the password to the server; the screen
     * closes only when the reply says Ok.
     */
    private void passwordChangedRequest() {
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        DeviceData deviceData = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac));
        String URL = null;
        try {
            // The serial number follows the encoded prefix without being encoded itself.
            URL = WebServices.CHANGE_RESTORE_DRIVE_PASSWORD + "&driveInfo=" + Uri.encode("UAC_DI_1_0|") + deviceData.getSerialNumber() + "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&security=2";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("Request URL : ", URL);

        // The password goes in the body, not the URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The XML reply decides whether the screen closes or shows a failure toast.
                processChangePasswordResponse(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppLog.e("Request Failed : ", error.toString());
                String errorMessage = "" + error.getMessage();
                // A plain VolleyError with no message calls this method again, which reshows the
                // dialog and queues a fresh request; this repeats for as long as that error
                // returns.
                if (errorMessage.equals("null") && error.getClass() == VolleyError.class) {
                    passwordChangedRequest();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(getApplicationContext(), "Timeout", Toast.LENGTH_LONG).show();
                } else if (error instanceof NoConnectionError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(getApplicationContext(), "Authentication Failure", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(getApplicationContext(), "Server Problem", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(getApplicationContext(), "Check your network", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(getApplicationContext(), "Parsing Problem", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley reads these params when it builds the POST body, sending the password
                // that the status handler stored on deviceData.
                params.put("passwordHash", deviceData.getPassword());
                return params;
            }
        };
        // A new queue is created on each call rather than reusing requestQueue.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Each attempt may wait 25000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(stringRequest);
    }

    private void processChangePasswordResponse(String xml) {
        Log.d("API Response : ", xml);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml); // getting DOM element
        // Only the Ok value of the last GeneralAnswer counts: Ok true then false gives false, and
        // no elements leaves status false.
        NodeList nl = doc.getElementsByTagName("GeneralAnswer");

        boolean status = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String answer = parser.getValue(e, "Ok");
            status = answer.equalsIgnoreCase("true");
        }

        Log.i("Api Status : ", "" + status);
        if (status) {
            finish();
        } else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Failed to change", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * mContext is cleared before unbinding so getInstance returns null once the screen is torn
     * down; all cleanup shares one try block.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mContext = null;
            unbindService(mServiceConnection);
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 101 is the barcode scanner: the scanned text goes into the reset dialog's serial
        // field and OK is pressed, running the same serial check as typed input.
        if (intent != null && requestCode == 101) {
            if (intent.getStringExtra("barcode_scan_result") != null) {
                EditText scannedCode = alertDialog.findViewById(R.id.serial_number);
                scannedCode.setText(intent.getStringExtra("barcode_scan_result"));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        } else if (requestCode == REQUEST_CODE_RECOVERY_OTP && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    /**
     * Offered when the drive is not valid: Yes opens the serial verification dialog and No closes
     * the screen.
     */
    private void driveNotValidAction() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getResources().getString(R.string.Alert_Formatted_Message));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Alert_Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                resetDriveDialog(Mac);
            }
        });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.Alert_No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks for the serial number, masked and capped at the DeviceSerialNumberLimit length, and
     * resets the drive only if it equals the serial number the service holds.
     */
    private void resetDriveDialog(final String address) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = ((LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.alert_verify_serial_number, null);
        final EditText et_serial = dialogView.findViewById(R.id.serial_number);
        et_serial.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});
        et_serial.setTypeface(Typeface.DEFAULT);
        et_serial.setTransformationMethod(new PasswordTransformationMethod());

        // The position is taken once when the dialog opens and reused by the OK handler.
        final int pos = mBluetoothLeService.getGattObjectPosition(address);
        builder.setView(dialogView);
        builder.setCancelable(false)
                // Add action buttons
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Empty input or a mismatch shows a toast and sends nothing to the drive.
                        if (!TextUtils.isEmpty(et_serial.getText().toString()) && et_serial.getText().toString().equals(mBluetoothLeService.getDeviceList().get(pos).getSerialNumber())) {
                            // The reset screen's progress broadcast goes out before the command is
                            // sent.
                            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN", true, getString(R.string.Resetting_Device));

                            // The value from incrementEncryptionCounter is sent with the secure
                            // reset and then saved with setEncryptionCounter, so the stored
                            // counter matches the one used.
                            int counter = mBluetoothLeService.getDeviceList().get(pos).incrementEncryptionCounter(UnlockActivity.this, getResources().getString(R.string.app_name_bt));
                            mBluetoothLeService.secureResetDevice(address, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceID(),
                                    mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(),
                                    counter, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address)).isUnlocked);

                            mBluetoothLeService.getDeviceList().get(pos).setEncryptionCounter(counter, UnlockActivity.this, getResources().getString(R.string.app_name_bt));
                        } else {
                            Toast.makeText(getApplicationContext(), "Please enter valid Serial Number", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Button btn_scan_bar_code = dialogView.findViewById(R.id.scan_bar_code);
        btn_scan_bar_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission it asks first and onRequestPermissionsResult opens the
                // scanner once granted; with permission the scanner opens directly.
                if (ContextCompat.checkSelfPermission(UnlockActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UnlockActivity.this, new String[]{Manifest.permission.CAMERA}, 0);

                } else {
                    startActivityForResult(new Intent(UnlockActivity.this, BarcodeScanActivity.class), 101);
                }
            }
        });

        // Kept in the field so onActivityResult can reach the serial field and OK button.
        alertDialog = builder.create();
        // Shows the keyboard as soon as the dialog appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Reached from the reset link; asks for confirmation before the serial-number dialog.
     */
    private void resetDeviceAction(final String address) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Reset_Required));
        builder.setMessage(getResources().getString(R.string.Alert_Reset_Message));
        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.Reset_Title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        resetDriveDialog(address);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the scanner when the first result is granted; the request code is not checked,
        // and camera is the only permission this class requests.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(UnlockActivity.this, BarcodeScanActivity.class), 101);
        }
    }

    /**
     * Runs from onServiceConnected because the input type depends on the device's package
     * description.
     */
    private void setComponents() {
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        resetDeviceTextView = findViewById(R.id.tv_reset_device);
        et_Password = findViewById(R.id.et_Password);
        // Package descriptions 8 and 9 switch the password field to a numeric password keypad.
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription().equals("8") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription().equals("9")) {
            et_Password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        btn_reconnect = findViewById(R.id.btn_reconnect);
        ib_Unlock = findViewById(R.id.ib_Unlock);
        forgotPasswordTextView = findViewById(R.id.tv_forgot_password);
        // Created with mContext, which onServiceConnected sets just before calling this method.
        progressDialog = new ProgressDialog(mContext);

        setControls();
    }

    /**
     * Unlock mode shows the reset link and hides reconnect; authenticate mode hides the reset link
     * and the unlock button.
     */
    private void setControls() {
        et_Password.setTypeface(Typeface.DEFAULT);
        et_Password.setTransformationMethod(new PasswordTransformationMethod());

        // The forgot-password link is visible only when password recovery is enabled for this
        // device.
        if (SettingsDataManager.getInstance(this, Mac).getPasswordRecoveryStatus()) {
            forgotPasswordTextView.setVisibility(View.VISIBLE);
        } else {
            forgotPasswordTextView.setVisibility(View.GONE);
        }
        if (isUnlock) {
            tv_title.setText(R.string.Enter_Pin_Unlock_Title);
            resetDeviceTextView.setVisibility(View.VISIBLE);
            btn_reconnect.setVisibility(View.GONE);
        } else {
            tv_title.setText(R.string.Enter_Pin_Authenticate_Title);
            resetDeviceTextView.setVisibility(View.GONE);
            ib_Unlock.setVisibility(View.GONE);
        }
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Name and firmware are filled only when Mac is found in the service list, that is, the
        // position is not -1.
        if (mBluetoothLeService.getGattObjectPosition(Mac) != -1) {
            tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getDeviceName()).trim());
            tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getFirmwareVersion());
        }
    }

    /**
     * The unlock and reconnect buttons do the same thing: reset showPopUp and clear the biometric
     * and remember flags, marking a typed-password attempt, then submit.
     */
    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.menu_help) {
                    Intent helpIntent = new Intent(mContext, HelpActivity.class);
                    helpIntent.putExtra("Mac", Mac);
                    startActivity(helpIntent);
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
        ib_Unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp = true;
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingBiometric(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingRememberPassword(false);

                validateAndProceed();
            }
        });
        btn_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp = true;
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingBiometric(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setUnlockUsingRememberPassword(false);
                validateAndProceed();
            }
        });
        resetDeviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDeviceAction(Mac);
            }
        });

        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordAction();
            }
        });
    }

    /**
     * Yes shows the wait dialog and requests a recovery code; cancel closes this screen.
     */
    private void forgotPasswordAction() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.Forgot_Password_title);
        builder.setMessage(R.string.Forgot_Password_desc)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        sendRecoveryOtpRequest();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }


    /**
     * Decodes Base64 and reads the bytes as UTF-8; returns an empty string if the conversion
     * throws.
     */
    private String base64toString(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Does nothing on blank input; otherwise the typed password is saved under COMMAND_UNLOCK_PASS
     * before the command is sent.
     */
    private void validateAndProceed() {
        if (PWDValid()) {
            Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", et_Password.getText().toString().trim());//Save Password in Preference.
            int position = mBluetoothLeService.getGattObjectPosition(Mac);
            // The counter is advanced and stored before the unlock, so each attempt, including
            // automatic ones, uses a new value.
            int counter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
            deviceList.get(position).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
            // The counter is read back and sent as a decimal string, e.g. 42 becomes "42"; no
            // reply is awaited here, and mUIUpdateReceiver handles the status updates.
            mBluetoothLeService.secureUnlock(Mac, deviceList.get(position).getComputeSessionKeyC(), deviceList.get(position).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + "", et_Password.getText().toString().trim());
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch for a result carries its request code as the request_code extra.
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses the last RestorePasswordAnswer's Ok, ConfirmationCode and Password; on success it opens
     * ConfirmOtpActivity with them and finishes, and on failure nothing is shown.
     */
    private void processResponse(String xml) {
        String otp = "", password = "";
        boolean status = false;
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml); // getting DOM element
        NodeList nl = doc.getElementsByTagName("RestorePasswordAnswer");


        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            parser.getValue(e, "Message");
            String answer = parser.getValue(e, "Ok");
            status = answer.equalsIgnoreCase("true");
            otp = parser.getValue(e, "ConfirmationCode");
            password = parser.getValue(e, "Password");
        }
        Log.i("Api Status : ", "" + status);
        if (status) {
            Intent intent = new Intent(this, ConfirmOtpActivity.class);
            intent.putExtra("device_address", Mac);
            intent.putExtra("otp", otp);
            intent.putExtra("password", password);
            startActivityForResult(intent, REQUEST_CODE_RECOVERY_OTP);
            finish();
        }
    }

    /**
     * GET request for a recovery code for this drive's serial number, carrying the encoded SMS
     * text; the reply goes to processResponse.
     */
    private void sendRecoveryOtpRequest() {
        DeviceData deviceData = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac));
        String url = null;
        try {
            url = WebServices.RESTORE_DRIVE_PASSWORD + "&driveInfo=" + Uri.encode("UAC_DI_1_0|") + deviceData.getSerialNumber() + "&smsMessageText=" + Uri.encode(getResources().getString(R.string.forgot_password_message_text)) + "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&security=2";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("Request URL : ", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // RESULT_CANCELED is set before parsing, so the caller gets it unless a later
                // result replaces it.
                setResult(RESULT_CANCELED);
                processResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppLog.e("Request Failed : ", error.toString());
                String errorMessage = "" + error.getMessage();
                // A plain VolleyError with no message retries by calling this method again; other
                // error types besides no-connection only dismiss the dialog and log.
                if (errorMessage.equals("null") && error.getClass() == VolleyError.class) {
                    sendRecoveryOtpRequest();
                } else if (error instanceof TimeoutError) {
                    // timeouts are not reported to the user
                } else if (error instanceof NoConnectionError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Uses the shared queue from setComponents.
        requestQueue.add(stringRequest);
    }
}
