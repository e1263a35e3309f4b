package obsavia

import kotlinx.coroutines.channels.Channel

/** Waits for the next work-tree change. */
suspend fun awaitWorkTreeChange(changes: Channel<Unit>) = changes.receive()
