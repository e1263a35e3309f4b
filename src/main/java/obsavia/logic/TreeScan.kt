package obsavia.logic

/** One scan's product: the retained directory listings by path, plus
 * whether the walk was truncated. */
class TreeScan(
    val listings: Map<String, DirListing>,
    val truncated: Boolean,
)
