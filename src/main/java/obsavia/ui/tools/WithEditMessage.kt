package obsavia.ui.tools

import obsavia.git.RebaseEdit

/** Sets [message] on the edit it's applied to. */
internal class WithEditMessage(private val message: String) : Function1<RebaseEdit, RebaseEdit> {
    /**
     * copy keeps every other field of the edit as it was.
     */
    override fun invoke(it: RebaseEdit): RebaseEdit = it.copy(message = message)
}
