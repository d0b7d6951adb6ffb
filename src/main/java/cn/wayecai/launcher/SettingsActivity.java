package cn.wayecai.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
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

// The settings screen: lists its pages and shows the one whose searchTags() hold the "tag" extra, the first without one.
public class SettingsActivity extends Activity {
    /** Keys of the launcher's own settings (YecaiApp.settingsStore); NAMES holds their names, in the same order. */
    public static final String[] KEYS = {"portraitX", "portraitY", "landscapeX", "landscapeY", "customPackage"};
    /**
     * NAMES[i] names KEYS[i]; findSetting maps by index, so both arrays change together.
     */
    public static final String[] NAMES = {"竖屏地图左右微调", "竖屏地图上下微调", "横屏地图左右微调", "横屏地图上下微调", "自定义悬浮地图"};

    /** Titles of the pages in the list at the top, in the order of pages. */
    public static final String[] TITLES = {"语音", "窗口", "显示", "车机工具", "账号", "更多设置", "组件", "字体", "萌伴",
            "校准动画", "体检", "录键诊断", "任务", "壁纸"};

    public BasePage page;
    public BasePage[] pages;
    // The list of pages, and below it the page shown.
    public LinearLayout tabs;
    public FrameLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a tag, or with one no page lists, the first page is shown.
        String tag = getIntent().getStringExtra("tag");
        // Keep this order matched to TITLES: show() labels pages[i] with TITLES[i] and throws if
        // TITLES is shorter.
        pages = new BasePage[]{new VoiceSettings(this), new WindowSettingsPage(this), new DisplaySettingsPage(this),
                new ToolsPage(this), new MembershipPage(this), new MoreSettingsPage(this), new ComponentsPage(this),
                new FontStorePage(this), new CompanionPage(this), new CalibrationPage(this), new HealthCheckPage(this),
                new KeyDiagnosticsPage(this), new MemberTaskPage(this), new EditorPage(this)};
        BasePage shown = pages[0];
        for (BasePage p : pages) {
            // There is no break, so a tag two pages share opens the later one.
            for (String t : p.searchTags()) {
                if (t.equals(tag)) shown = p;
            }
        }
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(UiFactory.backgroundColor);
        tabs = new LinearLayout(this);
        int pad = UiFactory.dp(this, 12.0F);
        tabs.setPadding(pad, pad, pad, pad / 2);
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabs);
        screen.addView(tabScroll);
        body = new FrameLayout(this);
        // Height 0 with weight 1 gives the page all the height the list leaves.
        screen.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        setContentView(screen);
        // The tag also names the section to open at.
        show(shown, tag);
    }

    // Puts p on screen, opened at the section query (null for the whole page), and marks it in the list.
    public final void show(BasePage p, String query) {
        page = p;
        // The list is rebuilt each time so the marked chip follows p.
        tabs.removeAllViews();
        for (int i = 0; i < pages.length; i++) {
            BasePage other = pages[i];
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = UiFactory.dp(this, 8.0F);
            tabs.addView(UiFactory.chip(this, TITLES[i], other == p, v -> {
                // page is read on click: the page then on screen is paused before the switch, and
                // the new one is resumed after it.
                page.onPause();
                show(other, null);
                other.onResume();
            }), params);
        }
        body.removeAllViews();
        body.addView(p.root);
        // The query is set before refresh so the page opens at that section.
        p.query = query;
        p.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // page is set in onCreate, so it is never null here.
        page.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        page.onPause();
    }

    // A permission a page asked for (the voice page's 麦克风 row) shows on it once answered.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; whichever page is on screen refreshes.
        page.refresh();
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
