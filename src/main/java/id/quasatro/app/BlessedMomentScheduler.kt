package id.quasatro.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar
import kotlin.math.abs

/**
 * Arms the recurring blessed moments (momen doa, Jumat, puasa sunnah, amal harian) as one-shot
 * alarms to BlessedMomentReceiver, which calls scheduleAll again after each delivery.
 */
object BlessedMomentScheduler {
    private const val KEY_ENABLED = "blessed_moments_enabled"

    /** days holds Calendar.DAY_OF_WEEK values; an empty set means every day. */
    private class Moment(val id: String, val title: String, val body: String, val days: Set<Int>, val hour: Int, val minute: Int)

    private val MOMENTS = listOf(
        Moment("jumat_kahfi", "🕌 Jumat berkah, sohib",
            "Hari Jumat: baca Al-Kahfi dan perbanyak shalawat. HR. Al-Hakim.",
            setOf(Calendar.FRIDAY), 7, 0),
        Moment("jumat_ashar", "🤲 Momen doa mustajab",
            "Ada satu waktu di hari Jumat yang doanya dikabulkan, dicari di akhir waktu setelah Ashar. HR. Abu Dawud.",
            setOf(Calendar.FRIDAY), 17, 0),
        Moment("puasa_senin_kamis", "🌙 Besok puasa sunnah?",
            "Senin dan Kamis amal diangkat; Nabi ﷺ suka saat itu beliau berpuasa. Yuk niatkan sahur. HR. Tirmidzi.",
            setOf(Calendar.SUNDAY, Calendar.WEDNESDAY), 20, 0),
        Moment("amal_harian", "☀️ Amal harian",
            "Dzikir pagi dan sedekah subuh: kecil, tapi rutin itu yang paling dicintai Allah. HR. Bukhari-Muslim.",
            emptySet(), 6, 0),
    )

    /** The switch is on unless it was turned off. */
    @JvmStatic
    fun isGlobalEnabled(context: Context): Boolean =
        context.getSharedPreferences(PrayerAlarmScheduler.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    @JvmStatic
    fun scheduleAll(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        if (!isGlobalEnabled(context)) {
            for (m in MOMENTS) alarmManager.cancel(pendingIntent(context, m))
            BlessedMomentWeatherWorker.cancel(context)
            return
        }
        // As PrayerAlarmScheduler does: no alarm without exact-alarm permission.
        if (PrayerAlarmScheduler.canScheduleExactAlarms(context, alarmManager)) {
            for (m in MOMENTS) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextOccurrence(m).timeInMillis, pendingIntent(context, m))
        }
        BlessedMomentWeatherWorker.enqueue(context)
    }

    private fun nextOccurrence(m: Moment): Calendar {
        val now = Calendar.getInstance()
        val target = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, m.hour)
            set(Calendar.MINUTE, m.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        while (!target.after(now) || (m.days.isNotEmpty() && target.get(Calendar.DAY_OF_WEEK) !in m.days)) {
            target.add(Calendar.DAY_OF_MONTH, 1)
        }
        return target
    }

    private fun pendingIntent(context: Context, m: Moment): PendingIntent {
        val intent = Intent(context, BlessedMomentReceiver::class.java).apply {
            putExtra(BlessedMomentReceiver.EXTRA_ID, m.id)
            putExtra(BlessedMomentReceiver.EXTRA_TITLE, m.title)
            putExtra(BlessedMomentReceiver.EXTRA_BODY, m.body)
            putExtra(BlessedMomentReceiver.EXTRA_SOURCE, "scheduler")
        }
        return PendingIntent.getBroadcast(context, abs("blessed_moment_${m.id}".hashCode()), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
