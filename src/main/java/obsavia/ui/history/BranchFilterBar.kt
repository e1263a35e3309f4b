/*
 * Shows a history filter row whose dropdown toggles local and remote branches into a set of full
 * ref names. The set is owned by the caller and reported through onChange. An empty set means no
 * filter and shows as all branches. A non-empty set is listed next to a clear button, and every
 * control is disabled while busy.
 */
package obsavia.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import obsavia.git.RefKind
import obsavia.git.RefTarget
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.t

@Composable
fun BranchFilterBar(
    refs: List<RefTarget>,
    selected: Set<String>,
    busy: Boolean,
    onChange: (Set<String>) -> Unit,
) {
    // Only menu visibility is local; a toggle appears only once the caller passes the new set back
    // in.
    var expanded by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box {
            TextButton(onClick = { expanded = true }, enabled = !busy) {
                Text(if (selected.isEmpty()) t("All branches ▾", "全部分支 ▾") else t("${selected.size} branches ▾", "${selected.size} 个分支 ▾"))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                refs.filter { it.label.kind == RefKind.BRANCH || it.label.kind == RefKind.REMOTE }.forEach { r ->
                    val full = if (r.label.kind == RefKind.BRANCH) "refs/heads/${r.label.name}" else "refs/remotes/${r.label.name}"
                    DropdownMenuItem(
                        text = { Text((if (selected.contains(full)) "☑ " else "☐ ") + full, fontFamily = FontFamily.Monospace, fontSize = TypeScale.small) },
                        onClick = { onChange(if (selected.contains(full)) selected - full else selected + full) },
                        enabled = !busy,
                    )
                }
            }
        }
        if (selected.isNotEmpty()) {
            // Only the "refs/" prefix is stripped, so refs/heads/main shows as heads/main.
            Text(
                text = selected.joinToString { it.removePrefix("refs/") },
                modifier = Modifier.weight(1f),
                color = Palette.muted,
                fontSize = TypeScale.small,
            )
            // Emptying the set switches the label back to all branches.
            TextButton(onClick = { onChange(emptySet()) }, enabled = !busy) {
                Icon(Icons.Default.Close, null)
            }
        }
    }
}
