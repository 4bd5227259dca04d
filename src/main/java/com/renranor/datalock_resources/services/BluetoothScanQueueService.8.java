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

public class BluetoothScanQueueService extends Service {
   
    private static String TAG = "BluetoothScanService";

    /**
     * Copy-on-write list, so background tasks can read entries while other threads add or remove
     * devices without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();


    /**
     * Sends command "18" to the device at params[0]. Params are MAC, session key, and a decimal
     * counter. The key in params[1] is stored but not used: encryption uses the key kept on the
     * device entry.
     */
    public class secureLockDev extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN",true, getString(R.string.Locking_Device));

        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        /**
         * No try here, so a bad MAC or a non-numeric counter throws out of the background step
         * instead of returning false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            Mac = params[0];
            computeSessionKeyC = params[1];
            counter = params[2];
            mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

            // Cleared before any write, so it is true afterwards only when this command's write
            // succeeded.
            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
            BluetoothGatt mBluetoothGatt = getGattObject(Mac);
            String StringToSend = CPPUtils.encryptMessage("18", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

            // If the characteristics or GATT are not ready, nothing is written and the task
            // returns false.
            if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                // The secure command characteristic is found by a fixed pair of positions: the
                // outer list first, then the inner list.
                BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] valu = CPPUtils.getStringByte(StringToSend);

                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureLockDev/18")) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                    Success = true;
                }else{
                    Success = false;
                }
            }
            return Success;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread once the task finishes, if it was not cancelled. It frees
            // the device for the next queued command.
            setDeviceBusy(Mac,false);

        }
    }


    /**
     * Sends "1f01" to enable or "1f00" to disable. Params are MAC, enable flag, session key,
     * counter, and admin flag. Here the session key from params[2] is used for encryption.
     */
    public class secureSetReadOnly extends AsyncTask<String, Void, Boolean> {

        String Mac, computeSessionKeyC, Counter,serialNumber;
        boolean Enable;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // Only the exact string "true" enables. parseBoolean on params[4] ignores case, so
                // "TRUE" sets isAdminApp but not Enable.
                Enable = params[1].equals("true");
                computeSessionKeyC = params[2];
                Counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                String StringToSend = "";
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                    if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                        if (Enable) {
                            StringToSend = CPPUtils.encryptMessage("1f01", Integer.parseInt(Counter), computeSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID());
                            BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                            byte[] valu = CPPUtils.getStringByte(StringToSend);
                            // Both branches issue the same write, so isAdminApp does not change
                            // the result.
                            if (!isAdminApp) {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f01")) {
                                    Success = true;
                                }
                            } else {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f01")) {
                                    Success = true;
                                }

                            }

                        } else {
                            StringToSend = CPPUtils.encryptMessage("1f00", Integer.parseInt(Counter), computeSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID());
                            BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                            byte[] valu = CPPUtils.getStringByte(StringToSend);
                            if (!isAdminApp) {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f00")) {
                                    Success = true;
                                }
                            } else {
                                if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureSetReadOnly/1f00")) {
                                    Success = true;
                                } else {
                                    Success = false;
                                }

                            }

                        }
                        if (Success) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        // Returning here skips the final return. That one is reached only when the
                        // GATT check fails or an exception occurs.
                        return Success;
                    }

            } catch (Exception e) {
                // On an exception the flag stays false and the Success value reached so far is
                // returned.
                Log.e(TAG, "V_Exception REad Only.." + e.getMessage());
                e.printStackTrace();
            }

            return Success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            try{
                // Only failure is broadcast from here, with progress false.
                if (!result) { //if function returns false
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Sends "1b" followed by bytesString of the name's bytes. Params are MAC, name, session key,
     * counter, and admin flag. String.getBytes uses the platform default charset (UTF-8 on
     * Android), so non-ASCII names produce more bytes than characters.
     */
    public class SecureChangeName extends AsyncTask<String, Void, Boolean> {
        String Mac, Name, computeSessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN",true, getString(R.string.changing_name));

        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                Name = params[1];
                computeSessionKeyC = params[2];
                counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String StringToSend = "";
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    // Same payload as the next line, kept for the write's log tag. Spaces are
                    // stripped so the command is one unbroken string.
                    String huh = ("1b" + CPPUtils.bytesString(Name.getBytes())).replaceAll(" ", "");
                    StringToSend = CPPUtils.encryptMessage(("1b" + CPPUtils.bytesString(Name.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                    byte[] valu = CPPUtils.getStringByte(StringToSend);

                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "SecureChangeName/" + huh)) {
                            Success = true;
                        }
                    } else {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "SecureChangeName/" + huh)) {
                            Success = true;
                        } else {
                            Success = false;
                        }

                    }
                }
                if (Success) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return Success;
            } catch (Exception e) {
                // Any exception, such as an unknown MAC or a non-numeric counter, reports failure
                // without changing the device's flag.
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            try{
                if (!result) { //if function returns false
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


    /**
     * Sends "1a" followed by bytesString of "1" plus the password. Params are MAC, password,
     * session key, counter, and admin flag.
     */
    public class secureChangePassword extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter, password;
        boolean isAdminApp;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN",true, getString(R.string.changing_password));

        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[2];
                counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                // The password is prefixed with "1": "1234" becomes "11234" before encoding.
                password = "1" + params[1];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String StringToSend = "";
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                    StringToSend = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    byte[] valu = CPPUtils.getStringByte(StringToSend);
                    // Both branches issue the same write, so isAdminApp does not change the
                    // result.
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureChangePassword/" + ("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""))) {
                            Success = true;
                        }
                    } else {
                        if (writeSuccessToCharac(BluetoothGattChar, valu, mBluetoothGatt, "secureChangePassword/" + ("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""))) {
                            Success = true;
                        } else {
                            Success = false;
                        }

                    }
                }
                if (Success) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return Success;
            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            try{
                if (!result) { //if function returns false
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                }
            }catch (Exception e){}

        }
    }


    /**
     * Sends "28" followed by bytesString of the serial number. Params are MAC, serial number,
     * password, session key, and counter. Start and end are broadcast to both the unlock-password
     * and confirm-OTP screens.
     */
    public class SecureResetDev extends AsyncTask<String, Void, Boolean> {
        String serialNumber;
        String Password, computeSessionKeyC, counter, Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",true, getString(R.string.Resetting_Device));
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN",true, getString(R.string.Resetting_Device));

        }


        @Override
        protected Boolean doInBackground(String... params) {
            Boolean Success = false;
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = params[1];
                // Password is assembled with the "1" prefix but is not part of the "28" command.
                Password = "1" + params[2];
                computeSessionKeyC = params[3];
                counter = params[4];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    String StringToSend = CPPUtils.encryptMessage(("28" + CPPUtils.bytesString(serialNumber.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    BluetoothGattCharacteristic BluetoothGattChar = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] value = CPPUtils.getStringByte(StringToSend);
                    // The log tag strips spaces only from the bytesString part; the payload on
                    // line 338 strips the whole string. Both end up the same because "28" has no
                    // spaces.
                    if (writeSuccessToCharac(BluetoothGattChar, value, mBluetoothGatt, "SecureResetDev/" + ("28" + CPPUtils.bytesString(serialNumber.getBytes()).replaceAll(" ", "")))) {
                        Success = true;
                    }
                }
                if (Success) {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return Success;
            } catch (Exception e) {
                Log.e("Disconnecting", "V_Exception.." + e.getMessage());
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac,false);
            // Unlike the other tasks, progress is cleared on both screens whether or not the reset
            // succeeded.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",false, getString(R.string.Resetting_Device));
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN",false, getString(R.string.Resetting_Device));
            try{
                if (result) {
                    // After a successful reset, the local auto-lock timing goes back to "00". If
                    // the device is no longer in the list, the exception is swallowed.
                    deviceList.get(getGattObjectPosition(Mac)).setAutoLockTiming("00");
                }
            }catch (Exception e){}



        }

    }

}
