/*
 * Models each outcome of looking for an existing script entry as its own subclass, so callers can
 * branch on it exhaustively with when.
 */
package io.ellarix.gradle.xcode

internal sealed class ExistingScriptStatus {
    object NotFound : ExistingScriptStatus()

    data class CorrectModule(
        val uuid: String,
        val script: ShellScriptEntry,
    ) : ExistingScriptStatus()

    /**
     * Keeps both the found and the expected module strings next to the entry's uuid.
     */
    data class WrongModule(
        val uuid: String,
        val found: String,
        val expected: String,
        val script: ShellScriptEntry,
    ) : ExistingScriptStatus()

    data class Disabled(
        val uuid: String,
        val script: ShellScriptEntry,
    ) : ExistingScriptStatus()

    /**
     * Holds several entries and, unlike the other found cases, no single uuid.
     */
    data class Ambiguous(
        val scripts: List<ShellScriptEntry>,
    ) : ExistingScriptStatus()

    data class Outdated(
        val uuid: String,
        val currentVersion: Int,
        val latestVersion: Int,
        val script: ShellScriptEntry,
    ) : ExistingScriptStatus()
}
