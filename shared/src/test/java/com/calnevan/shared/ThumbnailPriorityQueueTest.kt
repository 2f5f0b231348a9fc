/*
 * Checks ThumbnailPriorityQueue ordering: prioritized keys come first and the unknown x is
 * ignored. A repeated offer for a keeps the first value, 1, and clear empties the queue.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ThumbnailPriorityQueueTest {
    @Test
    fun prioritizedKeysComeFirstThenInsertionOrder() {
        val queue = ThumbnailPriorityQueue<Int>()
        queue.offer("a", 1)
        queue.offer("b", 2)
        queue.offer("c", 3)
        queue.offer("a", 9)
        queue.prioritize(listOf("x", "c"))
        assertEquals("c" to 3, queue.poll())
        assertEquals("a" to 1, queue.poll())
        queue.clear()
        assertNull(queue.poll())
    }
}
