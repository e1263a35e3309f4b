package obsavia.ui.changes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.logic.ChangeRow
import obsavia.logic.CheckState
import obsavia.ui.CommandRegistry
import obsavia.ui.CommitDraft
import obsavia.ui.Palette
import obsavia.ui.uiFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Horizontal offset added per nesting depth; drawIndentLines uses the same step to place its
 * guides.
 */
private val IndentStep = 16.dp

@Composable
internal fun changesViewRestart(
    cli: GitCli,
    files: List<WorkingFile>,
    branch: String,
    onChanged: (String) -> Unit,
    onRun: (String, Boolean, () -> Unit, () -> Unit) -> Unit,
    modifier: Modifier,
    busy: Boolean,
    externalRevision: Int,
    draft: CommitDraft,
    focus: String,
    onFocused: () -> Unit,
    onAi: () -> Unit,
    allowCommitChecked: Boolean,
) {
    ChangesView(cli,files,branch,onChanged,onRun,modifier,busy,externalRevision,draft,focus,onFocused,onAi,allowCommitChecked)
}

@Composable
internal fun changesToolbarRestart(tree: Boolean, anyFolderOpen: Boolean, onToggleFolders: () -> Unit) {
    ChangesToolbar(tree,anyFolderOpen,onToggleFolders)
}

@Composable
internal fun viewSwitchRestart(tree: Boolean) {
    ViewSwitch(tree)
}

@Composable
internal fun changeGroupRestart(title: String, empty: String, files: List<WorkingFile>, staged: Boolean, group: GroupState, tree: Boolean, current: Selection?, onSelect: (WorkingFile) -> Unit, batchMenu: (Boolean) -> Unit, modifier: Modifier) {
    ChangeGroup(title,empty,files,staged,group,tree,current,onSelect,batchMenu,modifier)
}

private fun changeListKey(row: ChangeRow): Any {
    return row.key
}

internal fun changeListItems(rows: List<ChangeRow>, group: GroupState, tree: Boolean, staged: Boolean, current: Selection?, contentWidth: Dp, scroll: ScrollState, onSelect: (WorkingFile) -> Unit, lazyColumn: LazyListScope) {
    // Items are keyed by row.key so per-row state follows the row when rows move. Compose requires
    // these keys to be unique within the list.
    lazyColumn.items(rows.size,key=({ index -> changeListKey(rows.get(index)) })){ index -> ChangeListItem(rows.get(index),group,tree,staged,current,contentWidth,scroll,onSelect); Unit }
}

@Composable
internal fun changeListRestart(rows: List<ChangeRow>, staged: Boolean, tree: Boolean, group: GroupState, current: Selection?, onSelect: (WorkingFile) -> Unit) {
    ChangeList(rows,staged,tree,group,current,onSelect)
}

@Composable
internal fun changeLineRestart(row: ChangeRow, tree: Boolean, staged: Boolean, selected: Boolean, state: CheckState, contentWidth: Dp, scroll: ScrollState, onClick: () -> Unit, onToggle: () -> Unit) {
    ChangeLine(row,tree,staged,selected,state,contentWidth,scroll,onClick,onToggle)
}

private fun checkCellDescription(label: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription=label
}

@Composable
internal fun checkCellRestart(state: CheckState, label: String, modifier: Modifier, onToggle: () -> Unit) {
    CheckCell(state,label,modifier,onToggle)
}

private fun groupFooterOpen(openState: MutableState<Boolean>): Boolean {
    return openState.value
}

private fun setGroupFooterOpen(openState: MutableState<Boolean>, value: Boolean) {
    openState.value = value
}

@Composable
internal fun groupFooterRestart(allState: CheckState, picked: Int, hasFiles: Boolean, menu: List<MenuEntry>, onToggleAll: () -> Unit) {
    GroupFooter(allState,picked,hasFiles,menu,onToggleAll)
}

// One vertical guide line per nesting level, centred in its indent step.
private fun drawIndentLines(depth: Int, drawScope: DrawScope) {
    // Dp to px needs the draw scope's density. At density 2, the 16.dp step is 32 px.
    val step = with(drawScope){ IndentStep.toPx() }
    repeat(depth){ level ->
        val x = (level * step) + (step / 2f)
        val color = Palette.line
        // The line spans the full row height. The 1.dp stroke is converted per density, so it
        // stays one dp thick.
        drawScope.drawLine(color=color,start=Offset(x=x,y=0f),end=Offset(x=x,y=drawScope.size.height),strokeWidth=with(drawScope){ 1.dp.toPx() })
    }
}

@Composable
internal fun indentRestart(depth: Int) {
    Indent(depth)
}

// Single-line width of the text in the UI font at the given size.
private fun widestRowText(density: Density, measurer: TextMeasurer, value: String, size: TextUnit): Dp {
    // With no wrapping and one line, this is the full width of the string, not a width limited by
    // any container.
    val layout = measurer.measure(value,TextStyle(fontSize=size,fontFamily=uiFont),softWrap=false,maxLines=1)
    return with(density){ layout.size.width.toDp() }
}

private fun commitBoxMessage(messageDraft: CommitDraft): String {
    return messageDraft.message
}

internal fun setCommitBoxMessage(messageDraft: CommitDraft, s: String) {
    messageDraft.message=s
}

private fun commitBoxAmend(amendDraft: CommitDraft): Boolean {
    return amendDraft.amend
}

private fun setCommitBoxAmend(amendDraft: CommitDraft, z: Boolean) {
    amendDraft.amend=z
}

// With a registry the "commit" command runs; otherwise onCommit gets the trimmed message and clears the draft when done.
private fun commitBoxCommit(canCommit: Boolean, registry: CommandRegistry?, onCommit: (String, Boolean, () -> Unit) -> Unit, messageDraft: CommitDraft, amendDraft: CommitDraft) {
    // Does nothing when the commit is not allowed, so neither the registry nor onCommit is reached
    // and the draft stays as typed.
    if(!canCommit) return
    if(registry!=null){
        // This path leaves the draft as it is; only the onCommit path below clears it.
        registry.execute("commit")
        return
    }
    // The message is trimmed before it is handed over. The completion callback resets both message
    // and amend, so a failed commit that never calls it keeps the draft.
    onCommit(commitBoxMessage(messageDraft).trim(),commitBoxAmend(amendDraft)){
        setCommitBoxMessage(messageDraft, ""); setCommitBoxAmend(amendDraft, false)
    }
}

private fun toggleCommitAmend(scope: CoroutineScope, amendDraft: CommitDraft, cli: GitCli, messageDraft: CommitDraft) {
    // The flag is flipped first, so the check below reads the new value.
    setCommitBoxAmend(amendDraft, !commitBoxAmend(amendDraft))
    // Turning amend on fills the message asynchronously in scope, so the text arrives after this
    // returns. Turning it off clears the message outright.
    if(commitBoxAmend(amendDraft)) scope.launch{fillCommitMessage(cli,messageDraft)} else setCommitBoxMessage(messageDraft, "")
}

private fun commitBoxMessageChanged(messageDraft: CommitDraft, it: String) {
    setCommitBoxMessage(messageDraft,it)
}

@Composable
internal fun commitBoxRestart(cli: GitCli, branch: String, stagedCount: Int, checkedCount: Int, enabled: Boolean, draft: CommitDraft, onAi: () -> Unit, onCommit: (String, Boolean, () -> Unit) -> Unit, onCommitChecked: (String, Boolean) -> Unit) {
    CommitBox(cli,branch,stagedCount,checkedCount,enabled,draft,onAi,onCommit,onCommitChecked)
}
