/*
 * Base activity that walks the user through Bluetooth readiness and supplies empty handlers for
 * every broadcast and command callback. checkBleRequirement checks three things in order:
 * fine-location permission, location services on, and Bluetooth enabled. At the first one that
 * fails it starts a system request and returns. The answer to that request arrives in
 * onRequestPermissionsResult or onActivityResult, which call checkBleRequirement again. Only when
 * all three pass does it call onBleSatisfy, the hook a subclass overrides to begin Bluetooth work.
 * Every listener method returns false until a subclass overrides it.
 */
package com.renranor.datalock_resources.application;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.renranor.datalock_resources.listeners.OnReceiveNewBroadcastListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public abstract class DataLockApplication extends AppCompatActivity implements OnReceiveNewBroadcastListener {


    public static final String TAG = "DataLockApplication";
    /**
     * Static holder shared across the app through getContext and setContext; nothing in this class
     * assigns it.
     */
    public static Context mContext;
    /**
     * These request codes tie each system request to its branch in onRequestPermissionsResult or
     * onActivityResult.
     */
    private static final int BLE_PERMISSION_REQ_CODE = 111;
    private static final int LOCATION_ENABLE_REQ_CODE = 112;
    private static final int BATTERY_OPTIMIZE_REQ_CODE = 113;
    private static final int REQUEST_ENABLE_BT = 114;

    /**
     * Both arrays list only fine location, so the Android 10 branch in checkBleRequirement asks
     * for the same permission as the older one.
     */
    private static final String[] blePermission = {
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] blePermission10 = {
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context mContext) {
        DataLockApplication.mContext = mContext;
    }




    /**
     * Returns true below API 23, where permissions are granted at install, and for a null or empty
     * array. Otherwise it returns false at the first permission not granted.
     */
    public boolean hasPermission(String[] permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                permission != null) {
            for (String p : permission) {
                if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Called again after each request comes back, so it runs through the checks from the start
     * each time instead of remembering which step passed.
     */
    protected void checkBleRequirement() {
        Log.e(TAG, "checkBleRequirement()");
        boolean android10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean blePermission = hasPermission(android10 ? blePermission10 : DataLockApplication.blePermission);
        if (!blePermission) {
            Log.e(TAG, "requestPermissions");
            // The answer comes back in onRequestPermissionsResult under BLE_PERMISSION_REQ_CODE.
            ActivityCompat.requestPermissions(this, (android10 ? blePermission10 : DataLockApplication.blePermission), BLE_PERMISSION_REQ_CODE);
        } else {
            // check if location IS ON
            boolean gpsOn = isGpsOn();
            // isGpsOn has already launched the location settings dialog when it returns false, so
            // this branch only logs and waits for onActivityResult.
            if (!gpsOn) {
                Log.e(TAG, "On Gps");
            } else {
                // The location check passed, so the Bluetooth check runs next; checkBlueTooth
                // launches its own enable request when needed.
                boolean checkBT = checkBlueTooth();
                if (!checkBT) {
                    Log.e(TAG, "On bluetooth");
                } else {

                    // Reached only when permission, location and Bluetooth all pass.
                    onBleSatisfy();

                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLE_PERMISSION_REQ_CODE) {
            Log.e(TAG, "REQ CODED -  " + requestCode + "  SIZe  " + grantResults.length);
            boolean allGranted = true;
            // An empty result array skips the loop and leaves allGranted true, so
            // checkBleRequirement runs again and checks the permission afresh.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        allGranted = false;
                        Log.e(TAG, "grantResults- IF " + grantResult);
                        break;
                    }
                }
            }
            if (allGranted) {
                checkBleRequirement();
            } else {
                // A denial ends the flow here with a toast; nothing asks again until
                // checkBleRequirement is called from elsewhere.
                Toast.makeText(this, "Sorry! Logs wouldn't be saved", Toast.LENGTH_LONG).show();
            }
        }
    }


    public boolean checkBlueTooth() {
        // Gets the adapter from the BluetoothManager system service; a null adapter means the
        // device has no Bluetooth.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter != null) {
            // A disabled adapter starts the system enable prompt and returns false; the user's
            // answer arrives in onActivityResult under REQUEST_ENABLE_BT.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return false;
            }
        } else {
            // With no adapter there is nothing to enable, so this returns false and starts no
            // request.
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Besides answering, this has a side effect: when GPS is off it starts the location settings
     * request before returning false.
     */
    protected boolean isGpsOn() {
        boolean enable = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Any exception from the provider query is swallowed, and enable stays false, so the
            // settings request is shown as if GPS were off.
            enable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        if (!enable) {
            displayLocationSettingsRequest(DataLockApplication.this);
        }
        return enable;
    }



    /**
     * Shows dialog for enabling location providers
     */
    private void displayLocationSettingsRequest(Activity context) {
        // Builds a Play services client just for this one settings check and connects it before
        // the check is made.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        // High accuracy with a 10000 ms interval and a 5000 ms fastest interval; the check
        // compares these needs against the phone's current location settings.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow asks for the dialog to be shown even when the user has turned the prompt
        // down before.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED leads on to another checkBleRequirement run, through
                // onActivityResult; the other status codes just log.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        Log.i("BLEFragment", "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("BLEFragment", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(DataLockApplication.this, LOCATION_ENABLE_REQ_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("BLEFragment", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("BLEFragment", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult requestCode=" + requestCode + " | resultCode=" + resultCode);
        // Location turned on: the check runs again after 500 ms on a Handler bound to the thread
        // that receives this result. A cancelled location dialog matches no branch, so the flow
        // stops.
        if (requestCode == LOCATION_ENABLE_REQ_CODE && resultCode == Activity.RESULT_OK) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBleRequirement();
                }
            }, 500);
        } else if (requestCode == BATTERY_OPTIMIZE_REQ_CODE && resultCode == Activity.RESULT_OK) {
            checkBleRequirement();
        } else if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK)
                checkBleRequirement();
            else {
                Log.e(TAG, "Ble no");
                finish();
            }
        }
    }


    /**
     * Default only logs; subclasses override it to start scanning or connecting once Bluetooth is
     * ready.
     */
    public void onBleSatisfy() {
        Log.e(TAG, "onBleSatisfy()");
    }






    // set if you are using it
    @Override
    public boolean actionGattConnected(Context context, Intent intent) {
        // Each OnReceiveNewBroadcastListener method from here to the end returns false and does
        // nothing else, so a subclass overrides only the events and commands it handles.
        return false;
    }

    // set if you are using it
    @Override
    public boolean actionGattDisconnected(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean actionGattStatus133(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean actionStartChangingName(String mDeviceAddress) {
        return false;
    }

    @Override
    public boolean actionStartCheckingDeviceID(String mDeviceAddress) {
        return false;
    }

    @Override
    public boolean actionStartCreatingAdminPassword(String mDeviceAddress, boolean isReadOnly) {
        return false;
    }

    @Override
    public boolean actionStatusChange(Context context, Intent intent, int state) {
        return false;
    }

    @Override
    public boolean actionStatusUpdated(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean actionStepAway(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean actionUpdateUiDeviceScanScreen(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean commandAppendArgument(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandAuthenticate(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandChangeSetPassword(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandDEKPurgeDelay(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandDeleteAll(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandDeviceID(String mac, byte[] bytes, String decryptedText, boolean fromSecureStatus) {
        
        // The extra arguments, the decrypted text and the secure-status flag, are ignored here
        // like the rest; an override gets them.
        return false;
    }

    @Override
    public boolean commandFactoryReset(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandGetAppData(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandGetFirmwareVersionPartOne(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandGetLastAuth(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandGetNickName(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandGetPackageDescription(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandGetRole(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutGet(String mac, String replyText, String decryptedText, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutSet(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandInvalidParameter(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandInvalidSecure(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandLock(Context context, String mac, byte[] value) {
        return false;
    }

    @Override
    public boolean commandOnePhoneKeyGenerate(String mac, byte[] bytes, String decryptedText) {
        return false;
    }

    @Override
    public boolean commandReadOnlySet(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandReadResponse(String mac, byte[] bytes, String replyText) {
        return false;
    }

    @Override
    public boolean commandSecureAuthenticate(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSecureFinish(String mac, byte[] bytes, String replyText) {
        return false;
    }

    @Override
    public boolean commandSecureQuery(String mac, byte[] bytes, String replyText) {
        return false;
    }

    @Override
    public boolean commandSecureStart(String mac, byte[] bytes, String replyText) {
        return false;
        
    }

    @Override
    public boolean commandSerialNo(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSerialNoLong(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSetAppData(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSetNickname(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSetRecoveryPin(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSetRemoteEnforce(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSetSelfDestructPin(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandSetUnlockKeypadCounter(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandStatusNooperation() {
        return false;
    }

    @Override
    public boolean commandStepAway(String mac, byte[] bytes) {
        return false;
    }

    @Override
    public boolean commandUnlock(String mac, byte[] value) {
        return false;
    }

    @Override
    public boolean deviceScanResult(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean extraCurrentCommand(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean secureStatusCharacteristics(Context context, Intent intent, byte[] bytes) {
        return false;
    }

    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] bytes) {
        // Last of the default stubs; as with the others, an override replaces the false result.
        return false;
    }
}
