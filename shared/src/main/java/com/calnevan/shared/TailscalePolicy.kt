package com.calnevan.shared

object TailscalePolicy {
    /** True when [host] is a dotted IPv4 address in the 100.64.0.0/10 range. */
    fun isOverlayIpv4(host: String): Boolean {
        val parts = host.split('.')
        // Rejects empty, over-long, non-digit or leading-zero parts, so toInt below cannot throw.
        if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || it.any { c -> c !in '0'..'9' } || (it.length > 1 && it[0] == '0') }) return false
        val octets = parts.map { it.toInt() }
        if (octets.any { it !in 0..255 }) return false
        return octets[0] == 100 && octets[1] in 64..127
    }

    /** Accepts only when enabled, both ends are overlay addresses and [destination] is a local overlay address. */
    fun acceptsOverlaySource(source: String, destination: String, enabled: Boolean, localOverlayAddresses: List<String>): Boolean =
        enabled && isOverlayIpv4(source) && isOverlayIpv4(destination) && destination in localOverlayAddresses
}
