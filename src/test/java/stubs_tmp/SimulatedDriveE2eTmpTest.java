package stubs_tmp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.renranor.datalock_bt.DeviceScanActivity;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.drive.SimulatedDrive;

@RunWith(RobolectricTestRunner.class)
public class SimulatedDriveE2eTmpTest {
    @Test
    public void connectFromSavedList() throws Exception { run(new SimulatedDrive().serial("SN-0123456789ABCDEF").password("secret1").name("Office")); }
    @Test public void consumerPkg8() throws Exception { run(new SimulatedDrive().serial("SHORT1").consumer(true).name("Office").packageDescription("8")); }
    @Test public void mismatch() throws Exception { run(new SimulatedDrive().secret("ZZZZZZZZ")); }
    void run(SimulatedDrive drive) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceData d = new DeviceData();
        d.setDeviceAddress(drive.getAddress());
        d.setDeviceName("Office");
        CopyOnWriteArrayList<DeviceData> list = new CopyOnWriteArrayList<>();
        list.add(d);
        SharedPrefsUtils.setArraylistDevicePreference(app, "DeviceList", list);
        drive.powerOn();
        com.renranor.datalock_bt.AppHost host = new com.renranor.datalock_bt.AppHost();
        host.launch();
        int last = 0;
        for (int i = 0; i < 120; i++) {
            host.run(50);
            while (drive.commands().size() > last) {
                System.out.println("DRIVE t=" + i * 50 + " " + drive.commands().get(last++) + " connected=" + drive.isConnected());
            }
        }
        com.renranor.datalock_resources.models.DeviceData dd = host.service.getDeviceList().get(0);
        System.out.println("DRIVE app: secured=" + dd.isSecured() + " sq=" + dd.isSecureQueryPerformed() + " unlocked=" + dd.isDeviceUnLocked() + " serial=" + dd.getSerialNumber() + " idFetched=" + dd.isDeviceIDFetched() + " top=" + host.top() + " consumer=" + dd.isConsumerDrive() + " withPw=" + dd.isConsumerDriveWithPassword() + " blank=" + dd.isBlank() + " opDone=" + dd.isOperationCompleted() + " name=" + dd.getDeviceName());
        System.out.println("DRIVE commands: " + drive.commands());
        System.out.println("DRIVE connected=" + drive.isConnected());
    }
}
