/*
 * Exercises the Settings screen of an unlocked simulated drive, and the Help screen, through the
 * Robolectric-driven AppHost. Most tests open Settings with openSettings, flip a switch or pick a
 * list row through helpers that click and answer dialogs, then check the drive's own state and
 * what the list row and Settings show. Drives made with drive() are recorded in made and powered
 * off after each test. Waits poll runUntil under time limits, and the row is tapped again while
 * the app is still busy.
 */
package com.renranor.datalock_bt;

import static com.renranor.datalock_bt.DriveListTest.newDrive;
import static com.renranor.datalock_bt.DriveListTest.row;
import static com.renranor.datalock_bt.DriveListTest.startWithSavedDrives;
import static com.renranor.datalock_bt.DriveListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.utils.SettingsDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.drive.SimulatedDrive;

/** Jobs: the Settings screen's drive settings, and Help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Every drive made by drive() in the current test, so powerOff can reach them all.
     */
    private final List<SimulatedDrive> made = new ArrayList<>();

    /** A drive with a password at an address of its own, powered off after the test. */
    SimulatedDrive drive() {
        SimulatedDrive drive = newDrive();
        // Recorded here so powerOff finds it even if the test fails.
        made.add(drive);
        return drive.password("secret12");
    }

    /** Later tests' scans must not find this test's drives. */
    @After
    public void powerOff() {
        // Runs after every test, pass or fail; a drive left on would answer the next test's scan.
        for (SimulatedDrive drive : made) {
            drive.powerOff();
        }
    }

    /** Starts with the saved drive, unlocks it with its password and opens Settings from its row. */
    static AppHost openSettings(SimulatedDrive drive) {
        AppHost host = startWithSavedDrives(drive);
        unlockAndOpenSettings(host, drive);
        return host;
    }

    /**
     * Unlocks from the list by password, waits for the row to say Unlocked, then taps again to
     * reach Settings. The final half second lets Settings load the drive's values before any
     * switch is read.
     */
    static void unlockAndOpenSettings(AppHost host, SimulatedDrive drive) {
        tapRowUntil(host, () -> host.top() instanceof UnlockActivity);
        ((EditText) host.top().findViewById(R.id.et_Password)).setText(drive.getPassword());
        host.top().findViewById(R.id.ib_Unlock).performClick();
        assertTrue(host.runUntil(() -> listShows(host, "Unlocked"), 10000));
        tapRowUntil(host, () -> host.top() instanceof SettingsActivity);
        host.run(500);
    }

    /** Taps the row as a user does, again while the app still answers "please wait". */
    static void tapRowUntil(AppHost host, BooleanSupplier seen) {
        // Each poll either finds the wanted state or, while the list is on top, taps row 0 again.
        // A tap the app met with its please-wait message is thus repeated until it goes through,
        // for up to 15 seconds.
        assertTrue(host.runUntil(() -> {
            if (seen.getAsBoolean()) {
                return true;
            }
            if (host.top() instanceof DeviceScanActivity) {
                row(host, 0).findViewById(R.id.ll_cv).performClick();
            }
            return false;
        }, 15000));
    }

    static boolean listShows(AppHost host, String status) {
        // True only while the list is on top, so a status on a list hidden behind another screen
        // does not count.
        return host.top() instanceof DeviceScanActivity && status.equals(text(row(host, 0), R.id.tv_Status));
    }

    static SwitchCompat switchOf(AppHost host, int id) {
        // Generic findViewById infers SwitchCompat; an id of another view type fails with
        // ClassCastException in the caller.
        return host.top().findViewById(id);
    }

    /** Taps a switch and answers its dialog. */
    static void toggle(AppHost host, int id, int button) {
        switchOf(host, id).performClick();
        // The click opens a confirm dialog; the 200 ms run lets it show before the given button is
        // pressed.
        host.run(200);
        host.press(button);
    }

    static void back(AppHost host) {
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 3000));
    }

    static void lockFromSettings(AppHost host) {
        // The lock button on Settings must bring back the list with the row showing Locked.
        host.top().findViewById(R.id.fl_LockDevice).performClick();
        assertTrue(host.runUntil(() -> listShows(host, "Locked"), 10000));
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String screenText(AppHost host, int id) {
        return text(host.top().getWindow().getDecorView(), id);
    }

    static int drawable(AppHost host, int imageId) {
        // Robolectric's drawable shadow keeps the resource id the drawable was loaded from, so an
        // icon can be compared with an R.drawable id.
        return shadowOf(((ImageView) host.top().findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs the toolbar action as a tap would, then gives the screen 300 ms to react.
     */
    static void menu(AppHost host, int id) {
        ((Toolbar) host.top().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run(300);
    }

    @Test
    public void readOnlyAsksSetsTheDriveLocksItAndShowsOnTheRow() {
        SimulatedDrive drive = drive().powerOn();
        AppHost host = openSettings(drive);

        // A negative answer leaves both the switch and the drive unchanged.
        toggle(host, R.id.sc_ReadOnly, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(switchOf(host, R.id.sc_ReadOnly).isChecked());
        assertFalse(drive.isReadOnly());

        toggle(host, R.id.sc_ReadOnly, DialogInterface.BUTTON_POSITIVE);
        // Accepting read-only locks the drive and returns to the list, whose row then shows the
        // read-only icon.
        assertTrue(host.runUntil(() -> listShows(host, "Locked"), 10000));
        assertTrue(drive.isReadOnly());
        assertFalse(drive.isUnlocked());
        assertTrue(shown(row(host, 0), R.id.iv_ReadOnly));

        // Turning it back off needs a fresh unlock, and it locks the drive again.
        unlockAndOpenSettings(host, drive);
        assertTrue(switchOf(host, R.id.sc_ReadOnly).isChecked());
        toggle(host, R.id.sc_ReadOnly, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> listShows(host, "Locked"), 10000));
        assertFalse(drive.isReadOnly());
        assertFalse(shown(row(host, 0), R.id.iv_ReadOnly));
    }

    @Test
    public void stepAwayOnAfterItsDialogAndOff() {
        SimulatedDrive drive = drive().powerOn();
        AppHost host = openSettings(drive);

        // Accepting the dialog must leave the drive reporting 0x60 as its step-away value.
        toggle(host, R.id.sc_ProximityAutoLock, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> drive.getStepAway() == 0x60, 5000));
        back(host);
        assertTrue(shown(row(host, 0), R.id.iv_Proximity));

        tapRowUntil(host, () -> host.top() instanceof SettingsActivity);
        host.run(500);
        assertTrue(switchOf(host, R.id.sc_ProximityAutoLock).isChecked());
        // Switching off needs no dialog: the click alone sets the value back to 0, and the row
        // icon goes.
        switchOf(host, R.id.sc_ProximityAutoLock).performClick();
        assertTrue(host.runUntil(() -> drive.getStepAway() == 0, 5000));
        back(host);
        assertFalse(shown(row(host, 0), R.id.iv_Proximity));
    }

    @Test
    public void screensForADriveNotInTheListOrClosedBeforeTheServiceConnectsDoNotCrash() {
        AppHost host = new AppHost();
        // The MAC is one the list never saw.
        Intent intent = new Intent(host.app, SettingsActivity.class).putExtra("Mac", "00:11:22:33:44:55");
        // One Settings is destroyed right after start, before its service can connect; a second is
        // set up, paused and resumed. The test passes if none of this throws.
        Robolectric.buildActivity(SettingsActivity.class, intent).create().start().destroy();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        host.run(500);
        settings.pause().resume();
        host.run(500);

        Activity create = Robolectric.buildActivity(CreatePasswordActivity.class, intent).create().start().get();
        // A disconnect broadcast goes straight to each receiver declared inside
        // CreatePasswordActivity, picked out by its enclosing class, while that screen has no
        // drive connected.
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver().getClass().getEnclosingClass() == CreatePasswordActivity.class) {
                receiver.getBroadcastReceiver().onReceive(create, new Intent("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED"));
            }
        }
    }

    static ListView timings(AppHost host) {
        host.top().findViewById(R.id.ll_InactivityAutoLock).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof InactivityAutoLockActivity, 5000));
        host.run(300);
        return host.top().findViewById(R.id.lvc_timing);
    }

    static View timing(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the row reflects the current
        // selection.
        return list.getAdapter().getView(position, null, list);
    }

    static boolean selected(ListView list, int position) {
        return shown(timing(list, position), R.id.iv_selected);
    }

    /** Picks a row of the timing list; the list closes back to Settings. */
    static void choose(AppHost host, int position) {
        ListView list = timings(host);
        // Position is passed as both the position and the item id.
        list.performItemClick(timing(list, position), position, position);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 5000));
    }

    @Test
    public void inactivityChoiceIsSetOnTheDriveAndShownInSettings() {
        SimulatedDrive drive = drive().powerOn();
        AppHost host = openSettings(drive);
        assertEquals("Off", screenText(host, R.id.tv_AutoLock_Timing));

        ListView list = timings(host);
        // Eight choices: position 0 is Off and is selected on a fresh drive, and position 4 reads
        // 10 minutes.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("10 minutes", text(timing(list, 4), R.id.tv_timing));
        assertTrue(selected(list, 0));
        // Going back without choosing leaves Off in place.
        host.top().onBackPressed();
        host.run(300);

        choose(host, 1);
        assertEquals(1, drive.getInactivityMinutes());
        assertEquals("1 minute", screenText(host, R.id.tv_AutoLock_Timing));

        choose(host, 4);
        // Both the drive's command log and its stored minutes are checked for the 10-minute
        // choice.
        assertTrue(drive.commands().contains("1d0a"));
        assertEquals(10, drive.getInactivityMinutes());
        assertEquals("10 minutes", screenText(host, R.id.tv_AutoLock_Timing));
        // Reopening the list moves the mark from Off to the chosen row.
        list = timings(host);
        assertTrue(selected(list, 4));
        assertFalse(selected(list, 0));
        host.top().onBackPressed();
        host.run(300);

        choose(host, 0);
        assertEquals(0, drive.getInactivityMinutes());
        assertEquals("Off", screenText(host, R.id.tv_AutoLock_Timing));
    }

    @Test
    public void settingsReadsTheInactivityTimeTheDriveHolds() {
        // The drive already holds 60 minutes, the last of the eight choices at position 7, and
        // Settings must show that rather than Off.
        SimulatedDrive drive = drive().inactivityMinutes(60).powerOn();
        AppHost host = openSettings(drive);
        assertEquals("60 minutes", screenText(host, R.id.tv_AutoLock_Timing));
        assertTrue(selected(timings(host), 7));
    }

    @Test
    public void rememberedPasswordUnlocksWithoutTyping() {
        SimulatedDrive drive = drive().powerOn();
        AppHost host = openSettings(drive);

        // Declining leaves the switch off; accepting turns it on.
        toggle(host, R.id.sc_RememberPassword, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(switchOf(host, R.id.sc_RememberPassword).isChecked());
        toggle(host, R.id.sc_RememberPassword, DialogInterface.BUTTON_POSITIVE);
        assertTrue(switchOf(host, R.id.sc_RememberPassword).isChecked());

        lockFromSettings(host);
        // After the lock, tapping the row unlocks with the remembered password without showing the
        // password screen; tapRowUntil taps until the row says Unlocked.
        tapRowUntil(host, () -> listShows(host, "Unlocked"));
        assertTrue(drive.isUnlocked());
    }

    @Test
    public void touchIdTurnsRememberPasswordOffAndUnlocksWithBiometrics() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        SimulatedDrive drive = drive().powerOn();
        AppHost host = openSettings(drive);
        // The Touch ID row shows because the biometric shadow was set to report it can
        // authenticate.
        assertTrue(host.top().findViewById(R.id.ll_touch_id).isShown());

        toggle(host, R.id.sc_RememberPassword, DialogInterface.BUTTON_POSITIVE);
        // With remember password on, Touch ID is refused with a message dialog and stays off.
        switchOf(host, R.id.sc_touch_id).performClick();
        host.run(200);
        assertEquals("Turn off Remember password first.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(switchOf(host, R.id.sc_touch_id).isChecked());

        // A plain click turns remember password off. Touch ID then accepts, after which remember
        // password reads off and disabled.
        switchOf(host, R.id.sc_RememberPassword).performClick();
        toggle(host, R.id.sc_touch_id, DialogInterface.BUTTON_POSITIVE);
        assertTrue(switchOf(host, R.id.sc_touch_id).isChecked());
        assertFalse(switchOf(host, R.id.sc_RememberPassword).isChecked());
        assertFalse(switchOf(host, R.id.sc_RememberPassword).isEnabled());

        lockFromSettings(host);
        tapRowUntil(host, () -> host.top() instanceof UnlockActivity);
        host.run(500);
        // With Touch ID on, the unlock screen shows an empty password field, and a successful
        // biometric session unlocks the drive.
        assertEquals("", ((EditText) host.top().findViewById(R.id.et_Password)).getText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(host.runUntil(() -> listShows(host, "Unlocked"), 10000));
        assertTrue(drive.isUnlocked());
    }

    /** Presses Continue on the lock override dialog; the wait message comes and goes. */
    static void lockOverride(AppHost host, SimulatedDrive drive, int delay) {
        // Accepting must write the expected purge delay to the drive. The latest dialog afterwards
        // must be a ProgressDialog no longer showing, so the wait message was shown and then taken
        // down.
        toggle(host, R.id.sc_lock_override, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> drive.getDekPurgeDelay() == delay, 5000));
        host.run(300);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertFalse(wait.isShowing());
    }

    static void reconnectAndOpenSettings(AppHost host, SimulatedDrive drive) {
        // A power cycle sends the app back to the list, so Settings is reopened with values read
        // fresh from the drive.
        drive.powerOff();
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 5000));
        drive.powerOn();
        unlockAndOpenSettings(host, drive);
    }

    @Test
    public void lockOverrideSetsTheDrivesPurgeDelay() {
        SimulatedDrive drive = drive().password("1234567").packageDescription("8").powerOn();
        AppHost host = openSettings(drive);
        // For this drive the lock override row is visible, and its switch starts off.
        assertTrue(host.top().findViewById(R.id.ll_lock_override).isShown());
        assertFalse(switchOf(host, R.id.sc_lock_override).isChecked());

        // After 0xFFFF the switch reads on when Settings is reopened; after 0x003C it reads off.
        lockOverride(host, drive, 0xFFFF);
        reconnectAndOpenSettings(host, drive);
        assertTrue(switchOf(host, R.id.sc_lock_override).isChecked());

        lockOverride(host, drive, 0x003C);
        reconnectAndOpenSettings(host, drive);
        assertFalse(switchOf(host, R.id.sc_lock_override).isChecked());
    }

    @Test
    public void featuresTheDriveProhibitsLookDisabledAndCannotBeSwitched() {
        // app data: step-away 0x01, remember password 0x02, Touch ID 0x04, inactivity 0x08, read-only 0x10
        SimulatedDrive drive = drive().appData(0x1F).powerOn();
        // Every prohibition in 0x1F disables its control and swaps in its disabled icon. Step-away
        // still reads checked, and the list row keeps its proximity icon.
        AppHost host = openSettings(drive);
        assertFalse(switchOf(host, R.id.sc_RememberPassword).isEnabled());
        assertFalse(switchOf(host, R.id.sc_touch_id).isEnabled());
        assertFalse(host.top().findViewById(R.id.ll_InactivityAutoLock).isEnabled());
        assertFalse(switchOf(host, R.id.sc_ReadOnly).isEnabled());
        assertFalse(switchOf(host, R.id.sc_ProximityAutoLock).isEnabled());
        assertTrue(switchOf(host, R.id.sc_ProximityAutoLock).isChecked());
        assertEquals(R.drawable.remember_password_disabled, drawable(host, R.id.remember_password_image_view_settings_activity));
        assertEquals(R.drawable.touch_id_disabled, drawable(host, R.id.touch_id_image_view_settings_activity));
        assertEquals(R.drawable.inactivity_disabled, drawable(host, R.id.inactivity_autolock_image_view_settings_activity));
        assertEquals(R.drawable.read_only_disabled, drawable(host, R.id.read_only_image_view_settings_activity));
        assertEquals(R.drawable.ic_proximity_disable, drawable(host, R.id.img_proximity_autolock));
        back(host);
        assertTrue(shown(row(host, 0), R.id.iv_Proximity));
    }

    @Test
    public void settingsTakesAProgressBroadcastThatComesBeforeItsService() {
        SimulatedDrive drive = drive().powerOn();
        AppHost host = openSettings(drive);
        back(host);
        org.robolectric.android.controller.ActivityController<SettingsActivity> screen =
                PasswordJobsTest.beforeTheServiceConnects(SettingsActivity.class, drive);
        PasswordJobsTest.deliver(screen.get(), new Intent("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN")
                .putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false));
        host.run(300);
        assertFalse(screen.get().isFinishing());
    }

    /** Opens Help from the screen's toolbar and checks what it shows. */
    static void openHelp(AppHost host) {
        menu(host, R.id.menu_help);
        assertTrue(host.runUntil(() -> host.top() instanceof HelpActivity, 3000));
        // Version and both link texts are read from Help's own views.
        assertEquals("1.27", screenText(host, R.id.tv_versionValue));
        assertEquals("http://127.0.0.1:8089/support", screenText(host, R.id.tv_webURL));
        assertEquals("http://127.0.0.1:8089/privacy", screenText(host, R.id.tv_privacy_policies_url));
    }

    @Test
    public void helpShowsVersionAndLinksAndCloses() {
        SimulatedDrive drive = drive().powerOn();
        AppHost host = startWithSavedDrives(drive);

        openHelp(host);
        // No activity handles http yet, so the website link shows a toast and nothing is launched.
        host.top().findViewById(R.id.ll_Website).performClick();
        host.run(200);
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.outside.isEmpty());
        menu(host, R.id.menu_close);
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceScanActivity, 3000));

        // Registering an activity with a VIEW, DEFAULT, http filter in the shadow package manager
        // lets the links resolve and land in the outside queue.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Help is opened from Settings this time, so close must return there rather than to the
        // list.
        unlockAndOpenSettings(host, drive);
        openHelp(host);
        host.top().findViewById(R.id.ll_privacy_policies).performClick();
        host.run(200);
        // poll takes the launched intents in order: the privacy link first, then the website.
        Intent opened = host.outside.poll().intent;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8089/privacy", opened.getDataString());
        host.top().findViewById(R.id.ll_Website).performClick();
        host.run(200);
        assertEquals("http://127.0.0.1:8089/support", host.outside.poll().intent.getDataString());
        menu(host, R.id.menu_close);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 3000));
    }

    /** Rule: each app-data bit the drive reports sets one prohibition or status, and only that one. */
    @Test
    public void eachAppDataBitSetsItsOwnFlag() {
        AppHost host = new AppHost();
        String address = "22:33:44:55:66:FF";
        // One SettingsDataManager for this address is read after each generateAppData call made on
        // the host's service with the same address.
        SettingsDataManager settings = SettingsDataManager.getInstance(host.app, address);
        for (int bit = 0; bit < 9; bit++) {
            // Bits 0 to 7 are single bits of the first byte and bit 8 is the lowest bit of the
            // second: bit 3 gives {0x08, 0} and bit 8 gives {0, 1}.
            byte[] appData = bit < 8 ? new byte[]{(byte) (1 << bit), 0} : new byte[]{0, 1};
            host.service.generateAppData(appData, address);
            // The flags are listed in bit order, so flag f must be true exactly when f equals bit;
            // bit 3, for example, may set only the inactivity prohibition.
            boolean[] flags = {settings.getStepAwayAutoLockProhibited(), settings.isRememberPasswordProhibited(),
                    settings.getTouchIDProhibited(), settings.isInactivityAutolockProhibited(),
                    settings.isReadOnlyProhibited(), settings.getRemoteWipeStatus(),
                    settings.getPasswordRecoveryStatus(), settings.is2FAEnabled(), settings.isCreatePasswordAllowed()};
            for (int f = 0; f < flags.length; f++) {
                // The message names the pair, e.g. "bit 3 flag 5", so a failure shows which bit
                // set which flag.
                assertEquals("bit " + bit + " flag " + f, f == bit, flags[f]);
            }
        }
    }
}
