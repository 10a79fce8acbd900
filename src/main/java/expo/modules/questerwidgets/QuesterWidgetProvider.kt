package expo.modules.questerwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** Shared provider of both widgets: the launcher's updates and resizes redraw, deletions drop the config. */
open class QuesterWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        widgetIds.forEach { WidgetRenderer.update(context, it) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, widgetId: Int, options: Bundle) {
        WidgetRenderer.update(context, widgetId)
    }

    override fun onDeleted(context: Context, widgetIds: IntArray) {
        WidgetStore.remove(context, widgetIds)
    }
}
