package membership;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import core.PurchaseSession;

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
        throw new UnsupportedOperationException("unfinished");
    }
}
