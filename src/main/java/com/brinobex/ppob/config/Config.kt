package com.brinobex.ppob.config

/**
 * Where the app finds its server. Both values are plain settings read on every access, so a test
 * or the start command can point them at this machine, also after the app has started:
 * system property `ppob.backend.url` (the base every endpoint is appended to; it always ends in
 * "/") and `ppob.prefix.ip` (the first six characters of a hotspot network's IPv4 address).
 */
object Config {
    const val DEFAULT_BACKEND_URL = "http://127.0.0.1:8080/"
    const val DEFAULT_PREFIX_IP = "192.16"

    val BACKEND_URL: String
        get() {
            val url = System.getProperty("ppob.backend.url") ?: DEFAULT_BACKEND_URL
            return if (url.endsWith("/")) url else "$url/"
        }

    val PREFIX_IP: String
        get() = System.getProperty("ppob.prefix.ip") ?: DEFAULT_PREFIX_IP

    /**
     * Outside services that the screens call: prayer times (FragmentDashboard), QR pictures
     * (LinkReferralActivity, TransferInstructionActivity), the hotspot router's pages and the flight
     * booking service (PassengerFormActivity). Each is a
     * setting (system property `ppob.<name>.url`) with the service's own address as default.
     */
    val PRAYER_TIMES_URL: String get() = setting("prayer", "https://api.aladhan.com/")
    val QR_SERVER_URL: String get() = setting("qrserver", "https://api.qrserver.com/")
    val QR_CHART_URL: String get() = setting("qrchart", "https://chart.googleapis.com/")
    val HOTSPOT_URL: String get() = setting("hotspot", "http://hotspot.example/")
    val FLIGHT_BOOKING_URL: String get() = setting("flightbooking", "https://booking.example/")

    private fun setting(name: String, default: String): String {
        val url = System.getProperty("ppob.$name.url") ?: default
        return if (url.endsWith("/")) url else "$url/"
    }
}
