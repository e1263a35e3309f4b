package obsavia.logic

/** One rendered source line, plus token ranges over it. */
data class SyntaxLine(val text: String, val tokens: List<SyntaxToken>)
