package expo.modules.questerwidgets

/**
 * What the user chose for one widget, saved for the owner and generation it was chosen under.
 */
internal data class WidgetConfig(
  val ownerId: String,
  val generation: String,
  val questId: String?,
  val display: String,
  val theme: String,
)
