package membership;

import cn.wayecai.launcher.SettingsActivity;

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
        throw new UnsupportedOperationException("unfinished");
    }
}
