/*
 * Shows a centred start screen: a spinner while loading, otherwise a fixed-width column with a
 * heading, two action buttons and, if any exist, a list of recently opened paths. It keeps no
 * state, so what it shows depends only on loading and recent, and every click goes back to the
 * caller through a callback parameter. Each recent row passes its own path string to onRecent.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Welcome(
    loading: Boolean,
    recent: List<String>,
    onRecent: (String) -> Unit,
    onOpen: () -> Unit,
    onClone: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // While loading is true, only the spinner is composed, so none of the callbacks can be
        // triggered until the caller sets it back to false.
        if (loading) {
            CircularProgressIndicator()
        } else {
            // The content is 560 dp wide whatever the window size, and the outer Box centres it on
            // both axes.
            Column(
                modifier = Modifier.width(560.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        ObsaViaMark(40.dp)
                        Text("Preflight", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(
                        t("Choose a local git repository to see its branches and commits.", "选择一个本地 git 仓库，查看它的分支和提交。"),
                        color = Palette.muted, fontSize = TypeScale.body,
                    )
                }
                // One shape is shared by both buttons, so the clip, fill or border and click
                // ripple all follow the same rounded corners.
                val shape = RoundedCornerShape(6.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Modifier order matters here: clip comes before clickable so the ripple stays
                    // inside the rounded corners, and padding comes after clickable so the padded
                    // area also takes clicks.
                    Text(
                        t("Open repository…", "打开仓库…"),
                        modifier = Modifier
                            .clip(shape)
                            .background(Palette.accent, shape)
                            .clickable(onClick = onOpen)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Palette.onAccent, fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        t("Clone repository", "克隆仓库"),
                        modifier = Modifier
                            .clip(shape)
                            .border(1.dp, Palette.line, shape)
                            .clickable(onClick = onClone)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        fontSize = TypeScale.body,
                    )
                }
                // With an empty list, the divider and the Recent heading are left out too, not
                // just the rows.
                if (recent.isNotEmpty()) {
                    Column {
                        HorizontalDivider()
                        Text(
                            t("Recent", "最近打开"),
                            modifier = Modifier.padding(vertical = 8.dp), color = Palette.muted, fontSize = TypeScale.small,
                        )
                        // Each row's click lambda captures its own path, so it reports exactly the
                        // string from the list, in list order.
                        recent.forEach { path ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(36.dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .hoverRow()
                                    .clickable { onRecent(path) }
                                    .padding(horizontal = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // The bold label is the last path segment, e.g. "/home/u/work/app"
                                // shows "app".
                                val name = java.io.File(path).name
                                // This label has one line but no ellipsis, so a long name is cut
                                // off without a marker.
                                Text(name, fontSize = TypeScale.body, fontWeight = FontWeight.Medium, maxLines = 1)
                                // The full path fills the rest of the row after the name and ends
                                // in an ellipsis when it doesn't fit, so long paths stay on one 36
                                // dp line.
                                Text(
                                    path,
                                    color = Palette.faint, fontSize = TypeScale.small, fontFamily = codeFont,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
