/*
 * Parses a JSON string into a validated widget snapshot and returns null if anything about it is
 * unacceptable. Quests are checked first, and their id set is then used to check the per-day rows
 * that refer to them. Days and their rows are turned into maps keyed by date and quest id, after
 * duplicates have been rejected.
 */
package expo.modules.questerwidgets

import org.json.JSONObject

internal data class WidgetSnapshot(
  val ownerId: String,
  val updatedAt: Long,
  val anchorDay: String,
  val quests: List<WidgetQuest>,
  val days: Map<String, WidgetDay>,
) {
  companion object {
    const val SCHEMA_VERSION = 1

    /**
     * runCatching wraps every require and every org.json getter, so a missing key, a wrong type or
     * a failed check all make parse return null instead of throwing.
     */
    fun parse(json: String): WidgetSnapshot? = runCatching {
      // The size limit is compared with the string's length before any JSON is parsed.
      require(json.length <= MAX_BYTES)
      val root = JSONObject(json)
      require(root.getInt("version") == SCHEMA_VERSION)
      val ownerId = root.getString("ownerId")
      require(ownerId.isNotBlank())
      val updatedAt = root.getLong("updatedAt")
      require(updatedAt > 0)
      val anchor = date(root.getString("anchorDay"))
      val questArray = root.getJSONArray("quests")
      require(questArray.length() <= MAX_QUESTS)
      val quests = (0 until questArray.length()).map { index ->
        val source = questArray.getJSONObject(index)
        val id = source.getString("id")
        require(id.isNotBlank())
        val kind = source.getString("kind")
        require(kind in setOf("daily", "frequency", "one_off", "abstain"))
        // An explicit JSON null and a missing "quit" key both give no quit anchor.
        val quit = if (source.isNull("quit")) {
          null
        } else source.getJSONObject("quit").let { item ->
          val mode = item.getString("mode")
          require(mode == "streak" || mode == "tally")
          val value = item.getLong("value")
          require(value >= 0)
          // The target is optional, but when present it must be at least 1.
          val target = if (item.isNull("target")) null else item.getLong("target").also { target ->
            require(target > 0)
          }
          QuitAnchor(mode, date(item.getString("anchorDay")), value, target, item.getBoolean("frozen"), date(item.getString("sinceDate")))
        }
        // A quest must have a quit anchor exactly when its kind is "abstain"; an abstain quest
        // without one, or a daily quest with one, fails.
        require((kind == "abstain") == (quit != null))
        WidgetQuest(
          id,
          source.getString("title").take(240),
          if (source.isNull("emoji")) null else source.getString("emoji").take(32),
          kind,
          quit,
        )
      }
      // Duplicate quest ids are rejected here because day rows are later looked up by id.
      require(quests.map(WidgetQuest::id).toSet().size == quests.size)
      val ids = quests.map(WidgetQuest::id).toSet()
      val dayArray = root.getJSONArray("days")
      // A snapshot must carry between 1 and 100 days, so an empty days array fails.
      require(dayArray.length() in 1..MAX_DAYS)
      val days = (0 until dayArray.length()).map { index ->
        val source = dayArray.getJSONObject(index)
        val done = source.getInt("done")
        val total = source.getInt("total")
        // For example, done 3 with total 2 fails, while done 0 with total 0 passes.
        require(done >= 0 && total >= done)
        val questRows = source.getJSONArray("quests")
        require(questRows.length() <= quests.size)
        val rows = (0 until questRows.length()).map { itemIndex ->
          val item = questRows.getJSONObject(itemIndex)
          val id = item.getString("id")
          require(id in ids)
          val progress = if (item.isNull("progress")) {
            null
          } else item.getDouble("progress").also { value ->
            require(value.isFinite() && value in 0.0..1.0)
          }
          val state = item.getString("state")
          require(state in setOf("active", "fallen", "completed"))
          QuestDay(
            id,
            item.getString("value").take(80),
            item.getString("label").take(120),
            item.getString("detail").take(240),
            progress,
            state,
            item.getBoolean("handled"),
          )
        }
        // Each quest may appear at most once per day; associateBy would otherwise keep only the
        // last row silently.
        require(rows.map(QuestDay::questId).toSet().size == rows.size)
        WidgetDay(date(source.getString("date")), done, total, rows.associateBy(QuestDay::questId))
      }
      // Duplicate dates are rejected for the same reason, since associateBy keeps one day per
      // date.
      require(days.map(WidgetDay::date).toSet().size == days.size)
      WidgetSnapshot(ownerId, updatedAt, anchor, quests, days.associateBy(WidgetDay::date))
    }.getOrNull()

    // Returns the value unchanged once WidgetRules.dayTimestamp has accepted it.
    private fun date(value: String): String {
      // The returned timestamp is discarded, so this call serves only as a check.
      WidgetRules.dayTimestamp(value)
      return value
    }

    const val MAX_BYTES = 5_000_000
    const val MAX_QUESTS = 2_048
    const val MAX_DAYS = 100
  }
}
