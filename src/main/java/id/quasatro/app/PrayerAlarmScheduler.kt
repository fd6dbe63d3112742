/*
 * Arms exact, one-shot daily prayer reminders with AlarmManager, each delivered as a broadcast to
 * PrayerReminderReceiver whose extras carry the prayer, time, texts, lead minutes, slot and
 * optional adzan sound. schedule saves the request to shared preferences and then arms it.
 * rescheduleTomorrow takes the fired intent, gets tomorrow's time (from a web service, else an
 * approximate offline formula, else the saved time) and arms it again. rescheduleStored arms
 * alarms from the saved values, reading slot 0 as the on-time reminder and slot 1 as the earlier
 * one. Each alarm is keyed by prayer and slot, so arming it again replaces the old alarm instead
 * of adding another.
 */
package id.quasatro.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields. All state lives in the shared preferences file named by PREFS_NAME and
 * in the pending alarms themselves.
 */
object PrayerAlarmScheduler {
    /**
     * These extra keys are written in scheduleAtNextOccurrence and read back by
     * rescheduleTomorrow, so the two must stay in step.
     */
    const val EXTRA_PRAYER = "prayer"
    const val EXTRA_TIME = "time"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_MINUTES_BEFORE = "minutesBefore"
    const val EXTRA_SLOT = "slot"
    const val EXTRA_ADZAN_SOUND = "adzanSound"
    /**
     * Besides the reminder keys, this file also holds "lat" and "lon" as raw double bits and the
     * location "label" that rescheduleTomorrow reads.
     */
    const val PREFS_NAME = "quasatro_native"

    /**
     * These names are the map keys the fetch methods return and are part of every preference key
     * and request code, so their spelling must match the prayer strings the alarms carry.
     */
    private val PRAYERS = arrayOf("Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya")

    @JvmStatic
    fun schedule(
        context: Context,
        alarmManager: AlarmManager?,
        prayer: String?,
        time: String?,
        minutesBefore: Int,
        slot: Int,
        title: String?,
        body: String?,
        adzanSound: String?
    ) {
        // Without an AlarmManager or exact-alarm access, nothing is saved or armed, and the caller
        // gets no signal.
        if (alarmManager == null) return
        if (!canScheduleExactAlarms(context, alarmManager)) return

        // Saved before parsing, so even a time that fails to parse is what rescheduleStored later
        // reads.
        persistLastSchedule(context, prayer, time, minutesBefore, slot, title, body, adzanSound)

        // Today is the base day, and scheduleAtNextOccurrence moves the alarm forward a day at a
        // time if it has already passed.
        val target = Calendar.getInstance()
        scheduleAtNextOccurrence(context, alarmManager, prayer, time, minutesBefore, slot, title, body, adzanSound, target)
    }

    @JvmStatic
    fun cancel(
        context: Context,
        alarmManager: AlarmManager?,
        prayer: String?,
        slot: Int
    ) {
        if (alarmManager == null) return

        // The intent has no extras, but PendingIntent matching ignores extras, so the same
        // receiver and request code find the alarm that scheduleAtNextOccurrence set.
        val intent = pendingIntent(context, prayer, slot, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(intent)
    }

    @JvmStatic
    fun rescheduleTomorrow(context: Context, firedIntent: Intent) {
        // Returns quietly if the alarm service is unavailable or exact alarms are not allowed, and
        // in that case no further alarm is set.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        if (!canScheduleExactAlarms(context, alarmManager)) return

        val prayer = firedIntent.getStringExtra(EXTRA_PRAYER)
        val title = firedIntent.getStringExtra(EXTRA_TITLE)
        val body = firedIntent.getStringExtra(EXTRA_BODY)
        val adzanSound = firedIntent.getStringExtra(EXTRA_ADZAN_SOUND)
        val minutesBefore = firedIntent.getIntExtra(EXTRA_MINUTES_BEFORE, 0)
        val slot = firedIntent.getIntExtra(EXTRA_SLOT, 0)
        // Without a prayer name there is no preference key or request code to build, so the chain
        // of daily alarms stops here.
        if (isBlank(prayer)) return

        // Fetch fresh prayer times for tomorrow from the stored location.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // SharedPreferences has no double type, so coordinates are stored as long bits. The NaN
        // default marks "no location saved", and in that case no fetch is attempted.
        val lat = java.lang.Double.longBitsToDouble(prefs.getLong("lat", java.lang.Double.doubleToLongBits(Double.NaN)))
        val lon = java.lang.Double.longBitsToDouble(prefs.getLong("lon", java.lang.Double.doubleToLongBits(Double.NaN)))
        val locationLabel = prefs.getString("label", "") ?: ""

        var time: String? = null
        if (!lat.isNaN() && !lon.isNaN()) {
            try {
                val times = fetchPrayerTimesTomorrow(lat, lon, locationLabel)
                // times[prayer] is null when the prayer is not one of the five map keys, and that
                // also leads to the stored fallback below.
                time = times[prayer]
                Log.d("QuasaTro", "rescheduleTomorrow: fresh time for $prayer = $time")
            } catch (e: Exception) {
                Log.w("QuasaTro", "rescheduleTomorrow: fetch failed for $prayer, falling back to stored time", e)
            }
        }

        // Fall back to the last stored time if no fresh time is available ("--:--" is the
        // placeholder for a missing or unparseable one)
        if (isBlank(time) || time == "--:--") {
            // Reads the same key that persistLastSchedule writes, so a failed fetch repeats the
            // last known time.
            time = prefs.getString("reminder_last_time_${prayer}_$slot", null)
            Log.w("QuasaTro", "rescheduleTomorrow: using stored fallback time for $prayer = $time")
        }
        if (isBlank(time)) {
            Log.e("QuasaTro", "rescheduleTomorrow: no time available for $prayer, skipping reschedule")
            return
        }
        // Stored as schedule() does, so rescheduleStored at the app's start re-arms this time and
        // not an older one.
        persistLastSchedule(context, prayer, time, minutesBefore, slot, title, body, adzanSound)

        // A base of tomorrow keeps the alarm from firing twice in one day. For example, if Subuh
        // fired at 04:30 and tomorrow's time is 04:31, a base of today would arm it again for
        // 04:31 today.
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_MONTH, 1)

        scheduleAtNextOccurrence(
            context, alarmManager, prayer, time,
            minutesBefore, slot, title, body, adzanSound,
            tomorrow
        )

        Log.d("QuasaTro", "rescheduleTomorrow: scheduled $prayer at $time (slot=$slot, minutesBefore=$minutesBefore)")
    }

    /**
     * Synchronously fetch tomorrow's prayer times for a location.
     * Tries myquran.com for Indonesian locations, aladhan.com for global.
     * Falls back to offline calculation if the API request fails.
     */
    private fun fetchPrayerTimesTomorrow(lat: Double, lon: Double, locationLabel: String): Map<String, String> {
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_MONTH, 1)

        // Any failure in either online path falls into the offline calculation: network errors,
        // timeouts, an HTTP error status, missing JSON keys or no matching city.
        return try {
            if (isProbablyIndonesia(lat, lon)) {
                fetchKemenagTimes(locationLabel, tomorrow)
            } else {
                fetchGlobalTimes(lat, lon, tomorrow)
            }
        } catch (e: Exception) {
            Log.w("QuasaTro", "fetchPrayerTimesTomorrow: API failed, using offline calc", e)
            calculateOfflineTimes(lat, lon, tomorrow)
        }
    }

    /**
     * A rough latitude and longitude box. A point inside it that matches no listed city still ends
     * in the offline calculation, through the exception thrown by resolveKemenagCityId.
     */
    private fun isProbablyIndonesia(lat: Double, lon: Double): Boolean =
        lat >= -11.5 && lat <= 6.5 && lon >= 94.0 && lon <= 142.5

    /** myquran.com — Kemenag schedule looked up by city ID */
    private fun fetchKemenagTimes(locationLabel: String, cal: Calendar): Map<String, String> {
        // Costs one request for the full city list, then another for the day's schedule, each with
        // its own 5-second timeouts.
        val cityId = resolveKemenagCityId(locationLabel)
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, hence the +1. Month and day are zero-padded to two
        // digits, so March 5 gives "03" and "05".
        val month = String.format(Locale.ROOT, "%02d", cal.get(Calendar.MONTH) + 1)
        val day = String.format(Locale.ROOT, "%02d", cal.get(Calendar.DAY_OF_MONTH))
        val url = "https://api.myquran.com/v2/sholat/jadwal/$cityId/$year/$month/$day"
        val json = JSONObject(httpGet(url, 5000))
        // Unlike the global path, getString throws when a prayer key is missing, so one absent key
        // sends the whole day to the offline calculation.
        val jadwal = json.getJSONObject("data").getJSONObject("jadwal")
        return linkedMapOf(
            "Subuh" to cleanPrayerTime(jadwal.getString("subuh")),
            "Dzuhur" to cleanPrayerTime(jadwal.getString("dzuhur")),
            "Ashar" to cleanPrayerTime(jadwal.getString("ashar")),
            "Maghrib" to cleanPrayerTime(jadwal.getString("maghrib")),
            "Isya" to cleanPrayerTime(jadwal.getString("isya"))
        )
    }

    /** aladhan.com timings by coordinates, calculation method 3 */
    private fun fetchGlobalTimes(lat: Double, lon: Double, cal: Calendar): Map<String, String> {
        // The date is built in day-month-year order with a four-digit year. Locale.ROOT keeps the
        // digits ASCII on any device locale.
        val date = String.format(Locale.ROOT, "%02d-%02d-%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
        // Locale.ROOT ensures a dot as the decimal separator, so the coordinates stay valid in the
        // query string on locales that use a comma.
        val url = "https://api.aladhan.com/v1/timings/$date?latitude=${String.format(Locale.ROOT, "%.6f", lat)}&longitude=${String.format(Locale.ROOT, "%.6f", lon)}&method=3"
        val json = JSONObject(httpGet(url, 5000))
        val timings = json.getJSONObject("data").getJSONObject("timings")
        // A missing timing becomes "--:--". cleanPrayerTime keeps only the first five characters
        // of a valid "HH:mm" value and drops any text after them.
        return linkedMapOf(
            "Subuh" to cleanPrayerTime(timings.optString("Fajr", "--:--")),
            "Dzuhur" to cleanPrayerTime(timings.optString("Dhuhr", "--:--")),
            "Ashar" to cleanPrayerTime(timings.optString("Asr", "--:--")),
            "Maghrib" to cleanPrayerTime(timings.optString("Maghrib", "--:--")),
            "Isya" to cleanPrayerTime(timings.optString("Isha", "--:--"))
        )
    }

    /** Offline fallback — approximate calculation */
    private fun calculateOfflineTimes(lat: Double, lon: Double, cal: Calendar): Map<String, String> {
        // Equation of time and solar noon from the day of year
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
        // The angle is in degrees from day 81. On day 81 it is 0, so eot = −7.53 minutes.
        val angle = (360.0 / 365.0) * (dayOfYear - 81)
        val eot = 9.87 * sin(Math.toRadians(2.0 * angle)) - 7.53 * kotlin.math.cos(Math.toRadians(angle)) - 1.5 * sin(Math.toRadians(angle))
        // Takes round(lon/15), clamped to −12..14, as the UTC offset. For lon 106.8: lon/15 =
        // 7.12, rounded to 7, giving 12 + (7 − 7.12) = 11.88 h. On day 81, subtracting eot/60
        // (−0.1255) gives about 12.005 h, which is 12:00.
        val noon = 12.0 + ((lon / 15.0).roundToLong().toDouble().coerceIn(-12.0, 14.0) - (lon / 15.0)) - (eot / 60.0)

        fun hourAngle(altDeg: Double): Double {
            // Declination in degrees. On day 81 the sine's angle is 360°, so the declination is 0.
            val decl = 23.45 * sin(Math.toRadians(360.0 / 365.0 * (dayOfYear + 284)))
            // The standard hour-angle relation between solar altitude, latitude and declination.
            // The result is converted to hours at 15° per hour.
            val cosHA = (sin(Math.toRadians(altDeg)) - sin(Math.toRadians(lat)) * sin(Math.toRadians(decl))) / (kotlin.math.cos(Math.toRadians(lat)) * kotlin.math.cos(Math.toRadians(decl)))
            // acos returns NaN when cosHA is outside [-1, 1], that is, when the sun never reaches
            // altDeg on that day at that latitude. Such a time is formatted as "--:--".
            return Math.toDegrees(kotlin.math.acos(cosHA)) / 15.0
        }

        // Fajr and Isha at 18°, Maghrib at sunset
        val sunset = hourAngle(-0.833)
        // The same hour angle serves both: Subuh is placed that many hours before noon and Isya
        // that many hours after it.
        val fajr = hourAngle(-18.0)
        val isha = hourAngle(-18.0)
        // 0.05 h is 3 minutes after solar noon.
        val dhuhr = noon + 0.05
        // 3.2 h is 3 h 12 min after solar noon, whatever the season or latitude.
        val asr = noon + 3.2  // fixed offset approximation

        // mod 24 wraps values outside the day, so −0.5 becomes 23.5 and prints as "23:30". Minutes
        // are truncated, not rounded, so 11.999 prints as "11:59".
        fun formatHours(h: Double) = if (h.isNaN()) "--:--" else h.mod(24.0).let {
            val hh = it.toInt()
            val mm = ((it - hh) * 60).toInt()
            String.format(Locale.ROOT, "%02d:%02d", hh, mm)
        }

        return linkedMapOf(
            "Subuh" to formatHours(noon - fajr),
            "Dzuhur" to formatHours(dhuhr),
            "Ashar" to formatHours(asr),
            "Maghrib" to formatHours(noon + sunset),
            "Isya" to formatHours(noon + isha)
        )
    }

    private fun resolveKemenagCityId(locationLabel: String?): String {
        val normalizedTarget = normalizeCity(locationLabel)
        // The full city list is downloaded on every call. Nothing is cached between reschedules.
        val cities = fetchKemenagCityList()
        // Exact or containment match first
        var closest: JSONObject? = null
        var closestGap = Int.MAX_VALUE
        for (i in 0 until cities.length()) {
            val city = cities.getJSONObject(i)
            val name = city.getString("lokasi")
            val normalizedName = normalizeCity(name)
            // Containment is checked in both directions, and the name closest in length to the
            // label wins, so "BANDUNG BARAT" beats "BANDUNG". An empty label normalizes to "",
            // which every name contains, so the shortest name matches.
            if ((normalizedName == normalizedTarget || normalizedName.contains(normalizedTarget) || normalizedTarget.contains(normalizedName)) &&
                abs(normalizedName.length - normalizedTarget.length) < closestGap) {
                closest = city
                closestGap = abs(normalizedName.length - normalizedTarget.length)
            }
        }
        // The first pass wins when any name matched. The word pass below runs only when none did.
        closest?.let { return it.getString("id") }
        // Match on any word longer than three characters
        for (i in 0 until cities.length()) {
            val city = cities.getJSONObject(i)
            val name = city.getString("lokasi")
            val normalizedName = normalizeCity(name)
            // Returns the first city in list order that contains any label word longer than three
            // characters. Words are split on single spaces only.
            if (normalizedTarget.split(" ").filter { it.length > 3 }.any { normalizedName.contains(it) }) {
                return city.getString("id")
            }
        }
        // No match: fetchPrayerTimesTomorrow falls back to the offline calculation.
        throw IllegalStateException("No Kemenag city matches $locationLabel")
    }

    private fun fetchKemenagCityList(): JSONArray {
        // Throws if the response has no "data" array, which ends up in the offline fallback.
        val json = JSONObject(httpGet("https://api.myquran.com/v2/sholat/kota/semua", 5000))
        return json.getJSONArray("data")
    }

    /**
     * Replacements run in order before the trim. For example, "KOTA ADMINISTRASI JAKARTA PUSAT"
     * loses KOTA and ADMINISTRASI, becomes "  JAKARTA" and trims to "JAKARTA". Removals also apply
     * inside words, not only at word boundaries.
     */
    private fun normalizeCity(value: String?): String {
        return (value ?: "")
            .uppercase(Locale.ROOT)
            .replace("KABUPATEN", "")
            .replace("KAB.", "")
            .replace("KOTA", "")
            .replace("ADMINISTRASI", "")
            .replace("DKI", "")
            .replace("JAKARTA PUSAT", "JAKARTA")
            .replace("JAKARTA BARAT", "JAKARTA")
            .replace("JAKARTA TIMUR", "JAKARTA")
            .replace("JAKARTA SELATAN", "JAKARTA")
            .replace("JAKARTA UTARA", "JAKARTA")
            .trim()
    }

    private fun cleanPrayerTime(value: String?): String {
        val v = (value ?: "").trim()
        // "04:35:00" gives "04:35", while "4:35", an empty string and null give "--:--".
        return if (v.length >= 5 && v[0].isDigit() && v[1].isDigit() && v[2] == ':' && v[3].isDigit() && v[4].isDigit()) v.substring(0, 5) else "--:--"
    }

    private fun httpGet(url: String, timeoutMs: Int): String {
        // Each timeout applies separately to connecting and reading, so one call can take longer
        // than timeoutMs in total.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = "GET"
        return try {
            // An HTTP error status makes inputStream throw an IOException, which reaches the
            // callers' fallbacks. The body is decoded with the platform's default charset.
            BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } finally {
            // Runs whether the read succeeds or throws, releasing the connection in both cases.
            conn.disconnect()
        }
    }

    @JvmStatic
    fun rescheduleStored(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        if (!canScheduleExactAlarms(context, alarmManager)) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only slots 0 and 1 are restored here. Any other slot saved by schedule is not re-armed.
        for (prayer in PRAYERS) {
            if (isOnTimeReminderEnabled(prefs, prayer)) {
                // A missing key yields "", which the blank check treats as "never scheduled".
                val time = prefs.getString("reminder_last_time_${prayer}_0", "")
                if (!isBlank(time)) {
                    val title = prefs.getString("reminder_last_title_${prayer}_0", "$prayer udah masuk nih, sohib")
                    val body = prefs.getString("reminder_last_body_${prayer}_0", "Yuk shalat $prayer dulu. HP taruh, ambil wudhu. Kamu bisa kok.")
                    val adzanSound = prefs.getString("reminder_last_adzan_${prayer}_0", "")
                    val now = Calendar.getInstance()
                    // On-time alarms are always restored with a lead of 0 and slot 0, whatever
                    // lead was saved for them.
                    scheduleAtNextOccurrence(context, alarmManager, prayer, time, 0, 0, title, body, adzanSound, now)
                }
            }
            if (isBeforeReminderEnabled(prefs, prayer)) {
                // The lead comes from the current settings through getBeforeReminderMinutes, not
                // from the saved "reminder_last_minutes_before" value.
                val minutesBefore = getBeforeReminderMinutes(prefs, prayer)
                val time = prefs.getString("reminder_last_time_${prayer}_1", "")
                if (!isBlank(time)) {
                    val title = prefs.getString("reminder_last_title_${prayer}_1", "$minutesBefore menit lagi menuju $prayer. Siap-siap ya, sohib.")
                    val body = prefs.getString("reminder_last_body_${prayer}_1", "$prayer tinggal $minutesBefore menit. Jangan kalah sama notifikasi chat ya.")
                    val now = Calendar.getInstance()
                    // Slot 1 is armed without an adzan sound, so that extra is left off the
                    // intent.
                    scheduleAtNextOccurrence(context, alarmManager, prayer, time, minutesBefore, 1, title, body, "", now)
                }
            }
        }
    }

    private fun persistLastSchedule(
        context: Context,
        prayer: String?,
        time: String?,
        minutesBefore: Int,
        slot: Int,
        title: String?,
        body: String?,
        adzanSound: String?
    ) {
        // apply() writes to disk in the background, but later reads in this process already see
        // the new values. A null prayer becomes the text "null" inside the keys.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("reminder_last_time_${prayer}_$slot", safe(time))
            .putString("reminder_last_title_${prayer}_$slot", safe(title))
            .putString("reminder_last_body_${prayer}_$slot", safe(body))
            .putString("reminder_last_adzan_${prayer}_$slot", safe(adzanSound))
            .putInt("reminder_last_minutes_before_${prayer}_$slot", minutesBefore)
            .apply()
    }

    private fun scheduleAtNextOccurrence(
        context: Context,
        alarmManager: AlarmManager,
        prayer: String?,
        time: String?,
        minutesBefore: Int,
        slot: Int,
        title: String?,
        body: String?,
        adzanSound: String?,
        base: Calendar
    ) {
        // An unparseable time ends here with no alarm. calendarForTime has already logged the
        // error.
        val target = calendarForTime(time, base) ?: return
        // Subtracting after setting the time lets the lead cross midnight: 00:05 with 10 minutes
        // gives 23:55 of the day before, and the loop below then moves it forward.
        target.add(Calendar.MINUTE, -minutesBefore)

        val now = Calendar.getInstance()
        // A target equal to now counts as past and moves forward. Each step adds one day, so a
        // base in the past can take several steps.
        while (!target.after(now)) {
            target.add(Calendar.DAY_OF_MONTH, 1)
        }

        val intent = Intent(context, PrayerReminderReceiver::class.java).apply {
            putExtra(EXTRA_PRAYER, prayer)
            putExtra(EXTRA_TIME, time)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_MINUTES_BEFORE, minutesBefore)
            putExtra(EXTRA_SLOT, slot)
            if (!isBlank(adzanSound)) putExtra(EXTRA_ADZAN_SOUND, adzanSound)
        }
        // The same prayer and slot always give the same request code. FLAG_UPDATE_CURRENT swaps in
        // the new extras, and the set call replaces any alarm already armed with that
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderRequestCode(prayer, slot),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A one-shot wall-clock alarm that wakes the device and may fire during Doze. Repeating it
        // each day depends on rescheduleTomorrow being called.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pendingIntent)
    }

    /**
     * Used by cancel. The match relies only on the receiver class and the request code.
     */
    private fun pendingIntent(context: Context, prayer: String?, slot: Int, flags: Int): PendingIntent {
        val intent = Intent(context, PrayerReminderReceiver::class.java)
        return PendingIntent.getBroadcast(context, reminderRequestCode(prayer, slot), intent, flags)
    }

    private fun calendarForTime(time: String?, base: Calendar): Calendar? {
        // Works on a clone, so the caller's base calendar is not changed.
        val calendar = base.clone() as Calendar
        try {
            // "4:5" parses as 04:05. "--:--", an empty string or a value with one part throws,
            // which the catch turns into null.
            val parts = (time ?: "").split(":")
            // If the time cannot be parsed, the error is logged and null is returned, so no alarm
            // is set.
            calendar.set(Calendar.HOUR_OF_DAY, parts[0].toInt())
            calendar.set(Calendar.MINUTE, parts[1].toInt())
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        } catch (e: Exception) {
            Log.e("QuasaTro", "PrayerAlarmScheduler.calendarForTime failed", e)
            return null
        }
        return calendar
    }

    private fun reminderRequestCode(prayer: String?, slot: Int): Int {
        // String.hashCode is fixed by the language, so the same prayer and slot give the same code
        // across process restarts.
        return abs("${prayer}_$slot".hashCode())
    }

    private fun isOnTimeReminderEnabled(prefs: SharedPreferences, prayer: String): Boolean {
        val onTimeKey = "reminder_on_time_$prayer"
        // The newer per-prayer key takes precedence once present. Otherwise the older settings
        // count as an on-time reminder only when enabled with an offset of 0.
        if (prefs.contains(onTimeKey)) return prefs.getBoolean(onTimeKey, false)
        return prefs.getBoolean("reminder_enabled_$prayer", false) && prefs.getInt("reminder_offset_$prayer", 0) == 0
    }

    private fun isBeforeReminderEnabled(prefs: SharedPreferences, prayer: String): Boolean {
        val beforeKey = "reminder_before_enabled_$prayer"
        if (prefs.contains(beforeKey)) return prefs.getBoolean(beforeKey, false)
        // Falls back the same way as isOnTimeReminderEnabled, but the older settings count here
        // only when the offset is above 0.
        return prefs.getBoolean("reminder_enabled_$prayer", false) && prefs.getInt("reminder_offset_$prayer", 0) > 0
    }

    private fun getBeforeReminderMinutes(prefs: SharedPreferences, prayer: String): Int {
        val legacy = prefs.getInt("reminder_offset_$prayer", 10)
        // With no newer key, an older offset of 15 gives 15, and an older offset of 0 gives 10.
        val stored = prefs.getInt("reminder_before_minutes_$prayer", if (legacy > 0) legacy else 10)
        // A stored value of 0 or less is replaced by 10.
        return if (stored > 0) stored else 10
    }

    private fun isBlank(value: String?): Boolean {
        return value.isNullOrBlank()
    }

    private fun safe(value: String?): String {
        return value ?: ""
    }

    @JvmStatic
    fun canScheduleExactAlarms(context: Context, alarmManager: AlarmManager?): Boolean {
        // Before Android 12 (API level 31), exact alarms need no special access, so only a
        // non-null manager is required.
        return alarmManager != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())
    }
}
