package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import obsavia.logic.CheckState
import obsavia.ui.GitMenuPopup
import obsavia.ui.Hint
import obsavia.ui.Icon
import obsavia.ui.MenuEntry
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.t

/**
 * Footer of a change group: a batch-actions menu on the left, then the selection count and a
 * select-all checkbox on the right.
 */
@Composable
private fun GroupFooter(
    allState: CheckState,
    picked: Int,
    hasFiles: Boolean,
    menu: List<MenuEntry>,
    onToggleAll: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(30.dp).background(Palette.rail)
            .padding(start = 8.dp, end = ScrollbarGutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Batch menu: the three-dots button opens the git menu.
        Box {
            Hint(t("Batch actions", "批量操作")) {
                // With no files the button ignores clicks and is dimmed to 0.45 alpha, so the menu
                // cannot open.
                Box(
                    hoverRow(Modifier.size(28.dp, 22.dp).clip(RoundedCornerShape(4.dp)))
                        .clickable(enabled = hasFiles, role = Role.Button, onClick = { open = true })
                        .alpha(if (hasFiles) 1f else 0.45f)
                        .semantics { contentDescription = t("Batch actions", "批量操作") },
                    contentAlignment = Alignment.Center,
                ) { Icon("M5 12h.01 M12 12h.01 M19 12h.01", Palette.muted, size = 16.dp, stroke = 4f) }
            }
            // The popup stays shown until its dismiss callback resets open; the flag lives only in
            // this composition.
            if (open) GitMenuPopup(menu) { open = false }
        }
        Spacer(Modifier.weight(1f))
        // Zero picked shows "Select all"; otherwise the count, e.g. "3 selected".
        Text(
            if (picked == 0) t("Select all", "全选") else t("$picked selected", "已选 $picked 个"),
            color = Palette.muted, fontSize = TypeScale.caption,
        )
        // Dimmed when there are no files, but it still receives onToggleAll.
        CheckCell(allState, t("Select all", "全选"), onToggle = onToggleAll, modifier = Modifier.height(30.dp).alpha(if (hasFiles) 1f else 0.45f))
    }
}
