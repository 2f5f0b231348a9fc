/*
 * Counts heartbeat failures since the last success and reports an outage only once both a failure
 * count and an elapsed-time threshold are met.
 */
package com.calnevan.shared

/**
 * Turns heartbeat failures into a stable connection state by confirming a short outage and by
 * rejecting heartbeats that were in flight before the last success.
 */
class ConnectionHealthPolicy(
    private val minimumFailures: Int = 3,
    private val minimumOutageMs: Long = HeartbeatProtocol.INTERVAL_MS / 2,
) {
    private var firstFailure: Long? = null
    private var failures = 0
    private var lastSuccess = Long.MIN_VALUE
    val suspect get() = failures > 0
    /**
     * Only probes started at or after the last success count, so late failures of older probes are
     * ignored; the result says whether it counted.
     */
    fun failed(now: Long, probeStartedAt: Long = now) = (probeStartedAt >= lastSuccess).also { if (it) { failures++; firstFailure = firstFailure ?: now } }
    fun recovered(now: Long) { failures = 0; firstFailure = null; lastSuccess = now }
    /**
     * With the defaults, this needs three failures spanning at least 10,000 ms.
     */
    fun confirmed(now: Long) = failures >= minimumFailures && firstFailure?.let { now - it >= minimumOutageMs } == true
}
