/*
 * The kinds of ref a label can stand for, including stash.
 */
package obsavia.git

enum class RefKind { HEAD, BRANCH, REMOTE, TAG, STASH }
