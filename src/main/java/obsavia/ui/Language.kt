package obsavia.ui

/**
 * Declaration order fixes ordinal and entries order, so EN comes first.
 */
enum class Language { EN, ZH }

/** Picks the text for the current [Settings.language]. */
fun t(en: String, zh: String): String = if (Settings.language == Language.ZH) zh else en

/** "1 file", "3 files": English count with the noun in singular or plural. */
fun countOf(n: Int, singular: String, plural: String = singular + "s"): String =
    "$n ${if (n == 1) singular else plural}"
