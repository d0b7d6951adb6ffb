package membership;

import android.view.View;

// Buttons of the car tools page that lead to the account page: 0 去登录, 1 登录后下载, 2 开通会员/去续费.
public final class PageActionListener implements View.OnClickListener {
    public final ToolsPage page;
    public final int kind;

    public PageActionListener(ToolsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 and 1 do the same: the user has to log in on the account page first.
        switch (kind) {
            case 0:
            case 1:
                BasePage.open(page.activity, "acct");
                break;
            case 2:
                // The purchase dialog opens over this page; no need to leave it.
                new MembershipPage(page.activity).showPurchaseDialog();
                break;
        }
    }
}
