package obsavia.ui

import obsavia.git.ResetMode

/**
 * Defaults give a plain confirm dialog with no input field, and onConfirm ignores both arguments
 * unless one is supplied.
 */
data class DialogSpec(
    val title: String,
    val message: String,
    val confirm: String,
    val input: String? = null,
    val optional: Boolean = false,
    val initial: String = "",
    val danger: Boolean = false,
    val modes: Boolean = false,
    // Optional checkbox option for the dialog
    val option: DialogOption? = null,
    val onConfirm: (String, ResetMode) -> Unit = { _, _ -> },
)

/** A checkbox under the dialog's input; confirming goes through [onConfirm] with the box's state. */
data class DialogOption(
    val label: String,
    val checked: Boolean = false,
    val note: String? = null,
    val onConfirm: (String, Boolean) -> Unit,
)
