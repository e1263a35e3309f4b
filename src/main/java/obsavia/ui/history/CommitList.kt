package obsavia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.RepoState
import obsavia.git.CommitInfo
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.logic.BranchColors
import obsavia.logic.GraphRow
import obsavia.ui.Avatar
import obsavia.ui.Hint
import obsavia.ui.Palette
import obsavia.ui.Settings
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.countOf
import obsavia.ui.hoverRow
import obsavia.ui.onRightClick
import obsavia.ui.rowHighlight
import obsavia.ui.t
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * A zone is required here because formatting an Instant with date/time fields throws without one.
 */
private val fullDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
  .withZone(ZoneId.systemDefault())

/**
 * No zone is needed; it only formats LocalDate values already converted to a zone.
 */
private val shortDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")

fun formatTime(seconds: Long): String = fullDate.format(Instant.ofEpochSecond(seconds))

/** A short age like "2h ago", or the day for older commits. */
fun relativeTime(seconds: Long, nowSeconds: Long, zone: ZoneId = ZoneId.systemDefault()): String {
  // A timestamp in the future gives a negative age, which shows as "just now". For example, 7,200
  // seconds shows as "2h ago".
  val ago = nowSeconds - seconds
  return when {
    ago < 60 -> t("just now", "刚刚")
    ago < 3_600 -> t("${ago / 60}m ago", "${ago / 60} 分钟前")
    ago < 86_400 -> t("${ago / 3_600}h ago", "${ago / 3_600} 小时前")
    else -> {
      // Past a day, calendar days in the given zone are counted rather than 86,400-second blocks.
      val then = Instant.ofEpochSecond(seconds).atZone(zone).toLocalDate()
      val now = Instant.ofEpochSecond(nowSeconds).atZone(zone).toLocalDate()
      val days = ChronoUnit.DAYS.between(then, now)
      when {
        // days <= 1 also catches 0, which a 24-hour span can give on a day made longer by a clock
        // change.
        days <= 1 -> t("yesterday", "昨天")
        days < 30 -> t("${days}d ago", "$days 天前")
        else -> shortDate.format(then)
      }
    }
  }
}

// The current time in epoch seconds, refreshed once a minute.
@Composable
fun rememberNowSeconds(): Long {
  // Starts from the current time. The loop is cancelled when the caller leaves composition.
  val now by produceState(Instant.now().epochSecond) {
    while (true) {
      delay(60_000)
      value = Instant.now().epochSecond
    }
  }
  return now
}

// Relative age at a glance, with the exact date-time as a hover hint.
@Composable
fun RelativeTime(seconds: Long, nowSeconds: Long, modifier: Modifier = Modifier) {
  Hint(formatTime(seconds), modifier) {
    Text(
      relativeTime(seconds, nowSeconds),
      color = Palette.muted,
      fontSize = TypeScale.small,
      softWrap = false,
      maxLines = 1,
    )
  }
}

// Branch/tag labels can be numerous (release/v1.x, fix/..., …); show this many
// chips and collapse the rest into a "+N".
private const val MAX_VISIBLE_REFS = 3

// Column widths shared by the graph header row and every commit row, so the columns
// line up at any scale.
private val AuthorColumn = 132.dp
private val DateColumn = 124.dp
private val HashColumn = 72.dp
private const val NEAR_END_ROWS = 200

/**
 * The commit history as a table: a column header on top, then one fixed-height row per
 * commit (graph · refs · subject · author · date · hash).
 */
@Composable
fun CommitList(
  state: RepoState,
  shown: List<Int>,
  selected: CommitInfo?,
  listState: LazyListState,
  onSelect: (CommitInfo) -> Unit,
  modifier: Modifier,
  onMenu: (CommitInfo) -> Unit = {},
  // Fetch the next page of history when the user scrolls near the end.
  onNearEnd: () -> Unit = {},
  // An optional trailing message shown as the last row.
  footer: String? = null,
  onFooter: (() -> Unit)? = null,
  // Lane to highlight; a hovered lane takes precedence, and the selected commit's lane is
  // the fallback.
  sidebarHighlight: Int? = null,
  historyInsets: CommitHistoryInsets? = null,
  // Optional external focus requester; one is remembered when null.
  focusRequester: FocusRequester? = null,
  // Uncommitted changes pinned as a virtual top row. 0 = hide.
  uncommitted: Int = 0,
  onUncommitted: () -> Unit = {},
) {
  val hoverLine = remember { mutableStateOf<Int?>(null) }
  val selectedLine = selected?.let { state.indexById[it.id]?.let { r -> state.rows[r].nodeTrack.line } }
  // Precedence is the hovered lane, then the sidebar's lane, then the selected commit's lane.
  // selectedLine is null when the selection has no graph row.
  val highlight = hoverLine.value ?: sidebarHighlight ?: selectedLine

  // Widest graph row; caps the number of lanes shown below.
  val widest = remember(state) { state.rows.maxOfOrNull { it.width } ?: 1 }
  // Shared clock for the relative dates, ticking once a minute.
  val now = rememberNowSeconds()

  // The collector runs for as long as the effect lives, so it reads the newest callback instead of
  // the one captured at launch.
  val latestOnNearEnd = rememberUpdatedState(onNearEnd)
  // Load the next page when the user scrolls within ~200 rows of the current end.
  LaunchedEffect(listState, shown.size) {
    FilterFlow(snapshotFlow {
      val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
      last >= shown.size - NEAR_END_ROWS
    }.distinctUntilChanged()).collect(NearEndCollector(latestOnNearEnd))
  }

  val focus = focusRequester ?: remember { FocusRequester() }
  val scope = rememberCoroutineScope()
  // Hoisted so keyboard jumps can also scroll the list (not just select).
  BoxWithConstraints(
    modifier
      .focusRequester(focus)
      // j/k and the arrows move the selection through the shown rows; Enter selects the
      // current (or first) row. Modified keys are left to other shortcuts.
      .onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown || event.isMetaPressed ||
          event.isCtrlPressed || event.isAltPressed || shown.isEmpty()
        ) {
          // Returning false passes the key on to other handlers. The empty check also matters
          // below, because coerceIn on the empty range 0..-1 would throw.
          return@onKeyEvent false
        }
        // indexOfFirst gives -1 when nothing is selected or the selection is filtered out of
        // shown, so Down, Up and Enter all clamp to row 0 and pick the first shown row.
        val currentPosition = shown.indexOfFirst { state.result.commits[it].id == selected?.id }
        val targetPosition = when (event.key) {
          Key.J, Key.DirectionDown -> (currentPosition + 1).coerceIn(shown.indices)
          Key.K, Key.DirectionUp -> (currentPosition - 1).coerceIn(shown.indices)
          Key.Enter -> currentPosition.coerceIn(shown.indices)
          else -> -1
        }
        if (targetPosition < 0) return@onKeyEvent false
        onSelect(state.result.commits[shown[targetPosition]])
        // targetPosition doubles as the LazyColumn item index: commit rows come first, the footer
        // is last, and the pinned uncommitted row sits outside the list.
        scope.launch { ScrollToItemAction(listState, targetPosition)() }
        true
      }
      .focusable(),
  ) {
    // Lanes may take up to 40% of the width, but never fewer than 10 are allowed.
    val maxLanes = maxOf(MIN_VISIBLE_LANES, (maxWidth * 0.4f / laneWidth).toInt())
    // At least one lane, even if every row reports width 0.
    val lanesShown = widest.coerceIn(1, maxLanes)
    Column(Modifier.fillMaxSize()) {
      ColumnHeader(lanesShown = lanesShown)
      HorizontalDivider()

      // Uncommitted changes pinned above the history, drawn on the head's lane.
      if (uncommitted > 0) {
        // Uses lane 0 when there is no head, the head has no row, or its lane is past lanesShown,
        // so the dashed node always lands inside the canvas.
        val headLane = state.headId?.let { id -> state.indexById[id]?.let { state.rows[it].node } }
          ?.takeIf { it < lanesShown } ?: 0
        UncommittedRow(count = uncommitted, lanesShown = lanesShown, headLane = headLane, onClick = onUncommitted)
      }

      // The list takes whatever height remains below the header and the optional pinned row.
      Box(Modifier.fillMaxWidth().weight(1f)) {
        // Space is reserved even when the custom scrollbar is hidden, so rows do not shift when it
        // appears.
        val reservedRight = if (historyInsets == null) 10.dp else CommitHistoryScrollbarWidth
        LazyColumn(
          // Leave room on the right for the scrollbar.
          Modifier.fillMaxSize().padding(end = reservedRight),
          state = listState,
          contentPadding = PaddingValues(bottom = historyInsets?.bottom ?: 0.dp),
        ) {
          items(
            shown.size,
            key = ItemKeyAt({ idx -> state.result.commits[idx as Int].id }, shown),
            contentType = ItemContentTypeAt(NullContentType, shown),
          ) { LazyItemContent(shown, state, lanesShown, selected, now, focus, onSelect, onMenu, highlight, hoverLine)(this, it) }
          // The footer is added after all commit rows, so it never shifts their indices.
          if (footer != null) {
            item(key = "footer") { CommitFooter(onFooter, footer)(this) }
          }
        }
        // The scrollbar overlays the padding reserved on the list's right edge.
        val barMod = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        if (historyInsets == null) {
          VerticalScrollbar(rememberScrollbarAdapter(listState), barMod)
        } else if (historyInsets.scrollbarVisible) {
          CommitHistoryScrollbar(listState, barMod)
        }
      }
    }  // Column
  }  // BoxWithConstraints
}

/** The column-header strip, aligned to the row columns below. */
@Composable
private fun ColumnHeader(lanesShown: Int) {
  Row(
    Modifier.fillMaxWidth().height(26.dp).padding(start = 12.dp, end = 18.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Equals the graph cell width plus CommitRow's 10.dp spacer. The end padding of 18.dp matches
    // a row's 8.dp end padding plus the list's 10.dp scrollbar reservation when historyInsets is
    // null.
    Spacer(Modifier.width(laneWidth * lanesShown + 10.dp)) // align under the graph
    Text(t("Description","描述"), color = Palette.faint, fontSize = TypeScale.caption, maxLines = 1,
      modifier = Modifier.weight(1f))
    Text(t("Author","作者"), color = Palette.faint, fontSize = TypeScale.caption, maxLines = 1,
      modifier = Modifier.width(AuthorColumn).padding(start = 8.dp))
    Text(t("Date","时间"), color = Palette.faint, fontSize = TypeScale.caption, maxLines = 1,
      modifier = Modifier.width(DateColumn).padding(start = 8.dp))
    Text(t("Hash","哈希"), color = Palette.faint, fontSize = TypeScale.caption, maxLines = 1,
      modifier = Modifier.width(HashColumn).padding(start = 8.dp))
  }
}

/** One fixed-height commit row — graph lane dots + refs chips + subject, then columns. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun CommitRow(
  c: CommitInfo, row: GraphRow, lanesShown: Int, isHead: Boolean,
  isSelected: Boolean, nowSeconds: Long, onClick: () -> Unit, onMenu: (CommitInfo) -> Unit,
  branchColors: BranchColors, highlight: Int?, onHoverLine: (Int?) -> Unit,
) {
  // Whether the pointer is over this row's graph cell, so disposal can clear the lane
  // highlight it set.
  val hovering = remember { mutableStateOf(false) }
  val latestOnHover = rememberUpdatedState(onHoverLine)
  // A row scrolled out or removed while hovered gets no Exit event, so it clears the lane
  // highlight on disposal. The hovering check keeps it from clearing a highlight that another row
  // set.
  DisposableEffect(Unit) { HoverDisposable(hovering, latestOnHover) }
  Row(
    Modifier.fillMaxWidth().height(Settings.rowHeight.dp)
      .onRightClick { onMenu(c) }
      .hoverRow()
      .rowHighlight(isSelected)
      .clickable(onClick = onClick)
      .padding(start = 12.dp, end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    GraphCell(
      row, lanesShown = lanesShown, isHeadCommit = isHead,
      modifier = Modifier
        // Hovering the graph cell highlights this commit's line.
        .onPointerEvent(PointerEventType.Enter) {
          hovering.value = true; latestOnHover.value(row.nodeTrack.line)
        }
        .onPointerEvent(PointerEventType.Exit) {
          hovering.value = false; latestOnHover.value(null)
        },
      isStash = c.isStash, highlight = highlight,
    )
    Spacer(Modifier.width(10.dp))
    // Refs, then the subject (which fills and elides) and its markers.
    c.refs.take(MAX_VISIBLE_REFS).forEach { RefChip(it, laneColor(branchColors.index(it) ?: row.nodeTrack.color)) }
    // With 5 refs, 3 chips are shown, then "+2".
    if (c.refs.size > MAX_VISIBLE_REFS) {
      Text(
        "+${c.refs.size - MAX_VISIBLE_REFS}",
        color = Palette.faint, fontSize = TypeScale.caption,
        modifier = Modifier.padding(end = 6.dp),
      )
    }
    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
      // weight(1f, false) lets the subject shrink and elide without filling the row, so the
      // markers sit right after the text. The trailing spacer takes up what remains.
      Text(
        c.shortMessage, color = if (c.isStash) Palette.muted else Color.Unspecified,
        fontSize = TypeScale.body,
        fontWeight = if (isHead) FontWeight.SemiBold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, false),
      )
      commitMarks(c).forEach { Marker(it) }
      Spacer(Modifier.weight(1f))
    }

    // Author (avatar + name), date, short hash.
    Row(
      Modifier.width(AuthorColumn).padding(start = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Avatar(c.author)
      Text(
        c.author, color = Palette.muted, fontSize = TypeScale.small,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
      )
    }
    RelativeTime(c.timeSeconds, nowSeconds, modifier = Modifier.width(DateColumn).padding(start = 8.dp))
    Text(
      c.id.take(7), color = Palette.faint, fontSize = TypeScale.small,
      fontFamily = codeFont, maxLines = 1,
      modifier = Modifier.width(HashColumn).padding(start = 8.dp),
    )
  }
}

// Text badges for a commit: merge, and whether the message has a body. Stashes get none.
fun commitMarks(c: CommitInfo): List<String> = buildList {
  if (c.isStash) return@buildList
  // More than one parent marks a merge commit.
  if (c.parents.size > 1) add(t("Merge", "合并"))
  // The trim drops blank lines at either end, so only a non-blank line after the subject counts.
  // "Fix x\n\nDetails" has a body; "Fix x\n\n" does not.
  val hasBody = c.fullMessage.trim().lineSequence().drop(1).any { it.isNotBlank() }
  if (hasBody) add(t("Has body", "有正文"))
}

/** A small, uncolored, text-only commit-attribute badge. */
@Composable
private fun Marker(label: String) {
  Text(
    label,
    color = Palette.muted, fontSize = TypeScale.caption,
    softWrap = false, maxLines = 1,
    modifier = Modifier.padding(start = 8.dp)
      .border(1.dp, Palette.faint, RoundedCornerShape(9.dp))
      .padding(horizontal = 7.dp, vertical = 1.dp),
  )
}

/**
 * The pinned "Uncommitted changes" row: a dashed accent node on the head's lane, joined
 * downward by a dashed line, with the file count.
 */
@Composable
private fun UncommittedRow(count: Int, lanesShown: Int, headLane: Int, onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().height(Settings.rowHeight.dp).hoverRow().clickable(onClick = onClick)
      .padding(start = 12.dp, end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Canvas(Modifier.width(laneWidth * lanesShown).fillMaxHeight()) {
      // x is the center of lane headLane: lane 2 sits 2.5 lane widths from the left edge.
      val cx = laneWidth.toPx() * headLane + laneWidth.toPx() / 2
      val midY = size.height / 2
      // The dashed line runs from the node down to the bottom edge, joining the history row below.
      drawLine(
        Palette.accent, Offset(cx, midY), Offset(cx, size.height),
        strokeWidth = 2.5.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
          floatArrayOf(3.dp.toPx(), 3.dp.toPx()), 0f,
        ),
      )
      drawCircle(
        Palette.accent, radius = 5.dp.toPx(), center = Offset(cx, midY), style = Stroke(
          width = 2.dp.toPx(),
          pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(3.dp.toPx(), 2.dp.toPx()), 0f,
          ),
        ),
      )
    }
    Spacer(Modifier.width(10.dp))
    Text(
      t("Uncommitted changes · " + countOf(count, "file"), "未提交的改动 · $count 个文件"),
      color = Palette.accentInk, fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold,
      modifier = Modifier.weight(1f),
    )
    Text(t("View →","查看 →"), color = Palette.muted, fontSize = TypeScale.small)
  }
}

/**
 * A ref chip: HEAD is ink on rail, stashes and tags are hollow with an outline, remote branches
 * are outlined in their lane color, the checked-out branch is a solid accent chip, and other
 * branches are tinted with their lane color.
 */
@Composable
private fun RefChip(ref: RefLabel, lane: Color) {
  val modifier = Modifier.padding(end = 6.dp).branchDrag(ref)
  when {
    // Kind checks come before isCurrent, so a HEAD, stash, tag or remote ref keeps its own style
    // even if isCurrent is set.
    ref.kind == RefKind.HEAD -> Chip(ref.name, Palette.ink, Palette.rail, modifier, bold = true)
    // Stash reference: hollow, with a line-colored outline.
    ref.kind == RefKind.STASH -> Chip(ref.name, Color.Transparent, Palette.muted, modifier, outline = Palette.line)
    ref.kind == RefKind.TAG -> Chip(ref.name, Color.Transparent, Palette.muted, modifier, outline = Palette.faint)
    ref.kind == RefKind.REMOTE -> Chip(ref.name, lane.copy(alpha = 0.08f), lane, modifier, outline = lane)
    ref.isCurrent -> Chip(ref.name, Palette.accent, Palette.onAccent, modifier, bold = true)
    else -> Chip(ref.name, lane.copy(alpha = 0.2f), lane, modifier)
  }
}

/** A squarish chip: fill, optional outline (a colored hairline keeps the lane color visible), text. */
@Composable
private fun Chip(label: String, fill: Color, text: Color, modifier: Modifier, outline: Color? = null, bold: Boolean = false) {
  val shape = RoundedCornerShape(3.dp)
  Text(
    label,
    color = text, fontSize = TypeScale.caption,
    fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Medium,
    softWrap = false, maxLines = 1,
    modifier = modifier
      .background(fill, shape)
      .let { if (outline != null) it.border(1.dp, outline, shape) else it }
      .padding(horizontal = 6.dp, vertical = 1.dp),
  )
}
