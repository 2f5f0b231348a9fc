/*
 * Checks PcRoute's mode parsing, the host-and-port candidates each mode builds from a local list,
 * an overlay address and a manual address, and which targets permits allows.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PcRouteTest {
    private val remote = "100.64.0.7" to 8443
    private val exact = "10.0.0.9" to 8443

    @Test
    fun unknownOrMissingKeyIsAutomatic() {
        assertEquals(PcRoute.WIFI, PcRoute.from("wifi"))
        // An unrecognized key such as lan, and a null key, both fall back to AUTOMATIC.
        assertEquals(PcRoute.AUTOMATIC, PcRoute.from("lan"))
        assertEquals(PcRoute.AUTOMATIC, PcRoute.from(null))
    }

    @Test
    fun candidatesFollowTheMode() {
        val local = listOf("192.168.1.5" to 8443, "203.0.113.5" to 8443, "192.168.1.5" to 8443, "10.0.0.2" to 80, "10.0.0.3" to 9000)
        val lan = listOf("192.168.1.5" to 8443, "10.0.0.3" to 9000)
        assertEquals(lan + remote, PcRoute.candidates(PcRoute.AUTOMATIC, local, remote, exact))
        assertEquals(lan, PcRoute.candidates(PcRoute.WIFI, local, remote, exact))
        assertEquals(listOf(remote), PcRoute.candidates(PcRoute.TAILSCALE, local, remote, exact))
        assertEquals(listOf(exact), PcRoute.candidates(PcRoute.MANUAL, local, remote, exact))
        // A public manual address yields no candidates.
        assertEquals(emptyList(), PcRoute.candidates(PcRoute.MANUAL, local, remote, "203.0.113.5" to 8443))
    }

    @Test
    fun permitsRefusesPublicHostsAndOtherPorts() {
        assertTrue(PcRoute.permits(PcRoute.AUTOMATIC, remote, exact))
        assertFalse(PcRoute.permits(PcRoute.AUTOMATIC, "203.0.113.5" to 8443, exact))
        assertTrue(PcRoute.permits(PcRoute.MANUAL, exact, exact))
        // MANUAL matches host and port together, so the same host on 8444 is refused.
        assertFalse(PcRoute.permits(PcRoute.MANUAL, "10.0.0.9" to 8444, exact))
    }
}
