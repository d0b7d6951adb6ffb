package membership;

import android.app.AppOpsManager;

// Its own class so that devices before API 29 never load the unsafeCheckOpNoThrow call.
public final class PermissionChecker {
    private PermissionChecker() {
    }

    // 0 (MODE_ALLOWED) when the app may draw over other apps.
    public static int checkOverlayOp(AppOpsManager appOps, int uid, String packageName) {
        // Gives the mode back instead of throwing; callers compare it with MODE_ALLOWED.
        return appOps.unsafeCheckOpNoThrow("android:system_alert_window", uid, packageName);
    }
}
