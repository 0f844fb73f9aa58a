package io.ellarix.gradle.http

import java.net.InetSocketAddress
import java.net.Proxy

import org.gradle.api.logging.Logger

/**
 * Utility function for detecting HTTP proxy configuration from system properties.
 *
 * Checks both HTTPS and HTTP proxy settings, preferring HTTPS if both are set.
 *
 * Supported system properties:
 * - https.proxyHost / https.proxyPort (preferred)
 * - http.proxyHost / http.proxyPort (fallback)
 *
 * @param logger Optional Gradle logger for warning messages
 * @return Proxy instance if configured, null otherwise
 */
internal fun detectProxy(logger: Logger? = null): Proxy? {
    // Host and port fall back separately, so an HTTPS host can pair with an HTTP-only port.
    val proxyHost = System.getProperty("https.proxyHost")
        ?: System.getProperty("http.proxyHost")

    val proxyPortStr = System.getProperty("https.proxyPort")
        ?: System.getProperty("http.proxyPort")

    if (proxyHost != null && proxyPortStr != null) {
        // A non-numeric port gives a direct connection. An out-of-range port makes
        // InetSocketAddress throw.
        val port = try {
            proxyPortStr.toInt()
        } catch (e: NumberFormatException) {
            logger?.warn("Invalid proxy port: $proxyPortStr")
            return null
        }

        return Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, port))
    }

    return null
}
