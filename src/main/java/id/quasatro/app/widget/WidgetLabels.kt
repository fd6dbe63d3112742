/*
 * Holds three reusable composable lambdas for the widget's fixed texts: a bold 12sp "Baca
 * Sekarang" label in BG, and two 10sp labels, "❮ Jadwal" and "Inbox ❯", in GOLD.
 */
package id.quasatro.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** Label teks statis yang dipakai ulang oleh widget. */
object WidgetLabels {
    /**
     * Kept as values so that callers can pass them wherever a content lambda is expected.
     */
    internal val readNowLabel: @Composable () -> Unit = {
        Text("Baca Sekarang  ❯", style = TextStyle(ColorProvider(BG), 12.sp, FontWeight.Bold))
    }

    internal val scheduleLink: @Composable () -> Unit = {
        Text("❮ Jadwal", style = TextStyle(ColorProvider(GOLD), 10.sp))
    }

    internal val inboxLink: @Composable () -> Unit = {
        Text("Inbox ❯", style = TextStyle(ColorProvider(GOLD), 10.sp))
    }
}
