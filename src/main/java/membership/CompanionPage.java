package membership;

import cn.wayecai.launcher.SettingsActivity;

// 萌伴: the AI companion drawings, buying generations and picking the shown companion.
public final class CompanionPage extends BasePage {
    public CompanionPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"companion"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }

    // Buys one pack through the pay QR flow; done runs once the server says it is paid.
    public final void startPurchase(String productId, String title, String itemLabel, int price,
            String waitingText, String doneText, CompanionCallback done) {
        throw new UnsupportedOperationException("unfinished");
    }
}
