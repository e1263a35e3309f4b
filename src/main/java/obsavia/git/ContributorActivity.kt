package obsavia.git

/** One contributor's commit count. */
data class ContributorActivity(val name: String, val email: String, val commits: Long)
