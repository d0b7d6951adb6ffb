package membership;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher2.StateStore;
import app.media.AppRepository;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import core.AccountState;
import ui.UiFactory;

import java.math.BigDecimal;
import java.util.function.IntConsumer;

/**
 * One settings page inside SettingsActivity. The activity shows root, sets query and calls
 * refresh(); populate() then appends the page's widgets to content. The helpers below build the
 * usual rows so every page looks the same.
 */
public abstract class BasePage {
    public final SettingsActivity activity;
    public final AccountState account;
    // The app's single store: what the pages change is what the home screen shows.
    public final StateStore store;
    public final AppRepository appRepository;
    public final LayoutBuilder builder;
    public final Dialogs dialogs;
    /**
     * Bound to the main looper, so posted work may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScrollView root;
    public final LinearLayout content;
    // Only the account page draws it; it stays empty until something loads it.
    public final DeviceList devices = new DeviceList();
    // The settings search text (or section tag) the page was opened with; null shows everything.
    public String query;

    public BasePage(SettingsActivity activity) {
        this.activity = activity;
        // Throws ClassCastException unless the application object is a YecaiApp.
        YecaiApp app = (YecaiApp) activity.getApplication();
        this.store = app.stateStore;
        this.appRepository = app.repository;
        this.account = new AccountState(activity);
        this.builder = new LayoutBuilder(activity);
        this.dialogs = new Dialogs(activity);
        this.content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = UiFactory.dp(activity, 20.0F);
        content.setPadding(pad, 0, pad, pad);
        this.root = new ScrollView(activity);
        // A ScrollView holds one child, so pages add their widgets to content, never to root.
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Opens the settings screen on the page whose searchTags() holds tag.
    public static void open(Context context, String tag) {
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("tag", tag);
        // Starting an activity from a context that is not an activity needs NEW_TASK, or Android
        // throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // fen to yuan without trailing zeros: 2000 -> "20", 1250 -> "12.5".
    public static String yuan(int fen) {
        // valueOf(fen, 2) moves the point two places exactly, with no float rounding. 2000 becomes
        // 20.00, stripping gives 2E+1, and toPlainString turns that back into "20".
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }

    public abstract String[] searchTags();

    public abstract void populate(String query);

    /**
     * Clears first, so populate always builds from scratch; views kept from an earlier populate
     * are no longer shown.
     */
    public final void refresh() {
        content.removeAllViews();
        populate(query);
    }

    // Forwarded by SettingsActivity; pages that poll or hold a login attempt override them.
    public void onResume() {
        // Nothing runs in the background by default.
    }

    public void onPause() {
        // Nothing runs in the background by default.
    }

    public void onDestroy() {
        // Nothing is held by default.
    }

    public final SharedPreferences prefs() {
        // Every page shares this one file, so help and fold keys must not clash across pages.
        return activity.getSharedPreferences("pages", Context.MODE_PRIVATE);
    }

    public final void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // Long text (a report, a code) the user may want to paste elsewhere: selectable, with a copy button.
    public final void showText(String title, String text) {
        TextView view = UiFactory.text(activity, text, 14.0F, UiFactory.textPrimary);
        view.setTextIsSelectable(true);
        dialogs.newBuilder().setTitle(title).setView(scrollWrap(view))
                .setPositiveButton("复制", (d, w) -> {
                    ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
                    clip.setPrimaryClip(ClipData.newPlainText(title, text));
                    toast("已复制");
                })
                .setNegativeButton("关闭", null).show();
    }

    public final void section(String title, String desc) {
        content.addView(UiFactory.boldText(activity, title, 18.0F, UiFactory.textPrimary), builder.topMargin(24));
        if (desc != null) {
            hint(desc);
        }
    }

    public final void hint(String text) {
        TextView view = UiFactory.text(activity, text, 13.0F, UiFactory.textSecondary);
        view.setLineSpacing(0.0F, 1.3F);
        content.addView(view, builder.topMargin(6));
    }

    // An explanation the user can fold to one line; the choice is kept under key.
    public final void addHelp(String key, String text) {
        SharedPreferences prefs = prefs();
        // The help_ prefix keeps these keys apart from the others in the shared file.
        boolean folded = prefs.getBoolean("help_" + key, false);
        TextView view = UiFactory.text(activity, folded ? "ⓘ 说明（点开）" : text, 13.0F, UiFactory.textSecondary);
        view.setLineSpacing(0.0F, 1.3F);
        view.setOnClickListener(v -> {
            // folded is the state at draw time, so storing its opposite and redrawing toggles it
            // on each tap.
            prefs.edit().putBoolean("help_" + key, !folded).apply();
            refresh();
        });
        content.addView(view, builder.topMargin(6));
    }

    public final LinearLayout row(String label, String value) {
        LinearLayout row = builder.row();
        row.addView(UiFactory.text(activity, label, 15.0F, UiFactory.textSecondary));
        TextView valueView = UiFactory.text(activity, value, 15.0F, UiFactory.textPrimary);
        valueView.setGravity(android.view.Gravity.END);
        LinearLayout.LayoutParams params = builder.weightParams();
        params.leftMargin = UiFactory.dp(activity, 12.0F);
        row.addView(valueView, params);
        // Returned after it is added, so callers can append a button after the value.
        content.addView(row, builder.topMargin(10));
        return row;
    }

    public final void addValueRow(String title, String value, String buttonText, View.OnClickListener listener) {
        row(title, value).addView(builder.button(buttonText, listener), builder.margin(10));
    }

    // One choice out of labels as a row of chips; the chosen index goes to listener.
    public final void addChoice(String title, String[] labels, int selectedIndex, IntConsumer listener) {
        content.addView(UiFactory.text(activity, title, 15.0F, UiFactory.textPrimary), builder.topMargin(12));
        LinearLayout chips = builder.row();
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // The first chip gets no left margin. A selectedIndex outside labels highlights no
            // chip.
            chips.addView(UiFactory.button(activity, labels[i], i == selectedIndex, v -> listener.accept(index)),
                    i == 0 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : builder.margin(8));
        }
        content.addView(builder.scroll(chips), builder.topMargin(6));
    }

    // A value in min..max; the listener gets it when the finger lifts, not on every step.
    public final void addSlider(String title, int value, int min, int max, String unit, IntConsumer listener) {
        LinearLayout head = builder.row();
        head.addView(UiFactory.text(activity, title, 15.0F, UiFactory.textPrimary), builder.weightParams());
        TextView shown = UiFactory.text(activity, value + unit, 15.0F, UiFactory.textSecondary);
        head.addView(shown);
        content.addView(head, builder.topMargin(12));
        SeekBar bar = new SeekBar(activity);
        // A SeekBar starts at 0, so progress 0..max-min stands for min..max. For min 10, max 30
        // and value 25, progress is 15.
        bar.setMax(max - min);
        // A value outside min..max is only clamped for display; the listener hears nothing until
        // the user drags.
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                shown.setText((progress + min) + unit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The value is taken when the finger lifts.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Shift back into min..max before handing it on.
                listener.accept(seekBar.getProgress() + min);
            }
        });
        content.addView(bar, builder.topMargin(4));
    }

    // One line of "what you can say": the topic, then example phrases.
    public final void addPhrase(String topic, String examples) {
        LinearLayout row = builder.row();
        // TOP keeps the topic level with the first line when the examples wrap.
        row.setGravity(android.view.Gravity.TOP);
        // A fixed 56 dp topic column lines up the examples across rows.
        row.addView(UiFactory.boldText(activity, topic, 14.0F, UiFactory.textPrimary),
                new LinearLayout.LayoutParams(UiFactory.dp(activity, 56.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(UiFactory.text(activity, examples, 14.0F, UiFactory.textSecondary), builder.weightParams());
        content.addView(row, builder.topMargin(8));
    }

    // Card-styled row; the caller fills it and adds it to content.
    public final LinearLayout newRow() {
        LinearLayout row = builder.row();
        row.setBackground(UiFactory.roundedBackground(activity, UiFactory.cardColor, 12.0F));
        int pad = UiFactory.dp(activity, 12.0F);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    // The usual gap between buttons in a row.
    public final LinearLayout.LayoutParams gapParams() {
        return builder.margin(10);
    }

    public final TextView smallButton(String text, View.OnClickListener listener) {
        TextView button = UiFactory.button(activity, text, false, listener);
        button.setTextSize(13.0F);
        return button;
    }

    // Dialog content can be taller than a landscape head unit screen.
    public final View scrollWrap(View view) {
        ScrollView scroll = new ScrollView(activity);
        int pad = UiFactory.dp(activity, 20.0F);
        scroll.setPadding(pad, pad / 2, pad, 0);
        scroll.addView(view);
        return scroll;
    }

    /**
     * A folded block: true when it is open. Closed, it draws title and an open button; the open
     * state is kept under key. A search for sectionTitle opens it too.
     */
    public final boolean foldable(String key, String title, String buttonText, String sectionTitle) {
        SharedPreferences prefs = prefs();
        // Once opened, the block stays open: nothing here sets the key back to false. sectionTitle
        // must not be null.
        if (prefs.getBoolean(key, false) || sectionTitle.equals(query)) {
            return true;
        }
        LinearLayout row = newRow();
        row.addView(UiFactory.text(activity, title, 15.0F, UiFactory.textPrimary), builder.weightParams());
        row.addView(builder.button(buttonText, v -> {
            prefs.edit().putBoolean(key, true).apply();
            refresh();
        }), builder.margin(10));
        content.addView(row, builder.topMargin(8));
        // false tells the caller to skip the block's contents.
        return false;
    }
}
