package cn.wayecai.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import membership.BasePage;
import membership.CalibrationPage;
import membership.CompanionPage;
import membership.ComponentsPage;
import membership.DisplaySettingsPage;
import membership.EditorPage;
import membership.FontStorePage;
import membership.HealthCheckPage;
import membership.KeyDiagnosticsPage;
import membership.MemberTaskPage;
import membership.MembershipPage;
import membership.MoreSettingsPage;
import membership.ToolsPage;
import membership.VoiceSettings;
import membership.WindowSettingsPage;
import ui.UiFactory;

// The settings screen: shows the page whose searchTags() hold the "tag" extra, the first page without one.
public class SettingsActivity extends Activity {
    /** Keys of the launcher's own settings (YecaiApp.settingsStore); NAMES holds their names, in the same order. */
    public static final String[] KEYS = {"portraitX", "portraitY", "landscapeX", "landscapeY", "customPackage"};
    public static final String[] NAMES = {"竖屏地图左右微调", "竖屏地图上下微调", "横屏地图左右微调", "横屏地图上下微调", "自定义悬浮地图"};

    public BasePage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getIntent().getStringExtra("tag");
        BasePage[] pages = {new VoiceSettings(this), new WindowSettingsPage(this), new DisplaySettingsPage(this),
                new ToolsPage(this), new MembershipPage(this), new MoreSettingsPage(this), new ComponentsPage(this),
                new FontStorePage(this), new CompanionPage(this), new CalibrationPage(this), new HealthCheckPage(this),
                new KeyDiagnosticsPage(this), new MemberTaskPage(this), new EditorPage(this)};
        page = pages[0];
        for (BasePage p : pages) {
            for (String t : p.searchTags()) {
                if (t.equals(tag)) page = p;
            }
        }
        // The tag also names the section to open at.
        page.query = tag;
        page.root.setBackgroundColor(UiFactory.backgroundColor);
        setContentView(page.root);
        page.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        page.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        page.onDestroy();
    }

    // The key of the setting with this name, or null when this build has no such setting.
    public static String findSetting(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return KEYS[i];
        }
        return null;
    }

    public final void applySetting(String key, String value) {
        YecaiApp.instance.settingsStore.put(key, value);
    }

    // A failing setting action must not take the settings screen down; the user is told instead.
    public final void runGuarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.w("Settings", "设置没做成", e);
            Toast.makeText(this, "没做成：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
