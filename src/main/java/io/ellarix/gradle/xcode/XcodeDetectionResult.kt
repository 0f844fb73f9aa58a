package io.ellarix.gradle.xcode

import java.io.File

/**
 * Result of project structure detection.
 * Immutable, no side effects.
 */
sealed class XcodeDetectionResult {
    /**
     * Successfully detected injectable project structure.
     *
     * @property xcodeProject The .xcodeproj file to inject into
     * @property ellarixModule Detected module name for the Ellarix dependency
     * @property confidence Detection confidence score
     * @property method Human-readable detection method description
     */
    data class Success(
        val xcodeProject: File,
        val ellarixModule: String,
        val confidence: Int,
        val method: String
    ) : XcodeDetectionResult()

    /**
     * Injection already applied.
     *
     * @property xcodeProject The .xcodeproj file that was already injected
     */
    data class AlreadyInjected(
        val xcodeProject: File
    ) : XcodeDetectionResult()

    /**
     * Found .xcodeproj with an existing script phase that references a different module
     * than expected.
     *
     * @property xcodeProject The .xcodeproj file found
     * @property scriptUuid UUID of the existing script, for targeted repair
     * @property foundModule Module name found in the script
     * @property expectedModule Expected module name
     */
    data class WrongModuleInExistingScript(
        val xcodeProject: File,
        val scriptUuid: String,
        val foundModule: String,
        val expectedModule: String
    ) : XcodeDetectionResult()

    /**
     * Script exists but version is outdated.
     *
     * @property xcodeProject The .xcodeproj file found
     * @property scriptUuid UUID of the outdated script
     * @property currentVersion Version currently detected in the script
     * @property latestVersion Latest script version
     */
    data class OutdatedScript(
        val xcodeProject: File,
        val scriptUuid: String,
        val currentVersion: Int,
        val latestVersion: Int
    ) : XcodeDetectionResult()

    /**
     * No .xcodeproj found.
     */
    object NoXcodeProject : XcodeDetectionResult()

    /**
     * Project structure detection skipped.
     *
     * @property reason Why detection was skipped
     */
    data class Skipped(
        val reason: String
    ) : XcodeDetectionResult()
}
