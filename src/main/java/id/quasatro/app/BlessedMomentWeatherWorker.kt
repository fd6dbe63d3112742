/*
 * Runs as a periodic WorkManager job that fetches the current weather for a saved location from
 * Open-Meteo and, when the returned code means rain, shows one rotating prayer reminder. doWork
 * reads the coordinates from the "quasatro_native" preferences, calls httpGet and classifies the
 * code with isRainCode. It then allows a notification only after a 24-hour cooldown and under a
 * cap of three per Monday-started week, with the week start computed by getWeekStartMs.
 * pickRainMoment picks the text and keeps its counter in the same preferences, which also hold a
 * readable status line for most outcomes. The companion object registers or cancels the job under
 * one unique work name.
 */
package id.quasatro.app

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Cek cuaca via Open-Meteo tiap ~60 menit. Kirim notif doa hanya kalau
 * lagi hujan, maksimal 3x per minggu. Semua early return di step tertentu
 * wajib nge-log alasannya, supaya bisa di-debug lewat Logcat.
 *
 * Open-Meteo tidak perlu API key.
 */
class BlessedMomentWeatherWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * One notification's content; id becomes the suffix of the tag string passed to
     * BlessedMomentReceiver.show.
     */
    private data class RainMoment(val id: String, val title: String, val body: String)

    /**
     * Fifteen fixed messages that pickRainMoment cycles through in list order, so reordering or
     * inserting entries shifts which message a stored index points to.
     */
    private val rainPool = listOf(
        RainMoment(
            "rain_allahumma",
            "🌧️ Allahumma shayyiban nafi'an!",
            "Hujan turun, dan Nabi ﷺ sendiri berdoa: 'Ya Allah, jadikanlah hujan yang bermanfaat.' Doanya singkat banget — cuma tiga kata. Yuk ikutin, mumpung langit lagi terbuka."
        ),
        RainMoment(
            "rain_rahmat",
            "💧 Rahmat lagi turun dari langit",
            "Air yang jatuh dari langit itu bukan cuma air — itu rahmat Allah yang lagi dikirim ke bumi. Tanaman tumbuh, sungai mengalir, hati ikut sejuk. Yuk raih rahmatnya dengan doa singkat aja. QS. Al-A'raf 57."
        ),
        RainMoment(
            "rain_mustajab",
            "🤲 Doa hujan: yang nggak pernah ditolak",
            "Nabi ﷺ bilang ada doa yang nggak pernah ditolak — salah satunya saat hujan turun. Mumpung langit lagi 'buka', yuk panjatin doa terbaikmu. Apa aja, yang penting dari hati. HR. Al-Baihaqi."
        ),
        RainMoment(
            "rain_tanda",
            "⛈️ Allah lagi pamer kekuasaan",
            "Lihat ke luar. Air diturunkan dari langit, tanah jadi hidup, tumbuhan tumbuh. Itu semua tanda-tanda-Nya. Hujan bukan sekadar cuaca — itu ayat yang bergerak. QS. Ar-Ruum 48."
        ),
        RainMoment(
            "rain_bersihin",
            "🧹 Hujan bersihin jalan, taubat bersihin hati",
            "Hujan turun, jalanan jadi bersih. Hati kita juga perlu 'dibersihkan' — dengan istighfar. Mumpung lagi adem, yuk minta ampun sama Allah. Pintunya masih terbuka. Nabi ﷺ beristighfar 70x sehari (HR. Bukhari-Muslim)."
        ),
        RainMoment(
            "rain_adem",
            "😌 Udara adem, hati ikut tenang",
            "Cuaca gini enak banget ya — sejuk, damai. Tapi tau nggak, hati juga bisa ikut adem kalau diisi dzikir. Coba baca tasbih, tahmid, tahlil pelan-pelan. Nikmatin momen ini bareng Allah. QS. Ar-Ra'd 28."
        ),
        RainMoment(
            "rain_keluarga",
            "👨‍👩‍👧 Hujan gini, doain mereka ya",
            "Mumpung lagi hujan dan doa lebih nyampe — yuk doain orang tua, keluarga, sahabat yang lagi susah. 'Ya Allah, beri mereka kesabaran dan kebahagiaan.' Tiga detik, tapi efeknya luar biasa. QS. Al-Isra 24."
        ),
        RainMoment(
            "rain_nabi",
            "🕌 Nabi ﷺ juga pernah kehujanan",
            "Tau nggak, Nabi ﷺ pernah kehujanan di perjalanan dan tetap berdoa. Beliau nggak ngeluh — malah minta hujan yang bermanfaat. Kalau Nabi aja gitu, kita yang lagi santai di rumah apalagi yuk. HR. Bukhari."
        ),
        RainMoment(
            "rain_siram",
            "🌱 Hujan = siraman buat hati",
            "Tanah kering kalau disiram jadi subur. Hati yang kering juga sama — butuh 'siraman' dari Allah. Hujan ini reminder: jangan biarkan hatimu kering terlalu lama. Isi dengan dzikir, doa, dan syukur. HR. Tirmidzi."
        ),
        RainMoment(
            "rain_syukur",
            "💦 Syukurin air — gratis tapi tak ternilai",
            "Kita sering nggak sadar betapa berharganya air. Minum, wudhu, mandi — semua butuh air. Dan Allah turunkan dari langit... gratis. Mumpung hujan, yuk baca: 'Alhamdulillah 'ala kulli hal.' QS. Al-Waqi'ah 68-70."
        ),
        RainMoment(
            "rain_istighfar",
            "📿 Istighfar + hujan = combo pembersih",
            "Nabi ﷺ bilang istighfar bisa buka pintu rezeki dan hapus dosa. Sekarang ditambah hujan — yang juga rahmat dan pembersih. Dua-duanya gratis, dua-duanya powerfull. Yuk istighfar sekarang. QS. Nuh 10-12."
        ),
        RainMoment(
            "rain_keajaiban",
            "🤯 Air dari langit — pernah mikirin?",
            "Allah ambil air dari laut, uapkan, bentuk awan, terbangkan ratusan kilometer, lalu turunkan sebagai hujan. Semua ini terjadi setiap hari tapi kita jarang kagum. Hujan ini bukan kebetulan — itu desain-Nya. QS. Al-Hijr 22."
        ),
        RainMoment(
            "rain_senja",
            "🌅 Hujan sore, waktu yang pas buat merenung",
            "Hujan sore gini biasanya bikin pikiran melow. Tapi justru itu waktu yang pas buat ngobrol sama Allah. Curhatin aja — sedih, senang, harapan, ketakutan. Allah Maha Mendengar, bahkan bisikan hatimu. QS. Al-Baqarah 186."
        ),
        RainMoment(
            "rain_bersyukur",
            "🌈 Setelah hujan pasti ada pelangi",
            "Hidup juga gitu — setelah susah pasti ada kemudahan. QS. Al-Insyirah 5-6: 'Sesungguhnya sesudah kesulitan itu ada kemudahan.' Hujan ini reminder: Allah nggak pernah meninggalkanmu di tengah badai."
        ),
        RainMoment(
            "rain_sedekah",
            "🫶 Hujan gini, inget yang kurang beruntung",
            "Kita adem di rumah, tapi ada yang bocor atapnya. Ada yang kedinginan di jalan. Mumpung hujan bikin hati lembut, yuk doain mereka — atau kalau bisa, bantu. Sedekah di hari hujan? Pahalanya double. HR. Muslim."
        ),
    )

    /**
     * Every skip path returns success so WorkManager does not rerun the check early; only an
     * exception returns retry. The notification is shown before the counters are written, so if
     * show throws, nothing is recorded and the retry can notify again.
     */
    override fun doWork(): Result {
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)

        Log.d(TAG, "BlessedMomentWeatherWorker.doWork: start")

        // Returns before any network call or status write, so the status line keeps whatever the
        // last enabled run stored.
        if (!BlessedMomentScheduler.isGlobalEnabled(ctx)) {
            Log.d(TAG, "BlessedMomentWeatherWorker.doWork: global disabled, skip")
            return Result.success()
        }

        return try {
            // Coordinates are stored as raw double bits in a Long; the defaults apply only when no
            // key exists yet.
            val lat = java.lang.Double.longBitsToDouble(prefs.getLong("lat", java.lang.Double.doubleToLongBits(-6.2)))
            val lon = java.lang.Double.longBitsToDouble(prefs.getLong("lon", java.lang.Double.doubleToLongBits(106.816666)))
            val label = prefs.getString("label", "lokasi aktif") ?: "lokasi aktif"

            // Locale.ROOT forces a dot as the decimal separator; a locale that formats decimals
            // with a comma would otherwise produce an invalid query value.
            val latStr = String.format(java.util.Locale.ROOT, "%.6f", lat)
            val lonStr = String.format(java.util.Locale.ROOT, "%.6f", lon)
            val url = "https://api.open-meteo.com/v1/forecast?latitude=$latStr&longitude=$lonStr&current_weather=true"

            Log.d(TAG, "BlessedMomentWeatherWorker.doWork: fetching weather for $label ($lat,$lon)")

            val body = httpGet(url)
            // getJSONObject throws if "current_weather" is missing, which sends the run to the
            // catch block and a retry. Missing fields inside it fall back to -1 and NaN instead.
            val current = JSONObject(body).getJSONObject("current_weather")
            val weathercode = current.optInt("weathercode", -1)
            val temp = current.optDouble("temperature", Double.NaN)

            Log.d(TAG, "BlessedMomentWeatherWorker.doWork: weathercode=$weathercode temp=$temp")

            // A code of -1 from a missing field counts as no rain.
            if (!isRainCode(weathercode)) {
                prefs.edit().putString("moment_rain_status", "Cuaca dicek: belum hujan di $label").apply()
                Log.d(TAG, "BlessedMomentWeatherWorker.doWork: no rain (code=$weathercode)")
                return Result.success()
            }

            // ── Rain detected ──
            val now = System.currentTimeMillis()

            // Cooldown minimal 24 jam antar notifikasi hujan
            val lastNotified = prefs.getLong("moment_rain_last_notified_ms", 0L)
            // A last value of 0 means the app has never notified, so the difference is huge and
            // the check passes. Example: last sent at 08:00, now 20:00 gives 43,200,000 ms, below
            // 86,400,000, so the run skips without updating the status line.
            if (now - lastNotified < 24L * 60L * 60L * 1000L) {
                Log.d(TAG, "BlessedMomentWeatherWorker.doWork: rain detected but daily cooldown active (last=${now - lastNotified}ms ago)")
                return Result.success()
            }

            // Weekly count check
            val currentWeekStart = getWeekStartMs(now)
            val storedWeekStart = prefs.getLong("moment_rain_weekly_count_week", 0L)
            // The count is trusted only if it was written during the same Monday-started week; any
            // other stored week start, including the 0 default, reads as 0. The reset reaches
            // storage only when a notification is sent.
            val weeklyCount = if (storedWeekStart == currentWeekStart) {
                prefs.getInt("moment_rain_weekly_count", 0)
            } else 0

            // Example: two sends on Monday and one on Wednesday leave the count at 3, so rain on
            // Friday is skipped until the next Monday, when the week start changes.
            if (weeklyCount >= 3) {
                Log.d(TAG, "BlessedMomentWeatherWorker.doWork: rain detected but weekly limit reached ($weeklyCount/3)")
                prefs.edit().putString("moment_rain_status", "Hujan terdeteksi tapi limit mingguan tercapai (3x/minggu)").apply()
                return Result.success()
            }

            Log.d(TAG, "BlessedMomentWeatherWorker.doWork: RAIN detected! Sending notification for $label")

            val moment = pickRainMoment(ctx, label)
            BlessedMomentReceiver.show(
                ctx, moment.title, moment.body, "rain_moment_${moment.id}"
            )

            // All counters and the status line are written in one editor. apply writes
            // asynchronously, but the in-memory values are visible to the next run at once.
            prefs.edit()
                .putLong("moment_rain_last_notified_ms", now)
                .putInt("moment_rain_weekly_count", weeklyCount + 1)
                .putLong("moment_rain_weekly_count_week", currentWeekStart)
                .putString("moment_rain_status", "Hujan terdeteksi di $label • notifikasi doa dikirim (${weeklyCount + 1}/3 minggu ini)")
                .apply()

            Log.d(TAG, "BlessedMomentWeatherWorker.doWork: rain notification sent + logged")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "BlessedMomentWeatherWorker.doWork: error — ${e.message}", e)
            prefs.edit()
                .putString("moment_rain_status", "Cek hujan tertunda: ${e.message ?: "coba lagi nanti"}")
                .apply()
            // Any failure, including a timeout, a non-2xx response or bad JSON, is stored as a
            // status line and retried with WorkManager's backoff.
            Result.retry()
        }
    }

    /**
     * In the WMO weather codes that Open-Meteo returns, 51–67 cover drizzle, rain and freezing
     * rain, 80–82 rain showers and 95–99 thunderstorms. Snow codes such as 71–77 and 85–86 count
     * as no rain.
     */
    private fun isRainCode(code: Int): Boolean {
        return when (code) {
            in 51..67, in 80..82, in 95..99 -> true
            else -> false
        }
    }

    private fun httpGet(urlText: String): String {
        val url = URL(urlText)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Connecting and reading may each take up to 12 seconds, so a stalled request ends in
            // SocketTimeoutException instead of blocking the worker thread.
            connectTimeout = 12000
            readTimeout = 12000
            setRequestProperty("User-Agent", "QuasaTro-Android/1.0")
        }
        try {
            val code = conn.responseCode
            Log.d(TAG, "BlessedMomentWeatherWorker.httpGet: $urlText → HTTP $code")
            // Any status outside 2xx becomes an exception, so doWork's catch block records it and
            // requests a retry.
            if (code !in 200..299) {
                throw RuntimeException("HTTP $code from Open-Meteo")
            }
            // readLine drops line breaks, which is harmless for JSON because newlines only
            // separate tokens.
            return BufferedReader(InputStreamReader(conn.inputStream)).use { r ->
                val sb = StringBuilder()
                var line = r.readLine()
                while (line != null) { sb.append(line); line = r.readLine() }
                sb.toString()
            }
        } finally {
            // Runs on both the success and the throwing paths, releasing the connection after the
            // stream is closed by use.
            conn.disconnect()
        }
    }

    /** Returns epoch millis of this week's Monday 00:00. */
    private fun getWeekStartMs(timestampMs: Long): Long {
        // Uses the device's default time zone, so the week boundary follows local midnight.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = timestampMs
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        // Move to Monday
        val dow = cal.get(java.util.Calendar.DAY_OF_WEEK)
        // Calendar numbers days from Sunday=1 to Saturday=7. Example: Thursday is 5, so (5+5)%7 =
        // 3 and the date moves back three days. Sunday is 1, so (1+5)%7 = 6 and it moves back to
        // the previous Monday.
        val daysFromMonday = (dow + 5) % 7 // Mon=0, Tue=1, ..., Sun=6
        cal.add(java.util.Calendar.DAY_OF_MONTH, -daysFromMonday)
        return cal.timeInMillis
    }

    private fun pickRainMoment(context: Context, location: String): RainMoment {
        val prefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)
        val idx = prefs.getInt("rain_moment_index", 0)
        // Round-robin on a counter that only increases. Example: index 16 with 15 entries gives 16
        // % 15 = 1, the second message, and stores 17.
        val picked = rainPool[idx % rainPool.size]
        prefs.edit().putInt("rain_moment_index", idx + 1).apply()
        Log.d(TAG, "pickRainMoment: index=$idx id=${picked.id}")
        return picked
    }

    companion object {
        private const val TAG = "QuasaTro"
        private const val WORK_NAME = "quasatro_blessed_moment_weather"

        @JvmStatic
        fun enqueue(context: Context) {
            Log.d(TAG, "BlessedMomentWeatherWorker.enqueue: scheduling periodic work (60min)")
            // Repeats about every 60 minutes, with exact timing left to WorkManager's scheduling
            // and constraints.
            val req = PeriodicWorkRequest.Builder(
                BlessedMomentWeatherWorker::class.java, 60, TimeUnit.MINUTES
            )
                .addTag(WORK_NAME)
                .build()
            // UPDATE keeps a job that is already enqueued and only swaps in this request's
            // settings, so calling enqueue on every app start does not create duplicates or
            // restart the period.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req
            )
        }

        @JvmStatic
        fun cancel(context: Context) {
            Log.d(TAG, "BlessedMomentWeatherWorker.cancel")
            // Cancels by the same unique name that enqueue used, so it stops the job no matter
            // which request last updated it.
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
        }
    }
}
