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
 * Service that holds the known devices and runs one AsyncTask per secure command. Each task finds
 * its device by MAC and marks the latest command as not executed. It then writes one encrypted
 * command to the secure command characteristic and marks the command executed only after the write
 * succeeds. Replies are not read in these tasks.
 */
public class BluetoothScanQueueService extends Service {


    private static String TAG = "BluetoothScanService";


    /// list of bluetooth devices
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

 

   


    /**
     * creating a new password on the device:
     * the password string gets the prefix "1" (non-admin app) or "0" (admin app),
     * is hex encoded behind the command "1a", encrypted and written
     * to the secure command characteristic
     */
    public class secureCreatePassword extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, password, serialNumber, computeSessionkeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Arguments in order: MAC, serial number, password, session key, counter, admin
                // flag. A missing index throws, and the task returns false.
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = strings[1];
                // This key is only stored in the field; the encryption below takes the session key
                // and UUID from the device entry.
                computeSessionkeyC = strings[3];
                counter = strings[4];
                // Only "true" in any letter case counts as admin. Anything else, including null,
                // gives the "1" prefix.
                isAdminApp = Boolean.parseBoolean(strings[5]);
              
                if (!isAdminApp) {
                    password = "1" + strings[2];
                } else {
                    password = "0" + strings[2];
                }

                // Cleared first so that every early return or exception leaves the device marked
                // as not having executed this command. It is set back to true only at the end.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                // get the bluetooth gatt object of the device with the mac
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charac object to write
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

             
                // convert the password to a byte string behind the command header, without spaces
                String command = ("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", "");

                // encrypt the message
                String encrypted = CPPUtils.encryptMessage(command,
                        Integer.parseInt(counter),
                        deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                        deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // get the string to bytes with handmade function
                byte[] tempBytes = CPPUtils.getStringByte(encrypted);

                // non-admin app
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureCreatePassword/" + command)) {
                        return false;
                    }
                }
                // admin app
                else {
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureCreatePassword/" + command)) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                // Any exception, such as a non-numeric counter or a MAC not in the list, ends as
                // false with nothing logged.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs for both success and failure so the device is freed for the next task. Mac is
            // still null here if strings[0] was never read.
            setDeviceBusy(Mac, false);
            try {
                // Only failure is broadcast from here; on success this task sends no second
                // broadcast.
                if (!aBoolean) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



  
    /**
     * get inactivity timeout
     * writes the encrypted command "1e31" to the secure command characteristic
     */
    public class secureGetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, computesessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Arguments in order: MAC, session key, counter.
                Mac = strings[0];
                computesessionKeyC = strings[1];
                counter = strings[2];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // Unlike the other tasks, this one encrypts with the session key passed in and an
                // empty string in place of the device UUID. The message is encrypted before the
                // characteristic check, so a failed check discards it.
                String encrypted = CPPUtils.encryptMessage("1e31",
                        Integer.parseInt(counter),
                        computesessionKeyC,"");

                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] tempBytes = CPPUtils.getStringByte(encrypted);

                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureGetInActivityTimeOut/" + "1e31")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Only the busy flag is cleared; no UI broadcast is sent for this request.
            setDeviceBusy(Mac, false);
        }
    }



    /**
     * sending inactivity timeout that comes from the ui
     */
    public class secureSetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, computesessionKeyC, counter, strTiming;
        int TimingValue;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Arguments in order: MAC, timing value as a decimal string, session key, counter,
                // admin flag. The admin flag is parsed but does not change the command.
                Mac = strings[0];
                TimingValue = Integer.parseInt(strings[1]);
                computesessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // two-digit timing value: decimal up to 9, hex above
                if (TimingValue <= 9) {
                    strTiming = "0" + TimingValue;
                } else {
                    strTiming = "" + Integer.toHexString(TimingValue);
                }

                // Only values from 10 to 15 reach this check with a single digit.
                if (strTiming.length() < 2) {
                    strTiming = "0" + strTiming;
                }

                // create command string using the value of the timing
                String strCommand = "1d" + strTiming;

                String encrypted = CPPUtils.encryptMessage(strCommand,
                        Integer.parseInt(counter),
                        deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                        deviceList.get(getGattObjectPosition(Mac)).getUUID());
                // now write this value to the device

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                
                byte[] tempBytes = CPPUtils.getStringByte(encrypted);
                // send the bytes now
                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureSetInActivityTimeOut/" + strCommand)) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The busy flag is cleared and the autolock screen is told writing has ended, whatever
            // the result.
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            try {
                // The device entry is updated only after a successful write, so a failed write
                // keeps the old timing.
                if (aBoolean) {
                    // position of the device in the device list
                    int tempPos = getGattObjectPosition(Mac);

                    // Zero turns inactivity locking off, so the auto-locked state is cleared as
                    // well.
                    if (TimingValue == 0) {
                        deviceList.get(tempPos).setInActivityAutoLocked(false);
                    }
                    // Stored as the decimal value from the ui, not the hex digits sent to the
                    // device.
                    deviceList.get(tempPos).setAutoLockTiming("" + TimingValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class secureSetProximity extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean Enabled;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Arguments in order: MAC, enabled flag, session key, counter. Only "true" in any
                // letter case enables; the key used for encryption comes from the device entry.
                Mac = strings[0];
                Enabled = strings[1].equalsIgnoreCase("true");
                computeSessionKeyC = strings[2];
                counter = strings[3];


                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] tempBytes;
                if (Enabled) {
                    // 1. Turn On
                    String enCmdProximity = CPPUtils.encryptMessage("2e0060",
                            Integer.parseInt(counter),
                            deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                            deviceList.get(getGattObjectPosition(Mac)).getUUID());

                    tempBytes = CPPUtils.getStringByte(enCmdProximity);
                    // send the bytes now
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureSetProximity/" + "2e0060")) {
                        return false;
                    }

                } else {
                    // 2. Turn Off
                    String disCmdProximity = CPPUtils.encryptMessage("2e0000",
                            Integer.parseInt(counter),
                            deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                            deviceList.get(getGattObjectPosition(Mac)).getUUID());

                    tempBytes = CPPUtils.getStringByte(disCmdProximity);
                    // send the bytes now
                    if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "secureSetProximity/" + "2e0000")) {
                        return false;
                    }
                }

                // The setting is saved per device, keyed by the MAC after removeCollons. It is
                // saved only after the write succeeded, so a failed write leaves the previous
                // saved choice.
                Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac), Enabled);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));


        }
    }

    /**
     * Writes the encrypted command "33" to the secure command characteristic; any reply is not
     * handled in this task.
     */
    public class GetNickName extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, computSessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Arguments in order: MAC, a value that is never read, counter. The key and UUID
                // come from the device entry.
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = strings[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // encrypt the get nickname command
                String getpPassword = CPPUtils.encryptMessage("33",
                        Integer.parseInt(counter),
                        deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                        deviceList.get(getGattObjectPosition(Mac)).getUUID());


                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] tempBytes = CPPUtils.getStringByte(getpPassword);
                // send the bytes now
                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "GetNickName/" + "33")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            // Logged at error level on every completion, whatever the result.
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "Get Nick Name");


        }
    }
    /**
     * Writes the encrypted command "19", with the same argument layout and flow as GetNickName.
     */
    public class GetLastAuth extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac,computSessionKeyC,counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = strings[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                // get the gatt object of this device
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                // encrypt the get last auth command
                String getpPassword = CPPUtils.encryptMessage("19",
                                                                    Integer.parseInt(counter),
                                                                    deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(),
                                                                    deviceList.get(getGattObjectPosition(Mac)).getUUID());


                // check the charac
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    // Only this task logs a failed characteristic check.
                    Log.e(TAG, "doInBackground: checkCharacNGatt");
                    return false;
                }

                // get the charasteristics
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

              
                byte[] tempBytes = CPPUtils.getStringByte(getpPassword);
                // send the bytes now
                if (!writeSuccessToCharac(characteristic, tempBytes, mBluetoothGatt, "GetLastAuth/" + "19")) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: "+Mac+" : "+"GetLastAuth" );


        }
    }


   

}
