package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchivedInboxStoreTest {
    private static JSONObject item(String id, String title, String summary, String body, String category) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("summary", summary).put("body", body).put("category", category);
    }

    private static String ids(JSONArray items) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length(); i++) sb.append(i > 0 ? "," : "").append(items.getJSONObject(i).getString("id"));
        return sb.toString();
    }

    @Test
    public void archiveListSearchAndDelete() throws Exception {
        ArchivedInboxStore store = ArchivedInboxStore.getInstance(SecureHost.start());
        assertTrue(store.archive(new JSONObject().put("id", " a ")));
        Thread.sleep(5); // archivedAt has millisecond steps; newest first needs distinct times
        assertTrue(store.archive(item("b", "Doa Pagi", "", "", "general")));
        Thread.sleep(5);
        assertTrue(store.archive(item("c", "Info", "Jadwal DOA", "", "general")));
        Thread.sleep(5);
        assertTrue(store.archive(item("d", "Info", "", "isi doa", "news")));
        Thread.sleep(5);
        assertTrue(store.archive(item("e", "Info", "", "", "doa")));
        assertFalse(store.archive(new JSONObject().put("title", "no id")));
        assertFalse(store.archive(new JSONObject().put("id", "  ")));

        JSONArray all = store.list();
        assertEquals("e,d,c,b,a", ids(all));
        JSONObject a = all.getJSONObject(4);
        assertEquals("general|general|QuasaTro|quasatro://inbox|QuasaTro|QuasaTro|normal|user_push|true",
                a.getString("type") + "|" + a.getString("category") + "|" + a.getString("title") + "|"
                + a.getString("deepLink") + "|" + a.getString("source") + "|" + a.getString("postedBy") + "|"
                + a.getString("priority") + "|" + a.getString("sourceType") + "|" + a.getBoolean("read"));
        assertEquals(a.getString("archivedAt"), a.getString("createdAt"));

        Thread.sleep(5);
        assertTrue(store.archive(item("b", "Doa Malam", "", "", "general"))); // overwrites, moves to front
        assertEquals(5, store.count());
        assertEquals("b,e,d,c,a", ids(store.list()));
        assertEquals("Doa Malam", store.list().getJSONObject(0).getString("title"));
        assertTrue(store.exists("b"));

        // title, summary, body and category all match, case-insensitively, query trimmed
        assertEquals("b,e,d,c", ids(store.search(" Doa ")));
        assertEquals(4, store.searchCount("doa"));
        assertEquals("d,c", ids(store.searchPaginated("doa", 2, 2)));
        assertEquals(0, store.search(" ").length());
        assertEquals("e,d", ids(store.listPaginated(2, 1)));

        assertTrue(store.delete("b"));
        assertFalse(store.delete("b"));
        assertFalse(store.exists("b"));
        assertEquals(4, store.count());
    }

    @Test
    public void legacyPlaintextArchiveIsMigratedOnce() throws Exception {
        Context ctx = SecureHost.start();
        File legacy = ctx.getDatabasePath("archived_inbox.db");
        legacy.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null)) {
            old.execSQL("CREATE TABLE archived_items (id TEXT PRIMARY KEY, type TEXT, category TEXT, title TEXT,"
                    + " summary TEXT, body TEXT, contentHtml TEXT, deepLink TEXT, imageUrl TEXT, videoUrl TEXT,"
                    + " embedUrl TEXT, source TEXT, reference TEXT, postedBy TEXT, priority TEXT, createdAt TEXT,"
                    + " archivedAt TEXT, sourceType TEXT)");
            old.execSQL("INSERT INTO archived_items (id, title, createdAt, archivedAt) VALUES"
                    + " ('old1', 'Lama', '2024-01-01T00:00:00.000Z', '2024-01-02T00:00:00.000Z'),"
                    + " ('old2', 'Lama 2', '2024-01-03T00:00:00.000Z', '2024-01-04T00:00:00.000Z')");
        }
        ArchivedInboxStore store = ArchivedInboxStore.getInstance(ctx);
        assertEquals(2, store.count());
        assertTrue(store.exists("old1"));
        assertEquals("2024-01-03T00:00:00.000Z", store.search("Lama 2").getJSONObject(0).getString("createdAt"));
        assertFalse(legacy.exists()); // no plaintext copy stays on disk

        store.delete("old1");
        SecureHost.forget(ArchivedInboxStore.class); // next start of the app: no second copy
        assertEquals(1, ArchivedInboxStore.getInstance(ctx).count());
    }
}
