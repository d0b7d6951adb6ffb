/*
 * Handles a withdrawal tap. Only kind 2, and only when withdrawal is allowed, opens a dialog that
 * asks for an Alipay account and real name. Confirming sends the fixed availableFen amount to the
 * server through the background runner. On success it shows a toast, reloads the invite data and
 * refreshes the page; on failure it toasts the error message.
 */
package membership;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import core.Server;
import tasks.BatchAction;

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
            case 2: {
                if (!canWithdraw) {
                    return;
                }
                LinearLayout box = new LinearLayout(page.activity);
                box.setOrientation(LinearLayout.VERTICAL);
                EditText alipay = page.builder.input("支付宝账号（手机号或邮箱）", false);
                EditText name = page.builder.input("支付宝实名", false);
                box.addView(alipay);
                box.addView(name, page.builder.topMargin(8));
                // The token is taken when the dialog opens, so the request uses that token even if
                // the account changes before the user confirms.
                String token = page.account.getString("token");
                page.dialogs.newBuilder().setTitle("提现到支付宝").setView(page.scrollWrap(box))
                        .setPositiveButton("提现 " + BasePage.yuan(availableFen) + " 元", (d, w) -> {
                            // Both fields are read only when the positive button is pressed, with
                            // surrounding spaces trimmed.
                            String account = alipay.getText().toString().trim();
                            String person = name.getText().toString().trim();
                            BatchAction.run(() -> Server.call("/invite/withdraw", token, new JSONObject()
                                    .put("fen", availableFen).put("alipay_account", account).put("name", person)),
                                    result -> {
                                        page.toast("申请好了，等作者打款");
                                        // The invite data is reloaded before refresh redraws the
                                        // page.
                                        page.loadInvite();
                                        page.refresh();
                                    }, (message, error) -> page.toast(message));
                        })
                        .setNegativeButton("取消", null).show();
                break;
            }
        }
    }
}
