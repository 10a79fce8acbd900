/*
 * Data class holding four nullable values, so any of them may be absent.
 */
package expo.modules.questerwidgets

internal data class WidgetStoredState(
  val ownerId: String?,
  val generation: String?,
  val snapshot: WidgetSnapshot?,
  val config: WidgetConfig?,
)
