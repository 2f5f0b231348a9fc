/*
 * Checks TailscalePolicy's overlay address test and when a connection from an overlay source is
 * accepted.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TailscalePolicyTest {
    @Test
    fun overlayRangeIsStrict() {
        val expected = mapOf(
            "100.64.0.0" to true,
            "100.127.255.255" to true,
            "100.63.255.255" to false,
            "100.128.0.0" to false,
            "100.064.0.1" to false,
        )
        assertEquals(expected, expected.keys.associateWith(TailscalePolicy::isOverlayIpv4))
    }

    @Test
    fun overlaySourceNeedsEnabledAndLocalDestination() {
        val local = listOf("100.100.1.1")
        assertTrue(TailscalePolicy.acceptsOverlaySource("100.90.0.2", "100.100.1.1", true, local))
        assertFalse(TailscalePolicy.acceptsOverlaySource("100.90.0.2", "100.100.1.1", false, local))
        // Only a destination found in the local list, with the flag on, is accepted.
        assertFalse(TailscalePolicy.acceptsOverlaySource("100.90.0.2", "100.100.1.2", true, local))
    }
}
