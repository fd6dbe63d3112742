/*
 * Assembles the widget's WidgetState from data stored on the device. It reads prayer times from
 * the quasatro_native shared preferences, derives the next prayer and a countdown from the current
 * clock, and takes up to three inbox entries from NotificationInboxStore. load is the only public
 * entry point. Each helper returns a placeholder ("--:--", "–" or an empty list) instead of
 * throwing, so a missing or malformed store still yields a state that can be rendered.
 * resolveNextPrayer and buildCountdown share the one TIME_FMT formatter.
 */
package id.quasatro.app.widget

import android.content.Context
import id.quasatro.app.NotificationInboxStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object WidgetDataRepository {

    private val FIVE_PRAYERS = arrayOf("Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya")
    /**
     * Parses only hour and minute, so the resulting Date falls on the epoch day. Callers copy
     * today's year, month and day onto it before comparing.
     */
    private val TIME_FMT = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun load(context: Context): WidgetState {
        val prefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)
        // A missing label becomes "Lokasi aktif" before cleanLabel normalises it and cuts it to 24
        // characters.
        val label = cleanLabel(prefs.getString("label", null) ?: "Lokasi aktif")

        val times   = loadPrayerTimesFromCache(context)
        val subuh   = times["Subuh"]   ?: "--:--"
        val dzuhur  = times["Dzuhur"]  ?: "--:--"
        val ashar   = times["Ashar"]   ?: "--:--"
        val maghrib = times["Maghrib"] ?: "--:--"
        val isya    = times["Isya"]    ?: "--:--"

        // The countdown is built from the chosen time, so when every time is "--:--" the countdown
        // shows "–".
        val (nextName, nextTime) = resolveNextPrayer(subuh, dzuhur, ashar, maghrib, isya)
        val countdown = buildCountdown(nextTime)
        val (inbox, unread) = loadInboxItems(context)

        return WidgetState(
            locationLabel    = label,
            nextPrayerName   = nextName,
            nextPrayerTime   = nextTime,
            countdown    = countdown,
            subuh        = subuh,
            dzuhur       = dzuhur,
            ashar        = ashar,
            maghrib      = maghrib,
            isya         = isya,
            inboxItems   = inbox,
            inboxUnreadCount = unread
        )
    }

    // ── Jadwal sholat ──────────────────────────────────────────────────────

    private fun loadPrayerTimesFromCache(context: Context): Map<String, String> {
        val prefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)

        // Coba baca prayer_cache_today_json
        val json = prefs.getString("prayer_cache_today_json", null)
        // The cached JSON is keyed by the five prayer names; a missing or blank name becomes
        // "--:--".
        if (!json.isNullOrBlank()) {
            try {
                val obj = JSONObject(json)
                val map = mutableMapOf<String, String>()
                for (name in FIVE_PRAYERS) {
                    map[name] = obj.optString(name, "").ifBlank { "--:--" }
                }
                // The map always holds five entries, so the deciding check is the second one. The
                // cached JSON is used only if at least one time is real; otherwise the per-prayer
                // keys are read.
                if (map.isNotEmpty() && map.values.any { it != "--:--" }) return map
            } catch (_: Exception) {}
        }

        // Fallback: satu key per sholat
        val map = mutableMapOf<String, String>()
        for (name in FIVE_PRAYERS) {
            // Reads keys of the form reminder_last_time_<name>_0, for example
            // reminder_last_time_Maghrib_0.
            val t = prefs.getString("reminder_last_time_${name}_0", "") ?: ""
            map[name] = t.ifBlank { "--:--" }
        }
        return map
    }

    private fun resolveNextPrayer(
        subuh: String, dzuhur: String, ashar: String, maghrib: String, isya: String
    ): Pair<String, String> {
        val now = java.util.Calendar.getInstance()
        // Checks the prayers in day order and returns the first whose time today is still after
        // now. Placeholder and unparsable entries are skipped.
        for ((name, timeStr) in listOf(
            "Subuh" to subuh, "Dzuhur" to dzuhur, "Ashar" to ashar,
            "Maghrib" to maghrib, "Isya" to isya
        )) {
            if (timeStr == "--:--") continue
            try {
                val parsed = TIME_FMT.parse(timeStr) ?: continue
                val cal = java.util.Calendar.getInstance().apply {
                    time = parsed
                    set(java.util.Calendar.YEAR,         now.get(java.util.Calendar.YEAR))
                    set(java.util.Calendar.MONTH,        now.get(java.util.Calendar.MONTH))
                    set(java.util.Calendar.DAY_OF_MONTH, now.get(java.util.Calendar.DAY_OF_MONTH))
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }
                // At 14:10, with Dzuhur 11:50 and Ashar 15:05, Dzuhur is not after now, so Ashar
                // is returned.
                if (cal.after(now)) return name to timeStr
            } catch (_: Exception) {}
        }
        // When no time is still ahead today, or none parsed, today's Subuh string is returned.
        // buildCountdown then rolls it over to tomorrow.
        return "Subuh" to subuh // setelah Isya → besok Subuh
    }

    private fun buildCountdown(nextTime: String): String {
        if (nextTime == "--:--") return "–"
        return try {
            val now = java.util.Calendar.getInstance()
            val parsed = TIME_FMT.parse(nextTime) ?: return "–"
            val target = java.util.Calendar.getInstance().apply {
                time = parsed
                set(java.util.Calendar.YEAR,         now.get(java.util.Calendar.YEAR))
                set(java.util.Calendar.MONTH,        now.get(java.util.Calendar.MONTH))
                set(java.util.Calendar.DAY_OF_MONTH, now.get(java.util.Calendar.DAY_OF_MONTH))
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            // A target earlier than now moves one day ahead, which is how Subuh after Isya counts
            // down to the next morning.
            if (target.before(now)) target.add(java.util.Calendar.DAY_OF_MONTH, 1)
            val diffMs = target.timeInMillis - now.timeInMillis
            if (diffMs <= 0L) return "–"
            val h = TimeUnit.MILLISECONDS.toHours(diffMs)
            val m = TimeUnit.MILLISECONDS.toMinutes(diffMs) % 60
            val s = TimeUnit.MILLISECONDS.toSeconds(diffMs) % 60
            // With 1 h 5 min 9 s left the result is "01:05:09"; under an hour only minutes and
            // seconds show, for example "42:07".
            if (h > 0L) "%02d:%02d:%02d".format(h, m, s)
            else        "%02d:%02d".format(m, s)
        } catch (_: Exception) { "–" }
    }

    // ── Inbox ──────────────────────────────────────────────────────────────

    private fun loadInboxItems(context: Context): Pair<List<InboxItem>, Int> {
        return try {
            val stored = NotificationInboxStore.list(context)
            val objs   = mutableListOf<JSONObject>()
            var unread = 0
            // An entry counts as unread only when its read flag is false; a missing flag counts as
            // read. Entries that are not JSON objects are skipped.
            for (i in 0 until stored.length()) {
                val obj = stored.optJSONObject(i) ?: continue
                objs.add(obj)
                if (!obj.optBoolean("read", true)) unread++
            }
            // Sort terbaru dulu
            objs.sortByDescending { it.optString("createdAt", "") }

            // Entries are ordered by createdAt compared as text, descending. Only the first three
            // are shown, but the unread count covers every entry.
            val items = objs.take(3).map { obj ->
                val title = obj.optString("title", "").ifBlank { "Bekal Hari Ini" }
                // The preview text is the first non-blank value of summary, then body, then
                // contentHtml.
                val text  = obj.optString("summary", "").ifBlank {
                    obj.optString("body", "").ifBlank {
                        obj.optString("contentHtml", "") }
                }
                // Tags are stripped, whitespace runs collapse to one space, and the text is cut to
                // 100 characters. For example, "<p>Hi\n there</p>" becomes "Hi there".
                val preview = text
                    .replace(Regex("<[^>]*>"), "")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(100)
                InboxItem(
                    id      = obj.optString("id", ""),
                    title   = title,
                    preview = preview,
                    isRead  = obj.optBoolean("read", true)
                )
            }
            items to unread
        } catch (_: Exception) {
            // Any failure while reading the store gives no items and zero unread.
            emptyList<InboxItem>() to 0
        }
    }

    // ── Util ───────────────────────────────────────────────────────────────

    private fun cleanLabel(label: String): String {
        // Matching ignores case, so "KABUPATEN SLEMAN" becomes "Kab. SLEMAN"; the rest of the name
        // keeps its case. The result is trimmed and then cut to 24 characters.
        return label
            .replace("KABUPATEN ", "Kab. ", ignoreCase = true)
            .replace("KAB. ",       "Kab. ", ignoreCase = true)
            .replace("KOTA ",       "Kota ", ignoreCase = true)
            .trim()
            .take(24)
    }
}
