package core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in account as last reported by the server, kept in its own preferences so it
 * survives restarts. Login expiry ("expiresAt") and member expiry ("memberExpiresAt") are
 * separate keys: one says when the device must go online again, the other when PRO ends.
 */
public final class AccountState {
    public final SharedPreferences prefs;

    public AccountState(Context context) {
        this.prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public boolean isLoggedIn() {
        String token = getString("token");
        return token != null && !token.isEmpty();
    }

    // The login name (a phone number for newer accounts); it keys the per-account caches.
    public String getUserId() {
        return prefs.getString("userId", "");
    }

    // The server's numeric account id, -1 when unknown; ToolsPage compares it to spot a user change.
    public long getUserIdLong() {
        // The token check comes first, so a uid left over after sign-out still reads as -1.
        return isLoggedIn() ? prefs.getLong("uid", -1L) : -1L;
    }

    public boolean isLoginValid() {
        // A missing expiresAt reads as 0, which is never in the future.
        return isLoggedIn() && prefs.getLong("expiresAt", 0L) > System.currentTimeMillis();
    }

    public boolean isLifetime() {
        return prefs.getBoolean("lifetime", false);
    }

    public long getExpiresAt() {
        return prefs.getLong("memberExpiresAt", 0L);
    }

    // Whole days left, rounded up, so the last day still shows 1.
    public int daysLeft() {
        long left = getExpiresAt() - System.currentTimeMillis();
        // Adding 86399999 rounds up: 1 ms left gives 1, exactly 86400000 gives 1, 86400001 gives
        // 2.
        return left <= 0L ? 0 : (int) ((left + 86399999L) / 86400000L);
    }

    public BuildStatus getBuildStatus() {
        String code = prefs.getString("buildStatus", null);
        return code == null ? null : new BuildStatus(code);
    }

    /**
     * Effective membership: a valid login, a build the server accepts, and a lifetime or unexpired
     * membership. A flagged build keeps membership off even when it is paid.
     */
    public boolean isMember() {
        BuildStatus status = getBuildStatus();
        // && binds tighter than ||; a missing build status does not block membership, only a code
        // other than "ok" does.
        if (!isLoginValid() || status != null && !"ok".equals(status.code)) {
            return false;
        }
        return isLifetime() || getExpiresAt() > System.currentTimeMillis();
    }

    // Members may open any number of PiP windows; everyone else keeps one.
    public int pipLimit() {
        // MAX_VALUE stands for no limit.
        return isMember() ? Integer.MAX_VALUE : 1;
    }

    /**
     * Takes the server's account status (a login also brings its token). Times are epoch ms:
     * login_expires_at goes to "expiresAt", member_expires_at to "memberExpiresAt".
     */
    public void update(JSONObject status, String token) {
        SharedPreferences.Editor edit = prefs.edit();
        // A null token (a plain status refresh) keeps the stored one.
        if (token != null) {
            edit.putString("token", token);
        }
        edit.putString("userId", status.optString("user_id"));
        edit.putLong("uid", status.optLong("uid", -1L));
        String phone = status.optString("phone");
        // An empty phone removes the key instead of storing "".
        if (phone.isEmpty()) edit.remove("phone");
        else edit.putString("phone", phone);
        // Missing times become 0, which reads as an invalid login and an ended membership.
        edit.putLong("expiresAt", status.optLong("login_expires_at"));
        edit.putLong("memberExpiresAt", status.optLong("member_expires_at"));
        edit.putBoolean("lifetime", status.optBoolean("lifetime"));
        JSONObject build = status.optJSONObject("build_status");
        if (build == null) edit.remove("buildStatus");
        else edit.putString("buildStatus", build.optString("code", "ok"));
        edit.apply();
    }
}
