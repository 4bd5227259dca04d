package com.renranor.datalock_resources.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.renranor.datalock_resources.listeners.OnReceiveNewBroadcastListener;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.CPPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionBroadcastReceiverTest {

    @Test
    public void readsASecureReplySentUnderALaterCounterThanItHolds() {
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        DeviceData drive = new DeviceData();
        drive.setDeviceAddress("11:22:33:44:55:66");
        drive.setUUID("11:22:33:44:55:66");
        drive.setLockStatusBytes(new byte[]{0x2C, 0, (byte) 0x80, 0});
        drive.setSecureQueryPerformed(true);
        String keyS = "00112233445566778899AABBCCDDEEFF";
        drive.setComputeSessionKeyS(keyS);
        drive.setDecryptionCounter(3);
        service.addDevice(drive);

        List<byte[]> locks = new ArrayList<>();
        ActionBroadcastReceiver.setOnReceiveBroadcastListener((OnReceiveNewBroadcastListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnReceiveNewBroadcastListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("commandLock")) {
                        locks.add((byte[]) args[2]);
                    }
                    return false;
                }));

        byte[] reply = {0x18, 0, (byte) 0x80, 0};
        String encrypted = CPPUtils.encryptMessage(CPPUtils.bytesString(reply).replace(" ", ""), 7, keyS, drive.getUUID());
        Intent intent = new Intent("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", "11:22:33:44:55:66")
                .putExtra("com.renranor.datalock_bt.EXTRA_UUID", "92d71003-693e-58e1-b125-65669d28098c")
                .putExtra("com.renranor.datalock_bt.EXTRA_DATA", encrypted)
                .putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", CPPUtils.getStringByte(encrypted));
        new ActionBroadcastReceiver(service.getDeviceList(), service).onReceive(RuntimeEnvironment.getApplication(), intent);

        assertEquals(1, locks.size());
        assertArrayEquals(reply, locks.get(0));
        assertEquals(7, drive.getDecryptionCounter());
    }
}
