@file:JvmName("GraphLayoutKt")

package obsavia.logic

/** Number of lane colors the graph cycles through. */
const val LANE_COLOR_COUNT = 8
