/*
 * Registers the Glance widget with Android and ties its lifecycle to background refresh work. Each
 * update or first placement queues both a one-shot and a periodic job through WidgetUpdateWorker.
 * Removing the last instance cancels that work.
 */
package id.quasatro.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Entry point yang di-register Android sebagai App Widget.
 * Setiap [AppWidgetProvider] di sistem Android = 1 kelas receiver.
 */
class QuasaTroWidget : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: QuasaTroGlanceWidget = QuasaTroGlanceWidget()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The Glance receiver's own update handling runs first; the refresh jobs are queued after
        // it.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetUpdateWorker.scheduleOneShot(context)
        WidgetUpdateWorker.schedulePeriodic(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetUpdateWorker.schedulePeriodic(context)
        WidgetUpdateWorker.scheduleOneShot(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetUpdateWorker.cancelAll(context)
    }
}
