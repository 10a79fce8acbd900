package expo.modules.questerwidgets

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the Expo host and the launcher around the module, under Robolectric (the Android host here).
 * Run from the project's root, not as a test:
 * mvn -q test -Dtest=QuesterWidgetsExample -Downer=alice -Dsnapshot=example/sample-snapshot.json -Dkind=quest
 */
@RunWith(RobolectricTestRunner::class)
class QuesterWidgetsExample {
    @Test fun run() {
        val owner = System.getProperty("owner", "alice")
        val snapshot = File(System.getProperty("snapshot", "example/sample-snapshot.json")).readText()
        val kind = System.getProperty("kind", "quest")
        val application = shadowOf(Launcher.context as Application)

        // The Expo host creates the module that expo-module.config.json names, with the app as reactContext.
        val name = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android")
            .getJSONArray("modules").getString(0)
        val module = (Class.forName(name).getDeclaredConstructor().newInstance() as Module)
            .apply { appContext = AppContext(Launcher.context) }.definition()

        // The launcher places a Quest and a Today widget and supports pinning.
        val widgets = listOf("Quest" to Launcher.add(QuestWidgetProvider::class.java),
            "Today" to Launcher.add(TodayWidgetProvider::class.java))
        shadowOf(Launcher.manager).setRequestPinAppWidgetSupported(true)
        fun show() = widgets.forEach { (label, id) -> println("  $label widget: " + Launcher.shown(id).joinToString(" | ")) }

        val generation = module.call("setOwner", owner)
        println("setOwner(\"$owner\") = $generation")
        show()
        println("setSnapshot(\"$generation\", <${snapshot.length} characters>) = " + module.call("setSnapshot", generation, snapshot))
        show()

        // The user taps each widget and saves the choices its configuration screen offers.
        widgets.forEach { (label, id) ->
            Launcher.view(id).findViewById<View>(R.id.widget_root)!!.performClick()
            val activity = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, application.nextStartedActivity).setup().get()
            val save = activity.window.decorView.find("Save")
            save?.performClick()
            println("$label widget tapped: configuration " + if (save == null) "offers no choices" else "saved, result ${shadowOf(activity).resultCode == Activity.RESULT_OK}")
        }
        show()

        println("isPinSupported() = " + module.call("isPinSupported"))
        println("requestPin(\"$kind\") = " + module.call("requestPin", kind))
        val started = application.nextStartedActivity
        println("pin callback started ${started.component!!.className} for widget " +
            started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }
}
