package obsavia.logic

import obsavia.ui.t
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Locale

/** At most this many entries of one directory are listed; the rest are only counted as omitted. */
internal const val MAX_DIR_ENTRIES = 5_000

/**
 * The exact name breaks ties, so "a" and "A" keep a fixed order.
 */
private val byName = compareBy<FileEntry>({ it.name.lowercase(Locale.ROOT) }, { it.name })

internal const val MAX_SCAN_ENTRIES = 200_000

/** The folder above [path], or "" for a top-level path. */
fun parentOf(path: String): String = path.substringBeforeLast('/', "")

/** Reads one directory of the work tree; sub-folders are listed but not descended into. */
fun listDirectory(root: File, dir: String, status: TreeStatus): DirListing {
    val folder = if (dir.isEmpty()) root else File(root, dir)
    // listFiles() gives null for a non-directory or an I/O error, which reads as an empty folder.
    // ".git" is dropped at every level.
    val children = folder.listFiles().orEmpty().filter { it.name != ".git" }
    val onDisk = HashSet<String>()
    val entries = ArrayList<FileEntry>()
    for (f in children) {
        onDisk += f.name
        val path = if (dir.isEmpty()) f.name else "$dir/${f.name}"
        // Symlinks are not followed, so a symlinked folder counts as a file.
        val isDir = Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)
        entries += FileEntry(
            f.name, path, isDir,
            status.mark(path, isDir),
            status.isIgnoredRoot(path),
            isDir && status.hasChanges(path),
            missing = false,
            size = if (isDir) 0L else f.length(),
            modified = f.lastModified(),
        )
    }
    // Tracked items missing from the work tree, e.g. a deleted file or a whole
    // tracked folder the worktree no longer has.
    for ((name, isDir) in status.knownChildren(dir)) {
        if (name in onDisk) continue
        val path = if (dir.isEmpty()) name else "$dir/$name"
        entries += FileEntry(name, path, isDir,
            if (isDir) FileMark.CLEAN else status.mark(path, false),
            ignoredRoot = false, dirty = isDir, missing = true,
            size = 0L,                      // nothing on disk to size or date
            modified = 0L,
        )
    }
    entries.sortWith(
        compareBy(
            { !it.isDir },
            { it.name.lowercase(Locale.ROOT) },
            { it.name },
        )
    )
    // Truncation happens after sorting, so the kept entries are the first 5,000 in default order,
    // missing ones included in the count.
    return if (entries.size > MAX_DIR_ENTRIES)
        // toList() copies, so the listing doesn't hold a view over the whole list.
        DirListing(entries.subList(0, MAX_DIR_ENTRIES).toList(), entries.size - MAX_DIR_ENTRIES)
    else DirListing(entries)
}

/** The sort order as a comparator, used by [sortedFor]. */
fun FileSort.comparator(): Comparator<FileEntry> {
    // Only the name key is reversed for a descending name sort, so folders stay first.
    val name = if (column == SortColumn.NAME && descending) byName.reversed() else byName
    val column = when (column) {
        SortColumn.NAME -> null
        // Folders all size 0, so among folders the name decides.
        SortColumn.SIZE -> compareBy<FileEntry> { if (it.isDir) 0L else it.size }
        SortColumn.MODIFIED -> compareBy<FileEntry> { it.modified }
    }
    // Folders always come first, whatever the sort column or direction.
    val foldersFirst = compareBy<FileEntry> { !it.isDir }
    // A name sort does not group missing entries; the other columns put them after entries on
    // disk.
    return if (column == null) {
        foldersFirst.then(name)
    } else {
        foldersFirst
            // entries still on disk before missing ones
            .then(compareBy<FileEntry> { it.missing })
            .then(if (descending) column.reversed() else column)
            .then(name)  // folders stay first under descending as well.
    }
}

fun List<FileEntry>.sortedFor(sort: FileSort): List<FileEntry> =
    // listDirectory already sorts in the default order, so only re-sort for other orders.
    if (sort == FileSort.default) this else sortedWith(sort.comparator())

/**
 * A flat walk of the visible tree, in display order. A collapsed folder contributes
 * only itself, a folder without a listing yet gives a loading row, and ignored entries
 * are left out unless [showIgnored].
 */
fun flattenDirTree(
    listings: Map<String, DirListing>,
    expanded: Set<String>,
    showIgnored: Boolean,
    sort: FileSort = FileSort.default,
): List<DirRow> {
    val out = ArrayList<DirRow>()
    fun walk(dir: String, depth: Int) {
        val listing = listings[dir]
        if (listing == null) { out += DirRow.Loading(dir, depth); return }
        val visible = listing.entries.filter { showIgnored || !it.ignored }
        val shown = visible.sortedFor(sort)
        // Only non-root folders get a note; an empty root shows no rows. A nonzero hidden count
        // means every entry was ignored.
        if (shown.isEmpty() && dir.isNotEmpty()) {
            val hidden = listing.entries.size - shown.size
            out += DirRow.Note(dir, depth, if (hidden > 0) t("Only ignored files here", "这里只有被忽略的文件") else t("Empty folder", "空文件夹"))
        }
        for (e in shown) {
            val open = e.isDir && e.path in expanded
            out += DirRow.Item(e, depth, if (e.isDir) open else null)
            if (open) walk(e.path, depth + 1)
        }
        if (listing.omitted > 0)
            out += DirRow.Note(dir, depth, t("${listing.omitted} more not listed", "还有 ${listing.omitted} 项没有列出"), "…more")
    }
    walk("", 0)
    return out
}

/**
 * The directories to list for the current set of [expanded] folders: the root, plus
 * every expanded folder whose ancestors are all expanded too, in sorted order.
 */
fun directoriesToRead(expanded: Set<String>): List<String> {
    val out = linkedSetOf("")
    // Sorted order puts each parent before its children, e.g. "a" before "a/b".
    for (p in expanded.sorted()) {
        var a = parentOf(p); var ok = true
        // A folder is read only if every ancestor is expanded: with {"a/b"} alone, only "" is
        // read.
        while (a.isNotEmpty()) { if (a !in expanded) { ok = false; break }; a = parentOf(a) }
        if (ok) out += p
    }
    return out.toList()
}

/**
 * Lists the whole work tree breadth-first, not descending into ignored or missing folders,
 * until about [maxEntries] entries are read or [cancelled] returns true.
 */
fun scanWorkTree(
    root: File,
    status: TreeStatus,
    maxEntries: Int = MAX_SCAN_ENTRIES,
    cancelled: () -> Boolean = { false },
): TreeScan {
    val listings = HashMap<String, DirListing>()
    val queue = ArrayDeque<String>().apply { addLast("") }
    var total = 0
    var truncated = false

    while (queue.isNotEmpty() && !cancelled()) {
        // The cap is checked before each read, so the total can pass maxEntries by up to one
        // listing (at most MAX_DIR_ENTRIES entries).
        if (total >= maxEntries) { truncated = true; break }
        val dir = queue.removeFirst()
        // A folder that fails to list is skipped and left out of listings, so filterTree finds
        // nothing under it.
        val listing = runCatching { listDirectory(root, dir, status) }.getOrNull() ?: continue
        listings[dir] = listing
        total += listing.entries.size
        if (listing.omitted > 0) truncated = true
        // Ignored and missing folders get no listing, so filterTree never matches inside them.
        for (e in listing.entries) if (e.isDir && !e.ignored && !e.missing) queue.addLast(e.path)
    }

    return TreeScan(listings, truncated)
}

/**
 * The name-filter search: keeps only names containing [query] (case-insensitive) while
 * still nesting them under their ancestors. A folder is opened if something below it
 * matches. Returns nothing for a blank query.
 */
fun filterTree(
    scan: TreeScan,
    query: String,
    showIgnored: Boolean,
    sort: FileSort = FileSort.default,
): List<DirRow> {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return emptyList()

    fun visible(e: FileEntry): Boolean = showIgnored || !e.ignored

    // Does this folder (somewhere beneath it, at any depth) hold a visible name match?
    // Memoised, since the walk below reaches the same folders repeatedly.
    val memo = HashMap<String, Boolean>()
    // Recursion ends because symlinked folders count as files, so a listing never leads back to
    // one of its own ancestors.
    fun hasMatch(dir: String): Boolean = memo.getOrPut(dir) {
        val list = scan.listings[dir]
        list?.entries.orEmpty().any { visible(it) &&
            (it.name.lowercase().contains(q) || (it.isDir && hasMatch(it.path))) }
    }

    val out = ArrayList<DirRow>()
    fun walk(dir: String, depth: Int) {
        val list = scan.listings[dir]
        for (e in list?.entries.orEmpty().sortedFor(sort)) {
            if (!visible(e)) continue
            val lower = e.name.lowercase()
            val at = lower.indexOf(q)           // -1 → only kept as an ancestor of something that matched
            val open = e.isDir && hasMatch(e.path)  // open the folder when something below matches
            if (at < 0 && !open) continue
            out += DirRow.Item(e, depth, if (e.isDir) open else null,
                if (at >= 0) at until at + q.length else null)
            if (open) walk(e.path, depth + 1)
        }
    }
    walk("", 0)
    return out
}

/**
 * The folders above [path], nearest first (parent, then grandparent, …), not including
 * the repo root "".
 */
fun ancestorsOf(path: String): List<String> = buildList {
    var a = parentOf(path)
    // parentOf of a top-level path is "", which ends the loop, so the root is never added.
    while (a.isNotEmpty()) { add(a); a = parentOf(a) }
}

fun formatSize(bytes: Long): String = when {
    // 1023 gives "1023 B" and 1536 gives "1.5 KB". Locale.ROOT keeps "." as the decimal point.
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    bytes < 1L * 1024L * 1024L * 1024L -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    else -> String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
}

/**
 * One gitignore rule line for [path], anchored so it names exactly that entry:
 * leading "/" (no floating match), every glob char escaped (a literal "*.log" isn't
 * swept in as a wildcard), a trailing "/" for a folder, and a trailing space
 * backslash-escaped so git's trailing-space trimming can't drop it. The path is a tree
 * path, so it already uses the "/" that gitignore needs on every platform.
 */
fun ignoreRule(path: String, isDir: Boolean): String {
    val escaped = path
        .replace("\\", "\\\\")  // literal backslash first, so the escapes below survive
        .replace("*", "\\*")
        .replace("?", "\\?")
        .replace("[", "\\[")
    val tail = if (escaped.endsWith(" ")) escaped.dropLast(1) + "\\ " else escaped
    return "/" + tail + if (isDir) "/" else ""
}

/**
 * Appends [paths] to [file] as ignore rules, creating the file if needed. Dedups against
 * lines already present and keeps each rule on its own line.
 */
fun appendIgnoreRules(file: File, paths: List<String>, isDir: Boolean) {
    val existing = if (file.isFile) file.readText() else ""
    // CR is stripped so a file with CRLF line ends still dedups against fresh rules.
    val present = existing.lineSequence().map { it.trimEnd('\r') }.toHashSet()
    // distinct() collapses duplicate paths in one call to a single rule.
    val fresh = paths.map { ignoreRule(it, isDir) }.distinct().filter { it !in present }
    if (fresh.isEmpty()) return
    file.parentFile?.mkdirs()
    // Without this newline, the first new rule would be glued onto the last existing line.
    val lead = if (existing.isNotEmpty() && !existing.endsWith("\n")) "\n" else ""
    file.appendText(lead + fresh.joinToString("") { it + "\n" })
}
