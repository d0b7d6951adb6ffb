package membership;

import android.view.View;

// Buttons of the account, PRO and invite sections of MembershipPage.
public final class AccountClick implements View.OnClickListener {
    public final MembershipPage page;
    public final int kind;

    public AccountClick(MembershipPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // 刷新: fetch again even when the cache is fresh.
                page.loadInvite();
                page.refresh();
                break;
            case 1:
                page.showPurchaseDialog();
                break;
            case 2:
                // 输入兑换码续期
                throw new UnsupportedOperationException("unfinished");
            case 3:
                // 刷新登录状态
                throw new UnsupportedOperationException("unfinished");
            case 4:
                // 修改密码
                throw new UnsupportedOperationException("unfinished");
            case 7:
                // 再试一次: only this button retries after an invite error.
                MembershipPage.inviteError = null;
                page.loadInvite();
                page.refresh();
                break;
        }
    }
}
