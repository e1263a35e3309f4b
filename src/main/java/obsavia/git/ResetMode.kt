package obsavia.git

import obsavia.ui.t

/** How far `git reset <commit>` reaches. */
enum class ResetMode(val flag: String) {
    /** Rewinds HEAD only; the undone commits' changes stay staged. */
    SOFT("--soft"),
    /** Also resets the index, so the changes stay in the working tree. */
    MIXED("--mixed"),
    /** Rewinds HEAD, index and working tree. Uncommitted changes are discarded. */
    HARD("--hard"),
    /**
     * Kotlin needs this semicolon because the enum declares members after its entries.
     */
    ;

    /**
     * A getter, not a stored value, so each read calls t again.
     */
    val label: String
        get() = when (this) {
            SOFT -> t("Soft", "软重置")
            MIXED -> t("Mixed", "混合重置")
            HARD -> t("Hard", "硬重置")
        }

    val hint: String
        get() = when (this) {
            SOFT -> t("Undo commits, keep changes staged", "撤销提交，改动保留在暂存区")
            MIXED -> t("Undo commits, keep changes in the working tree", "撤销提交，改动保留在工作区")
            // Only HARD warns that uncommitted changes are discarded.
            HARD -> t(
                "Move HEAD, index and working tree. Uncommitted changes are discarded.",
                "移动 HEAD、暂存区和工作区；未提交的改动会被丢弃",
            )
        }

}
