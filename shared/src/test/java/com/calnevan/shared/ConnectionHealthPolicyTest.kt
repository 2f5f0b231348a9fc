/*
 * Drives ConnectionHealthPolicy with explicit millisecond timestamps to check when an outage is
 * confirmed and which failures count after a recovery.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConnectionHealthPolicyTest {
    @Test
    fun outageNeedsThreeFailuresOverTenSeconds() {
        val policy = ConnectionHealthPolicy()
        policy.failed(0)
        policy.failed(5_000)
        // Two failures are not enough, however late the check. After the third, confirmation comes
        // exactly 10_000 after the first failure at 0.
        assertFalse(policy.confirmed(20_000))
        policy.failed(6_000)
        assertFalse(policy.confirmed(9_999))
        assertTrue(policy.confirmed(10_000))
    }

    @Test
    fun recoveryResetsAndLateFailuresOfOlderProbesDoNotCount() {
        val policy = ConnectionHealthPolicy()
        repeat(3) { policy.failed(it.toLong()) }
        policy.recovered(30_000)
        assertFalse(policy.suspect)
        // A probe that started at 29_000, before the recovery at 30_000, is ignored; one that
        // started at 30_000 counts.
        assertFalse(policy.failed(31_000, probeStartedAt = 29_000))
        assertFalse(policy.suspect)
        assertTrue(policy.failed(32_000, probeStartedAt = 30_000))
        assertTrue(policy.suspect)
    }
}
