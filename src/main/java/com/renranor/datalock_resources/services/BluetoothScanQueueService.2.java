package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScanQueueService extends Service {
    private static String TAG = "BluetoothScanService";
    public Context context = this;
    public boolean isSetFromNickName = false;
    public Map<String, Timer> timeOutTimerMap = new HashMap<>();
    public Map<String, Timer> commandTimeOutTimerMap = new HashMap<>();
    public Map<String, Timer> encryptionTimeOutTimerMap = new HashMap<>();
    public Map<String, Timer> reConnectWatcher = new HashMap<>();
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<>();
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

    /**
     * On timeout (6000 ms, or 8000 ms for the four password and delete-all commands), this
     * disconnects, waits for the device to be encrypted again, runs secureQuery, then sends the
     * same command once more through executeCommand. Calling it again for the same address
     * replaces any pending timeout.
     */
    public void timeOutTimerWithCommand(final String Address, final String commandName, final String extraParam) {
        // Delay and period in milliseconds.
        int Time = 6000;
        if (commandName.equals("secureAdminDeleteAll") || commandName.equals("secureCreatePasswordAdmin") ||
                commandName.equals("secureCreatePassword") ||
                commandName.equals("secureChangePassword")) {
            Time = 8000;
        }

        // The old timer is cancelled before it is replaced, so only one command timeout is ever
        // pending per address. Otherwise an earlier timer could still fire and re-send a previous
        // command.
        if (commandTimeOutTimerMap.get(Address) != null) {
            commandTimeOutTimerMap.get(Address).cancel();
            commandTimeOutTimerMap.get(Address).purge();
            commandTimeOutTimerMap.remove(Address);
            commandTimeOutTimerMap.put(Address, new Timer());
        } else {
            commandTimeOutTimerMap.put(Address, new Timer());
        }

        if (commandTimeOutTimerMap.get(Address) != null) {
            Timer timer = commandTimeOutTimerMap.get(Address);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AppLog.e(TAG, "timeOutTimerWithCommand: " + Address + "  " + commandName);
                    int DeviceId = getGattObjectPosition(Address);
                    disconnectFromTimer(Address);
                    // Both flags are cleared right after the disconnect so the waits below cannot
                    // pass on values left over from the old connection.
                    deviceList.get(DeviceId).setOperationCompleted(false);
                    deviceList.get(DeviceId).setEncrypiton(false);
                    // wait until the reconnection has completed encryption
                    while (!deviceList.get(DeviceId).isEncrypiton()) {
                    }
                    secureQuery(Address);
                    while (!deviceList.get(DeviceId).isOperationCompleted()) {
                    }
                    aSleep(250);
                    // The retry goes through executeCommand, so it increments and stores a fresh
                    // encryption counter rather than reusing the one from the timed-out attempt.
                    executeCommand(commandName, Address, extraParam);
                    // The task cancels and removes its own timer, so a scheduleAtFixedRate timer
                    // re-sends the command only once instead of every Time ms.
                    if (commandTimeOutTimerMap.get(Address) != null) {
                        commandTimeOutTimerMap.get(Address).cancel();
                        commandTimeOutTimerMap.get(Address).purge();
                        commandTimeOutTimerMap.remove(Address);
                        AppLog.e(TAG, "timeOutTimerWithCommand: Close");
                    }
                }
            }, (long) Time, (long) Time);
        }
    }

    /**
     * A one-shot 10 s watchdog for one address. When it fires, it stops the encryption and command
     * timers and forces the completion flags true. It then disconnects the GATT mapped to the
     * address and removes itself. Calling it again restarts the 10 s window.
     */
    public void reConnectWatcher(final String Address) {

        // Timer.scheduleAtFixedRate throws IllegalStateException if the timer was already
        // cancelled. That case is caught and logged below, and no watcher is left running.
        try {
            if (reConnectWatcher.get(Address) != null) {
                reConnectWatcher.get(Address).cancel();
                reConnectWatcher.get(Address).purge();
                reConnectWatcher.remove(Address);
            }
            reConnectWatcher.put(Address, new Timer());

            if (reConnectWatcher.get(Address) != null) {
                Timer timer = reConnectWatcher.get(Address);

                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        AppLog.e(TAG, "reConnectWatcher: " + Address);
                        closeEncryptionTimer(Address);
                        closeCommandTimer(Address);
                        int deviceID = getGattObjectPosition(Address);
                        // The flags are updated only when the address has a position in
                        // deviceList. The disconnect below runs either way.
                        if (deviceID != -1) {
                            deviceList.get(deviceID).setCompleteEncryptionProcess(true);
                            deviceList.get(deviceID).setOperationCompleted(true);
                            deviceList.get(deviceID).setEncrypiton(true);
                        }
                        // The disconnect is attempted only if a GATT object is mapped for this
                        // address.
                        if (mBluetoothGattMap != null && mBluetoothGattMap.get(Address) != null) {
                            disconnectDevice(mBluetoothGattMap.get(Address));
                        }
                        if (reConnectWatcher.get(Address) != null) {
                            Timer timer = reConnectWatcher.get(Address);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            reConnectWatcher.remove(Address);
                        }
                    }
                }, 10000, 10000);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * This does nothing for a null address or when no watcher is registered, so it can be called
     * repeatedly.
     */
    public void closeReConnectWatcher(String Address) {

        if (Address == null)
            return;

        if (reConnectWatcher.get(Address) != null) {
            Timer timer = reConnectWatcher.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            reConnectWatcher.remove(Address);
        }
    }

    /**
     * This does nothing for a null address or when no encryption timer is registered. Otherwise it
     * cancels the timer and removes its entry.
     */
    public void closeEncryptionTimer(String Address) {
        if (Address == null)
            return;
        if (encryptionTimeOutTimerMap.get(Address) != null) {
            Timer timer = encryptionTimeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            encryptionTimeOutTimerMap.remove(Address);
        }
    }

    /**
     * This does nothing for a null address or when no command timer is registered. Closing it
     * keeps timeOutTimerWithCommand from retrying.
     */
    public void closeCommandTimer(String Address) {
        if (Address == null)
            return;

        if (commandTimeOutTimerMap.get(Address) != null) {
            Timer timer = commandTimeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            commandTimeOutTimerMap.remove(Address);
        }
    }

    /**
     * This does nothing for a null address or when no timer is registered in timeOutTimerMap.
     */
    public void closeTimer(String Address) {
        if (Address == null)
            return;

        if (timeOutTimerMap.get(Address) != null) {
            Timer timer = timeOutTimerMap.get(Address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timeOutTimerMap.remove(Address);
        }
    }

    /**
     * Every known command first increments the device's encryption counter and stores it under the
     * app_name_bt string. The command is then sent with the session key and that counter. The
     * result is true for every listed command. An unknown name returns false and leaves the
     * counter unchanged.
     */
    public boolean executeCommand(String Command, String Address, String ExtraParam) {
        boolean returnValue = false;
        int DEviceID = getGattObjectPosition(Address);
        AppLog.e(TAG, "executeCommand: " + Command);

        switch (Command) {
            case "secureUnlock":
                // The counter is stored before the command is sent, so a command that fails
                // afterwards has still used up its counter value.
                int myNum = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNum, context, context.getResources().getString(R.string.app_name_bt));
                secureUnlock(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), myNum + "", ExtraParam);
                returnValue = true;
                break;
            case "secureLockDev":
                int myNumlock = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumlock, context, context.getResources().getString(R.string.app_name_bt));
                secureLockDev(deviceList.get(DEviceID).getDeviceAddress(), deviceList.get(DEviceID).getComputeSessionKeyC(), myNumlock + "");
                returnValue = true;
                break;
            case "secureSetReadOnly":
                int myNumSetReadOnly = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSetReadOnly, context, context.getResources().getString(R.string.app_name_bt));
                // This sends the opposite of the current read-only state. ExtraParam is parsed
                // separately as the last boolean argument.
                if (deviceList.get(DEviceID).isReadOnly()) {
                    secureSetReadOnly(Address, false, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSetReadOnly + "", Boolean.parseBoolean(ExtraParam));
                } else {
                    secureSetReadOnly(Address, true, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSetReadOnly + "", Boolean.parseBoolean(ExtraParam));
                }
                returnValue = true;
                break;
            case "secureCreatePassword":
                int myNumSCPassword = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSCPassword, context, context.getResources().getString(R.string.app_name_bt));
                // For consumer drives, creating a password sends secureUnlock with an empty extra
                // value instead of secureCreatePassword.
                if (deviceList.get(getGattObjectPosition(Address)).isConsumerDrive()) {
                    secureUnlock(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSCPassword + "", "");
                } else {
                    secureCreatePassword(Address, deviceList.get(DEviceID).getDeviceID(), ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSCPassword + "", false);
                }
                returnValue = true;
                break;
            case "secureChangePassword":
                int myNumCHPassword = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumCHPassword, context, context.getResources().getString(R.string.app_name_bt));
                secureChangePassword(Address, ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumCHPassword + "", false);
                returnValue = true;
                break;
            case "secureResetDevice":
                int myNumRD = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumRD, context, context.getResources().getString(R.string.app_name_bt));
                // Unlike the other commands, the counter is passed here as an int, not as a
                // string.
                secureResetDevice(Address, ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumRD, deviceList.get(DEviceID).isUnlocked);
                returnValue = true;
                break;
            case "setRemoteEnforced":
                int myNumSetRE = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSetRE, context, context.getResources().getString(R.string.app_name_bt));


                // isSetFromNickName is a one-shot flag and is cleared as soon as it has been used.
                // The enforced value comes from the shared "renranor" settings: "01" when it is set,
                // "00" when it is not.
                if (deviceList.get(DEviceID).isProvisionWithreset() || isSetFromNickName) {
                    isSetFromNickName = false;
                    if (SettingsDataManager.getInstance(context, "renranor").getRmEnforced()) {
                        setRemoteEnforced(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSetRE + "", "01");
                    } else {
                        setRemoteEnforced(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSetRE + "", "00");
                    }

                } else {
                    // On this path the admin password for the address is marked as not set. An
                    // admin secureCreatePassword is then sent with the stored device password,
                    // using the counter incremented above.
                    SettingsDataManager.getInstance(context, Address).setAdminPasswordAlreadySet(false);
                    secureCreatePassword(Address, deviceList.get(DEviceID).getDeviceID(), deviceList.get(DEviceID).getPassword(), deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSetRE + "", true);
                }
                returnValue = true;
                break;
            case "secureCreatePasswordAdmin":
                int myNumCPasswordA = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumCPasswordA, context, context.getResources().getString(R.string.app_name_bt));
                secureCreatePassword(Address, deviceList.get(DEviceID).getDeviceID(), ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumCPasswordA + "", true);
                returnValue = true;
                break;
            case "secureAuthenticate":
                int myNumSecureAuth = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSecureAuth, context, context.getResources().getString(R.string.app_name_bt));
                // ExtraParam has the form "value--bool", e.g. "1234--true" gives value "1234" and
                // isAdmin true. Without "--", SplitString[1] throws ArrayIndexOutOfBoundsException
                // after the counter has already been incremented.
                String[] SplitString = ExtraParam.split("--");
                boolean isAdmin = Boolean.parseBoolean(SplitString[1]);
                secureAuthenticate(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), myNumSecureAuth + "", SplitString[0], isAdmin);
                returnValue = true;
                break;
            case "secureSetProximity":
                int myNumsecureSetProximity = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumsecureSetProximity, context, context.getResources().getString(R.string.app_name_bt));
                // Boolean.parseBoolean gives true only for "true" in any letter case. The result
                // is sent as the string "true" or "false".
                secureSetProximity(Address, Boolean.parseBoolean(ExtraParam) + "", deviceList.get(DEviceID).getComputeSessionKeyC(), myNumsecureSetProximity + "");
                returnValue = true;
                break;
            case "GetNickName":
                int myNumGetNIckName = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumGetNIckName, context, context.getResources().getString(R.string.app_name_bt));
                GetNickName(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumGetNIckName));
                returnValue = true;
                break;
            case "secureChangeName":
                int myNumSecureChangeName = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSecureChangeName, context, context.getResources().getString(R.string.app_name_bt));
                secureChangeName(Address, ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumSecureChangeName), false);
                returnValue = true;
                break;
            case "secureAdminDeleteAll":
                int myNumSecureAdminDeleteAll = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSecureAdminDeleteAll, context, context.getResources().getString(R.string.app_name_bt));
                secureAdminDeleteAll(Address, ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumSecureAdminDeleteAll));
                returnValue = true;
                break;
            case "secureAdminChangePassword":
                int myNumSecureAdminChangePassword = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSecureAdminChangePassword, context, context.getResources().getString(R.string.app_name_bt));
                secureAdminChangePassword(Address, ExtraParam, deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumSecureAdminChangePassword));
                returnValue = true;
                break;
            case "secureUnlockAdmin":
                int myNumSecureUnlockAdmin = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSecureUnlockAdmin, context, context.getResources().getString(R.string.app_name_bt));
                // Same "value--bool" format as secureAuthenticate. The second part becomes the
                // final boolean argument.
                String[] SplitStringSecureUnlockAdmin = ExtraParam.split("--");
                secureUnlockAdmin(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumSecureUnlockAdmin), SplitStringSecureUnlockAdmin[0], Boolean.parseBoolean(SplitStringSecureUnlockAdmin[1]));
                returnValue = true;
                break;
            case "SecureSetAppData":
                int myNumSecureSetAppData = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSecureSetAppData, context, context.getResources().getString(R.string.app_name_bt));
                // ExtraParam is a hex string and is converted to bytes before sending.
                secureSetAppDataCommand(Address, AppConstants.hexStringToByteArray(ExtraParam), deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumSecureSetAppData));
                returnValue = true;
                break;
            case "setUnlockKeypadCounter":
                int myNumSetUnlockKeypadCounter = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumSetUnlockKeypadCounter, context, context.getResources().getString(R.string.app_name_bt));
                // ExtraParam must be a decimal integer. Integer.parseInt throws
                // NumberFormatException otherwise, after the counter has been incremented.
                setUnlockKeypadCounter(Address, Integer.parseInt(ExtraParam), deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumSetUnlockKeypadCounter), true);
                returnValue = true;
                break;
            case "setDEKPurgeDelay":
                int myNumsetDEKPurgeDelay = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumsetDEKPurgeDelay, context, context.getResources().getString(R.string.app_name_bt));
                setDEKPurgeDelay(Address, Boolean.parseBoolean(ExtraParam), deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumsetDEKPurgeDelay), true);
                returnValue = true;
                break;
            case "getDEKPurgeDelay":
                int myNumgetDEKPurgeDelay = deviceList.get(DEviceID).incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                deviceList.get(DEviceID).setEncryptionCounter(myNumgetDEKPurgeDelay, context, context.getResources().getString(R.string.app_name_bt));
                getDEKPurgeDelay(Address, deviceList.get(DEviceID).getComputeSessionKeyC(), String.valueOf(myNumgetDEKPurgeDelay), true);
                returnValue = true;
                break;
        }

        return returnValue;
    }


}
