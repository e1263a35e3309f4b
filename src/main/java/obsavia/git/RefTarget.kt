package obsavia.git

/** A ref label and the commit it points at. */
data class RefTarget(val label: RefLabel, val commitId: String)
