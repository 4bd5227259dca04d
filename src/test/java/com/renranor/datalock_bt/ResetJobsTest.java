/*
 * Drives the app through Robolectric to a factory reset of a simulated drive, and checks what the
 * reset leaves behind. Helpers walk from the saved-drive list to a screen with a reset link, open
 * the serial number dialog, and type or scan a serial. They then assert on the commands the drive
 * logged after a marker count taken just before the reset, so commands sent earlier by the unlock
 * are ignored. Dialogs, toasts and permission requests are read back through Robolectric shadows
 * and the host's queue of outside intents.
 */
package com.renranor.datalock_bt;

import static com.renranor.datalock_bt.DriveListTest.row;
import static com.renranor.datalock_bt.DriveListTest.text;
import static com.renranor.datalock_resources.utils.BarcodeScanActivityTest.barcodePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.List;

import stubs.drive.SimulatedDrive;

/** Jobs: factory reset of a drive after the serial number check, typed or read from a barcode. */
@RunWith(RobolectricTestRunner.class)
public class ResetJobsTest {

    /** Unlocks the saved drive from its row, then opens its settings and the reset screen. */
    static AppHost resetScreen(SimulatedDrive drive) {
        // Row 0 is taken to be this drive, the only one saved.
        AppHost host = DriveListTest.startWithSavedDrives(drive);
        row(host, 0).findViewById(R.id.ll_cv).performClick();
        // A locked drive's row opens the unlock screen; the same tap after unlocking opens
        // Settings instead.
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        ((EditText) host.top().findViewById(R.id.et_Password)).setText(drive.getPassword());
        host.top().findViewById(R.id.ib_Unlock).performClick();
        // Waiting on the drive's state as well as the screen keeps the next tap from landing while
        // the drive still counts as locked.
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity && drive.isUnlocked(), 5000));
        row(host, 0).findViewById(R.id.ll_cv).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
        host.top().findViewById(R.id.ll_ResetDrive).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DriveResetActivity, 3000));
        return host;
    }

    /** Taps the screen's reset link and confirms: the serial number dialog is on screen. */
    static void askToReset(AppHost host, int link) {
        // The reset screen's own button opens the serial dialog at once. The links on the unlock
        // and code screens first ask for confirmation, which is accepted below. The 200 ms run
        // lets that dialog appear before press looks for it.
        host.top().findViewById(link).performClick();
        host.run(200);
        if (link != R.id.reset_device_button_reset_device_activity) {
            host.press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    static EditText serialField() {
        // Reads the newest dialog Robolectric saw, so this must be called right after askToReset,
        // before any other dialog opens.
        return ShadowDialog.getLatestDialog().findViewById(R.id.serial_number);
    }

    static void enterSerial(AppHost host, String serial) {
        // Empty or wrong serials are submitted as well, so that the app's own check is what
        // refuses them.
        serialField().setText(serial);
        host.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether a progress dialog of this screen is on screen. */
    static boolean progressShowing(Activity screen) {
        // A dialog usually holds a themed wrapper around its activity, so the context is unwrapped
        // until it is the screen itself or no longer a ContextWrapper. Only a ProgressDialog that
        // is showing and owned by this screen counts, so a dialog left over from another screen
        // cannot make this true.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && owner != screen) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog instanceof ProgressDialog && dialog.isShowing() && owner == screen) {
                return true;
            }
        }
        return false;
    }

    static List<String> sentSince(SimulatedDrive drive, int seen) {
        // Commands logged from index seen onward. seen comes from commands().size() before the
        // action, and List.subList throws if it is larger than the current size.
        return drive.commands().subList(seen, drive.commands().size());
    }

    /** The reset quotes the device id, then the drive's name is read again. */
    static void assertResetToBlank(AppHost host, SimulatedDrive drive, int position, int seen) {
        // Allows up to ten seconds for the list to come back and for "33" to appear among the new
        // commands.
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity && sentSince(drive, seen).contains("33"), 10000));
        // The expected command is "28" followed by the device id's bytes in hex: an id "AB" has
        // bytes 0x41 0x42 and gives "284142". Signum 1 keeps a high first byte from turning the
        // number negative.
        assertTrue(sentSince(drive, seen).contains("28" + new BigInteger(1, drive.getDeviceId().getBytes()).toString(16)));
        assertNull(drive.getPassword());
        // The extra run lets the list redraw the row before its status is read.
        host.run(300);
        assertEquals("No password", text(row(host, position), R.id.tv_Status));
        assertFalse(progressShowing(host.top()));
    }

    @Test
    public void resetFromSettingsLeavesABlankDriveToSetUpAgain() {
        SimulatedDrive drive = new SimulatedDrive().name("Office").password("secret12").powerOn();
        AppHost host = resetScreen(drive);
        // Preference keys use the address without colons, e.g. "11:22:33:44:55:77" becomes
        // "112233445577".
        String mac = drive.getAddress().replace(":", "");
        // The remember-password, Touch ID and proximity values are stored first, so the reset can
        // be seen to clear all three.
        Preferences.setValue(host.app, "STR_REMEMBER_" + mac, "secret12");
        Preferences.setValue(host.app, "STR_TOUCH_ID_" + mac, true);
        Preferences.setValue(host.app, "BOOL_PROXIMITY_AUTOLOCK_" + mac, true);
        // Marker: only commands logged after this count are checked.
        int seen = drive.commands().size();

        askToReset(host, R.id.reset_device_button_reset_device_activity);
        enterSerial(host, drive.getSerial());
        assertResetToBlank(host, drive, 0, seen);
        // The reset keeps the name shown on the row.
        assertEquals("Office", text(row(host, 0), R.id.tv_DeviceName));
        assertEquals("", Preferences.getString(host.app, "STR_REMEMBER_" + mac));
        assertFalse(Preferences.getBoolean(host.app, "STR_TOUCH_ID_" + mac));
        assertFalse(Preferences.getBoolean(host.app, "BOOL_PROXIMITY_AUTOLOCK_" + mac));

        // A blank drive's row leads to password creation, and the new password must reach the
        // drive.
        row(host, 0).findViewById(R.id.ll_cv).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof CreatePasswordActivity, 3000));
        ((EditText) host.top().findViewById(R.id.et_createPassword)).setText("newpass1");
        ((EditText) host.top().findViewById(R.id.et_confirmPassword)).setText("newpass1");
        host.top().findViewById(R.id.btn_createPassword).performClick();
        assertTrue(host.runUntil(() -> "newpass1".equals(drive.getPassword()), 5000));
    }

    @Test
    public void resetFromTheUnlockAndCodeScreens() {
        SimulatedDrive first = new SimulatedDrive().password("secret12").powerOn();
        SimulatedDrive second = new SimulatedDrive().address("11:22:33:44:55:77").serial("DL0000000002")
                .deviceId("B1B2C3D4").password("other123").powerOn();
        // There are two saved drives; the second sits at row 1, which is where its reset is
        // checked.
        AppHost host = DriveListTest.startWithSavedDrives(first, second);

        int seen = first.commands().size();
        row(host, 0).findViewById(R.id.ll_cv).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        askToReset(host, R.id.tv_reset_device);
        enterSerial(host, first.getSerial());
        assertResetToBlank(host, first, 0, seen);

        // the code screen as two-factor unlock opens it (DeviceScanActivity.processResponse)
        seen = second.commands().size();
        // Extras include the text "true" for showResetOption, so the code screen shows its reset
        // link. Request code 100 goes both into the extra and into startActivityForResult.
        host.top().startActivityForResult(new Intent(host.top(), ConfirmOtpActivity.class)
                .putExtra("device_address", second.getAddress()).putExtra("otp", "123456")
                .putExtra("showResetOption", "true").putExtra("request_code", 100), 100);
        assertTrue(host.runUntil(() -> host.top() instanceof ConfirmOtpActivity, 3000));
        askToReset(host, R.id.tv_reset_device);
        enterSerial(host, second.getSerial());
        assertResetToBlank(host, second, 1, seen);
    }

    @Test
    public void theSerialNumberMustMatchAndARefusedResetLeavesNoProgressBehind() {
        SimulatedDrive drive = new SimulatedDrive().password("secret12").powerOn();
        AppHost host = resetScreen(drive);
        int seen = drive.commands().size();
        // An empty serial and one that is not this drive's must both get the same toast.
        for (String serial : new String[]{"", "DL9999999999"}) {
            askToReset(host, R.id.reset_device_button_reset_device_activity);
            enterSerial(host, serial);
            assertEquals(host.app.getString(R.string.Alert_ValidSerial_Message), ShadowToast.getTextOfLatestToast());
        }
        // A full second gives any late command time to show up before the empty check.
        host.run(1000);
        assertTrue(sentSince(drive, seen).isEmpty());

        drive.deviceId("Z1Z2Z3Z4"); // the drive no longer has the id the app read from it
        askToReset(host, R.id.reset_device_button_reset_device_activity);
        // The serial matches now, so the refusal awaited below is the device id one, with up to
        // eight seconds allowed.
        enterSerial(host, drive.getSerial());
        assertTrue(host.runUntil(() -> host.app.getString(R.string.Alert_ValidDeviceID_Message)
                .equals(ShadowToast.getTextOfLatestToast()), 8000));
        host.run(300);
        // After that refusal no progress dialog remains, the reset screen stays on top and the
        // password is untouched.
        assertFalse(progressShowing(host.top()));
        assertTrue(host.top() instanceof DriveResetActivity);
        assertEquals("secret12", drive.getPassword());
    }

    @Test
    public void theBarcodeButtonReadsTheSerialNumberFromAPicture() {
        SimulatedDrive drive = new SimulatedDrive().password("secret12").powerOn();
        AppHost host = DriveListTest.startWithSavedDrives(drive);
        // The camera permission starts out denied, so the first scan has to ask for it.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        row(host, 0).findViewById(R.id.ll_cv).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        askToReset(host, R.id.tv_reset_device);
        // The serial dialog is kept to check that it stays open and empty after a failed scan.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int seen = drive.commands().size();

        // first time: the camera permission is asked for, and the picture shows no barcode
        dialog.findViewById(R.id.scan_bar_code).performClick();
        host.run(100);
        Activity unlock = host.top();
        // The permission request goes out as an intent in the host's outside queue. poll removes
        // it, so takePicture later finds only the camera intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, host.outside.poll().intent.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(unlock).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the request itself, so the grant is handed to the unlock
        // screen with the same request code.
        unlock.onRequestPermissionsResult(shadowOf(unlock).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A blank 400 by 120 bitmap holds no barcode: the scanner closes, the dialog stays up with
        // an empty field and nothing is sent.
        takePicture(host, Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888));
        assertTrue(host.top() == unlock && dialog.isShowing());
        assertEquals("", ((TextView) dialog.findViewById(R.id.serial_number)).getText().toString());
        assertTrue(sentSince(drive, seen).isEmpty());

        // The permission is granted now, so this tap goes straight to the camera. No dialog button
        // is pressed after the scan, so the decoded serial alone must start the reset.
        dialog.findViewById(R.id.scan_bar_code).performClick();
        takePicture(host, barcodePicture(drive.getSerial()));
        assertResetToBlank(host, drive, 0, seen);
    }

    /** The camera app's part: hands the picture back to the barcode scanner. */
    static void takePicture(AppHost host, Bitmap picture) {
        // The answer needs both the scanner on top and a pending outside request to reply to.
        assertTrue(host.runUntil(() -> host.top() instanceof BarcodeScanActivity && !host.outside.isEmpty(), 3000));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.peek().intent.getAction());
        // RESULT_OK, with the bitmap under "data", the extra where ACTION_IMAGE_CAPTURE returns
        // its small picture.
        host.answerOutside(Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // Returns once the scanner has closed, whether or not it found a barcode.
        assertTrue(host.runUntil(() -> !(host.top() instanceof BarcodeScanActivity), 3000));
    }
}
