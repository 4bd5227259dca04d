/*
 * Drives the unlock, lock, create-password, change-password and change-name screens end to end
 * against a simulated drive in Robolectric. Each test launches through start, which reuses
 * DriveListTest's saved-drive launch and then waits for the connection sequence to end, so row 0
 * is always the drive under test. Helpers tap views, type into fields and wait on the host's clock
 * until the expected screen is on top. Many tests take a snapshot of drive.commands().size()
 * before a rejected input, to prove nothing was sent. Private receivers are reached by reflection
 * and counted through Robolectric's shadow application.
 */
package com.renranor.datalock_bt;

import static com.renranor.datalock_bt.DriveListTest.newDrive;
import static com.renranor.datalock_bt.DriveListTest.row;
import static com.renranor.datalock_bt.DriveListTest.startWithSavedDrives;
import static com.renranor.datalock_bt.DriveListTest.text;
import static com.renranor.datalock_bt.SettingsJobsTest.lockFromSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.drive.SimulatedDrive;

/** Jobs: unlock (password, remembered, biometric), lock, create password, change password, change name. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    /** Launches with the drive saved and waits until its connection chain has ended (step-away sent). */
    static AppHost start(SimulatedDrive drive) {
        AppHost host = startWithSavedDrives(drive);
        // The whole command list is searched, so a matching command sent at any point since
        // power-on ends the wait. The 300 ms afterwards lets follow-up UI updates land.
        assertTrue(host.runUntil(() -> drive.commands().stream().anyMatch(c -> c.startsWith("2e")), 20000));
        host.run(300);
        return host;
    }

    static void tap(AppHost host, View view, Class<? extends Activity> screen) {
        view.performClick();
        // screen.isInstance also accepts subclasses of the wanted screen. The 300 ms afterwards
        // gives the new screen time to lay out before its views are read.
        assertTrue(host.runUntil(() -> screen.isInstance(host.top()), 10000));
        host.run(300);
    }

    static void tapRow(AppHost host, Class<? extends Activity> screen) {
        // Always taps row 0, so these tests assume the drive under test is first in the list.
        tap(host, row(host, 0).findViewById(R.id.ll_cv), screen);
    }

    static EditText field(AppHost host, int id) {
        return host.top().findViewById(id);
    }

    static void type(AppHost host, int id, String text) {
        // setText only replaces the field's content; no button is pressed.
        field(host, id).setText(text);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one is closed, so
        // runUntil(dialogMessage() != null) waits for a visible dialog. The concatenation turns
        // the CharSequence into a String.
        return dialog == null || !dialog.isShowing() ? null
                : "" + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static void unlock(AppHost host, String password) {
        tapRow(host, UnlockActivity.class);
        type(host, R.id.et_Password, password);
        host.top().findViewById(R.id.ib_Unlock).performClick();
        // Waits up to 20 s for the list to return, then asserts row 0 reads Unlocked, so callers
        // need not check it again.
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 20000));
        assertEquals("Unlocked", text(row(host, 0), R.id.tv_Status));
    }

    static void check(AppHost host, int id, boolean on) {
        ((CompoundButton) host.top().findViewById(id)).setChecked(on);
        host.run(300);
    }

    @Test
    public void unlockALockedDriveWithItsPassword() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        assertEquals("Locked", text(row(host, 0), R.id.tv_Status));
        unlock(host, "secret12");
        assertTrue(drive.isUnlocked());
    }

    @Test
    public void emptyAndWrongPasswordsUpToTheDrivesLimit() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        tapRow(host, UnlockActivity.class);
        int sent = drive.commands().size();
        host.top().findViewById(R.id.ib_Unlock).performClick();
        host.run(500);
        // A tap with the field empty must set the error and leave the command count unchanged.
        assertEquals("Enter password", "" + field(host, R.id.et_Password).getError());
        assertEquals(sent, drive.commands().size());

        // Attempts 1 to 9 must show the remaining-attempts text with the attempt number in both
        // placeholders; for example, attempt 3 fills both with 3. Attempt 10 shows the
        // failed-attempts title instead.
        for (int attempt = 1; attempt <= 10; attempt++) {
            int count = attempt;
            type(host, R.id.et_Password, "wrong12");
            host.top().findViewById(R.id.ib_Unlock).performClick();
            assertTrue(host.runUntil(() -> dialogMessage() != null, 15000));
            assertEquals(attempt < 10 ? String.format(host.app.getString(R.string.Str_10_Attempts_Remaining), count, count)
                    : host.app.getString(R.string.Alert_10_Failed_Attempts_Title), dialogMessage());
            // attempt % 10 expects the drive's wrong-password count to equal the attempt for 1 to
            // 9 and to read 0 after the tenth.
            assertEquals(attempt % 10, drive.getWrongPasswords());   // the drive wipes itself at 10
            host.press(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 10000));
        // After the tenth failure the drive has no password, so the row reads No password and the
        // drive stays locked.
        assertEquals("No password", text(row(host, 0), R.id.tv_Status));
        assertFalse(drive.isUnlocked());
    }

    @Test
    public void aRememberedPasswordUnlocksWithoutTyping() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        unlock(host, "secret12");
        tapRow(host, SettingsActivity.class);
        check(host, R.id.sc_RememberPassword, true);
        // Turning the switch on opens a confirm dialog, which BUTTON_POSITIVE accepts before the
        // drive is locked again.
        host.press(DialogInterface.BUTTON_POSITIVE);
        lockFromSettings(host);

        row(host, 0).findViewById(R.id.ll_cv).performClick();
        // The wait needs both an unlocked drive and the list still on top, so it fails if the tap
        // opens the unlock screen and leaves it there.
        assertTrue(host.runUntil(() -> drive.isUnlocked() && host.top() instanceof DeviceScanActivity, 20000));
        assertEquals("Unlocked", text(row(host, 0), R.id.tv_Status));
    }

    @Test
    public void biometricUnlockUsesTheStoredPasswordAndAFailedPromptDoesNot() {
        ((ShadowBiometricManager) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        unlock(host, "secret12");
        tapRow(host, SettingsActivity.class);
        check(host, R.id.sc_touch_id, true);
        host.press(DialogInterface.BUTTON_POSITIVE);
        lockFromSettings(host);

        tapRow(host, UnlockActivity.class);
        int sent = drive.commands().size();
        // One failed prompt must show the Wrong Person toast, send no command and leave the drive
        // locked. The later success then completes the unlock from the same screen.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        host.run(500);
        assertEquals("Wrong Person", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, drive.commands().size());
        assertFalse(drive.isUnlocked());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 20000));
        assertTrue(drive.isUnlocked());
        assertEquals("Unlocked", text(row(host, 0), R.id.tv_Status));
    }

    @Test
    public void lockFromTheRowAndFromSettings() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        unlock(host, "secret12");
        ((SwipeLayout) row(host, 0).findViewById(R.id.sl_SwipeLayout)).open(false);
        // The swipe is opened without animation, so the lock button can be clicked at once.
        row(host, 0).findViewById(R.id.fl_LockDevice).performClick();
        assertTrue(host.runUntil(() -> "Locked".equals(text(row(host, 0), R.id.tv_Status)), 15000));
        assertFalse(drive.isUnlocked());
        // Looks only at the latest dialog, so this assumes the locking step was the last one to
        // show a dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // "Locking drive…" closed

        // Unlocks again so that the second lock, from settings, starts from an unlocked drive.
        unlock(host, "secret12");
        tapRow(host, SettingsActivity.class);
        lockFromSettings(host);
        assertFalse(drive.isUnlocked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A screen of the drive, created and started while its service connection is still on its way. */
    static <T extends Activity> ActivityController<T> beforeTheServiceConnects(Class<T> screen, SimulatedDrive drive) {
        // Only create and start run, not resume. The extras carry the drive's address under Mac
        // and isUnlock set to true.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("Mac", drive.getAddress()).putExtra("isUnlock", true)).create().start();
    }

    /** Hands the broadcast to the screen's own receiver, as Android does when it comes first. */
    static void deliver(Activity screen, Intent broadcast) {
        ((BroadcastReceiver) ReflectionHelpers.getField(screen, "mUIUpdateReceiver")).onReceive(screen, broadcast);
    }

    @Test
    public void theUnlockScreenTakesADisconnectThatComesBeforeItsService() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        ActivityController<UnlockActivity> screen = beforeTheServiceConnects(UnlockActivity.class, drive);
        // The disconnect names this drive's address, and the screen must not finish because of it.
        deliver(screen.get(), new Intent("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", drive.getAddress()));
        host.run(300);
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void theUnlockScreenListensOnceAfterHelpWasOpenedOverIt() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        tapRow(host, UnlockActivity.class);
        // Opening Help and closing it again pauses and resumes the unlock screen underneath.
        SettingsJobsTest.menu(host, R.id.menu_help);
        assertTrue(host.runUntil(() -> host.top() instanceof HelpActivity, 3000));
        SettingsJobsTest.menu(host, R.id.menu_close);
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        Object receiver = ReflectionHelpers.getField(host.top(), "mUIUpdateReceiver");
        // The receiver is matched by identity, so exactly one registration of this object for the
        // status action must exist. Two would mean resuming registered it again while the earlier
        // registration was still in place.
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED"))
                .stream().filter(r -> r == receiver).count());
    }

    @Test
    public void createPasswordScreenClosedBeforeItsServiceConnects() {
        // password(null) gives a drive with no password, which the row shows as No password.
        SimulatedDrive drive = newDrive().password(null).powerOn();
        AppHost host = start(drive);
        ActivityController<CreatePasswordActivity> screen = beforeTheServiceConnects(CreatePasswordActivity.class, drive);
        // The screen is stopped and destroyed without ever resuming. Afterwards no receiver for
        // the create-password action may remain registered.
        screen.stop().destroy();
        host.run(300);
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN")).isEmpty());
    }

    @Test
    public void createAPasswordOnABlankDriveThenItUnlocksWithIt() {
        SimulatedDrive drive = newDrive().password(null).powerOn();
        AppHost host = start(drive);
        assertEquals("No password", text(row(host, 0), R.id.tv_Status));
        tapRow(host, CreatePasswordActivity.class);
        int sent = drive.commands().size();
        // "short" has 5 characters, below the 7 that the error asks for.
        type(host, R.id.et_createPassword, "short");
        host.top().findViewById(R.id.btn_createPassword).performClick();
        assertEquals("Use at least 7 characters", "" + field(host, R.id.et_createPassword).getError());
        type(host, R.id.et_createPassword, "newpass1");
        type(host, R.id.et_confirmPassword, "newpass2");
        host.top().findViewById(R.id.btn_createPassword).performClick();
        assertEquals("Passwords do not match", "" + field(host, R.id.et_confirmPassword).getError());
        host.run(300);
        // Neither rejected tap may have sent a command.
        assertEquals(sent, drive.commands().size());

        type(host, R.id.et_confirmPassword, "newpass1");
        host.top().findViewById(R.id.btn_createPassword).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 20000));
        assertEquals("newpass1", drive.getPassword());
        assertEquals("17316e65777061737331", drive.commands().get(drive.commands().size() - 1)); // unlock "1"+"newpass1"
        assertTrue(drive.isUnlocked());
        assertEquals("Unlocked", text(row(host, 0), R.id.tv_Status));
    }

    @Test
    public void createAPasswordOnAConsumerDrive() {
        SimulatedDrive drive = newDrive().password(null).consumer(true).powerOn();
        AppHost host = start(drive);
        tapRow(host, CreatePasswordActivity.class);
        type(host, R.id.et_createPassword, "newpass1");
        type(host, R.id.et_confirmPassword, "newpass1");
        host.top().findViewById(R.id.btn_createPassword).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 20000));
        // The extra second lets any repeated command arrive before counting, so a duplicate "1a"
        // command fails the check below.
        host.run(1000);
        assertEquals("newpass1", drive.getPassword());
        assertEquals(1, drive.commands().stream().filter(c -> c.startsWith("1a")).count());
        assertTrue(drive.isUnlocked());
        assertEquals("Unlocked", text(row(host, 0), R.id.tv_Status));
    }

    @Test
    public void changeThePasswordThenTheDriveTakesOnlyTheNewOne() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        unlock(host, "secret12");
        tapRow(host, SettingsActivity.class);
        tap(host, host.top().findViewById(R.id.ll_ChangePassword), ChangePasswordActivity.class);
        int sent = drive.commands().size();
        type(host, R.id.et_oldPassword, "wrong12");
        type(host, R.id.et_NewPassword, "short");
        type(host, R.id.et_confirmNewPassword, "short");
        host.top().findViewById(R.id.btn_ChangePassword).performClick();
        // One tap reports both the wrong current password and the too-short new one.
        assertEquals("Current password is incorrect", "" + field(host, R.id.et_oldPassword).getError());
        assertEquals("Use at least 7 characters", "" + field(host, R.id.et_NewPassword).getError());
        type(host, R.id.et_oldPassword, "secret12");
        type(host, R.id.et_NewPassword, "newpass1");
        type(host, R.id.et_confirmNewPassword, "newpass2");
        host.top().findViewById(R.id.btn_ChangePassword).performClick();
        assertEquals("Passwords do not match", "" + field(host, R.id.et_confirmNewPassword).getError());
        host.run(300);
        // Both rejected taps must leave the command count unchanged.
        assertEquals(sent, drive.commands().size());

        type(host, R.id.et_confirmNewPassword, "newpass1");
        host.top().findViewById(R.id.btn_ChangePassword).performClick();
        // the screen unlocks with the old password, waits 3 s, then sends the new one
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 30000));
        assertEquals("newpass1", drive.getPassword());
        lockFromSettings(host);

        tapRow(host, UnlockActivity.class);
        type(host, R.id.et_Password, "secret12");
        host.top().findViewById(R.id.ib_Unlock).performClick();
        assertTrue(host.runUntil(() -> dialogMessage() != null, 15000));
        // The old password is now wrong, so the first failure shows the remaining-attempts text
        // with 1 in both placeholders.
        assertEquals(String.format(host.app.getString(R.string.Str_10_Attempts_Remaining), 1, 1), dialogMessage());
        host.press(DialogInterface.BUTTON_POSITIVE);
        type(host, R.id.et_Password, "newpass1");
        host.top().findViewById(R.id.ib_Unlock).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 20000));
        assertEquals("Unlocked", text(row(host, 0), R.id.tv_Status));
    }

    @Test
    public void changeTheNameShortAndLongInTwoParts() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        unlock(host, "secret12");
        tapRow(host, SettingsActivity.class);
        tap(host, host.top().findViewById(R.id.ll_ChangeName), ChangeNameActivity.class);
        int sent = drive.commands().size();
        // Two spaces only, so the name counts as blank and is rejected.
        type(host, R.id.et_ChangeName, "  ");
        host.top().findViewById(R.id.btn_changeName).performClick();
        assertEquals("Enter a name", "" + field(host, R.id.et_ChangeName).getError());
        host.run(300);
        assertEquals(sent, drive.commands().size());

        // rename returns to the settings screen, so the change-name row can be tapped again
        // straight away.
        rename(host, drive, "Office");
        tap(host, host.top().findViewById(R.id.ll_ChangeName), ChangeNameActivity.class);
        // "The long office drive" has 21 characters, more than the 12 of the first part, so it
        // goes as two commands of 12 and 9.
        rename(host, drive, "The long office drive");
        // the long one went as [0x11, first 12 characters] then "1b" with the last 9
        assertEquals("11" + hex("The long off"), drive.commands().get(drive.commands().size() - 2));
        assertEquals("1b" + hex("ice drive"), drive.commands().get(drive.commands().size() - 1));

        // Goes back from settings to the list, where row 0 must show the new name.
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 10000));
        assertEquals("The long office drive", text(row(host, 0), R.id.tv_DeviceName));
    }

    /** The unlock-by-keypad counter (no screen sends it yet) goes as four hex digits: 300 as "012c". */
    @Test
    public void theKeypadCounterGoesAsFourHexDigits() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        DeviceData data = host.service.getDeviceList().get(0);
        // The counter is incremented, then written back with setEncryptionCounter, before its
        // decimal string is sent with the session key.
        int counter = data.incrementEncryptionCounter(host.app, host.app.getString(R.string.app_name_bt));
        data.setEncryptionCounter(counter, host.app, host.app.getString(R.string.app_name_bt));
        host.service.setUnlockKeypadCounter(drive.getAddress(), 300, data.getComputeSessionKeyC(), "" + counter, false);
        // Only the presence of this exact command string is checked, within 5 s.
        assertTrue(host.runUntil(() -> drive.commands().contains("34012c"), 5000));
    }

    @Test
    public void afterALongNameADriveThatDropsOutIsSecuredAgainAtTheFirstTry() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = start(drive);
        unlock(host, "secret12");
        tapRow(host, SettingsActivity.class);
        tap(host, host.top().findViewById(R.id.ll_ChangeName), ChangeNameActivity.class);
        rename(host, drive, "The long office drive");

        // Losing power after a long rename sends the app back to the list. Commands counted from
        // seen cover only the reconnection.
        drive.powerOff();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 10000));
        int seen = drive.commands().size();
        drive.powerOn();
        assertTrue(host.runUntil(() -> drive.commands().subList(seen, drive.commands().size()).contains("2e0000"), 20000));
        // Exactly one "292a06" among the new commands shows that securing succeeded without a
        // retry.
        assertEquals(1, drive.commands().subList(seen, drive.commands().size()).stream().filter("292a06"::equals).count());
    }

    /** Types the name, sends it and checks the drive took it and the app saved it. */
    static void rename(AppHost host, SimulatedDrive drive, String name) {
        type(host, R.id.et_ChangeName, name);
        host.top().findViewById(R.id.btn_changeName).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 20000));
        assertEquals(name, drive.getName());
        // The saved list is read at position 0, so the renamed drive must be the first saved
        // entry.
        assertEquals(name, SharedPrefsUtils.getArraylistDevicePreference(host.app, "DeviceList", 2).get(0).getDeviceName());
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        // getBytes uses the platform default charset. Each byte becomes two lowercase hex digits,
        // so "A" gives "41"; a negative byte prints as its unsigned value, so -1 gives "ff".
        for (byte b : s.getBytes()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
