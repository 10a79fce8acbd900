package expo.modules.questerwidgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

/**
 * Lets the user choose what one widget shows. Opened by the widget's edit button and stale taps,
 * by the pin callback, and by the launcher's APPWIDGET_CONFIGURE; it builds its few views in code.
 */
class WidgetConfigurationActivity : Activity() {
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        setTheme(if (night) R.style.QuesterWidgetConfigurationDarkTheme else R.style.QuesterWidgetConfigurationTheme)
        super.onCreate(savedInstanceState)
        setTitle(R.string.quester_widget_config_title)
        // Leaving without saving cancels, so a launcher does not place an unconfigured widget.
        setResult(RESULT_CANCELED)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return finish()
        show(null)
    }

    /** Builds the screen from the store; [notice] heads it, e.g. after a refused save. */
    private fun show(notice: String?) {
        val state = WidgetStore.read(this, widgetId)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 24)
        }
        setContentView(ScrollView(this).apply { addView(content) })
        fun text(value: String) = content.addView(TextView(this).apply {
            text = value
            setPadding(0, 24, 0, 8)
        })
        fun button(label: String, onClick: () -> Unit) = content.addView(Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        })
        notice?.let(::text)
        val owner = state.ownerId
        val generation = state.generation
        val snapshot = state.snapshot
        if (owner == null || generation == null || snapshot == null) {
            text(if (owner == null) "Sign in to Quester to set up this widget." else "Open Quester once to load your quests.")
            button("Open Quester") { startActivity(WidgetRenderer.openAppIntent(this, null)) }
            return
        }
        // Each group shows its options and returns a reader of the checked one.
        fun <T> choose(title: String, options: List<Pair<T, String>>, selected: T?): () -> T? {
            text(title)
            val group = RadioGroup(this)
            val ids = options.map { (_, label) ->
                RadioButton(this).apply {
                    id = View.generateViewId()
                    text = label
                    group.addView(this)
                }.id
            }
            ids.getOrNull(options.indexOfFirst { it.first == selected }.coerceAtLeast(0))?.let(group::check)
            content.addView(group)
            return { options.getOrNull(ids.indexOf(group.checkedRadioButtonId))?.first }
        }
        val saved = state.config?.takeIf { it.ownerId == owner && it.generation == generation }
        val isToday = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)?.provider?.className ==
            TodayWidgetProvider::class.java.name
        // The Today widget features a quit quest or none; the Quest widget shows any quest.
        val offered = snapshot.quests.filter { !isToday || it.quit != null }.map { it.id to WidgetRenderer.title(it) }
        val quests = if (isToday) listOf(null to "None") + offered else offered
        val quest = choose("Quest", quests, saved?.questId)
        val display = choose("Show quit quests in", listOf("days" to "Days", "weeks" to "Weeks"), saved?.display)
        val theme = choose(
            "Theme",
            listOf("system" to "System", "light" to "Light", "dark" to "Dark"),
            saved?.theme,
        )
        button("Save") {
            val config = WidgetConfig(owner, generation, quest(), display()!!, theme()!!)
            if (WidgetStore.configure(this, widgetId, config)) {
                WidgetRenderer.update(this, widgetId)
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                finish()
            } else {
                show("Your account changed. Choose what to show.")
            }
        }
    }
}
