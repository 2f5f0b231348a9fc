package com.calnevan.shared

data class PairingInvite(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val token: String,
    val expires: Long,
) {
    fun encode(): String {
        return "synchmyfiles://pair?v=1&host=$host&port=$port&fp=$fingerprint&token=$token&expires=$expires"
    }

    companion object {
        fun parse(raw: String, now: Long): PairingInvite {
            // Input is capped at 1024 characters and must carry the app's pairing scheme before
            // any splitting is done.
            require(raw.length <= 1024 && raw.startsWith("synchmyfiles://pair?")) { "QR non valido per SynchMyFiles" }
            val query = raw.substringAfter('?')
            val pairs = query.split('&').map { segment ->
                val parts = segment.split('=', limit = 2)
                // A segment without '=' fails here; values may still contain '=' because only the
                // first one splits.
                require(parts.size == 2)
                parts[0] to parts[1]
            }
            // Exactly six fields, no key repeated
            require(pairs.size == 6 && pairs.map { it.first }.toSet().size == 6)
            // The earlier size checks matter because toMap keeps only the last value for a
            // repeated key.
            val values = pairs.toMap()
            require(values.keys == setOf("v", "host", "port", "fp", "token", "expires") && values["v"] == "1")
            val host = values.getValue("host")
            require(isPrivateIpv4(host)) { "Il QR deve indicare un PC sulla rete locale" }
            // A non-numeric or overflowing port throws NumberFormatException rather than the
            // require message.
            val port = values.getValue("port").toInt()
            require(port in 1024..65535)
            val fp = values.getValue("fp")
            require(fp.matches(Regex("[a-f0-9]{64}")))
            val token = values.getValue("token")
            require(token.matches(Regex("[a-f0-9]{64}")))
            val expires = values.getValue("expires").toLong()
            // The invite must still be valid and expire no more than three minutes from now
            require(expires > now && expires - now <= 180_000) { "QR scaduto: generane uno nuovo sul PC" }
            return PairingInvite(host, port, fp, token, expires)
        }

        /** True only for a strictly formatted dotted IPv4 address in 10/8, 172.16/12 or 192.168/16. */
        fun isPrivateIpv4(host: String): Boolean {
            val parts = host.split('.')
            if (parts.size != 4 || parts.any { part ->
                    part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' } ||
                        (part.length > 1 && part.startsWith('0'))
                }) return false
            val octets = parts.map { it.toInt() }
            if (octets.any { it !in 0..255 }) return false
            return octets[0] == 10 ||
                (octets[0] == 172 && octets[1] in 16..31) ||
                (octets[0] == 192 && octets[1] == 168)
        }
    }
}
