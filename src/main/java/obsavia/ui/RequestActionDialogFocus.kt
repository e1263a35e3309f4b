package obsavia.ui

import androidx.compose.ui.focus.FocusRequester

/** Requests focus for the action dialog. */
internal suspend fun requestActionDialogFocus(focus: FocusRequester) {
    // requestFocus throws if the requester is not yet attached to a composed node.
    focus.requestFocus()
}
