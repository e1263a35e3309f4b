package obsavia.ui

/** State of a network operation. */
enum class NetState { RUNNING, DONE, WARNING, FAILED }
