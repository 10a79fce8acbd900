/*
 * Opens the configuration screen through real intents, taps its views by their visible text, then
 * checks the activity result, the stored choice and the redrawn widget. One test follows a full
 * save. The other covers a missing widget id, the signed-out prompt, the Today filter and a save
 * refused after the owner changes.
 */
package expo.modules.questerwidgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetConfigurationActivityTest {
    private val context = Launcher.context

    /** Opens the screen the way the widget's edit button does. */
    private fun open(widget: Int, intent: Intent = shadowOf(WidgetRenderer.configureIntent(context, widget)).savedIntent) =
        Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup().get()

    /**
     * The !! turns a label that is not on screen into a failing test.
     */
    private fun Activity.click(label: String) = window.decorView.find(label)!!.performClick()

    @Test fun savedChoicesRedrawTheWidget() {
        val widget = Launcher.add(QuestWidgetProvider::class.java)
        WidgetStore.publish(context, WidgetStore.setOwner(context, "alice"), snapshotJson("alice"))
        val activity = open(widget)
        // Taps go in screen order: the quest, the quit display, the theme, then Save, which reads
        // the checked buttons.
        listOf("No smoking", "Weeks", "Dark", "Save").forEach { activity.click(it) }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widget, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The smoke quest counts from ten days ago, so Weeks shows 1w 3d, matching
        // compactDays(10).
        assertEquals(listOf("No smoking", "1w 3d", "current streak"), Launcher.shown(widget).take(3))
        val root = Launcher.view(widget).findViewById<View>(R.id.widget_root)!!
        // The dark theme shows up as the drawable that the root's background was created from.
        assertEquals(R.drawable.quester_widget_dark, shadowOf(root.background).createdFromResId)
    }

    @Test fun aSaveAfterTheAccountChangedIsRefused() {
        // An intent without a widget id finishes the screen at once.
        assertTrue(open(0, Intent()).isFinishing)
        val widget = Launcher.add(TodayWidgetProvider::class.java)
        assertNotNull(open(widget).window.decorView.find("Sign in to Quester to set up this widget."))
        WidgetStore.publish(context, WidgetStore.setOwner(context, "alice"), snapshotJson("alice"))
        val activity = open(widget)
        // The Today widget offers only quit quests.
        assertEquals(null, activity.window.decorView.find("🏃 Run"))
        activity.click("No smoking")
        // Changing owner after the screen was built leaves its owner and generation stale, so the
        // save is refused. The screen stays open and cancelled, shows the notice, and the widget
        // keeps its signed-out value.
        WidgetStore.setOwner(context, "bob")
        activity.click("Save")
        assertFalse(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNotNull(activity.window.decorView.find("Your account changed. Choose what to show."))
        assertEquals("Welcome back", Launcher.shown(widget)[1])
    }
}
