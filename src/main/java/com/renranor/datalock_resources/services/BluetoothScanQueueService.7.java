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

/*
 * AsyncTask workers that send secure and settings commands to a connected
 * device and update the UI afterwards.
 */
public class BluetoothScanQueueService extends Service {
    private static String TAG = "BluetoothScanService";
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();


    /**
     * Writes one byte to the max-path-loss characteristic to turn proximity autolock on or off.
     * Args: [0] device Mac, [1] "true" to enable; any other text disables. On failure the device
     * is disconnected.
     */
    public class SetProximity extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        boolean Enabled;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // The check ignores case, so "TRUE" also enables. A missing second argument
                // throws, which is caught below and reported as false.
                Enabled = strings[1].equalsIgnoreCase("true");
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // The flag is cleared before the write and set again only after a successful
                // write. Every early return or exception therefore leaves it false.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bpGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bpGatt))
                    return false;
                BluetoothGattCharacteristic maxPathLoss_Characteristic = mGattCharacteristics.get(SampleGattAttributes.maxPathLoss_Characteristics_pos[0]).get(SampleGattAttributes.maxPathLoss_Characteristics_pos[1]);
                byte[] command = new byte[1];
                if (Enabled) {
                    command[0] = (byte) 80;
                    //   0x50 = 80

                } else {
                    command[0] = (byte) 0;

                }

                // The preference is saved only after the device accepts the write, so the stored
                // setting never gets ahead of the device.
                if (writeSuccessToCharac(maxPathLoss_Characteristic, command, bpGatt, "Set Proximity", command[0] + "")) {
                    String Key=AppConstants.removeCollons(Mac);
                    // The key combines a fixed prefix with the Mac passed through
                    // AppConstants.removeCollons, so each device keeps its own setting.
                    Preferences.setValue(getApplicationContext(),"BOOL_PROXIMITY_AUTOLOCK_"+Key,Enabled);

                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    Log.e(TAG, "MaxPathLoss_Characteristics write Failed");
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                // Any failure, including an exception in doInBackground, disconnects the device.
                // Exceptions thrown by disconnect itself are swallowed.
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Sends the encrypted 27 30 command with the password to the secure command characteristic.
     * Args: [0] Mac, [1] password, [2] session key, [3] counter.
     */
    public class SecureAdminDeleteAll extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        String password;
        String computeSessionKeyC;
        String counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // Every deviceList.get looks up the position again by Mac. CopyOnWriteArrayList
                // lets this background thread read while other threads change the list.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                password = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bpGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bpGatt))
                    return false;
                BluetoothGattCharacteristic resetPassword_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // command 27 30 followed by the password bytes as hex
                String commandString = "2730" + CPPUtils.bytesString(password.getBytes());
                // Removes any spaces so encryptMessage receives one unbroken hex string.
                commandString = commandString.replaceAll(" ", "");
                // The key and UUID come from the stored DeviceData entry. The session key argument
                // is kept in a field but is not used for encryption. A counter that is not a
                // decimal int throws NumberFormatException, which is caught and returns false.
                String encryptedCommand = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command = CPPUtils.getStringByte(encryptedCommand);
                if (writeSuccessToCharac(resetPassword_Characteristics, command, bpGatt, "SecureAdminDeleteAll/2730")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // The busy flag is released whether or not the write succeeded, so the device can take
            // the next command.
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
        }
    }

    /**
     * Sends command 29 followed by the timeout as hex bytes to the command characteristic. Args:
     * [0] Mac, [1] timeout as a decimal string.
     */
    public class SetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        int TimingValue;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                TimingValue = Integer.parseInt(strings[1]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt AutoLockTOGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, AutoLockTOGatt))
                    return false;
                BluetoothGattCharacteristic AutoLockTO_Characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] autoLockTO = new byte[1];
                // toHexString drops leading zeros and uses lower case. For example, 30 gives "1e"
                // and 300 gives "12c". A negative value gives eight hex digits of its two's
                // complement.
                byte[] length = CPPUtils.getStringByte(Integer.toHexString(TimingValue));
                autoLockTO[0] = (byte) 29;

                // The command byte must come first, followed by the value bytes.
                byte[] command = AppConstants.combineBytes(autoLockTO, length);


                if (writeSuccessToCharac(AutoLockTO_Characteristic, command, AutoLockTOGatt, "Set Inactivity Timeout", "29")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }
                //                    0x1d = 29

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {

                    int position = getGattObjectPosition(Mac);
                    // The timing is stored as a decimal string, and only after a successful write.
                    // On failure the device is disconnected and the old value is kept.
                    deviceList.get(position).setAutoLockTiming(""+TimingValue);

                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Sends command 30 with the value byte 49 to the command characteristic. Args: [0] Mac. It
     * shows no progress, and a failure only returns false, with no disconnect.
     */
    public class GetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt AutoLockTOGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, AutoLockTOGatt))
                    return false;
                BluetoothGattCharacteristic AutoLockTO_Characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] command = new byte[1];
                byte[] value = new byte[1];
                command[0] = (byte) 30;

                value[0] = (byte) 49;

                byte[] commandWithStatus = AppConstants.combineBytes(command, value);

                if (writeSuccessToCharac(AutoLockTO_Characteristic, commandWithStatus, AutoLockTOGatt, "Get Inactivity Timeout", "30")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }
                //                30 = 0x1e

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }
    }

    /**
     * Sends the single byte 0x13 to the command characteristic. Args: [0] Mac. On failure the
     * device is disconnected.
     */
    public class queryPArameter extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;
        String serialNumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] status = new byte[1];
                status[0] = (byte) 0x13;

                if (writeSuccessToCharac(command_Characteristics, status, mGatt, "Query Size", "0x13")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {

                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Sends the encrypted 17 31 command with the password bytes as hex. Args: [0] Mac, [1] session
     * key, [2] counter, [3] password.
     */
    public class secureUnlock extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String Password;
        String serialNumber;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computeSessionKeyC = strings[1];
                counter = strings[2];
                Password = strings[3];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // getBytes uses the platform default charset, so the hex string depends on that
                // encoding.
                String commandString = "1731" + CPPUtils.bytesString(Password.getBytes());
                commandString = commandString.replaceAll(" ", "");
                // This encryption runs before the flag is cleared. An exception here leaves the
                // previous flag value in place.
                String encryptedCommand = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bpGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bpGatt))
                    return false;
                BluetoothGattCharacteristic resetPassword_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command = CPPUtils.getStringByte(encryptedCommand);
                if (writeSuccessToCharac(resetPassword_Characteristics, command, bpGatt, "secureUnlock/1731")) {
                    Log.e(TAG, "doInBackground: Secure Unlock");
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "V_Exception...." + e.getMessage());
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            try {
                // The unlock progress is hidden here only on failure. On success it stays shown
                // after this task ends.
                if (!aBoolean) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));

                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Sends the encrypted command "18" with no progress shown. Args: [0] Mac, [1] session key, [2]
     * counter.
     */
    public class secureLockDevWithoutDialog extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC;
        String counter;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // This method has no try block. An unknown Mac or a counter that is not a number
            // throws out of doInBackground instead of returning false.
            Boolean status = false;
            Mac = strings[0];
            computeSessionKeyC = strings[1];
            counter = strings[2];
            mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
            BluetoothGatt mGatt = getGattObject(Mac);
            String commandString = "18";
            // As in the other secure commands, encryption uses the stored DeviceData key and UUID.
            // Only the counter argument affects the ciphertext.
            String encryptedCommand = CPPUtils.encryptMessage(commandString, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

            if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                return status;
            BluetoothGattCharacteristic address = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
            byte[] command = CPPUtils.getStringByte(encryptedCommand);

            if (writeSuccessToCharac(address, command, mGatt, "secureLockDevWithoutDialog/" + commandString)) {
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
            } else {

                Log.e(TAG, "Command(Lock)_characteristic write Failed");
                return status;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The busy flag is released on both success and failure.
            setDeviceBusy(Mac, false);
        }
    }

}
