/*
 * Maps a blamed line, or a deleted file, back to its location in a parent commit. fileBytes loads
 * a size-capped blob from a commit's tree. tracePrevious works out the parent path through rename
 * or copy entries and diffs the parent and source contents with a histogram diff. It then either
 * shifts the line number by an offset, reports the parent interval a replaced line came from, or
 * reports that the content begins in this commit.
 */
package obsavia.git

import obsavia.ui.t
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * Returns null when the path is absent from the commit's tree, and throws when the blob exceeds
 * the limit (1 MiB by default) before its bytes are loaded.
 */
fun GitRepo.fileBytes(commit: String, path: String, limit: Long = 1_048_576): ByteArray? = RevWalk(repository).use { walk ->
    val id = walk.parseCommit(ObjectId.fromString(commit)).tree; TreeWalk.forPath(repository, path, id)?.use { tree ->
        val loader = repository.open(tree.getObjectId(0)); check(loader.size <= limit) { t("File is too large to trace or highlight","文件过大，无法追溯或高亮") }; loader.bytes
    }
}

fun GitRepo.beforeDeletion(commit: CommitInfo, file: FileChange, parentIndex: Int = 0): TraceLocation {
    require(file.type == DiffEntry.ChangeType.DELETE)
    val parent = commit.parents.getOrNull(parentIndex) ?: error("Parent version is unavailable")
    // Compares the parent tree's object id with the diff entry's old id by prefix, so an
    // abbreviated old id still matches; a path missing from the parent counts as no match.
    val oldIdMatches = RevWalk(repository).use { walk ->
        TreeWalk.forPath(repository, file.oldPath, walk.parseCommit(ObjectId.fromString(parent)).tree)?.use { tree ->
            tree.getObjectId(0).name.startsWith(file.entry.oldId.name())
        } ?: false
    }
    check(oldIdMatches) { t("Deleted file's selected parent object is unavailable","删除前所选父版本对象不可用") }
    return TraceLocation(parent, file.oldPath)
}

fun GitRepo.tracePrevious(line: BlameLine, parentIndex: Int = 0): TraceResult {
    val source = commit(line.commitId); if (source.parents.isEmpty()) return TraceResult(null, t("This line was introduced here; no earlier version","此行在这里引入，没有更早版本"))
    require(parentIndex in source.parents.indices); val parent = source.parents[parentIndex]; val targetPath = line.sourcePath
    val change = changes(source.id, parentIndex).firstOrNull { it.newPath == targetPath }
    // After a rename or copy, the parent holds the content under the old path; in every other case
    // the same path is used.
    val parentPath = if (change != null && change.type in setOf(DiffEntry.ChangeType.RENAME, DiffEntry.ChangeType.COPY)) change.oldPath else targetPath
    val oldBytes = fileBytes(parent, parentPath) ?: return TraceResult(null, t("This file was introduced here; no earlier version","此文件在这里引入，没有更早版本"))
    val sharedBytes = fileBytes(source.id, targetPath) ?: error("Source path is unavailable")
    val oldText = strictText(oldBytes); val sharedText = strictText(sharedBytes); check(oldText != null && sharedText != null) { t("Binary or non-UTF-8 content cannot be traced by line","二进制或非 UTF-8 内容无法按行追溯") }
    val oldRaw = RawText(oldBytes); val sharedRaw = RawText(sharedBytes); val sharedIndex = line.sourceLine - 1
    require(sharedIndex in 0 until sharedRaw.size()) { "Source line is unavailable" }
    // offset sums lines removed minus lines added by edits that end before the target line. For
    // example, an edit A[3,5) B[3,8) gives 2 - 5 = -3, so shared index 10 maps to parent index 7.
    val edits = HistogramDiff().diff(RawTextComparator.DEFAULT, oldRaw, sharedRaw); var offset = 0
    for (edit in edits) {
        // Edits come in position order, so once an edit starts after the line, no later edit can
        // shift it.
        if (sharedIndex < edit.beginB) break
        if (sharedIndex < edit.endB) {
            if (edit.lengthA == 0) return TraceResult(null, t("This line was introduced here; no earlier version","此行在这里引入，没有更早版本"))
            // A line inside a replacement has no single parent line, so the whole 1-based parent
            // range beginA+1..endA is returned.
            return TraceResult(TraceLocation(parent, parentPath, edit.beginA + 1, edit.endA), t("Replaced content corresponds to this parent interval; choose a line to continue","替换内容对应父版本的这个区间，请选择一行继续追溯"))
        }
        offset += edit.lengthA - edit.lengthB
    }
    val oldIndex = sharedIndex + offset; require(oldIndex in 0 until oldRaw.size())
    return TraceResult(TraceLocation(parent, parentPath, oldIndex + 1), t("Previous version","上一版本"))
}
