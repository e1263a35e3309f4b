package obsavia.logic

import obsavia.git.RefTarget

/** One node of the sidebar ref tree: a folder (refs split on `/`) or a leaf ref. */
class RefNode(
    val name: String,
    /** Display key: full ref name for leaves, folder path (prefix segments joined by `/`) for folders. */
    val path: String,
    val ref: RefTarget?,
    val children: List<RefNode>,
)
