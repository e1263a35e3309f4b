package obsavia.logic

data class FileSort(
    val column: SortColumn = SortColumn.NAME,
    val descending: Boolean = false,
) {
    /** The state after clicking [c]'s header: flip the same column, else switch. */
    fun clicked(c: SortColumn): FileSort =
        if (c == column) copy(descending = !descending)
        // The name column starts ascending; every other column starts descending.
        else FileSort(c, c !== SortColumn.NAME)

    companion object {
        // Sort by name, ascending, which is the state before any header is clicked.
        val default = FileSort()
    }
}
