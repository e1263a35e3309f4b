/*
 * Offers a two-way choice of ignore target, GITIGNORE or EXCLUDE.
 */
package obsavia.logic

enum class IgnoreTarget { GITIGNORE, EXCLUDE }
