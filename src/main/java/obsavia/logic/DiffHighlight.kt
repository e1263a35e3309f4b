/*
 * Loads the before and after text of a changed file from JGit blobs, git CLI revisions, the
 * working tree or a stash, and tokenizes text for diff highlighting. Each loader returns a
 * SourceCode. It returns an empty SourceCode when the file is absent on that side. It returns null
 * when the file is over HIGHLIGHT_LIMIT, is not a regular file, fails to load or strictText gives
 * no text. lex splits text into lines and emits keyword, string, comment and number spans,
 * carrying open block comments and strings from one line to the next.
 */
package obsavia.logic

import obsavia.git.FileChange
import obsavia.git.GitCli
import obsavia.git.GitRepo
import obsavia.git.StashEntry
import obsavia.git.StashFile
import obsavia.git.WorkingFile
import obsavia.git.safeWorkingPath
import obsavia.git.strictText

import java.nio.file.Files
import java.nio.file.LinkOption

import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId

/**
 * 1,048,576 bytes is 1 MiB; larger files give null instead of a source.
 */
internal const val HIGHLIGHT_LIMIT = 1_048_576
internal val diffSyntaxCache = SyntaxCache()

/**
 * Null bytes give null; otherwise the result depends on strictText producing text.
 */
internal fun source(path: String, bytes: ByteArray?) = bytes?.let(::strictText)?.let { SourceCode(path, it) }

internal fun diffSources(repo: GitRepo, file: FileChange) = DiffSources(
    repo.blob(file.entry.oldId.toObjectId(), file.oldPath),
    repo.blob(file.entry.newId.toObjectId(), file.newPath)
)

/**
 * A failed rev-parse gives an empty source. The size from cat-file -s is checked before the blob
 * is read, and any exception, including a non-numeric size, gives null.
 */
internal fun GitCli.sourceAt(revision: String, path: String) = runCatching {
    val id = raw(listOf("rev-parse", "--verify", "$revision:$path"))
    if (id.exitCode != 0) source(path, ByteArray(0)) else {
        val oid = id.text.trim()
        if (read("cat-file", "-s", oid).trim().toLong() > HIGHLIGHT_LIMIT) null
        else source(path, bytes("cat-file", "blob", oid))
    }
}.getOrNull()

internal fun GitCli.workingSources(file: WorkingFile, staged: Boolean): DiffSources {
    val index = sourceAt("", file.path)
    // Staged changes read the old side from HEAD, under oldPath when present so a renamed file is
    // found by its earlier name. Unstaged changes reuse the empty-revision result as the old side
    // and read the new side from the working tree.
    val old = if (staged) sourceAt("HEAD", file.oldPath ?: file.path) else index
    val new = if (staged) index else runCatching {
        val path = safeWorkingPath(this, file.path)
        when {
            // Links are not followed, so a missing path is an empty file, while a symlink, a
            // directory or a file over the limit gives null.
            !Files.exists(path, LinkOption.NOFOLLOW_LINKS) -> source(file.path, ByteArray(0))
            !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > HIGHLIGHT_LIMIT -> null
            else -> source(file.path, Files.readAllBytes(path))
        }
    }.getOrNull()
    return DiffSources(old, new)
}

/**
 * In a stash commit, ^1 is the commit it was made on and ^3 holds untracked files. An untracked
 * file is compared from empty to its ^3 copy, and a tracked one from ^1 to the stash itself.
 */
internal fun stashSources(cli: GitCli, entry: StashEntry, file: StashFile) = DiffSources(
    if (file.untracked) source(file.path, ByteArray(0)) else cli.sourceAt("${entry.id}^1", file.path),
    cli.sourceAt(if (file.untracked) "${entry.id}^3" else entry.id, file.path)
)

/**
 * lex uses commonKeywords plus typeKeywords for every language except python and json, adding
 * kotlinKeywords only for kotlin.
 */
private val commonKeywords = "abstract as assert async await break case catch class const continue default do else enum export extends false final finally for from function if implements import in instanceof interface is let native new null of package private protected public return static super switch synchronized this throw throws true try typeof var void volatile while with yield".split(' ').toSet()
private val kotlinKeywords = "actual annotation by companion constructor crossinline data delegate dynamic expect external field file fun get infix init inline inner internal lateinit noinline object open operator out override param property receiver reified sealed set setparam suspend tailrec typealias val vararg when where".split(' ').toSet()
private val pythonKeywords = "and as assert async await break class continue def del elif else except False finally for from global if import in is lambda None nonlocal not or pass raise return True try while with yield match case".split(' ').toSet()
private val typeKeywords = "boolean byte char double float int long short String number string type keyof readonly unknown never any declare namespace boolean satisfies".split(' ').toSet()

/**
 * Trace for kotlin `val s = "a" // x`: KEYWORD 0..3, STRING 8..9 for the opening quote, STRING
 * 9..11 for the body and closing quote, COMMENT 12..16; the s and = get no token.
 */
internal fun lex(text: String, language: String): List<SyntaxLine> {
    val python = language == "python"
    val json = language == "json"
    val keywords = when {
        python -> pythonKeywords
        json -> setOf("true", "false", "null")
        else -> commonKeywords + typeKeywords + if (language == "kotlin") kotlinKeywords else emptySet()
    }
    // Block comment and string state carry over from one line to the next.
    var blockDepth = 0
    // Holds the open string's delimiter, one character or three for triple quotes, and is null
    // outside a string.
    var quote: String? = null
    // True when the previous character inside a string was an unconsumed backslash.
    var escaped = false
    return text.split('\n').map { raw ->
        val line = raw.removeSuffix("\r")
        val tokens = ArrayList<SyntaxToken>()
        var pos = 0
        while (pos < line.length) {
            // Checked per token so lexing a large text stops when the thread is interrupted.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val start = pos
            if (blockDepth > 0) {
                // Only Kotlin nests block comments.
                while (pos < line.length && blockDepth > 0) when {
                    language == "kotlin" && line.startsWith("/*", pos) -> { blockDepth++; pos += 2 }
                    line.startsWith("*/", pos) -> { blockDepth--; pos += 2 }
                    else -> pos++
                }
                tokens += SyntaxToken(start, pos, SyntaxKind.COMMENT); continue
            }
            if (quote != null) {
                val delimiter = quote
                while (pos < line.length) {
                    when {
                        escaped -> { escaped = false; pos++ }
                        // Kotlin triple-quoted strings treat backslash as plain text.
                        line[pos] == '\\' && (language != "kotlin" || delimiter.length != 3) -> { escaped = true; pos++ }
                        line.startsWith(delimiter, pos) -> { pos += delimiter.length; quote = null; break }
                        else -> pos++
                    }
                }
                tokens += SyntaxToken(start, pos, SyntaxKind.STRING); continue
            }
            // && binds tighter than ||, so // starts a comment outside json and python, and #
            // starts one only in python.
            if (!json && !python && line.startsWith("//", pos) || python && line[pos] == '#') {
                pos = line.length; tokens += SyntaxToken(start, pos, SyntaxKind.COMMENT); continue
            }
            if (!json && !python && line.startsWith("/*", pos)) {
                blockDepth = 1; pos += 2; tokens += SyntaxToken(start, pos, SyntaxKind.COMMENT); continue
            }
            if (language in setOf("javascript", "typescript") && line[pos] == '/') {
                // A slash starts a regex literal after an operator, at line start or after one of these keywords.
                var previous = pos - 1
                while (previous >= 0 && line[previous].isWhitespace()) previous--
                var wordStart = previous
                // previous - wordStart is the length of the word before the slash. In "return
                // /a/g", previous is 5 and wordStart is -1, so the word is return.
                while (wordStart >= 0 && line[wordStart].isLetter()) wordStart--
                val regexPosition = previous < 0 || line[previous] in "=(:,![{;?&|+-*%^~<>" ||
                    previous - wordStart <= 6 && line.substring(wordStart + 1, previous + 1) in setOf("return", "throw", "case", "yield", "await")
                var inClass = false
                var slashEscaped = false
                // end is the index after the first unescaped slash outside a [...] class, or -1 if
                // the line has none. For /[/]x/ the bracketed slash is skipped and end is 6.
                val end = (pos + 1 until line.length).firstOrNull { cursor ->
                    val c = line[cursor]
                    when {
                        slashEscaped -> { slashEscaped = false; false }
                        c == '\\' -> { slashEscaped = true; false }
                        c == '[' -> { inClass = true; false }
                        c == ']' -> { inClass = false; false }
                        c == '/' && !inClass -> true
                        else -> false
                    }
                }?.plus(1) ?: -1
                // Otherwise the slash is skipped as an operator, so in "a / b / c" neither slash
                // gets a token.
                if (regexPosition && end > 0) {
                    pos = end
                    while (pos < line.length && line[pos].isLetter()) pos++
                    tokens += SyntaxToken(start, pos, SyntaxKind.STRING)
                } else pos++
                continue
            }
            if (line[pos] == '"' || !json && line[pos] == '\'' || language in setOf("javascript", "typescript") && line[pos] == '`') {
                // Three identical quote characters open a triple-quoted string in python, kotlin
                // and java.
                val triple = if (python || language in setOf("kotlin", "java")) pos + 2 < line.length && line[pos + 1] == line[pos] && line[pos + 2] == line[pos] else false
                quote = line[pos].toString().repeat(if (triple) 3 else 1); escaped = false
                pos += quote!!.length; tokens += SyntaxToken(start, pos, SyntaxKind.STRING)
            } else if (line[pos].isLetter() || line[pos] == '_' || line[pos] == '$') {
                // Identifiers that are not keywords are consumed without a token.
                pos++; while (pos < line.length && (line[pos].isLetterOrDigit() || line[pos] == '_' || line[pos] == '$')) pos++
                if (line.substring(start, pos) in keywords) tokens += SyntaxToken(start, pos, SyntaxKind.KEYWORD)
            } else if (line[pos].isDigit()) {
                // Takes digits, letters, dots, underscores and a sign right after e or E, so
                // 1.5e-3 and 0xFFL are single tokens.
                pos++; while (pos < line.length && (line[pos].isLetterOrDigit() || line[pos] in "._" || line[pos] in "+-" && line[pos - 1] in "eE")) pos++
                tokens += SyntaxToken(start, pos, SyntaxKind.NUMBER)
            } else pos++
        }
        // Single-quoted strings end at the line break unless escaped; template literals continue.
        if (quote?.length == 1 && quote != "`" && !escaped) quote = null
        // Cleared after the check above, so a trailing backslash keeps a single-quoted string open
        // without escaping the next line's first character.
        escaped = false
        SyntaxLine(line, tokens)
    }
}

/**
 * A null id or ObjectId.zeroId() gives an empty source without a lookup. Blobs over the limit give
 * null, and failures are caught as null.
 */
private fun GitRepo.blob(id: ObjectId?, path: String) = runCatching {
    if (id == null || id == ObjectId.zeroId()) source(path, ByteArray(0))
    else repository.open(id, Constants.OBJ_BLOB).takeIf { it.size <= HIGHLIGHT_LIMIT }
        ?.let { source(path, it.getBytes(HIGHLIGHT_LIMIT)) }
}.getOrNull()
