/*
 * Immutable record of one transfer, starting as running with zero bytes and no end or total.
 */
package com.calnevan.shared

data class TransferActivity(
    val id: String,
    val kind: String,
    val name: String,
    val source: String,
    val destination: String,
    val started: Long = System.currentTimeMillis(),
    val ended: Long? = null,
    val status: String = "running",
    val bytes: Long = 0,
    val total: Long? = null,
    val message: String = "",
)
