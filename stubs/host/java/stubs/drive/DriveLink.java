// Stand-in: a simulated Bluetooth LE drive for Robolectric runs (tests and the launcher); this is one
// GATT connection to it: the drive's services, the app's writes, and the drive's notifications.
package stubs.drive;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.renranor.datalock_resources.utils.SampleGattAttributes;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One GATT connection between the app and a {@link SimulatedDrive}. It replaces the app's callback
 * inside Robolectric's ShadowBluetoothGatt, so every call the shadow makes (connect, disconnect,
 * discovery, descriptor and characteristic writes) reaches the drive first; the drive then answers
 * the app on the main looper, as a real stack would answer asynchronously. Also holds what a real
 * drive keeps per connection: the subscriptions and the secure session.
 */
final class DriveLink extends BluetoothGattCallback {

    static final UUID DRIVE_SERVICE = UUID.fromString("92d70000-693e-58e1-b125-65669d28098c");
    static final UUID COMMAND = UUID.fromString("92d71000-693e-58e1-b125-65669d28098c");
    static final UUID STATUS = UUID.fromString("92d71001-693e-58e1-b125-65669d28098c");
    static final UUID SECURE_COMMAND = UUID.fromString("92d71002-693e-58e1-b125-65669d28098c");
    static final UUID SECURE_STATUS = UUID.fromString("92d71003-693e-58e1-b125-65669d28098c");
    static final UUID MAX_PATH_LOSS = UUID.fromString("92d71004-693e-58e1-b125-65669d28098c");

    final SimulatedDrive drive;
    final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final ShadowBluetoothGatt shadow;
    private final List<BluetoothGattService> services;
    private final Set<UUID> subscribed = new HashSet<>();
    private boolean up;
    private boolean pending = true;   // a connection attempt not yet answered

    // The secure session; it lasts as long as the connection.
    DriveCrypto crypto;
    boolean finished;          // the phone's proof was accepted
    boolean secured;           // session keys agreed (0x2C answered)
    boolean authenticated;     // the password was given on this connection
    int keyIndex;
    int lastCounter;           // highest command counter accepted
    byte[] longResponse;       // what 0x12 reads from
    final ByteArrayOutputStream appended = new ByteArrayOutputStream();
    byte[] pendingArgument;    // encrypted 0x11 argument for the next secure command

    DriveLink(SimulatedDrive drive, BluetoothGatt gatt) {
        this.drive = drive;
        this.gatt = gatt;
        this.shadow = Shadow.extract(gatt);
        this.app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        this.services = buildServices(drive);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
    }

    boolean isUp() {
        if (up && shadow.isClosed()) {
            lose(-1); // the app closed the GATT without disconnecting: the link is gone
        }
        return up;
    }

    boolean isClosed() {
        return shadow.isClosed();
    }

    boolean isPending() {
        return pending && !up && !shadow.isClosed();
    }

    /** Answers a pending connection attempt if the drive is on; otherwise it stays pending. */
    void connect() {
        if (!isPending() || !drive.isPowered()) {
            return;
        }
        ReflectionHelpers.setField(shadow, "isConnected", true);
        open();
    }

    /** The link drops; the app hears it with the given status (none if negative or closed). */
    void lose(int status) {
        if (!up) {
            return;
        }
        up = false;
        ReflectionHelpers.setField(shadow, "isConnected", false);
        drive.linkDown(this);
        if (status >= 0) {
            toApp(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** Calls the app's callback on the main looper, unless the app has closed the GATT by then. */
    private void toApp(Runnable call) {
        drive.post(0, () -> {
            if (!shadow.isClosed()) {
                call.run();
            }
        });
    }

    private void open() {
        up = true;
        pending = false;
        subscribed.clear();
        crypto = new DriveCrypto(drive.secret());
        finished = false;
        secured = false;
        authenticated = false;
        keyIndex = -1;
        lastCounter = 0;
        longResponse = null;
        appended.reset();
        pendingArgument = null;
        drive.linkUp(this);
        toApp(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Sends a notification on one of the status characteristics, if the app subscribed to it. */
    void notify(UUID uuid, byte[] value) {
        if (!isUp() || !subscribed.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value.clone());
    }

    // ---- what the shadow calls (on whatever thread the app used); the drive acts on the main looper ----

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        drive.post(0, () -> {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // BluetoothGatt.connect() on an existing GATT: a new attempt.
                if (!up) {
                    ReflectionHelpers.setField(shadow, "isConnected", false);
                    pending = true;
                    connect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // BluetoothGatt.disconnect() by the app.
                pending = false;
                lose(BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        if (!isUp()) {
            return;
        }
        // The shadow keeps discoverable services in a hash set; give them back in the drive's order.
        List<BluetoothGattService> found = ReflectionHelpers.getField(shadow, "services");
        found.clear();
        found.addAll(services);
        toApp(() -> app.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        UUID owner = descriptor.getCharacteristic().getUuid();
        boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        drive.post(0, () -> {
            if (!isUp()) {
                return;
            }
            if (enable) {
                subscribed.add(owner);
            } else {
                subscribed.remove(owner);
            }
            toApp(() -> app.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Called on the writer's thread, right after the app set the value: copy it now.
        byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
        UUID uuid = c.getUuid();
        drive.post(0, () -> {
            if (!isUp()) {
                return;
            }
            toApp(() -> app.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
            drive.post(SimulatedDrive.REPLY_DELAY_MS, () -> {
                if (isUp()) {
                    drive.onWrite(this, uuid, value);
                }
            });
        });
    }

    // ---- GATT layout ----

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalStateException("no characteristic " + uuid);
    }

    /**
     * The layout SampleGattAttributes describes: the drive service at the index its *_pos arrays
     * name, its characteristics at their indices, standard services in the other places, at least
     * five services in all.
     */
    private static List<BluetoothGattService> buildServices(SimulatedDrive drive) {
        int[][] pos = {
                SampleGattAttributes.command_Characteristics_pos,
                SampleGattAttributes.status_Characteristics_pos,
                SampleGattAttributes.secure_Command_Characteristics_pos,
                SampleGattAttributes.secure_Status_Characteristics_pos,
                SampleGattAttributes.maxPathLoss_Characteristics_pos};
        UUID[] uuids = {COMMAND, STATUS, SECURE_COMMAND, SECURE_STATUS, MAX_PATH_LOSS};
        int driveIndex = pos[0][0];
        BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            if (pos[i][0] != driveIndex || pos[i][1] < 0 || pos[i][1] >= chars.length || chars[pos[i][1]] != null) {
                throw new IllegalStateException("SampleGattAttributes positions do not form one service");
            }
            boolean notify = uuids[i].equals(STATUS) || uuids[i].equals(SECURE_STATUS);
            BluetoothGattCharacteristic c = notify
                    ? new BluetoothGattCharacteristic(uuids[i], BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ)
                    : new BluetoothGattCharacteristic(uuids[i], BluetoothGattCharacteristic.PROPERTY_WRITE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notify) {
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            chars[pos[i][1]] = c;
        }
        BluetoothGattService driveService = new BluetoothGattService(DRIVE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) {
            driveService.addCharacteristic(c);
        }

        List<BluetoothGattService> standard = new ArrayList<>();
        standard.add(standard(0x1800, 0x2A00, drive.getName()));          // Generic Access: device name
        standard.add(standard(0x1801, 0x2A05, null));                     // Generic Attribute: service changed
        standard.add(standard(0x180A, 0x2A26, drive.getFirmware()));      // Device Information: firmware
        standard.add(standard(0x180F, 0x2A19, null));                     // Battery: level
        List<BluetoothGattService> all = new ArrayList<>();
        int count = Math.max(5, driveIndex + 1);
        for (int i = 0, s = 0; i < count; i++) {
            all.add(i == driveIndex ? driveService
                    : s < standard.size() ? standard.get(s++)
                    : standard(0x1800 + 0x100 + i, 0x2A00, null));
        }
        return all;
    }

    private static BluetoothGattService standard(int service, int characteristic, String text) {
        BluetoothGattService s = new BluetoothGattService(sig(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(sig(characteristic),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(text != null ? text : "");
        s.addCharacteristic(c);
        return s;
    }

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
