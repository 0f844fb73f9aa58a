/*
 * Reads the running Gradle version once, when the object initializes, and derives boolean feature
 * flags by comparing it against fixed version thresholds; diagnostics reports the version and
 * every flag.
 */
package io.ellarix.gradle.compat

import org.gradle.util.GradleVersion

/**
 * Runtime capability matrix for Gradle-version-dependent behavior.
 */
object GradleCompat {
    /**
     * Every flag below compares against this single captured value.
     */
    val CURRENT_VERSION: GradleVersion = GradleVersion.current()

    // Lower bound capabilities
    val HAS_NAMED_WITH_SPEC: Boolean = CURRENT_VERSION >= GradleVersion.version("8.6")

    val HAS_STRICT_PROVIDER_TIMING: Boolean = CURRENT_VERSION >= GradleVersion.version("8.9")
    val HAS_CONFIG_CACHE_DEFAULT: Boolean = CURRENT_VERSION >= GradleVersion.version("9.0")

    /**
     * Builds a multi-line, newline-terminated report from the cached version and flags.
     */
    fun diagnostics(): String = buildString {
        appendLine("Gradle Compatibility Diagnostics")
        appendLine("================================")
        appendLine("Current Gradle version: $CURRENT_VERSION")
        appendLine("Features:")
        appendLine("  - named(Spec) available: $HAS_NAMED_WITH_SPEC")
        appendLine("  - Strict provider timing: $HAS_STRICT_PROVIDER_TIMING")
        appendLine("  - Config cache default: $HAS_CONFIG_CACHE_DEFAULT")
    }
}
