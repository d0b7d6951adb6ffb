package membership;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.PurchaseSession;
import org.json.JSONArray;
import org.json.JSONObject;

import tasks.ResultCallback;

/**
 * The plans and prices arrived: fill the picker, preselect a plan and show its price. It alone
 * holds inviteInput, so it passes the optional invite code into the order.
 */
public final class PriceLoaded implements ResultCallback {
    public final MembershipPage page;
    public final TextView priceView;
    public final LinearLayout planHost;
    public final String[] selectedPlan;
    public final PlanPicker[] pickerHolder;
    public final ImageView payQr;
    public final PurchaseSession session;
    public final AlertDialog dialog;
    public final TextView payStatus;
    public final LinearLayout inviteBox;
    public final EditText inviteInput;

    public PriceLoaded(MembershipPage page, TextView priceView, LinearLayout planHost, String[] selectedPlan,
            PlanPicker[] pickerHolder, ImageView payQr, PurchaseSession session, AlertDialog dialog,
            TextView payStatus, LinearLayout inviteBox, EditText inviteInput) {
        this.page = page;
        this.priceView = priceView;
        this.planHost = planHost;
        this.selectedPlan = selectedPlan;
        this.pickerHolder = pickerHolder;
        this.payQr = payQr;
        this.session = session;
        this.dialog = dialog;
        this.payStatus = payStatus;
        this.inviteBox = inviteBox;
        this.inviteInput = inviteInput;
    }

    @Override
    public final void accept(Object result) {
        // A missing or empty plans array leaves the picker empty, so no order can start.
        JSONArray plans = ((JSONObject) result).optJSONArray("plans");
        if (plans == null || plans.length() == 0) {
            priceView.setText("现在没有能开的套餐");
            return;
        }
        // The invite box sits above the chips, so a code typed first goes with the order.
        session.inviteInput = inviteInput;
        // selectedPlan[0] only highlights a chip; show never calls the listener, so no order
        // starts until a tap.
        pickerHolder[0].show(plans, selectedPlan[0]);
        priceView.setText("选一个套餐");
        payStatus.setText("点套餐出付款码");
    }
}
