/*
 * Tests NotificationInboxStore, whose items are JSON objects read back through list. The ids and
 * stored helpers reread that array after each step, so every assertion checks order and fields as
 * saved. The tests show how user pushes and server items (sourceType "content" or "system") are
 * merged. Saving replaces an item with the same id, server merges keep read state, and pruning by
 * server ids removes only server items.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationInboxStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static JSONObject item(String id, String sourceType, String createdAt) throws Exception {
        return new JSONObject().put("id", id).put("title", "T " + id).put("sourceType", sourceType).put("createdAt", createdAt);
    }

    private List<String> ids() {
        JSONArray items = NotificationInboxStore.list(ctx);
        List<String> out = new ArrayList<>();
        // optJSONObject and optString give "" for a missing id instead of throwing.
        for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString("id"));
        return out;
    }

    private JSONObject stored(String id) {
        JSONArray items = NotificationInboxStore.list(ctx);
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.optJSONObject(i).optString("id"))) return items.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void saveListUnreadMarkReadAndDelete() throws Exception {
        // The "message" field is copied into both summary and body, and a missing sourceType
        // becomes "user_push".
        NotificationInboxStore.save(ctx, new JSONObject().put("id", "a").put("title", "Kajian").put("message", "Ba'da Isya"));
        NotificationInboxStore.save(ctx, new JSONObject().put("id", "b").put("title", "Pengumuman").put("deletable", false));
        // Saving id "b" again keeps a single entry, and the later title wins.
        NotificationInboxStore.save(ctx, new JSONObject().put("id", "b").put("title", "Pengumuman baru").put("deletable", false));
        // The most recently saved item comes first: b, then a.
        assertEquals(List.of("b", "a"), ids());
        JSONObject a = stored("a");
        assertEquals("Ba'da Isya", a.getString("summary"));
        assertEquals("Ba'da Isya", a.getString("body"));
        assertEquals("user_push", a.getString("sourceType"));
        assertEquals("Pengumuman baru", stored("b").getString("title"));
        assertEquals(2, NotificationInboxStore.unreadCount(ctx));

        NotificationInboxStore.markRead(ctx, "a");
        assertEquals(1, NotificationInboxStore.unreadCount(ctx));
        assertTrue(stored("a").getBoolean("read"));
        // markRead sets read to true and records a non-empty readAt.
        assertFalse(stored("a").getString("readAt").isEmpty());

        // b was saved with deletable false, so deleting it has no effect and only a is removed.
        NotificationInboxStore.delete(ctx, "b");
        NotificationInboxStore.delete(ctx, "a");
        assertEquals(List.of("b"), ids());
    }

    @Test
    public void bulkSaveFromServerKeepsUserPushAndReadState() throws Exception {
        NotificationInboxStore.save(ctx, item("u", "user_push", "2026-01-02T00:00:00.000Z"));
        NotificationInboxStore.save(ctx, item("s1", "content", "2026-01-03T00:00:00.000Z"));
        NotificationInboxStore.save(ctx, item("gone", "content", "2026-01-04T00:00:00.000Z"));
        NotificationInboxStore.markRead(ctx, "s1");

        // s1 keeps its read state but takes the new title. "gone", a content item missing from the
        // server ids, is dropped. The entry with no id is ignored, and the user push u stays.
        NotificationInboxStore.bulkSaveFromServer(ctx, List.of(
                item("s1", "content", "2026-01-03T00:00:00.000Z").put("title", "Baru"),
                item("s3", "system", "2026-01-01T00:00:00.000Z"),
                new JSONObject().put("title", "no id")), Set.of("s1", "s3"));
        // The result is in descending createdAt order: s1 (Jan 3), u (Jan 2), s3 (Jan 1).
        assertEquals(List.of("s1", "u", "s3"), ids());
        assertTrue(stored("s1").getBoolean("read"));
        assertEquals("Baru", stored("s1").getString("title"));
        // u and s3 are unread; s1 stays read.
        assertEquals(2, NotificationInboxStore.unreadCount(ctx));
    }

    @Test
    public void preserveReadMarkAllAppendAndSyncWithServer() throws Exception {
        NotificationInboxStore.save(ctx, item("x", "user_push", "2026-01-01T00:00:00.000Z"));
        NotificationInboxStore.markRead(ctx, "x");
        // The saved fields are replaced, but read stays true.
        NotificationInboxStore.preserveReadAndSave(ctx, item("x", "user_push", "2026-01-01T00:00:00.000Z").put("title", "Ubah"));
        assertTrue(stored("x").getBoolean("read"));
        assertEquals("Ubah", stored("x").getString("title"));

        // appendFromServer adds only unknown ids, at the end.
        NotificationInboxStore.appendFromServer(ctx, new JSONArray()
                .put(item("x", "content", "2026-02-01T00:00:00.000Z").put("title", "dari server"))
                .put(item("y", "content", "2026-02-01T00:00:00.000Z"))
                .put(item("z", "system", "2026-02-02T00:00:00.000Z")));
        assertEquals(List.of("x", "y", "z"), ids());
        // x already exists, so the server's "dari server" title is not applied.
        assertEquals("Ubah", stored("x").getString("title"));
        // y and z arrive unread while x is read, giving 2.
        assertEquals(2, NotificationInboxStore.unreadCount(ctx));
        NotificationInboxStore.markAllRead(ctx);
        assertEquals(0, NotificationInboxStore.unreadCount(ctx));

        // syncWithServer prunes content/system rows the server no longer has, never user pushes.
        NotificationInboxStore.syncWithServer(ctx, Set.of("y"));
        // z, a system item not in {"y"}, is removed. x is a user push, so it stays even though it
        // is not in the set.
        assertEquals(List.of("x", "y"), ids());
    }
}
