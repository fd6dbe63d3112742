/*
 * Runs in the background to track the device location and keep prayer reminders in step with it.
 * doWork checks location permissions, reads a fresh fix and falls back to the best cached one,
 * then compares it with the coordinates stored in the "quasatro_native" preferences. If the device
 * moved at least 10 km, or the stored label is still a placeholder, it saves the new coordinates
 * and a reverse-geocoded name. It then rebuilds the reminders from prayer times taken from MyQuran
 * (inside an Indonesia bounding box) or Aladhan (elsewhere), or computed offline. Every outcome
 * writes a status string and timestamp to the same preferences, and enqueue registers the worker
 * as unique periodic work.
 */
package id.quasatro.app

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class AutomaticLocationRefreshWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    /**
     * Only an unexpected Exception returns retry. Missing permissions, no LocationManager, no fix,
     * no significant move and SecurityException all return success, so WorkManager waits for the
     * next period instead of backing off.
     */
    override fun doWork(): Result {
        val context = applicationContext
        val prefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)
        return try {
            if (!hasForegroundLocationPermission(context)) {
                saveStatus(prefs, "Lokasi background belum aktif: izin lokasi belum diberikan")
                return Result.success()
            }
            if (!hasBackgroundLocationAccess(context)) {
                saveStatus(prefs, "Perlu izin lokasi sepanjang waktu agar jadwal shalat bisa auto menyesuaikan saat app tertutup")
                return Result.success()
            }

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager == null) {
                saveStatus(prefs, "LocationManager belum tersedia")
                return Result.success()
            }

            // The cached fix is read before the fresh request, which can block for up to
            // FRESH_LOCATION_TIMEOUT_MS. It is used only when no fresh fix arrives in time.
            val cached = bestLastKnownLocation(context, locationManager)
            val fresh = freshLocation(context, locationManager)
            val location = fresh ?: cached
            if (location == null) {
                saveStatus(prefs, "Lokasi belum tersedia dari GPS/network")
                return Result.success()
            }

            // Coordinates are stored as raw Double bits in Long preferences. These defaults apply
            // when nothing has been saved yet and pair with the default label "Jakarta".
            val oldLat = Double.fromBits(prefs.getLong("lat", (-6.2).toBits()))
            val oldLon = Double.fromBits(prefs.getLong("lon", 106.816666.toBits()))
            val oldLabel = prefs.getString("label", "Jakarta") ?: ""
            val distance = distanceMeters(oldLat, oldLon, location.latitude, location.longitude)
            // A placeholder label ("Jakarta" default or the "Lokasi aktif" fallback) forces a save
            // even without movement, so a real geocoded name can replace it.
            val shouldResolveName = oldLabel.equals("Jakarta", ignoreCase = true) ||
                oldLabel.equals("Lokasi aktif", ignoreCase = true)
            // The threshold is 10 km. For example, a move of 0.05° of latitude is about 5.6 km by
            // distanceMeters, so only the status is updated.
            if (distance < LOCATION_SIGNIFICANT_CHANGE_METERS && !shouldResolveName) {
                saveStatus(prefs, "Lokasi dicek otomatis: belum berubah signifikan")
                return Result.success()
            }

            val label = resolveLocationName(context, location.latitude, location.longitude)
            prefs.edit()
                .putLong("lat", location.latitude.toBits())
                .putLong("lon", location.longitude.toBits())
                .putString("label", label)
                .putString("auto_location_status", "Lokasi otomatis: $label • pengingat shalat dijadwalkan ulang")
                .putLong("auto_location_last_refresh_ms", System.currentTimeMillis())
                .apply()

            // Jadwalkan ulang semua pengingat yang sedang aktif dengan jadwal shalat lokasi baru.
            rescheduleEnabledPrayerReminders(context, prefs, location.latitude, location.longitude, label)
            Result.success()
        } catch (_: SecurityException) {
            saveStatus(prefs, "Lokasi background ditolak Android: cek izin lokasi")
            Result.success()
        } catch (ex: Exception) {
            saveStatus(prefs, "Auto lokasi tertunda: ${ex.message ?: "coba lagi nanti"}")
            Result.retry()
        }
    }

    /**
     * Does nothing when there is no AlarmManager or PrayerAlarmScheduler.canScheduleExactAlarms
     * returns false. Each enabled prayer can get two alarms: one at the prayer time with offset 0,
     * and one `offset` minutes before it, scheduled with no sound key.
     */
    private fun rescheduleEnabledPrayerReminders(
        context: Context,
        prefs: android.content.SharedPreferences,
        lat: Double,
        lon: Double,
        label: String,
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        if (!PrayerAlarmScheduler.canScheduleExactAlarms(context, alarmManager)) return
        val times = fetchPrayerTimes(lat, lon, label)
        PRAYERS.forEach { prayer ->
            val time = times[prayer] ?: return@forEach
            if (isOnTimeReminderEnabled(prefs, prayer)) {
                PrayerAlarmScheduler.schedule(
                    context,
                    alarmManager,
                    prayer,
                    time,
                    0,
                    0,
                    onTimeTitle(prayer),
                    onTimeBody(prayer, time, label),
                    adzanSoundKey(prefs, prayer),
                )
            }
            if (isBeforeReminderEnabled(prefs, prayer)) {
                val offset = getBeforeReminderMinutes(prefs, prayer)
                PrayerAlarmScheduler.schedule(
                    context,
                    alarmManager,
                    prayer,
                    time,
                    offset,
                    1,
                    "$offset menit menuju $prayer",
                    "$offset menit lagi menuju $prayer pukul $time di $label. Ambil jeda, siap-siap wudhu, lalu shalat dengan tenang.",
                    "",
                )
            }
        }
    }

    private fun fetchPrayerTimes(lat: Double, lon: Double, label: String): Map<String, String> {
        return try {
            // Indonesia memakai jadwal Kemenag (MyQuran); di luar Indonesia memakai Aladhan.
            // Jika gagal, jadwal dihitung offline.
            if (isProbablyIndonesia(lat, lon)) fetchKemenagTimes(label)
            else fetchGlobalTimes(lat, lon, label)
        } catch (_: Exception) {
            calculateOfflineTimes(lat, lon)
        }
    }

    /**
     * Any missing city or missing field makes getString or resolveKemenagCityId throw, which sends
     * fetchPrayerTimes to the offline calculation. The date comes from the device calendar, with
     * month and day zero-padded to two digits.
     */
    private fun fetchKemenagTimes(label: String): Map<String, String> {
        val cityId = resolveKemenagCityId(label)
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = String.format(Locale.ROOT, "%02d", cal.get(Calendar.MONTH) + 1)
        val day = String.format(Locale.ROOT, "%02d", cal.get(Calendar.DAY_OF_MONTH))
        val json = JSONObject(httpGet("https://api.myquran.com/v2/sholat/jadwal/$cityId/$year/$month/$day"))
        val jadwal = json.getJSONObject("data").getJSONObject("jadwal")
        return linkedMapOf(
            "Subuh" to cleanPrayerTime(jadwal.getString("subuh")),
            "Dzuhur" to cleanPrayerTime(jadwal.getString("dzuhur")),
            "Ashar" to cleanPrayerTime(jadwal.getString("ashar")),
            "Maghrib" to cleanPrayerTime(jadwal.getString("maghrib")),
            "Isya" to cleanPrayerTime(jadwal.getString("isya")),
        )
    }

    /**
     * Missing timings become "--:--" through optString rather than throwing, so only network or
     * top-level JSON errors fall back to offline times. The date is formatted as day-month-year,
     * and coordinates are sent with six decimals using Locale.ROOT so the decimal separator is
     * always a dot.
     */
    private fun fetchGlobalTimes(lat: Double, lon: Double, label: String): Map<String, String> {
        val cal = Calendar.getInstance()
        val date = String.format(Locale.ROOT, "%02d-%02d-%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
        val urlString = "https://api.aladhan.com/v1/timings/$date?latitude=${String.format(Locale.ROOT, "%.6f", lat)}&longitude=${String.format(Locale.ROOT, "%.6f", lon)}&method=3"
        val timings = JSONObject(httpGet(urlString)).getJSONObject("data").getJSONObject("timings")
        return linkedMapOf(
            "Subuh" to cleanPrayerTime(timings.optString("Fajr", "--:--")),
            "Dzuhur" to cleanPrayerTime(timings.optString("Dhuhr", "--:--")),
            "Ashar" to cleanPrayerTime(timings.optString("Asr", "--:--")),
            "Maghrib" to cleanPrayerTime(timings.optString("Maghrib", "--:--")),
            "Isya" to cleanPrayerTime(timings.optString("Isha", "--:--")),
        )
    }

    /**
     * Estimates times from the day of the year and longitude alone. The time zone is rounded from
     * longitude rather than read from the device. For example, lon 106.816666 gives 7.12, rounded
     * to zone 7, so noon starts at 12 + (7 − 7.12) ≈ 11.88 h before the equation-of-time
     * correction.
     */
    private fun calculateOfflineTimes(lat: Double, lon: Double): Map<String, String> {
        val dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val b = Math.toRadians((360.0 / 365.0) * (dayOfYear - 81))
        val declination = 23.45 * sin(Math.toRadians((360.0 / 365.0) * (dayOfYear + 284)))
        // Equation of time in minutes. On day 81, b is 0, so the result is −7.53, and noon moves
        // later by about 0.1255 h.
        val equation = 9.87 * sin(2 * b) - 7.53 * cos(b) - 1.5 * sin(b)
        val timeZone = Math.rint(lon / 15.0).coerceIn(-12.0, 14.0)
        val noon = 12.0 + (timeZone - lon / 15.0) - equation / 60.0
        val sunset = hourAngle(lat, declination, -0.833)
        val fajr = hourAngle(lat, declination, -18.0)
        val isha = hourAngle(lat, declination, -18.0)
        return linkedMapOf(
            "Subuh" to hour(noon - fajr),
            "Dzuhur" to hour(noon + 0.05),
            "Ashar" to hour(noon + 3.20),
            "Maghrib" to hour(noon + sunset),
            "Isya" to hour(noon + isha),
        )
    }

    /**
     * Returns the hour angle, in hours, at which the sun reaches `altitude`. The cosine is clamped
     * so that latitudes where the sun never reaches that altitude yield 0 or 12 hours instead of
     * NaN from acos.
     */
    private fun hourAngle(lat: Double, declination: Double, altitude: Double): Double {
        val cosHa = (sin(Math.toRadians(altitude)) - sin(Math.toRadians(lat)) * sin(Math.toRadians(declination))) / (cos(Math.toRadians(lat)) * cos(Math.toRadians(declination)))
        return Math.toDegrees(acos(cosHa.coerceIn(-1.0, 1.0))) / 15.0
    }

    /**
     * Wraps the value into [0, 24) and rounds to the nearest minute. For example, 12.5 gives
     * "12:30", −1.0 gives "23:00", and 23.995 rounds to 60 minutes, which rolls over to "00:00".
     */
    private fun hour(value: Double): String {
        var h = value
        while (h < 0) h += 24.0
        while (h >= 24) h -= 24.0
        var hh = floor(h).toInt()
        var mm = Math.rint((h - hh) * 60.0).toInt()
        if (mm >= 60) { hh = (hh + 1) % 24; mm = 0 }
        return String.format(Locale.getDefault(), "%02d:%02d", hh, mm)
    }

    /**
     * Blocks the worker thread for up to FRESH_LOCATION_TIMEOUT_MS. The listener runs on the main
     * looper, so the callback is not stuck behind this waiting thread. A timeout leaves the result
     * null, and removeUpdates runs either way so the listener does not outlive the wait.
     */
    private fun freshLocation(context: Context, locationManager: LocationManager): Location? {
        val provider = bestFreshLocationProvider(context, locationManager) ?: return null
        val latch = CountDownLatch(1)
        var result: Location? = null
        val listener = LocationListener { location ->
            result = location
            latch.countDown()
        }
        return try {
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            latch.await(FRESH_LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            try { locationManager.removeUpdates(listener) } catch (e: Exception) { Log.e("QuasaTro", "AutomaticLocationRefreshWorker.removeUpdates failed", e) }
            result
        } catch (e: Exception) {
            Log.e("QuasaTro", "AutomaticLocationRefreshWorker.freshLocation failed", e)
            null
        }
    }

    private fun bestLastKnownLocation(context: Context, locationManager: LocationManager): Location? {
        var best: Location? = null
        // Only enabled providers are asked. A provider that throws SecurityException counts as
        // having no fix, so one denied provider does not abort the scan.
        for (provider in locationManager.getProviders(true)) {
            val candidate = try { locationManager.getLastKnownLocation(provider) } catch (_: SecurityException) { null }
            if (candidate != null && (best == null || isBetterLocation(candidate, best))) {
                best = candidate
            }
        }
        return best
    }

    /**
     * The preference order is GPS with fine permission, then network with either permission, then
     * the first enabled provider. Returns null when no provider is enabled.
     */
    private fun bestFreshLocationProvider(context: Context, locationManager: LocationManager): String? {
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return when {
            hasFine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            (hasFine || hasCoarse) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> locationManager.getProviders(true).firstOrNull()
        }
    }

    /**
     * Returns true when the candidate is more accurate, more than 2 minutes newer, or newer while
     * the current fix has no accuracy. For example, a candidate 3 minutes newer but less accurate
     * still wins, because 180000 ms is greater than 120000 ms.
     */
    private fun isBetterLocation(candidate: Location, current: Location?): Boolean {
        if (current == null) return true
        val timeDelta = candidate.time - current.time
        val significantlyNewer = timeDelta > 2 * 60_000L
        val newer = timeDelta > 0L
        val moreAccurate = if (candidate.hasAccuracy() && current.hasAccuracy()) candidate.accuracy < current.accuracy else candidate.hasAccuracy() && !current.hasAccuracy()
        return !(!moreAccurate && (!newer || current.hasAccuracy()) && !significantlyNewer)
    }

    /**
     * Uses an Indonesian-locale Geocoder and prefers subAdminArea, then locality, then adminArea.
     * Any failure is logged and the name falls back to "Lokasi aktif", so this method never
     * throws.
     */
    private fun resolveLocationName(context: Context, lat: Double, lon: Double): String {
        var name = "Lokasi aktif"
        try {
            val address = Geocoder(context, Locale("id", "ID")).getFromLocation(lat, lon, 1)?.firstOrNull()
            name = address?.subAdminArea ?: address?.locality ?: address?.adminArea ?: "Lokasi aktif"
        } catch (e: Exception) { Log.e("QuasaTro", "AutomaticLocationRefreshWorker.resolveLocationName failed", e) }
        return cleanLocationName(name)
    }

    /**
     * The first pass accepts an exact match or a substring in either direction, and of those the
     * name closest in length to the label wins, so "BANDUNG BARAT" beats "BANDUNG". The second pass
     * accepts any label word longer than 4 characters. List order decides ties. When nothing
     * matches it throws, and fetchPrayerTimes falls back to the offline calculation.
     */
    private fun resolveKemenagCityId(label: String): String {
        val target = normalizeCity(label)
        val cities = fetchKemenagCityListCached()
        var closest: JSONObject? = null
        var closestGap = Int.MAX_VALUE
        for (i in 0 until cities.length()) {
            val city = cities.getJSONObject(i)
            val name = normalizeCity(city.getString("lokasi"))
            // The gap must be strictly smaller to replace the current pick, so among equally close
            // names the first one in the list stays.
            if ((name == target || name.contains(target) || target.contains(name)) && abs(name.length - target.length) < closestGap) {
                closest = city
                closestGap = abs(name.length - target.length)
            }
        }
        closest?.let { return it.getString("id") }
        for (i in 0 until cities.length()) {
            val city = cities.getJSONObject(i)
            val name = normalizeCity(city.getString("lokasi"))
            // forEach is inline, so this return leaves resolveKemenagCityId itself with the first
            // city containing a long label word.
            target.split(" ").forEach { token -> if (token.length > 4 && name.contains(token)) return city.getString("id") }
        }
        throw IllegalStateException("No Kemenag city matches $label")
    }

    /**
     * The 12-second connect and read timeouts bound how long the worker can wait on each request.
     * HttpURLConnection throws from inputStream on error status codes, and that exception reaches
     * the caller. Lines are joined without separators, which leaves JSON intact. disconnect runs
     * in finally, on success or failure.
     */
    private fun httpGet(urlString: String): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("User-Agent", "QuasaTro-Android/1.0")
        return try {
            connection.inputStream.bufferedReader().use { it.lineSequence().joinToString("") }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The raw response is cached for 7 days (604,800,000 ms). A missing timestamp reads as 0, so
     * the first call always fetches. The response is stored before it is parsed, so a body that is
     * not valid JSON is cached and then throws.
     */
    private fun fetchKemenagCityListCached(): JSONArray {
        val prefs = applicationContext.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)
        val cachedAt = prefs.getLong(KEMENAG_CITY_CACHE_TS_KEY, 0L)
        val cached = prefs.getString(KEMENAG_CITY_CACHE_KEY, "").orEmpty()
        if (cached.isNotEmpty() && System.currentTimeMillis() - cachedAt < KEMENAG_CITY_CACHE_TTL_MS) {
            return JSONObject(cached).getJSONArray("data")
        }
        val response = httpGet("https://api.myquran.com/v2/sholat/kota/semua")
        prefs.edit().putString(KEMENAG_CITY_CACHE_KEY, response).putLong(KEMENAG_CITY_CACHE_TS_KEY, System.currentTimeMillis()).apply()
        return JSONObject(response).getJSONArray("data")
    }

    /**
     * Keeps only a leading "HH:MM". For example, "04:35 (WIB)" gives "04:35", while "4:35", null
     * or a short string gives "--:--".
     */
    private fun cleanPrayerTime(value: String?): String {
        val text = value.orEmpty().trim()
        return if (text.length >= 5 && text[0].isDigit() && text[1].isDigit() && text[2] == ':' && text[3].isDigit() && text[4].isDigit()) text.substring(0, 5) else "--:--"
    }

    /**
     * Blank input becomes "Lokasi aktif". Upper-case region prefixes are shortened, so "KABUPATEN
     * BANDUNG" becomes "Kab. BANDUNG", and the label "GPS Android" is replaced by "Lokasi aktif".
     */
    private fun cleanLocationName(value: String?): String = (value?.takeIf { it.isNotBlank() } ?: "Lokasi aktif")
        .replace("KABUPATEN ", "Kab. ")
        .replace("KAB. ", "Kab. ")
        .replace("KOTA ", "Kota ")
        .let { if (it.equals("GPS Android", ignoreCase = true)) "Lokasi aktif" else it }

    /**
     * Strips region words and folds the Jakarta districts so that geocoder names and MyQuran names
     * can match. For example, "Kota Jakarta Selatan" becomes "JAKARTA" after upper-casing,
     * removing "KOTA", folding the district and trimming.
     */
    private fun normalizeCity(value: String): String = value.uppercase(Locale.ROOT)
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

    private fun hasForegroundLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below Android 10 there is no separate background permission, so foreground permission is
     * enough.
     */
    private fun hasBackgroundLocationAccess(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A plain latitude and longitude rectangle. Any point inside it uses the MyQuran path,
     * whatever country it is actually in.
     */
    private fun isProbablyIndonesia(lat: Double, lon: Double): Boolean = lat in -11.5..6.5 && lon in 94.0..142.5

    /**
     * Haversine great-circle distance on a sphere of radius 6,371 km. For example, 0.1° of
     * latitude is about 11.1 km, which is above the significant-change threshold.
     */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2.0) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
        return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * The newer per-prayer key wins whenever it exists. Otherwise the older reminder_enabled flag
     * counts as on-time only when the older offset is 0.
     */
    private fun isOnTimeReminderEnabled(prefs: android.content.SharedPreferences, prayer: String): Boolean {
        val key = "reminder_on_time_$prayer"
        return when {
            prefs.contains(key) -> prefs.getBoolean(key, false)
            else -> prefs.getBoolean("reminder_enabled_$prayer", false) && prefs.getInt("reminder_offset_$prayer", 0) == 0
        }
    }

    /**
     * Like the on-time check, but the older settings count as a before-reminder only when their
     * offset is above 0. Through the older keys, at most one of the two reminders can be enabled.
     */
    private fun isBeforeReminderEnabled(prefs: android.content.SharedPreferences, prayer: String): Boolean {
        val key = "reminder_before_enabled_$prayer"
        return when {
            prefs.contains(key) -> prefs.getBoolean(key, false)
            else -> prefs.getBoolean("reminder_enabled_$prayer", false) && prefs.getInt("reminder_offset_$prayer", 0) > 0
        }
    }

    /**
     * The newer minutes key wins, then a positive older offset, then 10. For example, an older
     * offset of 15 with no newer key gives 15, and a stored newer value of 0 gives 10.
     */
    private fun getBeforeReminderMinutes(prefs: android.content.SharedPreferences, prayer: String): Int {
        val legacy = prefs.getInt("reminder_offset_$prayer", 10)
        return prefs.getInt("reminder_before_minutes_$prayer", if (legacy > 0) legacy else 10).takeIf { it > 0 } ?: 10
    }

    /**
     * Sound is on unless explicitly turned off. Subuh gets the "subuh" key, other prayers get
     * "umum", and an empty string means no adzan sound.
     */
    private fun adzanSoundKey(prefs: android.content.SharedPreferences, prayer: String): String {
        val enabled = if (prefs.contains("reminder_adzan_sound_$prayer")) prefs.getBoolean("reminder_adzan_sound_$prayer", true) else true
        if (!enabled) return ""
        return if (prayer.equals("Subuh", ignoreCase = true)) "subuh" else "umum"
    }

    private fun onTimeTitle(prayer: String): String = "$prayer tiba — yuk shalat dengan tenang"

    private fun onTimeBody(prayer: String, time: String, label: String): String {
        return "[$time] $prayer di $label. Waktunya shalat. Ambil wudhu dan tenangkan diri sebentar.\nDoa: Ya Allah, mudahkan aku menjaga shalat tepat waktu."
    }

    /**
     * Stamps the time on every outcome, including failures, so auto_location_last_refresh_ms
     * records the last attempt, not the last location change.
     */
    private fun saveStatus(prefs: android.content.SharedPreferences, status: String) {
        prefs.edit()
            .putString("auto_location_status", status)
            .putLong("auto_location_last_refresh_ms", System.currentTimeMillis())
            .apply()
    }

    /**
     * PRAYERS fixes the order in which reminders are scheduled and the keys read from each times
     * map. Both fetchers and the offline calculation use the same five names.
     */
    companion object {
        private const val WORK_NAME = "quasatro_auto_location_refresh"
        private const val FRESH_LOCATION_TIMEOUT_MS = 8_000L
        private const val LOCATION_SIGNIFICANT_CHANGE_METERS = 10_000.0
        private const val KEMENAG_CITY_CACHE_KEY = "kemenag_city_cache"
        private const val KEMENAG_CITY_CACHE_TS_KEY = "kemenag_city_cache_ts"
        private const val KEMENAG_CITY_CACHE_TTL_MS = 7L * 24L * 60L * 60L * 1000L
        private val PRAYERS = arrayOf("Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya")

        /**
         * 15 minutes is the shortest period WorkManager allows for periodic work. Because the name
         * is unique and the policy is UPDATE, repeated calls refresh the existing request instead
         * of adding another. WORK_NAME is used as both the tag and the unique name.
         */
        @JvmStatic
        fun enqueue(context: Context) {
            val request = PeriodicWorkRequest.Builder(AutomaticLocationRefreshWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag(WORK_NAME)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
