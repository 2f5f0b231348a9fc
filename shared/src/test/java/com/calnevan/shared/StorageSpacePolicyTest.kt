/*
 * Checks StorageSpacePolicy.decide: sample sizes give OK and WARN, the optional third argument
 * case gives BLOCK, and a negative second argument throws IllegalArgumentException.
 */
package com.calnevan.shared

import com.calnevan.shared.StorageSpacePolicy.Decision
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class StorageSpacePolicyTest {
    @Test
    fun decidesOnTheSpaceLeft() {
        assertEquals(Decision.OK, StorageSpacePolicy.decide(1_000_000_000, 100))
        assertEquals(Decision.WARN, StorageSpacePolicy.decide(150_000_000, 50_000_000))
        assertEquals(Decision.BLOCK, StorageSpacePolicy.decide(500, 400, 100))
        assertFailsWith<IllegalArgumentException> { StorageSpacePolicy.decide(500, -1) }
    }
}
