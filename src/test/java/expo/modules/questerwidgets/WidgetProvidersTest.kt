/*
 * Exercises both widget providers end to end. The store is fed as the module would feed it, and
 * the launcher sends updates, resizes and deletions. The tests then read the drawn texts,
 * progress, colours and click intents. Helpers sign in and save configs straight into the store,
 * then deliver an update so each assertion sees a fresh render.
 */
package expo.modules.questerwidgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Both widgets as the launcher shows them, fed through the store as the module feeds it. */
@RunWith(RobolectricTestRunner::class)
class WidgetProvidersTest {
    private val context = Launcher.context
    /**
     * The expected last line formats the updatedAt of snapshotJson with the device's default
     * locale and time zone.
     */
    private val saved = "Saved " + SimpleDateFormat("MMM d · HH:mm", Locale.getDefault()).format(Date(1765886400000))

    /**
     * Returns the new generation. A null snapshot signs in without publishing, which leaves the
     * widget waiting for data.
     */
    private fun signIn(snapshot: String? = snapshotJson("alice")) = WidgetStore.setOwner(context, "alice").also {
        snapshot?.let { json -> assertTrue(WidgetStore.publish(context, it, json)) }
    }

    /**
     * The config takes the store's current owner and generation so configure accepts it, and the
     * update makes the launcher redraw with it.
     */
    private fun configure(widget: Int, questId: String?, display: String = "days", theme: String = "system") {
        val state = WidgetStore.read(context)
        assertTrue(WidgetStore.configure(context, widget, WidgetConfig(state.ownerId!!, state.generation!!, questId, display, theme)))
        Launcher.update(widget)
    }

    @Test fun questWidgetGoesThroughTheRenderersStatesInOrder() {
        // A fresh widget first shows the signed-out state, then asks to be configured once an
        // owner exists without a snapshot.
        val widget = Launcher.add(QuestWidgetProvider::class.java)
        assertEquals(listOf("Quest progress", "Welcome back", "Open Quester to sign in",
            "Your progress will appear here after you sign in.", "Quester"), Launcher.shown(widget))
        val generation = signIn(null)
        Launcher.update(widget)
        assertEquals("Make it yours", Launcher.shown(widget)[1])
        configure(widget, "run")
        // A chosen quest with no snapshot stored asks the user to open the app.
        assertEquals(listOf("Quest progress", "Open Quester", "Refresh your progress",
            "Open the app once to load your quests.", "Quester"), Launcher.shown(widget))
        WidgetStore.publish(context, generation, snapshotJson("alice"))
        Launcher.update(widget)
        // With today's row the quest shows its value, label and detail, and the row's progress 0.6
        // reads back as 600 on the bar.
        assertEquals(listOf("🏃 Run", "3 km", "of 5 km", "Keep going", saved), Launcher.shown(widget))
        assertEquals(600, Launcher.view(widget).findViewById<ProgressBar>(R.id.widget_progress)!!.progress)
        // No row today: a plain quest asks for a refresh, a quit quest derives its day.
        WidgetStore.publish(context, generation, snapshotJson("alice", rows = ""))
        Launcher.update(widget)
        assertEquals(listOf("🏃 Run", "Open Quester", "Refresh your progress", "Your saved progress needs an update.", saved),
            Launcher.shown(widget))
        configure(widget, "smoke")
        // Without a row, the smoke streak counts the ten days since its anchor.
        assertEquals(listOf("No smoking", "Day 10", "current streak"), Launcher.shown(widget).take(3))
        assertTrue(Launcher.shown(widget)[3].startsWith("Since "))
        configure(widget, "smoke", display = "weeks")
        assertEquals(listOf("1w 3d", "current streak"), Launcher.shown(widget).subList(1, 3))
        // A quest id absent from the snapshot asks for a new choice. Once the config's owner is
        // stale, the tap text changes to reconnect.
        configure(widget, "walk")
        assertEquals(listOf("Choose a quest", "Tap to update this widget"), Launcher.shown(widget).subList(1, 3))
        WidgetStore.setOwner(context, "bob")
        Launcher.update(widget)
        assertEquals(listOf("Choose a quest", "Tap to reconnect this widget"), Launcher.shown(widget).subList(1, 3))
    }

    @Test fun questWidgetFollowsItsThemeAndOpensTheAppOrConfiguration() {
        val widget = Launcher.add(QuestWidgetProvider::class.java)
        signIn()
        configure(widget, "run", theme = "dark")
        fun title() = Launcher.view(widget).findViewById<TextView>(R.id.widget_title)!!.currentTextColor
        // The dark theme sets the title colour and swaps in the dark progress bar, hiding the
        // light one.
        assertEquals(Color.parseColor("#EDE9DC"), title())
        assertEquals(View.VISIBLE, Launcher.view(widget).findViewById<View>(R.id.widget_progress_dark)!!.visibility)
        assertEquals(View.GONE, Launcher.view(widget).findViewById<View>(R.id.widget_progress)!!.visibility)
        configure(widget, "run", theme = "light")
        assertEquals(Color.parseColor("#1B231E"), title())
        // With the system theme the colours follow the device night mode, switched on here by the
        // qualifier.
        RuntimeEnvironment.setQualifiers("+night")
        configure(widget, "run", theme = "system")
        assertEquals(Color.parseColor("#EDE9DC"), title())

        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Tapping the body opens the app's deep link for the configured quest, and the edit button
        // opens configuration for this widget id.
        Launcher.view(widget).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals("quester://quest/run", application.nextStartedActivity.dataString)
        Launcher.view(widget).findViewById<View>(R.id.widget_edit)!!.performClick()
        val edit = application.nextStartedActivity
        assertEquals(WidgetConfigurationActivity::class.java.name, edit.component!!.className)
        assertEquals(widget, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test fun todayWidgetCountsTheDayAndFeaturesAQuitQuest() {
        val widget = Launcher.add(TodayWidgetProvider::class.java)
        val generation = signIn()
        configure(widget, null)
        // With no featured quest the Today widget counts the day's rows. Done 1 of total 2 leaves
        // 1 to go and fills the bar to 500, on the same scale that drew 0.6 as 600.
        assertEquals(listOf("Today in Quester", "1 of 2", "quests done · 1 to go", "One step at a time.", saved),
            Launcher.shown(widget))
        assertEquals(500, Launcher.view(widget).findViewById<ProgressBar>(R.id.widget_progress)!!.progress)
        // A quit quest fills the detail line with its streak, while a plain quest there asks for
        // an edit instead.
        configure(widget, "smoke")
        assertEquals("No smoking · Day 10 current streak", Launcher.shown(widget)[3])
        configure(widget, "run")
        assertEquals("Edit to choose a quit quest", Launcher.shown(widget)[3])
        // Done equal to total reads all done, a zero total reads all clear, and a snapshot from
        // the previous quest day asks for a refresh.
        WidgetStore.publish(context, generation, snapshotJson("alice", done = 2))
        Launcher.update(widget)
        assertEquals(listOf("2 of 2", "All done today"), Launcher.shown(widget).subList(1, 3))
        WidgetStore.publish(context, generation, snapshotJson("alice", done = 0, total = 0))
        Launcher.update(widget)
        assertEquals(listOf("All clear", "No check-ins due"), Launcher.shown(widget).subList(1, 3))
        WidgetStore.publish(context, generation, snapshotJson("alice", day = questDay(-1)))
        Launcher.update(widget)
        assertEquals(listOf("Open Quester", "Refresh today's progress"), Launcher.shown(widget).subList(1, 3))
    }

    @Test fun resizeRedrawsCompactAndDeletionRemovesTheConfig() {
        val widget = Launcher.add(QuestWidgetProvider::class.java)
        signIn()
        configure(widget, "run")
        fun bar() = Launcher.view(widget).findViewById<View>(R.id.widget_progress_container)!!.visibility
        assertEquals(View.VISIBLE, bar())
        // A minimum height of 120 hides the progress bar but keeps the value.
        Launcher.resize(QuestWidgetProvider::class.java, widget, 120)
        assertEquals(View.GONE, bar())
        assertEquals("3 km", Launcher.shown(widget)[1])
        assertNotNull(WidgetStore.read(context, widget).config)
        // The deletion carries a single id, which AppWidgetProvider turns into the array that
        // onDeleted receives before dropping the config.
        Launcher.send(QuestWidgetProvider::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
        assertNull(WidgetStore.read(context, widget).config)
    }

    @Test fun preferencesOfAnotherInstallationAreWiped() {
        // Clearing the private verifiedInstallation field by reflection makes the next store
        // access check the installation marker again, as a new process would.
        fun newProcess() = WidgetStore::class.java.getDeclaredField("verifiedInstallation")
            .apply { isAccessible = true }.set(null, null)
        newProcess()
        signIn()
        newProcess()
        // The same installation keeps the owner across that check.
        assertEquals("alice", WidgetStore.read(context).ownerId)
        // Overwriting the stored installation marker makes the next check wipe the preferences,
        // owner included.
        context.getSharedPreferences("quester_home_widgets", Context.MODE_PRIVATE).edit()
            .putString("installation", "another device").commit()
        newProcess()
        assertNull(WidgetStore.read(context).ownerId)
    }
}
