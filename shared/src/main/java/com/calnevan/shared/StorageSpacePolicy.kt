/*
 * Rates a write of size bytes against available space as OK, WARN or BLOCK.
 */
package com.calnevan.shared

object StorageSpacePolicy {
    const val MARGIN = 100_000_000L

    enum class Decision { OK, WARN, BLOCK }

    fun decide(available: Long, size: Long, temporary: Long = 0): Decision {
        require(size >= 0 && temporary >= 0)
        // Leftover space must exceed temporary: 500 available, 400 size and 100 temporary blocks.
        if (available < 0 || available <= size || available - size <= temporary) return Decision.BLOCK
        return if (available - size > MARGIN) Decision.OK else Decision.WARN
    }
}
