package obsavia.logic

/** A file diff's lines together with the sources they were computed from. */
data class SourceDiff(val lines: List<DiffLine>, val sources: DiffSources)
