package obsavia.logic

/**
 * A directory listing loaded on demand: one listing's entries, plus the count
 * omitted from a truncated listing.
 */
class DirListing(val entries: List<FileEntry>, val omitted: Int = 0)
