/*
 * Routes Bluetooth-related broadcasts to one static OnReceiveNewBroadcastListener and closes
 * per-device timers in BluetoothScanQueueService as replies arrive. onReceive handles adapter
 * state changes itself and sends every other action to onReceivedNewBroadCast, which does nothing
 * while no service was passed in. Connection, scan and admin actions are forwarded almost
 * unchanged. Data-available broadcasts are parsed by characteristic UUID: plain replies on the
 * command status characteristic are dispatched on their first byte. Replies on the secure status
 * characteristic are first decrypted with the session key and counter held in the shared
 * deviceList, then dispatched the same way. For most command codes the second byte decides whether
 * the matching timer is closed before the listener is told.
 */
package com.renranor.datalock_resources.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.listeners.OnReceiveNewBroadcastListener;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.CPPUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The action string picks the path: adapter state changes go straight to the listener, and every
 * other action goes to the service-dependent handler.
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionBroadcastReceiver";

    /**
     * Static, so one listener serves every instance, and the latest setter call replaces it for
     * all receivers. Each forwarding branch calls it without a null check, so it must be set
     * before broadcasts are delivered.
     */
    private static OnReceiveNewBroadcastListener onReceiveNewBroadcastListener;
    /**
     * Supplies the GATT position lookup used to index deviceList, and the closeTimer,
     * closeEncryptionTimer, closeCommandTimer and disconnect calls. While it is null,
     * onReceivedNewBroadCast drops every action.
     */
    BluetoothScanQueueService mBluetoothLeService;
    /**
     * Per-device state indexed by the service's GATT object position. It holds the secured and
     * secure-query flags, the session key, the UUID and the decryption counter read by the secure
     * branch.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Working copy of the current device's decryption counter. It is reloaded from deviceList
     * before each secure reply and written back only when a decryption attempt fails, so its value
     * between broadcasts is not relied on.
     */
    int decyptionCounter=0;

    /**
     * Leaves the service and the list null. A receiver built this way only forwards adapter state
     * changes, because the null service check drops everything else.
     */
    public ActionBroadcastReceiver() {
    }

    /**
     * Stores the caller's list and service references themselves. Entries the caller adds or
     * updates are seen on the next broadcast, and counter updates made here are seen by the
     * caller.
     */
    public ActionBroadcastReceiver(CopyOnWriteArrayList<DeviceData> deviceList, BluetoothScanQueueService mBluetoothLeService) {
        this.deviceList = deviceList;
        this.mBluetoothLeService = mBluetoothLeService;
    }
    /**
     * Replaces the listener for every receiver instance, including ones already registered,
     * because the field is static.
     */
    public static void setOnReceiveBroadcastListener(OnReceiveNewBroadcastListener onReceiveNewBroadcastListener){
        ActionBroadcastReceiver.onReceiveNewBroadcastListener = onReceiveNewBroadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String throws NullPointerException when the action is null, so only
        // intents that carry an action may reach this receiver.
        switch (intent.getAction()){
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // EXTRA_STATE defaults to -1 when absent, and that -1 is forwarded unchanged, so
                // the listener must tolerate it alongside the BluetoothAdapter STATE_ constants.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Runs even without a service or device list, unlike every other action.
                onReceiveNewBroadcastListener.actionStatusChange(context,intent,state);
                break;
            default:
                // All other actions go through the service-dependent handler, including the
                // platform ACTION_FOUND and ACTION_NAME_CHANGED.
                onReceivedNewBroadCast(context,intent);
        }
    }
    void onReceivedNewBroadCast(Context context, Intent intent){
        final String action = intent.getAction();
        // Read once for every action. It is null for broadcasts without this extra, such as the
        // platform ones, and is passed on as is to timer calls and listener methods.
        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        // Without a service there is no timer to close and no position to look up, so every
        // action, data replies included, is silently dropped.
        if (mBluetoothLeService != null) {
            switch (action) {
                // Platform discovery results are only logged; nothing is forwarded to the
                // listener.
                case BluetoothDevice.ACTION_FOUND:
                    AppLog.e(TAG, "onReceiveBroadcast: " + action);
                    break;
                case "com.renranor.datalock_bt.ACTION_STEP_AWAY":
                    AppLog.e(TAG, "ACTION_STEP_AWAY: " + action);
                    // Closing the command timer first means the listener runs with no command
                    // timer pending for this address.
                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                    onReceiveNewBroadcastListener.actionStepAway(context,intent);
                    break;

                case "com.renranor.datalock_bt.DEVICE_SCAN_RESULT": {

                    // Passed through without any check; the listener reads the result from the
                    // intent itself.
                    onReceiveNewBroadcastListener.deviceScanResult(context,intent);
                    break;
                }
                // Name changes are only logged, with the name taken from the platform EXTRA_NAME.
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    AppLog.e(TAG, "ACTION_NAME_CHANGED: " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME));

                    break;
                // Forwards the current-command broadcast unchanged; no timer is touched.
                case "com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND":
                    AppLog.e(TAG, "EXTRA_CURRENT_COMMAND: " + action);
                    onReceiveNewBroadcastListener.extraCurrentCommand(context,intent);
                    break;
                // Connection and disconnection are forwarded without closing any timer; of these
                // connection actions, only service discovery below closes one.
                case "com.renranor.datalock_bt.ACTION_GATT_CONNECTED":
                    AppLog.e(TAG, "ACTION_GATT_CONNECTED: " + action);
                    onReceiveNewBroadcastListener.actionGattConnected(context,intent);

                    break;
                case "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED":
                    AppLog.e(TAG, "ACTION_GATT_DISCONNECTED: " + action);
                    onReceiveNewBroadcastListener.actionGattDisconnected(context,intent);
                    break;
                // Forwarded without logging or timer handling.
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN":

                    onReceiveNewBroadcastListener.actionUpdateUiDeviceScanScreen(context,intent);
                    break;
                // The three admin actions pass only the device address, so the listener gets no
                // context or intent. The create-password call always passes true as its second
                // argument.
                case "com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID":
                    onReceiveNewBroadcastListener.actionStartCheckingDeviceID(deviceAddress);
                    break;
                case "com.renranor.datalockadmin.ACTION_START_CHANGING_NAME":
                    onReceiveNewBroadcastListener.actionStartChangingName(deviceAddress);
                    break;
                case "com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN":
                    onReceiveNewBroadcastListener.actionStartCreatingAdminPassword(deviceAddress, true);
                    break;
                case "com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED":
                    AppLog.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED: " + action);
                    // Service discovery closes the general timer for the address before the
                    // listener is called.
                    mBluetoothLeService.closeTimer(deviceAddress);
                    onReceiveNewBroadcastListener.actionGattServiceDiscovered(context,intent);
                    break;
                case "com.renranor.datalock_bt.ACTION_DATA_AVAILABLE":
                    // Without the list, replies cannot be matched to device state, so the whole
                    // data branch is skipped.
                    if (deviceList == null)
                        return;
                    // The raw bytes feed the plain status parser. The EXTRA_DATA string below is
                    // the encrypted text for the secure parser and is only logged or forwarded in
                    // the plain one.
                    byte[] data = intent.getByteArrayExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES");
                    String uuid = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UUID");
                    String current_command = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_DATA");
                    // The UUID selects the parser, so replies without one are dropped before
                    // either switch runs.
                    if (uuid == null)
                        return;

                    // Two switches on the same UUID run one after the other. A command status UUID
                    // matches only the first, a secure status UUID only the second, and any other
                    // UUID matches neither and is ignored.
                    switch (uuid) {
                        case "92d71001-693e-58e1-b125-65669d28098c"://command status characteristic
                            // At least two bytes are needed because every case below reads the
                            // second byte. Shorter replies are dropped before the listener hears
                            // of them.
                            if (data == null || data.length < 2)
                                break;

                            // The listener sees every well-formed command status reply, including
                            // command codes the switch below does not handle.
                            onReceiveNewBroadcastListener.statusCharacteristics(context,intent,data);
                            // The first byte selects the command, as named in each case comment.
                            // Codes not listed get only the statusCharacteristics call above.
                            switch (data[0]) {
                                case 16://COMMAND_NOOPERATION
                                    AppLog.e(TAG, "STATUS_NOOPERATION: " + deviceAddress);
                                    onReceiveNewBroadcastListener.commandStatusNooperation();
                                    break;
                                case 50://COMMAND_Get_Package_Description
                                    AppLog.e(TAG, "COMMAND_GET_PACKAGE_DESCRIPTION: " + deviceAddress+" : : "+ current_command);
                                    // Only a second byte of 0 closes the timer; any other value
                                    // leaves it running. For example, 50,1 keeps the timer and
                                    // 50,0 closes it.
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandGetPackageDescription(deviceAddress, data);
                                    break;
                                case 44://COMMAND_Secure_Query
                                    AppLog.e(TAG, "COMMAND_Secure_Query: " + deviceAddress+" : : "+ current_command);
                                    // The secure query reply closes the encryption timer rather
                                    // than the general timer used by the other plain commands.
                                    if(data[1]==0)
                                        mBluetoothLeService.closeEncryptionTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandSecureQuery(deviceAddress, data,current_command);
                                    break;
                                case 20://COMMAND_DeviceId
                                    AppLog.e(TAG, "COMMAND_DEVICE_ID: " + deviceAddress+" : : "+ current_command);
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    // Plain device ID replies pass null for the decrypted text and
                                    // false as the last argument. The secure branch passes the
                                    // decrypted string and true, so one listener method serves
                                    // both.
                                    onReceiveNewBroadcastListener.commandDeviceID(deviceAddress, data,null,false);
                                    break;
                                case 41://COMMAND_Secure_Start
                                    AppLog.e(TAG, "COMMAND_Secure_Start: " + deviceAddress+" : : "+ current_command);
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandSecureStart(deviceAddress, data, current_command);
                                    break;
                                case 17://COMMAND_Append_Argument
                                    AppLog.e(TAG, "COMMAND_Append_Argument: " + deviceAddress+" : : "+ current_command);
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandAppendArgument(deviceAddress,data);
                                    break;
                                case 42://COMMAND_Secure_Finish
                                    AppLog.e(TAG, "COMMAND_Secure_Finish: " + deviceAddress+" : : "+ current_command);
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandSecureFinish(deviceAddress, data, current_command);
                                    break;
                                case 18://COMMAND_ReadResponse
                                    AppLog.e(TAG, "COMMAND_Read_Response: " + deviceAddress+" : : "+ current_command);
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandReadResponse(deviceAddress,data,current_command);
                                    break;
                                case 84://COMMAND_GET_FIRMWARE_VERSION_PART_ONE
                                    AppLog.e(TAG, "COMMAND_GET_FIRMWARE_VERSION_PART_ONE: " + deviceAddress+" : : "+ current_command);
                                    if(data[1]==0)
                                        mBluetoothLeService.closeTimer(deviceAddress);
                                    onReceiveNewBroadcastListener.commandGetFirmwareVersionPartOne(deviceAddress,data);
                                    break;
                            }
                            break;
                    }
                    // Encrypted responses on the secure status characteristic
                    switch (uuid) {
                        // Secure replies carry their payload as text in EXTRA_DATA; the raw bytes
                        // read above are not used here.
                        case "92d71003-693e-58e1-b125-65669d28098c"://secure status characteristic
                            // A position of -1 means the service has no GATT object for this
                            // address, and deviceList would throw on that index. A null EXTRA_DATA
                            // leaves nothing to decrypt.
                            if (mBluetoothLeService.getGattObjectPosition(deviceAddress) == -1 || current_command == null)
                                break;
                            AppLog.e(TAG, "secure_Status_Characteristics: ");
                            // The position is looked up again on every access and used directly as
                            // an index into deviceList, so the service's GATT objects and
                            // deviceList must share one order. Replies from devices not both
                            // secured and secure-queried are dropped without a listener call.
                            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).isSecured() && deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).isSecureQueryPerformed()) {
                                // Starting from the stored value lets each reply continue from the
                                // counter the previous reply left behind.
                                decyptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).getDecryptionCounter();

                                // Spaces are stripped before decryption, so "A1 B2" is passed on
                                // as "A1B2".
                                String encrypted_command = current_command.replace(" ", "");
                                // An empty result means the counter is out of step; the next counters are
                                // tried, at most 255 past the held one (the secure query reports counters
                                // as one byte), so a reply that never decrypts ends the loop.
                                for (int i = decyptionCounter, last = i + 255; i <= decyptionCounter && i <= last; i++) {
                                    // Each pass decrypts with decyptionCounter, not i. The loop
                                    // continues only while i has not passed that counter, so a
                                    // failed pass, which raises the counter, lets it go on, and
                                    // any other outcome ends it. With a stored counter of 5, an
                                    // empty result stores 6; a result decrypted with 6 is then
                                    // handled, i reaches 7, and the loop stops.
                                    String transfer_decrypted_data = CPPUtils.native_decryptMessage(decyptionCounter, encrypted_command, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).getComputeSessionKeyS(), deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).getUUID());
                                    Log.d(TAG, "DBTE : Encrypted String : " + encrypted_command);
                                    Log.d(TAG, "DBTE : Decrypted String length : " + transfer_decrypted_data.length());
                                    Log.d(TAG, "DBTE : Decryption Counter : " + decyptionCounter);

                                    // Empty output means the counter did not fit. The counter is
                                    // raised and saved to the device before the next try, so the
                                    // device keeps the advanced value even if no counter works.
                                    if (transfer_decrypted_data.length() == 0) {
                                        decyptionCounter++;
                                        Log.i(TAG, "DBTE : Incremented Decryption Counter : " + decyptionCounter);
                                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress)).setDecryptionCounter(decyptionCounter);
                                    } else if (transfer_decrypted_data.length() > 2) {

                                        // Reached only for text longer than two characters; output
                                        // of one or two characters ends the loop with no listener
                                        // call.
                                        byte[] secure_status_data = CPPUtils.getStringByte(transfer_decrypted_data);
                                        // Two bytes are required for the second-byte checks.
                                        // Continue also ends the loop here, because the counter
                                        // did not change.
                                        if (secure_status_data == null || secure_status_data.length < 2)
                                            continue;
                                        // Called for every well-formed decrypted reply before the
                                        // command switch, including codes not handled below.
                                        onReceiveNewBroadcastListener.secureStatusCharacteristics(context,intent,secure_status_data);
                                        // Here a second byte of 1 keeps the timer running and any
                                        // other value closes it, unlike the plain replies, where
                                        // only 0 closes it. Code 40 always closes its timer, and
                                        // codes 16, 17, 29 and 37 close none.
                                        switch (secure_status_data[0]) {
                                            case 16: //COMMAND_NOOPERATION
                                                // Decrypted no-operation replies are forwarded with
                                                // no timer change.
                                                onReceiveNewBroadcastListener.commandStatusNooperation();
                                                break;
                                            case 17: //COMMAND_Append_Argument
                                                AppLog.e(TAG, "COMMAND_Append_Argument: " + deviceAddress+" : : "+(int) secure_status_data[1]);
                                                onReceiveNewBroadcastListener.commandAppendArgument(deviceAddress,secure_status_data);
                                                break;
                                            case 20: { //COMMAND_DeviceId
                                                AppLog.e(TAG, "COMMAND_DEVICE_ID: " + deviceAddress+" : : "+(int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeTimer(deviceAddress);
                                                // Gets the decrypted text and true, unlike the plain
                                                // device ID case.
                                                onReceiveNewBroadcastListener.commandDeviceID(deviceAddress, secure_status_data, transfer_decrypted_data, true);

                                                break;
                                            }
                                            // Role, last-auth, both serial number and get-app-data
                                            // replies close the encryption timer. Device ID and
                                            // inactivity-get close the general timer, and the
                                            // remaining timer-closing codes close the command
                                            // timer.
                                            case 21://COMMAND_GETROLE
                                                AppLog.e(TAG, "COMMAND_GETROLE: " + deviceAddress+" : :" + (int) secure_status_data[1]);

                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeEncryptionTimer(deviceAddress);

                                                onReceiveNewBroadcastListener.commandGetRole(deviceAddress,secure_status_data);

                                                break;
                                            case 22://COMMAND_AUTHENTICATE
                                                Log.e(TAG, "COMMAND_AUTHENTICATE: " + deviceAddress+" : : " +  (int) secure_status_data[1]);
                                                // Any second byte other than 1 closes the command
                                                // timer, so 0 or 4 closes it and 1 leaves it
                                                // running.
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                else if (secure_status_data[1] == 4) {
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                }
                                                onReceiveNewBroadcastListener.commandAuthenticate(deviceAddress,secure_status_data);

                                                break;
                                            case 23: //UNLOCK
                                                AppLog.e(TAG, "COMMAND_UNLOCK: " + deviceAddress+" : : " +  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                else if (secure_status_data[1] == 4) {
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                }
                                                onReceiveNewBroadcastListener.commandUnlock(deviceAddress,secure_status_data);


                                                break;
                                            case 24: //LOCK
                                                Log.e(TAG, "COMMAND_LOCK: " + deviceAddress+" : : " +  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandLock(context,deviceAddress,secure_status_data);

                                                break;
                                            case 25: //COMMAND_GET_LASTAUTH
                                                Log.e(TAG, "COMMAND_GET_LAST_AUTH: " + deviceAddress+" : : " +  (int) secure_status_data[1] );
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeEncryptionTimer(deviceAddress);

                                                onReceiveNewBroadcastListener.commandGetLastAuth(deviceAddress,secure_status_data);
                                                break;
                                            case 26: //COMMAND_CHANGESETPASSWORD
                                                Log.e(TAG, "COMMAND_CHANGESETPASSWORD: " + deviceAddress+" : : " +  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                // A second byte of 4 also shows a
                                                // provisioning-failed alert and disconnects the
                                                // device; the listener is still called afterwards
                                                // with the same bytes.
                                                if (secure_status_data[1] == 4) {
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                    // The alert text is read from string resources
                                                    // through the broadcast's context.
                                                    AppConstants.ShowAlertWithOneButton(context.getString(R.string.Message_Provisioning_Failed), context.getString(R.string.Alert_Failed_message), context.getResources().getString(R.string.Alert_Ok), false, context);

                                                    // Disconnection happens after the alert call and
                                                    // before the listener is notified.
                                                    mBluetoothLeService.disconnect(deviceAddress);
                                                }
                                                onReceiveNewBroadcastListener.commandChangeSetPassword(deviceAddress,secure_status_data);

                                                break;
                                            case 40: //COMMAND_FACTORYRESET
                                                Log.e(TAG, "COMMAND_FACTORYRESET: " + deviceAddress+" : : "+ (int) secure_status_data[1]);
                                                // Factory reset closes the command timer whatever
                                                // the second byte is.
                                                mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandFactoryReset(deviceAddress,secure_status_data);

                                                break;
                                            case 39: //COMMAND_DELETEALL
                                                Log.e(TAG, "COMMAND_DELETEALL: " + deviceAddress+" : : "+ (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandDeleteAll(deviceAddress,secure_status_data);
                                                break;
                                            case 46: //STEP AWAY
                                                Log.e(TAG, "COMMAND_STEP_AWAY: " + deviceAddress+" : : "+ (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                else if (secure_status_data[1] == 2) {
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                }
                                                onReceiveNewBroadcastListener.commandStepAway(deviceAddress,secure_status_data);

                                                break;
                                            case 33: //Remote Enforcement
                                                Log.e(TAG, "COMMAND_SET_REMOTE_ENFORCED: " + deviceAddress+" : : "+  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandSetRemoteEnforce(deviceAddress,secure_status_data);
                                                break;
                                            case 49: //COMMAND_SERIAL_NO
                                                AppLog.e(TAG, "COMMAND_SERIAL_NO: " + deviceAddress+" : : "+ (int) secure_status_data[1]);
                                                if (secure_status_data[1] != 1)
                                                    mBluetoothLeService.closeEncryptionTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandSerialNo(deviceAddress, secure_status_data);
                                                break;
                                            case 82: //COMMAND_SERIAL_NO_LONG
                                                AppLog.e(TAG, "COMMAND_SERIAL_NO_LONG: " + deviceAddress+" : : "+ (int) secure_status_data[1]);
                                                if (secure_status_data[1] != 1)
                                                    mBluetoothLeService.closeEncryptionTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandSerialNoLong(deviceAddress,secure_status_data);
                                                break;

                                            case 27: //COMMAND_SETNICKNAME
                                                Log.e(TAG, "COMMAND_SETNICKNAME: " + deviceAddress+" : : "+ (int) secure_status_data[1] );
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandSetNickname(deviceAddress,secure_status_data);

                                                break;
                                            case 51: //COMMAND_GET_NICKNAME
                                                Log.e(TAG, "COMMAND_GET_NICKNAME: " + deviceAddress+" : : "+  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandGetNickName(deviceAddress,secure_status_data);
                                                break;

                                            case 29: //Set Inactivity time
                                                Log.e(TAG, "COMMAND_INACTIVITYTIMEOUTSET: " + deviceAddress+" : : " +  (int) secure_status_data[1]);

                                                // Unlike its neighbours, this code closes no timer.
                                                onReceiveNewBroadcastListener.commandInactivityTimeOutSet(deviceAddress,secure_status_data);

                                                break;
                                            case 30: //COMMAND_INACTIVITYTIMEOUTGET

                                                AppLog.e(TAG, "COMMAND_INACTIVITYTIMEOUTGET: " + deviceAddress+" : : " +  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeTimer(deviceAddress);
                                                // Gets the encrypted EXTRA_DATA text, the decrypted
                                                // text and the bytes; it is the only secure case
                                                // that forwards all three.
                                                onReceiveNewBroadcastListener.commandInactivityTimeOutGet(deviceAddress,current_command,transfer_decrypted_data,secure_status_data);

                                                break;
                                            case 52: //COMMAND_UNLOCK_KEYPAD_COUNTER

                                                // Logs the whole reply as hex rather than only the
                                                // second byte, as the purge-delay case does.
                                                AppLog.e(TAG, "COMMAND_UNLOCK_KEYPAD_COUNTER: " + deviceAddress+" : : " +  AppConstants.bytesToHex(secure_status_data));
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandSetUnlockKeypadCounter(deviceAddress,secure_status_data);

                                                break;

                                            case 31: //COMMAND_ReadOnlySet
                                                Log.e(TAG, "COMMAND_ReadOnlySet: " + deviceAddress+" : : "+  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);

                                                onReceiveNewBroadcastListener.commandReadOnlySet(deviceAddress, secure_status_data);

                                                break;
                                            case 53: //COMMAND_DEK_PURGE_DELAY

                                                AppLog.e(TAG, "COMMAND_DEK_PURGE_DELAY: " + deviceAddress+" : : "+  AppConstants.bytesToHex(secure_status_data));
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandDEKPurgeDelay(deviceAddress, secure_status_data);
                                                break;
                                            case 35: //COMMAND_SET_APP_DATA
                                                Log.e(TAG, "COMMAND_SET_APP_DATA: " + deviceAddress+" : : "+  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                                                onReceiveNewBroadcastListener.commandSetAppData(deviceAddress, secure_status_data);
                                                break;
                                            case 36: //COMMAND_GET_APP_DATA
                                                Log.e(TAG, "COMMAND_GET_APP_DATA: " + deviceAddress+" : : "+  (int) secure_status_data[1]);
                                                if(secure_status_data[1]!=1)
                                                    mBluetoothLeService.closeEncryptionTimer(deviceAddress);
                                                else if(secure_status_data[1]==4){
                                                    mBluetoothLeService.closeEncryptionTimer(deviceAddress);
                                                }
                                                onReceiveNewBroadcastListener.commandGetAppData(deviceAddress, secure_status_data);
                                                break;
                                            case 37: //COMMAND_ONEPHONE_KEY
                                                Log.e("DBTE decrypted"+deviceAddress, "COMMAND_ONEPHONEKEYGENERATE " + (int) secure_status_data[1]);
                                                // No timer is closed. The listener gets the
                                                // decrypted text along with the bytes, and the log
                                                // tag includes the device address.
                                                onReceiveNewBroadcastListener.commandOnePhoneKeyGenerate(deviceAddress, secure_status_data, transfer_decrypted_data);

                                                break;


                                        }
                                    }
                                }
                            }
                            break;

                    }
            }
        }
    }
}
