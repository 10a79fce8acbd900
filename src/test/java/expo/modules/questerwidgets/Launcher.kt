package expo.modules.questerwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the launcher for the tests and the example: binds widgets to their providers and reads what they show. */
internal object Launcher {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)
    private var nextId = 100

    /** Lists [provider] among the installed widgets, as the launcher finds it in the manifest. */
    fun install(provider: Class<out AppWidgetProvider>): ComponentName = ComponentName(context, provider).also {
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = it })
    }

    /** Binds a new widget to [provider] with its info, then delivers the provider's update. */
    fun add(provider: Class<out AppWidgetProvider>): Int {
        val id = nextId++
        shadowOf(manager).bindAppWidgetId(id, install(provider))
        update(id)
        return id
    }

    /** Delivers the launcher's update to the widget's provider. */
    fun update(id: Int) = send(
        Class.forName(manager.getAppWidgetInfo(id).provider.className).asSubclass(AppWidgetProvider::class.java),
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
    )

    /** Delivers [intent] to [provider] as the system does. */
    fun send(provider: Class<out AppWidgetProvider>, intent: Intent) {
        context.sendBroadcast(intent.setComponent(ComponentName(context, provider)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Resizes a widget the way the launcher reports it: new options, then OPTIONS_CHANGED. */
    fun resize(provider: Class<out AppWidgetProvider>, id: Int, minHeight: Int) {
        val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight) }
        manager.updateAppWidgetOptions(id, options)
        send(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    /** The widget as the launcher shows it. */
    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /** The widget's title, value, label, detail and saved line, as shown. */
    fun shown(id: Int): List<String> =
        listOf(R.id.widget_title, R.id.widget_value, R.id.widget_label, R.id.widget_detail, R.id.widget_updated)
            .map { view(id).findViewById<TextView>(it)!!.text.toString() }
}

/** The first view below this one that shows [label], as a person finds it on the screen. */
internal fun View.find(label: String): View? = if (this is TextView && text == label) this
else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(label) } }
