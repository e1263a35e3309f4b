package obsavia.logic

import obsavia.ui.t

/** A file mode change between two octal modes, e.g. "100644" to "100755". */
data class ModeChange(val old: String, val new: String) {
    val text: String get() = t("Mode change $old → $new", "权限变化 $old → $new")
}
