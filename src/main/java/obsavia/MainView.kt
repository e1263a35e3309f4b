package obsavia

/**
 * The views the main window can switch between.
 */
private enum class MainView { HISTORY, CHANGES, FILES, STASH, CONFLICT, SETTINGS, REFLOG, INSIGHTS, COMPARE, AI, PREVIEW }
