/*
 * Receives a broadcast for a scheduled moment, fills in missing extras with defaults, checks the
 * scheduler's global switch, posts a notification and then asks BlessedMomentScheduler to schedule
 * again. show is the shared path: it makes sure the notification channel exists, builds a deep
 * link into the main activity's inbox tab, saves a matching JSON record through
 * NotificationInboxStore, posts the notification and starts a background HTTP POST that describes
 * the moment. Each firing gets a new inbox id made from stableId plus the current time. The
 * notification id and PendingIntent request code come from stableId alone, so firing the same
 * moment again replaces the notification already on screen.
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
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONObject

class BlessedMomentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or blank extra falls back to a default, so an intent with no extras still
        // shows a notification, logged with id "unknown".
        val id = intent.getStringExtra(EXTRA_ID)?.takeIf { it.isNotBlank() } ?: "unknown"
        val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "Momen QuasaTro"
        val body = intent.getStringExtra(EXTRA_BODY)?.takeIf { it.isNotBlank() } ?: "Ada momen baik untuk memperbanyak doa dan amal."
        Log.d(TAG, "BlessedMomentReceiver.onReceive: id=$id title=${title.take(40)}")
        // When the global switch is off, this returns before both show and scheduleAll, so this
        // receiver schedules nothing further.
        if (!BlessedMomentScheduler.isGlobalEnabled(context)) {
            Log.d(TAG, "BlessedMomentReceiver.onReceive: global disabled, skipping")
            return
        }
        show(context, title, body, id)
        // Rescheduling runs only after show returns, so it happens only on the enabled path.
        BlessedMomentScheduler.scheduleAll(context)
    }

    companion object {
        private const val TAG = "QuasaTro"
        private const val CHANNEL_ID = "quasatro_blessed_moments"
        const val EXTRA_ID = "moment_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_SOURCE = "source"

        /**
         * Callable from Java as a static method. stableId defaults to title, so callers that give
         * no id are keyed by their title text.
         */
        @JvmStatic
        fun show(context: Context, title: String, body: String, stableId: String = title) {
            Log.d(TAG, "BlessedMomentReceiver.show: id=$stableId title=${title.take(40)}")
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (nm == null) { Log.e(TAG, "BlessedMomentReceiver.show: NotificationManager is null!"); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Running this on every show is allowed. Creating a channel whose id already
                // exists does not reset settings the user has changed.
                val ch = NotificationChannel(CHANNEL_ID, "Momen Mustajab & Amalan", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "Pengingat momen doa, Jumat, puasa sunnah, dan amal harian dengan rujukan ringkas"
                ch.enableLights(true)
                ch.lightColor = Color.rgb(212, 175, 55)
                nm.createNotificationChannel(ch)
            }
            // For stableId "jumat" at millisecond 1000 this gives "moment_jumat_1000". The same
            // value is used as the intent extra, the deep link path and the inbox record id, so a
            // tap opens the entry that was just saved.
            val inboxId = "moment_${stableId}_${System.currentTimeMillis()}"

            val mainActivityClass = MainActivityJavaWrapper.getMainActivityClass()
            val intent = Intent(context, mainActivityClass).apply {
                // NEW_TASK is needed because a receiver context is not an activity. CLEAR_TOP
                // reuses an activity that is already running instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("ba_open_tab", "inbox")
                putExtra("ba_inbox_id", inboxId)
                data = Uri.parse("quasatro://inbox/moment/$inboxId")
            }
            // With FLAG_UPDATE_CURRENT and a request code taken only from stableId, a later firing
            // of the same moment overwrites the extras. A tap on the notification therefore
            // carries the newest inboxId.
            val pending = PendingIntent.getActivity(
                context,
                kotlin.math.abs(("moment_$stableId").hashCode()),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // If saving to the inbox fails, the error is only logged and the notification is still
            // posted.
            try {
                NotificationInboxStore.save(
                    context,
                    JSONObject()
                        .put("id", inboxId)
                        .put("type", "moment")
                        .put("category", "Amalan & Momen")
                        .put("title", title)
                        .put("summary", body)
                        .put("body", body)
                        .put("deepLink", "quasatro://inbox/moment/$inboxId")
                        .put("source", "QuasaTro • Sohib pengingat")
                        .put("reference", "")
                        .put("postedBy", "Sohib pengingat QuasaTro")
                        .put("deletable", false)
                        .put("sourceType", "local")
                )
                Log.d(TAG, "BlessedMomentReceiver.show: saved to inbox id=$inboxId")
            } catch (e: Exception) {
                Log.e(TAG, "BlessedMomentReceiver.show: failed to save to inbox", e)
            }
            // The builder without a channel id is used only below API 26, where channels do not
            // exist.
            val notif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
            notif.setSmallIcon(R.drawable.ic_stat_quasatro)
                .setColor(Color.rgb(212, 175, 55))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_DEFAULT)
            // Posting with the same id as an earlier firing of this stableId replaces that
            // notification rather than adding a second one.
            nm.notify(kotlin.math.abs(("moment_$stableId").hashCode()), notif.build())
            Log.d(TAG, "BlessedMomentReceiver.show: notification posted, id=${kotlin.math.abs(("moment_$stableId").hashCode())}")
            logMomentToCommandCenter(context, stableId, title, body)
        }

        // Posts the fired moment to the remote log endpoint on a background thread.
        private fun logMomentToCommandCenter(context: Context, stableId: String, title: String, body: String) {
            // Network I/O runs on its own thread and does not block onReceive. Any failure is only
            // logged and does not affect the notification.
            Thread {
                var conn: java.net.HttpURLConnection? = null
                try {
                    val endpoint = "https://logs.example/api/quasatro/amalan/log"
                    val url = java.net.URL(endpoint)
                    conn = url.openConnection() as java.net.HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("User-Agent", "QuasaTro-Android/1.0")
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.doOutput = true
                    // The timestamp is formatted in UTC, and the 'Z' is literal text, for example
                    // 2000-01-01T00:00:00.000Z.
                    val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply {
                        timeZone = java.util.TimeZone.getTimeZone("UTC")
                    }.format(java.util.Date())
                    // Only the first 500 characters of the body are sent, while the full title
                    // goes unchanged.
                    val payload = JSONObject()
                        .put("momentType", stableId)
                        .put("title", title)
                        .put("body", body.take(500))
                        .put("category", "Amalan & Momen")
                        .put("userId", "app_device")
                        .put("firedAt", iso)
                    java.io.OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                        it.write(payload.toString())
                    }
                    // Reading responseCode sends the request and waits for the reply. The code is
                    // only logged.
                    val code = conn.responseCode
                    Log.d(TAG, "BlessedMomentReceiver.logToCC: HTTP $code for id=$stableId")
                } catch (e: Exception) {
                    Log.e(TAG, "BlessedMomentReceiver.logToCC: failed — ${e.message}")
                } finally {
                    // Disconnecting in finally frees the connection on success and on failure
                    // alike.
                    conn?.disconnect()
                }
            }.start()
        }
    }
}
