/*
 * Tests the logic helpers against small hand-built inputs: commit lane layout and colouring, the
 * ref-name tree, the changed-file tree with its check states, the on-disk directory listing with
 * its sorts and filters, and writing ignore rules. Each test builds its data inline. The file-tree
 * and ignore tests write into fresh temporary directories, and the ignore test also runs the real
 * git binary so that its rules are checked against what git itself ignores.
 */
package obsavia.logic

import obsavia.git.CommitInfo
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.WorkingFile
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class TreesTest {
    /**
     * Builds a CommitInfo that reuses the id for both message fields, with fixed author data and
     * time 0, so each test only states the id, the parents and the refs.
     */
    private fun commit(id: String, vararg parents: String, refs: List<RefLabel> = emptyList()) =
        CommitInfo(id, parents.toList(), id, id, "a", "a@x", 0, refs)

    @Test fun `graph lanes fork, pass through and merge`() {
        val main = RefLabel("main", RefKind.BRANCH, isCurrent = true)
        // m merges b as first parent and c as second, and both come from a, so the commits form a
        // diamond that is already listed child first.
        val commits = listOf(commit("m", "b", "c", refs = listOf(main)), commit("c", "a"), commit("b", "a"), commit("a"))
        // Children come before their parents whatever the input order.
        assertEquals(listOf("m", "c", "b", "a"), GraphLayout.topoSort(commits.reversed()).map { it.id })
        // Colours are seeded from branch tips: the current main points at m and origin/main points
        // at b.
        val colors = BranchColors(listOf(RefTarget(main, "m"), RefTarget(RefLabel("origin/main", RefKind.REMOTE), "b")))
        val rows = GraphLayout.compute(commits, colors)
        // Rows follow m, c, b, a. m sits on lane 0 and opens lanes 0 and 1 for its two parents. c
        // takes lane 1 while lane 0 passes by on its way to b. b takes lane 0 while lane 1 passes
        // by toward a. The root a opens nothing, and both lanes close into it.
        assertEquals(listOf(0, 1, 0, 0), rows.map { it.node })
        assertEquals(listOf(listOf(0, 1), listOf(1), listOf(0), emptyList()), rows.map { it.outgoing.toList() })
        assertEquals(listOf(emptyList(), listOf(0), listOf(1), emptyList()), rows.map { it.passThrough.toList() })
        assertEquals(listOf(0, 1), rows[3].incoming.toList())
        // The current branch takes colour 0; the side lane gets a colour no branch uses.
        assertEquals(0, rows[0].nodeTrack.color)
        // Both main and origin/main resolve to colour 0, so colour 1 on c's lane is the first
        // index that no branch holds.
        assertEquals(0, colors.index(RefLabel("origin/main", RefKind.REMOTE)))
        assertEquals(1, rows[1].nodeTrack.color)
    }

    @Test fun `ref tree groups by path segment, folders first`() {
        // The names are slash-separated paths. Folders sort before leaves, and main comes before
        // Zed, so the name order ignores case.
        val refs = listOf("main", "feature/b", "feature/a", "feature/deep/x", "Zed").map { RefTarget(RefLabel(it, RefKind.BRANCH), it) }
        val tree = buildRefTree(refs)
        assertEquals(listOf("feature", "main", "Zed"), tree.map { it.name })
        // Inside feature, the subfolder deep comes before the leaves a and b, and every child
        // carries its full path.
        assertEquals(listOf("feature/deep", "feature/a", "feature/b"), tree[0].children.map { it.path })
        // With nothing collapsed, the depths read feature 0, deep 1, x 2, a 1, b 1, main 0, Zed 0.
        assertEquals(listOf(0, 1, 2, 1, 1, 0, 0), flattenRefTree(tree) { false }.map { it.depth })
        // The predicate gets a folder path and returns true to collapse it, so collapsing feature
        // hides all four rows beneath it.
        assertEquals(listOf("feature", "main", "Zed"), flattenRefTree(tree) { it == "feature" }.map { it.node.path })
    }

    @Test fun `change tree joins folder chains and counts check states`() {
        // Every file is changed in the index only ('M' index, ' ' work tree), and the paths mix
        // nesting depths.
        val files = listOf("x/y/z/w.txt", "a/B.txt", "a/c.txt", "root.txt", "a/sub/d.txt").map { WorkingFile(it, null, 'M', ' ') }
        val rows = flattenChanges(files, tree = true)
        // A key is "d:" plus the folder path with a trailing slash, or "f:" plus the file path.
        // Subfolders come before files at every level, and root files come last. x/y/z holds
        // nothing but a chain of folders, so it becomes a single folder row.
        assertEquals(listOf("d:a/", "d:a/sub/", "f:a/sub/d.txt", "f:a/B.txt", "f:a/c.txt", "d:x/y/z/", "f:x/y/z/w.txt", "f:root.txt"), rows.map { it.key })
        // A label is relative to its parent folder, so a/sub shows as "sub/", while the joined
        // chain keeps the whole "x/y/z/".
        assertEquals(listOf("a/", "sub/", "x/y/z/"), rows.filterIsInstance<ChangeRow.Folder>().map { it.label })
        // The third argument holds the keys of collapsed folders; collapsing a/ drops its three
        // descendant rows but keeps the folder row itself.
        assertEquals(listOf("d:a/", "d:x/y/z/", "f:x/y/z/w.txt", "f:root.txt"), flattenChanges(files, true, setOf("a/")).map { it.key })
        val a = rows.filterIsInstance<ChangeRow.Folder>().first().paths
        // checkState compares a folder's paths with the checked set. None checked gives NONE and
        // some gives SOME. All checked gives ALL even when extra unrelated paths are also checked.
        // An empty path list reads NONE whatever is checked.
        assertEquals(
            listOf(CheckState.NONE, CheckState.SOME, CheckState.ALL, CheckState.NONE),
            listOf(checkState(a, emptySet()), checkState(a, setOf("a/c.txt")), checkState(a, a.toSet() + "other"), checkState(emptyList(), setOf("a"))),
        )
    }

    @Test fun `file tree lists, sorts and filters with status`() {
        val root = Files.createTempDirectory("tree").toFile()
        root.resolve("src/main").mkdirs()
        root.resolve("src/main/App.kt").writeText("x")
        root.resolve("b.txt").writeText("1234567890")
        root.resolve("A.txt").writeText("12345")
        root.resolve("out").mkdir()
        root.resolve("empty").mkdir()
        // Status marks out/ as ignored, gone.txt as deleted in the work tree only, so it exists
        // only in status, and App.kt as added to the index.
        val status = TreeStatus(listOf(WorkingFile("out/", null, '!', '!'), WorkingFile("gone.txt", null, ' ', 'D'), WorkingFile("src/main/App.kt", null, 'A', ' ')))
        val top = listDirectory(root, "", status)
        // The listing merges what is on disk with what status reports: folders come first, then
        // files, including gone.txt, which is missing from disk.
        assertEquals(listOf("empty", "out", "src", "A.txt", "b.txt", "gone.txt"), top.entries.map { it.name })
        val byName = top.entries.associateBy { it.name }
        // src holds only a staged change, yet its own mark stays CLEAN; the change shows instead
        // through its dirty flag, checked below.
        assertEquals(listOf(FileMark.IGNORED, FileMark.DELETED, FileMark.CLEAN), listOf("out", "gone.txt", "src").map { byName.getValue(it).mark })
        // ignoredRoot marks out as the top of an ignored area, and missing marks an entry that is
        // known only from status.
        assertEquals(listOf(true, true, true), listOf(byName.getValue("out").ignoredRoot, byName.getValue("gone.txt").missing, byName.getValue("src").dirty))

        // scanWorkTree returns listings keyed by directory path, with "" for the root, in the same
        // shape as the hand-built map further down.
        val scan = scanWorkTree(root, status)
        // Item rows are named by entry path; other rows, such as notes and loading rows, are named
        // by key.
        fun names(rows: List<DirRow>) = rows.map { if (it is DirRow.Item) it.entry.path else it.key }
        // Folders first in every order; a size sort puts missing entries last.
        val bySize = FileSort.default.clicked(SortColumn.SIZE)
        assertEquals(listOf("empty", "src", "b.txt", "A.txt", "gone.txt"), names(flattenDirTree(scan.listings, emptySet(), false, bySize)))
        // The default already sorts by name, so clicking name reverses it: the names run
        // descending, and folders still come first.
        assertEquals(listOf("src", "empty", "gone.txt", "b.txt", "A.txt"), names(flattenDirTree(scan.listings, emptySet(), false, FileSort.default.clicked(SortColumn.NAME))))
        // A second click on the same column keeps the column and flips the boolean direction.
        assertEquals(FileSort(SortColumn.SIZE, false), bySize.clicked(SortColumn.SIZE))
        // With every folder expanded and ignored entries shown, the empty folder gets a note row,
        // and out gets a loading row in place of children.
        assertEquals(
            listOf("empty", "empty/…note", "out", "out/…loading", "src", "src/main", "src/main/App.kt", "A.txt", "b.txt", "gone.txt"),
            names(flattenDirTree(scan.listings, setOf("empty", "out", "src", "src/main"), true)),
        )
        // A cut listing of only ignored files gets two notes, each with its own key.
        val logs = listOf(FileEntry("logs", "logs", true, FileMark.CLEAN))
        // The second DirListing argument marks the listing of logs as cut. Its only file is
        // ignored, so it shows no row while ignored entries are hidden.
        val cut = mapOf("" to DirListing(logs), "logs" to DirListing(listOf(FileEntry("a.log", "logs/a.log", false, FileMark.IGNORED)), 1))
        assertEquals(listOf("logs", "logs/…note", "logs/…more"), names(flattenDirTree(cut, setOf("logs"), false)))
        // filterTree matches names without regard to case and keeps the ancestor folders of each
        // hit. The hit range 0 until 3 is "App" inside "App.kt".
        val hits = filterTree(scan, "APP", false)
        assertEquals(listOf("src", "src/main", "src/main/App.kt"), names(hits))
        assertEquals(0 until 3, (hits.last() as DirRow.Item).hit)
        // A search for the ignored folder out finds nothing while ignored entries are hidden, and
        // a blank query yields no rows.
        assertEquals(emptyList(), filterTree(scan, "out", false) + filterTree(scan, " ", true))
    }

    @Test fun `ignore rules name exactly one entry`() {
        val dir = Files.createTempDirectory("ignore").toFile()
        fun git(vararg args: String) = ProcessBuilder(listOf("git") + args).directory(dir).start().waitFor()
        check(git("init", "-q") == 0)
        // ignoreRule anchors the path with a leading slash, escapes glob characters and a trailing
        // space with a backslash, and adds a trailing slash for a directory.
        assertEquals(listOf("/a/\\*.log", "/odd\\ ", "/build/"), listOf(ignoreRule("a/*.log", false), ignoreRule("odd ", false), ignoreRule("build", true)))
        // The existing text has no final newline, so appending must add one before the first rule.
        val file = dir.resolve(".gitignore").apply { writeText("keep") }
        // Duplicates within one call, and rules already in the file, are written only once, as the
        // text read back below shows.
        appendIgnoreRules(file, listOf("x*.log", "x*.log", "dir"), isDir = false)
        appendIgnoreRules(file, listOf("x*.log"), isDir = false)
        assertEquals("keep\n/x\\*.log\n/dir\n", file.readText())
        // git check-ignore -q exits 0 for an ignored path and 1 otherwise. The escaped rule
        // ignores only the literal x*.log and not xy.log, and dir is matched as a plain rule.
        assertEquals(listOf(0, 1, 0), listOf("x*.log", "xy.log", "dir").map { git("check-ignore", "-q", it) })
    }
}
