package obsavia.ui.history

/** Runs [load], capturing any thrown failure in a [Result]. */
internal inline fun <T> runLoadCatching(load: () -> T): Result<T> = runCatching(load)
