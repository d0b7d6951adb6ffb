package membership;

import android.hardware.display.DisplayManager;
import android.view.Display;

import app.launcher.ClickDispatcher;
import cn.wayecai.launcher.SettingsActivity;

import java.util.Map;

import org.json.JSONObject;

// 校准动画: the calibration animations; one plays on targetId when tapped.
public final class CalibrationPage extends BasePage {
    // {id, name, what to look for}
    static final String[][] ITEMS = {{"grid", "网格", "四边的线都露全、格子是正方形，画面就没被裁、没被拉伸"},
            {"circle", "圆", "圆不扁，横竖比例就对"}, {"stripes", "走动的条纹", "条纹走得匀、不撕裂，刷新就正常"}};
    // Where the animations play; the type matches PlayRequest.targetId.
    public String targetId = String.valueOf(Display.DEFAULT_DISPLAY);

    public CalibrationPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"calib"};
    }

    @Override
    public final void populate(String query) {
        section("校准动画", "在车机屏幕上放一段校准动画，看画面有没有被裁掉、拉伸或撕裂。");
        // Cars with a second screen (the instrument cluster, the passenger side) can check it too.
        Display[] displays = activity.getSystemService(DisplayManager.class).getDisplays();
        // With one display there is nothing to choose, so the picker is left out and targetId
        // keeps the default display.
        if (displays.length > 1) {
            String[] labels = new String[displays.length];
            int selected = 0;
            for (int i = 0; i < displays.length; i++) {
                labels[i] = i == 0 ? "主屏" : displays[i].getName();
                // If targetId matches no display, index 0 is highlighted, but targetId itself is
                // not reset.
                if (String.valueOf(displays[i].getDisplayId()).equals(targetId)) selected = i;
            }
            addChoice("放在哪块屏", labels, selected, i -> {
                // displays is the array from this populate; the refresh reads them anew.
                targetId = String.valueOf(displays[i].getDisplayId());
                refresh();
            });
        }
        for (String[] item : ITEMS) {
            JSONObject json = new JSONObject(Map.of("id", item[0], "name", item[1]));
            // The JSON carries only id and name; the target screen is not in it.
            addValueRow(item[1], item[2], "播放", new ClickDispatcher(6, this, json));
        }
    }
}
