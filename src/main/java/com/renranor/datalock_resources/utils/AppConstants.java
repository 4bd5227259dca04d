package com.renranor.datalock_resources.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static helpers shared by the screens and the service: byte and hex conversion, the network and
 * biometric checks, the soft keyboard, and the one-button alerts.
 */
public class AppConstants {

    private static final String TAG = "AppConstants";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The application context, kept from the first helper call that passes a context. Only
     * isInternetAvailable, which takes no context, reads it.
     */
    private static Context appContext;

    private AppConstants() {
    }

    /**
     * Removes every ':' from a MAC address, as in "AA:BB:CC:DD:EE:FF" to "AABBCCDDEEFF". A null
     * address gives "".
     */
    public static String removeCollons(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.replace(":", "");
    }

    /**
     * Uppercase hex, two characters per byte and no separators: {0x0A, (byte) 0xFF} gives "0AFF".
     * A null array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * The inverse of bytesToHex; either case is accepted. Whitespace is ignored, and an odd number
     * of digits is read as if it had a leading '0'. A null string gives an empty array.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(s.charAt(i * 2), 16);
            int low = Character.digit(s.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * Returns a new array holding first followed by second. A null argument counts as empty.
     */
    public static byte[] combineBytes(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] combined = new byte[a.length + b.length];
        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);
        return combined;
    }

    /**
     * Eight characters '0' or '1', most significant bit first, so charAt(7) is bit 0:
     * (byte) 0x05 gives "00000101".
     */
    public static String byteToBinary(byte b) {
        StringBuilder bits = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            bits.append(((b >> i) & 1) == 1 ? '1' : '0');
        }
        return bits.toString();
    }

    /**
     * Decodes hex to text, reading the bytes as UTF-8. This undoes String.getBytes() followed by
     * bytesToHex, so "41422D31" gives "AB-1".
     */
    public static String hexToString(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.UTF_8);
    }

    /**
     * Decodes hex to text, keeping only printable ASCII characters (0x20 to 0x7E). Padding bytes
     * such as NUL are dropped, so "312E32370000" gives "1.27".
     */
    public static String hexStringToReadableString(String hex) {
        byte[] data = hexStringToByteArray(hex);
        StringBuilder text = new StringBuilder(data.length);
        for (byte b : data) {
            int c = b & 0xFF;
            if (c >= 0x20 && c <= 0x7E) {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    /**
     * The device name as shown on screen: control characters (NUL padding from the drive, line
     * breaks) are removed. A null name gives "".
     */
    public static String getDisplayableName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder shown = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isISOControl(c)) {
                shown.append(c);
            }
        }
        return shown.toString();
    }

    /**
     * True when the phone has an active network that offers internet access. The check asks
     * ConnectivityManager and does no network I/O, so it returns at once and is safe on the main
     * thread; the timeout (milliseconds) is therefore never waited for. Returns false when no
     * context is known yet or the ACCESS_NETWORK_STATE permission is missing.
     */
    public static boolean isInternetAvailable(long timeout) {
        Context context = getAppContext();
        if (context == null) {
            AppLog.e(TAG, "isInternetAvailable: no context");
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        } catch (SecurityException e) {
            AppLog.e(TAG, "isInternetAvailable: " + e);
            return false;
        }
    }

    /**
     * True when a biometric (fingerprint, face) of at least weak class is present and enrolled, so
     * a BiometricPrompt with default settings can be shown.
     */
    public static boolean isBiometricSupported(Context context) {
        rememberContext(context);
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * True when address belongs to a device in deviceList at the position the service reports,
     * so deviceList.get(service.getGattObjectPosition(address)) is safe to call.
     */
    public static boolean isDeviceAvailable(BluetoothScanQueueService service, CopyOnWriteArrayList<DeviceData> deviceList, String address) {
        if (service == null || deviceList == null || address == null) {
            return false;
        }
        int position = service.getGattObjectPosition(address);
        if (position < 0 || position >= deviceList.size()) {
            return false;
        }
        DeviceData device = deviceList.get(position);
        return device != null && address.equalsIgnoreCase(device.getDeviceAddress());
    }

    /**
     * Focuses view (for a group, its first focusable child) and opens the soft keyboard for it.
     * When context is an Activity its window is also asked to show the keyboard, which works even
     * before the window has focus, for example from onCreate.
     */
    public static void showSoftKeyboard(final View view, final Context context) {
        if (view == null || context == null) {
            return;
        }
        rememberContext(context);
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                View focused = view.findFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(focused != null ? focused : view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Shows an alert with a single button that only closes it. An empty title shows no title
     * line, and a null button text shows "OK". cancelable decides whether Back or a tap outside
     * closes the alert too. context must be an Activity; for any other context the message is
     * shown as a toast. Nothing is shown for an Activity that is finishing. May be called from
     * any thread.
     */
    public static void ShowAlertWithOneButton(final String title, final String message, final String buttonText, final boolean cancelable, final Context context) {
        if (context == null) {
            return;
        }
        rememberContext(context);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity)) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder builder = newAlert((Activity) context, title, message, cancelable);
                if (builder == null) {
                    return;
                }
                builder.setPositiveButton(buttonText != null ? buttonText : context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Like ShowAlertWithOneButton, but the button also finishes activity. Closing the alert with
     * Back (when cancelable) leaves the activity open.
     */
    public static void ShowAlertWithFinnish(final String title, final String message, final String buttonText, final boolean cancelable, final Activity activity) {
        if (activity == null) {
            return;
        }
        rememberContext(activity);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = newAlert(activity, title, message, cancelable);
                if (builder == null) {
                    return;
                }
                builder.setPositiveButton(buttonText != null ? buttonText : activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Returns null when the activity can no longer show a window.
     */
    private static AlertDialog.Builder newAlert(Activity activity, String title, String message, boolean cancelable) {
        if (activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            AppLog.e(TAG, "Alert not shown, activity is closing: " + message);
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        return builder;
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Keeps the application context of the first context seen. Preferences calls this too, so the
     * context is known from the first preference access on.
     */
    static void rememberContext(Context context) {
        if (appContext == null && context != null) {
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
    }

    /**
     * The remembered context or, before any helper has seen one, the running Application found
     * through ActivityThread.currentApplication().
     */
    private static Context getAppContext() {
        if (appContext == null) {
            try {
                Object application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication")
                        .invoke(null);
                if (application instanceof Context) {
                    appContext = (Context) application;
                }
            } catch (Exception e) {
                AppLog.e(TAG, "currentApplication: " + e);
            }
        }
        return appContext;
    }
}
