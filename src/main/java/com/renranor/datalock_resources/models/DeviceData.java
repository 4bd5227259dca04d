/*
 * Holds the state the app keeps for one Bluetooth device: its identity (name, address, id, serial
 * number), key and session strings, counters for encryption, decryption and wrong passwords, and
 * many boolean flags, nearly all behind plain getters and setters. The one real piece of logic is
 * the status decoder. setLockStatusBytes stores a raw response and immediately runs setStatuses,
 * which turns the bytes into lock, security, role and counter fields that the other getters then
 * report. As a result, a flag set by hand through its setter is overwritten by the next status
 * response that carries it. The object is Serializable, but the BluetoothDevice and the GATT
 * characteristic lists are transient, so a deserialized copy has them null while the name and
 * address strings survive.
 */
package com.renranor.datalock_resources.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Most fields are public or package-private and mutable, so code in the same package can change
 * state directly without going through the setters, and nothing here synchronizes access.
 */
public class DeviceData implements Serializable {
    private static String TAG = "DeviceData";
    /**
     * Java compares this value during deserialization; changing it makes any instance serialized
     * under the old value fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = -6624026169865290572L;
    /**
     * Written by setStatuses from bit 3 of status byte 2, always as the opposite of
     * isDeviceLocked; setDeviceUnLocked changes it on its own without touching isDeviceLocked.
     */
    public boolean isUnlocked = false;
    public boolean isConsumerDrive = false;
    public boolean isConsumerDriveWithPassword = false;
    public boolean isProcessCompleted = false;
    /**
     * encryptionCounter starts at 0 and only moves through incrementEncryptionCounter or
     * setEncryptionCounter, so the first value an increment returns is 1; decryptionCounter starts
     * at 1 and only setDecryptionCounter changes it.
     */
    public int encryptionCounter = 0;
    public int decryptionCounter = 1;
    public int ChunkCounter = 0;
    /**
     * Shared by reference: getAM1Chunk returns this same list, so a caller that adds to or clears
     * it changes this object's state, and setAM1Chunk can replace it with another list or null.
     */
    public ArrayList<byte[]> AM1Chunk = new ArrayList<>();
    public boolean isStepAway = false;
    public boolean isEncryptionProcessComplete = false;
    public boolean isAdminPassword = false;
    public boolean isAdminUnlock = false;
    public boolean isUserPassword = false;
    /**
     * Unlike most flags in this class, this one and the next start true, so a fresh instance
     * reports an operation and an encryption process as complete until told otherwise.
     */
    public boolean isOperationCompleted = true;
    public boolean isCompleteEncryptionProcess = true;
    public boolean isRemoteResetRequire = false;
    public boolean isProvisionWithreset = false;
    public boolean isFromReConnectTimer = false;
    public boolean isUnlockUsingBiometric = false;
    public boolean isUnlockUsingRememberPassword = false;
    public boolean isSelfDestructPinSet = false;
    public boolean isRecoveryPinSet = false;
    public  String secureString;
    public  String computeSessionKeyS;
    public  String computeSessionKeyC;
    public  String M2String;
    public boolean isFormSecureFinish;
    public boolean isSecureQueryPerformed;
    /**
     * Starts true and changes only through setShouldUpdateUnlockSuccess; setStatuses never writes
     * it.
     */
    protected boolean shouldUpdateUnlockSuccess = true;
    protected String serialNumber = "";
    /**
     * Assign only through setLockStatusBytes: a direct write to this package-private field skips
     * setStatuses and leaves the decoded fields describing the previous response.
     */
    byte[] lockStatusBytes;
    /**
     * isAdmin has no setter and is written only by the role section of setStatuses, so it stays
     * false until a qualifying status response arrives.
     */
    boolean isAdmin, encrypted;

    boolean isPasswordProtected;
    /**
     * Transient, so it is not serialized and is null after deserialization; deviceName and
     * deviceAddress keep copies of its name and address for that case.
     */
    transient BluetoothDevice device;
    String deviceName = "";
    String keyA;
    String deviceAddress = "";
    byte appData;
    String AM1;

    boolean isApiAlreadyHit = false;
    String keyB;

    String keyS;
    /**
     * Holds an Android string resource id (R.string.Status_Unlocked or R.string.Status_Locked),
     * not text; it stays 0 until a status response whose byte 2 decodes to eight bits.
     */
    int lockStatus = 0;
    /**
     * Empty until setDeviceID receives a value of at least eight characters.
     */
    String deviceId = "";
    boolean isDeviceIDFetched;
    boolean rmEnforced = false;

    String FirmwareVersion = "";
    String AutoLockTiming = "";
    /**
     * These three are overwritten from status byte 3 whenever that byte decodes to eight bits,
     * replacing anything set through setReadOnly or setInActivityAutoLocked.
     */
    boolean isReadOnly = false, isInActivityAutoLocked = false, is1Phone = false;
    String Password = "";
    boolean isDeviceLocked;
    /**
     * Transient and null by default, so it is also null after deserialization; callers must check
     * before iterating.
     */
    transient ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = null;
    /**
     * Starts at 10 and is replaced by the unsigned value of byte 6 whenever a 7- or 8-byte status
     * response is decoded.
     */
    int wrongPasswordCounter = 10;
    int secureStartResponseCounter = 16;
    boolean LatestCommandExecutedProperly = true;
    boolean isBlank = false;
    String LastCharacToBeSet = "";
    /**
     * All of these except isRemoteMgmt are taken from the bits of status byte 2; isSecured,
     * isAuthenticated, isDEKUnwrap, isReKey and isLongResponse have no setter, so setStatuses is
     * the only writer.
     */
    boolean isSecured = false, isAuthenticated = false, isDEKUnwrap = false, isConnected = false, isReKey = false, isSBZ = false, isLongResponse = false
            , isRemoteMgmt = false;

    /**
     * encrypiton and isAdminAuthenticationRequire start true; isInActivityTimeOut is always
     * written together with isInActivityAutoLocked from bit 1 of status byte 3.
     */
    boolean isInActivityTimeOut = false, encrypiton = true, isNameSetUsingAppendArgument = false, isMixpanelEntryAdded = false, isAdminAuthenticationRequire = true;
    /**
     * True when the last call to setLockStatusBytes passed a non-null array, false when it passed
     * null.
     */
    private boolean isStatusFound = false;
    private String UUID = "";
    private String recoveryPin;
    private String selfDestuctPin;

    public String getA() {
        return this.keyA;
    }

    /**
     * Written by the role section of setStatuses, and also by setIsValid and setIsValidForAdmin.
     */
    boolean isValidForAdmin, isValid;

    boolean isCommandFireFromUnlock = false;

    public void setCommandFiredFromUnlock(boolean commandFireFromUnlock) {
        this.isCommandFireFromUnlock = commandFireFromUnlock;
    }

    public boolean isCommandFiredFromUnlock() {
        return this.isCommandFireFromUnlock;
    }

    /**
     * Starts true and has no setter; only a 7- or 8-byte status response changes it, making it
     * false when byte 5 is zero.
     */
    boolean isUnlockValid = true;

    public boolean isUnlockValid() {
        return this.isUnlockValid;
    }

    public String getSelfDestructPin() {
        return this.selfDestuctPin;
    }

    public void setSelfDestructPin(String selfDestuctPin) {
        this.selfDestuctPin = selfDestuctPin;
    }

    public String getRecoveryPin() {
        return this.recoveryPin;
    }

    public void setRecoveryPin(String recoveryPin) {
        this.recoveryPin = recoveryPin;
    }

    public boolean isProcessCompleted() {
        return this.isProcessCompleted;
    }

    public void setProcessCompleted(boolean isProcessCompleted) {
        this.isProcessCompleted = isProcessCompleted;
    }

    public boolean isAdminAuthenticationRequire() {
        return this.isAdminAuthenticationRequire;
    }

    public void setAdminAuthenticationRequire(boolean adminAuthenticationRequire) {
        this.isAdminAuthenticationRequire = adminAuthenticationRequire;
    }


    public boolean isMixpanelEntryAdded() {
        return this.isMixpanelEntryAdded;
    }

    public void setMixpanelEntryAdded(boolean mixpanelEntryAdded) {
        this.isMixpanelEntryAdded = mixpanelEntryAdded;
    }

    public boolean isNameSetUsingAppendArgument() {
        return this.isNameSetUsingAppendArgument;
    }

    public void setNameSetUsingAppendArgument(boolean nameSetUsingAppendArgument) {
        this.isNameSetUsingAppendArgument = nameSetUsingAppendArgument;
    }

    public boolean isSelfDestructPinSet() {
        return this.isSelfDestructPinSet;
    }

    public void setSelfDestructPinSet(boolean selfDestructPinSet) {
        this.isSelfDestructPinSet = selfDestructPinSet;
    }

    public boolean isRecoveryPinSet() {
        return this.isRecoveryPinSet;
    }

    public void setRecoveryPinSet(boolean recoveryPinSet) {
        this.isRecoveryPinSet = recoveryPinSet;
    }

    public boolean isUnlockUsingRememberPassword() {
        return this.isUnlockUsingRememberPassword;
    }

    public void setUnlockUsingRememberPassword(boolean unlockUsingRememberPassword) {
        this.isUnlockUsingRememberPassword = unlockUsingRememberPassword;
    }

    public boolean isUnlockUsingBiometric() {
        return this.isUnlockUsingBiometric;
    }

    public void setUnlockUsingBiometric(boolean unlockUsingBiometric) {
        this.isUnlockUsingBiometric = unlockUsingBiometric;
    }

    public boolean isFromReConnectTimer() {

        return this.isFromReConnectTimer;
    }

    public void setFromReConnectTimer(boolean fromReConnectTimer) {
        this.isFromReConnectTimer = fromReConnectTimer;
    }

    public boolean isProvisionWithreset() {
        return this.isProvisionWithreset;
    }

    public void setProvisionWithreset(boolean provisionWithreset) {
        this.isProvisionWithreset = provisionWithreset;
    }

    public boolean isRemoteResetRequire() {
        return this.isRemoteResetRequire;
    }

    public void setRemoteResetRequire(boolean remoteResetRequire) {
        this.isRemoteResetRequire = remoteResetRequire;
    }

    public boolean isCompleteEncryptionProcess() {
        return this.isCompleteEncryptionProcess;
    }

    public void setCompleteEncryptionProcess(boolean completeEncryptionProcess) {
        this.isCompleteEncryptionProcess = completeEncryptionProcess;
    }

    public boolean isOperationCompleted() {
        return this.isOperationCompleted;
    }

    public void setOperationCompleted(boolean operationCompleted) {
        this.isOperationCompleted = operationCompleted;
    }

    public boolean isConnected() {
        return this.isConnected;
    }


    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public boolean isAdminPassword() {
        return this.isAdminPassword;
    }

    public void setAdminPassword(boolean adminPassword) {
        this.isAdminPassword = adminPassword;
    }

    public boolean isAdminUnlock() {
        return this.isAdminUnlock;
    }

    public void setAdminUnlock(boolean adminUnlock) {
        this.isAdminUnlock = adminUnlock;
    }

    public boolean isUserPassword() {
        return this.isUserPassword;
    }

    public void setUserPassword(boolean userPassword) {
        this.isUserPassword = userPassword;
    }

    public boolean isConsumerDrive() {
        return this.isConsumerDrive;
    }

    public void setConsumerDrive(boolean consumerDrive) {
        this.isConsumerDrive = consumerDrive;
    }

    public boolean isConsumerDriveWithPassword() {
        return this.isConsumerDriveWithPassword;
    }

    public void setConsumerDriveWithPassword(boolean consumerDriveWithPassword) {
        this.isConsumerDriveWithPassword = consumerDriveWithPassword;
    }

    public boolean isEncryptionProcessComplete() {
        return this.isEncryptionProcessComplete;
    }

    public void setEncryptionProcessComplete(boolean encryptionProcessComplete) {
        this.isEncryptionProcessComplete = encryptionProcessComplete;
    }

    public boolean isStepAway() {
        return this.isStepAway;
    }

    public void setStepAway(boolean stepAway) {
        this.isStepAway = stepAway;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    public boolean isEncrypiton() {
        return this.encrypiton;
    }

    public void setEncrypiton(boolean encrypiton) {
        this.encrypiton = encrypiton;
    }

    public void setA(String keyA) {
        this.keyA = keyA;
    }

    public byte getAppData() {
        return this.appData;
    }

    public void setAppData(byte appData) {
        this.appData = appData;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getAM1() {
        return this.AM1;
    }

    public void setAM1(String AM1) {
        this.AM1 = AM1;
    }

    public ArrayList<byte[]> getAM1Chunk() {
        return this.AM1Chunk;
    }

    public void setAM1Chunk(ArrayList<byte[]> AM1Chunk) {
        this.AM1Chunk = AM1Chunk;
    }

    public String getAutoLockTiming() {
        return this.AutoLockTiming;
    }

    public void setAutoLockTiming(String autoLockTiming) {
        this.AutoLockTiming = autoLockTiming;
    }

    public String getB() {
        return this.keyB;
    }

    public void setB(String keyB) {
        this.keyB = keyB;
    }

    public int getChunkCounter() {
        return this.ChunkCounter;
    }

    public void setChunkCounter(int chunkCounter) {
        this.ChunkCounter = chunkCounter;
    }

    public String getComputeSessionKeyC() {
        return this.computeSessionKeyC;
    }

    public void setComputeSessionKeyC(String computeSessionKeyC) {
        this.computeSessionKeyC = computeSessionKeyC;
    }

    public String getComputeSessionKeyS() {
        return this.computeSessionKeyS;
    }

    public void setComputeSessionKeyS(String computeSessionKeyS) {
        this.computeSessionKeyS = computeSessionKeyS;
    }

    /**
     * Returns the stored value unchanged; nothing in this class advances it, so callers move it
     * forward through setDecryptionCounter.
     */
    public int getDecryptionCounter() {

        Log.i("counter Encryption", "increment : " + encryptionCounter);
        return this.decryptionCounter;
    }

    public void setDecryptionCounter(int decryptionCounter) {
        this.decryptionCounter = decryptionCounter;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * Copies the device's name and address into the string fields so they outlive the transient
     * reference. Passing null clears only the reference and keeps the previous name and address.
     * device.getName() can return null, in which case deviceName becomes null instead of the empty
     * default.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
        if (device != null) {
            setDeviceName(device.getName());
            setDeviceAddress(device.getAddress());
        }
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceID() {

        return this.deviceId;
    }

    /**
     * Values shorter than eight characters are ignored and the previous id stays. For example,
     * "ABC1234" (7 characters) is dropped, while "ABC12345" (8 characters) is stored. A null
     * argument throws NullPointerException from length().
     */
    public void setDeviceID(String deviceID) {
        if (deviceID.length() >= 8) {
            this.deviceId = deviceID;
        }
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the in-memory counter exactly as it was last set or incremented.
     */
    public int getEncryptionCounter(Context context, String key) {
        return this.encryptionCounter;
    }

    public String getFirmwareVersion() {
        return this.FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.FirmwareVersion = firmwareVersion;
    }

    public String getLastCharacToBeSet() {
        return this.LastCharacToBeSet;
    }

    public void setLastCharacToBeSet(String lastCharacToBeSet) {
        this.LastCharacToBeSet = lastCharacToBeSet;
    }

    public int getLockStatus() {
        return this.lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public byte[] getLockStatusBytes() {
        return this.lockStatusBytes;
    }

    /**
     * The array is stored before decoding because setStatuses reads it back through
     * getLockStatusBytes. The array is kept by reference, so a caller who later changes its
     * contents alters what getLockStatusBytes returns, but the decoded fields stay as they were
     * until the next call.
     */
    public void setLockStatusBytes(byte[] lockStatusBytes) {
        this.lockStatusBytes = lockStatusBytes;
        setStatuses();
    }

    public String getM2String() {
        return this.M2String;
    }

    public void setM2String(String m2String) {
        this.M2String = m2String;
    }

    String packageDescription;

    public String getPackageDescription() {
        return this.packageDescription;
    }

    public void setPackageDescription(String packageDescription) {
        this.packageDescription = packageDescription;
    }

    public String getPassword() {
        return this.Password;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public String getS() {
        return this.keyS;
    }

    public void setS(String keyS) {
        this.keyS = keyS;
    }

    public int getSecureStartResponseCounter() {
        return this.secureStartResponseCounter;
    }

    public void setSecureStartResponseCounter(int secureStartResponseCounter) {
        this.secureStartResponseCounter = secureStartResponseCounter;
    }

    public String getSecureString() {
        return this.secureString;
    }

    public void setSecureString(String secureString) {
        this.secureString = secureString;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUUID() {
        return this.UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public int getWrongPasswordCounter() {
        return this.wrongPasswordCounter;
    }

    public void setWrongPasswordCounter(int wrongPasswordCounter) {
        this.wrongPasswordCounter = wrongPasswordCounter;
    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getmGattCharacteristics() {
        return this.mGattCharacteristics;
    }

    public void setmGattCharacteristics(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics) {
        this.mGattCharacteristics = mGattCharacteristics;
    }

    /**
     * Increments first and then returns the new value, so a counter at 5 returns 6. At
     * Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
     */
    public int incrementEncryptionCounter(Context context, String key) {
        this.encryptionCounter++;
        Log.i("counter Encryption", "increment : " + encryptionCounter);
        return this.encryptionCounter;
    }

    public boolean is1Phone() {
        return this.is1Phone;
    }

    public boolean isApiAlreadyHit() {
        return this.isApiAlreadyHit;
    }

    public void setApiAlreadyHit(boolean apiAlreadyHit) {
        isApiAlreadyHit = apiAlreadyHit;
    }

    public boolean isAuthenticated() {
        return this.isAuthenticated;
    }

    public boolean isBlank() {
        return this.isBlank;
    }

    public void setBlank(boolean blank) {
        this.isBlank = blank;
    }

    public boolean isDeviceIDFetched() {
        return this.isDeviceIDFetched;
    }

    public boolean isDeviceLocked() {
        return this.isDeviceLocked;
    }

    /**
     * Changes isDeviceLocked alone; setStatuses always writes it together with isUnlocked and
     * lockStatus as a consistent set.
     */
    public void setDeviceLocked(boolean value) {
        this.isDeviceLocked = value;
    }

    public boolean isDeviceUnLocked() {
        return isUnlocked;
    }

    /**
     * Changes isUnlocked alone, leaving isDeviceLocked and lockStatus as they were.
     */
    public void setDeviceUnLocked(boolean value) {
        this.isUnlocked = value;
    }

    public boolean isFormSecureFinish() {
        return this.isFormSecureFinish;

    }

    public void setFormSecureFinish(boolean formSecureFinish) {
        this.isFormSecureFinish = formSecureFinish;
    }

    public boolean isInActivityAutoLocked() {
        return this.isInActivityAutoLocked;
    }

    /**
     * Changes only isInActivityAutoLocked, while setStatuses writes it and isInActivityTimeOut as
     * the same value.
     */
    public void setInActivityAutoLocked(boolean inActivityAutoLocked) {

        this.isInActivityAutoLocked = inActivityAutoLocked;
    }

    public boolean isLatestCommandExecutedProperly() {
        return this.LatestCommandExecutedProperly;
    }

    public void setLatestCommandExecutedProperly(boolean latestCommandExecutedProperly) {
        this.LatestCommandExecutedProperly = latestCommandExecutedProperly;
    }

    public boolean isLongResponse() {
        return this.isLongResponse;
    }

    public boolean isPasswordProtected() {
        return this.isPasswordProtected;
    }

    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.isReadOnly = readOnly;
    }

    public boolean isRemoteMgmt() {
        return this.isRemoteMgmt;
    }

    public boolean isRmEnforced() {
        return this.rmEnforced;
    }

    public void setRmEnforced(boolean rmEnforced) {
        this.rmEnforced = rmEnforced;
    }

    public boolean isSecureQueryPerformed() {
        return this.isSecureQueryPerformed;
    }

    public void setSecureQueryPerformed(boolean secureQueryPerformed) {
        this.isSecureQueryPerformed = secureQueryPerformed;
    }

    public boolean isSecured() {
        return this.isSecured;
    }

    public boolean isStatusFound() {
        return this.isStatusFound;
    }

    public void setStatusFound(boolean statusFound) {
        this.isStatusFound = statusFound;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public boolean isValidForAdmin() {
        return this.isValidForAdmin;
    }

    public void setDeviceIdFetched(boolean deviceIdFetched) {
        this.isDeviceIDFetched = deviceIdFetched;

    }

    /**
     * Replaces the counter outright, so the next incrementEncryptionCounter returns the given
     * value plus one.
     */
    public void setEncryptionCounter(int encryptionCounter, Context context, String key) {
        this.encryptionCounter = encryptionCounter;
        Log.i("counter", "set : " + encryptionCounter);
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;

    }

    public void setIsValidForAdmin(boolean isValidForAdmin) {
        this.isValidForAdmin = isValidForAdmin;
    }

    public void setShouldUpdateUnlockSuccess(boolean shouldUpdateUnlockSuccess) {
        this.shouldUpdateUnlockSuccess = shouldUpdateUnlockSuccess;
    }

    public boolean shouldUpdateUnlockSuccess() {
        return shouldUpdateUnlockSuccess;
    }

    /**
     * Decodes lockStatusBytes in place and is called only from setLockStatusBytes. Byte 1 is a
     * result code that is only logged, bytes 2 and 3 hold flag bits, and bytes 4 to 6 carry the
     * role and counter data. A non-null array must have at least four bytes, because indexes 1 to
     * 3 are read unconditionally and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void setStatuses() {

        byte[] statusResponse = getLockStatusBytes();

        // For null, only isStatusFound changes; every other decoded field keeps its value from the
        // previous response.
        if (statusResponse == null) {

            this.isStatusFound = false;
            return;

        } else {

            this.isStatusFound = true;
        }

        if (statusResponse != null) {
            Log.e(TAG, "setStatuses: " + AppConstants.bytesToHex(statusResponse) + " :: " + statusResponse.length);

            // 7- and 8-byte responses are decoded the same way; any other length leaves
            // wrongPasswordCounter and isUnlockValid unchanged.
            if (statusResponse.length == 7) {
                // Formatting to two hex digits and parsing back yields the unsigned value: byte
                // 0x03 gives "03", which parses to 3, and byte 0xFF gives "FF", which parses to
                // 255 instead of the -1 a plain int cast would give.
                int counter =
                        Integer.parseInt(String.format("%02X", statusResponse[6]), 16);
                Log.e(TAG, "setStatuses: WRONG COUNT:: " + counter);

                // Any nonzero byte 5 counts as valid, so 0x01 and 0x80 both give true and only
                // 0x00 gives false.
                isUnlockValid =
                        Integer.parseInt(String.format("%02X", statusResponse[5]), 16) != 0;
                setWrongPasswordCounter(counter);
            }

            if (statusResponse.length == 8) {
                int counter =
                        Integer.parseInt(String.format("%02X", statusResponse[6]), 16);
                Log.e(TAG, "setStatuses: WRONG COUNT:: " + counter);

                isUnlockValid =
                        Integer.parseInt(String.format("%02X", statusResponse[5]), 16) != 0;
                setWrongPasswordCounter(counter);
            }


            // This switch only logs and changes no state. Codes above 0x0B, and negative bytes,
            // match no case and are silently skipped.
            switch (statusResponse[1]) {

                case 0x00:

                    AppLog.e(TAG, "Set Status Response : COMMAND_Success : " + statusResponse[1]);

                    break;

                case 0x01:

                    AppLog.e(TAG, "Set Status Response : Command Busy, Code : " + statusResponse[1]);

                    break;

                case 0x02:

                    AppLog.e(TAG, "Set Status Response : Command Failed, Code : " + statusResponse[1]);

                    break;

                case 0x03:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Invalid Parameter, Code : " + statusResponse[1]);

                    break;

                case 0x04:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Invalid Credentials, Code : " + statusResponse[1]);

                    break;

                case 0x05:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Invalid Secure Parameter, Code : " + statusResponse[1]);

                    break;

                case 0x06:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Invalid Secure Finalization, Code : " + statusResponse[1]);

                    break;

                case 0x07:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Secure Required, Code :" + statusResponse[1]);

                    break;

                case 0x08:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Authentication Required, Code :" + statusResponse[1]);

                    break;

                case 0x09:

                    AppLog.e(TAG, "Set Status Response : Command Failed : Admin Required, Code :" + statusResponse[1]);

                    break;

                case 0x0A:

                    AppLog.e(TAG, "Set Status Response : Command Failed : 1 Phone Required, Code :" + statusResponse[1]);

                    break;

                case 0x0B:

                    AppLog.e(TAG, "Set Status Response : Command Failed : DEK Required, Code :" + statusResponse[1]);
                    break;
            }

            // Bytes 2 and 3 are read as eight flag bits each, most significant bit first
            String secondByteBinary = AppConstants.byteToBinary(statusResponse[2]);

            // The flags below are written only when the conversion yields exactly eight
            // characters; otherwise all of them, including the lock status, keep their earlier
            // values.
            if (secondByteBinary.length() == 8) {

                // For example, byte 0x50 gives "01010000": isAuthenticated is true, bit 3 unlocks
                // the device, and isSecured, isDEKUnwrap, isConnected, isReKey and isLongResponse
                // are all false.
                isSecured = secondByteBinary.charAt(0) == '1';
                isAuthenticated = secondByteBinary.charAt(1) == '1';
                isDEKUnwrap = secondByteBinary.charAt(2) == '1';

                // Bit 3 sets isUnlocked, isDeviceLocked and lockStatus together, so after a decode
                // the three always agree.
                if (secondByteBinary.charAt(3) == '1') {

                    isUnlocked = true;
                    isDeviceLocked = false;
                    setLockStatus(R.string.Status_Unlocked);

                } else {

                    isUnlocked = false;
                    isDeviceLocked = true;
                    setLockStatus(R.string.Status_Locked);
                }

                isConnected = secondByteBinary.charAt(4) == '1';
                isReKey = secondByteBinary.charAt(5) == '1';
                isSBZ = secondByteBinary.charAt(6) == '1';
                isLongResponse = secondByteBinary.charAt(7) == '1';
            }

            String thirdByteBinary = AppConstants.byteToBinary(statusResponse[3]);

            // Guarded the same way as byte 2: when the result is not eight characters, read-only,
            // inactivity, 1-phone, blank and remote-management flags are left as they were.
            if (thirdByteBinary.length() == 8) {

                AppLog.e("ADVERTISE DATA", thirdByteBinary);

                isReadOnly = thirdByteBinary.charAt(0) == '1';

                // Bit 1 drives both inactivity flags at once, so they always match after a decode.
                if (thirdByteBinary.charAt(1) == '1') {

                    isInActivityTimeOut = true;
                    isInActivityAutoLocked = true;

                } else {

                    isInActivityTimeOut = false;
                    isInActivityAutoLocked = false;
                }

                is1Phone = thirdByteBinary.charAt(2) == '1';

                isSBZ = thirdByteBinary.charAt(3) == '1';

                isSBZ = thirdByteBinary.charAt(4) == '1';

                isSBZ = thirdByteBinary.charAt(5) == '1';

                isBlank = thirdByteBinary.charAt(6) == '1';

                isRemoteMgmt = thirdByteBinary.charAt(7) == '1';
            }

            // The role section runs only for responses whose first byte is 0x15 and that have at
            // least six bytes, which is what makes index 5 readable; other responses leave
            // isAdmin, isValid and isValidForAdmin unchanged.
            if (statusResponse[0] == 0x15 && statusResponse.length > 5) {

                String fifthByteBinary = AppConstants.byteToBinary(statusResponse[5]);

                AppLog.e(TAG, "ROLE: ...." + fifthByteBinary);

                // When byte 4 is 0x31, isAdmin is false and bit 0 of byte 5 makes exactly one of
                // the two flags true. For example, 0x80 ("10000000") gives isValid true and
                // isValidForAdmin false, while 0x00 gives the reverse.
                if (statusResponse[4] == (byte) (0x31)) {

                    isAdmin = false;

                    if (fifthByteBinary.charAt(0) == '1') {

                        isValid = true;
                        isValidForAdmin = false;

                    } else {

                        isValid = false;
                        isValidForAdmin = true;
                    }

                } else {

                    // In every other case, isAdmin is true and both flags copy bit 0 of byte 5:
                    // 0x80 makes both true, and 0x00 makes both false.
                    isAdmin = true;

                    isValid = fifthByteBinary.charAt(0) == '1';
                    isValidForAdmin = fifthByteBinary.charAt(0) == '1';
                }

                setIsValid(isValid);
                setIsValidForAdmin(isValidForAdmin);
            }

        }

    }

}
