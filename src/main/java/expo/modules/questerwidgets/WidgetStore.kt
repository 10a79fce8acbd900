/*
 * Keeps the widget owner, a generation token, the latest snapshot JSON and per-widget settings in
 * private shared preferences. These preferences are bound to an installation id held in no-backup
 * storage, and they are cleared when the two ids differ. setOwner issues the generation, and
 * publish and configure write only when WidgetRules.canPublish accepts the stored owner and
 * generation. All public methods synchronize on this object, so reads and writes do not
 * interleave.
 */
package expo.modules.questerwidgets

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal object WidgetStore {
  private const val PREFS = "quester_home_widgets"
  private const val OWNER = "owner"
  private const val GENERATION = "generation"
  private const val SNAPSHOT = "snapshot"
  /**
   * Once set, this cache means the installation file is checked only on the first preferences
   * access in each process.
   */
  private var verifiedInstallation: String? = null

  private fun prefs(context: Context) = context
    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { preferences ->
      if (verifiedInstallation == null) {
        // The installation id is kept in no-backup storage; preferences carrying
        // a different id are cleared.
        val file = File(context.noBackupFilesDir, "quester_widget_installation")
        // On first run a new UUID is created and written to the file.
        val installation = if (file.exists()) file.readText() else UUID.randomUUID().toString().also(file::writeText)
        if (preferences.getString("installation", null) != installation) {
          // commit writes synchronously, and check throws if the clear-and-write fails.
          check(preferences.edit().clear().putString("installation", installation).commit())
        }
        verifiedInstallation = installation
      }
    }

  @Synchronized fun setOwner(context: Context, ownerId: String?): String {
    val owner = ownerId?.takeIf(String::isNotBlank)
    val prefs = prefs(context)
    val generation = prefs.getString(GENERATION, null)
    // The same owner keeps its existing generation.
    if (prefs.getString(OWNER, null) == owner && generation != null) return generation
    // A new generation makes earlier generation tokens stale, and the stored snapshot is removed
    // with it.
    val next = UUID.randomUUID().toString()
    check(prefs.edit()
      .putString(OWNER, owner)
      .putString(GENERATION, next)
      .remove(SNAPSHOT)
      .commit())
    return next
  }

  @Synchronized fun publish(context: Context, generation: String, json: String): Boolean {
    // Invalid JSON is rejected before the preferences are touched.
    val snapshot = WidgetSnapshot.parse(json) ?: return false
    val prefs = prefs(context)
    if (!WidgetRules.canPublish(
        prefs.getString(OWNER, null),
        prefs.getString(GENERATION, null),
        snapshot.ownerId,
        generation,
        1,
      )) return false
    // The raw JSON is stored and parsed again on each read.
    return prefs.edit().putString(SNAPSHOT, json).commit()
  }

  @Synchronized fun read(context: Context, widgetId: Int? = null): WidgetStoredState {
    val prefs = prefs(context)
    val owner = prefs.getString(OWNER, null)
    val snapshot = prefs.getString(SNAPSHOT, null)
      ?.let(WidgetSnapshot::parse)
      ?.takeIf { it.ownerId == owner }
    val config = widgetId?.let { prefs.getString("widget_$it", null) }?.let {
      // A malformed saved config becomes null rather than failing the read.
      runCatching {
        val source = JSONObject(it)
        WidgetConfig(
          source.getString("ownerId"),
          source.getString("generation"),
          if (source.isNull("questId")) null else source.getString("questId"),
          source.getString("display"),
          source.getString("theme"),
        )
      }.getOrNull()
    }
    return WidgetStoredState(owner, prefs.getString(GENERATION, null), snapshot, config)
  }

  @Synchronized fun configure(context: Context, widgetId: Int, config: WidgetConfig): Boolean {
    val prefs = prefs(context)
    if (!WidgetRules.canPublish(
        prefs.getString(OWNER, null),
        prefs.getString(GENERATION, null),
        config.ownerId,
        config.generation,
        1,
      )) return false
    // These require checks run only after canPublish passes, and unlike a false result they throw
    // out of configure.
    require(config.theme in setOf("system", "light", "dark"))
    require(config.display in setOf("days", "weeks"))
    val raw = JSONObject()
      .put("ownerId", config.ownerId)
      .put("generation", config.generation)
      .put("questId", config.questId ?: JSONObject.NULL)
      .put("display", config.display)
      .put("theme", config.theme)
      .toString()
    return prefs.edit().putString("widget_$widgetId", raw).commit()
  }

  @Synchronized fun remove(context: Context, ids: IntArray) {
    val editor = prefs(context).edit()
    ids.forEach { editor.remove("widget_$it") }
    // apply writes asynchronously, unlike the commit calls elsewhere, so no success result is
    // reported.
    editor.apply()
  }
}
