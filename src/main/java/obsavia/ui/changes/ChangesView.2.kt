package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import obsavia.ui.Hint
import obsavia.ui.Icon
import obsavia.ui.Palette
import obsavia.ui.Settings
import obsavia.ui.t

// View switch of the changes pane, which toggles
// between a flat list and a folder tree.
@Composable
private fun ViewSwitch(tree: Boolean) {
    val shape = RoundedCornerShape(5.dp)
    Row(
        Modifier.border(1.dp, Palette.line, shape).clip(shape)) {
        listOf(
            Triple(false, "M8 6h13 M8 12h13 M8 18h13 M3 6h.01 M3 12h.01 M3 18h.01", t("List", "平铺")),
            Triple(true, "M22 19a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h5l2 3h9a2 2 0 0 1 2 2z", t("By folder", "按文件夹"))
        ).forEach { (asTree, icon, label) ->
            Hint(label) {
                // Exactly one segment is raised: the one whose asTree equals the current tree
                // flag.
                Box(Modifier.size(28.dp, 22.dp)
                        .background(if (asTree == tree) Palette.raised else Color.Transparent)
                        .clickable(role = Role.RadioButton) {
                            // This also fires on the segment already selected, writing the same
                            // value again.
                            Settings.updateChangesAsTree(asTree)
                        }
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center) {
                    // The icon tint uses the same selection test as the background.
                    Icon(icon,
                        if (asTree == tree) Palette.ink else Palette.muted,
                        size = 14.dp)
                }
            }
        }
    }
}
