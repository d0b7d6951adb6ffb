package membership;

import cn.wayecai.launcher.SettingsActivity;

// 校准动画: the calibration animations; one plays on targetId when tapped.
public final class CalibrationPage extends BasePage {
    // Where the animations play; the type matches PlayRequest.targetId.
    public String targetId;

    public CalibrationPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"calib"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }
}
