/*
 * Drives the module through its definition by function name, as the JS bridge would, against the
 * Robolectric launcher and the shared store. The tests check three things: the owner and
 * generation decide what setSnapshot keeps, owner changes redraw placed widgets, and pinning
 * follows the launcher's support and its installed providers.
 */
package expo.modules.questerwidgets

import android.appwidget.AppWidgetManager
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's functions, called by name as the JS side calls them. */
@RunWith(RobolectricTestRunner::class)
class QuesterWidgetsModuleTest {
    /**
     * Each test gets a fresh module whose AppContext wraps the Robolectric application, so the
     * store and widgets it touches are the ones Launcher reads back.
     */
    private val module = QuesterWidgetsModule().apply { appContext = AppContext(Launcher.context) }.definition()

    @Test fun setOwnerKeepsTheGenerationOfTheSameOwnerAndRedraws() {
        val widget = Launcher.add(QuestWidgetProvider::class.java)
        // A widget placed before any owner shows the signed-out value. After setOwner the same
        // widget reads Make it yours, so setOwner redraws without a launcher update.
        assertEquals("Welcome back", Launcher.shown(widget)[1])
        val generation = module.call("setOwner", "alice") as String
        assertEquals("Make it yours", Launcher.shown(widget)[1])
        // Setting the same owner again returns the same generation rather than minting a new one.
        assertEquals(generation, module.call("setOwner", "alice"))
        assertTrue(module.call("setSnapshot", generation, snapshotJson("alice")) as Boolean)
        // A new owner gets a fresh generation and drops the stored snapshot.
        assertNotEquals(generation, module.call("setOwner", "bob"))
        assertNull(WidgetStore.read(Launcher.context).snapshot)
        // A blank owner counts as none: the owner is cleared and the widget falls back to the
        // signed-out value.
        module.call("setOwner", "  ")
        assertNull(WidgetStore.read(Launcher.context).ownerId)
        assertEquals("Welcome back", Launcher.shown(widget)[1])
    }

    @Test fun setSnapshotStoresOnlyTheOwnersSnapshotOfTheCurrentGeneration() {
        // Going alice, bob, alice makes the first generation stale even though the owner matches
        // again, so setSnapshot checks the returned generation and not just the owner.
        val stale = module.call("setOwner", "alice") as String
        module.call("setOwner", "bob")
        val generation = module.call("setOwner", "alice") as String
        assertFalse(module.call("setSnapshot", stale, snapshotJson("alice")) as Boolean)
        // A snapshot naming another owner and unparsable JSON are refused too, and none of the
        // three refusals stores anything.
        assertFalse(module.call("setSnapshot", generation, snapshotJson("bob")) as Boolean)
        assertFalse(module.call("setSnapshot", generation, "{") as Boolean)
        assertNull(WidgetStore.read(Launcher.context).snapshot)
        assertTrue(module.call("setSnapshot", generation, snapshotJson("alice")) as Boolean)
        // The accepted snapshot holds the two quests of snapshotJson, run and smoke.
        assertEquals(2, WidgetStore.read(Launcher.context).snapshot!!.quests.size)
    }

    @Test fun isPinSupportedFollowsTheLauncher() {
        // Robolectric's manager reports no pin support until the test turns it on, and
        // isPinSupported reflects that flag.
        assertEquals(false, module.call("isPinSupported"))
        shadowOf(Launcher.manager).setRequestPinAppWidgetSupported(true)
        assertEquals(true, module.call("isPinSupported"))
    }

    @Test fun requestPinOpensConfigurationForTheNewWidget() {
        // An unknown kind throws instead of returning false, while a known kind without launcher
        // support returns false.
        assertThrows(IllegalArgumentException::class.java) { module.call("requestPin", "calendar") }
        assertEquals(false, module.call("requestPin", "today"))
        shadowOf(Launcher.manager).setRequestPinAppWidgetSupported(true)
        // The Today provider is listed among the installed providers before the pin request that
        // succeeds.
        Launcher.install(TodayWidgetProvider::class.java)
        assertEquals(true, module.call("requestPin", "today"))
        // The pin callback launches the configuration screen for a widget id already bound to the
        // Today provider.
        val started = shadowOf(Launcher.context as android.app.Application).nextStartedActivity
        assertEquals(WidgetConfigurationActivity::class.java.name, started.component!!.className)
        val widget = started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        assertEquals(TodayWidgetProvider::class.java.name, Launcher.manager.getAppWidgetInfo(widget).provider.className)
    }
}
