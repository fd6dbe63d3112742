/*
 * Runs as a WorkManager job that writes an encrypted snapshot of app data to a document URI saved
 * earlier. doWork checks, in order, that auto-backup is enabled, that a backup URI exists and that
 * a backup is due, and returns success without work if any check fails. Otherwise buildBackupJson
 * gathers archived items from ArchivedInboxStore and settings, dhikr counters, bookmarks and
 * prayer reminders from shared preferences. SecurityManager then encrypts that JSON text, and the
 * Base64 ciphertext is wrapped in a small JSON envelope written through DriveBackupHelper. Any
 * exception asks WorkManager to retry.
 */
package id.quasatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoBackupWorker extends Worker {
private static final String TAG = "AutoBackupWorker";

public AutoBackupWorker(Context context, WorkerParameters params) {
super(context, params);
}

@Override
public Result doWork() {
try {
Context ctx = getApplicationContext();
DriveBackupHelper driveHelper = new DriveBackupHelper(ctx);

// Skips report success rather than retry, so they don't start WorkManager's retry backoff.
if (!driveHelper.isAutoBackupEnabled()) {
Log.d(TAG, "Auto-backup disabled, skip");
return Result.success();
}

Uri backupUri = driveHelper.getLastBackupUri();
if (backupUri == null) {
Log.w(TAG, "No backup URI saved, skip");
return Result.success();
}

if (!driveHelper.shouldAutoBackup()) {
Log.d(TAG, "Not time for backup yet, skip");
return Result.success();
}

// Build backup JSON
JSONObject export = buildBackupJson(ctx);
// The logged length counts characters of this indented plaintext JSON, not the encrypted bytes.
String json = export.toString(2);

// Encrypt the backup
SecurityManager sm = SecurityManager.getInstance(ctx);
byte[] encrypted = sm.encryptForBackup(json.getBytes(StandardCharsets.UTF_8));

// Write encrypted backup using helper
JSONObject envelope = new JSONObject();
envelope.put("app", "QuasaTro");
envelope.put("backup_format", "encrypted_v1");
envelope.put("cipher", "AES-256-GCM");
envelope.put("created_at", nowUtc());
// NO_WRAP keeps the Base64 payload on a single line with no embedded newlines.
envelope.put("payload", Base64.encodeToString(encrypted, Base64.NO_WRAP));
driveHelper.writeToUri(backupUri, envelope.toString(2));
// Reached only when writeToUri returned without throwing.
driveHelper.saveBackupUri(backupUri);

Log.d(TAG, "Auto-backup berhasil! " + json.length() + " bytes");
return Result.success();

} catch (Exception e) {
Log.e(TAG, "Auto-backup gagal", e);
// Any failure, including encryption or the write, asks WorkManager to run the job again with its
// backoff.
return Result.retry();
}
}

/**
 * Names the string set of archived ids in the "quasatro_native" preferences.
 */
private static final String ARCHIVE_PREFS_KEY = "archived_inbox_ids";

/** The current time in UTC, as its literal Z says. */
private static String nowUtc() {
SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
utc.setTimeZone(TimeZone.getTimeZone("UTC"));
return utc.format(new Date());
}

private JSONObject buildBackupJson(Context ctx) throws Exception {
JSONObject export = new JSONObject();
export.put("app", "QuasaTro");
export.put("version", "3.0");
export.put("exported_at", nowUtc());

// Archived inbox
ArchivedInboxStore store = ArchivedInboxStore.getInstance(ctx);
export.put("archived_inbox", store.list());

// Archived IDs
SharedPreferences prefs = ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE);
// An unset key yields the empty default set, which is only copied into a JSONArray, not modified.
Set<String> archivedIds = prefs.getStringSet(ARCHIVE_PREFS_KEY, new HashSet<>());
export.put("archived_ids", new JSONArray(archivedIds));

// Settings
JSONObject settings = new JSONObject();
// Coordinates are stored as the raw long bits of a double, so an unset key gives 0 bits, which is
// 0.0.
double lat = Double.longBitsToDouble(prefs.getLong("lat", 0));
double lon = Double.longBitsToDouble(prefs.getLong("lon", 0));
settings.put("location_lat", lat);
settings.put("location_lon", lon);
settings.put("location_label", prefs.getString("label", ""));
settings.put("location_mode", prefs.getString("location_mode", "automatic"));
settings.put("mosque_radius_km", prefs.getInt("mosque_radius_km", 3));
settings.put("selected_language", prefs.getString("selected_language", "id"));
settings.put("version", prefs.getString("version", ""));
export.put("settings", settings);

// Dhikr counters
String[] dhikrKeys = new String[]{"Subhanallah", "Alhamdulillah", "Allahu Akbar", "Lailahaillallah", "Astaghfirullah"};
JSONObject dhikr = new JSONObject();
dhikr.put("active_key", prefs.getString("active_dhikr_key", ""));
// Each of the five keys maps a preference such as "dhikr_Alhamdulillah" to
// "counter_Alhamdulillah", with 0 when it is unset.
for (String key : dhikrKeys) dhikr.put("counter_" + key, prefs.getInt("dhikr_" + key, 0));
export.put("dhikr", dhikr);

// Quran bookmark
JSONObject quran = new JSONObject();
// 0 for both values means no bookmark was saved.
quran.put("bookmark_surah", prefs.getInt("quran_bookmark_surah", 0));
quran.put("bookmark_ayah", prefs.getInt("quran_bookmark_ayah", 0));
export.put("quran_bookmarks", quran);

// Asmaul Husna
JSONObject asmaul = new JSONObject();
asmaul.put("nadhom_last_bait", prefs.getInt("asmaul_nadhom_last_bait", 0));
export.put("asmaul_husna", asmaul);

// Prayer reminder preferences
JSONObject reminders = new JSONObject();
// The reminder offset defaults to 10 minutes when it is unset.
SharedPreferences remPrefs = ctx.getSharedPreferences(PrayerAlarmScheduler.PREFS_NAME, Context.MODE_PRIVATE);
// Each prayer name is appended to the preference keys, for example
// "reminder_before_minutes_Maghrib", and becomes the key of its object in reminders.
String[] prayers = {"Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya"};
for (String p : prayers) {
JSONObject rem = new JSONObject();
rem.put("on_time", remPrefs.getBoolean("reminder_on_time_" + p, false));
rem.put("before_enabled", remPrefs.getBoolean("reminder_before_enabled_" + p, false));
rem.put("before_minutes", remPrefs.getInt("reminder_before_minutes_" + p, 10));
rem.put("adzan_sound", remPrefs.getBoolean("reminder_adzan_sound_" + p, false));
reminders.put(p, rem);
}
export.put("reminders", reminders);

// Auto-backup timestamp
export.put("auto_backup_at", System.currentTimeMillis());

return export;
}

}
