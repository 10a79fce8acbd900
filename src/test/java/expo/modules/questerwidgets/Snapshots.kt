package expo.modules.questerwidgets

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Today's quest day on the device clock, and days around it. */
internal fun questDay(offset: Int = 0): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date(WidgetRules.dayTimestamp(WidgetRules.questDay(System.currentTimeMillis(), TimeZone.getDefault())) + offset * 86_400_000L))

internal const val RUN_ROW =
    """{"id":"run","value":"3 km","label":"of 5 km","detail":"Keep going","progress":0.6,"state":"active","handled":false}"""

/** A snapshot of a daily quest "run" and a quit streak "smoke" counted from 10 days ago, with today's row. */
internal fun snapshotJson(owner: String, done: Int = 1, total: Int = 2, rows: String = RUN_ROW, day: String = questDay()) = """
{"version":1,"ownerId":"$owner","updatedAt":1765886400000,"anchorDay":"$day",
 "quests":[{"id":"run","title":"Run","emoji":"🏃","kind":"daily","quit":null},
  {"id":"smoke","title":"No smoking","emoji":null,"kind":"abstain","quit":{"mode":"streak",
   "anchorDay":"${questDay(-10)}","value":0,"target":30,"frozen":false,"sinceDate":"${questDay(-10)}"}}],
 "days":[{"date":"$day","done":$done,"total":$total,"quests":[$rows]}]}"""
