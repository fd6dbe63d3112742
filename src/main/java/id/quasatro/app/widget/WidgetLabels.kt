package id.quasatro.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** Label teks statis yang dipakai ulang oleh widget. */
object ComposableSingletonsQuasaTroGlanceWidgetKt {
    /**
     * Kept as single lambdas so each label is built once and reused.
     */
    internal val readNowLabel: @Composable () -> Unit = {
        val color = ColorProvider(BG)
        val style = TextStyle(color, 12.sp, FontWeight.Bold)
        Text("Baca Sekarang  ❯", style = style)
    }

    internal val scheduleLink: @Composable () -> Unit = {
        val color = ColorProvider(GOLD)
        val style = TextStyle(color, 10.sp)
        Text("❮ Jadwal", style = style)
    }

    /**
     * The arrows point the way each link navigates.
     */
    internal val inboxLink: @Composable () -> Unit = {
        val color = ColorProvider(GOLD)
        val style = TextStyle(color, 10.sp)
        Text("Inbox ❯", style = style)
    }
}
