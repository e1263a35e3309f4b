/*
 * An IllegalStateException subtype that carries only a message, so it can be caught on its own.
 */
package obsavia.git

class HistoryScopeException(message: String) : IllegalStateException(message)
