/*
 * Draws the plans as a horizontal row of tappable chips and remembers the last list shown, so a
 * plan can later be found again by its id. Each tap redraws the row with the tapped chip selected,
 * then passes that id to the listener.
 */
package membership;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.UiFactory;

// The row of plan chips in the purchase dialog; a tapped plan goes to listener.
public final class PlanPicker {
    public final PlanSelected listener;
    public final LinearLayout root;
    /**
     * Starts empty, so plan() returns null before the first show.
     */
    public JSONArray plans = new JSONArray();

    public PlanPicker(Context context, PlanSelected listener) {
        this.listener = listener;
        this.root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
    }

    // Draws one chip per plan [{id, name, price_fen, days, tag?}], the one with id selected.
    public void show(JSONArray plans, String selected) {
        this.plans = plans;
        // Clearing first lets show run again, with a new list or a new selection, without doubling
        // the chips.
        root.removeAllViews();
        Context context = root.getContext();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            String id = plan.optString("id");
            String tag = plan.optString("tag");
            // For name "月卡" and tag "推荐" the chip reads "月卡 <yuan> 元 · 推荐"; with no tag, the " · "
            // part is left out.
            TextView chip = UiFactory.chip(context, plan.optString("name") + " " + BasePage.yuan(plan.optInt("price_fen"))
                    + " 元" + (tag.isEmpty() ? "" : " · " + tag), id.equals(selected), v -> {
                        // Redrawing from this.plans moves the highlight to this chip before the
                        // listener starts the order.
                        show(this.plans, id);
                        listener.accept(id);
                    });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only chips after the first get an 8 dp left gap, so the row starts flush.
            params.leftMargin = i == 0 ? 0 : UiFactory.dp(context, 8.0F);
            root.addView(chip, params);
        }
    }

    /**
     * Searches the last list shown, in order; returns null when no plan has this id.
     */
    public JSONObject plan(String id) {
        for (int i = 0; i < plans.length(); i++) {
            if (id.equals(plans.optJSONObject(i).optString("id"))) return plans.optJSONObject(i);
        }
        return null;
    }
}
