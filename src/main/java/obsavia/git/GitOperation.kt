package obsavia.git

import obsavia.ui.t

/**
 * A multi-step git operation that can stop partway and then be continued or
 * aborted. [running] and [finish] are its localized labels.
 */
enum class GitOperation {
    /**
     * Both label `when` blocks are exhaustive, so any new constant needs a running label and a
     * finish label.
     */
    MERGE, CHERRY_PICK, REVERT, REBASE;

    val running: String get() = when (this) {
        MERGE -> t("Merging", "正在合并")
        CHERRY_PICK -> t("Cherry-picking", "正在Cherry-pick")
        REVERT -> t("Reverting", "正在回滚")
        REBASE -> t("Rebasing", "正在变基")
    }

    val finish: String get() = when (this) {
        MERGE -> t("Finish merge", "完成合并")
        CHERRY_PICK -> t("Finish cherry-pick", "完成Cherry-pick")
        REVERT -> t("Finish revert", "完成回滚")
        REBASE -> t("Continue rebase", "继续变基")
    }
}
