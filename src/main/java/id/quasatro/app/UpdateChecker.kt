/*
 * Asks a remote endpoint for the latest app version, either throttled at launch or on demand.
 * checkOnLaunch reads the last-check time from the "quasatro_native" preferences and, at most once
 * per 24 hours, starts a thread running checkAndNotify. That method records the check time and
 * calls fetchLatestVersion. Only when the version code is above both the installed build and the
 * last one announced does it post a notification and store an inbox entry through
 * NotificationInboxStore. checkNow skips the throttle and the notification, and hands the fetch
 * result to a callback on the main thread.
 */
package id.quasatro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * UpdateChecker — cek versi terbaru dari server.
 *
 * Endpoint: GET https://app-updates.example/api/quasatro/version/latest
 * Response field: versionCode, versionName, downloadUrl, releaseNotes, forceUpdate
 *
 * Cara pakai dari mana saja:
 *   UpdateChecker.checkOnLaunch(context)                           → background check, throttled
 *   UpdateChecker.checkNow(context, callback)                      → manual, callback di main thread
 */
object UpdateChecker {

  private const val TAG = "QuasaTro"
  private const val NOTIF_ID = 47617
  private const val CHANNEL_ID = "quasatro_updates"
  /**
   * These preference keys hold the time of the last check in milliseconds and the highest
   * versionCode already announced. Together they stop repeated checks and repeated notifications.
   */
  private const val PREF_LAST_CHECK = "update_last_check_ms"
  private const val PREF_LAST_NOTIFIED = "update_last_notified_code"
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L  // 1 hari

  /**
   * Mirrors the fields of the server JSON. Only versionCode is compared against the installed
   * build.
   */
  data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean
  )

  /**
   * On success info is non-null and error is null. On failure info is null and error holds the
   * reason, which can itself be null when the caught exception had no message.
   */
  interface UpdateCallback {
    fun onResult(info: VersionInfo?, error: String?)
  }

  // ── Public API ─────────────────────────────────────────────────────────

  /** Background check saat app launch — throttle 1×/hari, tampil notifikasi saat ada update. */
  @JvmStatic
  fun checkOnLaunch(context: Context) {
    val prefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)
    val lastCheck = prefs.getLong(PREF_LAST_CHECK, 0L)
    val now = System.currentTimeMillis()
    // Example: a last check at 10:00 yesterday and now 09:00 gives 23 h < 24 h, so the method
    // returns without starting a thread. With nothing stored, lastCheck is 0, so the first launch
    // always checks.
    if (now - lastCheck < CHECK_INTERVAL_MS) return

    Thread { checkAndNotify(context) }.start()
  }

  /** Manual check — callback selalu di main thread. */
  @JvmStatic
  fun checkNow(context: Context, callback: UpdateCallback) {
    Thread {
      val (info, error) = fetchLatestVersion(context)
      // Posting through a Handler on the main looper lets the callback touch UI.
      android.os.Handler(context.mainLooper).post { callback.onResult(info, error) }
    }.start()
  }

  /** Versi saat ini. */
  @JvmStatic
  fun getCurrentVersionName(@Suppress("UNUSED_PARAMETER") context: Context): String =
    BuildConfig.VERSION_NAME

  /**
   * Both version getters ignore the context and return constants fixed at build time.
   */
  @JvmStatic
  fun getCurrentVersionCode(@Suppress("UNUSED_PARAMETER") context: Context): Int =
    BuildConfig.VERSION_CODE

  // ── Internal ───────────────────────────────────────────────────────────

  private fun checkAndNotify(context: Context) {
    val prefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE)
    // The time is written before fetching, so a failed or offline check still blocks another
    // launch check for 24 hours.
    prefs.edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply()

    val (info, _) = fetchLatestVersion(context)
    if (info == null) return

    val currentCode = getCurrentVersionCode(context)
    // A server code equal to or below the installed one means there is nothing to announce.
    if (info.versionCode <= currentCode) {
      Log.d(TAG, "UpdateChecker: up to date (current=$currentCode, latest=${info.versionCode})")
      return
    }

    val alreadyNotified = prefs.getInt(PREF_LAST_NOTIFIED, 0)
    // Example: if 42 was announced earlier and the server still reports 42, this returns. If the
    // server reports 43, the code notifies and stores 43.
    if (alreadyNotified >= info.versionCode) return  // sudah notif untuk versi ini

    Log.d(TAG, "UpdateChecker: update available ${info.versionName} (code=${info.versionCode})")
    // Stored before posting, so this version is not announced again on later checks.
    prefs.edit().putInt(PREF_LAST_NOTIFIED, info.versionCode).apply()
    showUpdateNotification(context, info)
    saveToInbox(context, info)
  }

  /**
   * Blocks on network I/O in the calling thread, which is why both callers in this object run it
   * on their own threads.
   */
  fun fetchLatestVersion(@Suppress("UNUSED_PARAMETER") context: Context): Pair<VersionInfo?, String?> {
    var conn: HttpURLConnection? = null
    return try {
      val endpoint = "https://app-updates.example/api/quasatro/version/latest"
      conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 8_000
        readTimeout = 8_000
      }
      val code = conn.responseCode
      // A non-200 status returns early with the status code as the error text, without reading the
      // body.
      if (code != HttpURLConnection.HTTP_OK) return null to "HTTP $code"

      val body = conn.inputStream.bufferedReader().readText()
      val json = JSONObject(body)
      // The server must send "success": true. Otherwise its "error" string, or "Unknown error",
      // becomes the error.
      if (!json.optBoolean("success", false)) return null to json.optString("error", "Unknown error")

      // versionCode, versionName and downloadUrl are required, and a missing one throws a
      // JSONException that the catch below turns into an error pair. releaseNotes and forceUpdate
      // fall back to defaults.
      val info = VersionInfo(
        versionCode = json.getInt("versionCode"),
        versionName = json.getString("versionName"),
        downloadUrl = json.getString("downloadUrl"),
        releaseNotes = json.optString("releaseNotes", ""),
        forceUpdate = json.optBoolean("forceUpdate", false)
      )
      info to null
    } catch (e: Exception) {
      Log.e(TAG, "UpdateChecker.fetchLatestVersion: ${e.message}")
      null to e.message
    } finally {
      // Runs on every path, including the early returns above.
      conn?.disconnect()
    }
  }

  private fun showUpdateNotification(context: Context, info: VersionInfo) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
      as? NotificationManager ?: return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Pembaruan Aplikasi",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Notifikasi tersedianya versi terbaru QuasaTro"
        enableLights(true)
        lightColor = Color.rgb(0xD4, 0xAF, 0x37)
      }
      manager.createNotificationChannel(channel)
    }

    // Buka tab "about" lewat extra ba_open_tab
    val deepLinkIntent = Intent(Intent.ACTION_MAIN).apply {
      setClassName(context.packageName, "id.quasatro.app.MainActivityJava")
      addCategory(Intent.CATEGORY_LAUNCHER)
      putExtra("ba_open_tab", "about")
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // NOTIF_ID is both the request code and the notification ID. A later update therefore replaces
    // the earlier notification and refreshes its PendingIntent.
    val pi = PendingIntent.getActivity(
      context, NOTIF_ID, deepLinkIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val title = "Update tersedia — v${info.versionName}"
    val body = if (info.releaseNotes.isNotBlank()) {
      // Turns literal backslash-n sequences from the server into real line breaks, then cuts the
      // text to 200 characters.
      info.releaseNotes.replace("\\n", "\n").take(200)
    } else {
      "Versi terbaru QuasaTro sudah bisa di-download."
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(context)
    }

    val notification = builder
      .setSmallIcon(R.drawable.ic_stat_quasatro)
      .setColor(Color.rgb(0xD4, 0xAF, 0x37))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setContentIntent(pi)
      .setAutoCancel(true)
      .setShowWhen(true)
      .setCategory(Notification.CATEGORY_RECOMMENDATION)
      .setPriority(Notification.PRIORITY_HIGH)
      .build()

    manager.notify(NOTIF_ID, notification)
    Log.d(TAG, "UpdateChecker: notification posted for v${info.versionName}")
  }

  private fun saveToInbox(context: Context, info: VersionInfo) {
    try {
      // Adding the current milliseconds gives each save its own id, even for the same version.
      val inboxId = "update_${info.versionCode}_${System.currentTimeMillis()}"
      val body = info.releaseNotes.replace("\\n", "\n")
      val payload = JSONObject()
        .put("id", inboxId)
        .put("type", "update")
        .put("category", "Pembaruan")
        .put("title", "Update tersedia — v${info.versionName}")
        .put("summary", if (body.isNotBlank()) body.take(300) else "Versi terbaru sudah tersedia.")
        .put("body", if (body.isNotBlank()) body else "Versi terbaru tersedia. Tap untuk download.")
        .put("deepLink", info.downloadUrl)
        .put("source", "QuasaTro • Pembaruan")
        .put("postedBy", "QuasaTro")
        .put("deletable", true)
        .put("sourceType", "system")
      NotificationInboxStore.save(context, payload)
      Log.d(TAG, "UpdateChecker: saved to inbox id=$inboxId")
    } catch (e: Exception) {
      Log.e(TAG, "UpdateChecker.saveToInbox: ${e.message}")
    }
  }
}
