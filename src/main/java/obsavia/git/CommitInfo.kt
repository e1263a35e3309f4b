/*
 * Holds one commit's id, parents, messages, author and committer details and ref labels, and
 * derives a short id, a stash flag and whether committing differed from authoring.
 */
package obsavia.git

/**
 * Committer fields default to the author's values and graphParents defaults to parents, so a
 * commit built from author data alone reports no separate committer.
 */
data class CommitInfo(
    val id: String,
    val parents: List<String>,
    val shortMessage: String,
    val fullMessage: String,
    val author: String,
    val email: String,
    val timeSeconds: Long,
    val refs: List<RefLabel>,
    val committer: String = author,
    val committerEmail: String = email,
    val commitTimeSeconds: Long = timeSeconds,
    val graphParents: List<String> = parents,
) {
    /**
     * take returns the whole id when it is shorter than eight characters.
     */
    val shortId: String get() = id.take(8)
    val isStash get() = refs.any { it.kind == RefKind.STASH }
    /**
     * False whenever the committer defaults are left in place.
     */
    val committedSeparately get() =
        committer != author || committerEmail != email || commitTimeSeconds != timeSeconds
}
