/*
 * Runs the screen for changing a Bluetooth lock's password, or for setting a new one when opened
 * with the "confirm_otp" extra, working on the shared device state held by
 * BluetoothScanQueueService. onCreate reads the MAC and request code and binds the service; once
 * it connects, the views and listeners are wired up. Pressing the button validates the input and
 * sends a secure unlock with the old password. A broadcast reporting that unlocking has finished
 * triggers the change or create command on a background thread. A later broadcast carrying status
 * bytes decides success, which saves the new password locally and, when password recovery is on
 * and the network is reachable, reports it to the server, whose XML reply decides whether the
 * screen closes. Device state is always reached through deviceList at the index that
 * getGattObjectPosition(Mac) returns.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangePasswordActivity extends AppCompatActivity {

    private static final String TAG = "Response";
    /**
     * When the intent's "request_code" equals this value, the "password" extra is read in
     * onCreate, stored as the device password and pre-filled as the old password in setControls.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY = 60;

    /**
     * Assigned only in onServiceConnected, so getInstance returns null until the first instance
     * has connected to the service.
     */
    public static ChangePasswordActivity changePasswordActivity;

    private Toolbar toolbar;
    private TextView tv_title;
    private TextView tv_DeviceName, textViewOldPassword;
    private EditText et_oldPassword, et_NewPassword, et_confirmNewPassword;
    private Button btn_ChangePassword;
    ProgressDialog progressDialog;

    Context mContext = this;
    private String Mac;
    /**
     * The service's own device list, obtained in onServiceConnected; it stays null until then, and
     * every lookup in this class indexes it with getGattObjectPosition(Mac).
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;

    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Stays -1 until an ACTION_STATUS_UPDATED broadcast for this MAC arrives, so the change
     * command is never sent before that broadcast has located the device.
     */
    int pos = -1;

    /**
     * The order matters: the device list must be set before setComponents reads it, and
     * setListeners needs the views that setComponents looks up.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            changePasswordActivity = ChangePasswordActivity.this;
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * Set to true when the change command starts, so that a repeated "unlocking" broadcast cannot
     * send the command a second time; onCreate resets it.
     */
    private boolean isPasswordChanging = false;

    /**
     * Drives the change flow: the first three actions carry progress and result updates, the
     * status action reports wrong passwords, and the last ones close the screen.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN".equals(action)
                    || "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)
                    || "com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals(action)) {
                boolean isProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                // Show progress dialog when requested
                if (isProgress) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    // A non-progress message equal to the unlocking text means the unlock phase
                    // has ended; the password command follows only when the device reports itself
                    // unlocked and no change is already running.
                    if (message.equals(getString(R.string.unlocking_device))) {
                        if (pos != -1 && deviceList.get(pos).isDeviceUnLocked() && !isPasswordChanging) {
                            changePasswordCommand();
                        }
                    } else {
                        // Any other non-progress message is treated as the result of the password
                        // command, and it is acted on only when the service marks the latest
                        // command as executed properly.
                        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isLatestCommandExecutedProperly()) {
                            int position = mBluetoothLeService.getGattObjectPosition(Mac);

                            // Handle the result of the password command and update UI
                            if (deviceList.get(position).getLockStatusBytes()[0] == 26
                                    || deviceList.get(position).getLockStatusBytes()[0] == 44) {

                                if (deviceList.get(position).getLockStatusBytes()[1] == 2) {
                                    AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.Failed_create_Password), getString(R.string.Alert_Ok), true, mContext);
                                } else if (deviceList.get(position).getLockStatusBytes()[1] == 0) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // The new password is read again from the text field; PWDValid
                                    // has already made sure it equals the trimmed confirm field
                                    // that the command sent. A remembered password for this MAC is
                                    // overwritten only when one was already stored.
                                    deviceList.get(position).setPassword(et_NewPassword.getText().toString().trim());
                                    // Also store the password in the device settings
                                    SettingsDataManager.getInstance(context, Mac).setDevicePassword(et_NewPassword.getText().toString().trim());

                                    // Update the saved password into shared preference
                                    if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0)
                                        Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPassword());

                                    Log.i(TAG, "SUCCESS : Change Password, Event : Update UI");

                                    // Result code 1 tells the caller the device password changed;
                                    // when the server request runs, its reply sets the result
                                    // again.
                                    ChangePasswordActivity.this.setResult(1);

                                    // check either 'Password Recovery' is On or Off.
                                    // If On, send password changed info to the server
                                    boolean isPasswordRecoveryOn = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(position).getDeviceAddress()).getPasswordRecoveryStatus();
                                    // Without recovery, or when isInternetAvailable(5000) is
                                    // false, the screen closes at once and the server is not told
                                    // of the change.
                                    if (isPasswordRecoveryOn) {
                                        if (AppConstants.isInternetAvailable(5000)) {
                                            passwordChangedRequest();
                                        } else {
                                            finish();
                                        }

                                    } else {
                                        finish();
                                    }
                                } else if (deviceList.get(position).getLockStatusBytes()[1] != 1) {
                                    setResultCode(0);
                                }
                            }
                        } else {
                            AppLog.e(TAG, "ERROR : Could not write command Properly.");
                            Toast.makeText(mContext, "Password Not Changed..", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    // Broadcasts for other devices are skipped; an exception, such as from a
                    // missing address extra, is only logged.
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                        pos = mBluetoothLeService.getGattObjectPosition(Mac);
                        // A locked device with status bytes 23 and 4 gets the incorrect-password
                        // alert, with the wrong-password counter passed twice to the format
                        // string.
                        if ((!deviceList.get(pos).isDeviceUnLocked()) && deviceList.get(pos).getLockStatusBytes()[0] == 23 && deviceList.get(pos).getLockStatusBytes()[1] == 4) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_Incorrect_Password_Title), String.format(getResources().getString(R.string.Str_10_Attempts_Remaining), deviceList.get(pos).getWrongPasswordCounter(), deviceList.get(pos).getWrongPasswordCounter()), null, false, mContext);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {

                // This local pos shadows the field. The screen closes only when the device's
                // operation is marked complete; if reading or matching the address throws, it
                // closes anyway.
                int pos = mBluetoothLeService.getGattObjectPosition(Mac);
                if (deviceList.get(pos).isOperationCompleted()) {
                    try {
                        if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // Either close-other-apps broadcast ends this screen whatever its state.
                finish();
            }
        }
    };
    private Timer timeOutTimer = null;
    String password;
    int requestCode;

    public ChangePasswordActivity() {
    }

    /**
     * Returns the static instance from the service connection.
     */
    public static ChangePasswordActivity getInstance() {
        return changePasswordActivity;
    }

    /**
     * Lists exactly the actions the receiver checks; a new branch in onReceive also needs its
     * action added here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Both checks always run, so errors on the old and new fields can show together. It returns
     * true only if the trimmed old password equals the stored device password, the trimmed new
     * password has at least 7 characters, and the confirmation matches it. For example, with a
     * correct old password and the new value "abc123" (6 characters), the new field shows the
     * pattern error and the method returns false.
     */
    private boolean PWDValid() {
        int pos = mBluetoothLeService.getGattObjectPosition(Mac);

        boolean isOldPasswordValid = false;
        boolean isValid = false;
        // Check the Old Password is Correct
        if (!(et_oldPassword.getText().toString().trim().equals(deviceList.get(pos).getPassword()))) {
            et_oldPassword.setError(getString(R.string.Alert_Old_Password_Not_Match_Message));
            et_oldPassword.requestFocus();
        } else {
            et_oldPassword.setError(null);
            isOldPasswordValid = true;
        }

        // Check the New Password has at least 7 characters
        if (!(et_NewPassword.getText().toString().trim().length() >= 7)) {
            et_NewPassword.setError(getString(R.string.Alert_Password_Pattern_Message));
        } else if (!(et_confirmNewPassword.getText().toString().trim().equals(et_NewPassword.getText().toString().trim()))) {
            // Check New Password and Confirm Password is Same
            et_confirmNewPassword.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
            et_confirmNewPassword.requestFocus();
        } else {
            et_confirmNewPassword.setError(null);
            // Length and match pass here, so the result depends only on the old-password check.
            isValid = isOldPasswordValid;
        }
        return isValid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * onCreate only reads extras and binds the service; views and listeners are set up later, when
     * onServiceConnected runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        isPasswordChanging = false;
        Mac = getIntent().getStringExtra("Mac");
        // Without a "request_code" extra the code is 50, which does not select the recovery path.
        requestCode = getIntent().getIntExtra("request_code", 50);
        if (requestCode == REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY){
            password = getIntent().getStringExtra("password");
        }
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver gets broadcasts from onStart on; before the service connects, deviceList
        // and the views are still null.
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An exception from unregistering or unbinding is logged rather than thrown out of
        // onDestroy.
        try {
            unregisterReceiver(mUIUpdateReceiver);

            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs deviceList, so it runs only from onServiceConnected.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);

        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        et_oldPassword = findViewById(R.id.et_oldPassword);
        et_NewPassword = findViewById(R.id.et_NewPassword);
        et_confirmNewPassword = findViewById(R.id.et_confirmNewPassword);
        btn_ChangePassword = findViewById(R.id.btn_ChangePassword);
        textViewOldPassword = findViewById(R.id.tv_old_password);

        progressDialog = new ProgressDialog(mContext);

        // For package descriptions "8" or "9", all three fields take numeric password input
        // instead of text.
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription().equals("8") ||
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription().equals("9")) {
            et_NewPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_oldPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_confirmNewPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        // In the "confirm_otp" flow the old-password row is hidden and the title and button say
        // new password; changePasswordCommand checks the same extra to send a create command
        // instead of a change.
        if (getIntent().hasExtra("activity") && getIntent().getStringExtra("activity").equals("confirm_otp")) {
            et_oldPassword.setVisibility(View.GONE);
            textViewOldPassword.setVisibility(View.GONE);
            et_NewPassword.setFocusable(true);
            et_NewPassword.requestFocus();
            tv_title.setText(R.string.New_Password_User_Title);
            btn_ChangePassword.setText(R.string.New_Password_User_Title);
        } else {
            tv_title.setText(R.string.Change_Password_Title);
            btn_ChangePassword.setText(R.string.Change_Password_Title);
        }
        // Masking, the recovery pre-fill and the device name all need the views found above.
        setControls();
    }

    private void setControls() {
        // Inflate a menu to be displayed in the toolbar
        toolbar.inflateMenu(R.menu.menu);
        // The navigation icon's clicks are handled in setListeners, which call onBackPressed.
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // set default password type
        et_NewPassword.setTypeface(Typeface.DEFAULT);
        // Each field is masked with its own PasswordTransformationMethod and shown in the default
        // typeface.
        et_NewPassword.setTransformationMethod(new PasswordTransformationMethod());

        et_oldPassword.setTypeface(Typeface.DEFAULT);
        et_oldPassword.setTransformationMethod(new PasswordTransformationMethod());

        et_confirmNewPassword.setTypeface(Typeface.DEFAULT);
        et_confirmNewPassword.setTransformationMethod(new PasswordTransformationMethod());

        // In recovery mode the stored password is replaced by the recovered one and pre-filled, so
        // the old-password check in PWDValid compares the field with that same value.
        if (requestCode == REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY){
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).setPassword(password);
            et_oldPassword.setText(password);
        }

        // Set Device Name
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getDeviceName()));
    }

    /**
     * Called once, after setComponents, because all three listeners attach to views it looks up.
     */
    private void setListeners() {
        // Listener to Handle when an item is pressed in the toolbar
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent in = new Intent(mContext, HelpActivity.class);
                    in.putExtra("Mac", Mac);
                    startActivity(in);
                }
                // Returning true marks every menu click as handled, including items other than
                // help.
                return true;
            }
        });

        // Listener to handle back navigation
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // On Click of Change password button
        btn_ChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndProceed();
            }
        });
    }

    /**
     * Only valid input goes on to unlocking; the change itself starts later, from the receiver.
     */
    private void validateAndProceed() {
        // validate the Old & New Password and Proceed
        if (PWDValid()) {
            unlockDevice();
        }
    }

    /**
     * The encryption counter is incremented and saved before each secure command, and the new
     * value goes to secureUnlock as a string along with the session key. A non-null "password"
     * extra on the intent is used in place of the typed old password.
     */
    private void unlockDevice() {
        int pos = mBluetoothLeService.getGattObjectPosition(Mac);
        int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
        deviceList.get(pos).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
        if (getIntent() != null && getIntent().getStringExtra("password") != null){
            mBluetoothLeService.secureUnlock(Mac, deviceList.get(pos).getComputeSessionKeyC(), deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + "", getIntent().getStringExtra("password"));
        } else {
            mBluetoothLeService.secureUnlock(Mac, deviceList.get(pos).getComputeSessionKeyC(), deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + "", et_oldPassword.getText().toString());
        }
    }

    /**
     * Shows the dialog and sets the guard flag on the UI thread, then sends the command from a new
     * thread.
     */
    private void changePasswordCommand() {
        progressDialog.show();
        isPasswordChanging = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The command goes out about 3 seconds after the unlock broadcast; an
                    // interrupt only cuts the wait short and the command is still sent.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // As in unlockDevice, the counter is incremented and saved before the command uses
                // it.
                int position = mBluetoothLeService.getGattObjectPosition(Mac);
                int counter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(position).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));
                // The create command also sends the device serial number; both branches send the
                // trimmed confirm-field text as the new password.
                if (getIntent().hasExtra("activity") && getIntent().getStringExtra("activity").equals("confirm_otp")) {
                    mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(position).getSerialNumber(), et_confirmNewPassword.getText().toString().trim(), deviceList.get(position).getComputeSessionKeyC(), deviceList.get(position).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + "", false);
                } else
                    mBluetoothLeService.secureChangePassword(Mac, et_confirmNewPassword.getText().toString().trim(), deviceList.get(position).getComputeSessionKeyC(), deviceList.get(position).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + "", false);
            }
        });
        thread.start();
    }

    /**
     * Encodes the UTF-8 bytes of input with Base64.DEFAULT, which adds a trailing line break, so
     * "abc" gives "YWJj" plus a newline; on an exception it returns null.
     */
    public String base64(String input) {
        String base64 = null;
        try {
            byte[] data = input.getBytes("UTF-8");
            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }


    /**
     * Parses the server's XML and reads the "Ok" value of each GeneralAnswer element, where only
     * the last one decides status; "true" in any case sets result 1 and closes the screen. For
     * example, a single GeneralAnswer whose Ok is "True" finishes the screen, while no
     * GeneralAnswer element leaves status false and shows a toast, keeping the screen open.
     */
    private void processResponse(String xmlString) {
        Log.d("API Response : ", xmlString);
        XMLParser parser = new XMLParser();
        Document dom = parser.getDomElement(xmlString);
        NodeList nl = dom.getElementsByTagName("GeneralAnswer");

        boolean status = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Element GeneralAnswerElement = (Element) nl.item(i);
            // get a single object element
            String answer = parser.getValue(GeneralAnswerElement, "Ok");
            status = answer.equalsIgnoreCase("true");
        }
        Log.i("Api Status : ", status + "");

        if (status) {
            setResult(1);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Failed to change", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reports the changed password to the server: the serial number and client fields go in the
     * URL query, while the password goes in the POST body through getParams.
     */
    private void passwordChangedRequest() {
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Send the changed password info to the server

        int pos = mBluetoothLeService.getGattObjectPosition(Mac);
        // Read after the success branch has set the new password, so getParams sends the new
        // value.
        DeviceData deviceData = deviceList.get(pos);
        String url = null;
        String driveInfo, srNum, clientAppCode, security;
        try {
            driveInfo = "UAC_DI_1_0|";
            // Only the prefix is percent-encoded; the serial number is appended after it
            // unencoded.
            driveInfo = Uri.encode(driveInfo);
            srNum = "" + deviceData.getSerialNumber();
            clientAppCode = WebServices.CLIENTCODE_BT;
            security = "2";
            // The password goes in the body, not the URL
            url = WebServices.CHANGE_RESTORE_DRIVE_PASSWORD + "&driveInfo=" + driveInfo + srNum + "&clientAppCode=" + clientAppCode + "&security=" + security;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listeners run on the main thread, so they can close the dialog, show toasts and
        // finish the screen directly.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The result is set to cancelled first; processResponse changes it to 1
                        // only if the server reports success.
                        progressDialog.dismiss();
                        Log.i("SMS Response : ", response);
                        setResult(RESULT_CANCELED);
                        processResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                AppLog.e("Request Failed : ", volleyError.toString());
                // A plain VolleyError with a null message starts the whole request again, which
                // shows the dialog again and builds a new request and queue; each other error type
                // only shows a toast, and the screen stays open.
                if (("" + volleyError.getMessage()).equals("null") && volleyError.getClass() == VolleyError.class) {
                    passwordChangedRequest();
                } else if (volleyError instanceof TimeoutError) {
                    Toast.makeText(getApplicationContext(), "Timeout", Toast.LENGTH_LONG).show();
                } else if (volleyError instanceof NoConnectionError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else if (volleyError instanceof AuthFailureError) {
                    Toast.makeText(getApplicationContext(), "Authentication Failure", Toast.LENGTH_LONG).show();
                } else if (volleyError instanceof ServerError) {
                    Toast.makeText(getApplicationContext(), "Server Problem", Toast.LENGTH_LONG).show();
                } else if (volleyError instanceof NetworkError) {
                    Toast.makeText(getApplicationContext(), "Check your network", Toast.LENGTH_LONG).show();
                } else if (volleyError instanceof ParseError) {
                    Toast.makeText(getApplicationContext(), "Parsing Problem", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("passwordHash", deviceData.getPassword());
                return params;
            }
        };
        // A new request queue is created on each call, including each retry from the error
        // listener.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Each attempt waits up to 25 seconds, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                25 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
