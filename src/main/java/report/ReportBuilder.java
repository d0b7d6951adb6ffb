package report;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Builds the health-check report as plain text, for showing and copying.
 */
public final class ReportBuilder {
    private ReportBuilder() {
    }

    /** One line per check, in the order the checks ran, after the device line. */
    public static String build(Context context, ArrayList checks) {
        // The title line comes first, then the device line, then the checks.
        StringBuilder sb = new StringBuilder("野菜桌面体检报告\n");
        sb.append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("，Android ").append(Build.VERSION.RELEASE).append('\n');
        for (Object check : checks) {
            // Each check is written with its toString, and a null entry prints "null".
            sb.append("· ").append(check).append('\n');
        }
        return sb.toString();
    }
}
