/*
 * Builds the context-menu entry lists for commits, branches and the repository picker, draws any
 * such list in a popup, and supplies the confirmation dialog that menu items describe with a
 * DialogSpec. A menu function only captures its arguments in item lambdas; nothing runs until
 * GitMenuPopup dismisses itself and then invokes the chosen item's action. Dialog-backed items
 * hand a DialogSpec to GitActions.ask, and ActionDialog later returns the trimmed text plus either
 * the chosen ResetMode or the checkbox state to the spec's callback. That callback usually passes
 * a block to GitActions.run. ActionDialog keeps its text, mode and checkbox state keyed to the
 * spec instance.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberCursorPositionProvider
import obsavia.git.CompareRequest
import obsavia.git.CommitInfo
import obsavia.git.OperationIntent
import obsavia.git.PreviewKind
import obsavia.git.ResetMode
import java.io.File

/**
 * Context menus for commits, branches and repositories, plus the popup that
 * shows them and the dialog their items ask through.
 *
 * Each item either opens the preview panel, asks through a dialog first, or
 * acts directly.
 */

/** Right-click menu for a commit. */
fun commitMenu(
    c: CommitInfo,
    isHead: Boolean,
    branch: String?,
    a: GitActions,
): List<MenuEntry> {
    // Labels use the first seven characters of the commit id; an id shorter than that is used
    // whole.
    val short = c.id.take(7)
    // With no current branch, the merge, cherry-pick, revert and reset labels name the current
    // commit instead of a branch.
    val onBranch = branch ?: t("HEAD", "当前提交")
    return listOf(
        MenuItem(
            t("Check out this commit", "检出这个提交"),
            action = {
                a.ask(DialogSpec(
                    title = t("Check out commit", "检出提交"),
                    message = t("The working tree will switch to $short, not on any branch.",
                        "工作区会切换到 $short，不在任何分支上。"),
                    confirm = t("Check out", "检出"),
                    onConfirm = { _, _ ->
                        a.run(t("Checking out", "正在检出"), t("Checked out $short", "已检出 $short")) {
                            // The full id goes to checkout, not the shortened label, so an
                            // abbreviation can never be ambiguous.
                            checkout(c.id)
                        }
                    }))
            },
        ),
        MenuItem(
            t("New branch…", "新建分支…"),
            action = { askNewBranch(c.id, short, a) },
        ),
        MenuItem(
            t("Add tag…", "打标签…"),
            action = {
                a.ask(DialogSpec(
                    title = t("Add tag", "打标签"),
                    message = t("Add a tag to $short.", "给 $short 打一个标签。"),
                    input = t("Tag name", "标签名"),
                    confirm = t("Create tag", "创建标签"),
                    onConfirm = { name, _ ->
                        a.run(t("Creating tag", "正在创建标签"), t("Created tag $name", "已创建标签 $name")) {
                            // The name arrives already trimmed by ActionDialog, and its confirm
                            // button stays disabled while the field is blank.
                            tag(name, c.id)
                        }
                    }))
            },
        ),
        MenuSeparator,
        MenuItem(
            t("Merge into $onBranch…", "合并到 $onBranch…"), enabled = !isHead,
            action = { a.preview(OperationIntent(PreviewKind.MERGE, c.id)) },
        ),
        MenuItem(
            t("Rebase onto this commit…", "变基到这个提交…"), enabled = !isHead && branch != null,
            action = { a.preview(OperationIntent(PreviewKind.REBASE, c.id)) },
        ),
        MenuItem(
            t("Edit commits after this…", "交互式编辑此后的提交…"),
            // Same precondition as plain Rebase: there has to be a current
            // branch to rewrite.
            enabled = !isHead && branch != null,
            action = { a.editRebase(c.id) },
        ),
        MenuItem(
            t("Cherry-pick onto $onBranch…", "Cherry-pick 到 $onBranch…"), enabled = !isHead,
            action = { a.preview(OperationIntent(PreviewKind.CHERRY_PICK, c.id)) },
        ),
        MenuItem(
            t("Revert this commit…", "回滚这个提交…"),
            action = {
                a.ask(DialogSpec(
                    title = t("Revert commit", "回滚提交"),
                    message = t(
                        "Add a commit on $onBranch that undoes the changes from $short.",
                        "在 $onBranch 上新增一个提交，撤销 $short 的改动。"),
                    input = if (c.parents.size > 1) {
                        // Only merge commits (more than one parent) get an input field. For other
                        // commits input is null, so no field is shown, the text stays at the
                        // initial "1" and the dialog can be confirmed at once.
                        t("Mainline parent (1–${c.parents.size})",
                            "主父提交（1–${c.parents.size}）")
                    } else null,
                    initial = "1",
                    confirm = t("Revert", "回滚"),
                    onConfirm = { mainline, _ ->
                        a.run(t("Reverting", "正在回滚"), t("Reverted $short", "已回滚 $short")) {
                            // The typed mainline is parsed leniently: "2" gives 2, while "x" or an
                            // empty string falls back to 1. The number is not checked against the
                            // parent count here. The whole CommitInfo is passed rather than only
                            // its id.
                            revert(c, mainline.toIntOrNull() ?: 1)
                        }
                    }))
            },
        ),
        MenuItem(
            t("Reset $onBranch to here…", "把 $onBranch 重置到这里…"), enabled = !isHead, danger = true,
            action = { a.preview(OperationIntent(PreviewKind.RESET, c.id)) },
        ),
        MenuSeparator,
        MenuItem(t("Copy hash", "复制哈希"), action = { a.copy(c.id) }),
        MenuItem(t("Copy commit message", "复制提交说明"), action = { a.copy(c.fullMessage.trim()) }),
    )
}

/**
 * Asks for a branch name and creates the branch at [start]; shared by the
 * commit menu and the branch menu. Switching to the new branch is on by
 * default, with a note about uncommitted changes coming along.
 */
fun askNewBranch(start: String, from: String, a: GitActions) {
    // The count is read once, when the dialog is built, so files changed while the dialog is open
    // are not reflected in the note.
    val pending = a.pendingChanges()
    val switchOption = DialogOption(
        label = t("Switch to it after creating", "创建后切换过去"),
        checked = true,
        note = if (pending > 0) {
            // The note is attached only when at least one file is pending; ActionDialog shows it
            // only while the checkbox is ticked.
            t("$pending changed file(s) will come along to the new branch. If they conflict " +
                "with the starting point, Git refuses and the branch isn't created.",
                "工作区的 $pending 个改动会带到新分支；和起点冲突时 Git 会拒绝，分支也不会创建。")
        } else null,
    ) { name, switch ->
        if (switch) {
            // The switch flag is the checkbox state handed over by ActionDialog, so unticking it
            // picks the create-only path below.
            a.run(t("Creating branch", "正在创建分支"), t("Created and switched to $name", "已创建并切换到 $name")) {
                // The start argument is either a commit id or a refs/heads/ ref, depending on the
                // caller.
                createAndSwitch(name, start)
            }
        } else {
            a.run(t("Creating branch", "正在创建分支"), t("Created branch $name", "已创建分支 $name")) {
                createBranch(name, start)
            }
        }
    }
    // No onConfirm is set on the spec. ActionDialog routes confirmation through the option's
    // trailing lambda above whenever an option is present.
    a.ask(DialogSpec(
        title = t("New branch", "新建分支"),
        message = t("Create a branch from $from.", "从 $from 创建分支。"),
        input = t("Branch name", "分支名"),
        confirm = t("Create branch", "创建分支"),
        option = switchOption,
    ))
}

/** Right-click menu for a branch in the list. */
fun branchMenu(
    name: String,
    tip: String,
    isCurrent: Boolean,
    target: String?,
    a: GitActions,
    hasUpstream: Boolean = true,
    hasRemote: Boolean = true,
    onPush: (force: Boolean) -> Unit = {},
): List<MenuEntry> {
    // Target is null when no branch is checked out, and the compare request and labels then fall
    // back to HEAD.
    val into = target ?: "HEAD"
    // This value only feeds the second text of the merge and compare labels, while the first text
    // uses the plain HEAD fallback.
    val intoLabel = target ?: "当前提交"
    // Without an upstream, the push label says that pushing will also set one on origin.
    val pushLabel = if (hasUpstream) t("Push $name", "推送 $name")
        else t("Push and set upstream (origin)", "推送并设置上游（origin）")
    val forceLabel = t("Force push…", "强制推送…")
    // Force push requires both a remote and an upstream, whereas the plain push item receives
    // hasRemote alone.
    val canPush = hasRemote && hasUpstream
    // Branches go to preview, compare and new-branch as refs/heads/name, which in git names the
    // local branch even if a tag has the same name.
    return listOf(
        MenuItem(
            t("Switch to this branch", "切换到这个分支"), enabled = !isCurrent,
            action = { a.run(t("Switching", "正在切换"), t("Switched to $name", "已切换到 $name")) {
                // Switching is disabled for the current branch, so the block only runs for a
                // different branch.
                switchTo(name)
            } },
        ),
        MenuItem(
            t("New branch from here…", "从这里新建分支…"),
            action = { askNewBranch("refs/heads/$name", t("$name (${tip.take(7)})",
                "$name（${tip.take(7)}）"), a) },
        ),
        MenuItem(
            t("Merge into $into…", "合并到 $intoLabel…"), enabled = !isCurrent,
            action = { a.preview(OperationIntent(PreviewKind.MERGE, "refs/heads/$name")) },
        ),
        MenuItem(
            t("Rebase current branch onto this…", "将当前分支变基到这里…"),
            enabled = !isCurrent && target != null,
            action = { a.preview(OperationIntent(PreviewKind.REBASE, "refs/heads/$name")) },
        ),
        MenuItem(
            t("Compare with $into", "与 $intoLabel 比较"), enabled = !isCurrent,
            action = { a.compare(CompareRequest("HEAD", "refs/heads/$name", into, name)) },
        ),
        MenuSeparator,
        MenuItem(
            pushLabel, hasRemote,
            action = { onPush(false) },
        ),
        MenuItem(
            forceLabel, canPush, danger = true,
            action = { onPush(true) },
        ),
        MenuSeparator,
        MenuItem(
            t("Rename…", "重命名…"), enabled = !isCurrent,
            action = {
                a.ask(DialogSpec(
                    title = t("Rename branch", "重命名分支"),
                    message = t("Give $name a new name.", "把 $name 改成新的名字。"),
                    input = t("New branch name", "新分支名"), initial = name,
                    confirm = t("Rename", "重命名"),
                    onConfirm = { to, _ ->
                        a.run(t("Renaming", "正在重命名"), t("Renamed to $to", "已重命名为 $to")) {
                            // The field starts filled with the old name, and the trimmed result is
                            // passed as the new name.
                            renameBranch(name, to)
                        }
                    }))
            },
        ),
        MenuItem(
            t("Delete…", "删除…"), enabled = !isCurrent, danger = true,
            action = {
                // Without force, git itself refuses if the branch has unmerged
                // commits. Only the force-delete item below skips that check,
                // behind its own confirmation.
                a.ask(DialogSpec(
                    title = t("Delete branch", "删除分支"),
                    message = t(
                        "Delete the local branch $name. Git refuses if it isn't merged.",
                        "删除本地分支 $name。没有合并的分支 git 会拒绝删除。"),
                    confirm = t("Delete", "删除"), danger = true,
                    onConfirm = { _, _ ->
                        a.run(t("Deleting", "正在删除"), t("Deleted branch $name", "已删除分支 $name")) {
                            // Runs the non-forced delete, so the refusal described in the message
                            // comes from git.
                            deleteBranch(name)
                        }
                    }))
            },
        ),
        MenuItem(
            t("Force delete…", "强制删除…"), enabled = !isCurrent, danger = true,
            action = {
                a.ask(DialogSpec(
                    title = t("Force delete branch", "强制删除分支"),
                    message = t(
                        "Delete the local branch $name even if it has unmerged commits. " +
                        "Those commits can then only be recovered from the reflog.",
                        "删除本地分支 $name，即使它有还没合并的提交。" +
                        "这些提交之后只能从 reflog 找回。"),
                    confirm = t("Force delete", "强制删除"), danger = true,
                    onConfirm = { _, _ ->
                        a.run(t("Deleting", "正在删除"), t("Deleted branch $name", "已删除分支 $name")) {
                            // Same run labels as the plain delete; only the force flag differs.
                            deleteBranch(name, force = true)
                        }
                    }))
            },
        ),
    )
}

/**
 * The repository menu: recent repositories, each with its parent folder
 * (home shortened to `~`), then open and clone.
 */
fun repoMenu(
    current: String?,
    recent: List<String>,
    onOpen: (String) -> Unit,
    onBrowse: () -> Unit,
    onClone: () -> Unit,
    onInit: () -> Unit,
): List<MenuEntry> {
    // The home property may be null, and paths are then shown without the tilde shortening.
    val home = System.getProperty("user.home")
    // Each recent path becomes one item labelled by its last path segment, with the parent folder
    // as detail. Example: home /home/u and path /home/u/src/app give label app and detail ~/src.
    // File.startsWith compares whole path components, so /home/user2 is not shortened for home
    // /home/u. A path with no parent gets no detail and a one-line row.
    val entries = recent.map { path ->
        val dir = File(path).parent?.let { if (home != null && File(it).startsWith(home)) "~" + it.removePrefix(home) else it }
        MenuItem(
            label = File(path).name,
            checked = path == current,
            detail = dir,
            // The current repository is already open.
            enabled = path != current,
            action = { onOpen(path) },
        )
    }
    // The separator is added only when there are recent entries, so an empty history never opens
    // with a divider. Open, clone and new are always listed, in that order.
    return entries + (if (entries.isEmpty()) emptyList() else listOf(MenuSeparator)) + listOf(
        MenuItem(t("Open repository…", "打开仓库…"), action = onBrowse),
        MenuItem(t("Clone repository…", "克隆仓库…"), action = onClone),
        MenuItem(t("New repository…", "新建仓库…"), action = onInit),
    )
}

/**
 * Renders a menu as a popup, at [anchor] when one is given and at the cursor
 * otherwise.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GitMenuPopup(
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
    anchor: IntOffset? = null,
) {
    // One shape drives the shadow, background and border so their corners coincide.
    val shape = RoundedCornerShape(7.dp)
    // Separators are dropped here, so the gutter and width checks only look at real items.
    val items = entries.filterIsInstance<MenuItem>()
    // The check gutter is only shown when some item is checked.
    val gutter = items.any { it.checked }
    // Rows with a folder detail get a wider menu, so the longer second line has room before it
    // ellipsizes.
    val width = if (items.any { it.detail != null }) 280.dp else 236.dp
    Popup(
        // An explicit anchor places the menu there; otherwise it opens at
        // the cursor.
        popupPositionProvider = anchor?.let { remember(it) { AnchorPositionProvider(it) } }
            ?: rememberCursorPositionProvider(),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Entries are drawn in list order inside a fixed-width column; rows fill that width.
        Column(
            Modifier
                .width(width)
                .shadow(10.dp, shape)
                .background(Palette.field, shape)
                .border(1.dp, Palette.line, shape)
                .padding(4.dp)
        ) {
            // MenuSeparator is matched as a single object, while items are matched by type.
            for (entry in entries) when (entry) {
                // Dividers are inset so they don't touch the menu's rounded border.
                MenuSeparator -> HorizontalDivider(Modifier.padding(horizontal = 6.dp, vertical = 4.dp))
                is MenuItem -> Row(
                    Modifier.fillMaxWidth()
                        // Two lines when there's a detail to show, one line
                        // otherwise.
                        .height(if (entry.detail != null) 40.dp else 27.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(enabled = entry.enabled) {
                            // The popup's dismiss callback runs before the action, so an action
                            // that opens a dialog or preview does so after the menu has been asked
                            // to close.
                            onDismiss()
                            entry.action()
                        }
                        .then(if (entry.enabled) Modifier.hoverRow() else Modifier)
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The gutter flag is computed once for the whole menu, so every row reserves
                    // the same 20dp or none do.
                    if (gutter) {
                        // A gutter rather than a leading icon, so every item
                        // lines up with the checked one. TopStart keeps the
                        // mark level with the first line on detailed rows.
                        Box(Modifier.width(20.dp), contentAlignment = Alignment.TopStart) {
                            // Unchecked rows still get the empty box, keeping their labels aligned
                            // with the checked row.
                            if (entry.checked) Icon(Icons.Check, Palette.accent, size = 12.dp, strokeWidth = 3f)
                        }
                    }
                    // The label and optional detail are stacked with a 1dp gap to fit the 40dp row
                    // height.
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // The label is cut to one line with an ellipsis, since rows have a fixed
                        // height.
                        Text(
                            entry.label,
                            fontSize = TypeScale.body,
                            // Semibold marks the checked row only.
                            fontWeight = if (entry.checked) FontWeight.SemiBold else FontWeight.Normal,
                            color = when {
                                // Checked wins over disabled. The current repository in repoMenu
                                // is both checked and disabled, yet it is drawn in ink rather than
                                // faint.
                                entry.checked -> Palette.ink
                                // Disabled wins over danger, so a disabled dangerous item such as
                                // force push without an upstream is shown faint, not red.
                                !entry.enabled -> Palette.faint
                                // Danger tints enabled destructive items such as reset and force
                                // delete.
                                entry.danger -> Palette.removed
                                else -> Palette.ink
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // One dim line under the label, such as the folder a
                        // recent repository lives in.
                        entry.detail?.let {
                            // Detail text is smaller and faint, and it is also held to one line.
                            Text(
                                it,
                                fontSize = TypeScale.small,
                                color = Palette.faint,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the confirmation dialog for one DialogSpec: the message, an optional text field, optional
 * reset-mode cards and an optional checkbox with a note. Confirming first dismisses the dialog and
 * then calls back with the trimmed text. That callback is the option's handler with the checkbox
 * state when an option exists, and the spec's own handler with the selected mode otherwise.
 */
@Composable
fun ActionDialog(spec: DialogSpec, onDismiss: () -> Unit) {
    // Keyed on spec, so opening a different dialog restarts the text at that spec's initial value
    // instead of keeping leftover typing.
    var text by remember(spec) { mutableStateOf(spec.initial) }
    // The mode always starts at MIXED for a new spec and only matters when spec.modes is set.
    var mode by remember(spec) { mutableStateOf(ResetMode.MIXED) }
    // The State object itself is kept so it can be shared with the checkbox content, while the
    // delegated variable below reads and writes the same state.
    val checkedState = remember(spec) { mutableStateOf(spec.option?.checked == true) }
    var checked by checkedState
    // Focuses the text field once it's composed.
    val focus = remember { FocusRequester() }
    // A required field can't be confirmed while blank.
    val canConfirm = spec.input == null || spec.optional || !text.isBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(spec.title, fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The message is always shown, above any field, modes or option.
                Text(spec.message, fontSize = TypeScale.body, color = Palette.muted)
                // The field and its hint appear only when the spec names an input; the hint text
                // doubles as the field's label.
                spec.input?.let { hint ->
                    Text(hint, fontSize = TypeScale.small, color = Palette.muted)
                    // Same 5dp radius as the mode cards and option note, so the dialog's inner
                    // boxes match.
                    val shape = RoundedCornerShape(5.dp)
                    // The field is single-line and its raw text is kept untrimmed in state;
                    // trimming happens only when the dialog is confirmed.
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        singleLine = true,
                        modifier = Modifier.textInputFocus().fillMaxWidth().focusRequester(focus)
                            .background(Palette.rail, shape)
                            .border(1.dp, Palette.line, shape)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        cursorBrush = SolidColor(Palette.accent),
                        textStyle = TextStyle(color = Palette.ink, fontSize = TypeScale.body, fontFamily = uiFont),
                    )
                    // Keyed on Unit, the focus request runs once when the field enters
                    // composition, not on every keystroke.
                    LaunchedEffect(Unit) { requestActionDialogFocus(focus) }
                }
                // The mode cards replace a radio group: clicking a card selects it, and the chosen
                // mode reaches spec.onConfirm.
                if (spec.modes) {
                    // Every ResetMode entry gets a card, in declaration order.
                    for (m in ResetMode.entries) {
                        // The selected card gets a raised background and an accent border; the
                        // others get a transparent background and the plain line border.
                        val selected = m == mode
                        val shape = RoundedCornerShape(5.dp)
                        Column(
                            Modifier.fillMaxWidth().clip(shape)
                                .background(if (selected) Palette.raised else Color.Transparent)
                                .border(1.dp, if (selected) Palette.accent else Palette.line, shape)
                                .clickable { mode = m }.padding(horizontal = 10.dp, vertical = 8.dp),
                        ) {
                            // Each card shows the mode's own label and hint from ResetMode.
                            Text(m.label, fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold)
                            // Only the HARD hint is drawn in the removed color, marking it as the
                            // destructive choice.
                            Text(
                                m.hint,
                                fontSize = TypeScale.small,
                                color = if (m == ResetMode.HARD) Palette.removed else Palette.muted,
                            )
                        }
                    }
                }
                // The checkbox row and its note appear only when the spec carries an option.
                spec.option?.let { option ->
                    Row(
                        // The label is part of the click target, not just
                        // the box.
                        Modifier.clip(RoundedCornerShape(5.dp)).clickable {
                            // Toggling the shared state updates both the checkbox drawing and the
                            // note visibility below.
                            checked = !checked
                        }.padding(end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Drop the minimum touch-target size so the checkbox
                        // doesn't pad itself out; the row is the hit region.
                        CompositionLocalProvider(
                            LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
                        ) { ActionDialogCheckboxContent(checkedState)() }
                        // Clicking the label text hits the row's clickable, so it toggles the box
                        // too.
                        Text(option.label, fontSize = TypeScale.body, modifier = Modifier.padding(start = 6.dp))
                    }
                    // What the checked option commits you to.
                    if (checked && option.note != null) {
                        // The note box uses the rail background, like the text field, to set it
                        // apart from the message.
                        val shape = RoundedCornerShape(5.dp)
                        // The note is visible only while the box is ticked. Unticking new-branch's
                        // switch option hides the note about changes coming along.
                        Text(
                            option.note,
                            fontSize = TypeScale.small,
                            color = Palette.muted,
                            modifier = Modifier.fillMaxWidth().background(Palette.rail, shape)
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {
            DialogButton(
                spec.confirm,
                if (spec.danger) Palette.removed else Palette.accentInk,
                enabled = canConfirm,
            ) {
                // The dialog is dismissed before the callback runs, so the work is started with
                // the dialog already closed. With an option, the selected mode is not passed on
                // and spec.onConfirm is not called.
                onDismiss()
                // A dialog with an option confirms through the option's own
                // callback, which receives the checkbox state.
                spec.option?.let { option ->
                    option.onConfirm(text.trim(), checked)
                } ?: spec.onConfirm(text.trim(), mode)
            }
        },
        dismissButton = { DialogButton(t("Cancel", "取消"), onClick = onDismiss) },
        containerColor = Palette.field,
        // A panel radius instead of M3's default dialog shape.
        shape = RoundedCornerShape(10.dp),
    )
}
