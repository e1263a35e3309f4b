package obsavia.git

/**
 * Matching commit ids plus whether the search ran to completion.
 */
data class SearchResult(val ids: List<String>, val complete: Boolean)
