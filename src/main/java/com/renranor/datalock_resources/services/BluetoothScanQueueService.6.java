package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that sends commands to a connected device over GATT, one AsyncTask per command. Each
 * task looks up its device in deviceList by MAC, clears latestCommandExecutedProperly, writes one
 * characteristic, and sets the flag only if the write succeeds.
 */
public class BluetoothScanQueueService extends Service {
    private static String TAG = "BluetoothScanService";

    /**
     * Copy-on-write so background tasks can read entries while the list is changed elsewhere,
     * without locking.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();


    /**
     * params: MAC, session key, counter, status. The session key used for encryption is read from
     * the stored DeviceData; params[1] is kept but not used for that.
     */
    public class SecureSetRemoteEnforced extends
            AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String status;
        String counter;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Mac = params[0];

                // Any exception here or later, such as a failed lookup or a non-numeric counter
                // from Integer.parseInt, makes the task return false.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac))
                        .getmGattCharacteristics();

                computeSessionKeyC = params[1];
                counter = params[2];
                status = params[3];

                // Cleared before any write, so every early return or exception leaves the flag
                // false.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                // The status is appended after the "21" prefix and spaces are removed, so "0 1"
                // becomes "2101".
                String v_status = "21" + status;
                v_status = v_status.replaceAll(" ", "");
                Log.e(TAG, "V_RM_ENFORCED.." + v_status);

                // The counter must parse as an int. The session key and UUID come from the stored
                // DeviceData for this MAC.
                byte[] Remote_mode_enforced_status = CPPUtils
                        .getStringByte(CPPUtils.encryptMessage(v_status,
                                Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                                deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                BluetoothGattCharacteristic RM = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                if (!writeSuccessToCharac(RM,
                        Remote_mode_enforced_status, gattObject, "SecureSetRemoteEnforced/" + v_status)) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // Runs on the main thread whatever the result. Mac is still null if doInBackground
            // failed before reading params[0].
            setDeviceBusy(Mac, false);
        }
    }

    /**
     * params: MAC, "true"/"false", serial number, session key, counter. Unlike the other secure
     * commands, it encrypts with the key passed in params[3] and an empty UUID.
     */
    public class SecureAssociateOnePhoneKey extends AsyncTask<String, Void, Boolean> {

        String Mac, serialNumber, computeSessionKeyc, counter;
        boolean Enable;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {


            try {
                Mac = params[0];
                // Only the exact string "true" enables. Any other value, including "TRUE", is
                // treated as false.
                Enable = params[1].equals("true");
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = params[2];
                computeSessionKeyc = params[3];
                counter = params[4];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // The serial number is appended as given after "26"; it is not converted with
                // bytesString.
                byte[] writeValue = CPPUtils.getStringByte(CPPUtils.encryptMessage("26" + serialNumber, Integer.parseInt(counter), computeSessionKeyc, ""));

                if (!writeSuccessToCharac(command_Characteristics, writeValue, gattObject,
                        "SecureAssociateOnePhoneKey")) {
                    Log.e(TAG, "command (Associate 1PhnKey)_Characteristics write Failed");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // Runs whether or not the write succeeded. Enable stays false if doInBackground failed
            // before reading params[1], and that also clears the stored key.
            if (!Enable)
                Preferences.setValue(getApplicationContext(), "STR_ONEPHONEKEY_NEW_" + AppConstants.removeCollons(Mac), "");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));


        }
    }

    /**
     * Reads the serial number with the single unencrypted byte 0x14 on the plain command
     * characteristic, not the secure one.
     */
    public class getSerialNumber extends AsyncTask<String, Void, Boolean> {

        String Mac, serialNumber;
        DeviceData dataSample;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        /**
         * The DeviceData is supplied by the caller, so this task does not look it up in deviceList
         * by MAC.
         */
        public getSerialNumber(DeviceData sample) {
            dataSample = sample;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {


            try {
                Mac = params[0];
                mGattCharacteristics = dataSample.getmGattCharacteristics();
                dataSample.setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.command_Characteristics_pos[0])
                        .get(SampleGattAttributes.command_Characteristics_pos[1]);
                // One raw byte, written without going through encryptMessage or a counter.
                byte[] command_byte_Sno = new byte[1];
                command_byte_Sno[0] = 0x14;
                if (!writeSuccessToCharac(command_Characteristics, command_byte_Sno, gattObject,
                        "getSerialNumber/" + AppConstants.bytesToHex(command_byte_Sno))) {
                    return false;
                }
                dataSample.setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            // Sends the same action as SecureAssociateOnePhoneKey with false, whatever the result.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    /**
     * params: MAC, session key, counter, password, admin flag. onPreExecute broadcasts with true,
     * and onPostExecute only clears the busy state.
     */
    public class SecureAuthenticate extends AsyncTask<String, Void, Boolean> {

        String Mac, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber,counter;
        String Password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Mac = params[0];
                computeSessionKeyC = params[1];
                counter= params[2];
                Password = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);


                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                String password;
                // The prefix carries the admin distinction: "1631" for the admin app and "1630"
                // otherwise. getBytes() uses the platform default charset (UTF-8 on Android), so a
                // non-ASCII password gives more than one byte per character.
                if (isAdminApp) {
                    password = "1631" + CPPUtils.bytesString(Password.getBytes());
                } else {
                    password = "1630" + CPPUtils.bytesString(Password.getBytes());
                }
                password = password.replaceAll(" ", "");

                String encryPass = CPPUtils.encryptMessage(password, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // Cleared only after encryption. If parsing the counter or encrypting throws, the
                // previous flag value stays in place.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic secure_command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] currentResp = CPPUtils.getStringByte(encryPass);
                Log.e(TAG, "SecureAuthenticate: " + isAdminApp + "  " + Mac);
                // Both branches make the same write. Only the prefix chosen above differs.
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureAuthenticate")) {
                        return false;
                    }
                } else {

                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureAuthenticate")) {
                        return false;
                    }

                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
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
     * Same parameters as SecureAuthenticate, but always uses the "1730" prefix. isAdminApp does
     * not change the bytes sent.
     */
    public class SecureUnlockAdmin extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber,counter;
        String Password;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Mac = params[0];
                computeSessionKeyC = params[1];
                counter= params[2];
                Password = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                // Stripping spaces leaves a single string of digits for encryptMessage.
                String password = "1730" + CPPUtils.bytesString(Password.getBytes());
                password = password.replaceAll(" ", "");

                String encryPass = CPPUtils.encryptMessage(password, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // Cleared only after encryption, so a failure there leaves the previous flag
                // value.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic secure_command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] currentResp = CPPUtils.getStringByte(encryPass);


                if (!isAdminApp) {
                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureUnlockAdmin")) {
                        return false;
                    }
                } else {

                    if (!writeSuccessToCharac(secure_command_Characteristics, currentResp, gattObject, "SecureUnlockAdmin")) {
                        return false;

                    }

                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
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
     * params: MAC, serial number, password, session key, counter. The serial number and params[3]
     * are read but not sent; the stored session key is used instead.
     */
    public class secureCreateAdminPassword extends
            AsyncTask<String, Void, Boolean> {

        String Mac, password, serialNumber, counter, computeSessionkeyC;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                Mac = params[0];

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac))
                        .getmGattCharacteristics();

                serialNumber = params[1];

                // The leading "0" is a character, so after getBytes() it becomes byte 0x30. The
                // command then starts "1a30", the same prefix SecureAdminChangePassword writes
                // literally.
                password = "0" + params[2];

                computeSessionkeyC = params[3];

                counter = params[4];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // The password is written to the secure command characteristic after the "1a"
                // prefix.
                String secureCmdString = "1a" +

                        CPPUtils.bytesString(password.getBytes());
                secureCmdString = secureCmdString.replaceAll(" ", "");

                byte[] commandSecure = CPPUtils.getStringByte(CPPUtils.encryptMessage(secureCmdString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!writeSuccessToCharac(command_Characteristics, commandSecure, gattObject,
                        "secureCreateAdminPassword")) {
                    Log.e(TAG, "command_Characteristics write Failed");
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // Clears busy and sends the create-password action with false, whatever the result.
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));

        }
    }

    /**
     * params: MAC, new password, session key, counter. Like the others, it encrypts with the
     * stored session key, not params[2].
     */
    public class SecureAdminChangePassword extends
            AsyncTask<String, Void, Boolean> {

        String Mac, password, computeSessionKeyC;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String counter;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                Mac = params[0];

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac))
                        .getmGattCharacteristics();

                password = params[1];
                computeSessionKeyC = params[2];
                counter = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt gattObject = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    return false;
                }

                /**
                 * Write it to command characteristics...
                 */

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // For password "ab", getBytes() gives 0x61 0x62, appended after "1a30". This
                // matches what secureCreateAdminPassword builds for the same password.
                String t = "1a30" + CPPUtils.bytesString(password.getBytes());
                t = t.replaceAll(" ", "");


                byte[] _byte_C_PWD_O = CPPUtils.getStringByte
                        (CPPUtils.encryptMessage(t, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                                deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!writeSuccessToCharac(command_Characteristics, _byte_C_PWD_O, gattObject,
                        "SecureAdminChangePassword")) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // Clears busy and sends the change-password action with false, pairing the true sent
            // in onPreExecute.
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
        }
    }
}
