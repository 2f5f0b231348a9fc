/*
 * Builds and validates the pairing link that a phone scans from a QR code. encode writes version
 * 1, or version 2 with an extra ts field when an overlay host is set. parse is the strict inverse:
 * it rejects any link whose key set, host, port, hex fields or expiry break the rules, and returns
 * a new invite. isPrivateIpv4 is shared with PcRoute to decide which hosts count as local-network
 * addresses.
 */
package com.calnevan.shared

/** QR-pairing payload, encoded as a synchmyfiles:// link. v2 adds an optional
 *  Tailscale overlay host; the fingerprint, token, and expiry are still checked. */
data class PairingInvite(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val token: String,
    val expires: Long,
    val tailscaleHost: String? = null
) {
    fun encode(): String {
        // The version follows from whether tailscaleHost is present, so the output always carries
        // the key set that parse expects for that version.
        val version = if (tailscaleHost == null) 1 else 2
        val optional = tailscaleHost?.let { "&ts=$it" }.orEmpty()
        return "synchmyfiles://pair?v=$version&host=$host&port=$port" +
            "&fp=$fingerprint&token=$token&expires=$expires$optional"
    }

    companion object {
        fun parse(raw: String, now: Long): PairingInvite {
            require(raw.length <= 1_024 && raw.startsWith("synchmyfiles://pair?")) { "QR non valido per SynchMyFiles" }
            // Each part must split into exactly a key and a value; limit 2 keeps any further '='
            // inside the value, where the later format checks reject it.
            val fields = raw.substringAfter('?').split('&').map { part ->
                part.split('=', limit = 2).also { require(it.size == 2) }
            }
            require(fields.size in 6..7)
            // associate would silently keep the last of duplicate keys, so duplicates are refused
            // here first.
            require(fields.map { it[0] }.toSet().size == fields.size)
            val values = fields.associate { it[0] to it[1] }
            val version = values["v"]
            // ts counts only in version 2; a version 1 link carrying ts still fails the key-set
            // check because ts is not allowed there.
            val optionalHost = values["ts"].takeIf { version == "2" }
            if (version == "2") require(optionalHost != null && TailscalePolicy.isOverlayIpv4(optionalHost))
            // An unknown or missing version maps to an empty set, so the exact key comparison
            // below always fails.
            val allowedKeys = when (version) {
                "1" -> setOf("v", "host", "port", "fp", "token", "expires")
                "2" -> setOf("v", "host", "port", "fp", "token", "expires", "ts")
                else -> emptySet()
            }
            require(values.keys == allowedKeys)
            val host = values.getValue("host")
            // In version 2 the host may be the overlay address, but only when it equals ts
            // exactly.
            require(isPrivateIpv4(host) || (optionalHost != null && host == optionalHost)) { "Il QR deve indicare un PC sulla rete locale" }
            // A non-numeric port makes toInt throw NumberFormatException, itself an
            // IllegalArgumentException like the require failures.
            val port = values.getValue("port").toInt()
            require(port in 1_024..65_535)
            val fingerprint = values.getValue("fp")
            require(Regex("[a-f0-9]{64}").matches(fingerprint))
            val token = values.getValue("token")
            require(Regex("[a-f0-9]{64}").matches(token))
            val expires = values.getValue("expires").toLong()
            // Expiry must be strictly after now and no more than 180_000 ahead in the same unit,
            // so overly long-lived links fail too.
            require(expires > now && expires - now <= 180_000) { "QR scaduto: generane uno nuovo sul PC" }
            return PairingInvite(host, port, fingerprint, token, expires, optionalHost)
        }

        /** True only for a strictly formatted dotted IPv4 address in 10/8, 172.16/12 or 192.168/16. */
        fun isPrivateIpv4(host: String): Boolean {
            val parts = host.split('.')
            if (parts.size != 4 || parts.any { part ->
                    part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' } || (part.length > 1 && part.startsWith('0'))
                }) return false
            val octets = parts.map(String::toInt)
            if (octets.any { it !in 0..255 }) return false
            return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 && octets[1] == 168)
        }
    }
}
