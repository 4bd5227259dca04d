/*
 * Checks DeviceData on its own: a saved drive list read back through SharedPrefsUtils, and how
 * setLockStatusBytes turns raw reply bytes into lock state, flags and the wrong-password counter.
 */
package com.renranor.datalock_resources.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

    @Test
    public void savedDriveListReadsBackAsDeviceScanActivityLoadsIt() {
        DeviceData drive = new DeviceData();
        drive.setDeviceAddress("11:22:33:44:55:66");
        drive.setDeviceName("Office drive");
        CopyOnWriteArrayList<DeviceData> list = new CopyOnWriteArrayList<>();
        list.add(drive);

        // Saved and read back under the same "DeviceList" key, the way DeviceScanActivity loads
        // it.
        SharedPrefsUtils.setArraylistDevicePreference(RuntimeEnvironment.getApplication(), "DeviceList", list);
        CopyOnWriteArrayList<DeviceData> saved = SharedPrefsUtils.getArraylistDevicePreference(
                RuntimeEnvironment.getApplication(), "DeviceList", 2);

        assertEquals(1, saved.size());
        assertEquals("11:22:33:44:55:66", saved.get(0).getDeviceAddress());
        assertEquals("Office drive", saved.get(0).getDeviceName());
        // A key that was never saved gives an empty list, not null.
        assertTrue(SharedPrefsUtils.getArraylistDevicePreference(
                RuntimeEnvironment.getApplication(), "Nothing saved", 2).isEmpty());
    }

    @Test
    public void statusBytesGiveLockStateAndFlags() {
        DeviceData drive = new DeviceData();
        // secured, authenticated, unlocked; read-only, blank
        drive.setLockStatusBytes(new byte[]{0x17, 0, (byte) 0xD0, (byte) 0x82});
        assertTrue(drive.isDeviceUnLocked());
        assertEquals(R.string.Status_Unlocked, drive.getLockStatus());
        assertTrue(drive.isSecured());
        assertTrue(drive.isAuthenticated());
        assertTrue(drive.isReadOnly());
        assertTrue(drive.isBlank());

        // A different first byte and cleared flag bytes give the locked status, not read-only and
        // not blank.
        drive.setLockStatusBytes(new byte[]{0x18, 0, (byte) 0x80, 0});
        assertFalse(drive.isDeviceUnLocked());
        assertEquals(R.string.Status_Locked, drive.getLockStatus());
        assertFalse(drive.isReadOnly());
        assertFalse(drive.isBlank());
    }

    @Test
    public void sevenAndEightByteRepliesCarryTheWrongPasswordCounter() {
        DeviceData drive = new DeviceData();
        // A 7-byte reply sets the counter; here the last byte is 3.
        drive.setLockStatusBytes(new byte[]{0x17, 4, (byte) 0x80, 0, 0, 1, 3});
        assertEquals(3, drive.getWrongPasswordCounter());
        assertTrue(drive.isUnlockValid());

        drive.setLockStatusBytes(new byte[]{0x17, 4, (byte) 0x80, 0, 0, 0, (byte) 0xF6, 0});
        // 246 is 0xF6 read unsigned. A signed read would give -10.
        assertEquals(246, drive.getWrongPasswordCounter());
        assertFalse(drive.isUnlockValid());

        // Other lengths leave the counter as it was.
        drive.setLockStatusBytes(new byte[]{0x17, 4, (byte) 0x80, 0, 0, 1});
        // The 6-byte reply leaves the counter at 246, the value from the previous call, so the
        // counter is kept between calls.
        assertEquals(246, drive.getWrongPasswordCounter());
    }
}
