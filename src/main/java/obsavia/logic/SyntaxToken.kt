package obsavia.logic

/** A char range of one kind within the line. */
data class SyntaxToken(val start: Int, val end: Int, val kind: SyntaxKind)
