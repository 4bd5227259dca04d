/*
 * Checks CPPUtils against DriveCrypto, which plays the drive's side. The tests cover three things:
 * an encrypted message that opens only with its own counter and key, a full secure handshake that
 * leaves both sides with the same session keys, and a handshake that the drive refuses because its
 * device ID differs. Every CPPUtils call names the session by the same UUID string, and the
 * handshake calls follow the order DeviceScanActivity uses.
 */
package com.renranor.datalock_resources.utils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import stubs.drive.DriveCrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CPPUtilsTest {

    private static final String UUID = "AA:BB:CC:DD:EE:FF";
    private static final String DEVICE_ID = "12345678";

    @Test
    public void messageDecryptsOnlyWithItsCounterAndKey() {
        String key = "00112233445566778899AABBCCDDEEFF";
        String other = "FFEEDDCCBBAA99887766554433221100";
        String enc = CPPUtils.encryptMessage("1531", 7, key, UUID);
        assertEquals("1531", CPPUtils.native_decryptMessage(7, enc, key, UUID));
        // With a counter one higher, or with another key, decryption yields "" rather than the
        // text.
        assertEquals("", CPPUtils.native_decryptMessage(8, enc, key, UUID));
        assertEquals("", CPPUtils.native_decryptMessage(7, enc, other, UUID));
    }

    /** Phone calls in DeviceScanActivity's order; returns the AM1 the drive rebuilds from the frames. */
    private static byte[] phoneHandshake(DriveCrypto drive) {
        CPPUtils.initSecurestate(UUID);
        CPPUtils.setIdentity("*", UUID);
        CPPUtils.composeSecureStart(UUID);
        CPPUtils.printSecureState(UUID);
        // bytesString separates bytes with spaces; these are removed because the hex is passed on
        // as one continuous run.
        String secureString = CPPUtils.bytesString(drive.start()).replace(" ", "");
        assertTrue(CPPUtils.receiveSecureStart(secureString, UUID));
        CPPUtils.setIdentitySerialNo("*", DEVICE_ID, UUID);
        CPPUtils.generateKey(UUID);
        CPPUtils.computeMastersecret(UUID);
        String am1 = CPPUtils.composeSecureFinish(UUID);
        // 0x11 frames: 9-byte groups of AM1 less its last 4 bytes (a partial group is dropped),
        // then 0x2A with AM1's last 8 bytes, as DeviceScanActivity.commandReadResponse sends them
        byte[] all = CPPUtils.getStringByte(am1);
        ByteArrayOutputStream appended = new ByteArrayOutputStream();
        // For example, a 48-byte AM1 gives (48 - 4) / 9 * 9 = 36 bytes, four full groups.
        appended.write(all, 0, (all.length - 4) / 9 * 9);
        // The last 16 hex characters are AM1's last 8 bytes.
        byte[] last8 = CPPUtils.getStringByte(am1.substring(am1.length() - 16));
        return DriveCrypto.assembleAM1(appended.toByteArray(), last8);
    }

    @Test
    public void handshakeYieldsMatchingSessionKeys() {
        DriveCrypto drive = new DriveCrypto(DEVICE_ID);
        // finish returns the drive's reply M2, or null when it rejects the AM1.
        byte[] m2 = drive.finish(phoneHandshake(drive));
        assertNotNull(m2);
        assertTrue(CPPUtils.receiveSecureFinish(CPPUtils.bytesString(m2).replace(" ", ""), UUID));
        String keyC = CPPUtils.computeSessionKeyIVCMD(3, UUID);
        String keyS = CPPUtils.computeSessionKeyIVRSP(3, UUID);
        // 32 hex characters, that is a 16-byte key.
        assertEquals(32, keyC.length());
        // For counter 3 the drive must derive the same command and response keys, in that order.
        assertArrayEquals(new String[]{keyC, keyS}, drive.sessionKeys(3));
        byte[] command = CPPUtils.getStringByte(CPPUtils.encryptMessage("1531", 5, keyC, UUID));
        assertArrayEquals(new byte[]{0x15, 0x31}, drive.decrypt(5, command));
        // The drive encrypts the reply bytes 15 00 80 00 31 80 with counter 2, and the phone must
        // read them back as that hex.
        String reply = CPPUtils.bytesString(drive.encrypt(2, new byte[]{0x15, 0, (byte) 0x80, 0, 0x31, (byte) 0x80}));
        assertEquals("150080003180", CPPUtils.native_decryptMessage(2, reply.replace(" ", ""), keyS, UUID));
    }

    @Test
    public void handshakeWithWrongDeviceIdIsRefused() {
        DriveCrypto drive = new DriveCrypto("87654321");
        // The drive was built with another device ID than the phone sends, so it returns no M2.
        assertNull(drive.finish(phoneHandshake(drive)));
        // A reply of 32 zero bytes is not accepted as a secure finish.
        assertFalse(CPPUtils.receiveSecureFinish(CPPUtils.bytesString(new byte[32]).replace(" ", ""), UUID));
        // After the refused finish no session key is derived, so an empty string comes back.
        assertEquals("", CPPUtils.computeSessionKeyIVCMD(3, UUID));
    }
}
