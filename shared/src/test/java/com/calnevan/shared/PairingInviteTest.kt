/*
 * Round-trips PairingInvite through encode and parse for both link versions, and checks that parse
 * rejects a set of broken links.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PairingInviteTest {
    private val hex = "0123456789abcdef".repeat(4)
    private val now = 1_000_000L
    private val v1 = PairingInvite("192.168.1.20", 8443, hex, hex, now + 60_000)
    private val v2 = v1.copy(tailscaleHost = "100.101.102.103")

    @Test
    fun encodeAndParseRoundTrip() {
        assertEquals(v1, PairingInvite.parse(v1.encode(), now))
        assertEquals(v2, PairingInvite.parse(v2.encode(), now))
    }

    @Test
    fun parseRefusesInvalidLinks() {
        // The links fail, in order, on: an expiry already passed, an expiry 180_001 ahead, a
        // duplicated v key, a public host, ts in a version 1 link, a bad v2 host and an uppercase
        // fingerprint.
        val refused = listOf(
            v1.encode() to now + 60_001,
            v1.copy(expires = now + 180_001).encode() to now,
            v1.encode() + "&v=1" to now,
            v1.copy(host = "203.0.113.5").encode() to now,
            v1.encode() + "&ts=100.101.102.103" to now,
            // Neither private nor the ts address.
            v2.copy(host = "100.64.0.1").encode() to now,
            v1.copy(fingerprint = hex.uppercase()).encode() to now,
        )
        // Each link is also the assertion message, so a failure names the link that parsed.
        refused.forEach { (link, at) -> assertFailsWith<IllegalArgumentException>(link) { PairingInvite.parse(link, at) } }
    }
}
