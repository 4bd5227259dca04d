package com.renranor.datalock_resources.utils;

/**
 * GATT layout of the drive as the app indexes it.
 *
 * The app keeps, per device, one list of characteristics per service, in the order
 * BluetoothGatt.getServices() returns them after discovery (DeviceData.getmGattCharacteristics()).
 * Each *_pos array below is {serviceIndex, characteristicIndex} into that list of lists. The
 * service code refuses to write unless at least five service groups are present.
 *
 * Expected layout:
 * <pre>
 * service 0  0x1800 Generic Access
 * service 1  0x1801 Generic Attribute
 * service 2  0x180A Device Information
 * service 3  0x180F Battery
 * service 4  drive service
 *     characteristic 0  command          write
 *     characteristic 1  status           notify  92d71001-693e-58e1-b125-65669d28098c
 *     characteristic 2  secure command   write
 *     characteristic 3  secure status    notify  92d71003-693e-58e1-b125-65669d28098c
 *     characteristic 4  max path loss    write (one byte)
 * </pre>
 * Both notify characteristics carry the client characteristic configuration descriptor
 * (CLIENT_CHARACTERISTIC_CONFIG), which the app writes to switch notifications on. The app
 * recognises notifications by the two status UUIDs above (ActionBroadcastReceiver) and finds every
 * other characteristic only by position, so the UUIDs of the drive service, the two command
 * characteristics and the max path loss characteristic are not fixed by the app.
 */
public class SampleGattAttributes {

    /**
     * Standard Client Characteristic Configuration descriptor.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static int[] command_Characteristics_pos = {4, 0};
    public static int[] status_Characteristics_pos = {4, 1};
    public static int[] secure_Command_Characteristics_pos = {4, 2};
    public static int[] secure_Status_Characteristics_pos = {4, 3};
    public static int[] maxPathLoss_Characteristics_pos = {4, 4};

    private SampleGattAttributes() {
    }
}
