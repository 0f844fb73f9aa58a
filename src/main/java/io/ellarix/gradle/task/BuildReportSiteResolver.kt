/*
 * Decides which consumer API root receives build reports and, from that root, which console link
 * to show. internalProperty is returned untouched without any validation. A blank external or DSL
 * value is still sent to validation, and only the gateway site skips blanks. Explicit consumer
 * values are checked strictly, and a console host among them fails the build. A gateway site
 * becomes a consumer host, with only a warning when it breaks the naming convention. The console
 * link is optional and comes back null for any origin it cannot map.
 */
@file:JvmName("BuildReportSiteResolverKt")

package io.ellarix.gradle.task

import io.ellarix.gradle.internal.EllarixSite
import io.ellarix.gradle.internal.SiteDerivation
import java.net.URI
import org.gradle.api.GradleException

/**
 * The leading dot makes endsWith match only subdomains. The bare host ellarix.io does not match.
 */
private const val ELLARIX_DOMAIN_SUFFIX = ".ellarix.io"
/**
 * Both prefixes are compared with the label left once the domain suffix is removed. An exact
 * match, or the prefix followed by a hyphen, counts.
 */
private const val CONSUMER_PREFIX = "consumer"
private const val CONSOLE_PREFIX = "console"

/**
 * Resolves the effective consumer API root used by build-report submission.
 *
 * Precedence: [internalProperty] wins as-is, then the public
 * `-Pellarix.buildReportSite` ([externalProperty]), then the explicit
 * `ellarix { buildReportSite }` DSL ([explicitDsl]). A non-blank
 * [gatewaySite] (`ellarix { site }`) is only the fallback when none of the
 * above are set; the consumer host is derived from it. Without any of these
 * the default [EllarixSite.CONSUMER] domain is used.
 */
internal fun resolveBuildReportSite(
    internalProperty: String?,
    externalProperty: String?,
    explicitDsl: String?,
    gatewaySite: String?,
    warn: (String) -> Unit,
): String =
    internalProperty
        ?: externalProperty?.let { resolveExplicitConsumerOrThrow(it, "-Pellarix.buildReportSite") }
        ?: explicitDsl?.let { resolveExplicitConsumerOrThrow(it, "ellarix { buildReportSite }") }
        ?: gatewaySite?.takeIf { it.isNotBlank() }?.let {
            // A gateway site that cannot be parsed throws here instead of falling through to the
            // default consumer domain.
            resolveGatewayOrThrow(it, "ellarix { site }", warn)
        }
        ?: EllarixSite.CONSUMER.domain

/**
 * For an explicitly-configured consumer site, normalize and validate without
 * the gateway-only easing: this path never falls back to [EllarixSite.CONSUMER]
 * just because the URL is malformed, and rejects console origins.
 */
private fun resolveExplicitConsumerOrThrow(raw: String, source: String): String =
    when (val result = EllarixSite.normalizeServiceOrigin(EllarixSite.CONSUMER, raw)) {
        is SiteDerivation.Resolved -> {
            // Console hosts parse without error, so they have to be rejected explicitly. The
            // message suggests the matching consumer origin.
            if (isConsoleOrigin(result.url)) {
                // The suggestion is built only on this failure path, so the helper's fallback to
                // the raw string only affects the message.
                val consumerOrigin = result.url.consoleToConsumerOrigin()
                // The environment suffix is kept in the suggestion, so console-dev maps to
                // consumer-dev.
                throw GradleException(
                    "[Ellarix] $source = \"$raw\" points at the Console UI, not the consumer API. " +
                    "Use ellarix { site = \"https://gateway[-env]$ELLARIX_DOMAIN_SUFFIX\" } for normal routing, or set the consumer API origin explicitly: " +
                    "\"$consumerOrigin\"."
                )
            }
            // The URL returned is the one EllarixSite produced, not raw, so what gets used is what
            // was validated.
            result.url
        }
        is SiteDerivation.Malformed -> throw GradleException(
            "[Ellarix] $source = \"$raw\" is invalid: ${result.reason} " +
            "Set a consumer origin URL like \"https://consumer[-env]${ELLARIX_DOMAIN_SUFFIX}\", " +
            "or configure ellarix { site = \"https://gateway[-env]${ELLARIX_DOMAIN_SUFFIX}\" } for gateway derivation."
        )
    }

/**
 * Map the resolved consumer API root to the matching web console for the same
 * Ellarix environment, or `null` when there is no `consumer[-env].ellarix.io`
 * front-end to derive from (e.g. a self-hosted or localhost consumer).
 *
 * `https://consumer-<env>.ellarix.io` -> `https://console-<env>.ellarix.io`;
 * `https://consumer.ellarix.io`       -> `https://console.ellarix.io`.
 */
internal fun resolveBuildReportConsoleSite(resolvedConsumerSite: String): String? {
    // Surrounding whitespace would make URI parsing fail and drop the console link, so the value
    // is trimmed first.
    val consumerOrigin = resolvedConsumerSite.trim()
    // A parse failure yields null rather than an exception, because the console link is optional.
    val uri = runCatching { URI(consumerOrigin) }.getOrNull() ?: return null
    // A string without a scheme, such as consumer.ellarix.io alone, parses as a relative URI and
    // returns null here.
    val scheme = uri.scheme ?: return null
    // Lowercasing here lets the suffix and label checks below ignore case.
    val host = uri.host?.lowercase() ?: return null
    // The port is -1 when absent. The URI constructor then omits it, so only an explicit port
    // carries over.
    val port = uri.port
    // Only http and https origins get a console link. Any other scheme returns null.
    if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) {
        return null
    }
    // Host comparison uses the lowercased host, so CONSUMER.Ellarix.IO still matches.
    if (!host.endsWith(ELLARIX_DOMAIN_SUFFIX)) return null
    // Example: consumer-dev.ellarix.io leaves the label consumer-dev. The bare ellarix.io never
    // reaches this line, because it lacks the leading dot.
    val label = host.removeSuffix(ELLARIX_DOMAIN_SUFFIX)
    // The label must be exactly consumer or start with consumer-. Hosts like consumers.ellarix.io
    // or api.consumer.ellarix.io return null.
    if (label != CONSUMER_PREFIX && !label.startsWith("$CONSUMER_PREFIX-")) return null

    // Example: consumer-staging.ellarix.io gives the envSuffix -staging and the host
    // console-staging.ellarix.io. Plain consumer gives an empty suffix.
    val envSuffix = label.removePrefix(CONSUMER_PREFIX)
    // The host was lowercased above, so the console host built here is always lowercase, even when
    // the input used capitals.
    val consoleHost = "$CONSOLE_PREFIX$envSuffix$ELLARIX_DOMAIN_SUFFIX"
    // Path, query and fragment are dropped. Only scheme, host and port remain.
    return URI(scheme, null, consoleHost, port, null, null, null).toString()
}

/**
 * True when [origin]'s host is a Ellarix console front-end rather than a
 * consumer API endpoint (`console[-env].ellarix.io`).
 */
private fun isConsoleOrigin(origin: String): Boolean {
    // Unparseable or host-less origins are not treated as console origins, so they are not
    // rejected here.
    val host = runCatching { URI(origin).host?.lowercase() }.getOrNull() ?: return false
    // This is the same suffix rule as in the console-link resolver, so the bare domain and other
    // domains are never console origins.
    if (!host.endsWith(ELLARIX_DOMAIN_SUFFIX)) return false
    val label = host.removeSuffix(ELLARIX_DOMAIN_SUFFIX)
    // Example: console and console-dev match, but consoles or my-console do not.
    return label == CONSOLE_PREFIX || label.startsWith("$CONSOLE_PREFIX-")
}

/**
 * Best-effort mapping of a console origin back to its consumer API endpoint for
 * the error message, preserving scheme/port and any env suffix
 * (`console-<env>.ellarix.io` -> `consumer-<env>.ellarix.io`).
 */
private fun String.consoleToConsumerOrigin(): String {
    // Parsing cannot fail here, because isConsoleOrigin already parsed the same string and found a
    // host.
    val uri = URI(this)
    // With no host, the input comes back unchanged and is quoted as-is in the error message.
    val host = uri.host ?: return this
    // Example: console-dev.ellarix.io becomes the label -dev, then consumer-dev.ellarix.io.
    // Plain console gives an empty label and consumer.ellarix.io.
    val label = host.lowercase().removeSuffix(ELLARIX_DOMAIN_SUFFIX).removePrefix(CONSOLE_PREFIX)
    // Only the console prefix is removed from the lowercased host, so an environment suffix
    // carries over unchanged.
    val consumerHost = "$CONSUMER_PREFIX$label$ELLARIX_DOMAIN_SUFFIX"
    return URI(uri.scheme, null, consumerHost, uri.port, null, null, null).toString()
}

/**
 * Derives the consumer endpoint from `ellarix { site }`. A gateway-convention
 * site derives `consumer[-env].${site.host}`. If the host does not follow the
 * convention, warn and route the consumer endpoint at the same origin the user
 * configured, telling them how to override; a malformed URL fails fast.
 */
private fun resolveGatewayOrThrow(raw: String, source: String, warn: (String) -> Unit): String =
    when (val result = EllarixSite.deriveServiceHost(EllarixSite.CONSUMER, raw)) {
        is SiteDerivation.Resolved -> {
            // A host that does not follow the convention still resolves. The warning only tells
            // the user that the consumer shares the configured origin.
            if (result.nonConventionHost != null) {
                // The warning goes through the caller's warn callback, and the build still goes on
                // with the resolved URL.
                warn(
                    "[Ellarix] Could not derive consumer host from $source = \"$raw\" " +
                        "(host '${result.nonConventionHost}' does not follow the gateway[-env]$ELLARIX_DOMAIN_SUFFIX convention). " +
                        "Using the same origin as the configured gateway. If your consumer endpoint differs, set " +
                        "ellarix { buildReportSite = \"...\" } or -Pellarix.buildReportSite=..."
                )
            }
            // Both the conventional and the non-convention case return the URL that EllarixSite
            // resolved.
            result.url
        }
        is SiteDerivation.Malformed -> throw GradleException(
            "[Ellarix] $source = \"$raw\" is invalid: ${result.reason} " +
                "Set a parseable URL like \"https://gateway[-env]$ELLARIX_DOMAIN_SUFFIX\" or override the consumer host explicitly via ellarix { buildReportSite = \"...\" }."
        )
    }
