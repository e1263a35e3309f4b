package obsavia.logic

/**
 * Both sides of a diff, highlighted. Each diff line is coloured from the line
 * its number points at in that side's source.
 */
data class DiffSyntax(val old: List<SyntaxLine>?, val new: List<SyntaxLine>?) {
    /** The pre-coloured line a diff line renders — null when it has no number on
     *  this side, or when that side has no highlighted lines for it. */
    fun line(line: DiffLine, oldSide: Boolean): SyntaxLine? {
        val no = if (oldSide) line.oldNo else line.newNo
        if (no == null) return null
        val side = if (oldSide) old else new
        return side?.getOrNull(no - 1)
    }
}
