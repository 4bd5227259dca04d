/*
 * Feeds ActionBroadcastReceiver data-available intents for one secured drive held by a
 * BluetoothScanQueueService. Each reply is encrypted with CPPUtils under a chosen key and counter,
 * then passed straight to onReceive. A proxy listener records each commandLock reply, so the tests
 * can check which replies were decrypted, whether the drive's decryption counter moved, and what
 * the app reported.
 */
package com.renranor.datalock_resources.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.listeners.OnReceiveNewBroadcastListener;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.CPPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionBroadcastReceiverTest {

    /**
     * The session key given to the drive. Replies encrypted under any other key cannot be
     * decrypted.
     */
    private static final String KEY_S = "00112233445566778899AABBCCDDEEFF";

    private final BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
    private final DeviceData drive = new DeviceData();
    /**
     * The third argument of each commandLock call, one entry per decrypted lock reply.
     */
    private final List<byte[]> locks = new ArrayList<>();

    /** A secured drive holding decryption counter 3, and a listener that records lock replies. */
    public ActionBroadcastReceiverTest() {
        drive.setDeviceAddress("11:22:33:44:55:66");
        drive.setUUID("11:22:33:44:55:66");
        drive.setLockStatusBytes(new byte[]{0x2C, 0, (byte) 0x80, 0});
        drive.setSecureQueryPerformed(true);
        drive.setComputeSessionKeyS(KEY_S);
        drive.setDecryptionCounter(3);
        service.addDevice(drive);
        // The listener is set through a static method, and each test instance replaces it. The
        // proxy returns false for every method called and records only commandLock.
        ActionBroadcastReceiver.setOnReceiveBroadcastListener((OnReceiveNewBroadcastListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnReceiveNewBroadcastListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("commandLock")) {
                        locks.add((byte[]) args[2]);
                    }
                    return false;
                }));
    }

    /** Hands the receiver a secure reply encrypted under this key and counter. */
    private void receive(byte[] reply, String key, int counter) {
        // The hex text has its spaces removed before it is encrypted with the given counter and
        // the drive's UUID.
        String encrypted = CPPUtils.encryptMessage(CPPUtils.bytesString(reply).replace(" ", ""), counter, key, drive.getUUID());
        Intent intent = new Intent("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", "11:22:33:44:55:66")
                .putExtra("com.renranor.datalock_bt.EXTRA_UUID", "92d71003-693e-58e1-b125-65669d28098c")
                .putExtra("com.renranor.datalock_bt.EXTRA_DATA", encrypted)
                .putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", CPPUtils.getStringByte(encrypted));
        // Called directly on the calling thread, with no broadcast sent.
        new ActionBroadcastReceiver(service.getDeviceList(), service).onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void readsASecureReplySentUnderALaterCounterThanItHolds() {
        byte[] reply = {0x18, 0, (byte) 0x80, 0};
        // The counter is 7, while the drive holds 3. The reply must still be read, and the drive's
        // counter must move up to 7.
        receive(reply, KEY_S, 7);

        assertEquals(1, locks.size());
        assertArrayEquals(reply, locks.get(0));
        assertEquals(7, drive.getDecryptionCounter());
    }

    @Test
    public void aSecureReplyThatNeverDecryptsIsGivenUp() throws InterruptedException {
        // Runs on its own daemon thread so a receiver that never gives up cannot hang the test
        // run. The join waits at most 10 s, and the thread must have finished by then with nothing
        // recorded.
        Thread receiving = new Thread(() -> receive(new byte[]{0x18, 0, (byte) 0x80, 0}, "FFEEDDCCBBAA99887766554433221100", 4));
        receiving.setDaemon(true);
        receiving.start();
        receiving.join(10000);
        assertFalse(receiving.isAlive());
        assertTrue(locks.isEmpty());
    }

    @Test
    public void aPasswordChangeFailingProvisioningIsReported() {
        // Counter 4 is one past the drive's 3. Idling the main looper lets the toast posted there
        // be shown before it is read.
        receive(new byte[]{0x1A, 4, (byte) 0x80, 0}, KEY_S, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Alert_Failed_message), ShadowToast.getTextOfLatestToast());
    }
}
