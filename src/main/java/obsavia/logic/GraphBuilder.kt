package obsavia.logic

import obsavia.git.CommitInfo

/**
 * Streaming graph layout: commits can be added in slices, keeping the live
 * lane state between calls, so later slices continue the same lanes.
 */
class GraphBuilder(private val colors: BranchColors = BranchColors.none) {
    /** Lane slots: the commit id expected next in each, null where free. */
    private val lanes = ArrayList<String?>()

    /** The track (color and line) each lane is carrying, null where free. */
    private val tracks = ArrayList<Track?>()

    /** All rows laid out so far. */
    private val rows = ArrayList<GraphRow>()

    /** Color indices used by named branches; fresh colors avoid them when possible. */
    private val named = colors.used

    /** Counter for line ids and round-robin start for fresh colors. */
    private var nextLine = 0
    /**
     * Colour to try first; it is always wrapped modulo LANE_COLOR_COUNT where it is used.
     */
    private var nextFresh = 0

    /** Rows laid out so far. */
    val size: Int get() = rows.size

    /** Lay out the next slice of commits and return a copy of all rows so far. */
    fun add(commits: List<CommitInfo>): List<GraphRow> {
        // Reserves room for the whole slice so that appending rows doesn't regrow the list again
        // and again.
        rows.ensureCapacity(rows.size + commits.size)
        for (c in commits) {
            // Lanes expecting this commit — leftmost occurrence continues it, the
            // rest are forks to fold.
            val arrived = lanes.indices.filter { lanes[it] == c.id }
            val nodeTrack = when {
                // A node takes the track of the leftmost lane arriving at it,
                // otherwise it starts a new one.
                arrived.firstOrNull()?.let { tracks[it] } != null -> tracks[arrived.first()]!!
                else -> newTrack(colors.indexFor(c))
            }
            // The node sits on the leftmost arriving lane, or on a free slot.
            val node = arrived.firstOrNull() ?: freeSlot()

            // Lanes passing through this row, still expecting some other commit.
            val passIdx = lanes.indices.filter { lanes[it] != null && lanes[it] != c.id }
            // A lane and its track are always set and cleared together, so a live lane always has
            // a track.
            val passTracks = passIdx.map { tracks[it]!! }
            val mergeTracks = arrived.map { tracks[it]!! }
            // Captured before folds and trimming, so the row still spans the lanes that enter it
            // from above.
            val slotsBefore = lanes.size

            // Fold all arriving lanes onto the node.
            for (i in arrived) { lanes[i] = null; tracks[i] = null }
            // This commit's parent edges leaving downward. The first parent
            // continues the node's track on the node's slot; every other parent
            // reuses the lane already expecting it, or takes a free slot with a
            // new track.
            val dep = LinkedHashMap<Int, Track>()
            c.graphParents.forEachIndexed { idx, parent ->
                when {
                    // dep is empty at this point; putIfAbsent makes a later repeat of this parent
                    // find this slot and add no second edge.
                    idx == 0 -> { lanes[node] = parent; tracks[node] = nodeTrack; dep.putIfAbsent(node, nodeTrack) }
                    else -> lanes.indexOf(parent).let { slot ->
                        val s = if (slot >= 0) slot else {
                            // Never the node's slot, which already carries the first parent.
                            freeSlot(exclude = node)
                                .also { lanes[it] = parent; tracks[it] = newTrack(colors.indexFor(parent)) }
                        }
                        dep.putIfAbsent(s, tracks[s]!!)
                    }
                }
            }
            // Width this row needs: before folds, after departures, merge node.
            val rowSlots = maxOf(slotsBefore, maxOf(lanes.size, node + 1))
            rows.add(
                GraphRow(
                    node,
                    passIdx.toIntArray(),
                    arrived.toIntArray(),
                    dep.keys.toIntArray(),
                    rowSlots,
                    nodeTrack,
                    passTracks,
                    mergeTracks,
                    dep.values.toList(),
                )
            )
            // Trim empty trailing slots.
            while (lanes.isNotEmpty() && lanes.last() == null) { lanes.removeAt(lanes.lastIndex); tracks.removeAt(tracks.lastIndex) }
        }
        // A copy, so later add calls don't change lists already handed out.
        return rows.toList()
    }

    /** Returns the first free slot other than [exclude], appending a new one if none. */
    private fun freeSlot(exclude: Int = -1): Int {
        // Reuses holes left by folded lanes before widening the graph.
        lanes.indices.firstOrNull { lanes[it] == null && it != exclude }?.let { return it }
        lanes.add(null); tracks.add(null); return lanes.lastIndex
    }

    /** A round-robin color not carried by a live track, preferring ones no named
     *  branch uses and rotating so consecutive forks stay distinct. */
    private fun freshColor(): Int {
        val live = tracks.filterNotNull().map { it.color }.toSet()
        // For example, nextFresh 6 gives the order 6, 7, 0, 1, 2, 3, 4, 5.
        val order = (0 until LANE_COLOR_COUNT).map { (nextFresh + it) % LANE_COLOR_COUNT }
        val picked = order.firstOrNull { it !in live && it !in named }
            ?: order.firstOrNull { it !in live }
            ?: order.first()
        // Can reach LANE_COLOR_COUNT; the modulo above wraps it on the next call.
        nextFresh = picked + 1
        return picked
    }

    /** A new track with its own line id, colored [branchColor] or a fresh color. */
    private fun newTrack(branchColor: Int?): Track =
        Track(branchColor ?: freshColor(), nextLine++)
}
