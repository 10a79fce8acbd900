package expo.modules.questerwidgets

/**
 * A quest day of the snapshot: done of total, and each quest's row by quest id.
 */
internal data class WidgetDay(
  val date: String,
  val done: Int,
  val total: Int,
  val quests: Map<String, QuestDay>,
)
