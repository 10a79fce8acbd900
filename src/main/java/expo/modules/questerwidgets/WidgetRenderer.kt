/*
 * Builds the RemoteViews for both home-screen widget providers and hands them to AppWidgetManager.
 * updateAll walks every placed widget id of the two providers and calls update. update reads the
 * stored state from WidgetStore, picks dark or light colors and a compact or full layout, then
 * shows either a guidance message or real progress, depending on sign-in, configuration, account
 * generation and snapshot presence. A quest row comes from the snapshot's day map or, for a quit
 * quest, is computed from its quit anchor. Both entry points are synchronized on the object, so
 * renders never interleave.
 */
package expo.modules.questerwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object WidgetRenderer {
    /**
     * Only these two provider classes are rendered, and update returns early for any other
     * provider.
     */
    private val providers = listOf(QuestWidgetProvider::class.java, TodayWidgetProvider::class.java)

    /**
     * Re-renders every placed widget of both providers; with no placed widgets it does nothing.
     */
    @Synchronized
    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        providers.forEach { provider ->
            manager.getAppWidgetIds(ComponentName(context, provider)).forEach {
                update(context, it)
            }
        }
    }

    @Synchronized
    fun update(context: Context, widgetId: Int) {
        val manager = AppWidgetManager.getInstance(context)
        // An id without provider info is skipped without touching its views.
        val provider = manager.getAppWidgetInfo(widgetId)?.provider ?: return
        val isToday = provider.className == TodayWidgetProvider::class.java.name
        if (!isToday && provider.className != QuestWidgetProvider::class.java.name) return

        val state = WidgetStore.read(context, widgetId)
        val config = state.config
        val theme = config?.theme
        // An explicit "dark" or "light" theme wins; any other value, including a missing config,
        // follows the system night mode. For example, a null theme on a device in night mode gives
        // dark.
        val isDark = theme == "dark" ||
            (
                theme != "light"
                    && (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            )
        val ink = Color.parseColor(if (isDark) "#EDE9DC" else "#1B231E")
        val muted = Color.parseColor(if (isDark) "#9DABA0" else "#4A564E")
        val accent = Color.parseColor(if (isDark) "#57B98C" else "#17624A")
        val options = manager.getAppWidgetOptions(widgetId)
        // A missing min height defaults to 180, which counts as full size. A height of 179, or a
        // font scale above 1.15, switches to the compact layout.
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        val compact = height < 180 || context.resources.configuration.fontScale > 1.15f
        val views = RemoteViews(
            context.packageName,
            if (compact) R.layout.quester_widget_compact else R.layout.quester_widget
        )
        views.setInt(
            R.id.widget_root,
            "setBackgroundResource",
            if (isDark) R.drawable.quester_widget_dark else R.drawable.quester_widget_light
        )
        views.setTextColor(R.id.widget_title, ink)
        listOf(R.id.widget_value, R.id.widget_edit).forEach { views.setTextColor(it, accent) }
        listOf(R.id.widget_label, R.id.widget_detail, R.id.widget_updated).forEach {
            views.setTextColor(it, muted)
        }
        // The layout has separate light and dark progress bars; only the one matching the theme is
        // visible, and progress() fills both.
        views.setViewVisibility(R.id.widget_progress, if (isDark) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_progress_dark, if (isDark) View.VISIBLE else View.GONE)
        // These defaults hold for every branch below, and branches override the root and detail
        // tap targets and the updated text as needed.
        views.setOnClickPendingIntent(R.id.widget_edit, configureIntent(context, widgetId))
        views.setOnClickPendingIntent(R.id.widget_root, openIntent(context, widgetId, null))
        views.setOnClickPendingIntent(R.id.widget_detail, openIntent(context, widgetId, null))
        // The bar stays hidden unless a branch later calls progress().
        views.setViewVisibility(R.id.widget_progress_container, View.GONE)
        views.setTextViewText(R.id.widget_updated, "Quester")

        val snapshot = state.snapshot
        // Writes a fallback title, value, label and detail. With openConfigure, tapping anywhere
        // on the widget opens configuration instead of the app.
        fun message(value: String, label: String, detail: String, openConfigure: Boolean = false) {
            views.setTextViewText(R.id.widget_title, if (isToday) "Today in Quester" else "Quest progress")
            updateValue(views, context, manager, widgetId, isToday, compact, value)
            views.setTextViewText(R.id.widget_label, label)
            views.setTextViewText(R.id.widget_detail, detail)
            if (openConfigure) {
                views.setOnClickPendingIntent(R.id.widget_root, configureIntent(context, widgetId))
            }
        }
        when {
            // Cases are checked in order: signed out, unconfigured, owner or generation mismatch,
            // no snapshot, then real data.
            state.ownerId == null -> message(
                "Welcome back",
                "Open Quester to sign in",
                "Your progress will appear here after you sign in."
            )
            config == null -> message(
                "Make it yours",
                "Tap to choose your progress",
                "Pick a quest and customize this widget.",
                openConfigure = true
            )
            // A widget configured under another owner or a different generation shows a reconnect
            // prompt rather than data from that configuration.
            !WidgetRules.canRender(state.ownerId, config.ownerId) ||
                state.generation != config.generation -> message(
                "Choose a quest",
                "Tap to reconnect this widget",
                "Your account changed. Choose what to show.",
                openConfigure = true
            )
            snapshot == null -> message(
                "Open Quester",
                "Refresh your progress",
                "Open the app once to load your quests."
            )
            else -> {
                // The day key uses the device's current time zone, so the same snapshot can show a
                // different day after midnight or after a zone change.
                val today = WidgetRules.questDay(System.currentTimeMillis(), TimeZone.getDefault())
                val todayRow = snapshot.days[today]
                views.setTextViewText(R.id.widget_updated, savedLabel(snapshot.updatedAt))
                if (isToday) {
                    views.setTextViewText(R.id.widget_title, "Today in Quester")
                    updateValue(
                        views,
                        context,
                        manager,
                        widgetId,
                        isToday,
                        compact,
                        when {
                            // A null row means the snapshot has no entry for today, and total 0
                            // avoids showing "0 of 0". For example, done 2 and total 5 shows "2 of
                            // 5".
                            todayRow == null -> "Open Quester"
                            todayRow.total == 0 -> "All clear"
                            else -> "${todayRow.done} of ${todayRow.total}"
                        }
                    )
                    views.setTextViewText(
                        R.id.widget_label,
                        when {
                            // With 2 of 5 done the label reads "quests done · 3 to go".
                            todayRow == null -> "Refresh today's progress"
                            todayRow.total == 0 -> "No check-ins due"
                            todayRow.done == todayRow.total -> "All done today"
                            else -> "quests done · ${todayRow.total - todayRow.done} to go"
                        }
                    )
                    // The bar is skipped in the compact layout and when nothing is due, so the
                    // ratio never has a zero denominator.
                    if (todayRow != null && todayRow.total > 0 && !compact) {
                        progress(views, todayRow.done.toDouble() / todayRow.total)
                    }
                    // Only a quit quest matching the configured id fills the detail line; a
                    // configured quest without a quit anchor falls through to the else branch.
                    val subject = snapshot.quests.firstOrNull { it.id == config.questId && it.quit != null }
                    val subjectRow = subject?.let { questDay(snapshot, it, today) }
                    if (subject != null && subjectRow != null) {
                        // For example, a quit row with value "12", label "Day" and no weeks format
                        // gives "Title · Day 12 current streak".
                        val (number, label) = display(subjectRow, subject.quit != null, config.display)
                        views.setTextViewText(
                            R.id.widget_detail,
                            "${title(subject)} · $number" + if (label.isBlank()) "" else " $label"
                        )
                        views.setTextColor(R.id.widget_detail, accent)
                        views.setOnClickPendingIntent(
                            R.id.widget_detail,
                            openIntent(context, widgetId, subject.id)
                        )
                    } else {
                        // If a quest is configured but has no usable quit row, the detail asks for
                        // an edit and tapping it opens configuration. If no quest is configured,
                        // the detail shows a neutral line and keeps the app-open target.
                        views.setTextViewText(
                            R.id.widget_detail,
                            config.questId?.let { "Edit to choose a quit quest" } ?: "One step at a time."
                        )
                        if (config.questId != null) {
                            views.setOnClickPendingIntent(
                                R.id.widget_detail,
                                configureIntent(context, widgetId)
                            )
                        }
                    }
                } else {
                    // On the quest widget the configured quest must still exist in the snapshot;
                    // otherwise the user is sent to configuration.
                    val quest = snapshot.quests.firstOrNull { it.id == config.questId }
                    val row = quest?.let { questDay(snapshot, it, today) }
                    when {
                        quest == null -> message(
                            "Choose a quest",
                            "Tap to update this widget",
                            "This quest is no longer available.",
                            openConfigure = true
                        )
                        row == null -> {
                            // message() sets a generic title, so the quest title and the
                            // quest-specific open target are applied after it.
                            message(
                                "Open Quester",
                                "Refresh your progress",
                                "Your saved progress needs an update."
                            )
                            views.setTextViewText(R.id.widget_title, title(quest))
                            views.setOnClickPendingIntent(
                                R.id.widget_root,
                                openIntent(context, widgetId, quest.id)
                            )
                        }
                        else -> {
                            // The value and label come from display(), the detail from the row
                            // itself.
                            val (number, label) = display(row, quest.quit != null, config.display)
                            views.setTextViewText(R.id.widget_title, title(quest))
                            updateValue(views, context, manager, widgetId, isToday, compact, number)
                            views.setTextViewText(R.id.widget_label, label)
                            views.setTextViewText(R.id.widget_detail, row.detail)
                            // A row without progress leaves the bar hidden.
                            if (!compact) row.progress?.let { progress(views, it) }
                            views.setOnClickPendingIntent(
                                R.id.widget_root,
                                openIntent(context, widgetId, quest.id)
                            )
                            views.setOnClickPendingIntent(
                                R.id.widget_detail,
                                openIntent(context, widgetId, quest.id)
                            )
                        }
                    }
                }
            }
        }
        // Nothing reaches the launcher until this single call with the fully built views.
        manager.updateAppWidget(widgetId, views)
    }

    /**
     * Sets the large value text. Below API 26 it also picks a font size by measuring the text.
     */
    private fun updateValue(
        views: RemoteViews, context: Context, manager: AppWidgetManager,
        widgetId: Int, isToday: Boolean, compact: Boolean, value: String
    ) {
        views.setTextViewText(R.id.widget_value, value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return
        // Before API 26 there is no text autosizing, so shrink the font until the value fits.
        val density = context.resources.displayMetrics
        val options = manager.getAppWidgetOptions(widgetId)
        // Available width is the widget's min width in dp (default 250 for Today, 140 otherwise),
        // minus padding, floored at 40 dp and then converted to pixels. For example, 140 minus 24
        // at density 2 gives 232 px.
        val width = (
            options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                if (isToday) 250 else 140
            ) - if (compact) 20 else 24
            ).coerceAtLeast(40) * density.density
        // The height limit is 30 dp compact or 38 dp full, in pixels.
        val height = (if (compact) 30 else 38) * density.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("serif", Typeface.NORMAL)
        }
        // Steps down by 0.5 sp from 26 or 32 sp until both the measured width and the line height
        // fit. If nothing fits, the loop stops at 8 sp.
        var sizeSp = if (compact) 26f else 32f
        while (sizeSp > 8f) {
            paint.textSize = sizeSp * density.scaledDensity
            val metrics = paint.fontMetrics
            if (paint.measureText(value) <= width &&
                metrics.bottom - metrics.top <= height
            ) break
            sizeSp -= 0.5f
        }
        views.setTextViewTextSize(R.id.widget_value, TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    /**
     * Joins a non-blank emoji and the title with a space; a null or blank emoji leaves just the
     * title.
     */
    internal fun title(quest: WidgetQuest): String =
        listOfNotNull(quest.emoji?.takeIf(String::isNotBlank), quest.title).joinToString(" ")

    /**
     * Shows the bar container and sets both themed bars to the fraction clamped to 0–1 and scaled
     * to 1000. For example, 0.375 becomes 375.
     */
    private fun progress(view: RemoteViews, value: Double) {
        view.setViewVisibility(R.id.widget_progress_container, View.VISIBLE)
        view.setProgressBar(
            R.id.widget_progress,
            1000,
            (value.coerceIn(0.0, 1.0) * 1000).toInt(),
            false
        )
        view.setProgressBar(
            R.id.widget_progress_dark,
            1000,
            (value.coerceIn(0.0, 1.0) * 1000).toInt(),
            false
        )
    }

    /**
     * Returns the value and label pair. For a quit quest with "weeks" format and a numeric value,
     * the count goes through WidgetRules.compactDays. A quit "Day" label becomes "Day N" with
     * "current streak", and anything else passes through unchanged.
     */
    private fun display(row: QuestDay, isQuit: Boolean, format: String?): Pair<String, String> {
        // A non-numeric value skips the weeks form and falls through to the checks below.
        if (isQuit && format == "weeks") row.value.toLongOrNull()?.let {
            return WidgetRules.compactDays(it) to
                if (row.label == "Day") "current streak" else "clean time counted"
        }
        if (isQuit && row.label == "Day") return "Day ${row.value}" to "current streak"
        return row.value to row.label
    }

    /**
     * Prefers the snapshot's stored row for today. For a quit quest without one, it builds a row
     * from the quit anchor; otherwise it returns null.
     */
    internal fun questDay(
        snapshot: WidgetSnapshot,
        quest: WidgetQuest,
        today: String
    ): QuestDay? {
        snapshot.days[today]?.quests?.get(quest.id)?.let { return it }
        val quit = quest.quit ?: return null
        // Day keys are compared as strings. On or before the anchor day no row is computed, so the
        // caller shows its refresh message.
        if (today <= quit.anchorDay) return null
        val value = WidgetRules.quitValue(
            quit.anchorDay,
            quit.value,
            quit.target,
            quit.frozen,
            today
        )
        // A frozen anchor counts as completed; otherwise the goal is reached once value meets
        // target. For example, target 30 and value 30 gives completed.
        val completed = quit.frozen || (quit.target != null && value >= quit.target)
        return QuestDay(
            questId = quest.id,
            value = value.toString(),
            label = if (quit.mode == "streak") "Day" else "clean days",
            detail = if (completed) {
                "Goal reached"
            } else {
                "Since " + SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).apply {
                    // Formatting in UTC prints the timestamp's UTC calendar day, whatever the
                    // device zone.
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date(WidgetRules.dayTimestamp(quit.sinceDate)))
            },
            progress = quit.target?.let { (value.toDouble() / it.toDouble()).coerceIn(0.0, 1.0) },
            status = if (completed) "completed" else "active",
            exists = true
        )
    }

    /**
     * Uses the device's default zone and locale, with a 24-hour clock.
     */
    private fun savedLabel(timestamp: Long): String =
        "Saved " + SimpleDateFormat("MMM d · HH:mm", Locale.getDefault()).format(Date(timestamp))

    /**
     * The widget id is both the request code and part of the data URI, so each widget gets its own
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on reuse.
     */
    internal fun configureIntent(context: Context, widgetId: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            widgetId,
            Intent(context, WidgetConfigurationActivity::class.java)
                .setData(Uri.parse("quester-widget://configure/$widgetId"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * The request code is the widget id, and the differing deep-link URIs keep app-open intents
     * for different quests apart.
     */
    internal fun openIntent(context: Context, widgetId: Int, questId: String?): PendingIntent =
        PendingIntent.getActivity(
            context,
            widgetId,
            openAppIntent(context, questId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * A bare scheme opens the app, and a quest id is URI-encoded into the quest path. Setting the
     * package limits resolution to this app.
     */
    internal fun openAppIntent(context: Context, questId: String?): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(if (questId == null) "quester://" else "quester://quest/${Uri.encode(questId)}")
        ).setPackage(context.packageName).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
}
