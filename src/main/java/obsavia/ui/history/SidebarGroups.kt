/*
 * Builds the sidebar sections for worktrees and submodules, plus the menu item that checks a
 * branch out into a new worktree. Each group function maps git info records to SidebarEntry rows,
 * each with a detail label, a tooltip and a context menu. Menu actions either call the supplied
 * callbacks or open a DialogSpec through actions.ask, whose onConfirm hands the git operation to
 * actions.run. A null group means the caller has no section to show. Nothing is kept between
 * calls; every input is passed in.
 */
package obsavia.ui.history

import obsavia.git.GitCli
import obsavia.git.SubmoduleInfo
import obsavia.git.WorktreeInfo
import obsavia.git.addRemoteWorktree
import obsavia.git.addWorktree
import obsavia.git.removeWorktree
import obsavia.git.safeWorkingPath
import obsavia.git.updateSubmodule
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.ui.MenuSeparator
import obsavia.ui.isMac
import obsavia.ui.t

import java.io.File

/** Sidebar section listing the non-bare worktrees; null when there are fewer than two. */
fun worktreeGroup(
    trees: List<WorktreeInfo>,
    workTree: File,
    actions: GitActions,
    onOpen: (File) -> Unit,
    onReveal: (File) -> Unit,
    onMenu: (List<MenuEntry>) -> Unit,
): SidebarGroup? {
    // Bare entries have no working directory, so they are dropped before counting; with one
    // non-bare worktree or none, no section is built.
    val shown = trees.filterNot { it.bare }
    if (shown.size < 2) return null
    // Both sides are canonicalized so a symlinked or relative path to the same directory still
    // counts as the current window.
    val here = workTree.canonicalFile
    return SidebarGroup("worktrees", t("Worktrees", "工作树"), shown.map { wt ->
        val dir = File(wt.path)
        val current = dir.canonicalFile == here
        // A tree counts as missing when git marks it prunable or its directory no longer exists;
        // it then gets a warning and can be neither opened nor revealed.
        val missing = wt.prunable != null || !dir.isDirectory
        val openable = !current && !missing
        // Order sets precedence: a locked tree whose directory is gone shows Missing, and only an
        // unlocked, present tree shows its branch or detached head.
        val detail = when {
            missing -> t("Missing", "目录缺失")
            wt.locked != null -> t("Locked", "已锁定")
            wt.branch != null -> wt.branch.removePrefix("refs/heads/")
            else -> t("Detached ${wt.head?.take(7).orEmpty()}", "分离 ${wt.head?.take(7).orEmpty()}")
        }
        // The path gets exactly one suffix, with the current window checked before missing.
        val tip = wt.path +
            if (current) t(" (this window)", "（当前窗口）")
            else if (missing) t(" · directory is gone; run git worktree prune to clear the record", " · 目录已不存在，可在终端运行 git worktree prune 清理记录")
            else t(" · double-click to open", " · 双击打开")
        // Remove is enabled only for a tree that is not this window's, not the main one, not
        // locked and still on disk.
        val menu = listOf(
            MenuItem(t("Open", "打开"), openable, action = { onOpen(dir) }),
            MenuItem(if (isMac()) t("Show in Finder", "在 Finder 中显示") else t("Show in folder", "在文件夹中显示"),
                !missing, action = { onReveal(dir) }),
            MenuItem(t("Copy path", "复制路径"), action = { actions.copy(wt.path) }),
            MenuSeparator,
            MenuItem(t("Remove worktree…", "移除工作树…"), !current && !wt.main && wt.locked == null && !missing, danger = true) {
                // Removal is blocked by git itself if the tree is dirty or
                // holds ignored files so nothing here can be eaten.
                actions.ask(DialogSpec(
                    t("Remove worktree", "移除工作树"),
                    t("Delete the directory ${wt.path}. The branch stays. Git refuses if the directory has changes or ignored files.",
                        "删除目录 ${wt.path}，分支保留。目录里有改动或被忽略的文件时会拒绝。"),
                    t("Remove", "移除"), danger = true,
                    onConfirm = { _, _ -> actions.run(t("Removing worktree", "正在移除工作树"), t("Worktree removed", "已移除工作树")) { removeWorktree(wt) } },
                ))
            },
        )
        // The path serves as the entry's key, and the double-click guard makes the current or
        // missing tree a no-op.
        SidebarEntry(wt.path, dir.name, detail, tip, current = current, warning = missing,
            onOpen = { if (openable) onOpen(dir) }, onMenu = { onMenu(menu) })
    })
}

/** Sidebar section listing the submodules; null when there are none. */
fun submoduleGroup(
    modules: List<SubmoduleInfo>,
    cli: GitCli,
    actions: GitActions,
    onOpen: (File) -> Unit,
    onReveal: (File) -> Unit,
    onMenu: (List<MenuEntry>) -> Unit,
): SidebarGroup? {
    if (modules.isEmpty()) return null
    return SidebarGroup("submodules", t("Submodules", "子模块"), modules.map { sub ->
        // null when the path cannot be resolved safely; the entry then
        // cannot be opened or revealed.
        val dir = runCatching { safeWorkingPath(cli, sub.path).toFile() }.getOrNull()
        // Opening needs a resolved directory, a checked-out head and no reported problem.
        val openable = dir != null && sub.head != null && sub.problem == null
        // Moved means both commits are known and differ, so an uninitialized submodule is never
        // counted as moved.
        val moved = sub.head != null && sub.target != null && sub.head != sub.target
        // Problem outranks uninitialized, which outranks dirty and then moved; a clean, matching
        // submodule shows its seven-character head.
        val detail = when {
            sub.problem != null -> t("Problem", "异常")
            sub.head == null -> t("Not initialized", "未初始化")
            sub.dirty -> t("Changed", "有改动")
            moved -> t("Needs update", "待更新")
            else -> sub.head.take(7)
        }
        // listOfNotNull drops an absent problem and the mismatch line, so a healthy submodule's
        // tooltip is just its URL.
        val tip = listOfNotNull(
            sub.url,
            sub.problem,
            if (moved) t("Recorded ${sub.target?.take(7)}, checked out ${sub.head?.take(7)}",
                "记录的是 ${sub.target?.take(7)}，检出的是 ${sub.head?.take(7)}") else null,
        ).joinToString("\n")
        // Update is offered only when the submodule is ready and is either uninitialized or moved;
        // the dialog shows a dash in place of a missing head.
        val menu = listOf(
            MenuItem(
                if (sub.head == null) t("Initialize and update…", "初始化并更新…")
                else t("Update to recorded commit…", "更新到记录的提交…"),
                sub.ready && (sub.head == null || moved),
                action = {
                    actions.ask(DialogSpec(
                        t("Update submodule", "更新子模块"),
                        "${sub.path}\n${sub.head?.take(12) ?: "—"} → ${sub.target?.take(12)}\n" +
                            t("Checks out the commit recorded by this repository. May download from the submodule's remote. Local changes and ignored files are protected; nested submodules are not updated.",
                                "检出本仓库记录的提交，可能从子模块的远程下载。本地改动和被忽略的文件受保护；不更新嵌套的子模块。"),
                        t("Update", "更新"),
                        onConfirm = { _, _ -> actions.run(t("Updating submodule", "正在更新子模块"), t("Submodule updated", "已更新子模块")) { updateSubmodule(sub) } },
                    ))
                }),
            MenuItem(t("Open", "打开"), openable, action = { dir?.let(onOpen) }),
            MenuItem(if (isMac()) t("Show in Finder", "在 Finder 中显示") else t("Show in folder", "在文件夹中显示"),
                dir != null && dir.isDirectory, action = { dir?.let(onReveal) }),
            MenuItem(t("Copy URL", "复制地址"), sub.url.isNotBlank(), action = { actions.copy(sub.url) }),
        )
        // Dirty, moved and problem states all flag a warning, while the label is the submodule
        // path itself.
        SidebarEntry(sub.path, sub.path, detail, tip,
            warning = sub.problem != null || sub.dirty || moved,
            onOpen = { if (openable) dir?.let(onOpen) }, onMenu = { onMenu(menu) })
    })
}

fun worktreeCheckoutItem(branch: String, isCurrent: Boolean, trees: List<WorktreeInfo>, workTree: File, actions: GitActions, remote: Boolean = false): MenuItem {
    // Disabled when another worktree already has this local branch checked out.
    val takenElsewhere = !remote && trees.any { it.branch == "refs/heads/$branch" }
    // Disabled for the current branch and for a local branch already checked out in any listed
    // worktree; remote branches skip the latter check.
    return MenuItem(t("Check out in new worktree…", "在新工作树中检出…"), !isCurrent && !takenElsewhere) {
        val sibling = workTree.canonicalFile.parentFile
        // For a remote branch, everything up to the first slash is dropped: origin/feature/x gives
        // feature/x, and in a work tree named repo the stem becomes repo-feature-x.
        val leaf = if (remote) branch.substringAfter('/') else branch
        val stem = "${workTree.name}-${leaf.replace('/', '-')}"
        // Tries the stem, then stem-2, stem-3 and so on, taking the first name not on disk, e.g.
        // repo-feature-x-2 when repo-feature-x exists.
        val dest = generateSequence(1) { it + 1 }
            .map { i -> if (i == 1) File(sibling, stem) else File(sibling, "$stem-$i") }
            .first { !it.exists() }
        actions.ask(DialogSpec(
            t("Check out in new worktree", "在新工作树中检出"),
            (if (remote) t("Check out $branch as a local branch in another directory. ",
                "把 $branch 作为本地分支检出到另一个目录。")
             else t("Check out $branch in another directory. ", "把 $branch 检出到另一个目录。")) +
                t("Both can be open and changed at the same time, sharing one history.",
                    "两边可以同时打开、各自改动，共用同一份提交历史。"),
            t("Create", "创建"), t("Directory", "目录"), initial = dest.path,
            onConfirm = { dir, _ ->
                val path = expandHome(dir.trim())
                actions.run(t("Creating worktree", "正在创建工作树"), t("Created worktree ${File(path).name}", "已创建工作树 ${File(path).name}")) {
                    // Only the remote branch goes through addRemoteWorktree. A local branch is
                    // checked out as it is, with newBranch = false.
                    if (remote) addRemoteWorktree(path, branch) else addWorktree(path, branch, newBranch = false)
                }
            },
        ))
    }
}

/**
 * Only a bare tilde or a tilde followed by a slash is expanded: ~/w becomes the home directory
 * plus /w, while ~user/w is returned unchanged.
 */
private fun expandHome(path: String): String =
    if (path == "~" || path.startsWith("~/"))
        System.getProperty("user.home") + path.removePrefix("~")
    else path
