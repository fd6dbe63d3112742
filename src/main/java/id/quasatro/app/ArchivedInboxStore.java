/*
 * Keeps archived inbox items in a SQLCipher-encrypted SQLite table and hands them back as JSON
 * objects. Callers get the single instance through getInstance. Building it loads the native
 * library, deletes the encrypted file once under a preference flag, fetches the passphrase, opens
 * the helper and then copies rows from an older plaintext database. archive writes rows with
 * INSERT OR REPLACE keyed by id, and the list, search, count, existence and delete methods read or
 * remove them, all synchronized on the instance. Rows come back newest-archived first, and each
 * returned object carries read set to true.
 */
package id.quasatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArchivedInboxStore extends SQLiteOpenHelper {
private static final String TAG = "ArchivedInboxStore";
private static final String DB_NAME = "archived_inbox_secure.db";
private static final String LEGACY_DB_NAME = "archived_inbox.db";
private static final String TABLE = "archived_items";
private static final int DB_VERSION = 1;
private static final String MIGRATION_PREFS = "quasatro_security_migration";
private static final String MIGRATED_LEGACY_ARCHIVE = "migrated_legacy_archive_v1";
private static final String MIGRATED_SQLCIPHER_415 = "migrated_sqlcipher_415";

/**
 * Created once by getInstance under the class lock and reused for the life of the process.
 */
private static ArchivedInboxStore instance;
/**
 * Holds the application context, so an Activity passed to getInstance is not kept alive by the
 * singleton.
 */
private final Context context;

private ArchivedInboxStore(Context context) {
// passphraseWithMigration is evaluated as an argument, so it runs before the superclass
// constructor. The library load and the one-time file deletion therefore happen before the helper
// can open the database.
super(context.getApplicationContext(), DB_NAME, passphraseWithMigration(context), null, DB_VERSION, 1, null, null, false);
// Must be assigned before the migration call below, which reads preferences through this field.
this.context = context.getApplicationContext();
migrateLegacyPlaintextArchiveIfNeeded();
}

private static byte[] passphraseWithMigration(Context context) {
  System.loadLibrary("sqlcipher");
  SharedPreferences prefs = context.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE);
  // When the flag is unset, any existing encrypted file is deleted so the helper later builds a
  // fresh one through onCreate. The flag is then stored, so later constructions keep the file.
  // Rows in the deleted file are not copied anywhere.
  if (!prefs.getBoolean(MIGRATED_SQLCIPHER_415, false)) {
    File db = context.getDatabasePath(DB_NAME);
    if (db.exists()) {
      boolean deleted = db.delete();
      Log.i(TAG, "SQLCipher 4.15 migration: deleted old DB = " + deleted);
    }
    prefs.edit().putBoolean(MIGRATED_SQLCIPHER_415, true).apply();
  }
  // The passphrase chars from SecurityManager are turned into bytes, and charToBytes clears the
  // char array afterwards.
  return charToBytes(SecurityManager.getInstance(context).getDatabasePassphrase());
}

/**
 * Joins the chars into a String, overwrites the array with '\0' and returns the String's UTF-8
 * bytes. For example, {'a','b'} yields the bytes 0x61 0x62, and the caller's array becomes two
 * '\0' chars.
 */
private static byte[] charToBytes(char[] chars) {
  try {
    String s = new String(chars);
    Arrays.fill(chars, '\0');
    return s.getBytes("UTF-8");
  } catch (UnsupportedEncodingException e) {
    Arrays.fill(chars, '\0');
    return new String(chars).getBytes();
  }
}

/**
 * Copies rows from the plaintext database into the encrypted one. The flag is set only when no
 * legacy file exists or the whole copy finished, and then the plaintext file is deleted. If it
 * throws, the copy is attempted again on the next construction, and rows already copied are
 * overwritten by id.
 */
private void migrateLegacyPlaintextArchiveIfNeeded() {
SharedPreferences prefs = context.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE);
if (prefs.getBoolean(MIGRATED_LEGACY_ARCHIVE, false)) return;
File legacy = context.getDatabasePath(LEGACY_DB_NAME);
if (!legacy.exists()) {
prefs.edit().putBoolean(MIGRATED_LEGACY_ARCHIVE, true).apply();
return;
}
// The legacy file is opened read-only with the platform's unencrypted SQLite classes, not the
// SQLCipher ones used by this helper.
try (SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(legacy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
     Cursor cursor = oldDb.rawQuery("SELECT * FROM " + TABLE + " ORDER BY archivedAt DESC", null)) {
int migrated = 0;
while (cursor.moveToNext()) {
// cursorToItem throws if the legacy table lacks any expected column, which sends control to the
// catch with the flag still unset. A NULL column is put as null, and that removes the key, so
// archive then fills in that field's default.
JSONObject item = cursorToItem(cursor);
// archive stamps a new archivedAt, so every migrated row takes the migration time. Rows with a
// blank id return false and are left out of the count.
if (archive(item)) migrated++;
}
Log.d(TAG, "Migrated legacy plaintext archive rows to encrypted DB: " + migrated);
// The flag is stored before the file is deleted, so if the deletion fails the plaintext rows are
// not read again.
prefs.edit().putBoolean(MIGRATED_LEGACY_ARCHIVE, true).apply();
SQLiteDatabase.deleteDatabase(legacy);
} catch (Exception e) {
// The exception is swallowed so the constructor still completes and the encrypted store works
// without the legacy rows.
Log.w(TAG, "Legacy archive migration skipped/failed; encrypted archive still usable", e);
}
}

public static synchronized ArchivedInboxStore getInstance(Context context) {
// Only the first caller's context is used; later calls ignore their argument.
if (instance == null) instance = new ArchivedInboxStore(context);
return instance;
}

private net.zetetic.database.sqlcipher.SQLiteDatabase getEncryptedDatabase(boolean writable) {
return writable ? getWritableDatabase() : getReadableDatabase();
}

@Override
public void onCreate(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
// The id primary key is what lets archive's INSERT OR REPLACE overwrite an earlier row. Timestamps
// are stored as text and sorted as text.
db.execSQL("CREATE TABLE " + TABLE + " (" +
"id TEXT PRIMARY KEY, " +
"type TEXT, " +
"category TEXT, " +
"title TEXT, " +
"summary TEXT, " +
"body TEXT, " +
"contentHtml TEXT, " +
"deepLink TEXT, " +
"imageUrl TEXT, " +
"videoUrl TEXT, " +
"embedUrl TEXT, " +
"source TEXT, " +
"reference TEXT, " +
"postedBy TEXT, " +
"priority TEXT, " +
"createdAt TEXT, " +
"archivedAt TEXT, " +
"sourceType TEXT" +
")");
Log.d(TAG, "Database created");
}

@Override
public void onUpgrade(net.zetetic.database.sqlcipher.SQLiteDatabase db, int oldVersion, int newVersion) {
// The schema has a single version, so nothing is altered here.
Log.d(TAG, "Database upgrade from " + oldVersion + " to " + newVersion);
}

public synchronized boolean archive(JSONObject item) {
if (item == null) return false;
try {
// The id is trimmed before use, so " a1 " and "a1" name the same row.
String itemId = item.optString("id", "").trim();
if (itemId.isEmpty()) {
Log.w(TAG, "Cannot archive item without id");
return false;
}

net.zetetic.database.sqlcipher.SQLiteDatabase db = getEncryptedDatabase(true);
String archivedAt = nowIso();
db.execSQL(
        "INSERT OR REPLACE INTO " + TABLE + " (id, type, category, title, summary, body, contentHtml, deepLink, imageUrl, videoUrl, embedUrl, source, reference, postedBy, priority, createdAt, archivedAt, sourceType) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[]{
            itemId,
            item.optString("type", "general"),
            item.optString("category", "general"),
            item.optString("title", "QuasaTro"),
            item.optString("summary", ""),
            item.optString("body", ""),
            item.optString("contentHtml", ""),
            item.optString("deepLink", "quasatro://inbox"),
            item.optString("imageUrl", ""),
            item.optString("videoUrl", ""),
            item.optString("embedUrl", ""),
            item.optString("source", "QuasaTro"),
            item.optString("reference", ""),
            item.optString("postedBy", "QuasaTro"),
            item.optString("priority", "normal"),
            item.optString("createdAt", archivedAt),
            archivedAt,
            item.optString("sourceType", "user_push")
        }
);

Log.d(TAG, "Archived item: " + itemId);
return true;
} catch (Exception e) {
// Database errors are reported only as false, never thrown to the caller.
Log.e(TAG, "Failed to archive item", e);
return false;
}
}

public synchronized JSONArray list() {
JSONArray result = new JSONArray();
// Reads the whole table with no limit; listPaginated is the paged form.
try (Cursor cursor = getEncryptedDatabase(false).rawQuery("SELECT * FROM " + TABLE + " ORDER BY archivedAt DESC", null)) {
while (cursor.moveToNext()) {
JSONObject item = new JSONObject();
item.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")));
item.put("type", cursor.getString(cursor.getColumnIndexOrThrow("type")));
item.put("category", cursor.getString(cursor.getColumnIndexOrThrow("category")));
item.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
item.put("summary", cursor.getString(cursor.getColumnIndexOrThrow("summary")));
item.put("body", cursor.getString(cursor.getColumnIndexOrThrow("body")));
item.put("contentHtml", cursor.getString(cursor.getColumnIndexOrThrow("contentHtml")));
item.put("deepLink", cursor.getString(cursor.getColumnIndexOrThrow("deepLink")));
item.put("imageUrl", cursor.getString(cursor.getColumnIndexOrThrow("imageUrl")));
item.put("videoUrl", cursor.getString(cursor.getColumnIndexOrThrow("videoUrl")));
item.put("embedUrl", cursor.getString(cursor.getColumnIndexOrThrow("embedUrl")));
item.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
item.put("reference", cursor.getString(cursor.getColumnIndexOrThrow("reference")));
item.put("postedBy", cursor.getString(cursor.getColumnIndexOrThrow("postedBy")));
item.put("priority", cursor.getString(cursor.getColumnIndexOrThrow("priority")));
item.put("createdAt", cursor.getString(cursor.getColumnIndexOrThrow("createdAt")));
item.put("archivedAt", cursor.getString(cursor.getColumnIndexOrThrow("archivedAt")));
item.put("sourceType", cursor.getString(cursor.getColumnIndexOrThrow("sourceType")));
// read is a constant added here; no column stores it.
item.put("read", true);
result.put(item);
}
} catch (Exception e) {
// If a row fails midway, the items already collected are still returned.
Log.e(TAG, "Failed to list archived items", e);
}
return result;
}

public synchronized boolean delete(String itemId) {
// Blank ids are rejected. Other ids are matched exactly as given, without the trimming archive
// applies.
if (itemId == null || itemId.trim().isEmpty()) return false;
try {
net.zetetic.database.sqlcipher.SQLiteDatabase db = getEncryptedDatabase(true);
// The affected-row count tells a real removal (true) from an id that was not stored (false).
int rows = db.delete(TABLE, "id = ?", new String[]{itemId});
if (rows > 0) {
Log.d(TAG, "Deleted archived item: " + itemId);
return true;
}
return false;
} catch (Exception e) {
Log.e(TAG, "Failed to delete archived item: " + itemId, e);
return false;
}
}

public synchronized int count() {
try (Cursor cursor = getEncryptedDatabase(false).rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
// Returns 0 both for an empty table and on error.
if (cursor.moveToFirst()) return cursor.getInt(0);
} catch (Exception e) {
Log.e(TAG, "Failed to count archived items", e);
}
return 0;
}

public synchronized JSONArray search(String query) {
// A limit of -1 makes searchPaginated skip the LIMIT clause and return every match.
return searchPaginated(query, -1, 0);
}

public synchronized JSONArray searchPaginated(String query, int limit, int offset) {
JSONArray result = new JSONArray();
if (query == null || query.trim().isEmpty()) return result;
// For "Zakat " the pattern becomes "%zakat%", which is compared with the lowercased title,
// summary, body and category.
String q = "%" + query.trim().toLowerCase(Locale.getDefault()) + "%";
String sql = "SELECT * FROM " + TABLE + " WHERE LOWER(title) LIKE ? OR LOWER(summary) LIKE ? OR LOWER(body) LIKE ? OR LOWER(category) LIKE ? ORDER BY archivedAt DESC";
// The clause is added only when limit is positive. For example, limit 20 and offset 40 return
// matches 41 to 60 in archivedAt order.
if (limit > 0) sql += " LIMIT " + limit + " OFFSET " + offset;
try (Cursor cursor = getEncryptedDatabase(false).rawQuery(sql, new String[]{q, q, q, q})) {
while (cursor.moveToNext()) {
result.put(cursorToItem(cursor));
}
} catch (Exception e) {
Log.e(TAG, "Failed to search archived items", e);
}
return result;
}

public synchronized int searchCount(String query) {
if (query == null || query.trim().isEmpty()) return 0;
String q = "%" + query.trim().toLowerCase(Locale.getDefault()) + "%";
// Uses the same WHERE clause as searchPaginated, so this total matches the number of rows its
// pages can return.
try (Cursor cursor = getEncryptedDatabase(false).rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE LOWER(title) LIKE ? OR LOWER(summary) LIKE ? OR LOWER(body) LIKE ? OR LOWER(category) LIKE ?", new String[]{q, q, q, q})) {
if (cursor.moveToFirst()) return cursor.getInt(0);
} catch (Exception e) {
Log.e(TAG, "Failed to count search results", e);
}
return 0;
}

public synchronized JSONArray listPaginated(int limit, int offset) {
JSONArray result = new JSONArray();
// Uses the same ordering as list(), so consecutive pages are consecutive slices of that list.
try (Cursor cursor = getEncryptedDatabase(false).rawQuery("SELECT * FROM " + TABLE + " ORDER BY archivedAt DESC LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf(offset)})) {
while (cursor.moveToNext()) {
result.put(cursorToItem(cursor));
}
} catch (Exception e) {
Log.e(TAG, "Failed to list archived items (paginated)", e);
}
return result;
}

/**
 * Throws if a column is missing. A NULL column leaves its key out of the object.
 */
private JSONObject cursorToItem(Cursor cursor) throws Exception {
JSONObject item = new JSONObject();
item.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")));
item.put("type", cursor.getString(cursor.getColumnIndexOrThrow("type")));
item.put("category", cursor.getString(cursor.getColumnIndexOrThrow("category")));
item.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
item.put("summary", cursor.getString(cursor.getColumnIndexOrThrow("summary")));
item.put("body", cursor.getString(cursor.getColumnIndexOrThrow("body")));
item.put("contentHtml", cursor.getString(cursor.getColumnIndexOrThrow("contentHtml")));
item.put("deepLink", cursor.getString(cursor.getColumnIndexOrThrow("deepLink")));
item.put("imageUrl", cursor.getString(cursor.getColumnIndexOrThrow("imageUrl")));
item.put("videoUrl", cursor.getString(cursor.getColumnIndexOrThrow("videoUrl")));
item.put("embedUrl", cursor.getString(cursor.getColumnIndexOrThrow("embedUrl")));
item.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
item.put("reference", cursor.getString(cursor.getColumnIndexOrThrow("reference")));
item.put("postedBy", cursor.getString(cursor.getColumnIndexOrThrow("postedBy")));
item.put("priority", cursor.getString(cursor.getColumnIndexOrThrow("priority")));
item.put("createdAt", cursor.getString(cursor.getColumnIndexOrThrow("createdAt")));
item.put("archivedAt", cursor.getString(cursor.getColumnIndexOrThrow("archivedAt")));
item.put("sourceType", cursor.getString(cursor.getColumnIndexOrThrow("sourceType")));
item.put("read", true);
return item;
}

public synchronized boolean exists(String itemId) {
if (itemId == null || itemId.trim().isEmpty()) return false;
// The id is matched exactly, not trimmed.
try (Cursor cursor = getEncryptedDatabase(false).rawQuery("SELECT 1 FROM " + TABLE + " WHERE id = ? LIMIT 1", new String[]{itemId})) {
return cursor.moveToFirst();
} catch (Exception e) {
Log.e(TAG, "Failed to check existence: " + itemId, e);
return false;
}
}

private static String nowIso() {
// The fixed-width, zero-padded UTC pattern with milliseconds makes text order equal time order,
// which the ORDER BY archivedAt queries rely on.
SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
return sdf.format(new Date());
}
}
