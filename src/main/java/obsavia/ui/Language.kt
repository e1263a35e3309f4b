package obsavia.ui

/**
 * Declaration order fixes ordinal and entries order, so EN comes first.
 */
enum class Language { EN, ZH }
