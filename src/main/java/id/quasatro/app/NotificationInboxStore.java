/*
 * Persists a capped notification inbox as one JSON array string in private preferences. Each
 * mutating method parses the whole array, builds a new one and writes it back. Pushed items enter
 * through save or preserveReadAndSave, which put the item first and replace any copy with the same
 * id. Server rows go through bulkSaveFromServer, which replaces non-push rows and sorts by time.
 * appendFromServer adds rows whose ids are not yet stored, and syncWithServer prunes content and
 * system rows missing from the active set. normalize gives each new item the same fields, defaults
 * and length caps. All public methods are static synchronized on the class, so their
 * read-modify-write cycles do not interleave within the process.
 */
package id.quasatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationInboxStore {
    private static final String PREFS = "quasatro_inbox";
    private static final String KEY_ITEMS = "items";
    /**
     * Enforced by save, bulkSaveFromServer and appendFromServer; the other writers only remove
     * items or keep the count.
     */
    private static final int MAX_ITEMS = 1000;

    private NotificationInboxStore() {}

    /**
     * Bulk save notifications from server.
     * Stored server items are replaced by the given ones (keeping their read status);
     * user_push and push items are preserved.
     */
    public static synchronized void bulkSaveFromServer(Context context, List<JSONObject> serverItems, Set<String> activeServerIds) {
        if (context == null || serverItems == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            
            // Collect existing user_push items (preserve them)
            List<JSONObject> userPushItems = new ArrayList<>();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item == null) continue;
                // A row without sourceType counts as user_push and is kept. Every other stored
                // row, for example content or system rows, is dropped and replaced by serverItems.
                String sourceType = item.optString("sourceType", "user_push");
                if ("user_push".equals(sourceType) || "push".equals(sourceType)) {
                    userPushItems.add(item);
                }
            }
            
            // Build lookup of existing items by id for preserving read status
            Map<String, JSONObject> existingById = new HashMap<>();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                // Rows with a blank id are not indexed; if ids repeat, the later row wins the map
                // entry.
                if (!id.isEmpty()) existingById.put(id, item);
            }
            
            // Normalize server items, preserving read status from existing
            List<JSONObject> normalizedServer = new ArrayList<>();
            for (JSONObject row : serverItems) {
                try {
                    // The id is trimmed before lookup. Rows without an id are skipped, and a row
                    // whose normalization throws is logged and skipped alone.
                    String id = row.optString("id", "").trim();
                    if (id.isEmpty()) continue;
                    JSONObject item = normalize(row, id);
                    
                    // Preserve read state from existing
                    JSONObject existing = existingById.get(id);
                    // Only a stored true carries over; a server row already marked read stays read
                    // through normalize.
                    if (existing != null && existing.optBoolean("read", false)) {
                        item.put("read", true);
                        item.put("readAt", existing.optString("readAt", ""));
                    }
                    
                    normalizedServer.add(item);
                } catch (Exception e) {
                    Log.e("QuasaTro", "bulkSaveFromServer normalize failed", e);
                }
            }
            
            // Merge: server items + user_push items
            List<JSONObject> merged = new ArrayList<>();
            merged.addAll(normalizedServer);
            // Pushed items are kept as stored, not normalized again.
            merged.addAll(userPushItems);
            
            // Sort by createdAt descending (newest first)
            merged.sort((a, b) -> {
                String aTime = a.optString("createdAt", "");
                String bTime = b.optString("createdAt", "");
                // Compares the strings in descending order. This matches time order when every
                // value has nowIso's fixed-width UTC form; an empty createdAt sorts last.
                return bTime.compareTo(aTime);
            });
            
            JSONArray next = new JSONArray();
            // The cap is applied after sorting, so the oldest rows fall off: 900 server rows plus
            // 200 pushed items leave 1,000, dropping the 100 earliest.
            int limit = Math.min(merged.size(), MAX_ITEMS);
            for (int i = 0; i < limit; i++) {
                next.put(merged.get(i));
            }
            
            // apply updates the in-memory preferences at once, so the next read in this process
            // sees the new array while the disk write finishes later.
            prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.bulkSaveFromServer failed", e);
        }
    }

    public static synchronized void save(Context context, JSONObject source) {
        if (context == null || source == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            String id = source.optString("id", "").trim();
            if (id.isEmpty()) id = "inbox_" + System.currentTimeMillis();
            JSONArray next = new JSONArray();
            JSONObject normalized = normalize(source, id);
            // The new item goes first, and the loop stops at MAX_ITEMS. With 1,000 stored items
            // and a new id, the new item plus the 999 newest are kept, and the last stored item is
            // dropped.
            next.put(normalized);
            for (int i = 0; i < current.length() && next.length() < MAX_ITEMS; i++) {
                JSONObject old = current.optJSONObject(i);
                if (old == null) continue;
                // Skipping any stored copy with the same id keeps one entry per id and moves that
                // item to the front.
                if (!id.equals(old.optString("id"))) next.put(old);
            }
            prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.save failed", e);
        }
    }

    public static synchronized JSONArray list(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Each call parses afresh, so changing the returned array does not change storage. Any
            // failure, including a null context or unparseable text, yields an empty array.
            return new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.list failed", e);
            return new JSONArray();
        }
    }

    public static synchronized int unreadCount(Context context) {
        JSONArray items = list(context);
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Items without a read field count as unread.
            if (item != null && !item.optBoolean("read", false)) count += 1;
        }
        return count;
    }

    public static synchronized void markRead(Context context, String id) {
        if (id == null || id.trim().isEmpty()) return;
        mutateRead(context, id, false);
    }

    public static synchronized void markAllRead(Context context) {
        // With all set to true, the id argument is not compared.
        mutateRead(context, "", true);
    }

    /**
     * Preserve read status of an already stored item with the same id when saving it.
     */
    public static synchronized void preserveReadAndSave(Context context, JSONObject source) {
        if (context == null || source == null) return;
        try {
            String id = source.optString("id", "").trim();
            // Without an id there is nothing to look up; save assigns a generated id.
            if (id.isEmpty()) {
                save(context, source);
                return;
            }
            
            // Check if existing item is read
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < current.length(); i++) {
                JSONObject existing = current.optJSONObject(i);
                if (existing != null && id.equals(existing.optString("id"))) {
                    if (existing.optBoolean("read", false)) {
                        // Writes into the caller's object; normalize then copies read and readAt
                        // from it. Only the first stored match is consulted.
                        source.put("read", true);
                        source.put("readAt", existing.optString("readAt", ""));
                    }
                    break;
                }
            }
            save(context, source);
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.preserveReadAndSave failed", e);
        }
    }

    public static synchronized void delete(Context context, String id) {
        if (context == null || id == null || id.trim().isEmpty()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item == null) continue;
                // Respect deletable flag - non-deletable items cannot be removed
                if (id.equals(item.optString("id"))) {
                    // deletable defaults to true. A non-deletable match stays in its position, and
                    // every stored copy with the id is handled the same way.
                    if (!item.optBoolean("deletable", true)) {
                        Log.w("QuasaTro", "NotificationInboxStore.delete skipped non-deletable item: " + id);
                        next.put(item);
                    }
                    continue;
                }
                next.put(item);
            }
            // Written back even when no item matched.
            prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.delete failed", e);
        }
    }

    /**
     * Batch append from server sync.
     * Only adds items not already present (by id).
     */
    public static synchronized void appendFromServer(Context context, JSONArray serverItems) {
        if (context == null || serverItems == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            
            // Build set of existing IDs
            Set<String> existingIds = new HashSet<>();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item != null) {
                    // Items without an id add "" to the set, so while any such item is stored,
                    // server rows without an id are skipped.
                    existingIds.add(item.optString("id", ""));
                }
            }
            
            // Build new array
            JSONArray next = new JSONArray();
            // Stored items are copied first in their order. Server rows are appended after them
            // and are not sorted.
            for (int i = 0; i < current.length() && next.length() < MAX_ITEMS; i++) {
                next.put(current.optJSONObject(i));
            }
            
            // Append only new items from server
            for (int i = 0; i < serverItems.length() && next.length() < MAX_ITEMS; i++) {
                JSONObject serverItem = serverItems.optJSONObject(i);
                if (serverItem == null) continue;
                String id = serverItem.optString("id", "");
                // Ids are checked only against rows stored before the call, so two server rows
                // sharing a new id are both appended.
                if (!existingIds.contains(id)) {
                    next.put(normalize(serverItem, id.isEmpty() ? "inbox_" + System.currentTimeMillis() : id));
                }
            }
            
            prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
            Log.d("QuasaTro", "NotificationInboxStore.appendFromServer: appended " + serverItems.length() + " items, total=" + next.length());
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.appendFromServer failed", e);
        }
    }

    /**
     * Sync with server - only delete locally stored content/system rows
     * that no longer exist in the active server snapshot.
     */
    public static synchronized void syncWithServer(Context context, Set<String> activeServerIds) {
        if (context == null || activeServerIds == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            JSONArray next = new JSONArray();
            int pruned = 0;
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item == null) continue;
                // A missing sourceType counts as user_push, so such rows are never pruned.
                String srcType = item.optString("sourceType", "user_push");
                // Only prune content/system rows
                if ("content".equals(srcType) || "system".equals(srcType)) {
                    String itemId = item.optString("id", "");
                    // A content or system row with a blank id is pruned unless the set contains
                    // "".
                    if (!activeServerIds.contains(itemId)) {
                        pruned++;
                        continue; // Stale — exclude from next
                    }
                }
                next.put(item);
            }
            // Preferences are written only when at least one row was removed.
            if (pruned > 0) {
                Log.d("QuasaTro", "NotificationInboxStore.syncWithServer: removed " + pruned + " stale items");
                prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
            }
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.syncWithServer failed", e);
        }
    }

    private static void mutateRead(Context context, String id, boolean all) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item == null) continue;
                if (all || id.equals(item.optString("id"))) {
                    // readAt is overwritten on every call, even for items that were already read.
                    item.put("read", true).put("readAt", nowIso());
                }
                next.put(item);
            }
            prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
        } catch (Exception e) {
            Log.e("QuasaTro", "NotificationInboxStore.mutateRead failed", e);
        }
    }

    private static JSONObject normalize(JSONObject source, String id) throws Exception {
        JSONObject normalized = new JSONObject();
        normalized.put("id", id);
        // The optString fallbacks apply only when a key is absent, so a present empty string stays
        // empty. Source {"feature":"x"} gives type "x", but category falls back to the source's
        // own type key, which is absent, so it becomes "general".
        normalized.put("type", clean(source.optString("type", source.optString("feature", "general")), 40));
        normalized.put("category", clean(source.optString("category", source.optString("type", "general")), 60));
        normalized.put("title", clean(source.optString("title", "QuasaTro"), 140));
        normalized.put("summary", clean(source.optString("summary", source.optString("message", "")), 1000));
        // The body falls back to message, then to the fixed default text.
        normalized.put("body", clean(source.optString("body", source.optString("message", "Ada kabar baru untuk kamu.")), 5000));
        normalized.put("contentHtml", clean(source.optString("contentHtml", source.optString("body", "")), 20000));
        normalized.put("deepLink", clean(source.optString("deepLink", "quasatro://inbox"), 500));
        normalized.put("imageUrl", clean(source.optString("imageUrl", ""), 700));
        normalized.put("videoUrl", clean(source.optString("videoUrl", ""), 700));
        normalized.put("embedUrl", clean(source.optString("embedUrl", ""), 700));
        normalized.put("source", clean(source.optString("source", "QuasaTro"), 500));
        normalized.put("reference", clean(source.optString("reference", source.optString("source", "")), 1000));
        normalized.put("postedBy", clean(source.optString("postedBy", source.optString("author", "QuasaTro")), 160));
        normalized.put("priority", clean(source.optString("priority", "normal"), 40));
        // Items without createdAt get the current UTC time, so they sort as newest in
        // bulkSaveFromServer.
        normalized.put("createdAt", clean(source.optString("createdAt", nowIso()), 80));
        normalized.put("read", source.optBoolean("read", false));
        normalized.put("readAt", source.optString("readAt", ""));
        // Missing deletable means deletable, and a missing sourceType becomes user_push, which
        // protects the item from bulkSaveFromServer and syncWithServer.
        normalized.put("deletable", source.optBoolean("deletable", true));
        normalized.put("sourceType", clean(source.optString("sourceType", "user_push"), 40));
        return normalized;
    }

    private static String clean(String value, int max) {
        if (value == null) return "";
        String out = value.trim();
        // Trims first, then cuts by characters: a 200-character title keeps its first 140.
        return out.length() <= max ? out : out.substring(0, max);
    }

    private static String nowIso() {
        // A new formatter is made on each call, so no formatter instance is shared between
        // threads. UTC with a literal Z gives equal-width strings that sort in time order.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }
}
