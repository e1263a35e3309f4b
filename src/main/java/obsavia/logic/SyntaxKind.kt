package obsavia.logic

/** The lexer's classes: keywords, strings, comments, numbers. */
enum class SyntaxKind { KEYWORD, STRING, COMMENT, NUMBER }
