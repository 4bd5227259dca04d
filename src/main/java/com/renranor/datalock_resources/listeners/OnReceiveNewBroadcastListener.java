/*
 * Callback contract for Bluetooth GATT broadcast events and device command replies, and every
 * method returns a boolean. Event callbacks take the Context and Intent of a received broadcast,
 * sometimes with raw bytes. Command callbacks take the device's MAC address string and the reply
 * bytes, and a few also get decoded text or a flag.
 */
package com.renranor.datalock_resources.listeners;

import android.content.Context;
import android.content.Intent;

public interface OnReceiveNewBroadcastListener {
    /**
     * Callbacks from here on take the Context and Intent of the received broadcast.
     */
    boolean deviceScanResult(Context context, Intent intent);

    boolean actionGattStatus133(Context context, Intent intent);

    boolean actionGattServiceDiscovered(Context context, Intent intent);

    /**
     * Takes only the device's MAC address string, with no broadcast data.
     */
    boolean actionStartCheckingDeviceID(String deviceMacAddress);

    /**
     * isSplitReply tells the implementer whether the reply arrived split.
     */
    boolean actionStartCreatingAdminPassword(String deviceMacAddress, boolean isSplitReply);

    boolean actionUpdateUiDeviceScanScreen(Context context, Intent intent);

    /**
     * Like actionStartCheckingDeviceID, keyed only by the MAC address.
     */
    boolean actionStartChangingName(String deviceMacAddress);

    boolean actionStepAway(Context context, Intent intent);

    boolean actionStatusUpdated(Context context, Intent intent);

    boolean actionGattConnected(Context context, Intent intent);

    boolean actionGattDisconnected(Context context, Intent intent);

    /**
     * Carries the characteristic bytes in value alongside the broadcast that delivered them.
     */
    boolean secureStatusCharacteristics(Context context, Intent intent, byte[] value);

    boolean statusCharacteristics(Context context, Intent intent, byte[] value);

    /**
     * Takes no arguments, so it cannot tell which device replied.
     */
    boolean commandStatusNooperation();

    /**
     * replyText accompanies the read response and the secure start, finish and query replies.
     */
    boolean commandReadResponse(String deviceMacAddress, byte[] value, String replyText);

    /**
     * The only command callback that also receives a Context.
     */
    boolean commandLock(Context context, String deviceMacAddress, byte[] value);

    boolean commandUnlock(String deviceMacAddress, byte[] value);

    boolean commandSetRecoveryPin(String deviceMacAddress, byte[] value);

    boolean commandGetRole(String deviceMacAddress, byte[] value);

    boolean commandGetLastAuth(String deviceMacAddress, byte[] value);

    /**
     * Takes the broadcast Context and Intent rather than a MAC address and bytes.
     */
    boolean extraCurrentCommand(Context context, Intent intent);

    boolean commandChangeSetPassword(String deviceMacAddress, byte[] value);

    boolean commandSerialNo(String deviceMacAddress, byte[] value);

    boolean commandSerialNoLong(String deviceMacAddress, byte[] value);

    boolean commandGetNickName(String deviceMacAddress, byte[] value);

    boolean commandSetNickname(String deviceMacAddress, byte[] value);

    boolean commandGetPackageDescription(String deviceMacAddress, byte[] value);

    boolean commandGetFirmwareVersionPartOne(String deviceMacAddress, byte[] value);

    boolean commandSetRemoteEnforce(String deviceMacAddress, byte[] value);

    boolean commandAuthenticate(String deviceMacAddress, byte[] value);

    boolean commandSetSelfDestructPin(String deviceMacAddress, byte[] value);

    boolean commandSetUnlockKeypadCounter(String deviceMacAddress, byte[] value);

    /**
     * Command callbacks from here on share the MAC address and raw value signature.
     */
    boolean commandAppendArgument(String deviceMacAddress, byte[] value);

    boolean commandDeleteAll(String deviceMacAddress, byte[] value);

    boolean commandFactoryReset(String deviceMacAddress, byte[] value);

    boolean commandInvalidParameter(String deviceMacAddress, byte[] value);

    boolean commandInactivityTimeOutSet(String deviceMacAddress, byte[] value);

    /**
     * Unlike the other command callbacks, replyText and decryptedText arrive as Strings, with the raw
     * bytes in value.
     */
    boolean commandInactivityTimeOutGet(String deviceMacAddress, String replyText, String decryptedText, byte[] value);

    boolean commandDEKPurgeDelay(String deviceMacAddress, byte[] value);

    boolean commandGetAppData(String deviceMacAddress, byte[] value);

    boolean commandSetAppData(String deviceMacAddress, byte[] value);

    boolean commandStepAway(String deviceMacAddress, byte[] value);

    boolean commandInvalidSecure(String deviceMacAddress, byte[] value);

    boolean commandReadOnlySet(String deviceMacAddress, byte[] value);

    /**
     * replyText carries the reply as text next to the raw bytes.
     */
    boolean commandSecureStart(String deviceMacAddress, byte[] value, String replyText);

    boolean commandSecureAuthenticate(String deviceMacAddress, byte[] value);

    boolean commandSecureFinish(String deviceMacAddress, byte[] value, String replyText);

    boolean commandSecureQuery(String deviceMacAddress, byte[] value, String replyText);

    /**
     * decryptedText carries the decrypted form of value.
     */
    boolean commandOnePhoneKeyGenerate(String deviceMacAddress, byte[] value, String decryptedText);

    /**
     * state accompanies the status change as a separate int.
     */
    boolean actionStatusChange(Context context, Intent intent, int state);

    /**
     * fromSecureStatus accompanies the device ID reply together with decryptedText.
     */
    boolean commandDeviceID(String deviceMacAddress, byte[] value, String decryptedText, boolean fromSecureStatus);
}
