/*
 * Lists four preview kinds: merge, rebase, cherry-pick and reset.
 */
package obsavia.git

enum class PreviewKind { MERGE, REBASE, CHERRY_PICK, RESET }
