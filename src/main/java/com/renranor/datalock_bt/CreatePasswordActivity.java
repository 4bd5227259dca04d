/*
 * Lets the user set a new password on the Bluetooth drive named by the "Mac" intent extra, working
 * through the device list and commands of a bound BluetoothScanQueueService. onCreate binds the
 * service, and the views and listeners are built only when the binding connects. The receiver
 * registered in onStart reacts to service broadcasts, which drive the progress dialog and the
 * outcome. A valid entry sends a create-password command, or an unlock with an empty password for
 * consumer drives. A success status saves the password, then posts it to the password-change web
 * service, offers password recovery, unlocks the drive or closes the screen.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreatePasswordActivity extends AppCompatActivity {

    /**
     * Request code for PasswordRecoveryActivity, matched in onActivityResult to tell its result
     * apart from any other child activity.
     */
    private static final int REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY = 10;
    /**
     * Result codes expected back from the recovery screen, where both lead to unlock and finish;
     * RESULT_SUCCESS is also set by processResponse as this screen's own result.
     */
    static final int RESULT_SUCCESS = 1, RESULT_CLOSED = 88;
    /**
     * Static handle set in onServiceConnected and cleared in onDestroy, so getInstance returns
     * null before the service binds and after the screen is destroyed.
     */
    public static CreatePasswordActivity createPasswordActivity;
    private static final String TAG = UnlockActivity.class.getName();
    ProgressDialog progressDialog;
    Context mContext = this;
    /**
     * Keeps the enable-recovery prompt to at most one showing per screen instance; both places
     * that show it clear this flag right after.
     */
    boolean shouldShowPasswordRecovery = true;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * List shared with the service; every lookup re-resolves the index with
     * getGattObjectPosition(Mac) rather than caching it, so the index always comes from the
     * service's current mapping.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private Toolbar toolbar;
    private TextView tv_title, tv_FirmwareVersion;
    private EditText et_createPassword, et_confirmPassword;
    private Button btn_createPassword;
    /**
     * Read from the "Mac" extra only once the service connects, so it stays null until then.
     */
    private String Mac;
    private boolean alert = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service and its list must be assigned before setComponents runs, because
            // setComponents and setControls read the device at the Mac position.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder).getService();
            deviceList=mBluetoothLeService.getDeviceList();

            Mac=getIntent().getStringExtra("Mac");
            createPasswordActivity = CreatePasswordActivity.this;
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered in onStart, which can come before the binding completes;
            // until then deviceList, Mac and progressDialog are still null, so any broadcast is
            // ignored.
            if (mBluetoothLeService == null) {
                return;
            }
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals(action)) {
                boolean isProgressShow = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                // The service sends show/hide requests for the progress dialog; the message extra
                // is only used when showing.
                if (isProgressShow) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    int position = mBluetoothLeService.getGattObjectPosition(Mac);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // After hiding the dialog, a status of 0x1A followed by 0x02 in the first two
                    // lock status bytes shows the incorrect-password alert.
                    if (deviceList.get(position).getLockStatusBytes()[0] == (byte) 0x1A && deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x02) {
                        AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.incorrect_password_title), getString(R.string.Alert_Ok), true, mContext);
                    }
                }

            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {

                try {
                    // Status updates for other devices are skipped; a missing address extra throws
                    // here and ends up in the catch below.
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                        int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        // Status bytes 0x1A then 0x00 are the success path: the typed password is
                        // saved, the command timer is stopped and the next step is chosen.
                        if (deviceList.get(position).getLockStatusBytes()[0] == (byte) 0x1A && deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x00) {
                            //device password updated
                            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(context, Mac);
                            // Stores the same trimmed field text that validateAndProceed sent to
                            // the device.
                            settingsDataManager.setDevicePassword(et_createPassword.getText().toString().trim());
                            //Once password created successfully, the command timer is stopped.
                            mBluetoothLeService.closeCommandTimer(Mac);
                            // Posts to the server only when the network check passes and recovery
                            // is already enabled for this address; otherwise the branch below may
                            // run the network check a second time.
                            if (AppConstants.isInternetAvailable(5000) &&
                                    SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(position).getDeviceAddress()).getPasswordRecoveryStatus()) {
                                //Password recovery is enabled, send the new password to the server
                                passwordChangedRequest();
                            } else {
                                // With recovery not enabled: prompt once if online, unlock
                                // non-consumer drives if offline, or close for consumer drives;
                                // after the prompt has been shown, later success updates do
                                // nothing here.
                                if (shouldShowPasswordRecovery) {
                                    if (AppConstants.isInternetAvailable(5000)) {
                                        //Password enable is pending but internet is available show popup
                                        showAlertEnablePasswordRecovery();
                                        shouldShowPasswordRecovery = false;
                                    } else if (!deviceList.get(position).isConsumerDrive()) {
                                        //Condition is if internet connection is not available then skip api call. Directly unlock the device
                                        unlockDevice();
                                    } else {
                                        finish();
                                    }
                                }
                            }

                        } else if (deviceList.get(position).getLockStatusBytes()[0] == (byte) 0x1A && deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x02) {
                            AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.Failed_create_Password), getString(R.string.Alert_Ok), true, mContext);
                        }
                        // Checked on every status update for this device, whatever the status
                        // bytes were; a non-consumer drive that is unlocked and authenticated
                        // closes the screen.
                        if (deviceList.get(position).isDeviceUnLocked() && deviceList.get(position).isAuthenticated()) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (!deviceList.get(position).isConsumerDrive()) {
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this branch, such as a missing extra or a bad index, is only
                    // logged and the screen stays open.
                    AppLog.e("Exception Raised", e.toString());
                    e.printStackTrace();
                }
            } else if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {
                if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                    try {
                        // A missing address extra throws, and the catch then closes the screen
                        // anyway.
                        if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                    finish();
                }
            }

            // A separate if, not part of the chain above, so it runs after the
            // isOperationCompleted check has already been evaluated for this action.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
                boolean isProgressShow = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                if (isProgressShow) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    // The returned position is not used; only the dialog is hidden on this path.
                    mBluetoothLeService.getGattObjectPosition(Mac);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            }
        }
    };
    private Timer timeOutTimer = null;

    public static CreatePasswordActivity getInstance() {
        return createPasswordActivity;
    }

    /**
     * Lists every action that mUIUpdateReceiver handles; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        return intentFilter;
    }

    /**
     * Builds a non-cancelable dialog, so the user must choose: Continue opens
     * PasswordRecoveryActivity, and Later unlocks a non-consumer drive or closes the screen for a
     * consumer drive.
     */
    private void showAlertEnablePasswordRecovery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.Enable_Password_Recovery);
        builder.setMessage(R.string.Alert_Password_Recovery_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The recovery screen gets the origin tag and the device address;
                                // its result comes back to onActivityResult under
                                // REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY.
                                Intent intent = new Intent(CreatePasswordActivity.this, PasswordRecoveryActivity.class);
                                intent.putExtra("isFrom", "CreatePassword");
                                intent.putExtra("device_address", Mac);
                                startActivityForResult(intent, REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY);
                            }
                        })
                .setNegativeButton(getString(R.string.Alert_Later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isConsumerDrive()) {
                                    unlockDevice();
                                } else {
                                    finish();
                                }
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks the trimmed new password for at least 7 characters, then checks that it matches the
     * trimmed confirmation. "abc1234" (7 characters) passes the length check, and "abc123" fails
     * with an error on the first field. Only one field error is shown at a time.
     */
    private boolean PWDValid() {

        boolean isValid = true;
        if (et_createPassword.getText().toString().trim().length() < 7) {
            isValid = false;
            et_createPassword.setError(getString(R.string.Alert_Password_Lenght_Message));
            et_createPassword.requestFocus();
        } else {
            et_createPassword.setError(null);
            // Both sides are trimmed, so " secret1 " and "secret1" count as a match.
            if (!et_createPassword.getText().toString().trim().equals(et_confirmPassword.getText().toString().trim())) {
                isValid = false;
                et_confirmPassword.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
                et_confirmPassword.requestFocus();
            } else {
                et_confirmPassword.setError(null);
            }
        }

        return isValid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the alert flag each time the screen returns to the foreground.
        alert = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code other than RESULT_SUCCESS or RESULT_CLOSED leaves the screen open
        // without unlocking.
        if (requestCode == REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY) {
            if (resultCode == RESULT_SUCCESS) {
                unlockDevice();
                finish();
            } else if (resultCode == RESULT_CLOSED) {
                unlockDevice();
                finish();
            }
        }
    }

    /**
     * Sends the device's stored password value to the password-change web service as a POST with a
     * progress dialog, then hands the reply to processResponse or shows a toast for the failure
     * type.
     */
    private void passwordChangedRequest() {
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        DeviceData deviceData = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac));
        String url = null;
        try {
            // The driveInfo value is the URL-encoded fixed prefix followed by the serial number
            // appended as is; clientAppCode and security complete the query.
            url = WebServices.CHANGE_RESTORE_DRIVE_PASSWORD +
                    "&driveInfo=" + Uri.encode("UAC_DI_1_0|")+ deviceData.getSerialNumber() +
                    "&clientAppCode=" + WebServices.CLIENTCODE_BT+
                    "&security=" + "2";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs only the base endpoint constant, not the full query.
        Log.i("Request URL : ", "" + WebServices.CHANGE_RESTORE_DRIVE_PASSWORD);

        // The password goes in the body, not the URL
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("SMS Response : ", response);
                        // The result defaults to canceled here; processResponse overwrites it with
                        // RESULT_SUCCESS when the reply says Ok.
                        setResult(RESULT_CANCELED);
                        processResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        AppLog.e("Request Failed : ", error.toString());

                        // Concatenating with "" turns a null message into the text "null"; a plain
                        // VolleyError with no message sends the whole request again, and the
                        // progress dialog is shown again.
                        String message = error.getMessage() + "";
                        if (message.equals("null") && error.getClass() == VolleyError.class) {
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
                // deviceData.getPassword() holds the value set by validateAndProceed or
                // createPassword before the create command was sent.
                params.put("passwordHash", deviceData.getPassword());
                return params;
            }
        };
        // A new request queue is built on every call, including each resend from the error
        // listener.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // First timeout is 25 * 1000 = 25000 ms, using Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Parses the XML reply and reads the Ok value of the GeneralAnswer elements to decide between
     * success and a failure toast.
     */
    private void processResponse(String response) {
        Log.d("API Response : ", response);
        XMLParser xmlParser = new XMLParser();
        org.w3c.dom.Document doc = xmlParser.getDomElement(response);
        NodeList nl = doc.getElementsByTagName("GeneralAnswer");
        boolean status = false;
        // Only the last GeneralAnswer decides the outcome: Ok=true followed by Ok=false yields
        // false, and a reply with no such element also yields false.
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            String OK = xmlParser.getValue(e, "Ok");
            status = OK.equalsIgnoreCase("true") ? true : false;

        }
        Log.i("Api Status : ", status + "");
        // On success the recovery prompt is offered once, and RESULT_SUCCESS is recorded for this
        // screen's caller.
        if (status) {
            if (shouldShowPasswordRecovery) {
                showAlertEnablePasswordRecovery();
                shouldShowPasswordRecovery = false;
            }
            setResult(RESULT_SUCCESS);
        } else {
            Toast.makeText(getApplicationContext(), "Failed to change", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a secure unlock using the device's stored password.
     */
    private void unlockDevice() {

        int position = mBluetoothLeService.getGattObjectPosition(Mac);

        // The counter is taken from incrementEncryptionCounter and written back with
        // setEncryptionCounter before it is read again. The value read back becomes the string
        // counter argument of the unlock command.
        int counter = deviceList.get(position).incrementEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt));
        deviceList.get(position).setEncryptionCounter(counter, mContext,getResources().getString(R.string.app_name_bt));
        // The password passed is the trimmed value stored on the device data, which the
        // create-password path set earlier.
        mBluetoothLeService.secureUnlock(Mac, deviceList.get(position).getComputeSessionKeyC(), deviceList.get(position).getEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt)) + "", deviceList.get(position).getPassword().trim());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);
        // Only the layout and the binding are set up here; views, listeners and the static
        // instance wait for onServiceConnected.
        final Intent intent = new Intent(this, BluetoothScanQueueService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on every start, but unregistered only in onDestroy.
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the service never connected, there is no timer to close for this device.
        if (mBluetoothLeService != null)
            mBluetoothLeService.closeCommandTimer(Mac);
        // unregisterReceiver and unbindService throw when there is nothing to release, so both sit
        // in a try block and a failure is only printed.
        try {
            createPasswordActivity = null;
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void setComponents() {

        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);

        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        et_createPassword = findViewById(R.id.et_createPassword);
        et_confirmPassword = findViewById(R.id.et_confirmPassword);
        // Drives whose package description is "8" or "9" get numeric password input on both
        // fields; any other value keeps the layout's input type.
        if(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription().equals("8") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription().equals("9")){
            et_createPassword.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_confirmPassword.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        }
        btn_createPassword = findViewById(R.id.btn_createPassword);
        // The progress dialog exists only from this point on, which is why the receiver returns
        // early while the service is unbound.
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }

    private void setControls() {
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_title.setText(R.string.New_Password_User_Title);
        // Sets the default typeface and a password transformation on both fields, so the text is
        // masked whatever input type was chosen above.
        et_confirmPassword.setTypeface(Typeface.DEFAULT);
        et_confirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        et_createPassword.setTypeface(Typeface.DEFAULT);
        et_createPassword.setTransformationMethod(new PasswordTransformationMethod());
        // Shows the firmware version of the device at the Mac position.
        tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getFirmwareVersion());
    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Only the help item opens a screen, and it passes the same Mac; every menu click
                // is reported as handled by returning true.
                if (id == R.id.menu_help) {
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
                // The toolbar back arrow behaves the same as the system back action.
                onBackPressed();
            }
        });
        btn_createPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndProceed();
            }
        });
    }

    /**
     * Runs after PWDValid passes; what is sent then depends on whether the device is a consumer
     * drive.
     */
    private void validateAndProceed() {
        if (PWDValid()) {
            int position = mBluetoothLeService.getGattObjectPosition(Mac);
            if (deviceList.get(position).isConsumerDrive()) {
                // For consumer drives, the stored unlock password is cleared and an unlock with an
                // empty password is sent; the typed password is not sent on this path.
                Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", "");
                int counter = deviceList.get(position).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_bt));
                deviceList.get(position).setEncryptionCounter(counter, mContext,getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureUnlock(Mac, deviceList.get(position).getComputeSessionKeyC(), deviceList.get(position).getEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt)) + "", "");
            } else {
                // The password is stored on the device data and in preferences before the command
                // is sent, because the status handler, passwordChangedRequest and unlockDevice
                // read it back later.
                deviceList.get(position).setPassword(et_createPassword.getText().toString().trim());
                Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", et_createPassword.getText().toString().trim());

                int counter = deviceList.get(position).incrementEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt));
                deviceList.get(position).setEncryptionCounter(counter, mContext,getResources().getString(R.string.app_name_bt));

                // The command carries the device ID, the trimmed new password, the session key and
                // the freshly stored counter as a string.
                mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(position).getDeviceID(),
                        et_createPassword.getText().toString().trim(),
                        deviceList.get(position).getComputeSessionKeyC(),
                        deviceList.get(position).getEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt)) + "",
                        false);
            }
        }
    }

    /**
     * Repeats the non-consumer branch of validateAndProceed without calling PWDValid; it is
     * public, so it can be called through getInstance once the service is bound.
     */
    public void createPassword() {

        int position = mBluetoothLeService.getGattObjectPosition(Mac);
        deviceList.get(position).setPassword(et_createPassword.getText().toString().trim());
        Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", et_createPassword.getText().toString().trim());

        int counter = deviceList.get(position).incrementEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt));
        deviceList.get(position).setEncryptionCounter(counter, mContext,getResources().getString(R.string.app_name_bt));

        mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(position).getDeviceID(),
                et_createPassword.getText().toString().trim(),
                deviceList.get(position).getComputeSessionKeyC(),
                deviceList.get(position).getEncryptionCounter(mContext,getResources().getString(R.string.app_name_bt)) + "",
                false);
    }

}
