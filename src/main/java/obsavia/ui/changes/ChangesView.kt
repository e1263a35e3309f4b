package obsavia.ui.changes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.git.WorkingFile
import obsavia.ui.Hint
import obsavia.ui.IconButton
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.countOf
import obsavia.ui.t

/** Confirmation copy for unstaged discard — the worst (delete-untracked) case included
 *  when the selection contains new files, so the warning matches the outcome. */
fun discardMessage(files: List<WorkingFile>): String {
    val fresh = files.count { it.untracked }
    // An empty list skips this branch and gets the plural wording with a count of zero.
    if (files.size == 1) {
        val f = files.single()
        return if (f.untracked)
            t("\u201c${f.path}\u201d is a new file. It will be permanently deleted.",
              "\u300c${f.path}\u300d\u662f\u65b0\u6587\u4ef6\uff0c\u5c06\u88ab\u6c38\u4e45\u5220\u9664\u3002")
        else t("Unstaged changes to \u201c${f.path}\u201d will be permanently discarded.",
               "\u300c${f.path}\u300d\u672a\u6682\u5b58\u7684\u6539\u52a8\u5c06\u88ab\u6c38\u4e45\u4e22\u5f03\u3002")
    }
    val base = t("Unstaged changes to ${countOf(files.size, "file")} will be permanently discarded.",
                 "${files.size} \u4e2a\u6587\u4ef6\u672a\u6682\u5b58\u7684\u6539\u52a8\u5c06\u88ab\u6c38\u4e45\u4e22\u5f03\u3002")
    // Only a selection with untracked files gets the extra deletion sentence. For example, 3 files
    // with 1 untracked produce the base sentence plus one about the 1 new file.
    return if (fresh == 0) base
    else base + t(" ${countOf(fresh, "new file")} will be permanently deleted.",
                  "\u5176\u4e2d $fresh \u4e2a\u65b0\u6587\u4ef6\u4f1a\u88ab\u6c38\u4e45\u5220\u9664\u3002")
}

/** Toolbar: view switch + Collapse/Expand-all folders (tree view only). */
@Composable
private fun ChangesToolbar(tree: Boolean, anyFolderOpen: Boolean, onToggleFolders: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(30.dp).padding(start = 14.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The weight pushes the folder button and view switch to the right edge.
        Text(t("Changes", "\u672c\u5730\u6539\u52a8"), color = Palette.muted, fontSize = TypeScale.small,
            modifier = Modifier.weight(1f))
        if (tree) {
            // One button toggles collapse-all <-> expand-all for the folder tree.
            Hint(if (anyFolderOpen) t("Collapse all folders", "\u6536\u8d77\u5168\u90e8\u6587\u4ef6\u5939")
                 else t("Expand all folders", "\u5c55\u5f00\u5168\u90e8\u6587\u4ef6\u5939")) {
                // The glyph follows the same anyFolderOpen test as the hint, so the tooltip and
                // icon always describe the same action.
                IconButton(if (anyFolderOpen) "M7 20l5-5 5 5 M7 4l5 5 5-5"    // collapse (arrows inward)
                           else "M7 15l5 5 5-5 M7 9l5-5 5 5",                 // expand (arrows outward)
                    onClick = onToggleFolders)
            }
        }
        // The view switch shows in both list and tree modes.
        ViewSwitch(tree)
    }
}
