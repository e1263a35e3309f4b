/*
 * Describes a forced branch push; destination turns origin and refs/heads/main into origin/main.
 */
package obsavia.git

data class BranchForcePush(val branch: String, val remote: String, val remoteRef: String, val expectedRemote: String) { val destination get() = "$remote/${remoteRef.removePrefix("refs/heads/")}" }
