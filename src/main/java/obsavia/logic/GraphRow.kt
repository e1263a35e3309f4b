/*
 * Holds one row: a node, its pass-through, incoming and outgoing int arrays, a width, and track
 * lists that default to empty.
 */
package obsavia.logic

class GraphRow(
    val node: Int,
    val passThrough: IntArray,
    val incoming: IntArray,
    val outgoing: IntArray,
    val width: Int,
    val nodeTrack: Track = Track(0, 0),
    val passTracks: List<Track> = emptyList(),
    val incomingTracks: List<Track> = emptyList(),
    val outgoingTracks: List<Track> = emptyList(),
)
