/*
 * Opens a scrollable dialog that lists membership features, each as a bold name with a smaller
 * explanation under it. The pro and floatingMap flags choose which feature table appears and what
 * the title says.
 */
package membership;

import android.view.View;
import android.widget.LinearLayout;

import ui.UiFactory;

// 会员权益 (kind 3): a dialog of what membership gives, one [name, how] row each.
public final class BenefitsClick implements View.OnClickListener {
    public final MembershipPage page;
    public final boolean pro;
    public final boolean floatingMap;
    public final int kind;

    public BenefitsClick(MembershipPage page, boolean pro, boolean floatingMap, int kind) {
        this.page = page;
        this.pro = pro;
        this.floatingMap = floatingMap;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 3 responds; a tap with any other kind does nothing.
        switch (kind) {
            // floatingMap is checked before pro, so with both set FREE_FEATURES is listed, while
            // the title still follows pro alone.
            case 3: {
                // Without picture-in-picture the floating map is free, so the window rows do not apply.
                String[][] rows = floatingMap ? MembershipPage.FREE_FEATURES
                        : pro ? MembershipPage.PRO_FEATURES : MembershipPage.FEATURE_GROUPS;
                LinearLayout list = new LinearLayout(page.activity);
                list.setOrientation(LinearLayout.VERTICAL);
                for (String[] row : rows) {
                    // Each table row is read by index, so every row needs at least a name at 0 and
                    // a description at 1.
                    list.addView(UiFactory.boldText(page.activity, row[0], 15.0F, UiFactory.textPrimary),
                            page.builder.topMargin(12));
                    list.addView(UiFactory.text(page.activity, row[1], 13.0F, UiFactory.textSecondary),
                            page.builder.topMargin(4));
                }
                // Only pro decides the title: members see their benefits, and everyone else sees
                // what PRO would give.
                page.dialogs.newBuilder().setTitle(pro ? "你的会员权益" : "开通 PRO 会员可以用")
                        .setView(page.scrollWrap(list)).setPositiveButton("知道了", null).show();
                break;
            }
        }
    }
}
