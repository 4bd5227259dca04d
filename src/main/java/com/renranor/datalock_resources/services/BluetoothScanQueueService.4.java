package com.renranor.datalock_resources.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each command method here follows one pattern: wait while the address is marked busy, then mark
 * it busy, arm a timeout, and start the task. This keeps one command per device address in flight
 * at a time.
 */
public class BluetoothScanQueueService extends Service {
    private static String TAG = "BluetoothScanService";

    /**
     * Copy-on-write, so other threads can iterate the list while entries change. Entries are
     * reached by the index that getGattObjectPosition returns for an address.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException. Cancel
     * finishes that activity.
     */
    private void ShowAlertResetSerialEntry(String reason, Context context, String Mac, String computeSessionKeyC, String s3, boolean gattServerData) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final Activity act = (Activity) context;

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.alert_with_edittext, null);
        final EditText et_serial = (EditText) textEntryView.findViewById(R.id.et_general);
        et_serial.setHint(getString(R.string.Enter_serialNumber));
        // The entry limit comes from the DeviceSerialNumberLimit integer resource, not from code.
        et_serial.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});
        et_serial.setTypeface(Typeface.DEFAULT);
        et_serial.setTransformationMethod(new PasswordTransformationMethod());
        alert.setView(textEntryView);

        alert.setMessage(R.string.unPlug_Alert).setCancelable(false).setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The dialog is already dismissed here, so an empty entry only shows the toast. No
                // reset is sent and the dialog does not reopen.
                if (TextUtils.isEmpty(et_serial.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Please enter valid Device Id", Toast.LENGTH_LONG).show();
                } else {
                    int resetCounter;
                    int index = getGattObjectPosition(Mac);
                    // The counter is incremented and then stored before the reset goes out, so the
                    // device and the stored counter see the same new value.
                    resetCounter = deviceList.get(index).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                    deviceList.get(index).setEncryptionCounter(resetCounter, context, context.getResources().getString(R.string.app_name_bt));
                    // The typed serial goes in the nickName position and the session key in the
                    // password position of secureResetDevice.
                    BluetoothScanQueueService.this.secureResetDevice(Mac, et_serial.getText().toString(), computeSessionKeyC, resetCounter, gattServerData);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                act.finish();
            }
        });
        AlertDialog alertDialog = alert.create();
        // Opens the soft keyboard with the dialog so the serial can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * The interruption is only printed. Thread.sleep clears the interrupted status when it throws,
     * so callers cannot see it afterwards.
     */
    public void aSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two bytes: byte 0 holds the setting flags and byte 1 is 0x01 for At4SD, else 0x00.
     * For example, step-away and read-only with At4SD give {0x11, 0x01}. Bits 0x20 to 0x80 are
     * never set here.
     */
    public byte[] generateSetAppDataCommandValue(String macAddress, boolean At4SD) {
        SettingsDataManager manager = SettingsDataManager.getInstance(getApplicationContext(), macAddress);
        int appData = 0;
        if (manager.getStepAwayAutoLock()) {
            appData = appData | 0x01;
        }
        if (manager.getRememberPassword()) {
            appData = appData | 0x02;
        }
        if (manager.getTouchIDProhibited()) {
            appData = appData | 0x04;
        }
        if (manager.isInActivityTimeoutTurnedOn()) {
            appData = appData | 0x08;
        }
        if (manager.getReadOnly()) {
            appData = appData | 0x10;
        }

        int appData1;
        if (At4SD) {
            appData1 = 0x01;
        } else {
            appData1 = 0x00;
        }
        byte[] appDataArray = {(byte) appData, (byte) appData1};
        AppLog.e(TAG, "generateSetAppDataCommandValue : " + appData1 + "  " + AppConstants.bytesToHex(appDataArray));
        return appDataArray;
    }

    /**
     * Reads bits 0x01 to 0x80 of byte 0 and bit 0x01 of byte 1, so the response needs at least two
     * bytes. Every flag is written on each call, so earlier values are always overwritten. For
     * example, 0xA1 sets step-away prohibited, remote wipe and 2FA to true and all the others to
     * false.
     */
    public void generateAppData(byte[] response, String deviceAdress) {
        SettingsDataManager manager = SettingsDataManager.getInstance(getApplicationContext(), deviceAdress);

        // Bits 0x01 to 0x10 sit at the same positions that generateSetAppDataCommandValue writes,
        // but here they are stored through the Prohibited and status setters.
        if (((response[0] & 0x01) == 1)) {
            Log.i("App Data : ", "StepAway : true");
            manager.setStepAwayAutoLockProhibited(true);
        } else {
            Log.i("App Data : ", "StepAway : false");
            manager.setStepAwayAutoLockProhibited(false);
        }

        if (((response[0] & 0x02) == 2)) {
            Log.i("App Data : ", "Remember Password Prohibited : true");
            manager.setRememberPasswordProhibited(true);
        } else {
            Log.i("App Data : ", "Remember Password Prohibited : false");
            manager.setRememberPasswordProhibited(false);
        }

        if (((response[0] & 0x04) == 4)) {
            Log.i("App Data : ", "TouchID Prohibited : true");
            manager.setTouchIDProhibited(true);
        } else {
            Log.i("App Data : ", "TouchID Prohibited : false");
            manager.setTouchIDProhibited(false);
        }

        if (((response[0] & 0x08) == 8)) {
            Log.i("App Data : ", "InActivity Prohibited : true");
            manager.setInactivityAutolockProhibited(true);
        } else {
            Log.i("App Data : ", "InActivity Prohibited : false");
            manager.setInactivityAutolockProhibited(false);
        }

        if (((response[0] & 0x10) == 16)) {
            Log.i("App Data : ", "ReadOnly Prohibited : true");
            manager.setReadOnlyProhibited(true);
        } else {
            Log.i("App Data : ", "ReadOnly Prohibited : false");
            manager.setReadOnlyProhibited(false);
        }

        if (((response[0] & 0x20) == 32)) {
            Log.i("App Data : ", "RemoteWipe Status : true");
            manager.setRemoteWipeStatus(true);
        } else {
            Log.i("App Data : ", "RemoteWipe Status : false");
            manager.setRemoteWipeStatus(false);
        }

        if (((response[0] & 0x40) == 64)) {
            Log.i("App Data : ", "PasswordRecovery Status : true");
            manager.setPasswordRecoveryStatus(true);
        } else {
            Log.i("App Data : ", "PasswordRecovery Status : false");
            manager.setPasswordRecoveryStatus(false);
        }

        // A negative byte is sign-extended to an int, but masking with 0x80 still yields exactly
        // 128 when the top bit is set.
        if (((response[0] & 0x80) == 128)) {
            Log.i("App Data : ", "2FA Status : true");
            manager.set2FAEnable(true);
        } else {
            Log.i("App Data : ", "2FA Status : false");
            manager.set2FAEnable(false);
        }

        if (((response[1] & 0x01) == 1)) {
            Log.i("App Data : ", "Create Password Dialog : true");
            manager.setCreatePasswordAllowed(true);
        } else {
            Log.i("App Data : ", "Create Password Dialog : false");
            manager.setCreatePasswordAllowed(false);
        }
    }

    public void getPackageDescription(String deviceAddress) {
        AppLog.e(TAG, "Encryption Start: " + deviceAddress);

        // The loop spins until another thread clears the busy flag, so that clearing has to happen
        // off the calling thread or the loop never ends. After the loop the method calls itself
        // again to re-check, because another caller may have claimed the flag in between.
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            getPackageDescription(deviceAddress);
        } else {
            // The flag is set before the timer and the task start, so a concurrent caller already
            // sees the device as busy.
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getPackageDescription");
            new GetPackageDescription().execute(deviceAddress);
        }
    }

    public void getFirmwareVersion(String deviceAddress) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            getFirmwareVersion(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getFirmwareVersion");

            new GetFirmwareVersion().execute(deviceAddress);
        }
    }

    public void getDeviceID(String deviceAddress, DeviceData device) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            getDeviceID(deviceAddress, device);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getDeviceID");
            new getDeviceID(device).execute(deviceAddress);
        }
    }

    public void secureStart(String deviceAddress) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureStart(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "secureStart");
            new secureStart().execute(deviceAddress);
        }
    }

    public void readResponse(String deviceAddress, int encryptionCounterValue) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            readResponse(deviceAddress, encryptionCounterValue);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "readResponse");

            // Task arguments are strings, so the counter is passed as its decimal text.
            new readResponse().execute(deviceAddress, "" + encryptionCounterValue);
        }
    }

    public void appendArgument(String deviceAddress, byte[] argA, int encCounterValue) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            appendArgument(deviceAddress, argA, encCounterValue);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "appendArgument");
            new appendArgument().execute(deviceAddress, "" + encCounterValue);
        }

    }

    public void SecureFinish(String deviceAddress, byte[] data) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            SecureFinish(deviceAddress, data);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "SecureFinish");
            new SecureFinish().execute(deviceAddress);
        }
    }

    public void secureQuery(String deviceAddress) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            secureQuery(deviceAddress);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureQuery");
            new secureQuery().execute(deviceAddress);
        }
    }

    public void GetSecureRoleDev(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            GetSecureRoleDev(deviceAddress, nickName, sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "GetSecureRoleDev");
            new GetSecureRoleDev().execute(deviceAddress, nickName, sessionKey);
        }
    }

    public void GetLastAuth(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            GetLastAuth(deviceAddress, nickName, sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "GetLastAuth");
            new GetLastAuth().execute(deviceAddress, nickName, sessionKey);
        }
    }

    public void GetNickName(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            GetNickName(deviceAddress, nickName, sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerWithCommand(deviceAddress, "GetNickName", "");
            new GetNickName().execute(deviceAddress, nickName, sessionKey);
        }
    }

    public void GetAdminSecureRoleDev(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            GetAdminSecureRoleDev(deviceAddress, nickName, sessionKey);
        } else {
            // Here the timer is armed before the busy flag is set, the reverse of most other
            // commands.
            timeOutTimerEncryption(deviceAddress, "GetAdminSecureRoleDev");
            setDeviceBusy(deviceAddress, true);
            new GetAdminSecureRoleDev().execute(deviceAddress, nickName, sessionKey);
        }
    }

    public void secureNewSerialNo(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureNewSerialNo(deviceAddress, nickName, sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureNewSerialNo");
            new secureNewSerialNo().execute(deviceAddress, nickName, sessionKey);
        }
    }

    public void secureNewSerialNoLongResponse(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }

            secureNewSerialNoLongResponse(deviceAddress, nickName, sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureNewSerialNoLongResponse");
            new secureNewSerialNoLongResponse().execute(deviceAddress, nickName, sessionKey);
        }
    }

    public void secureGetAppDataCommand(String deviceAddress, String nickName, String sessionKey, boolean isAdmin) {
        // The role byte is 0x30 for admin and 0x31 otherwise. It is computed before the busy check
        // and passed to the task hex-encoded.
        byte[] deviceType = new byte[1];
        if (isAdmin) {
            deviceType[0] = 0x30;
        } else {
            deviceType[0] = 0x31;
        }
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureGetAppDataCommand(deviceAddress, nickName, sessionKey, isAdmin);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerEncryption(deviceAddress, "secureGetAppDataCommand");
            new SecureGetAppData().execute(deviceAddress, nickName, sessionKey, AppConstants.bytesToHex(deviceType));
        }
    }

    public void secureSetAppDataCommand(String deviceAddress, byte[] appData, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureSetAppDataCommand(deviceAddress, appData, nickName, sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            // The timeout is given the hex app data as its command detail.
            timeOutTimerWithCommand(deviceAddress, "SecureSetAppData", AppConstants.bytesToHex(appData));
            new SecureSetAppData().execute(deviceAddress, nickName, sessionKey, AppConstants.bytesToHex(appData));
        }
    }

    public void secureChangePassword(String deviceAddress, String nickName, String sessionKey, String newPwd, boolean isDual) {
        if (isDeviceBusy(deviceAddress)) {
            // There is no wait loop here. Each re-check is a new recursive call, so the stack
            // grows for as long as the flag stays set.
            secureChangePassword(deviceAddress, nickName, sessionKey, newPwd, isDual);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureChangePassword", nickName);
            setDeviceBusy(deviceAddress, true);
            new secureChangePassword().execute(deviceAddress, nickName, sessionKey, newPwd, String.valueOf(isDual));
        }
    }

    public void secureChangeName(String deviceAddress, String nickName, String sessionKey, String newNick, boolean isDual) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureChangeName(deviceAddress, nickName, sessionKey, newNick, isDual);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimerWithCommand(deviceAddress, "secureChangeName", nickName);
            // The length check and the split both use nickName, not newNick.
            if (nickName.length() < 16) {
                new SecureChangeName().execute(deviceAddress, nickName, sessionKey, newNick, String.valueOf(isDual));
            } else {
                // Long names are sent in two chunks through append-argument
                deviceList.get(getGattObjectPosition(deviceAddress)).setChunkCounter(0);
                ArrayList<byte[]> argA = new ArrayList();
                // Byte 0 is the 0x11 marker, which leaves room for 7 name bytes. With a
                // 16-character name, the first 7 characters fill bytes 1 to 7 and the last 9 form
                // the second chunk.
                byte[] chunk = new byte[8];
                chunk[0] = 0x11;
                String data = nickName.substring(0, nickName.length() - 9);
                for (int i = 1; i <= data.length(); i++) {
                    chunk[i] = data.getBytes()[i - 1];
                }
                argA.add(chunk);
                argA.add(nickName.substring(nickName.length() - 9).getBytes());
                deviceList.get(getGattObjectPosition(deviceAddress)).setAM1Chunk(argA);
                deviceList.get(getGattObjectPosition(deviceAddress)).setNameSetUsingAppendArgument(true);
                // Chunk 0 is sent first. The counter is then set to 1, the index of the chunk that
                // follows.
                new secureAppendArgument().execute(deviceAddress, "" + 0);
                deviceList.get(getGattObjectPosition(deviceAddress)).setChunkCounter(1);
            }
        }
    }

    /**
     * This method never checks or sets the busy flag. The admin flag only changes the command name
     * given to the timer, and the new password is passed to the timer as its detail.
     */
    public void secureCreatePassword(String deviceAddress, String nickName, String newPwd, String sessionKey, String gattConnStatus, boolean isAdmin) {
        if (isAdmin) {
            timeOutTimerWithCommand(deviceAddress, "secureCreatePasswordAdmin", newPwd);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureCreatePassword", newPwd);
        }
        new secureCreatePassword().execute(deviceAddress, nickName, newPwd, sessionKey, gattConnStatus, String.valueOf(isAdmin));
    }

    public void secureGetInActivityTimeOut(String deviceAddress, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            // "" + sessionKey turns a null key into the text "null" before it reaches the task.
            secureGetInActivityTimeOut(deviceAddress, nickName, "" + sessionKey);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "secureGetInActivityTimeOut");
            new secureGetInActivityTimeOut().execute(deviceAddress, nickName, "" + sessionKey);
        }
    }

    public void secureLockDev(String deviceAddress, String nickName, String computeSessionKeyC) {
        if (isDeviceBusy(deviceAddress)) {
            secureLockDev(deviceAddress, nickName, computeSessionKeyC);
        } else {
            // The timer gets a null command detail.
            timeOutTimerWithCommand(deviceAddress, "secureLockDev", null);
            setDeviceBusy(deviceAddress, true);
            new secureLockDev().execute(deviceAddress, nickName, computeSessionKeyC);
        }
    }

    public void secureLockDevWithoutDialog(String deviceAddress, String nickName, String computeSessionKeyC) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            secureLockDevWithoutDialog(deviceAddress, nickName, computeSessionKeyC);
        } else {
            setDeviceBusy(deviceAddress, true);
            // No timeout is armed here, so only the task itself can clear the busy flag.
            new secureLockDevWithoutDialog().execute(deviceAddress, nickName, computeSessionKeyC);
        }
    }

    public void secureResetDevice(String deviceAddress, String nickName, String password, int encryptionValue, boolean isAdmin) {
        if (isDeviceBusy(deviceAddress)) {
            secureResetDevice(deviceAddress, nickName, password, encryptionValue, isAdmin);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureResetDevice", nickName);
            setDeviceBusy(deviceAddress, true);
            // An admin reset sends an empty string in the stored-password position. Otherwise the
            // address must be in deviceList to read its password.
            new SecureResetDev().execute(deviceAddress, nickName, isAdmin ? "" : deviceList.get(getGattObjectPosition(deviceAddress)).getPassword(), password, "" + encryptionValue);
        }
    }

    /**
     * Without a serial the confirmation dialog is shown; with one, the serial-entry dialog is
     * shown. Both receive deviceName in their first position and reason in their fifth.
     */
    public void secureResetDevPlus(String address, String deviceName, final Context context, final String computeSessionKeyC, final String reason, boolean isAdmin, boolean hasSerial) {
        if (!hasSerial) {
            ShowAlertResetConfirmation(deviceName, context, address, computeSessionKeyC, reason, isAdmin);
        } else {
            ShowAlertResetSerialEntry(deviceName, context, address, computeSessionKeyC, reason, isAdmin);
        }
    }

    public void secureSetInActivityTimeOut(String deviceAddress, int timeValue, String nickName, String sessionKey, boolean val) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware

            }
            secureSetInActivityTimeOut(deviceAddress, timeValue, nickName, sessionKey, val);
        } else {
            setDeviceBusy(deviceAddress, true);
            // No timeout is armed. The time value and the flag are passed as text.
            new secureSetInActivityTimeOut().execute(deviceAddress, "" + timeValue, nickName, sessionKey, String.valueOf(val));
        }
    }

    public void secureSetProximity(String deviceAddress, String stringValue, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            secureSetProximity(deviceAddress, stringValue, nickName, sessionKey);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureSetProximity", String.valueOf(stringValue));
            setDeviceBusy(deviceAddress, true);
            new secureSetProximity().execute(deviceAddress, stringValue, nickName, sessionKey);
        }
    }

    public void secureSetReadOnly(String deviceAddress, boolean code, String nickName, String sessionKey, boolean isAdmin) {
        if (isDeviceBusy(deviceAddress)) {
            secureSetReadOnly(deviceAddress, code, nickName, sessionKey, isAdmin);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureSetReadOnly", String.valueOf(isAdmin));
            setDeviceBusy(deviceAddress, true);
            new secureSetReadOnly().execute(deviceAddress, "" + code, nickName, sessionKey, String.valueOf(isAdmin));
        }
    }

    public void secureUnlock(String deviceAddress, String s1, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            secureUnlock(deviceAddress, s1, nickName, sessionKey);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureUnlock", sessionKey);
            // The task starts before the busy flag is set, the reverse of the other commands.
            new secureUnlock().execute(deviceAddress, s1, nickName, sessionKey);
            setDeviceBusy(deviceAddress, true);
        }
    }

    public void secureAdminDeleteAll(String deviceAddress, String s1, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            secureAdminDeleteAll(deviceAddress, s1, nickName, sessionKey);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureAdminDeleteAll", s1);
            // This command arms a timer but never sets the busy flag.
            new SecureAdminDeleteAll().execute(deviceAddress, s1, nickName, sessionKey);
        }
    }

    public void secureAdminChangePassword(String deviceAddress, String s1, String nickName, String sessionKey) {
        if (isDeviceBusy(deviceAddress)) {
            secureAdminChangePassword(deviceAddress, s1, nickName, sessionKey);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureAdminChangePassword", s1);
            setDeviceBusy(deviceAddress, true);
            new SecureAdminChangePassword().execute(deviceAddress, s1, nickName, sessionKey);
        }
    }

    public void secureUnlockAdmin(String deviceAddress, String s1, String nickName, String sessionKey, boolean isMaster) {
        if (isDeviceBusy(deviceAddress)) {
            secureUnlockAdmin(deviceAddress, s1, nickName, sessionKey, isMaster);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureUnlockAdmin", sessionKey + "--" + isMaster);
            setDeviceBusy(deviceAddress, true);
            new SecureUnlockAdmin().execute(deviceAddress, s1, nickName, sessionKey, String.valueOf(isMaster));
        }
    }

    public void secureAuthenticate(String deviceAddress, String nickName, String sessionKeyA, String sessionKeyC, boolean isDual) {
        if (isDeviceBusy(deviceAddress)) {
            secureAuthenticate(deviceAddress, nickName, sessionKeyA, sessionKeyC, isDual);
        } else {
            timeOutTimerWithCommand(deviceAddress, "secureAuthenticate", sessionKeyC + "--" + String.valueOf(isDual));
            setDeviceBusy(deviceAddress, true);
            new SecureAuthenticate().execute(deviceAddress, nickName, sessionKeyA, sessionKeyC, String.valueOf(isDual));
        }
    }

    public void getSerialNumber(String deviceAddress, DeviceData device) {
        if (isDeviceBusy(deviceAddress)) {
            while (isDeviceBusy(deviceAddress)) {
                //Do nothing here this is to prevent command to send multiple time to the hardware
            }
            getSerialNumber(deviceAddress, device);
        } else {
            setDeviceBusy(deviceAddress, true);
            timeOutTimer(deviceAddress, "getSerialNumber");
            new getSerialNumber(device).execute(deviceAddress);
        }
    }

    public void startResetDeviceCommand(String address, Context context, String nickname, String sessionKeyC, boolean isAdmin) {
        int resetEncryptionCounterVal;
        int index = getGattObjectPosition(address);
        // This counter is keyed with the app_name_admin resource, while the serial-entry dialog
        // path uses app_name_bt.
        resetEncryptionCounterVal = deviceList.get(index).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_admin));
        deviceList.get(index).setEncryptionCounter(resetEncryptionCounterVal, context, context.getResources().getString(R.string.app_name_admin));
        secureResetDevice(address, nickname, sessionKeyC, resetEncryptionCounterVal, isAdmin);
    }

    /**
     * sessionValues is split on "/". The first part is the address sent to the task and the second
     * is the key for the settings lookup, so "A/B" sends to A using B's settings. Input without a
     * "/" throws ArrayIndexOutOfBoundsException. There is no busy check and no timer.
     */
    public void secureSetAppDataCommand(String sessionValues, String s1, String sessionKey, boolean At4SD) {
        String values[] = sessionValues.split("/");

        byte[] appDataArray = generateSetAppDataCommandValue(values[1], At4SD);
        new SecureSetAppData().execute(values[0], s1, sessionKey, AppConstants.bytesToHex(appDataArray));

    }

    public void secureAssociateOnePhoneKey(String devAddress, boolean isAdmin, String nickName, String sessionAKey, String userId) {
        // There is no busy check or timer. isAdmin reaches the task as "true" or "false".
        new SecureAssociateOnePhoneKey().execute(devAddress, "" + isAdmin, nickName, sessionAKey, userId);
    }

}
