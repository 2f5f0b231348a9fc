/*
 * Constants and format checks shared by both heartbeat sides: version, interval, header names, and
 * validators for ids and build strings.
 */
package com.calnevan.shared

/** Shared heartbeat contract. */
object HeartbeatProtocol {
    const val VERSION = 1
    const val INTERVAL_MS = 20_000L
    const val HEADER = "X-SMF-Heartbeat"
    const val CLIENT_BUILD_HEADER = "X-SMF-Client-Build"
    fun validId(value: String) = value.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
    fun validBuild(value: String) = value.matches(Regex("[a-zA-Z0-9._-]{1,96}"))
}
