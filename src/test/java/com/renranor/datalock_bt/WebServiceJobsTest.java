package com.renranor.datalock_bt;

import static com.renranor.datalock_bt.DriveListTest.newDrive;
import static com.renranor.datalock_bt.DriveListTest.row;
import static com.renranor.datalock_bt.DriveListTest.startWithSavedDrives;
import static com.renranor.datalock_bt.PasswordJobsTest.dialogMessage;
import static com.renranor.datalock_bt.SettingsJobsTest.openSettings;
import static com.renranor.datalock_bt.SettingsJobsTest.switchOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;


import com.goodiebag.pinview.Pinview;
import com.renranor.datalock_resources.webservices.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.drive.SimulatedDrive;
import stubs.webservice.WebServiceStandIn;

/** Jobs that call the web service: password recovery, forgot password, 2FA, remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest {

    private final WebServiceStandIn web = new WebServiceStandIn();

    @Before
    public void setUp() throws Exception {
        // the host's part: the default network reaches the internet
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric shadows mark the active network as able to reach the internet, so the app
        // finds a connection when the jobs start.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Started after the network is set up. The no-connection test stops it again so that the
        // app's calls cannot reach a server.
        web.start();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Clicks the card of the first saved row. The tests show where this leads from the drive's
     * state: CreatePasswordActivity when the drive has no password, UnlockActivity when it is
     * locked, SettingsActivity when it is unlocked, and the code screen first when 2FA is on and
     * the drive is locked.
     */
    static void tapRow(AppHost host) {
        row(host, 0).findViewById(R.id.ll_cv).performClick();
    }

    /** Turns a Settings switch and answers its dialog with the positive button. */
    static void turn(AppHost host, int id, boolean on) {
        // setChecked triggers the switch's handler, which asks for confirmation. The 200 ms run
        // gives the dialog time to show, so the positive press lands on it.
        switchOf(host, id).setChecked(on);
        host.run(200);
        host.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** On the phone screen: types the number and confirms it. */
    static void enterPhone(AppHost host, String number) {
        assertTrue(host.runUntil(() -> host.top() instanceof PasswordRecoveryActivity, 3000));
        ((EditText) host.top().findViewById(R.id.phone_number_edit_text_password_recovery_activity)).setText(number);
        host.top().findViewById(R.id.continue_button_password_recovery_activity).performClick();
        host.run(200);
        // Continuing opens a confirmation dialog, and the positive press accepts it so the SMS
        // request is sent.
        host.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** On the code screen: types the code, or with null the one last sent by SMS. */
    void typeCode(AppHost host, String code) {
        assertTrue(host.runUntil(() -> host.top() instanceof ConfirmOtpActivity, 5000));
        ((Pinview) host.top().findViewById(R.id.pinview)).setText(code != null ? code : web.lastCode());
        host.top().findViewById(R.id.confirm_button_confirm_otp_activity).performClick();
    }

    static boolean showing(AppHost host, int message, long millis) {
        // Returns the wait's result instead of asserting it, so a caller can check that a message
        // never appears, as serverRefusalsAndAnUnpaidLicence does with assertFalse.
        return host.runUntil(() -> host.app.getString(message).equals(dialogMessage()), millis);
    }

    @Test
    public void passwordRecoveryFromSettings() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = openSettings(drive);

        turn(host, R.id.password_recovery_switch_settings_activity, true);
        enterPhone(host, "555 123-4567");
        // A wrong code first: the app must show Sms_Code_notvalid and keep the code screen open,
        // so the retry with the real code can follow.
        typeCode(host, "0");
        assertTrue(showing(host, R.string.Sms_Code_notvalid, 1000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        typeCode(host, null);
        assertTrue(showing(host, R.string.Password_recovery_set_desc, 10000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 5000));
        // Turning password recovery on sets bit 0x40 of the drive's first app-data byte.
        assertEquals(0x40, drive.getAppData()[0] & 0x40);
        assertEquals("secret12", web.storedPassword(drive.getSerial()));

        // the switch stays on, and a password change reaches the server's copy
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
        // Gives the settings screen time to read the drive before the switch state is checked.
        host.run(500);
        assertTrue(switchOf(host, R.id.password_recovery_switch_settings_activity).isChecked());
        host.top().findViewById(R.id.ll_ChangePassword).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChangePasswordActivity, 3000));
        host.run(300);
        ((EditText) host.top().findViewById(R.id.et_oldPassword)).setText("secret12");
        ((EditText) host.top().findViewById(R.id.et_NewPassword)).setText("newpass1");
        ((EditText) host.top().findViewById(R.id.et_confirmNewPassword)).setText("newpass1");
        host.top().findViewById(R.id.btn_ChangePassword).performClick();
        // The change goes to both the drive and the server. The wait allows up to 15 s for the
        // server's copy to become newpass1.
        assertTrue(host.runUntil(() -> "newpass1".equals(web.storedPassword(drive.getSerial())), 15000));
        assertEquals("newpass1", drive.getPassword());
        assertTrue(web.urls.stream().noneMatch(url -> url.contains("secret12") || url.contains("newpass1")));
    }

    @Test
    public void passwordRecoveryOfferedAfterCreatingAPassword() {
        // With no password set, tapping the row opens CreatePasswordActivity, and after the
        // password is created the app offers recovery.
        SimulatedDrive drive = newDrive().powerOn();
        AppHost host = startWithSavedDrives(drive);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof CreatePasswordActivity, 3000));
        host.run(300);
        ((EditText) host.top().findViewById(R.id.et_createPassword)).setText("secret12");
        ((EditText) host.top().findViewById(R.id.et_confirmPassword)).setText("secret12");
        host.top().findViewById(R.id.btn_createPassword).performClick();
        assertTrue(showing(host, R.string.Alert_Password_Recovery_Message, 10000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        enterPhone(host, "5551234567");
        typeCode(host, null);
        assertTrue(showing(host, R.string.Password_recovery_set_desc, 10000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Both must hold: the app is back on the scan list, and the drive has been unlocked with
        // the new password.
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity && drive.isUnlocked(), 10000));
        assertEquals(0x40, drive.getAppData()[0] & 0x40);
        assertEquals("secret12", web.storedPassword(drive.getSerial()));
    }

    /** Password recovery enabled for the drive earlier (by another phone): the stand-in keeps it. */
    static void recoveryEnabledOnServer(String serial, String password) throws Exception {
        new java.net.URL(WebServices.ENABLE_RESTORE_PASSWORD + "enabled=True&driveInfo=UAC_DI_1_0%7C" + serial
                + "&passwordHash=" + password + "&phoneNumber=15551234567&clientAppCode="
                + WebServices.CLIENTCODE_BT + "&security=2").openStream().close();
    }

    /** Starts with the saved drive, taps "forgot password", types the code and waits for the change screen. */
    AppHost forgetThePassword(SimulatedDrive drive) {
        AppHost host = startWithSavedDrives(drive);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        // The forgot-password link opens a confirmation dialog. After the SMS code, the app moves
        // on to the change screen with no old password typed.
        host.top().findViewById(R.id.tv_forgot_password).performClick();
        host.run(200);
        host.press(DialogInterface.BUTTON_POSITIVE);
        typeCode(host, null);
        assertTrue(host.runUntil(() -> host.top() instanceof ChangePasswordActivity, 3000));
        host.run(300);
        return host;
    }

    @Test
    public void forgotPassword() throws Exception {
        // App data 0x40 marks recovery as already on for the drive, matching the server record set
        // up on the next line.
        SimulatedDrive drive = newDrive().password("secret12").appData(0x40).powerOn();
        recoveryEnabledOnServer(drive.getSerial(), "secret12");
        AppHost host = forgetThePassword(drive);
        // The old-password field is hidden on this path. The app works from the server's copy of
        // the password instead.
        assertEquals(View.GONE, host.top().findViewById(R.id.et_oldPassword).getVisibility());
        ((EditText) host.top().findViewById(R.id.et_NewPassword)).setText("newpass1");
        ((EditText) host.top().findViewById(R.id.et_confirmNewPassword)).setText("newpass1");
        host.top().findViewById(R.id.btn_ChangePassword).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 20000));
        assertEquals("newpass1", drive.getPassword());
        assertEquals("newpass1", web.storedPassword(drive.getSerial()));
    }

    @Test
    public void forgotPasswordWhenTheServersCopyIsStaleSaysTheDriveRefusedIt() throws Exception {
        SimulatedDrive drive = newDrive().password("secret12").appData(0x40).powerOn();
        // The server's copy, stale123, differs from the drive's real password secret12.
        recoveryEnabledOnServer(drive.getSerial(), "stale123");
        AppHost host = forgetThePassword(drive);
        ((EditText) host.top().findViewById(R.id.et_NewPassword)).setText("newpass1");
        ((EditText) host.top().findViewById(R.id.et_confirmNewPassword)).setText("newpass1");
        host.top().findViewById(R.id.btn_ChangePassword).performClick();
        // Built from the same format string the app uses with arguments 1 and 1, so the comparison
        // with the dialog text is exact.
        String refused = String.format(host.app.getString(R.string.Str_10_Attempts_Remaining), 1, 1);
        assertTrue(host.runUntil(() -> refused.equals(dialogMessage()), 15000));
        // The drive refused the change, so its password is still the original one.
        assertEquals("secret12", drive.getPassword());
    }

    @Test
    public void twoFactorUnlock() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = openSettings(drive);

        turn(host, R.id.enable_2FA_switch_settings_activity, true);
        enterPhone(host, "5551234567");
        typeCode(host, null);
        assertTrue(showing(host, R.string.Enabled_2FA_desc, 10000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 5000));
        // Enabling 2FA sets bit 0x80 of the first app-data byte.
        assertEquals(0x80, drive.getAppData()[0] & 0x80);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
        host.run(500);
        assertTrue(switchOf(host, R.id.enable_2FA_switch_settings_activity).isChecked());

        // locked, the row asks for a code before the unlock screen
        host.top().findViewById(R.id.fl_LockDevice).performClick();
        // fl_LockDevice locks the drive and returns to the scan list. The wait also requires the
        // drive to be locked.
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity && !drive.isUnlocked(), 5000));
        host.run(500);
        tapRow(host);
        // While 2FA is on, tapping the locked row goes to the code screen first, and the unlock
        // screen opens only after the code.
        typeCode(host, null);
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));

        // unlocked again, turning 2FA off clears the drive's bit
        ((EditText) host.top().findViewById(R.id.et_Password)).setText("secret12");
        host.top().findViewById(R.id.ib_Unlock).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 10000));
        host.run(500);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
        host.run(500);
        turn(host, R.id.enable_2FA_switch_settings_activity, false);
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 5000));
        // Turning 2FA off clears bit 0x80 on the drive.
        assertEquals(0, drive.getAppData()[0] & 0x80);
    }

    static void wipeFromRow(AppHost host, String serial) {
        // The remote-wipe part of the row is only waited on while it is visible; in these tests
        // that comes after the drive is powered off. Callers check the outcome themselves after
        // the 200 ms run.
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity
                && row(host, 0).findViewById(R.id.remote_wipe_layout_row_device).getVisibility() == View.VISIBLE, 10000));
        row(host, 0).findViewById(R.id.remote_wipe_layout_row_device).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof RemoteWipeActivity, 3000));
        ((EditText) host.top().findViewById(R.id.serial_number_edit_text_remote_wipe_activity)).setText(serial);
        host.top().findViewById(R.id.continue_button_remote_wipe_activity).performClick();
        host.run(200);
    }

    @Test
    public void remoteWipe() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        web.paidSerials.add(drive.getSerial());
        AppHost host = openSettings(drive);

        turn(host, R.id.sc_remote_wipe, true);
        assertTrue(showing(host, R.string.Remote_Wipe_Enabled_Message, 10000));
        // Enabling remote wipe sets bit 0x20 of the first app-data byte.
        assertEquals(0x20, drive.getAppData()[0] & 0x20);
        host.press(DialogInterface.BUTTON_POSITIVE);

        // the drive is lost: wipe it from its disconnected row
        drive.powerOff();
        // A serial that does not match the drive is rejected in the app with a toast, before any
        // wipe takes place.
        wipeFromRow(host, "DL0000000009");
        assertEquals("Sorry! Serial Number didn't match.", ShadowToast.getTextOfLatestToast());
        host.top().onBackPressed();
        web.failWith = 500;
        wipeFromRow(host, drive.getSerial());
        assertTrue(host.runUntil(() -> "Server Problem".equals(ShadowToast.getTextOfLatestToast()), 5000));
        web.failWith = 0;
        host.top().onBackPressed();
        wipeFromRow(host, drive.getSerial().toLowerCase());
        assertTrue(showing(host, R.string.ResetCommand_RW_Description, 5000));
        assertTrue(web.resetRequired(drive.getSerial()));
        host.press(DialogInterface.BUTTON_POSITIVE);

        // found again: the app checks, resets it, and the drive is blank
        drive.powerOn();
        String blank = host.app.getString(R.string.Status_Blank);
        assertTrue(host.runUntil(() -> blank.equals(DriveListTest.text(row(host, 0), R.id.tv_Status)), 20000));
        assertNull(drive.getPassword());
        assertTrue(web.urls.stream().filter(url -> !url.contains("PurchaseRemoteWipeLicense"))
                .noneMatch(url -> url.contains("standin-login") || url.contains("standin-password")));
    }

    @Test
    public void aServerErrorIsShownOnceAndThePasswordStaysOutOfTheUrl() {
        SimulatedDrive drive = newDrive().password("secret12").appData(0x40).powerOn();
        AppHost host = startWithSavedDrives(drive);
        // The server fails before the unlock. The drive must still unlock, and the error must
        // appear once.
        web.failWith = 500;
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        ((EditText) host.top().findViewById(R.id.et_Password)).setText("secret12");
        host.top().findViewById(R.id.ib_Unlock).performClick();
        assertTrue(host.runUntil(() -> "Server Problem".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The extra second would let any retry show up. Exactly one request is expected, and it
        // does not carry the password.
        host.run(1000);
        assertEquals(1, web.urls.size());
        assertFalse(web.urls.get(0).contains("secret12"));
        assertTrue(drive.isUnlocked());
    }

    @Test
    public void withoutConnectionTheCallsSayCheckInternet() {
        // Stopped before the app starts, so every web call in this test fails to connect and shows
        // check_internet.
        web.stop();
        SimulatedDrive drive = newDrive().password("secret12").appData(0x40).powerOn();
        AppHost host = startWithSavedDrives(drive);
        String checkInternet = host.app.getString(R.string.check_internet);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        host.top().findViewById(R.id.tv_forgot_password).performClick();
        host.run(200);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> checkInternet.equals(ShadowToast.getTextOfLatestToast()), 5000));

        // the unlock screen still unlocks; telling the server the password fails the same way
        ShadowToast.reset();
        ((EditText) host.top().findViewById(R.id.et_Password)).setText("secret12");
        host.top().findViewById(R.id.ib_Unlock).performClick();
        assertTrue(host.runUntil(() -> checkInternet.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(drive.isUnlocked());
        host.top().onBackPressed();
        host.run(300);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
        host.run(500);

        ShadowToast.reset();
        turn(host, R.id.enable_2FA_switch_settings_activity, true);
        enterPhone(host, "5551234567");
        assertTrue(host.runUntil(() -> checkInternet.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the failed SMS request, the phone screen stays open.
        assertTrue(host.top() instanceof PasswordRecoveryActivity);
    }

    @Test
    public void theServerRefusingThePasswordAfterAnUnlockEndsTheWait() {
        // recovery is on for the drive, but this server has no copy of its password
        SimulatedDrive drive = newDrive().password("secret12").appData(0x40).powerOn();
        AppHost host = startWithSavedDrives(drive);
        tapRow(host);
        assertTrue(host.runUntil(() -> host.top() instanceof UnlockActivity, 3000));
        ((EditText) host.top().findViewById(R.id.et_Password)).setText("secret12");
        host.top().findViewById(R.id.ib_Unlock).performClick();
        // With recovery on but no copy on the server, the unlock still succeeds and the app shows
        // "Failed to change". No progress dialog may stay open afterwards.
        assertTrue(host.runUntil(() -> "Failed to change".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(drive.isUnlocked());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverRefusalsAndAnUnpaidLicence() {
        SimulatedDrive drive = newDrive().password("secret12").powerOn();
        AppHost host = openSettings(drive);

        // Ok=false: the phone screen shows the server's message and stays open
        turn(host, R.id.password_recovery_switch_settings_activity, true);
        enterPhone(host, "12");
        assertTrue(host.runUntil(() -> "Invalid phone number".equals(dialogMessage()), 5000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof PasswordRecoveryActivity);
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
        // Backing out of the refused flow leaves the recovery switch off.
        assertFalse(switchOf(host, R.id.password_recovery_switch_settings_activity).isChecked());

        // unpaid: the bit is written but remote wipe is not reported enabled, and the server refuses a wipe
        turn(host, R.id.sc_remote_wipe, true);
        // The bit is written even without a licence. The following check then gives the enabled
        // message 2 s and expects it never to appear.
        assertTrue(host.runUntil(() -> (drive.getAppData()[0] & 0x20) != 0, 10000));
        assertFalse(showing(host, R.string.Remote_Wipe_Enabled_Message, 2000));
        drive.powerOff();
        wipeFromRow(host, drive.getSerial());
        assertTrue(host.runUntil(() -> "Remote wipe was not enabled".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(web.resetRequired(drive.getSerial()));
    }
}
