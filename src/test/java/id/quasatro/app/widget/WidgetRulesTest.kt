/*
 * Writes shared preferences or inbox entries, then calls WidgetDataRepository.load and checks the
 * fields it derives: the next prayer and its countdown, fallbacks between prayer-time sources,
 * inbox previews and unread count, and the cleaned location label.
 */
package id.quasatro.app.widget

import android.content.Context
import id.quasatro.app.NotificationInboxStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the widget's refresh rests on, through WidgetDataRepository.load. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This is the same preference file that the widget refresh tests write prayer times and the
     * label into.
     */
    private val prefs = ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)

    @Test
    fun afterTheLastPrayerTheNextIsSubuhTomorrow() {
        // An hour ago, whatever the hour: with no later prayer today, Subuh comes back tomorrow.
        val subuh = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis() - 3_600_000))
        // The per-prayer key is given a different time from the cache, so the result shows which
        // source load used.
        prefs.edit().putString("reminder_last_time_Subuh_0", "01:23")
            .putString("prayer_cache_today_json", JSONObject().put("Subuh", subuh).put("Isya", "").toString()).commit()
        val state = WidgetDataRepository.load(ctx)
        // An empty Isya is expected to be drawn as "--:--".
        assertEquals(listOf("Subuh", subuh, "--:--"), listOf(state.nextPrayerName, state.nextPrayerTime, state.isya))
        val (h, m, s) = state.countdown.split(":").map { it.toInt() }
        // Subuh was set to one hour ago with the seconds cut off, so tomorrow's Subuh is between
        // 22:59:01 and 23:00:00 away. The range allows from 22:59:00 to 23:00:00.
        assertTrue(state.countdown, h * 3600 + m * 60 + s in 22 * 3600 + 3540..23 * 3600)

        // A cache with no time in it gives way to the per-prayer keys.
        prefs.edit().putString("prayer_cache_today_json", "{}").commit()
        // An empty cache object falls back to the per-prayer key's "01:23".
        assertEquals("01:23", WidgetDataRepository.load(ctx).subuh)
    }

    @Test
    fun inboxPreviewFallsBackStripsTagsAndUnreadCountsAllItems() {
        // The items are saved oldest first. Item a is the oldest and is expected to drop out of
        // the three shown.
        val items = listOf(
            JSONObject().put("id", "a").put("title", "Lama").put("summary", "tersembunyi").put("createdAt", "2026-01-01"),
            JSONObject().put("id", "b").put("title", "").put("body", "").put("read", true)
                .put("contentHtml", "<p>Satu\n\n<b>dua</b></p>  tiga").put("createdAt", "2026-01-02"),
            JSONObject().put("id", "c").put("title", "Isi").put("body", "B".repeat(150)).put("createdAt", "2026-01-03"),
            JSONObject().put("id", "d").put("title", "Baru").put("summary", " ringkas ").put("createdAt", "2026-01-04"))
        items.forEach { NotificationInboxStore.save(ctx, it) }
        val state = WidgetDataRepository.load(ctx)
        // Newest first; b's blank title becomes "Bekal Hari Ini".
        assertEquals(listOf("Baru", "Isi", "Bekal Hari Ini"), state.inboxItems.map { it.title })
        // The preview is the trimmed summary, the body cut to 100 characters, or contentHtml with
        // its tags stripped and its whitespace collapsed.
        assertEquals(listOf("ringkas", "B".repeat(100), "Satu dua tiga"), state.inboxItems.map { it.preview })
        assertEquals(listOf(false, false, true), state.inboxItems.map { it.isRead })
        // The count is 3 because it includes a, which is unread but not shown, and leaves out b,
        // which is read.
        assertEquals(3, state.inboxUnreadCount)
    }

    @Test
    fun locationLabelIsCleaned() {
        val cleaned = listOf("KABUPATEN BANDUNG", "kab. garut ", "KOTA ADMINISTRASI JAKARTA SELATAN").map {
            prefs.edit().putString("label", it).commit()
            WidgetDataRepository.load(ctx).locationLabel
        }
        // The KABUPATEN and KOTA prefixes are shortened and the rest keeps its case. The third
        // label is cut to 24 characters: "Kota " is 5, "ADMINISTRASI " is 13, and "JAKART" is 6.
        assertEquals(listOf("Kab. BANDUNG", "Kab. garut", "Kota ADMINISTRASI JAKART"), cleaned)
        prefs.edit().remove("label").commit()
        // With no label stored, a fixed fallback text is expected.
        assertEquals("Lokasi aktif", WidgetDataRepository.load(ctx).locationLabel)
    }
}
