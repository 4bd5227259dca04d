/*
 * Runs the add-a-drive flow through the bound scan service and the broadcast callbacks. Binding
 * starts a scan, and each result that is neither saved nor already listed is appended to
 * scannedList. A tap stops scanning and connects that device as a candidate. After service
 * discovery the candidate's characteristics are stored and status notifications enabled. Each
 * successful command reply then fills one field and requests the next: package description, then
 * firmware version, then device ID. Every handler after the tap looks the candidate up by address
 * and does nothing when it is absent.
 */
package com.renranor.datalock_bt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.adapters.DeviceRecyclerViewForScanAdapter;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The add-a-drive screen. It scans, lists what it finds, connects the chosen drive as a connection
 * candidate and reads its package description, firmware and device ID. The drive is then added to
 * the service's device list, the list is saved and the address goes back to DeviceScanActivity,
 * which starts the secure session. While open it holds the broadcast listener.
 */
public class ScanActivity extends DataLockApplication {

    private static final String TAG = "ScanActivity";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; deviceScanResult checks
     * it before use.
     */
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * The adapter is given this same list instance, so adding here and then notifying the adapter
     * is how rows appear. Copy-on-write lets the duplicate check iterate while the list changes.
     */
    private final CopyOnWriteArrayList<DeviceData> scannedList = new CopyOnWriteArrayList<>();
    private DeviceRecyclerViewForScanAdapter scanAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_drive);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_title = toolbar.findViewById(R.id.tv_title);
        tv_title.setText(R.string.Search_Device_Title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without a result gives the caller RESULT_CANCELED, Android's default
                // result.
                finish();
            }
        });

        RecyclerView rv_scan_list = findViewById(R.id.rv_scan_list);
        rv_scan_list.setLayoutManager(new LinearLayoutManager(this));
        // position indexes scannedList. The scan is stopped first. The device is registered as a
        // candidate before connecting, so the GATT callbacks that follow find it through
        // getCandidate.
        scanAdapter = new DeviceRecyclerViewForScanAdapter(this, scannedList) {
            @Override
            public void onDeviceSelected(int position) {
                DeviceData device = scannedList.get(position);
                mBluetoothLeService.scanForDevices(false, false);
                mBluetoothLeService.addConnectedDeviceCandidate(device);
                mBluetoothLeService.connectByDevice(device.getDevice());
            }
        };
        rv_scan_list.setAdapter(scanAdapter);

        // Binding is asynchronous, so scanning starts only once onServiceConnected runs.
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, BluetoothScanQueueService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            // Nothing else scans while no drive is saved, and a start is ignored while one runs.
            mBluetoothLeService.scanForDevices(false, false);
            mBluetoothLeService.scanForDevices(true, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen registers it as the listener again.
        ActionBroadcastReceiver.setOnReceiveBroadcastListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bindService in onCreate with the same connection object.
        unbindService(mServiceConnection);
    }

    /**
     * Maps an address to its entry in the service's candidate list. A position of -1 means the
     * address is not a candidate, and the result is null.
     */
    private DeviceData getCandidate(String address) {
        int pos = mBluetoothLeService.getGattObjectPositionCandidateList(address);
        return pos == -1 ? null : mBluetoothLeService.getConnectedDeviceCandidateList().get(pos);
    }

    @Override
    public boolean deviceScanResult(Context context, Intent intent) {
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        // Addresses the service already holds in its device list are not offered again.
        if (address == null || mBluetoothLeService == null
                || mBluetoothLeService.getGattObjectPosition(address) != -1) {
            return false;
        }
        // The same address can arrive many times. Comparison ignores case, so "aa:bb:cc:dd:ee:ff"
        // matches "AA:BB:CC:DD:EE:FF".
        for (DeviceData data : scannedList) {
            if (address.equalsIgnoreCase(data.getDeviceAddress())) {
                return false;
            }
        }
        DeviceData device = new DeviceData();
        device.setDevice(intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE"));
        device.setDeviceName(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME"));
        scannedList.add(device);
        scanAdapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        DeviceData candidate = getCandidate(address);
        if (candidate == null) {
            return false;
        }
        // One inner list is built per service, in the order the service returns them.
        // status_Characteristics_pos[0] picks the service and [1] the characteristic within it.
        // The drive must expose that many of each, or get throws IndexOutOfBoundsException.
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
        for (BluetoothGattService gattService : mBluetoothLeService.getSupportedGattServices(address)) {
            mGattCharacteristics.add(new ArrayList<>(gattService.getCharacteristics()));
        }
        candidate.setmGattCharacteristics(mGattCharacteristics);
        mBluetoothLeService.setCharacteristicNotification(mGattCharacteristics
                .get(SampleGattAttributes.status_Characteristics_pos[0])
                .get(SampleGattAttributes.status_Characteristics_pos[1]), true, address);
        return false;
    }

    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] data) {
        DeviceData candidate = getCandidate(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS"));
        // Only replies whose second byte is 0 are stored; any other reply leaves the candidate
        // unchanged.
        if (candidate != null && data[1] == 0) {
            candidate.setLockStatusBytes(data);
        }
        return false;
    }

    /**
     * Hex of the reply minus its first 8 hex digits (4 bytes), decoded keeping printable ASCII,
     * cut at the first comma, with spaces removed. A payload "V 1.2,X" gives "V1.2". Replies
     * shorter than 4 bytes make substring throw.
     */
    private static String readableResponse(byte[] data) {
        String readableString = AppConstants.hexStringToReadableString(AppConstants.bytesToHex(data).substring(8).trim());
        return readableString.split(",")[0].replaceAll(" ", "");
    }

    @Override
    public boolean commandGetPackageDescription(String address, byte[] data) {
        DeviceData candidate = getCandidate(address);
        if (candidate != null && data[1] == 0) {
            candidate.setPackageDescription(readableResponse(data));
            // The next request is made only on a successful reply, so a failed reply ends the
            // chain here.
            mBluetoothLeService.getFirmwareVersion(address);
        }
        return false;
    }

    @Override
    public boolean commandGetFirmwareVersionPartOne(String address, byte[] data) {
        DeviceData candidate = getCandidate(address);
        if (candidate != null && data[1] == 0) {
            candidate.setFirmwareVersion(readableResponse(data));
            mBluetoothLeService.getDeviceID(address, candidate);
        }
        return false;
    }

    @Override
    public boolean commandDeviceID(String address, byte[] data, String requestType, boolean notificationNeeded) {
        DeviceData candidate = getCandidate(address);
        // The length check guards the read of data[10] below.
        if (candidate == null || data.length < 11 || data[1] != 0) {
            return false;
        }
        // Byte 10 read as a character; 'C' or 'c' marks a consumer drive.
        candidate.setConsumerDrive(Character.toString((char) data[10]).equalsIgnoreCase("C"));
        String dataString = new String(data);
        // The last 8 characters of the reply, decoded with the platform charset, form the device
        // id; CPPUtils later takes this id as the SRP password.
        candidate.setDeviceID(dataString.substring(dataString.length() - 8));
        candidate.setLockStatus(R.string.status_connected);
        // The device is added before the candidates are cleared, so the list saved below already
        // contains it. After clearing, getCandidate returns null for any late reply.
        mBluetoothLeService.addDevice(candidate);
        mBluetoothLeService.clearConnectionCandidates();

        SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getDeviceList());

        // The result is set before finish so that the caller receives the address under "Address".
        setResult(RESULT_OK, new Intent().putExtra("Address", address));
        finish();
        return false;
    }
}
