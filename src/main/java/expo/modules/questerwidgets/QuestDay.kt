package expo.modules.questerwidgets

/**
 * One quest's row on a day: what the widget shows for it, and its state as the app left it.
 */
internal data class QuestDay(
  val questId: String,
  val value: String,
  val label: String,
  val detail: String,
  val progress: Double?,
  val status: String,
  val exists: Boolean,
)
