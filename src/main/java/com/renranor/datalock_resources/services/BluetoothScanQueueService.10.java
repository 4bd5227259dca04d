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
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each inner task sends one command to the device whose MAC is params[0]. It resolves that
 * device's characteristics and GATT from deviceList and clears its busy flag when done.
 */
public class BluetoothScanQueueService extends Service {
    private static String TAG = "BluetoothScanService";

    /**
     * Copy-on-write lets background tasks index the list while other threads add or remove
     * devices, without locking. Each mutation copies the backing array.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

    // SECURE METHODS

    public class secureQuery extends AsyncTask<String, Void, Boolean> {
        /**
         * An AsyncTask instance executes only once, so these fields hold the state of a single
         * run.
         */
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber, Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread. The true/false pair brackets the write so the
            // settings screen shows the writing state until onPostExecute.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Mac is assigned first so that onPostExecute can still clear the busy flag when a
                // later step throws. Only an empty params array leaves it null.
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // The flag is cleared before any step that can fail, so every early return or
                // exception leaves it false. It is set true only after the write succeeds.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                // Both indices must be in range for the outer and inner lists. Otherwise get
                // throws and the task returns false.
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] byteArray = {0x2c};
                // The label carries the task name and the payload hex.
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "secureQuery/".concat(AppConstants.bytesToHex(byteArray))))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // This runs on every outcome, success or failure, so the device is released for the
            // next queued command.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "secureQuery");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class SecureFinish extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // The payload is 0x2a followed by the last element of AM1Chunk. If AM1Chunk is
                // empty, the index becomes -1, which throws, so the task reports false.
                byte[] byteArray = AppConstants.combineBytes(new byte[]{0x2a}, deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().size() - 1));
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "SecureFinish/".concat(AppConstants.bytesToHex(byteArray)))) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "SecureFinish");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class appendArgument extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Mac, chunkCounter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                chunkCounter = params[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt)) {
                    return false;
                }
                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // chunkCounter must parse as an int and index an existing AM1Chunk element.
                // Otherwise the exception path returns false. The chunk is written as is, with no
                // prefix byte.
                byte[] byteArray = (deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter)));
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "appendArgument/".concat(AppConstants.bytesToHex(byteArray))))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception append argument...." + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "appendArgument");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
        }
    }

    public class secureNewSerialNo extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        BluetoothGattCharacteristic charac;
        BluetoothGatt bGatt;
        String computeSessionkeyC, counter, Mac;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = params[1];
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                // Secure tasks write to the secure command characteristic. The unencrypted tasks
                // write to the command characteristic.
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);


                String command = "31";
                // Removing spaces has no effect on this literal, but it keeps the same shape as
                // commands built from caller input.
                String command2 = command.replaceAll(" ", "");
                // The counter must parse as an int, or the exception path returns false.
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), computeSessionkeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, byteArray, bGatt, "secureNewSerialNo/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The busy flag is cleared before the superclass call. There is no UI broadcast for
            // this command.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "secureNewSerialNo");
            super.onPostExecute(aBoolean);
        }
    }

    public class GetSecureRoleDev extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        BluetoothGattCharacteristic charac;
        BluetoothGatt bGatt;
        String computSessionKeyC, counter, Mac;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computSessionKeyC = params[1];
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                // The payload is encrypted before the characteristic check, so it is built even
                // when the check then fails.
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("1531", Integer.parseInt(counter), computSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(charac, byteArray, bGatt, "GetSecureRoleDev/1531")) {
                    // bGatt is non-null here, because checkCharacNGatt has already accepted it.
                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + "false  Get Role");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "GetSecureRoleDev");

        }
    }

    public class secureNewSerialNoLongResponse extends AsyncTask<String, Void, Boolean> {
        String computeSessionkeyC, counter, Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        BluetoothGattCharacteristic charac;
        BluetoothGatt bGatt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = params[1];
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                String command = "520c";
                String command2 = command.replaceAll(" ", "");

                // This encrypts with the session key stored on the device entry, not with
                // params[1]. params[1] is only kept in computeSessionkeyC.
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, byteArray, bGatt, "secureNewSerialNoLongResponse/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "secureNewSerialNoLongResponse");
        }
    }

    public class SecureGetAppData extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC, counter, value, Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);


                BluetoothGatt bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;


                // The value is appended before spaces are stripped, so it may arrive spaced. For
                // example, value "0a 0b" gives "240a0b".
                String command_main = "24" + value;
                String command2 = command_main.replaceAll(" ", "");
                // The fourth encryption argument here is the device address, whereas the serial
                // and role tasks pass getUUID().
                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));

                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "SecureGetAppData/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                // Failures return false without logging, and onPostExecute still clears the busy
                // flag.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
        }
    }

    public class SecureSetAppData extends AsyncTask<String, Void, Boolean> {
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String computeSessionKeyC, counter, value, Mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This uses its own action rather than the settings-screen action used by the
            // unencrypted tasks.
            broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;


                String command_main = "23" + value;
                String command2 = command_main.replaceAll(" ", "");

                byte[] byteArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(command2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));

                BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(characteristic, byteArray, bGatt, "SecureSetAppData/".concat(command2)))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Unlike onPreExecute, this sends no closing broadcast.
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
        }
    }
}
