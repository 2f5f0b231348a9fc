/*
 * Checks WirelessRequirement.show. On cellular, a disabled server shows the warning, and an
 * unknown server state (null) shows it only when no outside-home route is configured. The one
 * non-cellular case stays false.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WirelessRequirementTest {
    @Test
    fun warnsOnlyOnCellularWhenUnreachable() {
        assertTrue(WirelessRequirement.show(cellular = true, serverEnabled = false, outsideHomeConfigured = true))
        assertFalse(WirelessRequirement.show(cellular = true, serverEnabled = null, outsideHomeConfigured = true))
        assertTrue(WirelessRequirement.show(cellular = true, serverEnabled = null, outsideHomeConfigured = false))
        assertFalse(WirelessRequirement.show(cellular = false, serverEnabled = false, outsideHomeConfigured = false))
    }
}
