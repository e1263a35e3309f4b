package obsavia.ui.tools

import obsavia.git.RebaseEdit

/** Sets [message] on the edit it's applied to. */
internal class WithEditMessage(private val message: String) : (RebaseEdit) -> RebaseEdit {
    /**
     * copy keeps every other field of the edit as it was.
     */
    override fun invoke(edit: RebaseEdit): RebaseEdit = edit.copy(message = message)
}
