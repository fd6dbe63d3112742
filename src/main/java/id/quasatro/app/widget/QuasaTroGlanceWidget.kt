package id.quasatro.app.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition

class QuasaTroGlanceWidget : GlanceAppWidget() {

    /**
     * This must be the same definition passed to updateAppWidgetState, or writes would go to a
     * store this widget never reads.
     */
    override val stateDefinition: GlanceStateDefinition<*> =
        PreferencesGlanceStateDefinition
    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // These are built before provideContent, so recomposition reuses them.
        val intentShalat = makeIntent("shalat")
        val intentKiblat = makeIntent("kiblat")
        val intentQuran = makeIntent("quran")
        val intentInbox = makeIntent("inbox")
        provideContent {
            val p = currentState<Preferences>()
            // A missing slide value counts as the first slide (0).
            val slide = p[KEY_SLIDE] ?: 0
            val t0 = p[KEY_INBOX_T0] ?: ""
            val x0 = p[KEY_INBOX_P0] ?: ""
            val r0 = p[KEY_INBOX_R0] ?: 1
            val t1 = p[KEY_INBOX_T1] ?: ""
            val x1 = p[KEY_INBOX_P1] ?: ""
            val r1 = p[KEY_INBOX_R1] ?: 1
            val t2 = p[KEY_INBOX_T2] ?: ""
            val x2 = p[KEY_INBOX_P2] ?: ""
            val r2 = p[KEY_INBOX_R2] ?: 1
            val inbox = mutableListOf<InboxItem>()
            // A slot is shown only if its title is not blank. A missing read flag defaults to 1,
            // so that item counts as read.
            if (t0.isNotBlank()) inbox += InboxItem("0", t0, x0, r0 == 1)
            if (t1.isNotBlank()) inbox += InboxItem("1", t1, x1, r1 == 1)
            if (t2.isNotBlank()) inbox += InboxItem("2", t2, x2, r2 == 1)
            WidgetRoot(
                WidgetState(
                    locationLabel = p[KEY_LOCATION] ?: "Lokasi aktif",
                    nextPrayerName = p[KEY_NEXT_NAME] ?: "Shalat",
                    nextPrayerTime = p[KEY_NEXT_TIME] ?: "--:--",
                    countdown = p[KEY_COUNTDOWN] ?: "--:--:--",
                    subuh = p[KEY_SUBUH] ?: "--:--",
                    dzuhur = p[KEY_DZUHUR] ?: "--:--",
                    ashar = p[KEY_ASHAR] ?: "--:--",
                    maghrib = p[KEY_MAGHRIB] ?: "--:--",
                    isya = p[KEY_ISYA] ?: "--:--",
                    inboxItems = inbox,
                    inboxUnreadCount = p[KEY_INBOX_UNREAD] ?: 0,
                    slide = slide
                ),
                intentShalat = intentShalat,
                intentKiblat = intentKiblat,
                intentQuran = intentQuran,
                intentInbox = intentInbox
            )
        }
    }

    companion object {
        suspend fun updateWidgetState(context: Context, state: WidgetState) {
            val manager = GlanceAppWidgetManager(context)
            val ids = manager.getGlanceIds(QuasaTroGlanceWidget::class.java)
            // Every placed instance gets the same state; with no widget placed nothing is stored.
            for (id in ids) {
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
                        // The unread count is stored apart from the items, so it can be larger
                        // than the three items kept.
                        this[KEY_INBOX_UNREAD] = state.inboxUnreadCount
                        // remove() yields null for absent keys, so its value must not be used
                        state.inboxItems.getOrNull(0)?.let { i ->
                            this[KEY_INBOX_T0] = i.title
                            this[KEY_INBOX_P0] = i.preview
                            this[KEY_INBOX_R0] = if (i.isRead) 1 else 0
                        } ?: run {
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

        suspend fun toggleSlide(context: Context, glanceId: GlanceId) {
            updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
                prefs.toMutablePreferences().apply {
                    // Any stored value other than 0 flips to 0, so the slide index stays within 0
                    // and 1.
                    this[KEY_SLIDE] = if ((get(KEY_SLIDE) ?: 0) == 0) 1 else 0
                }
            }
            // Writing the state alone does not redraw the widget; this forces the content to be
            // recomposed with the new slide.
            QuasaTroGlanceWidget().update(context, glanceId)
        }
    }
}
