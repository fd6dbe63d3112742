/*
 * Action callback for the widget's slide control that passes the context and the tapped widget's
 * id on to QuasaTroGlanceWidget.toggleSlide.
 */
package id.quasatro.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Berpindah slide widget saat aksi dipicu. */
class ToggleSlideAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        QuasaTroGlanceWidget.toggleSlide(context, glanceId)
    }
}
