/*
 * Builds and binds a BluetoothScanQueueService with one listed drive, then hands it events for
 * GONE, an address that is never listed. The tests check that a failed write, an encryption
 * timeout and the two lock tasks for that address leave the listed drive alone, clear the timer,
 * or return false instead of throwing. One test measures the CPU time of the timer's thread after
 * it fires, to check that it waits instead of looping.
 */
package com.renranor.datalock_resources.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.renranor.datalock_resources.models.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanQueueServiceTest {

    /**
     * Never added to any service, so every event for it refers to a drive outside the list.
     */
    private static final String GONE = "11:22:33:44:55:77";

    private static BluetoothScanQueueService serviceWithDrive(String address) {
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().bind().get();
        shadowOf(Looper.getMainLooper()).idle();   // the GATT callback is built on the first bind
        DeviceData drive = new DeviceData();
        drive.setDeviceAddress(address);
        service.addDevice(drive);
        return service;
    }

    @Test
    public void aFailedWriteToADriveNoLongerListedLeavesTheListedOnesAlone() {
        BluetoothScanQueueService service = serviceWithDrive("11:22:33:44:55:66");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GONE));
        // The characteristic is null and the status is GATT_FAILURE. Only the listed drive's
        // encryption flag is checked afterwards.
        service.mGattCallback.onCharacteristicWrite(gatt, null, BluetoothGatt.GATT_FAILURE);
        assertTrue(service.getDeviceList().get(0).isEncrypiton());
    }

    @Test
    public void anEncryptionTimeoutForADriveNoLongerListedClosesItsTimer() throws InterruptedException {
        BluetoothScanQueueService service = serviceWithDrive("11:22:33:44:55:66");
        service.timeOutTimerEncryption(GONE, "secureQuery");
        // Sleeps past the point where the timer fires, then expects its map entry for GONE to have
        // been removed.
        Thread.sleep(3500);
        assertFalse(service.encryptionTimeOutTimerMap.containsKey(GONE));
    }

    @Test
    public void anEncryptionTimeoutWaitsForTheDriveWithoutSpinning() throws InterruptedException {
        BluetoothScanQueueService service = serviceWithDrive("11:22:33:44:55:66");
        service.timeOutTimerEncryption("11:22:33:44:55:66", "secureQuery");
        Thread.sleep(3500);   // fired: the timer's thread now waits for a new encryption that never comes
        // Picks the first thread with a stack frame from a nested class of
        // BluetoothScanQueueService, taken to be the timer's thread.
        Thread timer = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(BluetoothScanQueueService.class.getName() + "$")))
                .findFirst().get().getKey();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long before = threads.getThreadCpuTime(timer.getId());
        Thread.sleep(1000);
        // 100_000_000 ns is 0.1 s of CPU time in a one-second window, under 10% of a core. A busy
        // loop would use close to all of it.
        assertTrue(threads.getThreadCpuTime(timer.getId()) - before < 100_000_000L);
    }

    @Test
    public void lockingADriveNoLongerListedFailsInsteadOfThrowing() throws Exception {
        BluetoothScanQueueService service = serviceWithDrive("11:22:33:44:55:66");
        // Each task is created on the service instance and run with GONE. get() blocks until the
        // task's result, and the result must be false, not an exception.
        assertFalse(service.new secureLockDev().execute(GONE, "", "1").get());
        assertFalse(service.new secureLockDevWithoutDialog().execute(GONE, "", "1").get());
    }
}
