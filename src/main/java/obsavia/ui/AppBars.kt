/*
 * Builds the Compose pieces that frame the window: a sidebar row for workspace entries, a bar for
 * an active path filter, the title toolbar with repo picker, branch chip, sync buttons and search
 * field, and a bottom status bar. Data comes in as parameters and user actions leave through
 * callbacks the caller supplies; the only local state is Toolbar's measured title bounds and
 * SearchField's focus tracking. Toolbar embeds SearchField and derives button enablement from
 * loading, netBusy and the working tree. PathFilterBar and StatusBar both count commits from a
 * LoadResult and change their wording when it is truncated. Every visible string goes through t
 * with an English and a Chinese variant.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import obsavia.RepoState
import obsavia.git.LoadResult

/**
 * Fixed height of the Toolbar row; it is internal, so other code in the module can match it.
 */
internal val TitleBarHeight = 52.dp

/**
 * A 28dp clickable row in which selection raises the background, switches the icon tint to
 * accentInk and bolds the label.
 */
@Composable internal fun WorkspaceItem(
    label: String,
    icon: String,
    selected: Boolean,
    badge: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (selected) Palette.raised else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, if (selected) Palette.accentInk else Palette.muted, size = 15.dp)
        // The label's weight takes all remaining width, which pins the badge to the right edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = TypeScale.body,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The badge appears only for positive counts, so zero or negative values show nothing.
        if (badge > 0) {
            Text(
                badge.toString(),
                modifier = Modifier
                    .background(Palette.accent, RoundedCornerShape(8.dp))
                    .padding(horizontal = 6.dp),
                color = Palette.onAccent,
                fontSize = TypeScale.caption,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Bar showing the active path filter, how many loaded commits touch it, and a link to clear it. */
@Composable internal fun PathFilterBar(path: String, result: LoadResult, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .background(Palette.accent.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(t("Only", "只看"), color = Palette.muted, fontSize = TypeScale.small)
        // A weight with fill = false lets a long path shrink and ellipsize without claiming space
        // when it is short.
        Text(
            path,
            modifier = Modifier.weight(1f, fill = false),
            fontSize = TypeScale.small,
            fontFamily = codeFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // n is the size of the commits already in this result, not a total for the repository.
        val n = result.commits.size
        Text(
            when {
                // When the result is truncated, the text says "Loaded" because more matching
                // commits may exist beyond those fetched.
                result.truncated -> t("Loaded ${countOf(n, "commit")} that touch it", "已加载 $n 个改动它的提交")
                else -> t("${countOf(n, "commit")} touch it", "$n 个改动它的提交")
            },
            color = Palette.muted,
            fontSize = TypeScale.small,
            maxLines = 1,
        )
        // The flexible spacer pushes the clear link to the far right.
        Spacer(Modifier.weight(1f))
        Text(
            t("Show all commits", "显示全部提交"),
            modifier = Modifier.clickable(onClick = onClear),
            color = Palette.link,
            fontSize = TypeScale.small,
        )
    }
}

/**
 * Joins the non-zero parts with a space: ahead 3 and behind 1 give "↑3 ↓1", ahead 2 and behind 0
 * give "↑2", and both zero give an empty string.
 */
internal fun syncLabel(ahead: Int, behind: Int): String = listOfNotNull(
    if (ahead > 0) "↑$ahead" else null,
    if (behind > 0) "↓$behind" else null,
).joinToString(" ")

/**
 * The start value is the row's leading padding. The optional callbacks default to no-ops, and the
 * branch, ahead and behind values may be null.
 */
@Composable internal fun Toolbar(
    state: RepoState?,
    loading: Boolean,
    start: Dp,
    query: String,
    onQuery: (String) -> Unit,
    onOpen: ((IntOffset) -> Unit),
    onRefresh: () -> Unit,
    netBusy: Boolean,
    onPull: () -> Unit,
    onFetch: () -> Unit = {},
    onPush: () -> Unit,
    canStash: Boolean,
    onStash: () -> Unit,
    searchFocus: FocusRequester? = null,
    onPullMenu: () -> Unit = {},
    onPushMenu: () -> Unit = {},
    onSearchEscape: () -> Unit = {},
    // `null` hides the current-branch chip.
    branch: String? = null,
    ahead: Int? = null,
    behind: Int? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TitleBarHeight)
            .padding(start = start, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Holds the title's bounds in window coordinates, refreshed on every layout pass. It is
        // null until the first positioning, so a click before layout opens nothing.
        var titleBounds by remember { mutableStateOf<Rect?>(null) }
        // Converts 4dp to pixels at the current density. With bounds left 120.6 and bottom 40.3 at
        // density 2, the picker opens at IntOffset(120, 48), because toInt truncates.
        val gap = with(LocalDensity.current) { 4.dp.roundToPx() }
        // The repo picker opens just below the title, at its left edge.
        Row(
            modifier = Modifier
                .onGloballyPositioned { titleBounds = it.boundsInWindow() }
                .clip(RoundedCornerShape(5.dp))
                .clickable(enabled = !loading && !netBusy) { titleBounds?.let { onOpen(IntOffset(it.left.toInt(), it.bottom.toInt() + gap)) } }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Without a repository state, the title becomes a prompt to open one and still
            // triggers the picker.
            Text(state?.repo?.displayName ?: t("Open repository", "打开仓库"), fontWeight = FontWeight.SemiBold, fontSize = TypeScale.title, maxLines = 1)
            Icon(Icons.ChevronDown, Palette.muted, size = 10.dp, strokeWidth = 3f)
        }
        // The branch chip needs both a loaded state and a non-null branch.
        if (state != null && branch != null) {
            Text(
                branch,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .background(Palette.raised)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Palette.accentInk,
                fontSize = TypeScale.small,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        Spacer(Modifier.weight(1f))
        // The spinner depends only on loading, so it also shows before any repository state
        // exists.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        // The action buttons and the search field are shown only once a repository is loaded.
        if (state != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // Refresh only needs idle load and network work; unlike the sync actions, it does
                // not require a working tree.
                ToolButton(t("Refresh", "刷新"), Icons.Refresh, !loading && !netBusy, onRefresh)
                // Sync actions need a working tree and no load or network operation in progress.
                val canSync = !loading && !netBusy && state.repo.workTree != null
                ToolButton(t("Fetch", "获取"), Icons.Fetch, canSync, onFetch)
                // Pull and Push also get a menu callback and a count, where a null behind or ahead
                // becomes 0.
                ToolButton(t("Pull", "拉取"), Icons.Pull, canSync, onPull, onPullMenu, behind ?: 0)
                ToolButton(t("Push", "推送"), Icons.Push, canSync, onPush, onPushMenu, ahead ?: 0)
                // Stash additionally needs the caller's canStash flag.
                ToolButton(t("Stash", "储藏"), Icons.Stash, canSync && canStash, onStash)
            }
            // Passes the optional focus requester through, so the caller can move focus to search,
            // and forwards Escape.
            SearchField(query, onQuery, focus = searchFocus, onEscape = onSearchEscape)
        }
    }
}

/**
 * Compact single-line search field with a search icon, a placeholder, a border that follows focus,
 * and Escape handling.
 */
@Composable internal fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    focus: FocusRequester? = null,
    placeholder: String? = null,
    width: Dp = 240.dp,
    onEscape: () -> Unit = {},
) {
    // This source is shared with BasicTextField, so focused follows the field's real focus and
    // drives the border colour.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(5.dp)
    // A single-line field where every edit goes straight to onChange. The displayed text is always
    // the value the caller passes back.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(color = Palette.ink, fontSize = TypeScale.body, fontFamily = uiFont),
        interactionSource = interactionSource,
        cursorBrush = SolidColor(Palette.accent),
        modifier = Modifier.textInputFocus()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            // Escape is handled in the preview pass and consumed.
            .onPreviewKeyEvent {
                // Only KeyDown calls onEscape and returns true, which stops the event there. KeyUp
                // and every other key return false and continue to the text field.
                if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
                    onEscape()
                    true
                } else false
            },
        // The placeholder sits in the same box as the inner text field, underneath it.
        decorationBox = { field ->
            Row(
                modifier = Modifier
                    .width(width)
                    .height(28.dp)
                    .background(Palette.rail, shape)
                    .border(1.dp, if (focused) Palette.accent else Palette.line, shape)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon sits outside the weighted box, so it never shrinks as text grows.
                Icon(Icons.Search, Palette.faint, size = 14.dp)
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    // The placeholder is drawn only while the value is empty, and the caller's
                    // placeholder overrides the default search hint.
                    if (value.isEmpty()) {
                        Text(
                            placeholder ?: t("Search commits, branches, tags", "搜索提交、分支、标签"),
                            color = Palette.faint,
                            fontSize = TypeScale.body,
                            maxLines = 1,
                        )
                    }
                    // field() is placed after the placeholder in the same box, so the cursor and
                    // typed text draw on top of it.
                    field()
                }
            }
        },
    )
}

/**
 * A 24dp footer that shows the repository location and the commit count, plus a Cancel link when
 * the caller supplies onCancel.
 */
@Composable internal fun StatusBar(state: RepoState, loading: Boolean = false, onCancel: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(Palette.rail)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Shows the working tree path, or the repository directory when there is no working tree.
        Text(
            (state.repo.workTree ?: state.repo.repository.directory).path,
            color = Palette.faint,
            fontSize = TypeScale.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Counts only the commits in the current result.
        val n = state.result.commits.size
        Text(
            when {
                // Loading is checked before truncation, so an in-progress load shows the loading
                // text even when the result is also truncated.
                loading -> t("Loaded ${countOf(n, "commit")} · loading earlier…", "已加载 $n 个提交 · 正在加载更早的…")
                state.result.truncated -> t("Loaded ${countOf(n, "commit")} · scroll to load more", "已加载 $n 个提交 · 往下滚继续加载")
                else -> t(countOf(n, "commit"), "$n 个提交")
            },
            color = Palette.faint,
            fontSize = TypeScale.caption,
            maxLines = 1,
        )
        // The Cancel link exists only when a handler is passed, so callers omit onCancel when
        // nothing is running.
        if (onCancel != null) {
            Text(
                t("Cancel", "取消"),
                modifier = Modifier.clickable(onClick = onCancel),
                color = Palette.link,
                fontSize = TypeScale.caption,
            )
        }
    }
}
