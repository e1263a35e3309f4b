package obsavia.git

/** A learning message: the git [command] involved (if any) and a plain explanation. */
data class GitLesson(val command: String?, val explanation: String)
