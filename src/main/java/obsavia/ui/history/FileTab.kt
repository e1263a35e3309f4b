package obsavia.ui.history

/**
 * Private, so only code in this file can use it.
 */
private enum class FileTab {
    Diff,
    History,
    Blame
}
