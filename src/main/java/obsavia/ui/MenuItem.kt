package obsavia.ui

/** An actionable menu entry. */
data class MenuItem(
    val label: String,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    val detail: String? = null,
    val checked: Boolean = false,
    val action: () -> Unit = {},
) : MenuEntry
