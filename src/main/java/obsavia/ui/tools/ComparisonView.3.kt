package obsavia.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.ComparisonSession
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.countOf
import obsavia.ui.hoverRow
import obsavia.ui.history.relativeTime
import obsavia.ui.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun LazyListScope.compareCommitsGroup(
    onOpen: (String) -> Unit,
    now: Long,
    scope: CoroutineScope,
    pages: CommitPages,
    label: String
) {
    // Every key carries pages.left because both groups share one lazy list, and a duplicate key
    // there throws. The two CommitPages must differ in left.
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
            // countOf takes an Int, so total is narrowed here, while the Chinese text prints the
            // Long as it is.
            Text(
                t(" · " + countOf(pages.total.toInt(), "commit"), " · " + pages.total + " 个提交"),
                color = Palette.muted,
                fontSize = TypeScale.small
            )
        }
        HorizontalDivider()
    }
    // A group with no commits keeps its header and shows this line under it.
    if (pages.total == 0L) item(key = "empty-${pages.left}") {
        Text("No commits", Modifier.padding(14.dp), color = Palette.muted, fontSize = TypeScale.small)
    }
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
    pages.error?.let {
        item(key = "error-${pages.left}") {
            Text(it, Modifier.padding(14.dp), color = Palette.removed, fontSize = TypeScale.small)
        }
    }
    // More needs at least one loaded commit. It stays disabled while busy, so a second load cannot
    // start before the first ends.
    if (pages.more && pages.commits.isNotEmpty()) item(key = "more-${pages.left}") {
        TextButton(
            onClick = remember(scope, pages) { { scope.launch { pages.loadMore() } } },
            enabled = !pages.busy
        ) {
            Text(if (pages.busy) "Loading…" else "More")
        }
    }
}
