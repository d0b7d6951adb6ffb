package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cn.wayecai.launcher.YecaiApp;

// Facts about the device and its API level; checks without a Context use the application.
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    // API 33 requires the exported flag on dynamically registered receivers.
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // exported decides whether other apps' broadcasts reach the receiver; older levels take no
        // flag.
        if (getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // Opens the app's info screen, where its overlay permission is granted.
    public static void openAppDetails(Context context, String pkg) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        // A failure to open is logged inside startIntent and not reported to the caller.
        CloneUtil.startIntent(context, intent);
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            // Flags 0: only whether the package exists matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean hasFeature(String feature) {
        return YecaiApp.instance.getPackageManager().hasSystemFeature(feature);
    }

    // After-market head units rarely declare the automotive feature, but they have no phone radio.
    public static boolean isHeadUnit() {
        // A tablet with no phone radio and no leanback feature also counts as a head unit.
        return hasFeature(PackageManager.FEATURE_AUTOMOTIVE)
                || !hasFeature(PackageManager.FEATURE_TELEPHONY) && !isTv();
    }

    public static boolean isTv() {
        return hasFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean supportsPip() {
        return hasFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public static void openUrl(Context context, String url) {
        CloneUtil.startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // The per-app "install unknown apps" screen exists from API 26 on, where the system offers it.
    public static boolean hasInstallSetting() {
        // Even from API 26 on, resolveActivity checks that this build offers the screen.
        return getSdkInt() >= Build.VERSION_CODES.O && new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .resolveActivity(YecaiApp.instance.getPackageManager()) != null;
    }

    // ZTE head units' own assistant (「小兴小兴」) answers the voice-command intent from a com.zte package.
    public static boolean hasVoiceAssistant() {
        ResolveInfo r = YecaiApp.instance.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VOICE_COMMAND), 0);
        // With several handlers and no default, the chooser resolves instead, so this is false.
        return r != null && r.activityInfo.packageName.startsWith("com.zte");
    }

    // Shizuku lends its shell rights only to apps the user allowed in it (its API permission).
    public static boolean isShizukuConnected() {
        Context context = YecaiApp.instance;
        // Installed alone is not enough; the permission shows the user allowed this app in
        // Shizuku.
        return isInstalled(context, "moe.shizuku.privileged.api")
                && context.checkSelfPermission("moe.shizuku.manager.permission.API_V23") == PackageManager.PERMISSION_GRANTED;
    }
}
