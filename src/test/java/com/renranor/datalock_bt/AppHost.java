package com.renranor.datalock_bt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.SettingsDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plays the Android host's part for the app under Robolectric, and no more: grants the runtime
 * permissions, switches Bluetooth and location on, binds the app's service, starts SplashActivity
 * as the launcher icon does, starts each activity the app asks for, hands results back when one
 * finishes, and lets time pass on the main looper while the app's own threads run.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothScanQueueService service;
    private final Deque<Entry> stack = new ArrayDeque<>();
    /** Intents for other apps (camera, browser…), left for the caller to answer. */
    public final Deque<ShadowActivity.IntentForResult> outside = new ArrayDeque<>();

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public AppHost() {
        // a new process: without the singletons an earlier test left with its context and preferences
        ReflectionHelpers.setStaticField(SettingsDataManager.class, "settingsDataManager", null);
        ReflectionHelpers.setStaticField(AppConstants.class, "appContext", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothScanQueueService.class),
                service.onBind(new Intent(app, BluetoothScanQueueService.class)));
    }

    /** Taps the launcher icon, then lets the splash timer run. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        stack.push(new Entry(Robolectric.buildActivity(SplashActivity.class, intent).setup(), -1));
        run(4000);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Lets about this many milliseconds pass, on the main looper's clock and in real time. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Lets time pass until the condition holds, at most this many milliseconds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 100) {
            run(100);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Presses a button of the dialog on screen (framework or AppCompat), then lets it act. */
    public void press(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        run(300);
    }

    /** Starts what the top activity asked for and closes what finished. */
    private void follow() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            Activity top = top();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                changed = true;
                ComponentName component = started.intent.getComponent();
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    outside.add(started);
                    continue;
                }
                Entry caller = stack.peek();
                caller.controller.pause();
                stack.push(new Entry(Robolectric.buildActivity(activityClass(component), started.intent).setup(),
                        started.requestCode));
                if (!caller.controller.get().isFinishing()) {
                    caller.controller.stop();
                }
                continue;
            }
            if (top.isFinishing()) {
                changed = true;
                Entry done = stack.pop();
                done.controller.pause();
                if (!stack.isEmpty()) {
                    Entry caller = stack.peek();
                    caller.controller.restart();
                    if (done.requestCode >= 0) {
                        shadowOf(caller.controller.get()).callOnActivityResult(done.requestCode,
                                shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    }
                    caller.controller.resume();
                }
                done.controller.stop().destroy();
            }
        }
        for (Entry entry : stack.toArray(new Entry[0])) {
            if (entry != stack.peek() && entry.controller.get().isFinishing()) {
                stack.remove(entry);
                entry.controller.destroy();
            }
        }
    }

    /** Answers the oldest outside request (the camera app's or the browser's part). */
    public void answerOutside(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = outside.poll();
        shadowOf(top()).callOnActivityResult(request.requestCode, resultCode, data);
        run(200);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
