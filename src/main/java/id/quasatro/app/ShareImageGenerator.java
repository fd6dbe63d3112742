/*
 * Renders a fixed 1080×1920 branded PNG for sharing and writes it into a per-topic folder under
 * the app cache. createBrandedShareImageFile paints the layers top to bottom: background gradient,
 * glow circles, frame, logo, brand, header badge, then the Arabic, Latin and translation blocks,
 * then the footer card and caption. drawWrappedText hands back each block's bottom edge so the
 * next block can start below it. Before saving, the folder name is turned into a slug by
 * safeFileSlug, and cleanupShareCache trims the folder's older entries.
 */
package id.quasatro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

public final class ShareImageGenerator {
    private ShareImageGenerator() {}

    /**
     * Wraps text to width using StaticLayout, which always draws at its own origin. The translate
     * shifts it to (x, y), and save/restore keep that shift from reaching later draws on the same
     * canvas. Returns y plus the layout height, which is the block's bottom edge; callers add
     * their own gap to it.
     */
    public static float drawWrappedText(Canvas canvas, String text, TextPaint paint, float x, float y, int width, float lineSpacingMultiplier) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, lineSpacingMultiplier)
                .setIncludePad(false)
                .build();
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
        return y + layout.getHeight();
    }

    /**
     * Throws if the PNG file cannot be opened or written. The bitmap is recycled in every case, so
     * it must not be used after this returns.
     */
    public static File createBrandedShareImageFile(Context ctx, String folderName, String headerTitle, String arabic, String latin, String translation, String footer, String fileName) throws Exception {
        int w = 1080;
        int h = 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int bg = UiHelper.BG;
        int gold = UiHelper.GOLD;
        int emerald = UiHelper.EMERALD;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, w, h,
                new int[] { bg, Color.rgb(28, 21, 9), Color.rgb(10, 9, 7) },
                new float[] { 0f, .55f, 1f },
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        paint.setColor(Color.argb(42, 212, 175, 55));
        canvas.drawCircle(w - 140, 170, 260, paint);
        paint.setColor(Color.argb(28, 16, 185, 129));
        canvas.drawCircle(120, h - 220, 310, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.argb(145, 212, 175, 55));
        canvas.drawRoundRect(new RectF(54, 54, w - 54, h - 54), 50, 50, paint);
        paint.setStyle(Paint.Style.FILL);

        // A null decode just skips the logo. The decoded bitmap is only needed for this one draw,
        // so it is recycled straight away.
        Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_quasatro_header);
        if (logo != null) {
            canvas.drawBitmap(logo, null, new RectF(86, 86, 166, 166), null);
            logo.recycle();
        }

        TextPaint brandPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        brandPaint.setColor(gold);
        brandPaint.setTextSize(44);
        brandPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        canvas.drawText("QuasaTro", 86, 220, brandPaint);

        Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setColor(Color.argb(235, 212, 175, 55));
        RectF badgeRect = new RectF(86, 285, w - 86, 362);
        canvas.drawRoundRect(badgeRect, 38, 38, badgePaint);

        TextPaint badgeText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        badgeText.setColor(bg);
        badgeText.setTextSize(28);
        badgeText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        String safeHeader = headerTitle == null ? "QuasaTro" : headerTitle;
        // Long headers are cut to 45 characters plus an ellipsis, so a 50-character title becomes
        // 46 characters. This keeps the single drawText line inside the badge.
        if (safeHeader.length() > 48) safeHeader = safeHeader.substring(0, 45) + "…";
        canvas.drawText(safeHeader, 120, 334, badgeText);

        float y = 455;
        if (arabic != null && arabic.trim().length() > 0) {
            TextPaint arPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            arPaint.setColor(gold);
            // Arabic text longer than 280 characters drops from size 48 to 36 so that more of it
            // fits.
            arPaint.setTextSize(arabic.length() > 280 ? 36 : 48);
            arPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            // The Arabic block starts at y = 455, and the next block starts 36 px below its
            // bottom.
            y = drawWrappedText(canvas, arabic, arPaint, 86, y, w - 172, 1.25f) + 36;
        }

        // The Latin block is skipped once the text above has pushed y to 1220 (h − 700) or lower.
        if (latin != null && latin.trim().length() > 0 && y < h - 700) {
            TextPaint latinPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            latinPaint.setColor(Color.rgb(238, 226, 204));
            latinPaint.setTextSize(30);
            latinPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
            String t = latin.length() > 520 ? latin.substring(0, 520).trim() + "…" : latin;
            y = drawWrappedText(canvas, t, latinPaint, 86, y, w - 172, 1.18f) + 34;
        }

        if (translation != null && translation.trim().length() > 0) {
            TextPaint trPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            trPaint.setColor(Color.rgb(246, 238, 221));
            trPaint.setTextSize(34);
            trPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            String t = translation.length() > 640 ? translation.substring(0, 640).trim() + "…" : translation;
            int maxY = h - 650;
            // The translation's start is clamped to 1270 (h − 650). Its bottom is not fed back
            // into y, because nothing below is positioned from it.
            drawWrappedText(canvas, t, trPaint, 86, Math.min(y, maxY), w - 172, 1.18f);
        }

        Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerPaint.setStyle(Paint.Style.FILL);
        footerPaint.setColor(Color.argb(220, 18, 34, 25));
        // The footer card spans y 1605 to 1755, and its text starts 46 px below the card top, at
        // 1651.
        RectF srcCard = new RectF(86, h - 315, w - 86, h - 165);
        canvas.drawRoundRect(srcCard, 36, 36, footerPaint);

        TextPaint footerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        footerTextPaint.setColor(Color.rgb(236, 255, 246));
        footerTextPaint.setTextSize(28);
        footerTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        String f = (footer == null || footer.trim().isEmpty()) ? "QuasaTro" : footer;
        if (f.length() > 150) f = f.substring(0, 150).trim() + "…";
        drawWrappedText(canvas, f, footerTextPaint, 122, srcCard.top + 46, w - 244, 1.12f);

        TextPaint small = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        small.setColor(Color.argb(215, 238, 226, 204));
        small.setTextSize(28);
        canvas.drawText("Dibagikan dari QuasaTro", 86, h - 105, small);

        File dir = new File(ctx.getCacheDir(), "shared_" + safeFileSlug(folderName));
        if (!dir.exists()) dir.mkdirs();
        // Trimming runs before the new file is created, so the new image is not counted against
        // the limit.
        cleanupShareCache(dir);
        File out = new File(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            bitmap.recycle();
        }
        return out;
    }

    /**
     * Null, blank, or input that is entirely symbols falls back to "share". For example, "
     * Al-Fatihah: 1 " is trimmed and lower-cased, and each run of other characters becomes one
     * hyphen, giving "al-fatihah-1". Edge hyphens are stripped and the result is capped at 48
     * characters.
     */
    public static String safeFileSlug(String title) {
        String s = (title == null ? "share" : title.trim());
        if (s.isEmpty()) s = "share";
        s = s.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+", "")
                .replaceAll("-+$", "");
        if (s.isEmpty()) s = "share";
        if (s.length() > 48) s = s.substring(0, 48);
        return s;
    }

    // Keeps only the newest 40 entries in the share cache folder.
    public static void cleanupShareCache(File dir) {
        // listFiles returns null if dir is not a readable directory, and the method then does
        // nothing.
        File[] files = dir.listFiles();
        if (files == null || files.length <= 40) return;
        // Sorting ascending by modification time puts the oldest entries first. With 45 entries,
        // indices 0 to 4 are the candidates for removal. Subdirectories count toward the 40 but
        // are never deleted.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - 40; i++) {
            if (files[i].isFile()) files[i].delete();
        }
    }
}
