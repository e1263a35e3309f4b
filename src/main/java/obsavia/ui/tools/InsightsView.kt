/*
 * Shows commit statistics for a repository directory. InsightsView runs one background calculation
 * for the chosen period, shows a live count of scanned commits while it runs, and lets the user
 * cancel or refresh it. When a RepositoryInsights result arrives, InsightsContents lays it out as
 * a lazy list: a year heatmap, then bar rows per contributor and per file, each list revealed
 * thirty rows at a time. ActivityHeatmap draws one year as a Monday-first grid of week columns. It
 * tracks the hovered cell and the scroll offset together, so its tooltip appears only for a
 * pointer that rests on a cell.
 */
package obsavia.ui.tools

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obsavia.git.RepositoryInsights
import obsavia.git.collectInsights
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.history.Message
import obsavia.ui.t
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InsightsView(directory: File, modifier: Modifier) {
    // The period in days starts at one year and is kept per directory; 0 is the option labelled
    // All. generation exists only to be bumped by Refresh, which re-keys the state below and
    // restarts the effect.
    var days by remember(directory) { mutableStateOf(365) }
    var generation by remember(directory) { mutableStateOf(0) }
    // result, scanned and cancelled are keyed on the same three values as the effect. Any change
    // of directory, period or generation therefore resets them to the loading state at once,
    // before the new calculation has produced anything.
    var result: Result<RepositoryInsights>? by remember(directory, days, generation) { mutableStateOf(null) }
    var scanned by remember(directory, days, generation) { mutableStateOf(0L) }
    var cancelled by remember(directory, days, generation) { mutableStateOf(false) }
    // This state is not keyed, so it outlives effect restarts. It holds the job of the current
    // calculation, and a non-null value is what shows the Cancel button.
    val calculationTask = remember { mutableStateOf<Job?>(null) }

    // Compose cancels the running effect and starts a new one whenever a key changes, so only the
    // latest calculation keeps running.
    LaunchedEffect(directory, days, generation) {
        val task = currentCoroutineContext().job
        calculationTask.value = task
        // Shared counter handed to collectInsights on the IO dispatcher. The ticker copies it into
        // Compose state every 250 ms, so the screen refreshes the count at most four times a
        // second, however often the counter changes.
        val progress = AtomicLong()
        val ticker = launch {
            while (isActive) {
                scanned = progress.get()
                delay(250)
            }
        }
        try {
            val to = LocalDate.now()
            result = Result.success(
                withContext(Dispatchers.IO) {
                    // A period of n days ends today and spans n calendar days; 0 (All) leaves the
                    // start open.
                    collectInsights(
                        directory, if (days == 0) null else to.minusDays(days - 1L), to,
                        cancelled = { task.isCancelled }, progress = progress::set,
                    )
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from Cancel or a key change, ends the coroutine
            // instead of reaching the generic catch and showing as a failed result. On the JVM,
            // coroutine cancellation exceptions are this java.util.concurrent type.
            throw e
        } catch (e: Exception) {
            result = Result.failure(e)
        } finally {
            // The ticker is a child of the effect's coroutine. Without this, it would keep looping
            // and the effect's job would never complete.
            ticker.cancel()
            // A restarted effect may already have stored its own job before this older run's
            // finally block runs. The identity check keeps that newer job, so its Cancel button
            // stays.
            if (calculationTask.value === task) {
                calculationTask.value = null
            }
        }
    }

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                t("Insights", "统计和洞察"),
                fontSize = TypeScale.title,
                fontWeight = FontWeight.SemiBold,
            )
            Segmented(
                listOf(
                    30 to t("30 days", "30 天"),
                    90 to t("90 days", "90 天"),
                    365 to t("1 year", "一年"),
                    0 to t("All", "全部"),
                ),
                days,
            ) { days = it }
            // Incrementing generation restarts the calculation and also clears cancelled, because
            // that state is keyed on generation.
            TextButton({ generation++ }, content = { Text(t("Refresh", "刷新")) })
            if (calculationTask.value != null) {
                // cancelled is set first so the cancelled message replaces the progress text. The
                // result stays null, because the cancellation is rethrown rather than stored.
                TextButton(
                    onClick = {
                        cancelled = true
                        calculationTask.value?.cancel()
                    },
                    content = { Text(t("Cancel", "取消")) },
                )
            }
        }
        Text(
            t(
                "All locally available branches, tags and HEAD; each commit counted once. Snapshot refresh is manual.",
                "本地已有分支、标签及 HEAD 可达历史；同一提交只计一次。手动刷新快照。",
            ),
            fontSize = TypeScale.small,
            color = Palette.muted,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        HorizontalDivider(Modifier.padding(top = 10.dp))
        // A local copy lets the null and failure checks below smart-cast, which the delegated
        // property does not allow.
        val loaded = result
        // The order matters: cancelled wins over a still-null result, and a failure shows only its
        // exception message, or an empty string when there is none.
        when {
            cancelled -> Message(
                t("Calculation cancelled. Refresh to start again.", "已取消计算，点击刷新重新开始。"),
                Modifier.fillMaxSize(),
            )
            loaded == null -> Message(
                t("Reading history… $scanned commits scanned", "正在读取历史… 已扫描 $scanned 个提交"),
                Modifier.fillMaxSize(),
            )
            loaded.isFailure -> Message(loaded.exceptionOrNull()?.message.orEmpty(), Modifier.fillMaxSize())
            else -> InsightsContents(loaded.getOrThrow(), Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
fun InsightsContents(data: RepositoryInsights, modifier: Modifier) {
    // Starts on the latest year of the data. This value and both row limits reset whenever a new
    // result arrives.
    var selectedYear by remember(data) { mutableStateOf(data.through.year) }
    var contributorLimit by remember(data) { mutableStateOf(30) }
    var fileLimit by remember(data) { mutableStateOf(30) }
    // The earliest year offered is taken from the period start if set, else the earliest day with
    // data, else the end date. For example, through 2024-05-10 with from 2022-03-01 gives year
    // buttons 2024, 2023 and 2022.
    val firstYear = (data.from ?: data.days.keys.minOrNull() ?: data.through).year
    LazyColumn(
        modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(
                t(
                    "${data.commits} commits · ${data.contributors.size} contributors",
                    "${data.commits} 个提交 · ${data.contributors.size} 位贡献者",
                ),
                fontSize = TypeScale.body,
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Segmented(
                    (data.through.year downTo firstYear).map { it to it.toString() },
                    selectedYear,
                ) { selectedYear = it }
                ActivityHeatmap(data, selectedYear)
            }
        }
        if (data.commits == 0L) {
            item { Text(t("No commits in this period.", "此范围内暂无提交。"), color = Palette.muted) }
        }
        item { Text(t("Contributors", "贡献者"), fontSize = TypeScale.body, fontWeight = FontWeight.Medium) }
        // Keys must be unique across the whole LazyColumn, and the author: and file: prefixes keep
        // the two lists from colliding. The first contributor's count sets the bar's full width;
        // first() runs only when a row exists, so an empty list never reaches it.
        items(data.contributors.take(contributorLimit), key = { "author:${it.email}:${it.name}" }) { contributor ->
            ActivityRow(contributor.name, contributor.commits, data.contributors.first().commits)
        }
        // Show more appears while rows remain hidden and reveals 30 more per click. With 75
        // contributors, the list shows 30, then 60, then all 75.
        if (data.contributors.size > contributorLimit) {
            item {
                TextButton({ contributorLimit += 30 }) { Text(t("Show more", "显示更多")) }
            }
        }
        item {
            Text(
                t("Files (${data.files.size})", "文件（${data.files.size}）"),
                fontSize = TypeScale.body,
                fontWeight = FontWeight.Medium,
            )
        }
        // Same scale rule as the contributors: each bar is measured against the first file's
        // commit count.
        items(data.files.take(fileLimit), key = { "file:${it.path}" }) { file ->
            ActivityRow(file.path, file.commits, data.files.first().commits)
        }
        if (data.files.size > fileLimit) {
            item {
                TextButton({ fileLimit += 30 }) { Text(t("Show more", "显示更多")) }
            }
        }
    }
}

@Composable
private fun ActivityRow(label: String, value: Long, maximum: Long) {
    Row(
        Modifier.fillMaxWidth().hoverRow().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, Modifier.weight(1f), fontSize = TypeScale.body)
        Box(Modifier.width(150.dp).height(5.dp).background(Palette.line)) {
            // The fill fraction is value over maximum, clamped to 0..1, so a larger value never
            // overflows the track. For example, 12 of 48 fills a quarter, which is 37.5 dp of the
            // 150 dp track.
            Box(
                Modifier
                    .fillMaxWidth((value.toFloat() / maximum).coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(Palette.accent)
            )
        }
        Text(value.toString(), Modifier.width(65.dp), fontSize = TypeScale.body)
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
private fun ActivityHeatmap(data: RepositoryInsights, year: Int) {
    val hoveredDate = remember(data, year) { mutableStateOf<LocalDate?>(null) }
    // Steps back to the Monday on or before January 1; dayOfWeek.value runs from 1 for Monday to 7
    // for Sunday. For example, 2025-01-01 is a Wednesday (3), so the grid starts on 2024-12-30.
    val gridStart = LocalDate.of(year, 1, 1).let { date ->
        date.minusDays(date.dayOfWeek.value - 1L)
    }
    val gridEnd = LocalDate.of(year, 12, 31)
    // Counts the whole weeks needed to reach December 31. The inclusive span is between + 1 days,
    // and adding 7 before dividing rounds up. For 2025, 366 days between 2024-12-30 and 2025-12-31
    // give 373 / 7 = 53 columns, covering 371 days.
    val weeks = ((ChronoUnit.DAYS.between(gridStart, gridEnd) + 7) / 7).toInt()
    // The busiest day among this year's entries gets full colour. Falling back to 1 when the year
    // has no entries keeps the alpha division below from dividing by zero.
    val maximum = data.days.filterKeys { it.year == year }.values.maxOrNull() ?: 1L
    val scrollState = rememberScrollState()
    // Records the scroll offset at the pointer's last enter or move; the tooltip compares it with
    // the current offset.
    val hoverScrollOffset = remember { mutableIntStateOf(scrollState.value) }
    val pointerPosition = remember { mutableStateOf(Offset.Unspecified) }
    TooltipArea(
        modifier = Modifier
            .onPointerEvent(PointerEventType.Enter) {
                pointerPosition.value = it.changes.first().position
                hoverScrollOffset.intValue = scrollState.value
            }
            .onPointerEvent(PointerEventType.Move) { event ->
                val position = event.changes.first().position
                // Only a real change of position refreshes the recorded offset. A Move at the same
                // position leaves it as it was, so a scroll since the last real movement still
                // hides the tooltip.
                if (position != pointerPosition.value) {
                    pointerPosition.value = position
                    hoverScrollOffset.intValue = scrollState.value
                }
            }
            .onPointerEvent(PointerEventType.Exit) {
                // Leaving the whole grid clears the hover even if no cell's Exit arrived.
                hoveredDate.value = null
            },
        delayMillis = 0,
        tooltip = {
            // No tooltip once the grid has scrolled under a resting pointer.
            val date = hoveredDate.value?.takeIf { hoverScrollOffset.intValue == scrollState.value } ?: return@TooltipArea
            val inRange = date.year == year && date <= data.through && data.from?.let { date >= it } ?: true
            Text(
                buildString {
                    append(date)
                    append(" · ")
                    // Uses the same in-range rule as the cells; an in-range day with no entry
                    // shows 0 commits.
                    if (inRange) {
                        append(data.days[date] ?: 0L)
                        append(" ").append(t("commits", "个提交"))
                    } else {
                        append(t("outside range", "范围外"))
                    }
                },
                Modifier
                    .background(Palette.field, RoundedCornerShape(4.dp))
                    .border(1.dp, Palette.line, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Palette.ink,
                fontSize = TypeScale.caption,
            )
        },
    ) { Row(
        Modifier.horizontalScroll(scrollState).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Matches the 18 dp month-label row at the top of each week column, so the weekday
            // labels line up with the cell rows.
            Spacer(Modifier.height(18.dp))
            // Only Mon, Wed, Fri and Sun (the even indexes) get text. The blank labels still take
            // 11 dp with the cells' 3 dp spacing, so every row stays aligned.
            listOf("Mon" to "一", "Tue" to "二", "Wed" to "三", "Thu" to "四", "Fri" to "五", "Sat" to "六", "Sun" to "日")
                .forEachIndexed { index, (english, chinese) ->
                    Text(
                        if (index % 2 == 0) t(english, chinese) else "",
                        Modifier.width(32.dp).height(11.dp),
                        fontSize = TypeScale.caption,
                        color = Palette.muted,
                    )
                }
        }
        repeat(weeks) { week ->
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                val weekStart = gridStart.plusDays(week * 7L)
                // A column gets a month number only when one of its seven days is the 1st of a
                // month in this year. softWrap is off so two-digit months stay on one line within
                // the 11 dp width.
                Text(
                    (0L..6L).map { weekStart.plusDays(it) }.firstOrNull { it.dayOfMonth == 1 && it.year == year }?.monthValue?.toString().orEmpty(),
                    Modifier.width(11.dp).height(18.dp),
                    fontSize = 9.sp,
                    color = Palette.muted,
                    softWrap = false,
                )
                repeat(7) { weekday ->
                    val date = gridStart.plusDays(week * 7L + weekday)
                    // The grid spills into the neighbouring years, so a cell counts only if it
                    // lies in the selected year and on or before the end date. When the period has
                    // a start, the cell must also fall on or after it; without a start there is no
                    // lower bound.
                    val inRange = date.year == year && date <= data.through && data.from?.let { date >= it } ?: true
                    val value = data.days[date] ?: 0L
                    // Out-of-range cells get the ground colour and empty days get the line colour.
                    // Other days get an accent alpha from 0.25 up to 1 for the busiest day; for
                    // example, 3 commits with a maximum of 12 gives 0.25 + 0.75 × 3 / 12 = 0.4375.
                    val colour = when {
                        !inRange -> Palette.ground
                        value == 0L -> Palette.line
                        else -> Palette.accent.copy(alpha = 0.25f + 0.75f * value / maximum)
                    }
                    // Exit clears the hover only if it still holds this cell's date. When the next
                    // cell's Enter has already stored its own date, this cell's late Exit leaves
                    // it in place.
                    Box(
                        Modifier
                            .size(11.dp)
                            .background(colour)
                            .onPointerEvent(PointerEventType.Enter) { hoveredDate.value = date }
                            .onPointerEvent(PointerEventType.Move) { hoveredDate.value = date }
                            .onPointerEvent(PointerEventType.Exit) { if (hoveredDate.value == date) hoveredDate.value = null }
                    )
                }
            }
        }
    }
    }
}
