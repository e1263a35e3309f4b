/*
 * Shows a comparison of two refs in a repository. ComparisonView opens a ComparisonSession for the
 * request, keeps it open while its effect runs and closes it afterwards, then passes the open
 * session to ComparisonContents. ComparisonContents lays out a commit list beside a file list and
 * diff, which compare either the two endpoints directly or one common ancestor against the
 * right-hand ref. The commit list reads through two CommitPages, one per side, which pull pages
 * from the same session and keep their commits, paging and error in Compose state, so the lazy
 * list recomposes as pages arrive. Swapping, opening a commit and closing are not handled here;
 * they are reported through onRequest, onOpenCommit and onClose.
 */
package obsavia.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.CompareRequest
import obsavia.git.ComparisonSession
import obsavia.git.RefTarget
import obsavia.ui.Hint
import obsavia.ui.Icon
import obsavia.ui.Icons
import obsavia.ui.IconButton
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.history.Message
import obsavia.ui.history.DiffBody
import obsavia.ui.hoverRow
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow
import obsavia.ui.countOf
import obsavia.ui.history.relativeTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import obsavia.git.FileChange
import obsavia.logic.SourceDiff
import obsavia.logic.parseDiffLines
import obsavia.ui.GitMenuPopup
import obsavia.ui.MenuItem
import obsavia.ui.Segmented
import obsavia.ui.Settings
import obsavia.ui.history.DiffMode
import obsavia.ui.history.Loaded
import obsavia.git.CommitInfo

@Composable
fun ComparisonView(
    directory: File,
    request: CompareRequest,
    refs: List<RefTarget>,
    onRequest: (CompareRequest) -> Unit,
    onOpenCommit: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Load the comparison on IO; keyed on (directory, request, refs) so any change
    // re-runs the load. The opened session is kept until the effect leaves and is
    // released in `finally`, even when the effect is cancelled.
    var loaded by remember(directory, request, refs) {
        // Keying this remember on the same values as the effect resets the state to null on every
        // change, so the loading message replaces the old session instead of showing it while the
        // new one opens.
        mutableStateOf<Result<ComparisonSession>?>(null)
    }
    LaunchedEffect(directory, request, refs) {
        // Declared outside withContext so a session that open returned is still seen and closed in
        // finally, even if cancellation arrives right after the IO block finishes.
        var owned: ComparisonSession? = null
        try {
            withContext(Dispatchers.IO) {
                owned = ComparisonSession.open(directory, request)
            }
            // owned is a captured var, so the compiler cannot smart-cast it after the lambda;
            // checkNotNull turns it into a non-null value.
            loaded = Result.success(checkNotNull(owned))
            // Suspends until the keys change or the view leaves composition, so the session stays
            // open while it is displayed; close then happens only in finally.
            awaitCancellation()
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so this catch must come first; otherwise
            // leaving the screen would be shown as a failed comparison.
            throw e
        } catch (e: Exception) {
            // If open threw, owned is still null and finally has nothing to close.
            loaded = Result.failure(e)
        } finally {
            // The coroutine is already cancelled when finally runs, so NonCancellable is needed;
            // without it withContext would throw at once and the session would never be closed.
            withContext(NonCancellable + Dispatchers.IO) {
                owned?.close()
            }
        }
    }
    // Null while loading and also after a failure, so the ancestor chip below appears only for a
    // successful load.
    val session = loaded?.getOrNull()

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header bar with a bottom divider.
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "All commits" in muted text after a left chevron; clicking it closes the comparison.
            Row(
                Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .hoverRow()
                    .clickable(onClick = onClose)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.ChevronLeft, Palette.muted, size = 12.dp, strokeWidth = 2.5f)
                Text(t("All commits", "所有提交"), fontSize = TypeScale.small, color = Palette.muted)
            }
            Text(t("Compare", "比较"), fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold)
            // The right-hand label is shown first and highlighted, followed by the left-hand
            // label.
            RefPill(request.rightLabel, primary = true)
            Text("…", fontSize = TypeScale.body, color = Palette.faint)
            RefPill(request.leftLabel, primary = false)
            // Icon-only swap button; the hint explains the action on hover.
            Hint(t("Swap direction", "交换方向")) {
                IconButton(
                    icon = Icons.Swap,
                    onClick = {
                        onRequest(CompareRequest(request.right, request.left, request.rightLabel, request.leftLabel, request.generation + 1))
                    },
                )
            }
            Spacer(Modifier.weight(1f))
            // Once loaded, show a sha chip (single base), a count (criss-cross),
            // or "No common ancestor" (count==0).
            if (session != null) {
                // The number of merge bases picks the label: none, exactly one (a clickable short
                // sha) or several (just the count).
                when (session.bases.size) {
                    0 -> Text(
                        t("No common ancestor", "没有共同祖先"),
                        fontSize = TypeScale.small,
                        color = Palette.modified,
                    )
                    1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t("Common ancestor ", "共同祖先 "), fontSize = TypeScale.small, color = Palette.muted)
                        // Only the first seven characters are shown, but the click passes the full
                        // id to onOpenCommit.
                        val base = session.bases.single()
                        Text(
                            base.take(7), fontSize = TypeScale.small, color = Palette.link,
                            fontFamily = codeFont,
                            modifier = Modifier.clip(RoundedCornerShape(3.dp))
                                .clickable { onOpenCommit(base) }
                                .padding(horizontal = 2.dp),
                        )
                    }
                    else -> Text(
                        t("${session.bases.size} common ancestors", "${session.bases.size} 个共同祖先"),
                        fontSize = TypeScale.small,
                        color = Palette.modified,
                    )
                }
            }
        }
        HorizontalDivider()

        // Body: a loading line until the load resolves; on failure the error message
        // with both endpoints named.
        val result = loaded
        when {
            result == null -> Message(
                t("Resolving comparison…", "正在解析比较…"),
                Modifier.weight(1f).fillMaxWidth(),
            )
            result.isFailure -> Message(
                t(
                    "Couldn't compare ${request.rightLabel} with ${request.leftLabel}: ${result.exceptionOrNull()?.message}. The branch may have been deleted or renamed.",
                    "无法比较 ${request.rightLabel} 和 ${request.leftLabel}：${result.exceptionOrNull()?.message}，分支可能已被删除或改名。",
                ),
                Modifier.weight(1f).fillMaxWidth(),
            )
            else -> key(result.getOrThrow()) {
                ComparisonContents(result.getOrThrow(), onOpenCommit, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

/**
 * Compare Commits: lists the commits of both comparison endpoints, loading the target
 * pages first and then the current pages.
 */
@Composable
private fun CompareCommits(session: ComparisonSession, onOpen: (String) -> Unit, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // false builds the right-hand side and true the left-hand side; both read from the same
    // session.
    val target = remember(session) { CommitPages(session, false) }
    val current = remember(session) { CommitPages(session, true) }
    // Loads run one after the other, so the left side's first page starts only after the right
    // side's finishes. A failure in either is caught inside load and does not stop the other.
    LaunchedEffect(session) {
        target.load()
        current.load()
    }
    // Reference time in seconds, fixed for the lifetime of this composition.
    val now = remember { System.currentTimeMillis() / 1000 }
    LazyColumn(modifier = modifier) {
        // The helper returns a LazyListScope extension lambda; it is invoked here with the
        // LazyColumn's scope as receiver.
        CompareCommitsLazyContent(target, session, current, onOpen, now, scope)(this)
    }
}

// Lazy list content for a comparison: the right-hand side's commits first, then the left-hand side's.
internal fun CompareCommitsLazyContent(
    target: CommitPages,
    session: ComparisonSession,
    current: CommitPages,
    onOpen: (String) -> Unit,
    now: Long,
    scope: CoroutineScope,
): LazyListScope.() -> Unit = {
    compareCommitsGroup(onOpen, now, scope, target, session.request.rightLabel)
    compareCommitsGroup(onOpen, now, scope, current, session.request.leftLabel)
}

/**
 * Emits one side's rows in order: header, an empty notice, the commits, an error line and a More
 * button. Each key is prefixed with pages.left because both groups share one LazyColumn, where
 * keys must be unique. For example "header-false" and "header-true", or "false:<id>" and
 * "true:<id>" for a commit id that appears on both sides.
 */
private fun LazyListScope.compareCommitsGroup(
    onOpen: (String) -> Unit,
    now: Long,
    scope: CoroutineScope,
    pages: CommitPages,
    label: String
) {
    item(key = "header-${pages.left}") {
        Row(
            Modifier.fillMaxWidth().height(28.dp).background(Palette.panel)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t("Only in ", "仅在 "), color = Palette.muted, fontSize = TypeScale.small)
            Text(
                label,
                fontSize = TypeScale.small,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false)
            )
            // The English text converts the Long total to Int for countOf; the Chinese text
            // concatenates the Long directly.
            Text(
                t(" · " + countOf(pages.total.toInt(), "commit"), " · " + pages.total + " 个提交"),
                color = Palette.muted,
                fontSize = TypeScale.small
            )
        }
        HorizontalDivider()
    }
    // Based on the side's total count, not on the loaded list, so the notice does not flash while
    // the first page is still loading.
    if (pages.total == 0L) item(key = "empty-${pages.left}") {
        Text("No commits", Modifier.padding(14.dp), color = Palette.muted, fontSize = TypeScale.small)
    }
    // Keys are only unique if the session never returns the same commit id twice for one side
    // across pages.
    items(pages.commits, key = { "${pages.left}:${it.id}" }) { commit ->
        Column(
            Modifier.fillMaxWidth().height(46.dp).hoverRow()
                .clickable(onClick = remember(onOpen, commit) { { onOpen(commit.id) } })
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
        ) {
            Text(
                commit.shortMessage,
                fontSize = TypeScale.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                commit.author + " · " + relativeTime(commit.timeSeconds, now) + " · " + commit.id.take(7),
                color = Palette.muted,
                fontSize = TypeScale.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
    // The error row follows whatever commits loaded before the failure.
    pages.error?.let {
        item(key = "error-${pages.left}") {
            Text(it, Modifier.padding(14.dp), color = Palette.removed, fontSize = TypeScale.small)
        }
    }
    // Hidden until the first page has arrived, because the initial load comes from the effect in
    // CompareCommits and not from this button. After a failure, more is false, so the button
    // disappears.
    if (pages.more && pages.commits.isNotEmpty()) item(key = "more-${pages.left}") {
        TextButton(
            onClick = remember(scope, pages) { { scope.launch { pages.load() } } },
            enabled = !pages.busy
        ) {
            Text(if (pages.busy) "Loading…" else "More")
        }
    }
}

// Small rounded chip showing a ref name in the code font on a single ellipsized line;
// primary refs get a raised background and accent ink.
@Composable
private fun RefPill(label: String, primary: Boolean) {
    // Capped at 260dp so long ref names are ellipsized instead of pushing the rest of the header
    // away.
    Text(
        label,
        modifier =
            Modifier.widthIn(max = 260.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (primary) Palette.raised else Palette.panel)
                .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (primary) Palette.accentInk else Palette.ink,
        fontSize = TypeScale.small,
        fontFamily = codeFont,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Body of the comparison view: the commit list pane, the header with the
// endpoint and mode switches, and the file diff pane.
@Composable
private fun ComparisonContents(
    session: ComparisonSession,
    onOpenCommit: (String) -> Unit,
    modifier: Modifier
) {
    // Starts in endpoint mode when there is no merge base; the mode switch below is hidden then,
    // so it stays that way.
    var endpoints by remember { mutableStateOf(session.bases.isEmpty()) }
    // A single base is preselected; with several, it stays null until the user picks one.
    var baseOid by remember { mutableStateOf(session.bases.singleOrNull()) }
    var choosingBase by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(Settings.defaultDiffMode) }
    // The selected file resets whenever the endpoint mode or comparison base changes.
    var selected by remember(endpoints, baseOid) { mutableStateOf<FileChange?>(null) }
    val target = session.request.rightLabel
    val source = session.request.leftLabel
    Row(
        modifier,
        verticalAlignment = Alignment.Top
    ) {
        CompareCommits(session, onOpenCommit, Modifier.width(380.dp).fillMaxHeight())
        VerticalDivider()
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().height(36.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = if (endpoints) "$source → $target" else t("Common ancestor → $target", "共同祖先 → $target"),
                    modifier = Modifier.weight(1f),
                    color = Palette.muted,
                    fontSize = TypeScale.small,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                // The base chooser appears only in ancestor mode and only when there is more than
                // one base to pick from.
                if (!endpoints && session.bases.size > 1) {
                    TextButton({ choosingBase = true }) {
                        Text(
                            baseOid?.take(7) ?: t("Choose common ancestor…", "选择共同祖先…"),
                            fontSize = TypeScale.small
                        )
                    }
                }
                // With no bases there is nothing to diff from, so only the unified/split switch is
                // shown.
                if (session.bases.isNotEmpty()) Segmented(
                    listOf(
                        false to t("From common ancestor", "从共同祖先"),
                        true to t("Endpoints", "直接比较两端")
                    ),
                    endpoints
                ) { endpoints = it }
                Segmented(
                    listOf(
                        DiffMode.Unified to t("Unified", "统一"),
                        DiffMode.Split to t("Split", "并排")
                    ),
                    mode
                ) { mode = it }
            }
            // Every base is offered by its full oid; picking one sets baseOid, which also resets
            // the selected file through the keyed remember above.
            if (choosingBase) GitMenuPopup(
                session.bases.map { oid -> MenuItem(oid) { baseOid = oid } },
                { choosingBase = false }
            )
            HorizontalDivider()
            val panel = Modifier.fillMaxWidth().weight(1f)
            // Ancestor mode with several bases and none chosen cannot list files, so a prompt is
            // shown instead. With one base, baseOid was preset; with none, endpoints is forced on.
            if (!endpoints && baseOid == null && session.bases.isNotEmpty()) Message(t("Several common ancestors: choose one to compare files", "有多个共同祖先，请选择一个再比较文件"), panel)
            else Loaded(Triple(session, endpoints, baseOid), panel, { session.files(endpoints, baseOid) }) { files ->
                val item = selected ?: files.firstOrNull()
                Row(panel) {
                    Column(Modifier.width(300.dp).fillMaxHeight()) {
                        Row(
                            Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(t(countOf(files.size, "file"), "${files.size} 个文件"), modifier = Modifier.weight(1f), color = Palette.muted, fontSize = TypeScale.small)
                            // The summary totals add the additions and deletions of every file in
                            // the list.
                            Text("+${files.sumOf { it.additions }}", color = Palette.added, fontSize = TypeScale.small)
                            Text("−${files.sumOf { it.deletions }}", color = Palette.removed, fontSize = TypeScale.small)
                        }
                        HorizontalDivider()
                        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                            items(files) { file ->
                                val active = file == item
                                Row(
                                    Modifier.fillMaxWidth().height(28.dp)
                                        .background(if (active) Palette.raised else Palette.panel)
                                        .clickable { selected = file }
                                        .padding(horizontal = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(
                                        file.path,
                                        modifier = Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand),
                                        color = Palette.ink,
                                        fontSize = TypeScale.body,
                                        overflow = TextOverflow.MiddleEllipsis, softWrap = false, maxLines = 1
                                    )
                                    Text("+${file.additions}", color = Palette.added, fontSize = TypeScale.small)
                                    Text("−${file.deletions}", color = Palette.removed, fontSize = TypeScale.small)
                                }
                            }
                        }
                    }
                    VerticalDivider()
                    val diff = Modifier.weight(1f).fillMaxHeight()
                    if (item == null) Message(t("No file differences", "没有文件差异"), diff)
                    else Loaded(session to item, diff, { SourceDiff(parseDiffLines(session.diff(item)), session.sources(item)) }) { parsed ->
                        DiffBody(parsed.lines, mode, diff, sources = parsed.sources)
                    }
                }
            }
        }
    }
}

/** A side of the compare screen: its loaded commits, paging state, and total count. */
internal class CommitPages(val session: ComparisonSession, val left: Boolean) {
    /**
     * Each field is Compose state, so the lazy list recomposes when a page is appended or paging
     * state changes.
     */
    var commits by mutableStateOf<List<CommitInfo>>(emptyList())
    var more by mutableStateOf(true)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /** Commit count on this side. */
    val total: Long get() = if (left) session.counts[0] else session.counts[1]

    /** Loads the next page, skipping when busy or exhausted; failures surface on screen. */
    suspend fun load() {
        // There is no suspension between this check and setting busy, so callers on the same UI
        // dispatcher (the initial effect and the More button) cannot both start a load.
        if (busy || !more) return
        busy = true
        try {
            // No offset is passed, so the session must keep each side's paging position;
            // CommitPages only appends what it gets.
            val page = withContext(Dispatchers.IO) { session.load(left) }
            // A new list is assigned rather than mutating the old one, so the state change is
            // noticed and the list recomposes.
            commits = commits + page.commits
            more = page.hasMore
        } catch (e: CancellationException) {
            // A cancelled load leaves error unset and more still true, so it can be retried;
            // finally still clears busy.
            throw e
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message. Setting more to false
            // stops further paging and removes the More button.
            error = e.message ?: e.toString()
            more = false
        } finally {
            // Always cleared, including on cancellation, so a later load call is not blocked.
            busy = false
        }
    }
}
