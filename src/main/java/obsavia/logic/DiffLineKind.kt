/*
 * Lists the five kinds a DiffLine can have.
 */
package obsavia.logic

enum class DiffLineKind { HEADER, HUNK, ADDED, REMOVED, CONTEXT }
