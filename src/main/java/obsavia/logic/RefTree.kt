package obsavia.logic

import obsavia.git.RefTarget

/** Groups refs by the `/`-segments below [prefix]; single full-path matches stay leaves. */
fun buildRefTree(refs: List<RefTarget>, prefix: String = ""): List<RefNode> =
    refs.groupBy { it.label.name.removePrefix(prefix).substringBefore('/') }.map { (segment, group) ->
        val path = prefix + segment
        // A leaf needs exactly one ref whose full name equals this path; otherwise the segment
        // becomes a folder.
        val leaf = group.singleOrNull()?.takeIf { it.label.name == path }
        if (leaf != null) RefNode(segment, path, leaf, emptyList())
        else RefNode(segment, path, null, buildRefTree(group, "$path/"))
    }.sortedWith(compareBy({ it.ref != null }, { it.name.lowercase() }))

/** Expands [nodes] into rows, skipping children of collapsed folders (keyed by [RefNode.path]). */
fun flattenRefTree(
    nodes: List<RefNode>,
    depth: Int = 0,
    isCollapsed: (String) -> Boolean,
): List<RefRow> = nodes.flatMap { node ->
    val children = if (node.ref != null || isCollapsed(node.path)) emptyList()
    else flattenRefTree(node.children, depth + 1, isCollapsed)
    // Pre-order: a folder's row comes before its children's rows.
    listOf(RefRow(node, depth)) + children
}
