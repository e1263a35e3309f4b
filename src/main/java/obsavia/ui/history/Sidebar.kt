/*
 * Builds a sidebar that lists git refs in Branches, Remotes and Tags sections, with any extra
 * entry groups after them, and supports keyboard navigation. For each section, refs are filtered
 * by kind and by the filter text, built into a tree with buildRefTree, and flattened with
 * flattenRefTree. The flattening uses a collapse predicate that reads one shared set of collapsed
 * keys, which section headers and folder rows also toggle. Navigation and rendering run the same
 * flatten-and-collapse pass, so a focused ref maps to its lazy-list index for scrolling.
 * branchDetail converts per-branch sync facts into the text and styling flags that a leaf row
 * shows.
 */
package obsavia.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.GitRepo
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.logic.BranchColors
import obsavia.logic.RefRow
import obsavia.logic.buildRefTree
import obsavia.logic.flattenRefTree
import obsavia.ui.Hint
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.onRightClick
import obsavia.ui.rowHighlight
import obsavia.ui.syncLabel
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.launch

/** Days since the last commit before a branch reads as stale. */
const val STALE_DAYS = 30

// Ref sections in display order, with their localized titles.
private val sections: List<Pair<String, RefKind>>
    get() = listOf(
        t("Branches", "本地分支") to RefKind.BRANCH,
        t("Remotes", "远程") to RefKind.REMOTE,
        t("Tags", "标签") to RefKind.TAG
    )

// Identifies a ref by kind and name, independent of its target commit.
internal val RefLabel.identity: Pair<RefKind, String>
    get() = kind to name

/** Turns a branch's sync facts into the detail shown on its row. */
fun branchDetail(sync: GitRepo.BranchSync, nowSeconds: Long): BranchDetail {
    // Whole days come from integer division of elapsed seconds. For example, 100,000 seconds gives
    // 100,000 / 86,400 = 1. If either timestamp is not positive, days stays 0, so the branch never
    // reads as stale.
    val days = if (sync.lastCommitSeconds > 0 && nowSeconds > 0)
        (nowSeconds - sync.lastCommitSeconds) / 86_400 else 0
    // A commit dated after nowSeconds gives a negative day count, so it is treated as fresh.
    val stale = days >= STALE_DAYS
    // This local String shadows the sync parameter from here on, but the initializer still reads
    // the parameter. A null ahead yields an empty label. A null behind counts as 0.
    val sync = sync.ahead?.let { syncLabel(it, sync.behind ?: 0) }.orEmpty()
    val age = if (stale) t("${days}d ago", "$days 天前") else ""
    // Empty parts are dropped, so the separator only appears when both parts exist. For example,
    // sync counts plus 45 stale days give "<sync> · 45d ago", and mono turns false.
    val text = listOf(sync, age).filter { it.isNotEmpty() }.joinToString(" · ")
    return BranchDetail(text, stale, mono = sync.isNotEmpty() && age.isEmpty())
}

/**
 * A unified left sidebar listing all refs grouped into
 * Branches / Remotes / Tags sections, followed by any extra groups.
 */
@Composable
fun RefSidebar(
    refs: List<RefTarget>,
    filter: String,
    onSelect: (RefTarget) -> Unit,
    modifier: Modifier,
    onBranchOpen: (RefTarget) -> Unit = {},
    onBranchMenu: (RefTarget) -> Unit = {},
    branchColors: BranchColors = BranchColors.none,
    onHover: (RefTarget?) -> Unit = {},
    groups: List<SidebarGroup> = emptyList(),
    sync: Map<String, GitRepo.BranchSync> = emptyMap(),
    nowSeconds: Long = 0,
    repositoryDirectory: File? = null
) {
    // Collapsed sections / folders by key. Tags start collapsed.
    val collapsed = remember { mutableStateOf(setOf("${RefKind.TAG}:")) }
    // While filtering, every section and folder renders expanded whatever the collapsed set holds,
    // so no match can hide inside a collapsed node.
    val filtering = filter.isNotBlank()

    // Trees are rebuilt only when the refs or the filter change.
    val trees = remember(refs, filter) {
        // The list is indexed in the same order as sections, and later code reads trees[index] by
        // that index. Each pair holds the number of matching refs and the tree built from them.
        // The match is case-insensitive against the trimmed filter, and an empty filter matches
        // every name.
        sections.map { (_, kind) ->
            val matching = refs.filter {
                it.label.kind == kind && it.label.name.contains(filter.trim(), true)
            }
            matching.size to buildRefTree(matching)
        }
    }
    val listState = rememberLazyListState()
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Keyed on the directory, so switching repositories drops the focused ref.
    val focused = remember(repositoryDirectory) {
        mutableStateOf<Pair<RefKind, String>?>(null)
    }

    // The navigable branch rows in render order, with their position in the
    // lazy list — derived from the same flatten+collapse the list renders.
    val navigable = buildList {
        // The position counts lazy-list items in the order the LazyColumn emits them: one header
        // per section, then one item per flattened row when the section is expanded. Example:
        // Branches expanded with a folder and one ref, and Remotes collapsed. That gives header 0,
        // folder 1, ref 2, Remotes header 3. Groups are emitted after every ref section, so they
        // never shift these indices.
        var position = 0
        sections.forEachIndexed { index, (_, kind) ->
            position++ // the section header row
            val sectionKey = "$kind:"
            // This condition and the predicate below must stay identical to the ones in the
            // LazyColumn, or the stored positions scroll to the wrong row.
            if (filtering || sectionKey !in collapsed.value) {
                flattenRefTree(trees[index].second) { path ->
                    !filtering && sectionKey + path in collapsed.value
                }.forEach { row ->
                    row.node.ref?.let { add(it to position) }
                    position++
                }
            }
        }
    }
    // Returns true only for keys it handles. Other key-downs are left for other handlers, as are
    // any presses with Meta, Ctrl or Alt.
    val onKey: (KeyEvent) -> Boolean = onKey@{ event ->
        if (event.type != KeyEventType.KeyDown || event.isMetaPressed ||
            event.isCtrlPressed || event.isAltPressed || navigable.isEmpty()
        ) return@onKey false
        // Yields -1 when nothing is focused or the focused ref is no longer listed.
        val index = navigable.indexOfFirst { it.first.label.identity == focused.value }
        // From index -1, J gives 0, K gives -2 and Enter gives -1. Clamping turns all three into
        // the first navigable ref.
        val target = when (event.key) {
            Key.J, Key.DirectionDown -> index + 1
            Key.K, Key.DirectionUp -> index - 1
            Key.Enter -> index
            else -> return@onKey false
        }
        // Clamping makes both ends sticky, so K on the first ref or J on the last reselects that
        // same ref.
        val clamped = target.coerceIn(navigable.indices)
        val (ref, listIndex) = navigable[clamped]
        // Focus is stored by kind and name rather than by the RefTarget, so it survives when refs
        // are rebuilt.
        focused.value = ref.label.identity
        onSelect(ref)
        // Scrolling suspends, so it runs in the composition-bound scope instead of inside the key
        // handler.
        scope.launch { scrollToItem(listState, listIndex) }
        true
    }
    // The same FocusRequester is handed to every leaf row built below.
    Box(modifier
        .focusRequester(focus)
        .onKeyEvent(onKey)
        .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // The end padding leaves room for the scrollbar overlaid at the end edge.
        LazyColumn(Modifier.fillMaxSize().padding(end = 10.dp), listState) {
            sections.forEachIndexed { index, (title, kind) ->
                val count = trees[index].first
                val root = trees[index].second
                val sectionKey = "$kind:"
                val expanded = filtering || sectionKey !in collapsed.value
                // The header key is "<kind>:", the same string used in the collapsed set. That is
                // how the initial TAG entry starts the Tags section collapsed.
                item(key = sectionKey) { RefSectionItem(title, count, expanded, sectionKey, collapsed)(this) }
                // Acts as a continue: a collapsed section shows only its header.
                if (!expanded) return@forEachIndexed
                // A folder counts as collapsed when its section key plus its path is in the set,
                // except while filtering.
                val flat = flattenRefTree(root) { path ->
                    !filtering && sectionKey + path in collapsed.value
                }
                // Keys are prefixed with the section key, so equal paths in different sections
                // stay distinct.
                items(flat.size, key = { sectionKey + flat[it].node.path }) { i ->
                    val row = flat[i]
                    val ref = row.node.ref
                    // A node without a ref is a folder. Only nodes that carry a ref become leaves
                    // and navigation targets.
                    if (ref == null) {
                        val folderKey = sectionKey + row.node.path
                        // The folder's toggle key uses the same section-plus-path form that the
                        // collapse predicate checks.
                        FolderRow(row, !filtering && folderKey in collapsed.value, RefToggleAction(folderKey, collapsed))
                    } else {
                        RefLeafContent(row, ref, branchColors, sync, onHover, focused, onSelect, onBranchOpen, onBranchMenu,
                            nowSeconds, focus)()
                    }
                }
            }
            // Extra sections below the refs:
            groups.forEach { group ->
                // While filtering, groups narrow with the same substring
                // filter; a group with nothing left matching disappears.
                val entries = if (filtering) group.entries.filter {
                    // Uses the same trimmed, case-insensitive match that the ref sections use.
                    it.name.contains(filter.trim(), ignoreCase = true)
                } else group.entries
                // Without a filter, even an empty group still shows its header.
                if (filtering && entries.isEmpty()) return@forEach
                // The "group:" prefix keeps group keys apart from ref section keys in the shared
                // collapsed set. Groups are not in navigable, so J and K skip them.
                val sectionKey = "group:${group.key}"
                val expanded = filtering || sectionKey !in collapsed.value
                item(key = sectionKey) { RefSectionItem(group.title, entries.size, expanded, sectionKey, collapsed)(this) }
                // Entry keys add "/" after the section key, keeping them distinct from the header
                // key.
                if (expanded) items(
                    entries.size,
                    key = { sectionKey + "/" + entries[it].key }
                ) { i ->
                    val entry = entries[i]
                    GroupEntryRow(entry)
                }
            }
        }
        VerticalScrollbar(rememberScrollbarAdapter(listState),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

// Muted section header.
@Composable internal fun SectionHeader(
    title: String, count: Int, expanded: Boolean, onClick: () -> Unit
) {
    // The whole 28dp row is clickable, so a click anywhere toggles the section.
    Row(
        Modifier.fillMaxWidth().height(28.dp).clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Chevron(expanded)
        // The weighted title takes the free width, which pushes the count to the end edge.
        Text(title, Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TypeScale.small,
            fontWeight = FontWeight.Medium)
        Text("$count", color = Palette.faint, fontSize = TypeScale.caption)
    }
}

// A collapsible folder inside a section — compact and indented by depth.
@Composable private fun FolderRow(row: RefRow, collapsed: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(25.dp).clickable(onClick = onClick)
            .indented(row.depth),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is inverted because the chevron expects an expanded state.
        Chevron(!collapsed)
        Text(row.node.name, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = TypeScale.body,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// A ref leaf: the folder-stripped name, a lane-colored marker when the ref has
// a lane color, and the branch's sync/age detail right-aligned and faint.
@OptIn(ExperimentalComposeUiApi::class)
@Composable internal fun RefLeafRow(
    row: RefRow,
    ref: RefTarget,
    selected: Boolean,
    colorIndex: Int?,
    detail: BranchDetail?,
    onHover: (RefTarget?) -> Unit,
    onClick: () -> Unit,
    onOpen: () -> Unit,
    onMenu: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val current = ref.label.isCurrent
    // The pointer handlers below keep their first lambdas, so they read the latest onHover through
    // this state instead of a stale capture.
    val onHoverCurrent = rememberUpdatedState(onHover)
    // Tracks whether the pointer is over this row, for use when the row leaves composition.
    val pointerInside = remember { mutableStateOf(false) }
    // A row disposed while hovered clears the hover.
    DisposableEffect(Unit) { RefLeafHoverDisposer(pointerInside, onHoverCurrent) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(25.dp)
            .branchDrag(ref.label)
            .onPointerEvent(PointerEventType.Enter) {
                pointerInside.value = true
                // Hover reports the ref on Enter and null on Exit.
                onHoverCurrent.value(ref)
            }
            .onPointerEvent(PointerEventType.Exit) {
                pointerInside.value = false
                onHoverCurrent.value(null)
            }
            .onRightClick(onMenu)
            .rowHighlight(selected)
            .combinedClickable(onDoubleClick = onOpen, onClick = onClick)
            .indented(row.depth),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reserve the marker column so labels align.
        // current = ringed lane node; remote = hollow ring; local = solid lane dot.
        Canvas(Modifier.width(14.dp).height(10.dp)) {
            // Without a lane color, the 14dp column stays empty but still reserves its width.
            if (colorIndex == null) return@Canvas
            val color = laneColor(colorIndex)
            // The marker centre sits 4dp from the leading edge, at half the canvas height.
            val c = Offset(4.dp.toPx(), size.height / 2)
            when {
                // The current ref gets three concentric circles of 5dp, 3dp and 1.5dp radius,
                // drawn outermost first so each one covers the last.
                current -> {
                    drawCircle(color, 5.dp.toPx(), c)
                    drawCircle(Palette.node, 3.dp.toPx(), c)
                    drawCircle(Palette.rail, 1.5.dp.toPx(), c)
                }
                ref.label.kind == RefKind.REMOTE -> {
                    // A remote draws only a 1.5dp stroke, which leaves the centre hollow.
                    drawCircle(color, 3.5.dp.toPx(), c, style = Stroke(1.5.dp.toPx()))
                }
                else -> drawCircle(color, 4.dp.toPx(), c)
            }
        }
        Text(
            row.node.name,
            Modifier.weight(1f, fill = false),
            color = when {
                current -> Palette.accentInk
                // The current ref's colour takes precedence over the stale colour.
                detail?.stale == true -> Palette.muted // stale recedes
                else -> colors.onSurface
            },
            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = TypeScale.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A row with no detail, or with empty detail text, shows no spacer and no trailing text.
        if (detail != null && detail.text.isNotEmpty()) {
            Spacer(Modifier.weight(1f))
            // Mono digits only when the text is pure sync counts.
            Text(detail.text, Modifier.padding(start = 6.dp), color = Palette.faint,
                fontSize = TypeScale.caption,
                fontFamily = if (detail.mono) codeFont else null,
                maxLines = 1)
        }
    }
}

// A group entry: name leading, detail right-aligned faint —
// the same row grammar as branch leaves, minus the lane marker.
@Composable private fun GroupEntryRow(entry: SidebarEntry) {
    // The Hint wraps the whole row, so the whole row carries entry.hint.
    Hint(entry.hint) {
        Row(
            Modifier.fillMaxWidth().height(25.dp)
                .onRightClick(entry.onMenu)
                .combinedClickable(onDoubleClick = entry.onOpen, onClick = {})
                .indented(0),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Marker column, so names align with branch rows; a dot marks the current entry.
            Canvas(Modifier.width(14.dp).height(10.dp)) {
                // Only the current entry draws a dot. Other rows leave the marker column blank, so
                // names still line up.
                if (entry.current) drawCircle(
                    Palette.accent, 3.5.dp.toPx(), Offset(4.dp.toPx(), size.height / 2)
                )
            }
            // The weighted name fills the space between the marker and the detail.
            Text(
                entry.name,
                Modifier.weight(1f),
                color = if (entry.current) Palette.accentInk else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (entry.current) FontWeight.SemiBold else FontWeight.Normal,
                fontSize = TypeScale.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(8.dp))
            // The detail is capped at 110dp and ellipsized. The warning colour replaces the faint
            // one.
            Text(
                entry.detail,
                Modifier.widthIn(max = 110.dp),
                color = if (entry.warning) Palette.modified else Palette.faint,
                fontSize = TypeScale.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

// The 10dp disclosure chevron at the row's leading edge, rotated down when expanded.
@Composable private fun Chevron(expanded: Boolean) {
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(Modifier
        .padding(end = 4.dp)
        .size(10.dp)
        .rotate(if (expanded) 90f else 0f)) {
        // The path is an open ">" shape, r wide and 2r tall, centred in the 10dp box. Rotating it
        // by 90° turns it to point down.
        val c = Offset(size.width / 2, size.height / 2)
        val r = 2.5.dp.toPx()
        val path = Path().apply {
            moveTo(c.x - r / 2, c.y - r)
            lineTo(c.x + r / 2, c.y)
            lineTo(c.x - r / 2, c.y + r)
        }
        // The stroke draws only the two strokes of the shape, because the path is left open.
        drawPath(path, color, style = Stroke(1.5.dp.toPx()))
    }
}

// Indent grows with tree depth.
private fun Modifier.indented(depth: Int) =
    padding(start = (10 + 14 * (depth + 1)).dp, end = 8.dp)
