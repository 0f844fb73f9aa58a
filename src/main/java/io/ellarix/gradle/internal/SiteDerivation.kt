/*
 * The result of deriving a service origin: either a resolved URL, or a malformed result carrying
 * the reason it failed.
 */
package io.ellarix.gradle.internal

/**
 * The outcome of deriving or validating a service origin in [EllarixSite].
 */
internal sealed class SiteDerivation {
    /**
     * [nonConventionHost] is the configured host when it did not follow the gateway convention.
     */
    data class Resolved(val url: String, val nonConventionHost: String? = null) : SiteDerivation()

    data class Malformed(val reason: String) : SiteDerivation()
}
