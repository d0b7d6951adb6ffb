package membership;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import app.Shortcuts;
import core.PurchaseSession;
import tasks.BatchAction;

import java.util.function.Consumer;

/**
 * A plan chosen in PlanPicker: keeps its id in selectedPlan[0], shows its price, and has the
 * session create the order and show its pay QR until it is paid.
 */
public final class PlanSelected implements Consumer<String> {
    public final MembershipPage page;
    public final ImageView payQr;
    public final TextView priceView;
    public final TextView payStatus;
    public final PurchaseSession session;
    /**
     * One-element holders shared with PriceLoaded; selectedPlan[0] is the plan tapped last.
     */
    public final String[] selectedPlan;
    public final AlertDialog dialog;
    public final PlanPicker[] pickerHolder;

    public PlanSelected(MembershipPage page, ImageView payQr, TextView priceView, TextView payStatus,
            PurchaseSession session, String[] selectedPlan, AlertDialog dialog, PlanPicker[] pickerHolder) {
        this.page = page;
        this.payQr = payQr;
        this.priceView = priceView;
        this.payStatus = payStatus;
        this.session = session;
        this.selectedPlan = selectedPlan;
        this.dialog = dialog;
        this.pickerHolder = pickerHolder;
    }

    @Override
    public final void accept(String planId) {
        selectedPlan[0] = planId;
        // Expects an id from the picker's list; an unknown id leaves plan null and the next line
        // throws.
        JSONObject plan = pickerHolder[0].plan(planId);
        priceView.setText(plan.optString("name") + " · " + BasePage.yuan(plan.optInt("price_fen")) + " 元");
        payQr.setVisibility(View.GONE);
        payStatus.setText("正在下单…");
        // No invite box yet means an empty code; a typed code is trimmed.
        String code = session.inviteInput == null ? "" : session.inviteInput.getText().toString().trim();
        // Another plan replaces the order before it, so that order's polls stop.
        session.handler.removeCallbacksAndMessages(null);
        BatchAction.run(() -> session.createOrder(planId, code), result -> {
            // A late order is dropped when the dialog has ended or another plan was tapped in the
            // meantime.
            if (session.ended || !planId.equals(selectedPlan[0])) {
                return;
            }
            JSONObject order = (JSONObject) result;
            payQr.setImageBitmap(Shortcuts.qr(order.optString("pay_url"), 480));
            payQr.setVisibility(View.VISIBLE);
            payStatus.setText("等待付款…用微信或支付宝扫上面的码");
            poll(order.optString("order_id"));
        }, (message, error) -> payStatus.setText("下单失败：" + message));
    }

    // Every 3 s until the server says paid; then the dialog closes and the account is read again.
    private void poll(String orderId) {
        // Each poll is posted on session.handler, so removing its callbacks when a new plan is
        // tapped ends the chain.
        session.handler.postDelayed(() -> BatchAction.run(() -> session.isPaid(orderId), paid -> {
            // Stops once the session ended or session.orderId names another order.
            if (session.ended || !orderId.equals(session.orderId)) {
                return;
            }
            if ((Boolean) paid) {
                dialog.dismiss();
                new AccountClick(page, 3).onClick(null);
            } else {
                poll(orderId);
            }
        }, (message, error) -> {
            if (session.ended) {
                return;
            }
            payStatus.setText("查不到付款状态：" + message);
            // A failed check keeps polling every 3 s; only a paid answer or an ended session stops
            // it.
            poll(orderId);
        }), 3000L);
    }
}
