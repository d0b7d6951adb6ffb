package membership;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import app.launcher.ClickDispatcher;
import cn.wayecai.launcher.SettingsActivity;

import java.util.ArrayList;

// 体检: checks what keeps the launcher from working and reports it.
public final class HealthCheckPage extends BasePage {
    public HealthCheckPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"health"};
    }

    @Override
    public final void populate(String query) {
        ArrayList<String> checks = new ArrayList<>();
        ResolveInfo home = activity.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        boolean isHome = home != null && home.activityInfo != null
                && activity.getPackageName().equals(home.activityInfo.packageName);
        checks.add("默认桌面：" + (isHome ? "是野菜" : "不是野菜，按主页键回不到这里"));
        checks.add("悬浮窗权限：" + (Settings.canDrawOverlays(activity) ? "有" : "没有，悬浮地图出不来"));
        checks.add("录音权限：" + (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? "有" : "没有，语音用不了"));
        checks.add("应用：" + appRepository.getAppsSnapshot().size() + " 个");
        section("体检", "看看有什么挡着野菜桌面好好干活");
        for (String check : checks) {
            hint(check);
        }
        content.addView(builder.button("生成体检报告", new ClickDispatcher(2, this, checks)), builder.topMargin(12));
    }
}
