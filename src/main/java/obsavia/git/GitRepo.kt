package obsavia.git

/** True when the query occurs in the message, author or a ref name, or prefixes the id, ignoring case. */
fun matchesQuery(q: String, shortMessage: String, author: String, id: String, refNames: List<String>): Boolean =
    shortMessage.contains(q, ignoreCase = true) ||
        author.contains(q, ignoreCase = true) ||
        id.startsWith(q, ignoreCase = true) ||
        refNames.any { it.contains(q, ignoreCase = true) }
fun insertByTime(commits: List<CommitInfo>, extras: List<CommitInfo>): List<CommitInfo> {
    // Assumes commits are newest first. An extra whose time equals a commit's goes before it:
    // extras 5 and 3 into commits 5, 2 give extra 5, commit 5, extra 3, commit 2.
    if (extras.isEmpty()) return commits
    val pending = extras.sortedByDescending { it.commitTimeSeconds }
    val result = ArrayList<CommitInfo>(commits.size + extras.size)
    var next = 0
    for (commit in commits) {
        while (next < pending.size && pending[next].commitTimeSeconds >= commit.commitTimeSeconds) result.add(pending[next++])
        result.add(commit)
    }
    while (next < pending.size) result.add(pending[next++])
    return result
}
