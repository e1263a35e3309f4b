/*
 * Step and total are null when Git's state files give no number.
 */
package obsavia.git

data class RebaseProgress(
    val step: Int?, val total: Int?, val commit: String?, val canKeepEmpty: Boolean,
)
