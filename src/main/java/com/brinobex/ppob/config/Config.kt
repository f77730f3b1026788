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
}
