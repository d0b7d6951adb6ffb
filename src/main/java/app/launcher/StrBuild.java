/*
 * Static string helpers for labels and log lines: each joins its pieces in argument order, and log
 * writes a warning made of the message followed by the throwable's string form.
 */
package app.launcher;

import android.util.Log;

// String building helpers shared by the launcher's labels and logs.
public final class StrBuild {
    private StrBuild() {
    }

    public static void log(String msg, Throwable t, String tag) {
        Log.w(tag, msg + t);
    }

    public static String concat(String a, int n) {
        return a + n;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String wrapInt(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    /**
     * Appends to the given builder, so anything already in it stays in front of the result.
     */
    public static String join(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    // The caller appends more before it calls toString().
    public static StringBuilder of(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static String format(long n, String suffix, StringBuilder sb) {
        return sb.append(n).append(suffix).toString();
    }
}
