package obsavia.ui.changes

import obsavia.git.GitCli
import obsavia.ui.CommitDraft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fills the commit message with the last commit's message, read off the main thread.
internal suspend fun fillCommitMessage(cli: GitCli, draft: CommitDraft) {
    var message by draft::message
    // The git call runs on the IO dispatcher. The result is written back through the draft's
    // delegate; an empty result (the lookup failed) leaves the text as it is.
    message = withContext(Dispatchers.IO) { cli.lastCommitMessage() }.ifEmpty { return }
}
