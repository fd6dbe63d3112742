/*
 * Posts a high-priority prayer-time notification when an alarm broadcast arrives, taking its title
 * and body from the intent extras or from Indonesian fallbacks. The "adzanSound" extra together
 * with the prayer name chooses one of three channels and, for the two adzan channels, a raw sound
 * resource. On Android O and later that sound is attached to the channel, and on older versions it
 * is set on the notification itself. After posting, rescheduling is handed to PrayerAlarmScheduler
 * on a separate thread.
 */
package id.quasatro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import kotlin.math.abs

class PrayerReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Each extra falls back when it is missing or blank. For example, with no "prayer" extra the
    // name becomes "Shalat", and that name then feeds the default title and body.
    val prayer   = intent.getStringExtra("prayer").orEmpty().ifBlank { "Shalat" }
    val time     = intent.getStringExtra("time").orEmpty().ifBlank { "sekarang" }
    val title    = intent.getStringExtra("title").orEmpty().ifBlank { "${prayer} udah masuk, sohib" }
    val body     = intent.getStringExtra("body").orEmpty().ifBlank { "Yuk shalat $prayer. Dunia bisa nunggu, tapi waktu nggak." }
    val adzanSound = intent.getStringExtra("adzanSound").orEmpty()

    // Both conditions must hold: a "subuh" sound choice combined with Dzuhur falls through to the
    // default channel with no custom sound. The name comparison ignores case.
    val useSubuhAdzan = adzanSound == "subuh" && prayer.equals("Subuh", true)
    // "umum" applies only to the four prayers in isGeneralAdzanPrayer, so "umum" with Subuh also
    // lands on the default channel.
    val useUmumAdzan  = adzanSound == "umum" && isGeneralAdzanPrayer(prayer)

    // Pilih channel ID berdasarkan tipe suara
    val channelId = when {
      useSubuhAdzan -> SUBUH_ADZAN_CHANNEL_ID
      useUmumAdzan  -> UMUM_ADZAN_CHANNEL_ID
      else          -> CHANNEL_ID
    }

    // Resolve URI suara adzan (hanya jika non-default)
    val adzanUri: Uri? = when {
      // Refers to a raw resource in this app's own package, so the channel or the builder can play
      // it as the notification sound.
      useSubuhAdzan -> Uri.parse("android.resource://${context.packageName}/${R.raw.adzan_subuh}")
      useUmumAdzan  -> Uri.parse("android.resource://${context.packageName}/${R.raw.adzan_umum}")
      else          -> null
    }

    // Without a NotificationManager nothing is posted, and the rescheduling at the end of this
    // method is skipped as well.
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      ?: return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Satu channel sesuai tipe suara; suara adzan hanya dipasang pada channel adzan
      val useAdzan = adzanUri != null
      val channelName = when {
        useSubuhAdzan -> "Azan Subuh"
        useUmumAdzan  -> "Azan Shalat"
        else          -> "Pengingat Shalat"
      }
      // This runs on every alarm. Creating a channel whose ID already exists only updates its name
      // and description, so sound and importance are fixed by the first creation for each ID.
      val ch = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
        description = if (useAdzan) "Azan untuk pengingat waktu shalat QuasaTro"
                      else "Pengingat waktu shalat QuasaTro"
        enableLights(true)
        lightColor = Color.rgb(212, 175, 55)
        if (useAdzan) {
          // The alarm usage plays the adzan through the alarm stream rather than the notification
          // stream.
          setSound(adzanUri, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        }
      }
      manager.createNotificationChannel(ch)
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, channelId)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context)
    }

    // Tap notif → buka app
    val launchIntent = Intent(context, MainActivityJavaWrapper.getMainActivityClass()).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code is the same hash used as the notification ID. Different title/prayer/time
    // combinations get separate PendingIntents, while a repeat reuses the old one and
    // FLAG_UPDATE_CURRENT refreshes it.
    val contentIntent = PendingIntent.getActivity(
      context,
      abs((title + prayer + time).hashCode()),
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val notification = builder
      .setSmallIcon(R.drawable.ic_stat_quasatro)
      .setColor(Color.rgb(212, 175, 55))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .setShowWhen(true)
      .setCategory(Notification.CATEGORY_ALARM)
      .setPriority(Notification.PRIORITY_HIGH)
      .apply {
        // Di Android < O, sound per-notification bisa diset langsung
        if (adzanUri != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          // On O and later this per-notification sound would be ignored in favour of the channel's
          // sound.
          setSound(adzanUri)
        }
      }
      .build()

    // The same text produces the same ID, so a repeated alarm replaces the earlier notification
    // instead of stacking a second one.
    manager.notify(abs((title + prayer + time).hashCode()), notification)
    // This runs after posting, with the received intent, on every alarm that fires. It fetches
    // tomorrow's times over the network, which Android refuses on the main thread, so it runs on a
    // thread of its own while goAsync keeps the broadcast alive.
    val pending = goAsync()
    Thread { try { PrayerAlarmScheduler.rescheduleTomorrow(context, intent) } finally { pending?.finish() } }.start()
  }

  /**
   * Does a case-insensitive match on four prayer names. Any other name or spelling returns false
   * and gets the default channel.
   */
  private fun isGeneralAdzanPrayer(prayer: String): Boolean {
    return prayer.equals("Dzuhur", true) || prayer.equals("Ashar", true) ||
           prayer.equals("Maghrib", true) || prayer.equals("Isya", true)
  }

  companion object {
    private const val CHANNEL_ID = "quasatro_prayer_reminders"
    private const val SUBUH_ADZAN_CHANNEL_ID = "quasatro_subuh_adzan_v1"
    private const val UMUM_ADZAN_CHANNEL_ID = "quasatro_umum_adzan_v1"
  }
}
