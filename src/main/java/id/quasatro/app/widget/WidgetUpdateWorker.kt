package id.quasatro.app.widget

import android.content.Context
import android.os.Build
import androidx.glance.appwidget.updateAll
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that refreshes all Bekal Akhirat widgets.
 *
 * Schedule:
 *   - Periodic:  every 15 minutes (minimum interval allowed by WorkManager)
 *   - One-shot:  on demand
 *
 * The worker reloads the widget state through WidgetDataRepository, stores it for the
 * widget and then calls GlanceAppWidget.updateAll() so the home-screen widgets update.
 */
class WidgetUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            withContext(Dispatchers.IO) {
                // Load fresh state.
                val freshState = WidgetDataRepository.load(applicationContext)
                // The state must be stored before updateAll() below, or the widgets would
                // re-render from the previous snapshot.
                QuasaTroGlanceWidget.updateWidgetState(applicationContext, freshState)
            }
            // Trigger Glance re-render
            QuasaTroGlanceWidget().updateAll(applicationContext)
            Result.success()
        } catch (_: Exception) {
            // Any exception, including one from updateAll(), asks for a retry after the
            // request's backoff.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_PERIODIC = "QuasaTroWidgetPeriodic"
        private const val WORK_ONE_SHOT = "QuasaTroWidgetOneShot"

        /**
         * Schedule a periodic refresh every 15 minutes (WorkManager minimum).
         * Safe to call multiple times — KEEP policy prevents duplicates.
         */
        fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresBatteryNotLow(false)
                .build()

            // With a 15-minute interval and 5-minute flex, each run falls within the last 5
            // minutes of its 15-minute period.
            val periodic = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                15, TimeUnit.MINUTES,
                5, TimeUnit.MINUTES // flex window
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    5, TimeUnit.MINUTES
                )
                .build()

            // KEEP leaves an already enqueued periodic request untouched, so changes to the
            // interval or constraints here only apply once that work is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                periodic
            )
        }

        /**
         * Enqueue a one-shot refresh.
         * REPLACE policy cancels any pending one-shot request and enqueues this one instead.
         */
        fun scheduleOneShot(context: Context) {
            // When the expedited quota is used up, this request runs as ordinary non-expedited
            // work rather than being dropped. Before Android 12 expedited work runs as a
            // foreground service, which needs getForegroundInfo(); this worker has none, so there
            // the request is ordinary work.
            val oneTime = OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
                .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_ONE_SHOT,
                ExistingWorkPolicy.REPLACE,
                oneTime
            )
        }

        /** Cancel all scheduled works. */
        fun cancelAll(context: Context) {
            // Only these two unique names are cancelled; other work enqueued for this worker keeps
            // running.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_PERIODIC)
            WorkManager.getInstance(context).cancelUniqueWork(WORK_ONE_SHOT)
        }
    }
}
