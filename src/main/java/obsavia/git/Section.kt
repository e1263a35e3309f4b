package obsavia.git

/** Which part of a conflicted file a line belongs to. */
internal enum class Section { SAME, OURS, BASE, THEIRS }
