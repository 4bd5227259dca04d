package com.renranor.datalock_resources.listeners;

import android.content.Context;
import android.content.Intent;

/**
 * Callbacks for broadcast actions, which receive Context and Intent, and for device command
 * replies, keyed by deviceMacAddress. Each returns a boolean, and implementations must supply
 * every method.
 */
public interface OnReceiveNewBroadcastListener {
    boolean deviceScanResult(Context context, Intent intent);

    boolean actionGattStatus133(Context context, Intent intent);

    boolean actionGattServiceDiscovered(Context context, Intent intent);

    boolean actionStartCheckingDeviceID(String deviceId);

    boolean actionStartCreatingAdminPassword(String deviceID, boolean isSplitReply);

    boolean actionUpdateUiDesignScreen(Context context, Intent intent);

    boolean actionStartChangingName(String newName);

    boolean actionStepAway(Context context, Intent intent);

    boolean actionStatusUpdated(Context context, Intent intent);

    boolean actionGattConnected(Context context, Intent intent);

    boolean actionGattDisconnected(Context context, Intent intent);

    /**
     * Both status variants receive the characteristic's raw bytes alongside the Intent.
     */
    boolean secureStatusCharacteristics(Context context, Intent intent, byte[] value);

    boolean statusCharacteristics(Context context, Intent intent, byte[] value);

    boolean commandStatusNooperation();

    /**
     * rid accompanies the read response and the secure start, finish and query replies.
     */
    boolean commandReadResponse(String deviceMacAddress, byte[] value, String rid);

    boolean commandLock(Context context, String deviceMacAddress, byte[] length);

    boolean commandUnlock(String deviceMacAddress, byte[] length);

    boolean commandSetRecoveryPin(String deviceMacAddress, byte[] length);

    boolean commandGetRole(String deviceMacAddress, byte[] length);

    boolean commandGetLastAuth(String deviceMacAddress, byte[] length);

    boolean extraCurrentCommand(Context context, Intent intent);

    boolean commandChangeSetPassword(String deviceMacAddress, byte[] length);

    boolean commandSerialNo(String deviceMacAddress, byte[] length);

    boolean commandSerialNoLong(String deviceMacAddress, byte[] length);

    boolean commandGetNickName(String deviceMacAddress, byte[] length);

    boolean commandSetNickname(String deviceMacAddress, byte[] length);

    boolean commandGetPackageDescription(String deviceMacAddress, byte[] length);

    boolean commandGetFirmwareVersionPartOne(String deviceMacAddress, byte[] length);

    boolean commandSetRemoteEnforce(String deviceMacAddress, byte[] length);

    boolean commandAuthenticate(String deviceMacAddress, byte[] length);

    boolean commandSetSelfDestructPin(String deviceMacAddress, byte[] length);

    boolean commandSetUnlockKeypadCounter(String deviceMacAddress, byte[] length);

    boolean commandAppendArgument(String deviceMacAddress, byte[] length);

    boolean commandDeleteAll(String deviceMacAddress, byte[] length);

    boolean commandFactoryReset(String deviceMacAddress, byte[] length);

    boolean commandInvalidParameter(String deviceMacAddress, byte[] length);

    boolean commandInactivityTimeOutSet(String deviceMacAddress, byte[] length);

    /**
     * Unlike the other command callbacks, length and valueLength arrive as Strings, with the raw
     * bytes in value.
     */
    boolean commandInactivityTimeOutGet(String deviceMacAddress, String length, String valueLength, byte[] value);

    boolean commandDEKPurgeDelay(String deviceMacAddress, byte[] length);

    boolean commandGetAppData(String deviceMacAddress, byte[] length);

    boolean commandSetAppData(String deviceMacAddress, byte[] length);

    boolean commandStepAway(String deviceMacAddress, byte[] length);

    boolean commandInvalidSecure(String deviceMacAddress, byte[] length);

    boolean commandReadOnlySet(String deviceMacAddress, byte[] length);

    boolean commandSecureStart(String deviceMacAddress, byte[] length, String rid);

    boolean commandSecureAuthenticate(String deviceMacAddress, byte[] length);

    boolean commandSecureFinish(String deviceMacAddress, byte[] length, String rid);

    boolean commandSecureQuery(String deviceMacAddress, byte[] length, String rid);

    boolean commandOnePhoneKeyGenerate(String deviceMacAddress, byte[] length, String valueLength);

    /**
     * onepkprogress accompanies the status change as a separate int.
     */
    boolean actionStatusChange(Context context, Intent intent, int onepkprogress);

    /**
     * flag accompanies the device ID reply together with valueLength.
     */
    boolean commandDeviceID(String deviceMacAddress, byte[] length, String valueLength, boolean flag);
}
