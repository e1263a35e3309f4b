/*
 * Enumerates three choices: ours, theirs, or both.
 */
package obsavia.git

enum class Choice { OURS, THEIRS, BOTH }
