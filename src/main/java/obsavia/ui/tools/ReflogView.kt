/*
 * Shows the reflog of one chosen reference and lets the user reopen or recover the commits it
 * recorded. Reference names load once per repo on the IO dispatcher and fill a dropdown. The
 * chosen ref, a refresh counter and a page limit together form the key that makes Loaded read
 * repo.reflog again. Clicking a row stores it in picked, which shows open and recover buttons
 * below the list.
 */
package obsavia.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import obsavia.git.GitRepo
import obsavia.git.loadReferences
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.Loaded
import obsavia.ui.history.Message
import obsavia.ui.history.relativeTime
import obsavia.ui.t

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReflogView(repo: GitRepo, actions: GitActions, onOpen: (String) -> Unit, modifier: Modifier, busy: Boolean) {
  var referenceError by remember(repo) { mutableStateOf<String?>(null) }
  // Until loading finishes, or if it fails, the list holds just HEAD, so the dropdown always has a
  // choice.
  val references by produceState(initialValue = listOf("HEAD"), repo) {
    try {
      value = withContext(Dispatchers.IO) { loadReferences(repo) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // referenceError is keyed on repo, so it clears only when a different repo is shown.
      referenceError = e.message ?: e.toString()
    }
  }
  val directory = repo.repository.directory
  // Keyed on the repository directory, so the selection falls back to HEAD when the directory
  // changes.
  var ref by remember(directory) { mutableStateOf("HEAD") }
  // Also keyed on ref, so switching references resets the window to 200 entries.
  var limit by remember(repo, ref) { mutableStateOf(200) }
  var revision by remember { mutableStateOf(0) }
  var choosing by remember(repo) { mutableStateOf(false) }
  // The selection is dropped whenever repo, ref or revision changes, so the buttons never act on
  // an entry from an older list.
  var picked by remember(repo, ref, revision) { mutableStateOf<ReflogEntry?>(null) }
  Column(modifier) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(t("Reflog \u00b7 recover commits", "Reflog \u00b7 \u627e\u56de\u63d0\u4ea4"), fontSize = TypeScale.heading)
      Spacer(Modifier.weight(1f))
      Box {
        TextButton({ choosing = true }) { Text(ref) }
        DropdownMenu(choosing, { choosing = false }) {
          // distinct lists each name once even if loadReferences returns duplicates.
          references.distinct().forEach { candidate -> DropdownMenuItem({ Text(candidate) }, { ref = candidate; choosing = false }) }
        }
      }
      // Bumping revision changes the Loaded key, forcing a fresh read with the same ref and limit.
      TextButton({ revision++ }) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(4.dp)); Text(t("Refresh", "\u5237\u65b0")) }
    }
    referenceError?.let { Text(it, Modifier.padding(12.dp), color = Palette.removed) }
    HorizontalDivider()
    // Any change to repo, ref, revision or limit changes this key and reloads the page.
    Loaded(Triple(repo, ref, revision to limit), Modifier.weight(1f).fillMaxWidth(), { repo.reflog(ref, limit) }) { page ->
      if (page.entries.isEmpty()) Message(t("No reflog entries for this reference", "\u8be5\u5f15\u7528\u6ca1\u6709 Reflog \u8bb0\u5f55"), Modifier.weight(1f).fillMaxWidth())
        else LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
          // Taken once per list build, so every row is aged against the same instant in seconds.
          val now = System.currentTimeMillis() / 1000
          itemsIndexed(page.entries) { index, entry ->
            Row(Modifier.fillMaxWidth().clickable { picked = entry }.padding(horizontal = 12.dp, vertical = 6.dp)) {
              Text("#$index", color = Palette.faint, modifier = Modifier.widthIn(min = 42.dp), fontFamily = FontFamily.Monospace, fontSize = TypeScale.small)
              Text(entry.newId.take(12), color = Palette.accent, modifier = Modifier.widthIn(min = 96.dp), fontFamily = FontFamily.Monospace, fontSize = TypeScale.small)
              Text(entry.message, Modifier.weight(1f), fontSize = TypeScale.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
              // entry.time is divided by 1000 to match the seconds scale of now, so 5_000 becomes
              // 5.
              Text("${entry.actor} \u00b7 ${relativeTime(entry.time / 1000, now)}", color = Palette.faint, fontSize = TypeScale.caption)
            }
          }
          // Raising limit from 200 to 400 re-keys Loaded, so the whole list is fetched again at
          // the larger size rather than appended to.
          if (page.hasMore) item { TextButton({ limit += 200 }, Modifier.fillMaxWidth()) { Text(t("Load 200 more", "\u52a0\u8f7d 200 \u6761")) } }
        }
    }
    picked?.let { entry ->
      HorizontalDivider()
      Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
        // An all-zero id has no commit behind it, so its buttons stay disabled
        TextButton({ onOpen(entry.newId) }, enabled = entry.newId.any { it != '0' }) { Text(t("Open after", "\u6253\u5f00\u64cd\u4f5c\u540e")) }
        TextButton({ onOpen(entry.oldId) }, enabled = entry.oldId.any { it != '0' }) { Text(t("Open before", "\u6253\u5f00\u64cd\u4f5c\u524d")) }
        // Before pairs with oldId and after with newId, so each button recovers the commit on its
        // own side of the entry.
        listOf(entry.oldId to t("Recover before", "\u4ece\u64cd\u4f5c\u524d\u6062\u590d"), entry.newId to t("Recover after", "\u4ece\u64cd\u4f5c\u540e\u6062\u590d")).forEach { (id, label) ->
          TextButton({
            // Only the branch name from the dialog is used; the id captured for this button is the
            // start point passed to createBranch.
            actions.ask(DialogSpec(label, "${id.take(12)} \u00b7 ${entry.message}", t("Create branch", "\u521b\u5efa\u5206\u652f"), t("Branch name", "\u5206\u652f\u540d")) { name, _ ->
              actions.run(t("Recovering", "\u6b63\u5728\u6062\u590d"), t("Recovery branch created", "\u5df2\u521b\u5efa\u6062\u590d\u5206\u652f")) { createBranch(name, id) }
            })
          }, enabled = !busy && id.any { it != '0' }) { Text(label) }
        }
      }
    }
  }
}
