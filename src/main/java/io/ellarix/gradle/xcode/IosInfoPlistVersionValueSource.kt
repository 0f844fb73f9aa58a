/*
 * Reads the app version from iOS Info.plist files as a Gradle ValueSource, using the root project
 * directory given in the parameters. obtain scans every plist that XcodeProjectLocator finds under
 * that directory and pulls the first CFBundleShortVersionString value with a regex. It records
 * each value by relative path, then returns null when none is usable, that value when all agree,
 * and otherwise throws PlistVersionConflictException listing each path and version.
 */
package io.ellarix.gradle.xcode

import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

abstract class IosInfoPlistVersionValueSource : ValueSource<String?, IosInfoPlistVersionValueSource.Params> {
    interface Params : ValueSourceParameters {
        val rootProjectDir: DirectoryProperty
    }

    override fun obtain(): String? {
        val rootDir = parameters.rootProjectDir.get().asFile
        val foundVersions = mutableMapOf<String, String>()

        XcodeProjectLocator.findInfoPlists(rootDir).forEach { plist ->
            runCatching {
                val matchResult = VERSION_REGEX.find(plist.readText())
                if (matchResult != null) {
                    val version = matchResult.groupValues[1].trim()
                    // Values holding '$', like $(MARKETING_VERSION), are build-setting references
                    // rather than literal versions, so they are skipped.
                    if (version.isNotBlank() && !version.contains('$')) {
                        foundVersions[plist.relativeTo(rootDir).path] = version
                    }
                }
            }.onFailure { it.throwIfFatalGradleFailure() }
        }

        val distinctVersions = foundVersions.values.toSet()

        // Duplicates collapse in the set: plists at 1.2 and 1.2 give size 1 and return 1.2, while
        // 1.2 and 1.3 throw.
        return when (distinctVersions.size) {
            0 -> null
            1 -> distinctVersions.first()
            else -> {
                throw PlistVersionConflictException(multipleVersionsMessage(foundVersions))
            }
        }
    }

    private fun multipleVersionsMessage(foundVersions: Map<String, String>): String =
        buildString {
            appendLine("Multiple iOS app Info.plist files found with different versions:")
            foundVersions.forEach { (path, version) ->
                appendLine("  - $path: $version")
            }
            appendLine()
            appendLine("Please explicitly specify the version in your ellarix configuration:")
            appendLine()
            appendLine("ellarix {")
            appendLine("    versionName = \"your-version-here\"")
            append("}")
        }

    private companion object {
        private val VERSION_REGEX = Regex("""<key>CFBundleShortVersionString</key>\s*<string>([^<]+)</string>""")
    }
}
