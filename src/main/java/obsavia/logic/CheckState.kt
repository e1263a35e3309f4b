/*
 * Whether none, some or all of a group of paths are checked.
 */
package obsavia.logic

enum class CheckState { NONE, SOME, ALL }
