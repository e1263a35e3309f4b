package obsavia.logic

/** A visible sidebar-tree row: a ref tree node with its nesting depth. */
class RefRow(val node: RefNode, val depth: Int)
