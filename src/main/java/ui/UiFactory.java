/*
 * Builds the launcher's text views and drawables from shared static values. Every text view goes
 * through text, which applies textScale. The background helpers stack: strokeRect draws on
 * roundedBackground, and chipBackground chooses between the two. Colours are read when a view is
 * built, so a view made before a theme change keeps the old colours until it is rebuilt or
 * restyled, as ControlPanel.showTile does for chips.
 */
package ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// Builds the launcher's plain views. The colours are not final: a theme change rewrites them.
public final class UiFactory {
    public static final class Theme {
        public boolean light;
    }

    /**
     * There is one shared instance; the reference is fixed, but any caller can change its light
     * flag.
     */
    public static final Theme theme = new Theme();

    // The launcher's own text size on top of the system font scale (1 = as designed).
    public static float textScale = 1.0F;

    /**
     * Each default is a plain ARGB int with alpha FF, so every one is opaque.
     */
    public static int cardColor = 0xFF2A2D33;
    public static int backgroundColor = 0xFF15171B;
    public static int surfaceColor = 0xFF1E2126;
    public static int borderColor = 0xFF3A3F47;
    public static int textPrimary = 0xFFECEFF4;
    public static int textSecondary = 0xFFB0B6C0;
    public static int bodyColor = 0xFFD0D4DA;
    public static int labelColor = 0xFFC8CDD4;
    public static int captionColor = 0xFF9AA0A8;
    public static int mutedColor = 0xFF80868F;
    public static int accentColor = 0xFF4C9AFF;
    public static int okColor = 0xFF4CAF50;
    public static int warnColor = 0xFFFFA726;
    public static int dangerColor = 0xFFE5534B;
    public static int proColor = 0xFFF5C451;
    public static int darkText = 0xFF1A1A1A;

    private UiFactory() {
    }

    /**
     * Rounds to the nearest whole pixel: 9 dp at density 2.75 is 24.75, which gives 25 px.
     */
    public static int dp(Context ctx, float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    public static float scaled(Context ctx, float sp) {
        return sp * textScale;
    }

    public static TextView text(Context ctx, CharSequence s, float sp, int color) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        // The size stays in sp, so the system font scale applies on top of textScale: 15 sp at
        // textScale 1.2 becomes 18 sp before the system scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * textScale);
        tv.setTextColor(color);
        return tv;
    }

    // Secondary lines wrap under a title, so they get more room between lines.
    public static TextView secondaryTextView(Context ctx, CharSequence s, float sp, int color) {
        TextView tv = text(ctx, s, sp, color);
        // A multiplier of 1.25 with no added spacing makes each line a quarter taller.
        tv.setLineSpacing(0.0F, 1.25F);
        return tv;
    }

    public static TextView boldText(Context ctx, CharSequence s, float sp, int color) {
        TextView tv = text(ctx, s, sp, color);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    public static TextView button(Context ctx, String label, boolean primary, View.OnClickListener onClick) {
        TextView tv = text(ctx, label, 15.0F, primary ? 0xFFFFFFFF : textPrimary);
        tv.setGravity(Gravity.CENTER);
        int h = dp(ctx, 16.0F), v = dp(ctx, 9.0F);
        tv.setPadding(h, v, h, v);
        // Primary buttons fill with the accent colour and use white text. Others keep a fill of 0,
        // which is fully transparent, with a 1 dp border.
        tv.setBackground(primary ? roundedBackground(ctx, accentColor, 12.0F)
                : strokeRect(ctx, 0, 12.0F, borderColor, 1.0F));
        tv.setOnClickListener(onClick);
        return tv;
    }

    public static TextView chip(Context ctx, String label, boolean selected, View.OnClickListener onClick) {
        TextView tv = text(ctx, label, 14.0F, selected ? 0xFFFFFFFF : textPrimary);
        int h = dp(ctx, 12.0F), v = dp(ctx, 6.0F);
        tv.setPadding(h, v, h, v);
        tv.setBackground(chipBackground(ctx, 16.0F, selected));
        tv.setOnClickListener(onClick);
        return tv;
    }

    // One row of a single-choice list; the chosen row is marked and drawn in the accent colour.
    public static View optionRow(Context ctx, String label, boolean selected, View.OnClickListener onClick) {
        // The filled or hollow circle marks the choice even where the colour difference is hard to
        // see.
        TextView tv = text(ctx, (selected ? "● " : "○ ") + label, 16.0F, selected ? accentColor : textPrimary);
        int h = dp(ctx, 16.0F), v = dp(ctx, 12.0F);
        tv.setPadding(h, v, h, v);
        tv.setOnClickListener(onClick);
        return tv;
    }

    public static ImageView icon(Context ctx, int drawableRes, int tint) {
        ImageView iv = new ImageView(ctx);
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        Drawable d = ctx.getDrawable(drawableRes).mutate();
        d.setTint(tint);
        iv.setImageDrawable(d);
        return iv;
    }

    public static Drawable roundedBackground(Context ctx, int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(ctx, radius));
        return d;
    }

    public static Drawable strokeRect(Context ctx, int fill, float radius, int strokeColor, float strokeWidthDp) {
        // The cast holds because roundedBackground always builds a GradientDrawable.
        GradientDrawable d = (GradientDrawable) roundedBackground(ctx, fill, radius);
        // The stroke is at least 1 px: 1 dp at density 0.4 rounds to 0, which is raised to 1.
        d.setStroke(Math.max(1, dp(ctx, strokeWidthDp)), strokeColor);
        return d;
    }

    public static Drawable chipBackground(Context ctx, float radius, boolean selected) {
        return selected ? roundedBackground(ctx, accentColor, radius) : strokeRect(ctx, 0, radius, borderColor, 1.0F);
    }

    public static Drawable ripple(Context ctx, Drawable content, float radius) {
        // The ripple is translucent white with alpha 0x33, and the white rounded mask keeps it
        // within the same corner radius as the content.
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), content, roundedBackground(ctx, 0xFFFFFFFF, radius));
    }
}
