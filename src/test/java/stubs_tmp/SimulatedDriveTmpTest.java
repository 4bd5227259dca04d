package stubs_tmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.os.Looper;

import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.*;

import stubs.drive.SimulatedDrive;

@RunWith(RobolectricTestRunner.class)
public class SimulatedDriveTmpTest {

    static final String STATUS = "92d71001-693e-58e1-b125-65669d28098c";
    static final String SECURE_STATUS = "92d71003-693e-58e1-b125-65669d28098c";

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

    static class Cb extends BluetoothGattCallback {
        List<String> events = new ArrayList<>();
        List<byte[]> plain = new ArrayList<>();
        List<byte[]> secure = new ArrayList<>();
        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { events.add("state " + s + " " + n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { events.add("services " + s + " " + g.getServices().size()); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { events.add("desc " + d.getCharacteristic().getUuid() + " " + s); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { events.add("write " + s); }
        // the app overrides only the old overload
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            String u = c.getUuid().toString();
            if (u.equals(STATUS)) plain.add(c.getValue()); else if (u.equals(SECURE_STATUS)) secure.add(c.getValue());
        }
    }

    static class App {
        BluetoothGatt gatt; Cb cb = new Cb(); String mac; String keyC, keyS; int enc, dec;
        BluetoothGattCharacteristic ch(int[] pos) { return gatt.getServices().get(pos[0]).getCharacteristics().get(pos[1]); }
        byte[] plain(byte... cmd) {
            int n = cb.plain.size();
            BluetoothGattCharacteristic c = ch(SampleGattAttributes.command_Characteristics_pos);
            c.setValue(cmd); assertTrue(gatt.writeCharacteristic(c)); idle();
            assertEquals("one reply to " + CPPUtils.bytesString(cmd), n + 1, cb.plain.size());
            return cb.plain.get(n);
        }
        byte[] secure(String p) {
            int n = cb.secure.size();
            BluetoothGattCharacteristic c = ch(SampleGattAttributes.secure_Command_Characteristics_pos);
            c.setValue(CPPUtils.getStringByte(CPPUtils.encryptMessage(p, ++enc, keyC, mac))); assertTrue(gatt.writeCharacteristic(c)); idle();
            assertEquals("one secure reply to " + p, n + 1, cb.secure.size());
            // app's loop: counter d upward until it decrypts
            String hex = CPPUtils.bytesString(cb.secure.get(n)).replace(" ", "");
            for (int i = 0; i < 1000; i++) {
                String t = CPPUtils.native_decryptMessage(dec, hex, keyS, mac);
                if (!t.isEmpty()) return CPPUtils.getStringByte(t);
                dec++;
            }
            fail("undecryptable"); return null;
        }
        void connect(String address) {
            mac = address;
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            gatt = d.connectGatt(RuntimeEnvironment.getApplication(), false, cb, BluetoothDevice.TRANSPORT_LE);
            idle();
            assertEquals("state 0 2", cb.events.get(0));
            assertTrue(gatt.discoverServices()); idle();
            assertTrue(cb.events.contains("services 0 5"));
            assertEquals(STATUS, ch(SampleGattAttributes.status_Characteristics_pos).getUuid().toString());
            assertEquals(SECURE_STATUS, ch(SampleGattAttributes.secure_Status_Characteristics_pos).getUuid().toString());
            for (int[] pos : new int[][]{SampleGattAttributes.status_Characteristics_pos, SampleGattAttributes.secure_Status_Characteristics_pos}) {
                BluetoothGattDescriptor desc = ch(pos).getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc);
            }
            idle();
        }
        byte[] handshake(String deviceId) {
            CPPUtils.initSecurestate(mac); CPPUtils.setIdentity("*", mac); CPPUtils.composeSecureStart(mac);
            byte[] r = plain((byte) 0x29, (byte) 0x2A, (byte) 0x06);
            assertEquals(0, r[1]); assertEquals(1, r[2] & 1);
            StringBuilder s = new StringBuilder(hexAfter4(r));
            for (int off = 16; ; off += 16) {
                byte[] rr = plain((byte) 0x12, (byte) off);
                assertEquals(0, rr[1]);
                s.append(hexAfter4(rr));
                if (rr.length < 16) break;
            }
            assertTrue(CPPUtils.receiveSecureStart(s.toString(), mac));
            CPPUtils.setIdentitySerialNo("*", deviceId, mac);
            assertTrue(CPPUtils.generateKey(mac)); assertTrue(CPPUtils.computeMastersecret(mac));
            String am1 = CPPUtils.composeSecureFinish(mac);
            // app chunking: 9-byte groups over AM1 minus 8 hex chars, partial dropped; then last 8 bytes
            byte[] all = CPPUtils.getStringByte(am1.substring(0, am1.length() - 8));
            for (int j = 0; j + 9 <= all.length; j += 9) {
                byte[] c = new byte[10]; c[0] = 0x11; System.arraycopy(all, j, c, 1, 9);
                assertEquals(0, plain(c)[1]);
            }
            byte[] last = CPPUtils.getStringByte(am1.substring(am1.length() - 16));
            byte[] fin = new byte[9]; fin[0] = 0x2A; System.arraycopy(last, 0, fin, 1, 8);
            byte[] f = plain(fin);
            if (f[1] != 0) return f;
            assertEquals(1, f[2] & 1);
            String m2 = hexAfter4(f) + hexAfter4(plain((byte) 0x12, (byte) 16));
            assertTrue(CPPUtils.receiveSecureFinish(m2, mac));
            byte[] q = plain((byte) 0x2C);
            assertEquals(0, q[1]); assertEquals(0x80, q[2] & 0x80);
            String qh = CPPUtils.bytesString(q).replace(" ", "");
            int k = Integer.parseInt(qh.substring(10, 12));
            keyC = CPPUtils.computeSessionKeyIVCMD(k, mac); keyS = CPPUtils.computeSessionKeyIVRSP(k, mac);
            dec = Integer.parseInt(qh.substring(14, 16), 16); enc = Integer.parseInt(qh.substring(16, 18), 16);
            return q;
        }
        static String hexAfter4(byte[] b) { return CPPUtils.bytesString(Arrays.copyOfRange(b, 4, b.length)).replace(" ", ""); }
    }

    @Test
    public void scanSeesDriveWithAddressFilter() {
        SimulatedDrive drive = new SimulatedDrive().address("11:22:33:44:55:66").name("Office");
        List<ScanResult> seen = new ArrayList<>();
        ScanCallback cb = new ScanCallback() { @Override public void onScanResult(int t, ScanResult r) { seen.add(r); } };
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // scan started before power on sees the drive when it starts advertising
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress("11:22:33:44:55:66").build()),
                new ScanSettings.Builder().build(), cb);
        drive.powerOn(); idle();
        assertEquals(1, seen.size());
        assertEquals("11:22:33:44:55:66", seen.get(0).getDevice().getAddress());
        assertEquals("Office", seen.get(0).getScanRecord().getDeviceName());
        scanner.stopScan(cb);
        // a later scan with a non-matching filter does not; a matching one does
        List<ScanResult> seen2 = new ArrayList<>();
        ScanCallback cb2 = new ScanCallback() { @Override public void onScanResult(int t, ScanResult r) { seen2.add(r); } };
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress("AA:BB:CC:DD:EE:FF").build()),
                new ScanSettings.Builder().build(), cb2);
        assertEquals(0, seen2.size());
        scanner.stopScan(cb2);
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress("11:22:33:44:55:66").build()),
                new ScanSettings.Builder().build(), cb2);
        assertEquals(1, seen2.size());
        assertSame(drive.device(), seen2.get(0).getDevice());
        scanner.stopScan(cb2);
        drive.powerOff();
        List<ScanResult> seen3 = new ArrayList<>();
        scanner.startScan(new ScanCallback() { @Override public void onScanResult(int t, ScanResult r) { seen3.add(r); } });
        assertEquals(0, seen3.size());
    }

    @Test
    public void fullSessionAndCommands() {
        SimulatedDrive drive = new SimulatedDrive().serial("SN-0123456789ABCDEF").deviceId("A1B2C3D4").password("secret1").name("Office").packageDescription("8");
        drive.powerOn(); idle();
        App app = new App();
        app.connect("11:22:33:44:55:66");
        byte[] pd = app.plain((byte) 0x32);
        assertEquals("8", new String(pd, 4, pd.length - 4));
        byte[] fw = app.plain((byte) 0x54, (byte) 2);
        assertEquals("1.0.0", new String(fw, 4, fw.length - 4));
        byte[] id = app.plain((byte) 0x14);
        assertTrue(id.length >= 11); assertEquals('E', (char) id[10]);
        String s = new String(id); assertEquals("A1B2C3D4", s.substring(s.length() - 8));
        app.handshake("A1B2C3D4");
        byte[] role = app.secure("1531");
        assertEquals(0x15, role[0]); assertEquals(0, role[1]); assertEquals(0x80, role[2] & 0x80); assertEquals(0x31, role[4]); assertEquals(0x80, role[5] & 0x80);
        assertEquals(0, role[2] & 0x10); // locked at power on
        byte[] sn = app.secure("31");
        assertEquals(1, sn[2] & 1);
        byte[] sn2 = app.secure("520c");
        assertEquals("SN-0123456789ABCDEF", new String(sn, 4, sn.length - 4) + new String(sn2, 4, sn2.length - 4));
        byte[] dek = app.secure("35"); assertEquals(6, dek.length);
        byte[] ad = app.secure("2431"); assertEquals(7, ad.length);
        assertEquals(0, app.secure("2e0000")[1]);
        // wrong password
        byte[] w = app.secure("1731" + CPPUtils.bytesString("nope".getBytes()).replace(" ", ""));
        assertEquals(7, w.length); assertEquals(4, w[1]); assertEquals(1, w[6]); assertEquals(1, w[5]);
        // change password needs authentication
        assertEquals(8, app.secure("1a" + CPPUtils.bytesString("1newpass1".getBytes()).replace(" ", ""))[1]);
        byte[] u = app.secure("1731" + CPPUtils.bytesString("secret1".getBytes()).replace(" ", ""));
        assertEquals(0, u[1]); assertEquals(0xD0, u[2] & 0xD0); assertEquals(0, u[6]);
        assertTrue(drive.isUnlocked());
        assertEquals(0, app.secure("1a" + CPPUtils.bytesString("1newpass1".getBytes()).replace(" ", ""))[1]);
        assertEquals("newpass1", drive.getPassword());
        // long name: encrypted 11 + 7 bytes, then 1b + 9
        byte[] chunk = new byte[8]; chunk[0] = 0x11; System.arraycopy("ABCDEFG".getBytes(), 0, chunk, 1, 7);
        assertEquals(0x11, app.secure(CPPUtils.bytesString(chunk).replace(" ", ""))[0]);
        assertEquals(0, app.secure("1b" + CPPUtils.bytesString("HIJKLMNOP".getBytes()).replace(" ", ""))[1]);
        assertEquals("ABCDEFGHIJKLMNOP", drive.getName());
        byte[] nm = app.secure("33"); assertEquals("ABCDEFGHIJKLMNOP", new String(nm, 4, nm.length - 4));
        assertEquals(0, app.secure("1f01")[1]); assertTrue(drive.isReadOnly());
        byte[] lk = app.secure("18"); assertEquals(0, lk[2] & 0x10); assertEquals(0x80, lk[3] & 0x80);
        assertEquals(8, app.secure("1d05")[1]);
        app.secure("1731" + CPPUtils.bytesString("newpass1".getBytes()).replace(" ", ""));
        assertEquals(0, app.secure("1d05")[1]);
        byte[] ia = app.secure("1e31"); assertEquals(5, ia[ia.length - 1]); assertEquals(0x40, ia[3] & 0x40);
        assertEquals(0, app.secure("23" + "a100")[1]);
        assertEquals((byte) 0xa1, app.secure("2431")[5]);
        assertEquals(2, app.secure("28" + CPPUtils.bytesString("XXXXXXXX".getBytes()).replace(" ", ""))[1]);
        byte[] r = app.secure("28" + CPPUtils.bytesString("A1B2C3D4".getBytes()).replace(" ", ""));
        assertEquals(0, r[1]); assertEquals(0x02, r[3] & 0x02); assertNull(drive.getPassword());
        assertEquals("Office", drive.getName());
        // replayed counter is refused (plain NOOP with status 5)
        app.enc -= 3;
        int n = app.cb.plain.size();
        BluetoothGattCharacteristic c = app.ch(SampleGattAttributes.secure_Command_Characteristics_pos);
        c.setValue(CPPUtils.getStringByte(CPPUtils.encryptMessage("33", ++app.enc, app.keyC, app.mac))); app.gatt.writeCharacteristic(c); idle();
        assertEquals(n + 1, app.cb.plain.size()); assertEquals(0x10, app.cb.plain.get(n)[0]); assertEquals(5, app.cb.plain.get(n)[1]);
        // power off: disconnect with status 8
        drive.powerOff(); idle();
        assertEquals("state 8 0", app.cb.events.get(app.cb.events.size() - 1));
        assertFalse(drive.isConnected());
    }

    @Test
    public void tenWrongPasswordsWipe() {
        SimulatedDrive drive = new SimulatedDrive().password("secret1");
        drive.powerOn(); idle();
        App app = new App(); app.connect(drive.getAddress()); app.plain((byte) 0x14); app.handshake("A1B2C3D4");
        byte[] w = null;
        for (int i = 1; i <= 10; i++) { w = app.secure("1731" + CPPUtils.bytesString("bad".getBytes()).replace(" ", "")); assertEquals(i, w[6]); }
        assertEquals(0, w[5]); assertEquals(0x02, w[3] & 0x02); assertNull(drive.getPassword());
        w = app.secure("1731" + CPPUtils.bytesString("bad".getBytes()).replace(" ", ""));
        assertEquals(4, w[1]); assertEquals(0, w[6]);
    }

    @Test
    public void twoDrivesAndSecretMismatchAndDisconnect() {
        SimulatedDrive a = new SimulatedDrive().address("11:22:33:44:55:66").deviceId("AAAAAAAA").consumer(true);
        SimulatedDrive b = new SimulatedDrive().address("11:22:33:44:55:77").deviceId("BBBBBBBB").secret("wrongsec");
        a.powerOn(); b.powerOn(); idle();
        App appA = new App(); appA.connect(a.getAddress());
        App appB = new App(); appB.connect(b.getAddress());
        assertEquals('C', (char) appA.plain((byte) 0x14)[10]);
        appA.handshake("AAAAAAAA");
        byte[] fb = appB.handshake("BBBBBBBB");
        assertEquals(6, fb[1]); // invalid secure finalization
        byte[] la = appA.secure("19"); assertEquals(0x10, la[5]);
        byte[] u = appA.secure("1731"); assertEquals(0, u[1]); // consumer without password: empty password
        assertEquals(0, appA.secure("1a" + CPPUtils.bytesString("1pw12345".getBytes()).replace(" ", ""))[1]);
        assertEquals("pw12345", a.getPassword());
        assertNull(b.getPassword());
        // app disconnects: callback once, drive advertises again
        appA.gatt.disconnect(); idle();
        assertEquals("state 0 0", appA.cb.events.get(appA.cb.events.size() - 1));
        assertFalse(a.isConnected());
        List<ScanResult> seen = new ArrayList<>();
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(new ScanCallback() { @Override public void onScanResult(int t, ScanResult r) { seen.add(r); } });
        assertEquals(1, seen.size()); // a advertises again; b is still connected
        assertEquals(a.getAddress(), seen.get(0).getDevice().getAddress());
        // reconnect on the same gatt
        appA.cb.events.clear();
        appA.gatt.connect(); idle();
        assertEquals("state 0 2", appA.cb.events.get(0));
        assertTrue(a.isConnected());
    }

    @Test
    public void pendingConnectCompletesOnPowerOn() {
        SimulatedDrive d = new SimulatedDrive();
        d.device();
        Cb cb = new Cb();
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.getAddress()).connectGatt(RuntimeEnvironment.getApplication(), false, cb, BluetoothDevice.TRANSPORT_LE);
        idle();
        assertTrue(cb.events.isEmpty());
        d.powerOn(); idle();
        assertEquals("state 0 2", cb.events.get(0));
    }
}
