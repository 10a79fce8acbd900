package expo.modules.questerwidgets

/**
 * Anchor data for a quit counter shown by the widgets.
 */
data class QuitAnchor(
    val mode: String,
    val anchorDay: String,
    val value: Long,
    val target: Long?,
    val frozen: Boolean,
    val sinceDate: String,
)
