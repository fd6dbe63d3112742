/*
 * Renders a home-screen widget with two slides, prayer times and the latest inbox items, drawn
 * from per-widget Preferences state. App code pushes a WidgetState through updateWidgetState,
 * which flattens it into the keys below for every placed instance. provideGlance reads those keys
 * back, substituting placeholders for missing ones, and rebuilds the WidgetState that WidgetRoot
 * draws. The slide key is flipped by toggleSlide and the header buttons run ToggleSlideAction.
 * Other tap targets launch the main activity through makeIntent, with the tab to open carried as
 * an extra.
 */
package id.quasatro.app.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider


/**
 * Glance widget whose content depends only on its stored Preferences, so any change to what it
 * shows goes through the state keys rather than through fields on this class.
 */
class QuasaTroGlanceWidget : GlanceAppWidget() {

    /**
     * State is a Preferences store kept per widget instance (per GlanceId). currentState in
     * provideGlance reads it, and the companion writes it through the same definition, so both
     * sides must keep using this definition and the shared key vals.
     */
    override val stateDefinition: GlanceStateDefinition<*> =
        PreferencesGlanceStateDefinition
    /**
     * One layout is composed regardless of how large the user makes the widget, so both slides
     * must fit its smallest size.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The intents are built once per provideGlance call, outside the composition, and are
        // reused on every recomposition caused by a state change.
        val intentShalat = makeIntent("shalat")
        val intentKiblat = makeIntent("kiblat")
        val intentQuran = makeIntent("quran")
        val intentInbox = makeIntent("inbox")
        provideContent {
            val prefs = currentState<Preferences>()
            // An absent slide key counts as 0, so a freshly placed widget starts on the prayer
            // slide.
            val slide = prefs[KEY_SLIDE] ?: 0
            val title0 = prefs[KEY_INBOX_T0] ?: ""
            val preview0 = prefs[KEY_INBOX_P0] ?: ""
            // A missing read flag defaults to 1, so a slot without a stored flag is drawn as
            // already read rather than bold.
            val read0 = prefs[KEY_INBOX_R0] ?: 1
            val title1 = prefs[KEY_INBOX_T1] ?: ""
            val preview1 = prefs[KEY_INBOX_P1] ?: ""
            val read1 = prefs[KEY_INBOX_R1] ?: 1
            val title2 = prefs[KEY_INBOX_T2] ?: ""
            val preview2 = prefs[KEY_INBOX_P2] ?: ""
            val read2 = prefs[KEY_INBOX_R2] ?: 1
            // Slots are checked independently. For example, a blank title in slot 0 with a filled
            // slot 1 gives a one-item list whose first element has id "1", because the slot index
            // string becomes the item id.
            val inbox = mutableListOf<InboxItem>()
            if (title0.isNotBlank()) inbox += InboxItem("0", title0, preview0, read0 == 1)
            if (title1.isNotBlank()) inbox += InboxItem("1", title1, preview1, read1 == 1)
            if (title2.isNotBlank()) inbox += InboxItem("2", title2, preview2, read2 == 1)
            // Each missing key falls back to a dash placeholder or a generic label, so the widget
            // can draw before the app has pushed any data. The "Shalat" fallback matches no prayer
            // label in SlidePrayer, so no row is highlighted.
            WidgetRoot(
                WidgetState(
                    locationLabel = prefs[KEY_LOCATION] ?: "Lokasi aktif",
                    nextPrayerName = prefs[KEY_NEXT_NAME] ?: "Shalat",
                    nextPrayerTime = prefs[KEY_NEXT_TIME] ?: "--:--",
                    countdown = prefs[KEY_COUNTDOWN] ?: "--:--:--",
                    subuh = prefs[KEY_SUBUH] ?: "--:--",
                    dzuhur = prefs[KEY_DZUHUR] ?: "--:--",
                    ashar = prefs[KEY_ASHAR] ?: "--:--",
                    maghrib = prefs[KEY_MAGHRIB] ?: "--:--",
                    isya = prefs[KEY_ISYA] ?: "--:--",
                    inboxItems = inbox,
                    inboxUnreadCount = prefs[KEY_INBOX_UNREAD] ?: 0,
                    currentSlide = slide
                ),
                iShalat = intentShalat,
                iKiblat = intentKiblat,
                iQuran = intentQuran,
                iInbox = intentInbox
            )
        }
    }

    companion object {
        /**
         * Writes the same state to every placed instance of this widget, and does nothing when
         * none are placed. Only the first three inbox items are stored and further items are
         * dropped. inboxUnreadCount is stored as given, which lets SlideInbox count unread
         * messages beyond the stored ones.
         */
        suspend fun updateWidgetState(context: Context, state: WidgetState) {
            val manager = GlanceAppWidgetManager(context)
            val ids = manager.getGlanceIds(QuasaTroGlanceWidget::class.java)
            for (id in ids) {
                // Works on a mutable copy of the current preferences, so keys not written here,
                // such as the slide index, keep their values.
                updateAppWidgetState(context, PreferencesGlanceStateDefinition, id) { prefs ->
                    prefs.toMutablePreferences().apply {
                        this[KEY_LOCATION] = state.locationLabel
                        this[KEY_NEXT_NAME] = state.nextPrayerName
                        this[KEY_NEXT_TIME] = state.nextPrayerTime
                        this[KEY_COUNTDOWN] = state.countdown
                        this[KEY_SUBUH] = state.subuh
                        this[KEY_DZUHUR] = state.dzuhur
                        this[KEY_ASHAR] = state.ashar
                        this[KEY_MAGHRIB] = state.maghrib
                        this[KEY_ISYA] = state.isya
                        this[KEY_INBOX_UNREAD] = state.inboxUnreadCount
                        // remove() yields null for absent keys, so its value must not be used
                        state.inboxItems.getOrNull(0)?.let { i ->
                            this[KEY_INBOX_T0] = i.title
                            this[KEY_INBOX_P0] = i.preview
                            // The read flag is stored as an int, 1 for read and 0 for unread,
                            // which matches the read == 1 test in provideGlance.
                            this[KEY_INBOX_R0] = if (i.isRead) 1 else 0
                        } ?: run {
                            // The let block ends in an assignment, so it evaluates to Unit and is
                            // never null. This run branch therefore executes only when the list
                            // has no item at this index. It clears all three keys of the slot so
                            // that a shorter list leaves no stale entry for provideGlance to show.
                            remove(KEY_INBOX_T0); remove(KEY_INBOX_P0); remove(KEY_INBOX_R0)
                            Unit
                        }
                        state.inboxItems.getOrNull(1)?.let { i ->
                            this[KEY_INBOX_T1] = i.title
                            this[KEY_INBOX_P1] = i.preview
                            this[KEY_INBOX_R1] = if (i.isRead) 1 else 0
                        } ?: run {
                            remove(KEY_INBOX_T1); remove(KEY_INBOX_P1); remove(KEY_INBOX_R1)
                            Unit
                        }
                        state.inboxItems.getOrNull(2)?.let { i ->
                            this[KEY_INBOX_T2] = i.title
                            this[KEY_INBOX_P2] = i.preview
                            this[KEY_INBOX_R2] = if (i.isRead) 1 else 0
                        } ?: run {
                            remove(KEY_INBOX_T2); remove(KEY_INBOX_P2); remove(KEY_INBOX_R2)
                        }
                    }
                }
            }
        }

        /**
         * Flips the slide of a single widget instance; other instances keep their own slide value.
         */
        suspend fun toggleSlide(context: Context, glanceId: GlanceId) {
            updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
                prefs.toMutablePreferences().apply {
                    // An absent key counts as 0, so the first toggle gives 1. Any value other than
                    // 0 maps back to 0, which keeps the key within 0 and 1.
                    this[KEY_SLIDE] = if ((get(KEY_SLIDE) ?: 0) == 0) 1 else 0
                }
            }
            // After the state is written, update asks Glance to recompose this instance so that
            // WidgetRoot picks the new slide.
            QuasaTroGlanceWidget().update(context, glanceId)
        }
    }
}


// ── Intent / shared color / keys ──────────────────────────────────────────────
internal fun makeIntent(tab: String): Intent = Intent(Intent.ACTION_MAIN).apply {
    // Targets the activity by explicit package and class name strings, so moving or renaming that
    // activity means changing these strings. The extra tells it which tab to open.
    setClassName("id.quasatro.app", "id.quasatro.app.MainActivityJava")
    addCategory(Intent.CATEGORY_LAUNCHER)
    putExtra("ba_open_tab", tab)
    // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP finishes any
    // activities above an existing instance of the target in its task.
    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK
}

/**
 * The colors are ARGB literals with full alpha. Only GOLD and BG are internal; the rest are
 * private to this file.
 */
private val BG_CARD    = Color(0xFF1C1710)
private val BG_NEXT    = Color(0xFF252018)
internal val GOLD      = Color(0xFFD6B25E)
private val GOLD_LIGHT = Color(0xFFEDD17A)
private val TEXT_WHITE = Color(0xFFF5EFE3)
private val TEXT_MUTED = Color(0xFF9C8A6A)
private val TEXT_DIM   = Color(0xFF524838)
private val EMERALD    = Color(0xFF0FA86E)
private val DIVIDER    = Color(0xFF2A2218)
internal val BG        = Color(0xFF0F0D09)

// State keys
internal val KEY_SLIDE        = intPreferencesKey("slide")
/**
 * The keys are typed: slide, the read flags and the unread count are int keys, and everything else
 * is a string. Writer and reader share these vals so that names and types stay consistent.
 */
internal val KEY_LOCATION     = stringPreferencesKey("location")
internal val KEY_NEXT_NAME    = stringPreferencesKey("next_name")
internal val KEY_NEXT_TIME    = stringPreferencesKey("next_time")
internal val KEY_COUNTDOWN    = stringPreferencesKey("countdown")
internal val KEY_SUBUH        = stringPreferencesKey("subuh")
internal val KEY_DZUHUR       = stringPreferencesKey("dzuhur")
internal val KEY_ASHAR        = stringPreferencesKey("ashar")
internal val KEY_MAGHRIB      = stringPreferencesKey("maghrib")
internal val KEY_ISYA         = stringPreferencesKey("isya")
/**
 * There are three fixed inbox slots, each holding a title, a preview and a read flag.
 * provideGlance and updateWidgetState both handle exactly slots 0 to 2.
 */
internal val KEY_INBOX_T0     = stringPreferencesKey("inbox_t0")
internal val KEY_INBOX_P0     = stringPreferencesKey("inbox_p0")
internal val KEY_INBOX_R0     = intPreferencesKey("inbox_r0")
internal val KEY_INBOX_T1     = stringPreferencesKey("inbox_t1")
internal val KEY_INBOX_P1     = stringPreferencesKey("inbox_p1")
internal val KEY_INBOX_R1     = intPreferencesKey("inbox_r1")
internal val KEY_INBOX_T2     = stringPreferencesKey("inbox_t2")
internal val KEY_INBOX_P2     = stringPreferencesKey("inbox_p2")
internal val KEY_INBOX_R2     = intPreferencesKey("inbox_r2")
internal val KEY_INBOX_UNREAD = intPreferencesKey("inbox_unread")

// ── Widget root: memilih slide yang tampil ────────────────────────────────────
@Composable
internal fun WidgetRoot(
    state  : WidgetState,
    iShalat: Intent,
    iKiblat: Intent,
    iQuran : Intent,
    iInbox : Intent,
) {
    // Fills the widget with the dark background. Any currentSlide other than 0, not just 1, shows
    // the inbox slide.
    Box(modifier = GlanceModifier
        .fillMaxSize()
        .background(BG)
    ) {
        if (state.currentSlide == 0) SlidePrayer(state, iShalat, iKiblat, iQuran)
        else                          SlideInbox(state, iInbox)
    }
}

// ── Slide 1: Jadwal ───────────────────────────────────────────────────────────
@Composable
private fun SlidePrayer(
    state  : WidgetState,
    iShalat: Intent,
    iKiblat: Intent,
    iQuran : Intent,
) {
    // A callback action that runs ToggleSlideAction with no parameters when the header button is
    // tapped.
    val toggle = actionRunCallback<ToggleSlideAction>(actionParametersOf())

    // Tapping anywhere on the slide opens the shalat tab. The header toggle box carries its own
    // click action for its area.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clickable(actionStartActivity(iShalat)),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Header baris: logo · lokasi · tombol ganti slide ─────────────────
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "☪ QuasaTro",
                style = TextStyle(color = ColorProvider(GOLD), fontSize = 12.sp,
                    fontWeight = FontWeight.Bold))
            Spacer(modifier = GlanceModifier.width(8.dp))
            Text(
                "📍 ${state.locationLabel}",
                style = TextStyle(color = ColorProvider(TEXT_MUTED), fontSize = 10.sp))
            // The weighted spacer takes the remaining width and pushes the toggle button to the
            // right edge of the header.
            Spacer(modifier = GlanceModifier.defaultWeight())
            // Tombol ganti slide
            Box(modifier = GlanceModifier
                .background(BG_CARD)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .clickable(toggle)) {
                WidgetLabels.inboxLink()
            }
        }

        Spacer(modifier = GlanceModifier.height(8.dp))

        // ── 5 baris waktu sholat ─────────────────────────────────────────────
        PrayerRow("Subuh",   state.subuh,   state.nextPrayerName == "Subuh",   state.nextPrayerTime)
        // The highlight comes from an exact string match of nextPrayerName against each label, so
        // at most one row is marked. A name spelled differently marks none.
        PrayerRow("Dzuhur",  state.dzuhur,  state.nextPrayerName == "Dzuhur",  state.nextPrayerTime)
        PrayerRow("Ashar",   state.ashar,   state.nextPrayerName == "Ashar",   state.nextPrayerTime)
        PrayerRow("Maghrib", state.maghrib, state.nextPrayerName == "Maghrib", state.nextPrayerTime)
        PrayerRow("Isya",    state.isya,    state.nextPrayerName == "Isya",    state.nextPrayerTime)

        Spacer(modifier = GlanceModifier.height(10.dp))

        // ── Tombol Kiblat + Iqro ──────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each quick button opens its own tab instead of the shalat tab set on the surrounding
            // column.
            QuickBtn("🗺 Kiblat", actionStartActivity(iKiblat))
            Spacer(modifier = GlanceModifier.width(8.dp))
            QuickBtn("📖 Iqro",  actionStartActivity(iQuran))
        }
    }
}

// ── Satu baris waktu sholat ───────────────────────────────────────────────────
@Composable
private fun PrayerRow(name: String, time: String, isNext: Boolean, @Suppress("UNUSED_PARAMETER") nextTime: String = "") {
    // For rows that are not next, the bullet slot holds two spaces drawn in the background color.
    // This keeps a gap in front of the name where the ▶ would otherwise be.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bullet ▶ hanya pada sholat berikutnya
        Text(
            if (isNext) "▶" else "  ",
            modifier = GlanceModifier.padding(end = 4.dp),
            style = TextStyle(
                color = ColorProvider(if (isNext) GOLD else BG),
                fontSize = 9.sp,
            ))
        // Nama sholat
        Text(
            name,
            style = TextStyle(
                color = ColorProvider(if (isNext) GOLD else TEXT_WHITE),
                fontSize = 13.sp,
                fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal,
            ))
        // The weighted spacer pushes the time to the right edge, so the times line up in one
        // column across the rows.
        Spacer(modifier = GlanceModifier.defaultWeight())
        // Waktu sholat
        Text(
            time,
            style = TextStyle(
                color = ColorProvider(if (isNext) GOLD_LIGHT else TEXT_MUTED),
                fontSize = 13.sp,
                fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal,
            ))
    }
}

// ── Slide 2: Bekal Hari Ini ───────────────────────────────────────────────────
@Composable
private fun SlideInbox(state: WidgetState, iInbox: Intent) {
    // The same toggle action as on the prayer slide, used here to switch back to it.
    val toggle = actionRunCallback<ToggleSlideAction>(actionParametersOf())

    // Tapping the slide body opens the inbox tab.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clickable(actionStartActivity(iInbox)),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Header ───────────────────────────────────────────────────────────
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = GlanceModifier
                .background(BG_CARD)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .clickable(toggle)) {
                WidgetLabels.scheduleLink()
            }
            Spacer(modifier = GlanceModifier.width(8.dp))
            Text(
                "📩 Bekal Hari Ini",
                style = TextStyle(color = ColorProvider(GOLD), fontSize = 12.sp,
                    fontWeight = FontWeight.Bold))
            Spacer(modifier = GlanceModifier.defaultWeight())
            // The badge appears only for a positive count; zero or a negative count hides it.
            if (state.inboxUnreadCount > 0) {
                Box(
                    modifier = GlanceModifier
                        .background(EMERALD)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                ) {
                    Text(
                        "${state.inboxUnreadCount} baru",
                        style = TextStyle(color = ColorProvider(Color.White),
                            fontSize = 10.sp, fontWeight = FontWeight.Bold))
                }
            }
        }

        Spacer(modifier = GlanceModifier.height(10.dp))

        // ── Item terkini ──────────────────────────────────────────────────────
        if (state.inboxItems.isEmpty()) {
            // Shown whenever no slot has a non-blank title, even if inboxUnreadCount is above
            // zero.
            Text(
                "Belum ada pesan.\nBuka app untuk sync.",
                style = TextStyle(color = ColorProvider(TEXT_MUTED), fontSize = 12.sp))
        } else {
            // Only the first item is shown in full. Unread items are white and bold, read ones
            // muted.
            val first = state.inboxItems[0]
            Text(
                first.title,
                style = TextStyle(
                    color = ColorProvider(if (!first.isRead) TEXT_WHITE else TEXT_MUTED),
                    fontSize = 13.sp,
                    fontWeight = if (!first.isRead) FontWeight.Bold else FontWeight.Normal,
                ),
                maxLines = 2,
            )
            // A blank preview skips both the spacer and the quoted text.
            if (first.preview.isNotBlank()) {
                Spacer(modifier = GlanceModifier.height(4.dp))
                Text(
                    "“${first.preview}”",
                    style = TextStyle(color = ColorProvider(TEXT_MUTED),
                        fontSize = 11.sp, fontStyle = FontStyle.Italic),
                    maxLines = 3,
                )
            }
            // Counts the stored items after the first, plus unread messages beyond the stored
            // slots. With 3 items and 5 unread this gives (3-1)+(5-3)=4, shown as "+4 bekal
            // lainnya". With 2 items and 1 unread it gives 1+0=1. With 1 item and 0 unread it
            // gives 0 and the line is hidden.
            val othersCount = (state.inboxItems.size - 1) +
                (if (state.inboxUnreadCount > state.inboxItems.size)
                    state.inboxUnreadCount - state.inboxItems.size else 0)
            if (othersCount > 0) {
                Spacer(modifier = GlanceModifier.height(8.dp))
                Text(
                    "+$othersCount bekal lainnya",
                    style = TextStyle(color = ColorProvider(TEXT_MUTED), fontSize = 11.sp))
            }
        }

        // The spacer separates the item area from the gold button, which repeats the body's inbox
        // action as an explicit tap target.
        Spacer(modifier = GlanceModifier.height(10.dp))

        // ── Tombol buka inbox ─────────────────────────────────────────────────
        Box(
            modifier = GlanceModifier
                .background(GOLD)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickable(actionStartActivity(iInbox)),
        ) {
            WidgetLabels.readNowLabel()
        }
    }
}

// ── Tombol mini ───────────────────────────────────────────────────────────────
@Composable
private fun QuickBtn(label: String, action: Action) {
    // The whole padded box is the tap target, not only the label text, so the button is easier to
    // hit than its text alone.
    Box(
        modifier = GlanceModifier
            .background(BG_CARD)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable(action),
    ) {
        Text(label,
            style = TextStyle(color = ColorProvider(TEXT_WHITE),
                fontSize = 11.sp, fontWeight = FontWeight.Medium))
    }
}
