/*
 * Unit tests of the pure rules and the snapshot parser, run without Robolectric. They cover the
 * quest-day rollover, quit counts, strict day strings, compact day text and the owner and
 * generation checks. They also check that the parser turns any broken rule into null rather than a
 * partial snapshot.
 */
package expo.modules.questerwidgets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class WidgetRulesTest {
    @Test fun questDayRollsOverAtFourInTheMorning() {
        val zone = TimeZone.getTimeZone("Europe/Berlin")
        // Berlin is one hour ahead of UTC on this date, so local midnight of March 10 falls an
        // hour before dayTimestamp's value. The quest day switches exactly four hours after that
        // midnight.
        val midnight = WidgetRules.dayTimestamp("2026-03-10") - 3_600_000L
        assertEquals("2026-03-09", WidgetRules.questDay(midnight + 4 * 3_600_000L - 1, zone))
        assertEquals("2026-03-10", WidgetRules.questDay(midnight + 4 * 3_600_000L, zone))
    }

    @Test fun quitValuesCountWholeDaysUpToTheThreshold() {
        // 2026 is not a leap year, so February 27 to March 1 adds two days to 3, giving 5. A
        // fourth argument of 4 caps it at 4, the true flag keeps the stored 3, and a current day
        // before the anchor yields 0.
        assertEquals(5, WidgetRules.quitValue("2026-02-27", 3, null, false, "2026-03-01"))
        assertEquals(4, WidgetRules.quitValue("2026-02-27", 3, 4L, false, "2026-03-01"))
        assertEquals(3, WidgetRules.quitValue("2026-02-27", 3, null, true, "2026-03-01"))
        assertEquals(0, WidgetRules.quitValue("2026-03-01", 0, null, false, "2026-02-27"))
    }

    @Test fun questDaysAreStrict() {
        // Null, month 13, February 30, an unpadded month and a time suffix are all refused.
        listOf(null, "2026-13-01", "2026-02-30", "2026-3-01", "2026-03-01T00").forEach { day ->
            assertThrows(IllegalArgumentException::class.java) { WidgetRules.dayTimestamp(day) }
        }
    }

    @Test fun compactDaysShowWeeksAndDays() {
        // A negative count clamps to 0d and less than a week shows days. Whole weeks drop the days
        // part, and 10 splits as 1w 3d.
        assertEquals(listOf("0d", "6d", "2w", "1w 3d"), listOf(-1L, 6L, 14L, 10L).map(WidgetRules::compactDays))
    }

    @Test fun publishAndRenderNeedMatchingNonEmptyValues() {
        // Publishing needs a non-empty owner, matching owners, a matching non-null generation and
        // a last argument of 1 rather than 0. Rendering needs two equal non-empty owners.
        assertTrue(WidgetRules.canPublish("alice", "g", "alice", "g", 1))
        assertFalse(WidgetRules.canPublish("alice", "g", "alice", "g", 0))
        assertFalse(WidgetRules.canPublish("", "g", "", "g", 1))
        assertFalse(WidgetRules.canPublish("alice", "g", "bob", "g", 1))
        assertFalse(WidgetRules.canPublish("alice", null, "alice", null, 1))
        assertTrue(WidgetRules.canRender("alice", "alice"))
        assertFalse(WidgetRules.canRender("", ""))
    }

    @Test fun snapshotParseRejectsWhatBreaksItsRules() {
        val good = snapshotJson("alice", day = "2026-03-10")
        assertNotNull(WidgetSnapshot.parse(good))
        // Each pair swaps one fragment of a valid snapshot for a value that breaks one rule.
        // Examples are another version, a blank owner, a zero timestamp, duplicate quest ids, a
        // row for an unknown quest, progress above 1 and done above total.
        listOf(
            "\"version\":1" to "\"version\":2",
            "\"ownerId\":\"alice\"" to "\"ownerId\":\" \"",
            "1765886400000" to "0",
            "\"daily\"" to "\"weekly\"",
            "\"abstain\"" to "\"daily\"",
            "\"mode\":\"streak\"" to "\"mode\":\"count\"",
            "\"target\":30" to "\"target\":0",
            "\"id\":\"smoke\"" to "\"id\":\"run\"",
            "\"id\":\"run\",\"value\"" to "\"id\":\"walk\",\"value\"",
            "0.6" to "1.5",
            "\"done\":1" to "\"done\":3",
            "\"state\":\"active\"" to "\"state\":\"skipped\"",
            "\"quests\":[{\"id\":\"run\",\"value\"" to "\"quests\":[$RUN_ROW,{\"id\":\"run\",\"value\"",
            "\"days\":[" to "\"days\":[{\"date\":\"2026-03-10\",\"done\":0,\"total\":0,\"quests\":[]},",
            "\"date\":\"2026-03-10\"" to "\"date\":\"2026-03-32\"",
        ).forEach { (from, to) ->
            assertTrue(from, good.contains(from))
            // The contains check makes a fragment that no longer matches fail with its own text,
            // rather than as an unexpected non-null parse.
            assertNull(to, WidgetSnapshot.parse(good.replaceFirst(from, to)))
        }
        // A title longer than MAX_BYTES pushes the whole text past the limit, and a snapshot with
        // an empty days list is refused.
        assertNull(WidgetSnapshot.parse(good.replaceFirst("\"Run\"", "\"" + "x".repeat(WidgetSnapshot.MAX_BYTES) + "\"")))
        assertNull(WidgetSnapshot.parse(good.replaceFirst(Regex("\"days\":\\[.*]}"), "\"days\":[]}")))
    }
}
