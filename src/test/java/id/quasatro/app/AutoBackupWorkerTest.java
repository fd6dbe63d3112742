package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.work.ListenableWorker;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupWorkerTest {
    private static ListenableWorker.Result run(Context ctx) {
        return TestWorkerBuilder.from(ctx, AutoBackupWorker.class, new SynchronousExecutor()).build().doWork();
    }

    private static SharedPreferences drive(Context ctx) {
        return ctx.getSharedPreferences("quasatro_drive_backup", Context.MODE_PRIVATE);
    }

    @Test
    public void writesEncryptedBackupWhenDue() throws Exception {
        Context ctx = SecureHost.start();
        ArchivedInboxStore.getInstance(ctx).archive(new JSONObject().put("id", "m1").put("title", "Doa"));
        // The reminder settings live where PrayerAlarmScheduler reads them.
        ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE).edit()
                .putInt("dhikr_Subhanallah", 33).putString("label", "Bandung")
                .putBoolean("reminder_on_time_Isya", true).putInt("reminder_before_minutes_Isya", 20).apply();
        File file = new File(ctx.getFilesDir(), "backup.json");
        DriveBackupHelper helper = new DriveBackupHelper(ctx);
        helper.setAutoBackupEnabled(true);
        helper.saveBackupUri(Uri.fromFile(file));
        long due = System.currentTimeMillis() - 25 * 3_600_000L;
        drive(ctx).edit().putLong("last_backup_time", due).apply();

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() / 1000 * 1000;
        try {
            assertEquals(ListenableWorker.Result.success(), run(ctx));
        } finally {
            TimeZone.setDefault(zone);
        }
        long end = System.currentTimeMillis();
        JSONObject envelope = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("QuasaTro|encrypted_v1|AES-256-GCM", envelope.getString("app") + "|"
                + envelope.getString("backup_format") + "|" + envelope.getString("cipher"));
        long created = utc.parse(envelope.getString("created_at")).getTime();
        assertTrue(created >= start && created <= end);
        byte[] sealed = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        JSONObject backup = new JSONObject(new String(
                SecurityManager.getInstance(ctx).decryptFromBackup(sealed), StandardCharsets.UTF_8));
        assertEquals("m1", backup.getJSONArray("archived_inbox").getJSONObject(0).getString("id"));
        assertEquals("Bandung", backup.getJSONObject("settings").getString("location_label"));
        assertEquals(33, backup.getJSONObject("dhikr").getInt("counter_Subhanallah"));
        assertEquals(0, backup.getJSONObject("quran_bookmarks").getInt("bookmark_surah"));
        JSONObject isya = backup.getJSONObject("reminders").getJSONObject("Isya");
        assertTrue(isya.getBoolean("on_time"));
        assertEquals(20, isya.getInt("before_minutes"));
        assertEquals(10, backup.getJSONObject("reminders").getJSONObject("Subuh").getInt("before_minutes"));
        // The next run counts its interval from this backup.
        assertFalse(helper.shouldAutoBackup());
    }

    @Test
    public void writesNothingWhenOffWithoutFileOrNotDue() throws Exception {
        Context ctx = SecureHost.start();
        File file = new File(ctx.getFilesDir(), "backup.json");
        DriveBackupHelper helper = new DriveBackupHelper(ctx);
        long due = System.currentTimeMillis() - 25 * 3_600_000L;
        helper.setAutoBackupEnabled(true);
        assertEquals(ListenableWorker.Result.success(), run(ctx)); // no backup file chosen

        drive(ctx).edit().putString("last_backup_uri", Uri.fromFile(file).toString()).putLong("last_backup_time", due).apply();
        helper.setAutoBackupEnabled(false);
        assertEquals(ListenableWorker.Result.success(), run(ctx)); // switched off

        helper.setAutoBackupEnabled(true);
        drive(ctx).edit().putLong("last_backup_time", System.currentTimeMillis() - 3_600_000L).apply();
        assertEquals(ListenableWorker.Result.success(), run(ctx)); // backed up an hour ago, 24 h interval
        assertFalse(file.exists());
    }
}
