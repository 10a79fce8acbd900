package expo.modules.questerwidgets

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID

/**
 * Bridge between the app and its home-screen widgets: the app hands the owner and per-instance
 * snapshots to [WidgetStore] here, and [WidgetRenderer] redraws the widgets from it.
 */
class QuesterWidgetsModule : Module() {
    /**
     * Throws rather than returning null, so each function fails when the React context is gone.
     */
    private val context: Context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("QuesterWidgets")

        /** Stores the owner and redraws every widget; returns what the store reports. */
        Function("setOwner") { pubkey: String? ->
            val owner = WidgetStore.setOwner(context, pubkey)
            // Every widget is redrawn, even when the stored owner did not change.
            WidgetRenderer.updateAll(context)
            owner
        }

        /** Publishes one instance's snapshot; widgets are redrawn only when it was accepted. */
        Function("setSnapshot") { instanceId: String, snapshot: String ->
            val published = WidgetStore.publish(context, instanceId, snapshot)
            if (published) {
                WidgetRenderer.updateAll(context)
            }
            published
        }

        /** Whether "pin to home screen" can work here (API 26+ launcher support). */
        Function("isPinSupported") {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
        }

        /** Opens the launcher's pin dialog for [kind] ("today" / "quest"); the placed widget is
         * configured through the activity the callback opens. Resolves false when pinning is
         * unavailable or the launcher declined the dialog. */
        Function("requestPin") { kind: String ->
            if (kind != "quest" && kind != "today") throw IllegalArgumentException("Unknown widget kind")
            // This check must come first because isRequestPinAppWidgetSupported and
            // requestPinAppWidget exist only from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function false
            val manager = AppWidgetManager.getInstance(context)
            if (!manager.isRequestPinAppWidgetSupported) return@Function false
            val receiver = if (kind == "today") TodayWidgetProvider::class.java else QuestWidgetProvider::class.java
            // Unique data keeps each pin's intent distinct, so every pin launches its own
            // configuration activity instead of updating an earlier one.
            val configure = Intent(context, WidgetConfigurationActivity::class.java)
                .setData(Uri.parse("quester-widget://pinned/${UUID.randomUUID()}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The system adds the new widget's id to the callback intent, so from API 31 the
            // PendingIntent has to be declared mutable; older versions get no mutability flag.
            var piFlags = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                piFlags = PendingIntent.FLAG_MUTABLE
            }
            // Opts the PendingIntent's creator into background activity starts so the launcher
            // can open the configuration activity; older versions get no options.
            val pinOptions: Bundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                    if (Build.VERSION.SDK_INT >= 36) {
                        4
                    } else {
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    }
                ).toBundle()
            } else null
            // Request code 0 is shared by every pin, and the random data URI is what keeps the
            // intents distinct. FLAG_ONE_SHOT lets each callback fire only once.
            val callback = PendingIntent.getActivity(context, 0, configure,
                piFlags or PendingIntent.FLAG_ONE_SHOT, pinOptions)
            // A null extras bundle means no preview; the call resolves to whatever the launcher
            // returns.
            manager.requestPinAppWidget(ComponentName(context, receiver), null, callback)
        }
    }
}
