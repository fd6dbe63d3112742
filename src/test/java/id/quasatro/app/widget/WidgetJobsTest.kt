/*
 * Puts QuasaTroWidget instances on the home screen through the receiver's broadcasts, then reads
 * back the TextViews that Glance draws into the shadow AppWidgetManager's views. Each test
 * exercises one job: drawing stored prayer times, flipping one widget between its schedule face
 * and its inbox face, scheduling and cancelling the refresh work, and opening MainActivityJava on
 * a tab. Glance needs the paused main looper turned, so every wait goes through idleUntil.
 * Refreshes that the receiver enqueues never finish. runWorker instead runs WidgetUpdateWorker's
 * doWork directly, after the store has been changed.
 */
package id.quasatro.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode
import id.quasatro.app.MainActivityJava
import id.quasatro.app.NotificationInboxStore
import id.quasatro.app.R
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The widget's four jobs, each started as Android starts it, checked on what Glance drew. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val awm = AppWidgetManager.getInstance(ctx)
    /**
     * Every broadcast and provider entry here names this component, so only the widget's receiver
     * handles them.
     */
    private val receiver = ComponentName(ctx, QuasaTroWidget::class.java)

    /**
     * Each test has its own widget ids: Glance's session manager outlives a test.
     * Refreshes that the receiver enqueues are held running, so they stay to be seen or cancelled
     * and do not race Glance's own first drawing (two at once can lose it in Glance 1.1.1); the
     * tests refresh with runWorker. Glance's session work runs as it is.
     */
    @Before
    fun setUp() {
        // PRESERVE_EXECUTORS keeps WorkManager's real executors, so work runs off the test thread
        // while the looper is turned.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder()
            .setWorkerFactory(object : WorkerFactory() {
                // Returning null leaves every other worker class to WorkManager's default
                // creation. WidgetUpdateWorker instead suspends until it is cancelled.
                override fun createWorker(c: Context, name: String, p: WorkerParameters) =
                    if (name != WidgetUpdateWorker::class.java.name) null
                    else object : CoroutineWorker(c, p) { override suspend fun doWork(): Result = awaitCancellation() }
            }).build(), ExecutorsMode.PRESERVE_EXECUTORS)
    }

    @Test
    fun refreshDrawsStoredTimesLabelAndNextPrayer() {
        place(11)
        val times = listOf("Subuh" to "04:31", "Dzuhur" to "11:58", "Ashar" to "15:12", "Maghrib" to "17:49", "Isya" to "19:03")
        // The label is stored upper-case, and the drawing is expected to show it as "📍 Kota
        // BANDUNG".
        val edit = ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE).edit().putString("label", "KOTA BANDUNG")
        times.forEach { (name, time) -> edit.putString("reminder_last_time_${name}_0", time) }
        edit.commit()
        // Zero-padded 24-hour strings compare correctly as text. At "12:05" the next prayer is
        // Ashar ("15:12"); after "19:03" none is later, so Subuh is expected.
        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(idleUntil { "📍 Kota BANDUNG" in texts(11) })
        val drawn = texts(11)
        // Each prayer name is followed by its time in depth-first text order; for example, "Subuh"
        // must be followed by "04:31".
        for ((name, time) in times) assertEquals(time, drawn[drawn.indexOf(name) + 1])
        // Exactly one prayer carries the marker, and the name right after it is the expected next
        // prayer.
        assertEquals(1, drawn.count { it == "▶" })
        assertEquals(times.firstOrNull { it.second > now }?.first ?: "Subuh", drawn[drawn.indexOf("▶") + 1])
        assertTrue("☪ QuasaTro" in drawn && "Inbox ❯" in drawn)
    }

    @Test
    fun toggleFlipsOnlyTheTappedWidgetAndBack() {
        // Two widgets are placed so the test can show that a tap on 21 leaves 22 on its schedule
        // face.
        place(21, 22)
        click(21, "Inbox ❯")
        assertTrue(idleUntil { "📩 Bekal Hari Ini" in texts(21) })
        assertTrue("Belum ada pesan.\nBuka app untuk sync." in texts(21))
        assertTrue("Inbox ❯" in texts(22))

        for (i in 1..4) {
            // Four messages with createdAt values one day apart; m4 is the newest.
            NotificationInboxStore.save(ctx, JSONObject().put("id", "m$i").put("title", "Pesan $i")
                .put("summary", "Isi $i").put("createdAt", "2026-01-0${i}T00:00:00.000Z"))
        }
        // The inbox face only shows the new messages after a refresh.
        runWorker()
        assertTrue(idleUntil { "4 baru" in texts(21) })
        val drawn = texts(21)
        // Only the newest message is shown, with its summary in quotes; the other three are folded
        // into the "+3" line.
        assertTrue("Pesan 4" in drawn && "“Isi 4”" in drawn && "+3 bekal lainnya" in drawn)
        assertFalse("Pesan 3" in drawn)

        click(21, "❮ Jadwal")
        assertTrue(idleUntil { "Inbox ❯" in texts(21) })
        assertTrue("Inbox ❯" in texts(22))
    }

    @Test
    fun enableUpdateAndDisableScheduleAndCancelTheRefresh() {
        // Yields two lists: the entries of the periodic unique work and of the one-shot unique
        // work.
        val works = { WorkManager.getInstance(ctx).let { it.getWorkInfosForUniqueWork("QuasaTroWidgetPeriodic").get() to
            it.getWorkInfosForUniqueWork("QuasaTroWidgetOneShot").get() }.toList() }
        // Each of the two works must have an unfinished entry tagged with the worker's class name.
        val scheduled = { works().all { w -> w.any { !it.state.isFinished && WidgetUpdateWorker::class.java.name in it.tags } } }

        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED), scheduled)
        // Both lists must be non-empty, so that an empty list cannot pass as all cancelled.
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            works().all { w -> w.isNotEmpty() && w.all { it.state == WorkInfo.State.CANCELLED } }
        }
        // An update for id 31, which was never bound, is still expected to schedule both works
        // again.
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(31)), scheduled)
    }

    @Test
    fun tapsOpenMainActivityOnTheirTab() {
        place(41)
        for ((text, tab) in listOf("Subuh" to "shalat", "🗺 Kiblat" to "kiblat", "📖 Iqro" to "quran")) {
            click(41, text)
            assertOpened(tab)
        }
        click(41, "Inbox ❯")
        assertTrue(idleUntil { "📩 Bekal Hari Ini" in texts(41) })
        for (text in listOf("📩 Bekal Hari Ini", "Baca Sekarang  ❯")) {
            click(41, text)
            assertOpened("inbox")
        }
    }

    private fun assertOpened(tab: String) {
        // Each call takes the next recorded start off the queue, so every click is checked against
        // its own launch.
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(ComponentName(ctx, MainActivityJava::class.java), started.component)
        assertEquals(tab, started.getStringExtra("ba_open_tab"))
    }

    /** Puts widgets on the home screen as the launcher does and waits for Glance's first drawing. */
    private fun place(vararg ids: Int) {
        // The home screen reads the provider's info from the resource its manifest entry names.
        val xml = ctx.resources.getXml(ctx.packageManager.getReceiverInfo(receiver, PackageManager.GET_META_DATA)
            .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Skips parser events until the appwidget-provider start tag, where the attributes are
        // read.
        while (xml.name != "appwidget-provider") xml.next()
        val info = AppWidgetProviderInfo().apply {
            provider = receiver
            // Reads android:initialLayout as a resource id, giving 0 if the attribute is absent.
            initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        }
        assertEquals(R.layout.widget_loading, info.initialLayout)
        shadowOf(awm).addInstalledProvider(info)
        ids.forEach { shadowOf(awm).addBoundWidget(it, info) }
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        // The widgets count as drawn once each one's schedule face shows the "Inbox ❯" toggle.
        assertTrue(idleUntil { ids.all { "Inbox ❯" in texts(it) } })
    }

    private fun broadcast(intent: Intent, then: () -> Boolean) {
        ctx.sendBroadcast(intent.setComponent(receiver))
        assertTrue(idleUntil(then))
    }

    /** Runs the worker as WorkManager runs it, while the main looper turns for Glance. */
    private fun runWorker(): ListenableWorker.Result {
        // doWork runs on IO so the test thread stays free to turn the main looper. Building the
        // worker directly bypasses the factory that holds enqueued refreshes.
        val run = CoroutineScope(Dispatchers.IO).async { TestListenableWorkerBuilder.from(ctx, WidgetUpdateWorker::class.java).build().doWork() }
        assertTrue(idleUntil { run.isCompleted })
        // The work has already completed here, so runBlocking only collects its result.
        return runBlocking { run.await() }
    }

    /** Glance's session waits on main-thread delays: advance the paused clock until [done]. */
    private fun idleUntil(done: () -> Boolean): Boolean {
        // At most 2000 rounds of 10 ms, which is 20 s of looper time and at least 10 s of real
        // sleep.
        repeat(2000) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // A last check after the loop catches a condition met in the final round.
        return done()
    }

    private fun click(widget: Int, text: String) {
        // Takes the first TextView with exactly this text and throws if there is none.
        var view: View? = textViews(shadowOf(awm).getViewFor(widget)).first { it.text.toString() == text }
        // The click listener may sit on a container rather than on the text, so the loop climbs to
        // the nearest ancestor that has one.
        while (!view!!.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        // 100 ms of looper time lets the click's handling proceed before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun texts(widget: Int) = textViews(shadowOf(awm).getViewFor(widget)).map { it.text.toString() }

    /**
     * Depth-first and in child order, which the name-then-time lookups in the tests depend on.
     */
    private fun textViews(v: View?): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
