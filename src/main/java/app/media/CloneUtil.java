/*
 * Builds and parses clone keys of the form "package#userId", and wraps the system toggles of the
 * quick panel: bluetooth, wifi, brightness, auto-rotate and dark mode. Each setter catches any
 * Throwable, logs it and returns false. The bluetooth and wifi readers report off on failure and
 * log nothing.
 */
package app.media;

import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.UserHandle;
import android.provider.Settings;

/**
 * Clone keys (an app in another user profile) and the quick-panel system toggles. Every toggle
 * returns false when the system refused, so the panel can say so.
 */
public final class CloneUtil {
    private CloneUtil() {
    }

    // '#' never occurs in a package name, so a clone key cannot collide with a real package.
    public static String cloneKey(String pkg, int userId) {
        // Example: ("com.x", 10) gives "com.x#10".
        return pkg + "#" + userId;
    }

    public static boolean isClone(String key) {
        // It must be greater than 0, not just present, so a key that starts with '#' is not a
        // clone; null gives false.
        return key != null && key.indexOf('#') > 0;
    }

    public static String basePackage(String key) {
        // "com.x#10" gives "com.x"; a key that is not a clone, or null, comes back unchanged.
        return isClone(key) ? key.substring(0, key.indexOf('#')) : key;
    }

    public static UserHandle userHandleOf(String key) {
        // Precondition: key is a clone. Without '#', indexOf is -1, the whole package name reaches
        // parseInt and a NumberFormatException is thrown.
        return UserHandle.of(Integer.parseInt(key.substring(key.indexOf('#') + 1)));
    }

    // getIdentifier() is not public API; hashCode() returns the same user id.
    public static int userIdOf(UserHandle user) {
        return user.hashCode();
    }

    public static boolean startIntent(Context context, Intent intent) {
        try {
            // NEW_TASK lets a non-activity context start the activity. A missing handler or a
            // refused start lands in the catch and yields false.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            AppLog.error("CloneUtil#start", t);
            return false;
        }
    }

    private static BluetoothAdapter bluetooth(Context context) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        // A missing manager gives a null adapter, which the callers treat as off or failed.
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean isBluetoothOn(Context context) {
        try {
            BluetoothAdapter adapter = bluetooth(context);
            return adapter != null && adapter.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean setBluetooth(Context context, boolean on) {
        try {
            BluetoothAdapter adapter = bluetooth(context);
            // The result is whether the adapter accepted the enable or disable request.
            return adapter != null && (on ? adapter.enable() : adapter.disable());
        } catch (Throwable t) {
            AppLog.error("CloneUtil#bt", t);
            return false;
        }
    }

    public static boolean isWifiOn(Context context) {
        try {
            WifiManager wifi = context.getApplicationContext().getSystemService(WifiManager.class);
            return wifi != null && wifi.isWifiEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean setWifi(Context context, boolean on) {
        try {
            WifiManager wifi = context.getApplicationContext().getSystemService(WifiManager.class);
            return wifi != null && wifi.setWifiEnabled(on);
        } catch (Throwable t) {
            AppLog.error("CloneUtil#wifi", t);
            return false;
        }
    }

    // One step is a tenth of the 0..255 range; writing needs the WRITE_SETTINGS grant.
    public static boolean adjustBrightness(int delta, Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            int now = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
            // Example: level 128 with delta +1 gives 153. Delta -6 gives -22, which is clamped to
            // 1, so the level never reaches 0. A missing setting counts as 128.
            int next = Math.max(1, Math.min(255, now + delta * 25));
            // Manual mode is set first so the written level is not left to automatic adjustment;
            // the value returned is that of the level write.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            return Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, next);
        } catch (Throwable t) {
            AppLog.error("CloneUtil#bright", t);
            return false;
        }
    }

    public static boolean isAutoRotate(Context context) {
        // A missing setting reads as 0, meaning off. Unlike the setter, this reader has no catch.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean setAutoRotate(Context context, boolean on) {
        try {
            return Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
        } catch (Throwable t) {
            AppLog.error("CloneUtil#rotate", t);
            return false;
        }
    }

    public static boolean isDarkMode(Context context) {
        UiModeManager ui = context.getSystemService(UiModeManager.class);
        // Only MODE_NIGHT_YES counts as dark; auto and other modes read as false.
        return ui != null && ui.getNightMode() == UiModeManager.MODE_NIGHT_YES;
    }

    public static boolean setDarkMode(Context context, boolean on) {
        try {
            UiModeManager ui = context.getSystemService(UiModeManager.class);
            if (ui == null) return false;
            ui.setNightMode(on ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
            // The system ignores the request without the permission; only a visible change counts.
            return isDarkMode(context) == on;
        } catch (Throwable t) {
            AppLog.error("CloneUtil#dark", t);
            return false;
        }
    }
}
