package id.quasatro.app.widget

/** Item inbox untuk ditampilkan di widget. */
data class InboxItem(
    val id: String = "",
    val title: String = "",
    val preview: String = "",
    val isRead: Boolean = true
)
