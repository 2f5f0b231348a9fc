/*
 * Walks RecoveryNoticePolicy through failures, a dismissal and a recovery. The notice is due from
 * 26_000, stays off after dismiss even for new failures, and is due again after recovered and a
 * fresh failure.
 */
package com.calnevan.shared

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RecoveryNoticePolicyTest {
    @Test
    fun notifiesAfterTheDelayUntilDismissed() {
        val policy = RecoveryNoticePolicy()
        policy.failed(1_000)
        policy.failed(20_000)
        assertFalse(policy.shouldNotify(25_999))
        assertTrue(policy.shouldNotify(26_000))
        policy.dismiss()
        policy.failed(40_000)
        assertFalse(policy.shouldNotify(60_000))
        policy.recovered()
        policy.failed(70_000)
        assertTrue(policy.shouldNotify(95_000))
    }
}
