/*
 * Status marks a file-list entry carries; IGNORED also drives FileEntry.ignored.
 */
package obsavia.logic

enum class FileMark { CLEAN, MODIFIED, ADDED, DELETED, RENAMED, UNTRACKED, IGNORED, CONFLICTED, REMOVED }
