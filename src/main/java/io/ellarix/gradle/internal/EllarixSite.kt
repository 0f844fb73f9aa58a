package io.ellarix.gradle.internal

import java.net.URI
import java.util.Locale

/**
 * One of the three Ellarix service origins. Each enum entry carries the fallback domain used
 * when no explicit site is configured, plus the host label [Companion.deriveServiceHost] uses to
 * derive that service's host from a gateway host.
 */
internal enum class EllarixSite(val domain: String, internal val serviceName: String) {
    GATEWAY("https://gateway.ellarix.io", "gateway"),
    IOS_GATEWAY("https://ios-gateway.ellarix.io", "ios-gateway"),
    CONSUMER("https://consumer.ellarix.io", "consumer");

    companion object {
        /**
         * Derives the [target] service origin from a configured gateway origin. For a
         * `gateway.ellarix.io` or `gateway-*.ellarix.io` host the leading `gateway` is replaced
         * by the service name (`gateway-staging` → `consumer-staging`); any other host is kept
         * as is and also reported as the non-convention host of the result.
         *
         * Only [CONSUMER] and [IOS_GATEWAY] are valid targets; [GATEWAY] is the input, not a
         * target. Returns [SiteDerivation.Malformed] for blank input, input that won't parse,
         * input without scheme or host, or a scheme other than http/https.
         */
        internal fun deriveServiceHost(target: EllarixSite, gatewayUrl: String?): SiteDerivation {
            // Passing GATEWAY is a programming error and throws IllegalArgumentException; it is
            // not reported as Malformed.
            require(target == CONSUMER || target == IOS_GATEWAY) {
                "deriveServiceHost($target, ...) is meaningless — gateway is the input, not a target. " +
                    "Pass CONSUMER or IOS_GATEWAY."
            }
            // An unset site falls back to the target's default domain. Only a set but unusable
            // value is Malformed.
            if (gatewayUrl == null) return SiteDerivation.Resolved(target.domain)

            val trimmed = gatewayUrl.trim()
            if (trimmed.isEmpty()) {
                return SiteDerivation.Malformed(
                    "Configured site is blank. Set a non-blank URL or remove the override.",
                )
            }
            // A URISyntaxException becomes null. A scheme-less input such as "gateway.ellarix.io"
            // parses as a bare path with no host, so it is rejected below.
            val parsed = runCatching { URI(trimmed) }.getOrNull()
            val scheme = parsed?.scheme
            val host = parsed?.host?.lowercase(Locale.ROOT)
            // -1 means no explicit port; buildOrigin then omits it.
            val port = parsed?.port ?: -1
            if (parsed == null || scheme.isNullOrBlank() || host.isNullOrBlank()) {
                return SiteDerivation.Malformed("Could not parse '$trimmed' as a URL with both scheme and host.")
            }
            if (!isHttpScheme(scheme)) {
                return SiteDerivation.Malformed("URL scheme must be http or https, but was '$scheme'.")
            }

            // Convention hosts swap their leading `gateway` for the service name; other hosts are kept.
            if (isConventionGatewayHost(host)) {
                // "gateway-staging.ellarix.io" leaves "-staging" and becomes
                // "consumer-staging.ellarix.io". Plain "gateway.ellarix.io" leaves "" and
                // becomes "consumer.ellarix.io". The port is preserved.
                val suffix = host.removeSuffix(ELLARIX_DOMAIN_SUFFIX).removePrefix(GATEWAY_PREFIX)
                val rewritten = "${target.serviceName}$suffix$ELLARIX_DOMAIN_SUFFIX"
                return buildOrigin(scheme, rewritten, port)
            }
            // Any path, query or userinfo in the configured site is dropped here, not rejected.
            return buildOrigin(scheme, host, port, renderedFrom = host)
        }

        /**
         * Validates and canonicalizes an explicitly configured service origin. Unlike
         * [deriveServiceHost], this does not apply the gateway->service convention.
         */
        internal fun normalizeServiceOrigin(target: EllarixSite, serviceUrl: String?): SiteDerivation {
            if (serviceUrl == null) return SiteDerivation.Resolved(target.domain)

            val trimmed = serviceUrl.trim()
            if (trimmed.isEmpty()) {
                return SiteDerivation.Malformed(
                    "Configured ${target.serviceName} site is blank. Set a non-blank URL or remove the override.",
                )
            }

            val parsed = runCatching { URI(trimmed) }.getOrNull()
            val scheme = parsed?.scheme
            val host = parsed?.host?.lowercase(Locale.ROOT)
            val port = parsed?.port ?: -1
            if (parsed == null || scheme.isNullOrBlank() || host.isNullOrBlank()) {
                return SiteDerivation.Malformed("Could not parse '$trimmed' as a URL with both scheme and host.")
            }
            if (!isHttpScheme(scheme)) {
                return SiteDerivation.Malformed("URL scheme must be http or https, but was '$scheme'.")
            }
            if (parsed.rawUserInfo != null || !parsed.rawQuery.isNullOrBlank() || !parsed.rawFragment.isNullOrBlank()) {
                return SiteDerivation.Malformed(
                    "Explicit ${target.serviceName} site must be an origin URL without userinfo, query, or fragment.",
                )
            }
            val rawPath = parsed.rawPath
            if (!rawPath.isNullOrEmpty() && rawPath != "/") {
                return SiteDerivation.Malformed(
                    "Explicit ${target.serviceName} site must be an origin URL without a path.",
                )
            }
            // A gateway-convention host is accepted only when the target is GATEWAY itself.
            if (target != GATEWAY && isConventionGatewayHost(host)) {
                return SiteDerivation.Malformed(
                    "Explicit ${target.serviceName} site points at gateway host '$host'. " +
                        "Set ellarix { site = \"...\" } for gateway derivation, or provide the ${target.serviceName} origin.",
                )
            }
            return buildOrigin(scheme, host, port)
        }

        private fun isConventionGatewayHost(host: String): Boolean {
            if (!host.endsWith(ELLARIX_DOMAIN_SUFFIX)) return false
            val label = host.removeSuffix(ELLARIX_DOMAIN_SUFFIX)
            // Requiring "gateway" or "gateway-" rejects lookalikes such as "gatewayx.ellarix.io".
            // A bare "ellarix.io" fails the suffix check.
            return label == GATEWAY_PREFIX || label.startsWith("$GATEWAY_PREFIX-")
        }

        private fun isHttpScheme(scheme: String): Boolean =
            scheme.equals(HTTP_SCHEME, ignoreCase = true) || scheme.equals(HTTPS_SCHEME, ignoreCase = true)

        /**
         * Renders an origin from [scheme]/[host]/[port] with no userinfo, path, query or fragment.
         * [renderedFrom] is the original host when it did not follow the gateway convention.
         */
        private fun buildOrigin(
            scheme: String,
            host: String,
            port: Int,
            renderedFrom: String? = null,
        ): SiteDerivation.Resolved {
            val url = URI(scheme, /* userInfo = */ null, host, port, /* path = */ null, /* query = */ null, /* fragment = */ null).toString()
            return SiteDerivation.Resolved(url, renderedFrom)
        }

        private const val ELLARIX_DOMAIN_SUFFIX = ".ellarix.io"
        private const val GATEWAY_PREFIX = "gateway"
        private const val HTTP_SCHEME = "http"
        private const val HTTPS_SCHEME = "https"
    }
}
