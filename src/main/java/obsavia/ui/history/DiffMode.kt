/*
 * Two values that select unified or split diff layout.
 */
package obsavia.ui.history

enum class DiffMode {
    Unified,
    Split,
}
