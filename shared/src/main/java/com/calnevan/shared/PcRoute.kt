/*
 * Decides which PC endpoints are allowed for each connection mode. from turns a stored key into a
 * mode. permits checks a single endpoint against a mode. candidates builds the endpoint list from
 * discovered LAN addresses, an optional overlay address and the exact configured endpoint.
 */
package com.calnevan.shared

enum class PcRoute(val key: String) {
    AUTOMATIC("auto"),
    WIFI("wifi"),
    TAILSCALE("tailscale"),
    MANUAL("manual"),
    QR("qr");

    companion object {
        /**
         * A null or unknown key falls back to AUTOMATIC.
         */
        fun from(value: String?): PcRoute = entries.firstOrNull { it.key == value } ?: AUTOMATIC

        fun validManual(host: String, port: Int): Boolean =
            (PairingInvite.isPrivateIpv4(host) || TailscalePolicy.isOverlayIpv4(host)) && port in 1_024..65_535

        fun permits(mode: PcRoute, endpoint: Pair<String, Int>, exact: Pair<String, Int>): Boolean {
            // Every mode first needs a private or overlay host with port 1024–65535, so even
            // AUTOMATIC refuses public hosts.
            if (!validManual(endpoint.first, endpoint.second)) return false
            return when (mode) {
                AUTOMATIC -> true
                WIFI -> PairingInvite.isPrivateIpv4(endpoint.first)
                TAILSCALE -> TailscalePolicy.isOverlayIpv4(endpoint.first)
                // Host and port must both match the configured pair.
                MANUAL, QR -> endpoint == exact
            }
        }

        fun candidates(
            mode: PcRoute,
            local: List<Pair<String, Int>>,
            remote: Pair<String, Int>?,
            exact: Pair<String, Int>
        ): List<Pair<String, Int>> {
            // LAN entries are filtered and deduplicated, keeping their discovery order.
            val lan = local.filter { (host, port) ->
                PairingInvite.isPrivateIpv4(host) && port in 1_024..65_535
            }.distinct()
            val overlay = remote?.takeIf { (host, port) ->
                TailscalePolicy.isOverlayIpv4(host) && port in 1_024..65_535
            }
            return when (mode) {
                // LAN endpoints precede the overlay one in the result.
                AUTOMATIC -> (lan + listOfNotNull(overlay)).distinct()
                WIFI -> lan
                TAILSCALE -> listOfNotNull(overlay)
                // An invalid exact endpoint yields an empty list.
                MANUAL, QR -> listOf(exact).filter { validManual(it.first, it.second) }
            }
        }
    }
}
