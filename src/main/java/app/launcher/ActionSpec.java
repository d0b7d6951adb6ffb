/*
 * One class plays three roles chosen by kind: 8 is the background call, 9 the result callback and
 * 10 the error callback. Each role method throws IllegalStateException for any other kind, so a
 * caller must give each role its own instance with the matching kind. Kind 8 reads available
 * memory, kills the background processes of every non-system app except this one, reads again, and
 * returns the gain.
 */
package app.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import tasks.BackgroundCall;
import tasks.ErrorCallback;
import tasks.ResultCallback;

// The quick panel's 清理内存 as one batch: 8 cleans in the background, 9 reports, 10 reports a failure.
public final class ActionSpec implements BackgroundCall, ResultCallback, ErrorCallback {
    public final int kind;
    public final Context context;

    public ActionSpec(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    // Returns the memory freed, in MB.
    @Override
    public final Object run() throws Exception {
        switch (kind) {
            case 8: {
                ActivityManager am = context.getSystemService(ActivityManager.class);
                ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
                // The first reading is taken before any kill, so the difference counts what the
                // loop freed.
                am.getMemoryInfo(before);
                // System apps and the launcher itself are left alone.
                for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(context.getPackageName())) {
                        am.killBackgroundProcesses(info.packageName);
                    }
                }
                ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(after);
                // Division truncates to whole MB, and a drop in free memory is clamped to 0: 900
                // MB before and 1250.5 MB after gives 350.
                return Math.max(0L, (after.availMem - before.availMem) / 1048576L);
            }
            default:
                throw new IllegalStateException("ActionSpec " + kind + " is not a background call");
        }
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 9:
                // result is the Long from kind 8's run, printed as a plain number.
                Toast.makeText(context, "清理完成，腾出 " + result + " MB 内存", Toast.LENGTH_SHORT).show();
                break;
            default:
                throw new IllegalStateException("ActionSpec " + kind + " is not a result callback");
        }
    }

    @Override
    public final void onError(String message, Exception error) {
        switch (kind) {
            case 10:
                Toast.makeText(context, "清理失败：" + message, Toast.LENGTH_SHORT).show();
                break;
            default:
                throw new IllegalStateException("ActionSpec " + kind + " is not an error callback");
        }
    }
}
