/*
 * Shows the logged-in account's companion data from the server: remaining generation credits,
 * offers to buy, and drawing groups whose cars can be chosen or redrawn for free. populate draws a
 * status line at once and fills in the rest when the background reply arrives; the loads counter
 * drops replies that a later refresh has overtaken. startPurchase opens a dialog, places an order,
 * shows its pay URL as a QR code and as text, then polls the order until the server reports it
 * paid and runs the callback.
 */
package membership;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.Shortcuts;
import app.launcher.ClickDispatcher;
import cn.wayecai.launcher.SettingsActivity;
import companion.Drawing;
import companion.Offer;
import core.Server;
import tasks.BatchAction;
import ui.UiFactory;

import org.json.JSONArray;
import org.json.JSONObject;

// 萌伴: the AI companion drawings, buying generations and picking the shown companion.
public final class CompanionPage extends BasePage {
    // Counts the loads, so a reply that a newer refresh overtook is dropped.
    int loads;

    public CompanionPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"companion"};
    }

    // The drawings and the credit live on the server with the account, so every refresh reads them anew.
    @Override
    public final void populate(String query) {
        section("萌伴", "自家爱车的照片画成会眨眼的小车，挑一辆放在桌面上陪你开车。");
        // When logged out, only the hint shows and no request is sent.
        if (!account.isLoggedIn()) {
            hint("先在「账号」页登录，萌伴的画和次数跟着账号走");
            return;
        }
        TextView status = UiFactory.text(activity, "正在读取…", 15.0F, UiFactory.textPrimary);
        content.addView(status, builder.topMargin(10));
        // Example: two quick refreshes take load 1 and 2. When reply 1 arrives, loads is already
        // 2, so reply 1 is ignored and only reply 2 fills the page.
        int load = ++loads;
        // The token is read here and captured, so the background call does not touch account
        // itself.
        String token = account.getString("token");
        BatchAction.run(() -> Server.call("/companion", token, null), r -> {
            if (load == loads) show((JSONObject) r, status);
        }, (m, e) -> status.setText("没读到：" + m));
    }

    private void show(JSONObject data, TextView status) {
        status.setText("还能生成 " + data.optInt("credits") + " 次");
        JSONArray offers = data.optJSONArray("offers");
        // Testing for null in the loop condition means a reply without offers simply adds no rows.
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            Offer offer = new Offer(o.optString("product_id"), o.optInt("price"));
            // price is in fen; yuan turns 1250 into "12.5", so the row reads ¥12.5.
            addValueRow(o.optString("name"), "¥" + yuan(offer.price), "买", new ClickDispatcher(17, this, offer));
        }
        // The store's current companion id marks the matching chip as selected.
        String chosen = store.state().companionId;
        JSONArray drawings = data.optJSONArray("drawings");
        for (int i = 0; drawings != null && i < drawings.length(); i++) {
            JSONObject d = drawings.optJSONObject(i);
            JSONArray cars = d.optJSONArray("cars");
            // A group whose cars are missing or empty gets a redraw hint under its title;
            // otherwise the title has no description.
            section(d.optString("name"), cars == null || cars.length() == 0 ? "这一组要重画：传一张新照片就开始画" : null);
            LinearLayout row = builder.row();
            for (int j = 0; cars != null && j < cars.length(); j++) {
                String id = cars.optJSONObject(j).optString("id");
                row.addView(UiFactory.chip(activity, cars.optJSONObject(j).optString("name"), id.equals(chosen),
                        new ClickDispatcher(19, this, id)), builder.margin(j == 0 ? 0 : 8));
            }
            // Each car may be redrawn for free only once; the server says whether it was.
            if (!d.optBoolean("redrawn")) {
                // The free redraw button appears only while the server reports the group as not
                // yet redrawn.
                row.addView(smallButton("免费重画", new ClickDispatcher(18, this, new Drawing(d.optString("id")))), gapParams());
            }
            // The chips row is wrapped by builder.scroll before it is added, so a long group fits.
            content.addView(builder.scroll(row), builder.topMargin(8));
        }
    }

    // Buys one pack through the pay QR flow; done runs once the server says it is paid.
    public final void startPurchase(String productId, String title, String itemLabel, int price,
            String waitingText, String doneText, CompanionCallback done) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(UiFactory.text(activity, itemLabel + "　¥" + yuan(price), 16.0F, UiFactory.textPrimary));
        ImageView payQr = new ImageView(activity);
        box.addView(payQr, builder.topMargin(8));
        TextView link = UiFactory.text(activity, "", 14.0F, UiFactory.textSecondary);
        link.setTextIsSelectable(true);
        box.addView(link, builder.topMargin(8));
        TextView status = UiFactory.text(activity, "正在下单…", 15.0F, UiFactory.textPrimary);
        box.addView(status, builder.topMargin(8));
        // The dialog is kept so that the poll can tell when it has been closed.
        AlertDialog dialog = dialogs.newBuilder().setTitle(title).setView(scrollWrap(box))
                .setNegativeButton("关闭", null).show();
        String token = account.getString("token");
        BatchAction.run(() -> Server.call("/companion/order", token, new JSONObject().put("product", productId)), r -> {
            JSONObject order = (JSONObject) r;
            // The same pay URL is shown both as a QR code for a phone to scan and as selectable
            // text.
            payQr.setImageBitmap(Shortcuts.qr(order.optString("pay_url"), 480));
            link.setText("用手机打开付款：" + order.optString("pay_url"));
            status.setText(waitingText);
            // The poll path carries order_id exactly as the order reply gave it.
            String path = "/companion/order?id=" + order.optString("order_id");
            // Asks every 3 s while the dialog is open; only the server's answer counts as paid.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Closing the dialog ends the polling: the next tick sees it hidden and
                    // schedules nothing more.
                    if (!dialog.isShowing()) return;
                    // this is the anonymous Runnable itself, kept so the reply callbacks can post
                    // the same poll again.
                    Runnable again = this;
                    // The next tick is posted only after this reply arrives, so two polls never
                    // overlap.
                    BatchAction.run(() -> Server.call(path, token, null).optBoolean("paid"), paid -> {
                        // On paid, no further tick is posted, so done runs once per order.
                        if ((Boolean) paid) {
                            status.setText(doneText);
                            done.run();
                        } else {
                            // Not paid yet: ask again in 3 s. A failed request is retried the same
                            // way.
                            handler.postDelayed(again, 3000L);
                        }
                    }, (m, e) -> handler.postDelayed(again, 3000L));
                }
            }, 3000L);
        }, (m, e) -> status.setText("没下成单：" + m));
    }
}
