/*
 * Lets the user confirm a remote wipe reset for a Bluetooth device by typing its serial number
 * again, then sends the reset request to a web service. The typed value is compared, ignoring
 * case, with the serial that SettingsDataManager stores for the "device_address" extra. Only on a
 * match does the screen show the progress dialog and POST the request, with login and password
 * hash from string resources in the body. An XML Ok of true shows a dialog whose OK sets result 1
 * and finishes; otherwise a toast reports the failure.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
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
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

public class RemoteWipeActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    Button confirmButton;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    String address;
    RemoteWipeActivity remoteWipeActivity;
    /**
     * Null until onServiceConnected runs; onClick dereferences it, so the button must not be
     * pressed before the binding completes.
     */
    private BluetoothScanQueueService bluetoothScanQueueService;
    AppCompatEditText serialNumberEditText;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            bluetoothScanQueueService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            remoteWipeActivity = RemoteWipeActivity.this;
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_wipe);
        setUpViewIds();
        Bundle bundle = getIntent().getExtras();
        // The "device_address" extra keys both the service lookup and the SettingsDataManager
        // instance.
        address = bundle.getString("device_address");
        Intent bindIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate and uses the same connection object.
        unbindService(mServiceConnection);
    }

    private void setUpViewIds() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.tv_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.continue_button_remote_wipe_activity);
        confirmButton.setOnClickListener(this);
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        toolbarTitle.setText(getString(R.string.Title_RemoteWipe));

        serialNumberEditText = findViewById(R.id.serial_number_edit_text_remote_wipe_activity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.continue_button_remote_wipe_activity) {

            // The DeviceData is only passed on; the request reads the serial through
            // SettingsDataManager for the device's address.
            DeviceData deviceData = bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address));
            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(RemoteWipeActivity.this, address);
            // Typed "ab12" matches a stored "AB12". A mismatch sends nothing and shows a toast,
            // leaving the field for another try.
            if (serialNumberEditText.getText().toString().equalsIgnoreCase(settingsDataManager.getDeviceSerialNumber())) {
                progressDialog.show();
                sendExecuteRemoteWipeRequest(deviceData);
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Serial Number didn't match.", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Takes Ok from each direct child of the document, and the last one wins; no children leaves
     * ok false and shows the failure toast.
     */
    private void processResponse(String response) {
        Log.d("API Response : ", response);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response); // getting DOM element
        NodeList nl = doc.getChildNodes();
        boolean ok = false;
        for (int i = 0; i < nl.getLength(); i++) {
            ok = parser.getValue((Element) nl.item(i), "Ok").equalsIgnoreCase("true");

        }
        Log.i("Api Status : ", ok + "");

        if (ok) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RemoteWipeActivity.this);
            builder.setTitle(R.string.RW_ResetEnabled);
            builder.setMessage(R.string.ResetCommand_RW_Description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Result 1 is set only when the user acknowledges the success dialog,
                            // replacing the 0 set when the response arrived.
                            setResult(1);
                            finish();
                        }
                    });
            builder.create().show();
        } else {
            Toast.makeText(getApplicationContext(),"Remote wipe was not enabled", Toast.LENGTH_LONG).show();
        }
    }

    private void sendExecuteRemoteWipeRequest(DeviceData deviceData) {

        SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceData.getDeviceAddress());
        String url = null;
        try {
            // The query starts with "&driveInfo=" appended directly to the endpoint constant, so
            // that constant supplies everything before this parameter; only the prefix is
            // percent-encoded.
            url = WebServices.SET_REMOTE_WIPE_RESET
                    + "&driveInfo=" + Uri.encode("UAC_DI_1_0|")
                    + settingsDataManager.getDeviceSerialNumber()
                    + "&Reset=true"
                    + "&security=2";

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Request URL : ", WebServices.SET_REMOTE_WIPE_RESET);

        // The login and password go in the body, not the URL
        StringRequest volleyStringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("SMS Response : ", response);
                        // A value of 0 marks that a reply arrived; processResponse can replace it
                        // with 1 after success.
                        setResult(0);
                        processResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        AppLog.e("Request Failed : ", error.toString());
                        // A plain VolleyError with no message shows nothing here, unlike the
                        // resend in the password recovery screen.
                        if ((error.getMessage() + "").equals("null") && error.getClass() == VolleyError.class) {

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
                // Volley sends these form-encoded in the POST body; both values come from string
                // resources, not from the device.
                params.put("login", getString(R.string.username_remote_wipe));
                params.put("passwordHash", getString(R.string.password_remote_wipe));
                return params;
            }
        };
        // Each attempt waits 25 s, and the single default retry waits 50000 ms because the
        // multiplier of 1 doubles the timeout.
        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(volleyStringRequest);
    }
}
