package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each secure command runs as its own AsyncTask, queued with execute() on the default serial
 * executor, so commands across all devices run one at a time in call order. Every task follows the
 * same pattern. It clears the device's "executed properly" flag and checks the GATT objects. It
 * then builds a hex payload and encrypts it with the counter plus the session key and UUID stored
 * on the device entry. The result is written to the secure command characteristic, and the flag is
 * set only when that write succeeds.
 */
public class BluetoothScanQueueService extends Service {

    private static String TAG = "BluetoothScanService";

    /**
     * Copy-on-write so background tasks can read device entries while other threads add or remove
     * them, without locking or ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

 /* Start of Secure commands request */

  /* Start of Independent Secure commands request  */

    public void setRemoteEnforced(String Mac, String pin, String computeSessionKeyC, String ctr) {

        if (isDeviceBusy(Mac)) {
            // wait until the device is free, then retry
            while (isDeviceBusy(Mac)) {
            }
            setRemoteEnforced(Mac, pin, computeSessionKeyC, ctr);
        } else {
            timeOutTimerWithCommand(Mac, "setRemoteEnforced", ctr);
            setDeviceBusy(Mac,true);
            new SecureSetRemoteEnforced().execute(Mac, pin, computeSessionKeyC, ctr);
        }
    }

    public void setUnlockKeypadCounter(String Mac, int TimingValue, String computesessionKeyC, String counter, boolean isAdminApp) {

        // The timeout timer is started on the caller's thread before the task is queued, so it
        // also covers the time spent waiting behind earlier tasks.
        timeOutTimerWithCommand(Mac, "setUnlockKeypadCounter", String.valueOf(TimingValue));
        new SetUnlockByKeypadCounter().execute(Mac, TimingValue + "", computesessionKeyC, counter, String.valueOf(isAdminApp));
    }

    public class SetUnlockByKeypadCounter extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        int TimingValue;
        String computesessionKeyC, counter, strTiming;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // Arguments arrive as strings in the order built by setUnlockKeypadCounter: Mac,
                // timing, key, counter, admin flag.
                Mac = strings[0];
                TimingValue = Integer.parseInt(strings[1]);
                computesessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                // Any exception from here on, including a non-numeric counter in parseInt, is
                // caught below and yields false. onPostExecute still runs and releases the device.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                // Cleared before anything is sent, so any early return leaves the flag false.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {

                    // The timing becomes hex padded toward four digits. For example, 5 gives
                    // "0005", 10 gives "000a" and 255 gives "00ff". Only 0 to 255 give exactly
                    // four digits; 4096 gives "001000".
                    if (TimingValue <= 9) {
                        strTiming = "000" + TimingValue;
                    } else {
                        String hexTiming = Integer.toHexString(TimingValue);
                        strTiming = (hexTiming.length() < 2 ? "000" : "00") + hexTiming;
                    }

                    if (strTiming.length() < 2) {
                        strTiming = "000" + strTiming;
                    }

                    // The payload is the command byte followed by the timing digits, for example
                    // "3400ff" for 255.
                    String keyStore = "34" + strTiming;
                    String enCodedKS;
                    enCodedKS = CPPUtils.encryptMessage(keyStore, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    // The secure command characteristic is found by its fixed
                    // service/characteristic indices, not by UUID.
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetUnlockByKeypadCounter/" + keyStore)) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Reached when the characteristic write fails.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread after doInBackground, whatever its result.
            setDeviceBusy(Mac, false);
        }
    }

    public void setDEKPurgeDelay(String Mac, boolean lockOverrideOption, String computesessionKeyC, String counter, boolean isAdminApp) {

        timeOutTimerWithCommand(Mac, "setDEKPurgeDelay", String.valueOf(lockOverrideOption));
        new SetDEKPurgeDelay().execute(Mac, String.valueOf(lockOverrideOption), computesessionKeyC, counter, String.valueOf(isAdminApp));
    }

    public class SetDEKPurgeDelay extends AsyncTask<String, Void, Boolean> {

        boolean lockOverrideOption;
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computesessionKeyC, counter, strTiming;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background work starts.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE", true, getString(R.string.Alert_Please_Wait));
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {

                Mac = strings[0];
                lockOverrideOption = Boolean.parseBoolean(strings[1]);
                computesessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {

                    // The override option sends "FFFF"; otherwise the value is "00" plus hex 60,
                    // which is "003c". Either way the field has four hex digits.
                    if (lockOverrideOption) {
                        strTiming = "FFFF";
                    } else {
                        strTiming = "00" + Integer.toHexString(60);
                    }

                    String keyStore = "35" + strTiming;
                    String enCodedKS;
                    enCodedKS = CPPUtils.encryptMessage(keyStore, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetDEKPurgeDelay/" + keyStore)) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            setDeviceBusy(Mac, false);
        }
    }

    public void getDEKPurgeDelay(String Mac, String computesessionKeyC, String counter, boolean isAdminApp) {

        timeOutTimerWithCommand(Mac, "getDEKPurgeDelay", "");
        new GetDEKPurgeDelay().execute(Mac, computesessionKeyC, counter, String.valueOf(isAdminApp));
    }

    public class GetDEKPurgeDelay extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computesessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                computesessionKeyC = strings[1];
                counter = strings[2];
                isAdminApp = Boolean.parseBoolean(strings[3]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);

                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {

                    // The read request is the same command byte as the setter, sent with no value
                    // after it.
                    String strCommand = "35";
                    String enCodedKS = CPPUtils.encryptMessage(strCommand, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetDEKPurgeDelay/" + strCommand)) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            setDeviceBusy(Mac, false);
        }
    }

    public void setSelfDestructPin(String Mac, String pin, String computeSessionKeyC, String ctr, boolean isAdminApp) {

        // Both PIN setters register their timeout under the "secureChangePassword" name.
        timeOutTimerWithCommand(Mac, "secureChangePassword", pin);
        new SetSelfDestructPin().execute(Mac, pin, computeSessionKeyC, ctr, String.valueOf(isAdminApp));
    }

    public class SetSelfDestructPin extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                // The device lookup happens before the other arguments are read, so an unknown Mac
                // fails here and returns false.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                // The PIN is sent with a leading 'Z'. SetRecoveryPin sends the same "1a" command
                // with 'A' instead, so the prefix is the only difference between the two.
                password = "Z" + strings[1];


                // Reset before the write so the stored state never claims a PIN is set after a
                // failed attempt.
                deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(false);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    // The PIN bytes use the platform default charset, which on Android is UTF-8.
                    // Spaces are removed so the payload is a continuous hex string.
                    String strtemp = "1a" + CPPUtils.bytesString(password.getBytes());
                    strtemp = strtemp.replaceAll(" ", "");
                    String enCodedKS = CPPUtils.encryptMessage(strtemp, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    command = CPPUtils.getStringByte(enCodedKS);
                    // Both branches perform the same write; only the admin branch logs a failure.
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetSelfDestructPin/" + strtemp)) {

                        } else {
                            return false;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetSelfDestructPin/" + strtemp))
                            ;
                        else {
                            Log.e(TAG, "command_Characteristics write Failed");
                            return false;
                        }
                    }

                    Log.i("Write Command", "COMMAND SetSelfDestructPin");

                    // Set only once the write is reported successful.
                    deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(true);
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                // Unlike the other tasks, the exception is discarded without a stack trace.
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
        }
    }

    public void setRecoveryPin(String Mac, String pin, String computeSessionKeyC, String ctr, boolean isAdminApp) {

        timeOutTimerWithCommand(Mac, "secureChangePassword", pin);
        new SetRecoveryPin().execute(Mac, pin, computeSessionKeyC, ctr, String.valueOf(isAdminApp));
    }

    public class SetRecoveryPin extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                // The 'A' prefix marks this as the recovery PIN; see SetSelfDestructPin.
                password = "A" + strings[1];

                // Reset before the write, as in SetSelfDestructPin.
                deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(false);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);


                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    String strtemp = "1a" + CPPUtils.bytesString(password.getBytes());
                    strtemp = strtemp.replaceAll(" ", "");
                    String enCodedKS = CPPUtils.encryptMessage(strtemp, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetRecoveryPin/" + strtemp)) {

                        } else {
                            return false;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "SetRecoveryPin/" + strtemp))
                            ;
                        else {
                            return false;
                        }
                    }


                    deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(true);
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
        }
    }

    /**
     * Unlike the other senders, no timeout timer is started here, and isAdminApp is passed through
     * as a string.
     */
    public void secureCreateAdminPassword(String Mac, String pin, String computeSessionKeyC, String ctr, String isAdminApp) {

        new secureCreateAdminPassword().execute(Mac, pin, computeSessionKeyC, ctr, isAdminApp);
    }

    private void sentLocalBroadCast(String action, String value) {
    }

    public boolean isDeviceBusy(String Mac) {
        return false;
    }

    public void setDeviceBusy(String Mac, boolean busy) {
    }

    public class GetAdminSecureRoleDev extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computSessionKeyC;
        String counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // Only strings[0] and strings[2] are read; the counter is the third argument.
                counter = strings[2];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                byte[] command;
                BluetoothGattCharacteristic characteristic;
                BluetoothGatt bluetoothGatt = getGattObject(Mac);

                // Encryption happens before the GATT check, so a bad counter fails here even when
                // the device has no GATT.
                String enCodedKS = CPPUtils.encryptMessage("1530", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                if (checkCharacNGatt(mGattCharacteristics, bluetoothGatt)) {
                    characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                            .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    command = CPPUtils.getStringByte(enCodedKS);
                    if (writeSuccessToCharac(characteristic, command, bluetoothGatt, "GetAdminSecureRoleDev/1530")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
            // Logged on the main thread after the device is released.
            Log.e(TAG, "onPostExecute: " + Mac + " : GetSecureRoleDev");
        }
    }


    /* End of Independent Secure commands */

 /* End of Secure commands request */

}
