package obsavia.git

/** Tone of a reported fact. */
enum class FactTone { NOTE, GOOD, WARN, DANGER }
