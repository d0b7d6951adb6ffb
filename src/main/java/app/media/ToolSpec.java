package app.media;

import android.os.Build;

/**
 * One car tool offered on the tools page. key names it to the server; packageName may be null
 * or empty for a tool without an app of its own.
 */
public final class ToolSpec {
    public final String key;
    public final String packageName;
    public final String title;
    /** One line saying what the tool does. */
    public final String label;
    /** The longer explanation behind the ⓘ; null for none. */
    public final String description;
    /**
     * True for the tools whose download rights depend on membership; read through needsAccount.
     */
    public final boolean account;
    // Oldest API level the tool runs on.
    public final int minSdk;

    public ToolSpec(String key, String packageName, String title, String label, String description, boolean account, int minSdk) {
        this.key = key;
        this.packageName = packageName;
        this.title = title;
        this.label = label;
        this.description = description;
        this.account = account;
        this.minSdk = minSdk;
    }

    // The same device checks that pick the sources named in the page's footnote.
    public boolean isVisible() {
        // A null key would throw NullPointerException here; every registry entry has one.
        switch (key) {
            case "zte":
                return DeviceInfo.hasVoiceAssistant();
            case "connect":
                return DeviceInfo.hasInstallSetting();
            case "shizuku":
                // Needs API 29 on top of the install setting, the same level as its minSdk.
                return DeviceInfo.hasInstallSetting() && DeviceInfo.getSdkInt() >= Build.VERSION_CODES.Q;
            default:
                return true;
        }
    }

    // Tools whose download rights depend on the membership.
    public boolean needsAccount() {
        return account;
    }

    /** Null when this device can run the tool. */
    public String unsupportedReason() {
        // e.g. minSdk 26 on an API 24 device gives the message with 26; at 26 or above, null.
        return DeviceInfo.getSdkInt() < minSdk ? "系统版本太旧（要 API " + minSdk + " 以上）" : null;
    }
}
