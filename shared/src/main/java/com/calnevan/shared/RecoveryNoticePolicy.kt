/*
 * Tracks how long failures have lasted: callers report failed and recovered, and shouldNotify
 * turns true once the streak reaches the delay and was not dismissed.
 */
package com.calnevan.shared

/**
 * Reports a failure only once it has lasted at least [delayMillis] since the
 * first failure, unless the notice was dismissed. Recovery resets both.
 */
class RecoveryNoticePolicy(private val delayMillis: Long = 25_000L) {
    private var firstFailureAt: Long? = null
    private var dismissed = false

    fun failed(now: Long) {
        if (firstFailureAt == null) firstFailureAt = now
    }

    fun recovered() {
        firstFailureAt = null
        dismissed = false
    }

    fun dismiss() {
        dismissed = true
    }

    fun shouldNotify(now: Long): Boolean {
        if (dismissed) return false
        val started = firstFailureAt ?: return false
        // With the default 25000 ms, a first failure at 1000 notifies from 26000 onward.
        return now - started >= delayMillis
    }
}
