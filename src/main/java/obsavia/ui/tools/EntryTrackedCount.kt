package obsavia.ui.tools

import obsavia.git.GitCli
import obsavia.logic.FileEntry

/** Number of tracked files under the entry's path. */
internal fun entryTrackedCount(cli: GitCli, entry: FileEntry): Int = cli.trackedCount(entry.path)
