/*
 * Dispatches taps on MembershipPage's buttons by kind. Kinds 0 and 7 reload invite data and
 * redraw, and 1 opens the purchase dialog. Kinds 2 and 4 build input dialogs whose positive
 * buttons post their fields through send, and 3 refreshes the login state with a call that has no
 * body. send runs the server call through BatchAction; on success the reply goes to page.account,
 * a toast is shown and the page is redrawn, and on failure the error message is toasted. Kinds not
 * listed do nothing.
 */
package membership;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import core.Server;
import tasks.BatchAction;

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
            case 2: {
                // 输入兑换码续期
                EditText code = page.builder.input("兑换码", false);
                // The keyboard offers capitals; the code is trimmed but otherwise sent as typed.
                code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                page.dialogs.newBuilder().setTitle("输入兑换码续期").setView(page.scrollWrap(code))
                        .setPositiveButton("兑换", (d, w) -> send("/redeem", "兑换好了",
                                "code", code.getText().toString().trim()))
                        .setNegativeButton("取消", null).show();
                break;
            }
            case 3:
                // 刷新登录状态
                send("/account", "登录状态已刷新");
                break;
            case 4: {
                // 修改密码
                LinearLayout box = new LinearLayout(page.activity);
                box.setOrientation(LinearLayout.VERTICAL);
                // An empty old password is sent as an empty string; neither password is trimmed.
                EditText old = page.builder.input("原密码（没设过就空着）", false);
                EditText fresh = page.builder.input("新密码", false);
                old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                fresh.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                box.addView(old);
                box.addView(fresh, page.builder.topMargin(8));
                page.dialogs.newBuilder().setTitle("修改密码").setView(page.scrollWrap(box))
                        .setPositiveButton("改好了", (d, w) -> send("/password", "密码改好了",
                                "old", old.getText().toString(), "new", fresh.getText().toString()))
                        .setNegativeButton("取消", null).show();
                break;
            }
            case 7:
                // 再试一次: only this button retries after an invite error.
                MembershipPage.inviteError = null;
                page.loadInvite();
                page.refresh();
                break;
        }
    }

    // Each of these calls answers with the account's new status (no fields = GET); the page is
    // redrawn from it, and a refusal is said as the server puts it.
    private void send(String path, String done, String... fields) {
        // The token is read once, on the tapping thread, and captured by the background call.
        String token = page.account.getString("token");
        BatchAction.run(() -> {
            // fields are name/value pairs, e.g. ("code", "AB12") gives the body {"code":"AB12"};
            // with no fields the body stays null.
            JSONObject body = fields.length == 0 ? null : new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
            return Server.call(path, token, body);
        }, result -> {
            // The reply from any of the three paths is taken as the account's new status.
            page.account.update((JSONObject) result, null);
            page.toast(done);
            page.refresh();
        }, (message, error) -> page.toast(message));
    }
}
