package id.quasatro.app.widget

/**
 * Canonical snapshot of everything the widget renders.
 */
data class WidgetState(
    val locationLabel: String = "Lokasi aktif",
    val nextPrayerName: String = "–",
    val nextPrayerTime: String = "--:--",
    val countdown: String = "–",
    val subuh: String = "--:--",
    val dzuhur: String = "--:--",
    val ashar: String = "--:--",
    val maghrib: String = "--:--",
    val isya: String = "--:--",
    // Inbox
    val inboxItems: List<InboxItem> = emptyList(),
    val inboxUnreadCount: Int = 0,
    val currentSlide: Int = 0
)
