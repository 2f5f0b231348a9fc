/*
 * Decides whether the cellular warning applies.
 */
package com.calnevan.shared

/** Shown on cellular when the server is disabled or outside-home access is not configured. */
object WirelessRequirement {
    /**
     * A null serverEnabled is not false, so only the outside-home setting can trigger it.
     */
    fun show(cellular: Boolean, serverEnabled: Boolean?, outsideHomeConfigured: Boolean): Boolean =
        cellular && (serverEnabled == false || !outsideHomeConfigured)
}
