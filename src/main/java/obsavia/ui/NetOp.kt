/*
 * Lists the network operations, each giving its in-progress and finished wording as an English and
 * Chinese pair passed to t.
 */
package obsavia.ui

/** A long-running network operation with its running and done wording. */
enum class NetOp {
    FETCH,
    PULL,
    PUSH,
    FORCE_PUSH,
    ABORT,
    ;

    /**
     * These getters compute the text on each read; nothing is stored per constant.
     */
    val running: String get() = when (this) {
        FETCH -> t("Fetching", "正在获取")
        PULL -> t("Pulling", "正在拉取")
        PUSH -> t("Pushing", "正在推送")
        FORCE_PUSH -> t("Force pushing", "正在强制推送")
        ABORT -> t("Aborting", "正在放弃")
    }

    val done: String get() = when (this) {
        FETCH -> t("Fetched", "已获取")
        PULL -> t("Pulled", "已拉取")
        PUSH -> t("Pushed", "已推送")
        FORCE_PUSH -> t("Force pushed", "已强制推送")
        // ABORT's finished wording also tells the user their earlier state is restored.
        ABORT -> t("Aborted; back to where you were", "已放弃，回到操作之前")
    }
}
