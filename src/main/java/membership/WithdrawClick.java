package membership;

import android.view.View;

// 提现到支付宝 (kind 2): asks for the Alipay account and name, then withdraws availableFen.
public final class WithdrawClick implements View.OnClickListener {
    public final MembershipPage page;
    public final boolean canWithdraw;
    public final int availableFen;
    public final int kind;

    public WithdrawClick(MembershipPage page, boolean canWithdraw, int availableFen, int kind) {
        this.page = page;
        this.canWithdraw = canWithdraw;
        this.availableFen = availableFen;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 2:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
