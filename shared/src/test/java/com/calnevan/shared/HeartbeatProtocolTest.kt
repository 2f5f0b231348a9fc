/*
 * Checks the HeartbeatProtocol validators: a lowercase UUID passes but its uppercase form does
 * not, and a build string of 96 characters passes while 97 fails.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HeartbeatProtocolTest {
    @Test
    fun idsAreLowercaseUuidsAndBuildsAreShort() {
        val id = "123e4567-e89b-42d3-a456-426614174abc"
        assertTrue(HeartbeatProtocol.validId(id))
        assertFalse(HeartbeatProtocol.validId(id.uppercase()))
        assertTrue(HeartbeatProtocol.validBuild("a".repeat(96)))
        assertFalse(HeartbeatProtocol.validBuild("a".repeat(97)))
    }
}
