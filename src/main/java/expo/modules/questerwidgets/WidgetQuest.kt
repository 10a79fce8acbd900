/*
 * Holds one quest's display fields plus optional quit anchor for widget rendering.
 */
package expo.modules.questerwidgets

internal data class WidgetQuest(
    val id: String,
    val title: String,
    val emoji: String?,
    val kind: String,
    val quit: QuitAnchor?
)
