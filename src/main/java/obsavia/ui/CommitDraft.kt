/*
 * Commit message and amend flag held as Compose state, so edits recompose readers.
 */
package obsavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CommitDraft { var message by mutableStateOf(""); var amend by mutableStateOf(false) }
