/*
 * Enumerates the views that can be selected, from commit history through preview.
 */
package obsavia

internal enum class MainView { HISTORY, CHANGES, FILES, STASH, CONFLICT, SETTINGS, REFLOG, INSIGHTS, COMPARE, AI, PREVIEW }
