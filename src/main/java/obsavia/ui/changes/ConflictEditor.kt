/*
 * Renders the editor for one conflicted file, where the user resolves it by choosing per hunk, by
 * typing the result by hand, or by taking one side's whole version. The current sources come in as
 * a parameter, while the mutable draft holds the sources it was built from, the hunk choices, the
 * manual text and the manual and dirty flags. Hunks are parsed from the draft's working text and
 * handed to HunkPane. Manual text is saved through editedLineEndings. Both actions are disabled
 * once the draft's signature no longer matches the current one, until onReload. SourceLines shows
 * any version read-only.
 */
package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import obsavia.git.ConflictSources
import obsavia.git.conflictDraftText
import obsavia.git.editedLineEndings
import obsavia.git.parseConflict
import obsavia.ui.DialogButton
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.history.Message
import obsavia.ui.t
import obsavia.ui.textInputFocus

/**
 * Conflict editor: per-hunk choices by default, a manual text editor on
 * request, and whole-file versions for either side.
 */
@Composable
fun ConflictEditor(
    sources: ConflictSources,
    draft: ConflictDraft,
    busy: Boolean,
    rebasing: Boolean,
    onReload: () -> Unit,
    onSave: (String) -> Unit,
    onWhole: (Boolean) -> Unit,
    modifier: Modifier,
) {
    // Keyed on the path, so opening another file hides the ancestor panel again, while the two
    // dialog flags below keep their state across files.
    var showBase by remember(sources.path) { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // true to take our version, false the incoming one; null hides the dialog.
    var wholeChoice by remember { mutableStateOf<Boolean?>(null) }
    // Parsed from the draft's snapshot rather than the live sources, so hunks stay consistent with
    // the saved choices; a missing working text gives null, which sends a text-supported file to
    // the manual editor.
    val file = remember(draft.sources) { draft.sources.working?.let(::parseConflict) }
    // While stale, the mode toggle, whole-file buttons, hunk pane and Save are disabled, but the
    // manual text field still accepts edits.
    val stale = draft.sources.signature != sources.signature
    // During a rebase our side is the rebased history and the incoming side is the commit being
    // replayed, so the labels swap wording accordingly.
    val oursLabel = if (rebasing) t("Rebased history", "已变基的历史") else t("Current version", "当前版本")
    val incomingLabel = if (rebasing) t("Commit being replayed", "正在重放的提交") else t("Incoming version", "传入版本")
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            TextButton({ showBase = !showBase }) {
                Text(t("Common ancestor", "共同祖先"))
            }
            if (sources.textSupported) {
                TextButton(
                    {
                        // Leaving manual mode with unsaved edits asks for a discard-and-reload;
                        // leaving it clean just flips back; entering it first seeds the text from
                        // the hunk choices so nothing chosen is lost.
                        if (draft.manual && draft.dirty) confirmReset = true
                        else if (draft.manual) draft.manual = false
                        else {
                            // Seed the manual result from the current hunk choices.
                            file?.let { draft.text = conflictDraftText(it, draft.choices) }
                            draft.manual = true
                        }
                    },
                    enabled = !busy && !stale
                ) {
                    Text(
                        if (draft.manual) t("Hunk choices", "逐块选择") else t("Edit result", "编辑结果")
                    )
                }
            }
            // The weighted warning pushes the Reset button to the far end of the row.
            if (stale) Text(
                t("Inputs changed; reload before saving", "输入已变化，保存前请重新加载"),
                modifier = Modifier.weight(1f),
                color = Palette.modified,
            )
            // Reset always goes through the confirmation dialog, dirty or not.
            if (stale) TextButton({ confirmReset = true }) { Text(t("Reset", "重置")) }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            listOf(true to sources.ours, false to sources.theirs).forEach { (ourSide, content) ->
                // Whether the index lists this side (stage 2 ours, stage 3 theirs).
                val exists = sources.stages.split('\u0000').any {
                    it.substringBefore('\t').endsWith(if (ourSide) " 2" else " 3")
                }
                val label = if (ourSide) oursLabel else incomingLabel
                // With unsaved edits the choice is parked in wholeChoice to show a confirmation;
                // otherwise the whole version is applied at once.
                TextButton(
                    { if (draft.dirty) wholeChoice = ourSide else onWhole(ourSide) },
                    enabled = !busy && !stale,
                ) { Text(label + when {
                    // A side missing from the index means taking it removes the file.
                    !exists -> t(" · delete file", " · 删除文件")
                    else -> t(" · whole file", " · 整个文件")
                }) }
            }
        }
        if (showBase) {
            Text(
                t("Common ancestor (read only)", "共同祖先（只读）"),
                Modifier.padding(horizontal = 12.dp),
                fontSize = TypeScale.small,
            )
            // Height is clamped to 80–160 dp so the ancestor view never crowds out the editing
            // area.
            SourceLines(
                sources.base,
                Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 160.dp),
            )
            HorizontalDivider()
        }
        // Unsupported content allows only whole-file choices; hunk mode needs both non-manual mode
        // and a parsed file; every other case falls through to the three-column manual editor.
        if (!sources.textSupported) {
            Column(Modifier.fillMaxWidth().weight(1f).padding(16.dp)) {
                Text(t(
                    "Binary, non-UTF-8 or large content: choose an entire version.",
                    "二进制、非 UTF-8 或大文件：请选择完整版本。"
                ))
            }
        } else if (!draft.manual && file != null) {
            // Choice changes are written straight back into the draft, and saving is delegated to
            // the pane via onSave.
            HunkPane(
                sources.path,
                file,
                Modifier.fillMaxWidth().weight(1f),
                !busy && !stale,
                draft.choices,
                { draft.choices = it },
                oursLabel,
                incomingLabel,
                onSave,
            )
        } else {
            Row(Modifier.fillMaxWidth()) {
                // Equal weights keep each header above its column in the row below.
                listOf(oursLabel, t("Editable result", "可编辑结果"), incomingLabel).forEach {
                    Text(
                        it,
                        modifier = Modifier.weight(1f).padding(8.dp),
                        fontSize = TypeScale.small,
                    )
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f)) {
                SourceLines(
                    sources.ours,
                    Modifier.weight(1f).fillMaxHeight(),
                )
                VerticalDivider()
                BasicTextField(
                    value = draft.text,
                    onValueChange = { draft.text = it },
                    modifier = Modifier.textInputFocus().weight(1f).fillMaxHeight()
                        .background(Palette.field).verticalScroll(rememberScrollState())
                        .padding(8.dp),
                    enabled = !busy,
                    textStyle = TextStyle(
                        color = Palette.ink,
                        fontSize = TypeScale.small,
                        fontFamily = codeFont,
                    ),
                    cursorBrush = SolidColor(Palette.accent),
                )
                VerticalDivider()
                SourceLines(
                    sources.theirs,
                    Modifier.weight(1f).fillMaxHeight(),
                )
            }
            // Matches a line starting with seven or more of <, >, = or | followed by a space or
            // line end: "<<<<<<< HEAD" and "=======" match, "======" (six) and "=======x" do not.
            val markers = Regex("(?m)^(<{7,}|>{7,}|={7,}|\\|{7,})(?: |$)").containsMatchIn(draft.text)
            Row(Modifier.padding(8.dp)) {
                if (markers) Text(
                    t(
                        "Remove conflict markers before saving",
                        "保存前请处理所有冲突标记"
                    ),
                    color = Palette.modified,
                    fontSize = TypeScale.small,
                )
                Spacer(Modifier.weight(1f))
                TextButton({
                    // The saved string is the result of editedLineEndings over the edited text and
                    // the draft's working content, not draft.text as typed.
                    onSave(editedLineEndings(draft.text, draft.sources.working))
                }, enabled = !busy && !stale && !markers) { Text(t("Save resolution", "保存解决结果")) }
            }
        }
    }
    // The dialog is cleared before onWhole runs, and confirming is blocked while busy or stale
    // just like the buttons that opened it.
    wholeChoice?.let { choice ->
        AlertDialog(
            { wholeChoice = null },
            confirmButton = { DialogButton(t("Replace", "替换"), Palette.accentInk, !busy && !stale) {
                wholeChoice = null; onWhole(choice)
            } },
            dismissButton = { DialogButton(t("Cancel", "取消")) { wholeChoice = null } },
            title = { Text(t("Use the whole version?", "使用完整版本？")) },
            text = { Text(t("Unsaved edits will be lost.", "未保存的编辑将会丢失。")) },
        )
    }
    // Confirming discards the draft by calling onReload, which the message describes as reloading
    // the result from the working tree.
    if (confirmReset) AlertDialog(
        { confirmReset = false },
        confirmButton = {
            DialogButton(
                t("Discard and reload", "放弃并重新加载"),
                Palette.removed,
            ) {
                confirmReset = false; onReload()
            }
        },
        dismissButton = { DialogButton(t("Keep editing", "继续编辑")) { confirmReset = false } },
        title = { Text(t("Discard edits?", "放弃编辑？")) },
        text = { Text(t("The result will be reloaded from the working tree.", "将从工作区重新加载结果。")) },
    )
}

/**
 * A null text shows a "Version absent" message instead of lines; the split is remembered per text,
 * and "a\n" yields two rows, "a" and an empty one.
 */
@Composable
private fun SourceLines(text: String?, modifier: Modifier) {
    val lines = remember(text) { text?.lines() }
    if (lines == null) Message(t("Version absent", "该版本不存在"), modifier)
    else LazyColumn(modifier.background(Palette.panel).padding(8.dp)) {
        // Rows are plain Text in the default style, not the code font used by the editor.
        itemsIndexed(lines) { _, line -> Text(line) }
    }
}
