package obsavia.git

/** One file's commit count. */
data class FileActivity(val path: String, val commits: Long)
