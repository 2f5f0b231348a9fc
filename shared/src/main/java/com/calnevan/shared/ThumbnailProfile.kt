/*
 * Shared thumbnail limits: a small profile, a larger grid profile, a byte target and a response
 * cap.
 */
package com.calnevan.shared

object ThumbnailProfile {
    const val EDGE_PX = 64
    const val QUALITY = 35
    const val GRID_RESOLUTION_FACTOR = 2
    const val GRID_EDGE_PX = 128
    const val GRID_QUALITY = 65
    const val TARGET_BYTES = 3 * 1024
    /** Upper limit for a thumbnail response, in bytes. */
    const val MAX_RESPONSE_BYTES = 512 * 1024
}
