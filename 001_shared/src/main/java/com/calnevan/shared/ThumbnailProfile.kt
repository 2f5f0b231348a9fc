package com.calnevan.shared

object ThumbnailProfile {
    const val EDGE_PX = 64
    const val QUALITY = 35
    const val GRID_RESOLUTION_FACTOR = 4
    /**
     * 64 × 4 gives 256 pixels per grid thumbnail edge.
     */
    const val GRID_EDGE_PX = EDGE_PX * GRID_RESOLUTION_FACTOR
    const val GRID_QUALITY = 65
    const val TARGET_BYTES = 3 * 1024
    const val MAX_RESPONSE_BYTES = 512 * 1024
}
