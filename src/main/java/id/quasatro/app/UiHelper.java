/*
 * Holds the app's dark-and-gold color palette and builds views in code, so screens and the share
 * image use the same colors. Sizes are given in dp and converted with dp before being passed to
 * Android APIs that expect pixels. rounded provides the background drawable used by card, chip and
 * actionChipSecondary, and card is the base that cardCompact adjusts. ShareImageGenerator reads BG
 * and GOLD from here.
 */
package id.quasatro.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UiHelper {
    public static final int BG = Color.rgb(9, 8, 6);
    public static final int SURFACE = Color.rgb(20, 17, 12);
    public static final int SURFACE_2 = Color.rgb(31, 26, 18);
    public static final int STROKE = Color.rgb(58, 49, 32);
    public static final int TEXT = Color.rgb(245, 238, 225);
    public static final int MUTED = Color.rgb(200, 191, 174);
    public static final int MUTED_GOLD = Color.rgb(180, 158, 108);
    public static final int GOLD = Color.rgb(214, 178, 94);
    public static final int DARK_GOLD = Color.rgb(138, 106, 36);
    public static final int EMERALD = Color.rgb(16, 185, 129);
    public static final int CYAN = Color.rgb(243, 210, 122);

    private UiHelper() {}

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding. For example, 18 dp
     * at density 2.625 gives 47.25, which rounds to 47 px. The float overload does the same for
     * fractional dp.
     */
    public static int dp(Context ctx, int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    public static int dp(Context ctx, float value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius and stroke width are raw pixels, so callers convert them with dp first. chip
     * passes a zero width and a fully transparent stroke color, so only the fill shows.
     */
    public static GradientDrawable rounded(int color, int radiusPx, int strokeColor, int strokePx) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setCornerRadius(radiusPx);
        gd.setStroke(strokePx, strokeColor);
        return gd;
    }

    public static GradientDrawable gradient(int[] colors, int radiusPx) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        gd.setCornerRadius(radiusPx);
        return gd;
    }

    /**
     * setTextSize treats sp as scaled pixels. Line spacing adds 2 dp of extra space and multiplies
     * the line height by 1.08. When bold is false, the TextView's default typeface is left
     * unchanged.
     */
    public static TextView text(Context ctx, String value, int sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(value);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setLineSpacing(dp(ctx, 2), 1.08f);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    public static TextView label(Context ctx, String value) {
        return text(ctx, value, 11, MUTED_GOLD, true);
    }

    /** Standard section card — border tipis, padding konsisten. */
    public static LinearLayout card(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(ctx, 18), dp(ctx, 16), dp(ctx, 18), dp(ctx, 16));
        // The border is STROKE at alpha 76 of 255, about 30 percent, and is 1 raw pixel wide
        // rather than 1 dp.
        l.setBackground(rounded(SURFACE, dp(ctx, 26), Color.argb(76, Color.red(STROKE), Color.green(STROKE), Color.blue(STROKE)), 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 12 dp bottom margin separates cards stacked in a vertical LinearLayout.
        lp.setMargins(0, 0, 0, dp(ctx, 12));
        l.setLayoutParams(lp);
        return l;
    }

    /** Kartu standar dengan padding lebih sempit. */
    public static LinearLayout cardCompact(Context ctx) {
        // Keeps card's background, radius and margins, and replaces only the padding.
        LinearLayout l = card(ctx);
        l.setPadding(dp(ctx, 15), dp(ctx, 13), dp(ctx, 15), dp(ctx, 13));
        return l;
    }

    public static TextView sectionTitle(Context ctx, String value) {
        TextView tv = text(ctx, value, 15, GOLD, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins add 8 dp above the title and 6 dp below it.
        lp.setMargins(0, dp(ctx, 8), 0, dp(ctx, 6));
        tv.setLayoutParams(lp);
        return tv;
    }

    public static TextView chip(Context ctx, String value, int bgColor, int textColor) {
        TextView tv = new TextView(ctx);
        tv.setText(value);
        tv.setTextSize(14);
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(ctx, 18), dp(ctx, 10), dp(ctx, 18), dp(ctx, 10));
        tv.setBackground(rounded(bgColor, dp(ctx, 22), 0, 0));
        return tv;
    }

    /**
     * Aksi sekunder: hanya outline emas, tanpa latar solid.
     */
    public static TextView actionChipSecondary(Context ctx, String value) {
        TextView tv = new TextView(ctx);
        tv.setText(value);
        tv.setTextSize(13);
        tv.setTextColor(GOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8));
        // The outline is GOLD at alpha 80 of 255 over a transparent fill.
        tv.setBackground(rounded(Color.TRANSPARENT, dp(ctx, 20), Color.argb(80, Color.red(GOLD), Color.green(GOLD), Color.blue(GOLD)), 1));
        return tv;
    }
}
