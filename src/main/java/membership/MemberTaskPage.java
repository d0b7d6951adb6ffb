package membership;

import cn.wayecai.launcher.SettingsActivity;

// 任务: the user's tasks and their steps.
public final class MemberTaskPage extends BasePage {
    public MemberTaskPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"tasks"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }
}
