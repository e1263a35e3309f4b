/*
 * Renders the stash screen: a list of stashes on the left and the chosen stash's files and diff on
 * the right, plus a dialog helper for creating a new stash. StashView resolves which stash is
 * current and passes it to StashDetail. StashDetail loads that stash's file list through Loaded,
 * picks a file, then loads that file's diff through a second Loaded. Stash selection lives with
 * the caller through selectedId and onSelect. File selection and diff mode are local remembered
 * state. Every Git change goes through actions.run, which takes a progress label and a success
 * label, and Delete first goes through actions.ask.
 */
package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.StashEntry
import obsavia.git.StashFile
import obsavia.logic.SourceDiff
import obsavia.logic.parseDiffLines
import obsavia.logic.stashSources
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.Palette
import obsavia.ui.ScrollList
import obsavia.ui.Segmented
import obsavia.ui.Settings
import obsavia.ui.TypeScale
import obsavia.ui.codeFont
import obsavia.ui.countOf
import obsavia.ui.hoverRow
import obsavia.ui.rowHighlight
import obsavia.ui.t
import obsavia.ui.history.DiffMode
import obsavia.ui.history.Loaded
import obsavia.ui.history.Message
import obsavia.ui.history.formatTime

/** Asks for an optional message, then stashes the working tree changes. */
fun askStash(count: Int, actions: GitActions) {
    // The dialog callback ignores its second parameter and passes only the typed message to stash.
    // The same count fills both the dialog text and the success text shown after the run.
    actions.ask(
        DialogSpec(
            t("Stash changes", "储藏改动"),
            t(
                "Set aside ${countOf(count, "change")} from the working tree. " +
                    "You can restore them later.",
                "把工作区的 $count 个改动收起来，之后可以再恢复。",
            ),
            t("Stash", "储藏"),
            t("Message (optional)", "说明（可选）"),
            true,
        ) { message, _ ->
            actions.run(
                t("Stashing", "正在储藏"),
                t("Stashed ${countOf(count, "file")}", "已储藏 $count 个文件"),
            ) {
                stash(message)
            }
        },
    )
}

/**
 * The view never stores its own stash selection: it reads selectedId and reports clicks through
 * onSelect. The caller must feed the chosen id back for the highlight and detail to move.
 */
@Composable
fun StashView(
    cli: GitCli,
    stashes: List<StashEntry>,
    actions: GitActions,
    modifier: Modifier,
    selectedId: String? = null,
    onSelect: (String) -> Unit = {},
) {
    // Falls back to the newest stash when nothing (or an unknown id) is selected.
    val current = stashes.find { it.id == selectedId } ?: stashes.firstOrNull()
    // The left column has a fixed width of 340dp. The detail pane takes the remaining width
    // through weight(1f).
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        Column(Modifier.width(340.dp).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t("Stashes · ${stashes.size}", "储藏 · ${stashes.size}"),
                    color = Palette.muted, fontSize = TypeScale.small,
                )
            }
            HorizontalDivider()
            // The empty-state text sits above the ScrollList, which is still composed with
            // weight(1f) and so fills the rest of the column with nothing.
            if (stashes.isEmpty()) {
                Text(
                    t(
                        "No stashes. Click \u201cStash\u201d in the toolbar to set aside your working tree changes.",
                        "没有储藏。点工具栏的「储藏」，可以把工作区的改动先收起来。",
                    ),
                    Modifier.padding(16.dp),
                    color = Palette.muted, fontSize = TypeScale.body,
                )
            }
            // Passing current rather than selectedId keeps the highlighted row in step with the
            // detail pane. For example, a stale id highlights the first stash, which is the one
            // being shown.
            ScrollList(Modifier.fillMaxWidth().weight(1f)) { stashItems(stashes, current, onSelect) }
        }
        VerticalDivider()
        // current is null only when stashes is empty. The Spacer then keeps the divider in place
        // and takes the detail pane's width.
        if (current != null) {
            StashDetail(cli, current, actions, Modifier.weight(1f).fillMaxHeight())
        } else {
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Each row has a fixed height of 54dp with two single-line texts that are cut with an ellipsis.
 * padding comes after clickable, so the whole row width, padding included, responds to clicks. The
 * divider is outside the clickable Column.
 */
@Composable
internal fun StashRow(entry: StashEntry, selected: Boolean, onSelect: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().height(54.dp).hoverRow()
            .rowHighlight(selected).clickable(onClick = onSelect)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) {
        Text(entry.message, fontSize = TypeScale.body, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            "${entry.ref} · ${entry.branch} · ${formatTime(entry.timeSeconds)}",
            color = Palette.muted, fontSize = TypeScale.caption,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
    HorizontalDivider()
}

@Composable
private fun StashDetail(cli: GitCli, entry: StashEntry, actions: GitActions, modifier: Modifier) {
    // Keying on entry.id clears the file choice whenever another stash is shown. mode is not
    // keyed, so the Unified/Split choice carries over between stashes.
    val selectedFile = remember(entry.id) { mutableStateOf<StashFile?>(null) }
    val mode = remember { mutableStateOf(Settings.defaultDiffMode) }
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(entry.message, fontSize = TypeScale.heading, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    t("Stashed on ${entry.branch}, ${formatTime(entry.timeSeconds)}",
                        "储藏于 ${entry.branch}，${formatTime(entry.timeSeconds)}"),
                    color = Palette.muted, fontSize = TypeScale.small,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Apply and Pop run at once without confirmation, and only Delete asks first. Each
            // action receives the same entry that is shown in the header.
            StashButton(
                label = t("Apply", "应用"), color = Palette.ink, fill = null,
                onClick = {
                    actions.run(
                        t("Applying", "正在应用"),
                        t("Applied; changes are back in the working tree", "已应用，改动回到工作区"),
                    ) { applyStash(entry) }
                },
            )
            StashButton(
                label = t("Pop", "弹出"), color = Palette.onAccent, fill = Palette.accent,
                onClick = {
                    actions.run(
                        t("Popping", "正在弹出"),
                        t("Popped; changes are back in the working tree", "已弹出，改动回到工作区"),
                    ) { popStash(entry) }
                },
            )
            // The confirmation callback ignores both of its parameters. The drop runs only after
            // the user confirms the danger dialog.
            StashButton(
                label = t("Delete", "删除"), color = Palette.removed, fill = null,
                onClick = {
                    actions.ask(
                        DialogSpec(
                            t("Delete stash", "删除储藏"),
                            t(
                                "\u201c${entry.message}\u201d will be permanently deleted.",
                                "「${entry.message}」会被永久删除，无法恢复。",
                            ),
                            t("Delete", "删除"),
                            danger = true,
                        ) { _, _ ->
                            actions.run(
                                t("Deleting", "正在删除"),
                                t("Deleted stash", "已删除储藏"),
                            ) {
                                dropStash(entry)
                            }
                        },
                    )
                },
            )
        }
        HorizontalDivider()
        val content = Modifier.fillMaxWidth().weight(1f)
        // entry.id is passed with the loader, so the file list belongs to the stash now shown. The
        // content lambda receives the loaded files.
        Loaded(entry.id, content, { cli.stashFiles(entry) }) { files ->
            val current = selectedFile.value?.takeIf { it in files } ?: files.firstOrNull()
            Row(Modifier.fillMaxWidth().weight(1f)) {
                ScrollList(Modifier.width(260.dp).fillMaxHeight()) {
                    // Keys are file paths. Compose lazy lists need unique keys, so each path may
                    // appear only once per stash.
                    items(
                        files.size,
                        key = StashDetailKeyLookup({ (it as StashFile).path }, files),
                        contentType = StashDetailTypeLookup(StashDetailNullKey, files),
                    ) { index ->
                        StashDetailItem(files, current, selectedFile)(this, index)
                    }
                }
                VerticalDivider()
                Column(Modifier.weight(1f).fillMaxHeight().background(Palette.panel)) {
                    // This branch is reached only for an empty file list, because current
                    // otherwise falls back to the first file.
                    if (current == null) {
                        Message(
                            t("This stash has no files", "这条储藏没有文件"),
                            Modifier.fillMaxSize(),
                        )
                    } else {
                        Row(
                            Modifier.fillMaxWidth().height(28.dp).padding(start = 14.dp, end = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                current.path, modifier = Modifier.weight(1f),
                                color = Palette.muted, fontSize = TypeScale.small,
                                fontFamily = codeFont,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // The picker writes into the shared mode state that StashDiffContent
                            // also receives. Switching modes redraws the diff without changing the
                            // load key.
                            Segmented(
                                listOf(
                                    DiffMode.Unified to t("Unified", "统一"),
                                    DiffMode.Split to t("Split", "并排"),
                                ),
                                mode.value,
                            ) { mode.value = it }
                        }
                        HorizontalDivider()
                        val diffContent = Modifier.fillMaxWidth().weight(1f)
                        // The key pairs the stash id with the file, so the diff reloads when
                        // either changes. The loader joins the parsed diff lines with the sources
                        // from stashSources.
                        Loaded(entry.id to current, diffContent, {
                            SourceDiff(parseDiffLines(cli.stashDiff(entry, current)), stashSources(cli, entry, current))
                        }) { diff ->
                            StashDiffContent(diffContent, mode)(diff)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A non-null fill gives a solid button with semibold text. A null fill gives a transparent button
 * with a 1dp outline in Palette.line.
 */
@Composable
private fun StashButton(
    label: String, color: Color, fill: Color?,
    onClick: () -> Unit,
) {
    // The same shape is used for clip, background and border so that all three share the 5dp
    // corners.
    val shape = RoundedCornerShape(5.dp)
    // clip comes before clickable, so the press feedback stays inside the rounded shape. padding
    // comes last, so the padded area also responds to clicks.
    Text(
        label, fontSize = TypeScale.small,
        fontWeight = if (fill != null) FontWeight.SemiBold else FontWeight.Normal, color = color,
        maxLines = 1,
        modifier = Modifier.clip(shape).background(fill ?: Color.Transparent, shape)
            .then(if (fill == null) Modifier.border(1.dp, Palette.line, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    )
}
