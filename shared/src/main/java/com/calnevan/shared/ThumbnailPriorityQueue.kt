/*
 * Holds one value per key; poll returns and removes a pending prioritized key first, otherwise the
 * earliest offered.
 */
package com.calnevan.shared

class ThumbnailPriorityQueue<T> {
    private val pending = LinkedHashMap<String, T>()
    private var priority = emptyList<String>()

    fun contains(key: String): Boolean = key in pending

    fun offer(key: String, value: T) {
        // A repeated offer keeps the first value and its queue position.
        if (key !in pending) pending[key] = value
    }

    fun prioritize(keys: List<String>) {
        // Replaces the earlier priority list; listed keys not pending are ignored by poll.
        priority = keys.distinct()
    }

    fun poll(): Pair<String, T>? {
        // Prioritized keys first, then insertion order
        val key = priority.firstOrNull(pending::containsKey) ?: pending.keys.firstOrNull() ?: return null
        return key to pending.remove(key)!!
    }

    fun clear() {
        pending.clear()
        priority = emptyList()
    }
}
