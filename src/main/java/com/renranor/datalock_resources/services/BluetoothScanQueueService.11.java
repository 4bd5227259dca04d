package com.renranor.datalock_resources.services;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScanQueueService extends Service {
    private static String TAG = "BluetoothScanService";
    /**
     * The tasks use this reference in secureAppendArgument to read string resources.
     */
    public Context context = this;
    /**
     * The tasks read these lists from AsyncTask worker threads. CopyOnWriteArrayList lets them be
     * read while other threads change them, without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<DeviceData>();
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<DeviceData>();

    /**
     * Takes params[0] as the device MAC and params[1] as a decimal counter. The result is true
     * only when the command write succeeds.
     */
    public class readResponse extends AsyncTask<String, Void, Boolean> {
        String Mac;
        int counter;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // It is paired with the false broadcast in onPostExecute, so the writing indicator is
            // shown for exactly the span of the background write.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                counter = Integer.parseInt(params[1]);
                if (deviceList.size() > 0) {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                }
                // The flag is cleared before anything is written, so every early return or caught
                // exception below leaves it false. Only a completed write sets it back to true.
                // The size check above guards line 47 only: on an empty deviceList this get
                // throws, and the catch turns that into a false result.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                // command: opcode followed by the response counter
                byte[] opcode = new byte[1];
                byte[] Counter = new byte[1];
                opcode[0] = 0x12;
                // Only the low 8 bits of the counter are sent, so 300 goes out as 0x2C (300 - 256
                // = 44). A non-numeric params[1] makes parseInt throw earlier, and the task
                // returns false.
                Counter[0] = (byte) counter;
                byte[] value = AppConstants.combineBytes(opcode, Counter);
                if (writeSuccessToCharac(mCommandcharacteristic, value, mGatt, "readResponse" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }

                if (deviceList.size() > 0) {
                    // Reached only after a successful write. This is the single point where the
                    // command is recorded as properly executed.
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // This runs on the main thread whatever the result, so the device is released after
            // failures too. If params was empty, Mac is still null here.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "readResponse");

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    false, getString(R.string.writing));
        }
    }

    public class secureStart extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] opcode = new byte[1];
                byte[] Counter = new byte[1];
                byte[] lockType = new byte[1];
                opcode[0] = (byte) 0x29;
                // Unlike readResponse, the counter byte is fixed here and not taken from params,
                // so every call sends the same three bytes: 29 2A 06.
                Counter[0] = (byte) 0x2A;
                lockType[0] = (byte) 0x06;
                byte[] value = AppConstants.combineBytes(AppConstants.combineBytes(opcode, Counter), lockType);
                if (writeSuccessToCharac(mCommandcharacteristic, value, mGatt, "secureStart" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : " + "secureStart");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    false, getString(R.string.writing));
        }
    }

    /**
     * Takes params[0] as the MAC and params[1] as a decimal index into the device's chunk list. It
     * sends one chunk per run.
     */
    public class secureAppendArgument extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String chunkCounter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                chunkCounter = params[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false)
                {
                    return false;
                }
                // A non-numeric or out-of-range chunkCounter throws here. That is caught, and the
                // task returns false without writing.
                byte[] value = (byte[]) deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter));
                int counter_idx = deviceList.get(getGattObjectPosition(Mac)).getEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                // The spaces are stripped from the string form of the chunk before it is passed to
                // encryptMessage.
                String message = CPPUtils.bytesString(value).replaceAll(" ","");
                // the chunk is encrypted with the session key before it is written
                byte[] encryptedData = CPPUtils.getStringByte(CPPUtils.encryptMessage(message, counter_idx, deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                BluetoothGattCharacteristic mCommandcharacteristic;
                // Encrypted chunks go to the secure command characteristic, not the plain command
                // characteristic used by the other tasks.
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (writeSuccessToCharac(mCommandcharacteristic, encryptedData, mGatt, "appendArgument" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception ex) {
                // This is the only task that logs the exception message before returning false.
                Log.e(TAG, "Exception append argument...." + ex.getMessage());
                ex.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : " + "appendArgument");
        }
    }

    /**
     * Unlike the other tasks, this one shows no writing indicator on start but still sends the
     * false broadcast when it finishes.
     */
    public class getDeviceID extends AsyncTask<String, Void, Boolean> {
        DeviceData data;
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        public getDeviceID(DeviceData data1) {
            this.data = data1;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                // a device not yet in deviceList is looked up in the candidate list
                try
                {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                }
                catch (Exception e)
                {
                    // If the MAC is in neither list, this throws too. The outer catch then returns
                    // false.
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);

                }
                BluetoothGatt mGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                byte[] opcode = new byte[1];
                opcode[0] = 0x14;
                if (writeSuccessToCharac(mCommandcharacteristic, opcode, mGatt, "getDeviceID" + "/" + AppConstants.bytesToHex(opcode)) == false) {
                    return false;
                }
                // The device is looked up again in deviceList first, so the flag is set on
                // whichever list holds the MAC at this point.
                try
                {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                catch (Exception e)
                {
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                // The exception is swallowed without a stack trace, and the caller sees only
                // false.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : " + "getDeviceID");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",
                    false, getString(R.string.writing));
        }
    }


    public class GetPackageDescription extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                try
                {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                }
                catch (Exception e)
                {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);

                }
                BluetoothGatt mGatt = getGattObject(Mac);
                byte[] opcode = new byte[1];
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                opcode[0] = (byte) 0x32;
                // The log shows the opcode in decimal, not hex: 0x32 is logged as "50".
                if (writeSuccessToCharac(mCommandcharacteristic, opcode, mGatt,  "GetPackageDescription" + "/" + String.valueOf((int) opcode[0])) == false) {
                    return false;
                }
                try
                {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                catch (Exception e)
                {
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // These tasks only release the busy state and send no UI broadcast.
            setDeviceBusy(Mac, false);
        }
    }

    public class GetFirmwareVersion extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                try
                {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                }
                catch (Exception e)
                {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);

                }
                BluetoothGatt mGatt = getGattObject(Mac);
                // A two-byte command, 54 02, is written with no counter byte.
                byte[] value = new byte[2];
                if (checkCharacNGatt(mGattCharacteristics, mGatt) == false) {
                    return false;
                }
                BluetoothGattCharacteristic mCommandcharacteristic;
                mCommandcharacteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                value[0] = 0x54;
                // Both bytes are fixed, so repeated calls send an identical command.
                value[1] = 0x02;
                if (writeSuccessToCharac(mCommandcharacteristic, value, mGatt, "GetFirmwareVersion" + "/" + AppConstants.bytesToHex(value)) == false) {
                    return false;
                }
                try
                {
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                }
                catch (Exception e)
                {
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                }
                return true;
            } catch (Exception ex) {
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
     * The binder hands back the service instance itself, so a client bound in the same process can
     * call its methods directly.
     */
    public class BluetoothQueueServiceLocalBinder extends Binder {
        public BluetoothScanQueueService getService() {
            return BluetoothScanQueueService.this;
        }
    }
}
