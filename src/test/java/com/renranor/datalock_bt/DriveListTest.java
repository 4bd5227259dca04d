package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.drive.SimulatedDrive;

/** Jobs: list, add and remove drives, connect with a secure session. */
@RunWith(RobolectricTestRunner.class)
public class DriveListTest {

    /**
     * Counter behind newDrive's addresses. It is pre-incremented, so the first call yields suffix
     * 01 and the twelfth 0C. Past 255, %02X gives three digits and the address grows by one
     * character.
     */
    private static int drives;

    /**
     * A drive at an address of its own: the app of an earlier test in this JVM is not stopped, and
     * its timers may still reconnect to the address it used.
     */
    static SimulatedDrive newDrive() {
        return new SimulatedDrive().address(String.format("11:22:33:44:66:%02X", ++drives));
    }

    /**
     * Looks a row up by adapter position in the list on the top screen.
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers must bring a row into view first, or the itemView access throws
     * NullPointerException.
     */
    static View row(AppHost host, int position) {
        RecyclerView list = host.top().findViewById(R.id.rv_deviceList);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast assumes the id names a TextView inside the row; a missing id or another view type
     * throws.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Adds the drive from the add-a-drive screen, as a user does on the first start. */
    static void addFromScanScreen(AppHost host) {
        // Each wait is bounded at 5000 ms of host time and its boolean result is ignored here, so
        // a timeout shows up later as a failed lookup.
        host.runUntil(() -> host.top() instanceof ScanActivity, 5000);
        RecyclerView found = host.top().findViewById(R.id.rv_scan_list);
        host.runUntil(() -> found.getAdapter().getItemCount() > 0, 5000);
        // The extra 100 ms lets the list lay out its first row, so the view holder at position 0
        // exists before it is clicked.
        host.run(100);
        // Only the first found entry is clicked, so with several powered drives the one listed
        // first is the one added.
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_cv).performClick();
    }

    /**
     * The checks short-circuit in this order, so row() is reached only when the list screen is on
     * top and has a row at that position. The serial match uses contains, so the row may show more
     * text around it.
     */
    static boolean secured(AppHost host, int position, String serial) {
        return host.top() instanceof DeviceScanActivity
                && ((RecyclerView) host.top().findViewById(R.id.rv_deviceList)).getAdapter().getItemCount() > position
                && text(row(host, position), R.id.tv_new_serial_no).contains(serial);
    }

    /** A drive saved by an earlier start, connected and secured after this launch. */
    static AppHost startWithSavedDrives(SimulatedDrive... drives) {
        AppHost host = new AppHost();
        // Each saved entry carries only an address; name and serial are left for the app to fill
        // in after it connects.
        java.util.concurrent.CopyOnWriteArrayList<DeviceData> saved = new java.util.concurrent.CopyOnWriteArrayList<>();
        for (SimulatedDrive drive : drives) {
            DeviceData data = new DeviceData();
            data.setDeviceAddress(drive.getAddress());
            saved.add(data);
        }
        // Written before launch, so the app reads the list on its first start.
        SharedPrefsUtils.setArraylistDevicePreference(host.app, "DeviceList", saved);
        host.launch();
        // Positions follow argument order, and each drive gets its own 15 s wait, so two drives
        // may take up to 30 s. The copy into position is needed because the lambda may only
        // capture effectively final locals.
        for (int i = 0; i < drives.length; i++) {
            int position = i;
            assertTrue(host.runUntil(() -> secured(host, position, drives[position].getSerial()), 15000));
        }
        return host;
    }

    /**
     * Two drives at the top of a list longer than the screen (ten more saved drives that are not
     * about), scrolled so that the second drive's row is the first on screen.
     */
    static AppHost scrolledPastTheFirstOfTwo(SimulatedDrive first, SimulatedDrive second) {
        AppHost host = new AppHost();
        java.util.concurrent.CopyOnWriteArrayList<DeviceData> saved = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Twelve entries: positions 0 and 1 are the powered drives, and 2 to 11 get fresh
        // addresses that no powered drive answers, making the list longer than the screen.
        for (int i = 0; i < 12; i++) {
            DeviceData data = new DeviceData();
            data.setDeviceAddress(i == 0 ? first.getAddress() : i == 1 ? second.getAddress() : newDrive().getAddress());
            saved.add(data);
        }
        SharedPrefsUtils.setArraylistDevicePreference(host.app, "DeviceList", saved);
        host.launch();
        assertTrue(host.runUntil(() -> secured(host, 0, first.getSerial()) && secured(host, 1, second.getSerial()), 20000));
        RecyclerView list = host.top().findViewById(R.id.rv_deviceList);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        host.run(300);
        // Guards the setup: if the first child were not position 1, the later assertions would not
        // be about an off-screen row.
        assertEquals(1, list.getChildAdapterPosition(list.getChildAt(0)));
        return host;
    }

    static SimulatedDrive secondDrive() {
        // A distinct serial, id and password, so its row and commands cannot be confused with a
        // drive built by newDrive alone.
        return newDrive().serial("DL0000000002").deviceId("B1B2C3D4").password("other123");
    }

    @Test
    public void aDriveWhoseRowIsOffScreenDisconnectsAndOnlyItsRowChanges() {
        SimulatedDrive first = newDrive().password("secret12").powerOn();
        SimulatedDrive second = secondDrive().powerOn();
        AppHost host = scrolledPastTheFirstOfTwo(first, second);

        // Only the off-screen drive goes away; row 1 must then stay Locked with its status icon
        // visible.
        first.powerOff();
        host.run(2000);
        assertTrue(host.top() instanceof DeviceScanActivity);
        assertEquals("Locked", text(row(host, 1), R.id.tv_Status));
        assertEquals(View.VISIBLE, row(host, 1).findViewById(R.id.iv_Status).getVisibility());
        ((RecyclerView) host.top().findViewById(R.id.rv_deviceList)).scrollToPosition(0);
        host.run(300);
        assertEquals("Disconnected", text(row(host, 0), R.id.tv_Status));
        second.powerOff();
    }

    @Test
    public void aDriveWhoseRowIsOffScreenIsSecured() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = new AppHost();
        java.util.concurrent.CopyOnWriteArrayList<DeviceData> saved = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The drive sits at the last position, 11, far off screen; the other eleven addresses have
        // no powered drive.
        for (int i = 0; i < 12; i++) {
            DeviceData data = new DeviceData();
            data.setDeviceAddress(i == 11 ? drive.getAddress() : newDrive().getAddress());
            saved.add(data);
        }
        SharedPrefsUtils.setArraylistDevicePreference(host.app, "DeviceList", saved);
        host.launch();
        // Checks the service's own list instead of the row, because row 11 is not laid out;
        // getGattObjectPosition maps the address to its index in that list.
        assertTrue(host.runUntil(() -> drive.getSerial().equals(host.service.getDeviceList()
                .get(host.service.getGattObjectPosition(drive.getAddress())).getSerialNumber()), 20000));
        assertTrue(host.top() instanceof DeviceScanActivity);
        drive.powerOff();
    }

    @Test
    public void aCommandShownOnARowThatIsOffScreenChangesNoOtherRow() {
        SimulatedDrive first = newDrive().password("secret12").powerOn();
        SimulatedDrive second = secondDrive().powerOn();
        AppHost host = scrolledPastTheFirstOfTwo(first, second);
        List<DeviceData> saved = SharedPrefsUtils.getArraylistDevicePreference(host.app, "DeviceList", 2);

        // Sends the command for the off-screen first drive and for the saved address at position
        // 11, which has no powered drive. The 200 ms after each lets the receivers run.
        for (String address : new String[]{first.getAddress(), saved.get(11).getDeviceAddress()}) {
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND")
                    .putExtra("address", address).putExtra("command", "Unlocking"));
            host.run(200);
        }
        assertTrue(host.top() instanceof DeviceScanActivity);
        // Row 1 is on screen and belongs to neither address, so its connect button must stay
        // hidden.
        assertEquals(View.GONE, row(host, 1).findViewById(R.id.btn_connect).getVisibility());
        first.powerOff();
        second.powerOff();
    }

    @Test
    public void addADriveFromTheScanScreen() {
        SimulatedDrive drive = new SimulatedDrive().name("Office").password("secret12").powerOn();
        AppHost host = new AppHost();
        host.launch();
        addFromScanScreen(host);

        assertTrue(host.runUntil(() -> secured(host, 0, "DL0000000001"), 15000));
        View row = row(host, 0);
        assertEquals("Office", text(row, R.id.tv_DeviceName));
        assertEquals("Locked", text(row, R.id.tv_Status));
        List<DeviceData> saved = SharedPrefsUtils.getArraylistDevicePreference(host.app, "DeviceList", 2);
        // Adding from the scan screen must also persist the drive's address at position 0.
        assertEquals(drive.getAddress(), saved.get(0).getDeviceAddress());
    }

    @Test
    public void aSavedDriveIsFoundAndSecuredOnTheNextStart() {
        SimulatedDrive drive = new SimulatedDrive().password("secret12").powerOn();
        AppHost host = startWithSavedDrives(drive);
        assertEquals("Locked", text(row(host, 0), R.id.tv_Status));
        assertTrue(drive.isConnected());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowReusedForADriveWithoutASerialShowsNoneOfTheOther() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = new AppHost();
        java.util.concurrent.CopyOnWriteArrayList<DeviceData> saved = new java.util.concurrent.CopyOnWriteArrayList<>();
        for (String address : new String[]{drive.getAddress(), "11:22:33:44:77:01"}) {
            DeviceData data = new DeviceData();
            data.setDeviceAddress(address);
            saved.add(data);
        }
        SharedPrefsUtils.setArraylistDevicePreference(host.app, "DeviceList", saved);
        host.launch();
        assertTrue(host.runUntil(() -> secured(host, 0, drive.getSerial()), 15000));

        RecyclerView list = host.top().findViewById(R.id.rv_deviceList);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.tv_new_serial_no));
    }

    @Test
    public void removeADriveAndTheOtherKeepsWorking() {
        SimulatedDrive first = new SimulatedDrive().password("secret12").powerOn();
        // A fixed address, serial, id and password, so the surviving drive can be told apart from
        // the first.
        SimulatedDrive second = new SimulatedDrive().address("11:22:33:44:55:77").serial("DL0000000002")
                .deviceId("B1B2C3D4").password("other123").powerOn();
        AppHost host = startWithSavedDrives(first, second);

        ((SwipeLayout) row(host, 0).findViewById(R.id.sl_SwipeLayout)).open(false);
        // The swipe was opened without animation, so the delete button is reachable at once. The
        // 200 ms lets the confirm dialog show before BUTTON_POSITIVE is pressed.
        row(host, 0).findViewById(R.id.fl_DeleteDevice).performClick();
        host.run(200);
        host.press(DialogInterface.BUTTON_POSITIVE);

        RecyclerView list = host.top().findViewById(R.id.rv_deviceList);
        // Both the adapter and the saved list must drop to one entry, and that entry must be the
        // second drive.
        assertEquals(1, list.getAdapter().getItemCount());
        List<DeviceData> saved = SharedPrefsUtils.getArraylistDevicePreference(host.app, "DeviceList", 2);
        assertEquals(1, saved.size());
        assertEquals(second.getAddress(), saved.get(0).getDeviceAddress());

        // the drive left in the list still answers: lock it from its row
        int seen = second.commands().size();
        ((SwipeLayout) row(host, 0).findViewById(R.id.sl_SwipeLayout)).open(false);
        row(host, 0).findViewById(R.id.fl_LockDevice).performClick();
        // Only commands after the snapshot seen are searched, so an "18" sent earlier during the
        // connection does not satisfy the wait.
        assertTrue(host.runUntil(() -> second.commands().subList(seen, second.commands().size()).contains("18"), 5000));
    }

    @Test
    public void aDriveWhoseSecretDoesNotMatchItsIdIsRemoved() {
        new SimulatedDrive().secret("WRONGKEY").powerOn();
        AppHost host = new AppHost();
        host.launch();
        addFromScanScreen(host);

        // The failed check must surface as a showing dialog within 15 s. Confirming it must remove
        // the drive from both the list and the saved preferences.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((RecyclerView) host.top().findViewById(R.id.rv_deviceList)).getAdapter().getItemCount());
        assertTrue(SharedPrefsUtils.getArraylistDevicePreference(host.app, "DeviceList", 2).isEmpty());
    }
}
