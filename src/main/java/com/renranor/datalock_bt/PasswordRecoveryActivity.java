/*
 * Collects a phone number with a country-code picker, confirms it in a dialog, and asks a web
 * service to send a confirmation code by SMS for either password recovery or two-factor setup,
 * chosen by the "isFrom" intent extra. The device's serial number and password hash come from the
 * DeviceData that the bound BluetoothScanQueueService holds for the "device_address" extra, so the
 * service must have connected before a request is sent. A successful XML answer opens
 * ConfirmOtpActivity with the returned code. When that activity reports result 1, this screen
 * passes the same result back and finishes.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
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
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class PasswordRecoveryActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    CountryCodePicker countryCodePicker;
    EditText editTextCarrierNumber;
    TextView countryCode;
    Button confirmButton;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    String address;
    /**
     * Set in onCreate and again when the service connects, so getInstance returns the most
     * recently created instance of this screen to code that holds no reference to it.
     */
    public static PasswordRecoveryActivity passwordRecoveryActivity;
    /**
     * Request code passed to ConfirmOtpActivity and matched in onActivityResult; through the
     * startActivityForResult override it also reaches that activity as the "request_code" extra.
     */
    private static final int REQUEST_CODE_CONFIRM_OTP = 20;
    /**
     * Null until onServiceConnected runs; both send methods dereference it to find the device's
     * data.
     */
    private BluetoothScanQueueService bluetoothScanQueueService;

    /**
     * Binding is asynchronous: onCreate asks for it and this callback fills in the service
     * reference later.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            bluetoothScanQueueService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            passwordRecoveryActivity = PasswordRecoveryActivity.this;
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        }
    };

    public static PasswordRecoveryActivity getInstance(){
       return passwordRecoveryActivity;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
       passwordRecoveryActivity = this;
        setUpViewIds();
        // The launching intent must carry extras with "device_address"; the address keys the
        // device lookup in the service and is forwarded to ConfirmOtpActivity.
        Bundle bundle = getIntent().getExtras();
        address = bundle.getString("device_address");
        Intent bindIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbind is in
        // onDestroy and must use the same connection object.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    private void setUpViewIds() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        countryCode = findViewById(R.id.country_code);
        TextView toolbarTitle = toolbar.findViewById(R.id.tv_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.com_mixpanel_android_close));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_CLOSED before leaving, which tells a user close apart from the
                // RESULT_CANCELED set after a server reply and the 1 set after a confirmed code.
                setResult(CreatePasswordActivity.RESULT_CLOSED);
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.continue_button_password_recovery_activity);
        confirmButton.setOnClickListener(this);
        // One queue for this screen, built on the application context; both send methods add their
        // requests to it.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // An "isFrom" value of "2FA" selects the two-factor title here and sendOtpFor2FARequest in
        // onClick; any other value means password recovery. The extra must be present, because
        // equals is called on it.
        if (getIntent() != null && getIntent().getStringExtra("isFrom").equals("2FA")){
            toolbarTitle.setText(getString(R.string.Title_2FA));
        }else{
            toolbarTitle.setText(getString(R.string.Enable_Password_Recovery));
        }

        countryCodePicker = findViewById(R.id.ccp);
        editTextCarrierNumber = findViewById(R.id.phone_number_edit_text_password_recovery_activity);
        // Keeps the visible prefix in step with the picker; the send methods read the prefix from
        // this TextView, not from the picker.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                countryCode.setText("+" + selectedCountry.getPhoneCode());
            }
        });
        // Sets the prefix for the initially selected country before any change, so a code of 44
        // shows "+44".
        countryCode.setText("+" + countryCodePicker.getSelectedCountryCode());
    }

    private boolean validatePhoneNumber(){
       // Strips spaces, parentheses and hyphens, the same normalisation that both send methods
       // apply before building the URL.
       String phoneNumber = editTextCarrierNumber.getText().toString().trim().replace(" ", "")
                .replace("(", "").replace(")", "")
                .replace("-", "");
       return phoneNumber != null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.continue_button_password_recovery_activity && validatePhoneNumber()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecoveryActivity.this);
            builder.setTitle(R.string.Alert_confirm_phone_title);
            // The dialog shows the prefix and the number exactly as typed, before any characters
            // are stripped.
            builder.setMessage(countryCode.getText().toString() + editTextCarrierNumber.getText().toString())
                    .setCancelable(false)
                    .setPositiveButton(R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The confirmation dialog closes before the blocking progress dialog
                            // appears; the response and error handlers of each send method dismiss
                            // the progress dialog.
                            dialog.dismiss();
                            progressDialog.show();
                            if (getIntent().getStringExtra("isFrom").equals("2FA")){
                                sendOtpFor2FARequest();
                            }else{
                                sendOtpForPasswordRecoveryRequest();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();

        }
    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which adds line breaks and a trailing newline,
     * so "ab" gives "YWI=\n"; if encoding throws, the result is null.
     */
    public String base64(String input) {
        String base64 = null;
        try {
            base64 = Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each launch from this activity records its request code in the "request_code" extra
        // before the normal start.
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads Message, Ok and ConfirmationCode from each direct child of the parsed document, so
     * with several children the last one wins. With no children, ok stays false and the alert
     * shows an empty message.
     */
    private void processResponsePasswrodRecovery(String response) {
        Log.d("API Response : ", response);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response); // getting DOM element
        NodeList nl = doc.getChildNodes();
        String messageText = "";
        boolean ok = false;
        String otp = "";
        for (int i = 0; i < nl.getLength(); i++) {
            messageText = parser.getValue((Element) nl.item(i), "Message");
            // Ok is matched without regard to case, so "True" and "TRUE" both count as success.
            ok = parser.getValue((Element) nl.item(i), "Ok").equalsIgnoreCase("true");
            otp = parser.getValue((Element) nl.item(i), "ConfirmationCode");
        }
        Log.i("Api Status : ", ok + "");

        if (ok) {
            // The received code, the device address and the origin "PasswordRecovery" go to
            // ConfirmOtpActivity, whose result is handled in onActivityResult.
            Intent intent = new Intent(PasswordRecoveryActivity.this, ConfirmOtpActivity.class);
            intent.putExtra("otp", otp);
            intent.putExtra("device_address", address);
            intent.putExtra("isFrom", "PasswordRecovery");
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_OTP);
        } else {
            // On failure, the server's Message text appears in an alert that cannot be cancelled,
            // and the screen stays open for another attempt.
            AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecoveryActivity.this);
            builder.setTitle(R.string.Alert_title);
            builder.setMessage(messageText)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
    /**
     * Same flow as the recovery handler, but it looks up ConfirmationPasswordAnswer elements
     * anywhere in the document instead of direct children, and it tags the OTP launch as "2FA".
     */
    private void processResponse2FA(String response) {
        Log.d("API Response : ", response);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response); // getting DOM element
        NodeList nl = doc.getElementsByTagName("ConfirmationPasswordAnswer");
        String messageText = "";
        boolean ok = false;
        String otp = "";
        for (int i = 0; i < nl.getLength(); i++) {
            messageText = parser.getValue((Element) nl.item(i), "Message");
            ok = parser.getValue((Element) nl.item(i), "Ok").equalsIgnoreCase("true");
            otp = parser.getValue((Element) nl.item(i), "ConfirmationCode");
        }
        Log.i("Api Status : ", ok + "");

        if (ok) {
            Intent intent = new Intent(PasswordRecoveryActivity.this, ConfirmOtpActivity.class);
            intent.putExtra("otp", otp);
            intent.putExtra("device_address", address);
            intent.putExtra("isFrom", "2FA");
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_OTP);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecoveryActivity.this);
            builder.setTitle(R.string.Alert_title);
            builder.setMessage(messageText)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Builds the recovery request from the typed number and the device's data, then POSTs it; the
     * bound service must know a device under address.
     */
    private void sendOtpForPasswordRecoveryRequest(){

        String phoneNumber = editTextCarrierNumber.getText().toString().trim().replace(" ", "")
                .replace("(", "").replace(")", "")
                .replace("-", "");
        // The prefix goes first without its plus: prefix "+44" and typed "(020) 123-4567" give
        // "440201234567".
        phoneNumber = countryCode.getText().toString().replace("+","")+phoneNumber;

        // getGattObjectPosition turns the address into an index in the service's device list,
        // which requires the service to be connected.
        DeviceData deviceData = bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address));
        String url = null;
        try {
            // Only the "UAC_DI_1_0|" prefix and the SMS text go through Uri.encode, so the "|"
            // becomes %7C; the serial number, phone number and client code are appended as they
            // are.
            url = WebServices.ENABLE_RESTORE_PASSWORD +
                    "enabled=True"
                    + "&driveInfo=" + Uri.encode("UAC_DI_1_0|")
                    + deviceData.getSerialNumber()
                    + "&phoneNumber=" + phoneNumber
                    + "&smsMessageText=" + Uri.encode(getResources().getString(R.string.enable_password_message_text))
                    + "&clientAppCode=" + WebServices.CLIENTCODE_BT+"&security=2";
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Request URL : ", WebServices.ENABLE_RESTORE_PASSWORD);

        // The password goes in the body, not the URL
        StringRequest volleyStringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is closed before the response is parsed, so an
                        // exception during parsing cannot leave it on screen.
                        progressDialog.dismiss();
                        Log.i("SMS Response : ", response);
                        // This is the default result for the caller; it becomes 1 only when the
                        // OTP screen later returns 1.
                        setResult(RESULT_CANCELED);
                        processResponsePasswrodRecovery(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        AppLog.e("Request Failed : ", error.toString() + "    "
                                + (error.networkResponse != null ? error.networkResponse.statusCode : ""));
                        // A plain VolleyError with no message is sent again from scratch unless
                        // the reply is a 400. Each resend is a new queue entry with its own retry
                        // policy, and the progress dialog is not shown again.
                        if ((error.getMessage() + "").equals("null") && error.getClass() == VolleyError.class) {
                            if (error.networkResponse == null || error.networkResponse.statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                                sendOtpForPasswordRecoveryRequest();
                            }
                        } else if (error instanceof TimeoutError) {
                        } else if (error instanceof NoConnectionError) {
                            // NoConnectionError is tested before NetworkError because Volley makes
                            // it a subclass of NetworkError; the other order would hide this
                            // toast.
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
                // Volley sends these params form-encoded in the POST body; the hash comes from the
                // same DeviceData as the serial number.
                params.put("passwordHash", deviceData.getPassword());
                return params;
            }
        };
        // Each attempt waits 25 s. With Volley's default of one retry and a multiplier of 1, the
        // retry waits 25000 + 25000 × 1 = 50000 ms.
        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(volleyStringRequest);

    }

    /**
     * Same URL shape as recovery, but sent as a GET to the 2FA endpoint with the 2FA message text
     * and no body.
     */
    private void sendOtpFor2FARequest(){

        String phoneNumber = editTextCarrierNumber.getText().toString().trim().replace(" ", "")
                .replace("(", "").replace(")", "")
                .replace("-", "");
        phoneNumber = countryCode.getText().toString().replace("+","")+phoneNumber;

        DeviceData deviceData = bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address));
        String url = null;
        try {
            url = WebServices.ENABLE_2FA +
                    "enabled=True"
                    + "&driveInfo=" + Uri.encode("UAC_DI_1_0|")
                    + deviceData.getSerialNumber()
                    + "&phoneNumber=" + phoneNumber
                    + "&smsMessageText=" + Uri.encode(getResources().getString(R.string.enable_2FA_message_text))
                    + "&clientAppCode=" + WebServices.CLIENTCODE_BT+"&security=2";
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Request URL : ", url);

        StringRequest volleyStringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("SMS Response : ", response);
                        setResult(RESULT_CANCELED);
                        processResponse2FA(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        AppLog.e("Request Failed : ", error.toString());
                        // Unlike recovery, every plain VolleyError with no message is resent here,
                        // with no check of the status code.
                        if ((error.getMessage() + "").equals("null") && error.getClass() == VolleyError.class) {
                                sendOtpFor2FARequest();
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
        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(volleyStringRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from ConfirmOtpActivity means the code was confirmed, so it is passed on and
        // this screen closes. Any other result leaves the screen open with the result set earlier.
        if (requestCode == REQUEST_CODE_CONFIRM_OTP && resultCode == 1){
            setResult(1);
            finish();
        }
    }
}
