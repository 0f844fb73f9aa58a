package io.ellarix.gradle.xcode

import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import org.gradle.api.logging.Logger
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Injects and modifies Xcode project.pbxproj files to add the Ellarix Run Script Phase.
 *
 * All writes are atomic, with an optional backup and syntax validation when plutil is available.
 */
class PbxprojModifier(
    private val logger: Logger,
    private val isBackupEnabled: Boolean = true,
) {
    companion object {
        private const val MAX_RETAINED_BACKUPS = 5
    }

    /**
     * Injects the Ellarix Run Script Phase into the given pbxproj file.
     *
     * @param pbxprojFile The project.pbxproj file to modify
     * @param ellarixModule The Gradle module path (e.g., ":composeApp")
     * @param gradleRootDir Resolved **Gradle** `rootDir` (repository root). Used in the generated shell `cd`; may be outside the Xcode `project.pbxproj` folder.
     * @return Result indicating success or failure with error details
     */
    fun injectDsymScript(
        pbxprojFile: File,
        ellarixModule: String,
        gradleRootDir: File,
    ): Result<Unit> {
        val content = pbxprojFile.readText()

        // Find target with both embed & sign frameworks
        val targetUuid = PbxprojParser.findTargetWithEmbedAndSign(content)
            ?: return Result.failure(
                IllegalStateException("No suitable PBXNativeTarget found"),
            )

        // The UUID is checked against the current content so it cannot collide with an existing
        // object.
        val uuid = XcodeUuidGenerator.generateUniqueUuid(content)
        val layout = XcodeProjectLocator.layoutForProject(pbxprojFile.parentFile)
            ?: return Result.failure(
                IllegalStateException("Invalid Xcode project layout for ${pbxprojFile.path}"),
            )
        val scriptContent = buildShellScript(ellarixModule, layout.sourceRoot, gradleRootDir)
        val shellScriptPhase = createBuildPhaseEntry(uuid, scriptContent)

        // Modify pbxproj
        var modified = insertBuildPhaseSection(content, shellScriptPhase)
        // The phase definition is inserted before the target references its UUID.
        modified = addPhaseToTarget(modified, targetUuid, uuid)

        // Write atomically with validation and backup
        return writeAtomically(pbxprojFile, modified)
    }

    /**
     * Replaces an existing Ellarix script phase with a new version.
     *
     * @param pbxprojFile The project.pbxproj file to modify
     * @param existingUuid The UUID of the existing script phase to replace
     * @param ellarixModule The Gradle module path (e.g., ":composeApp")
     * @param gradleRootDir Resolved **Gradle** `rootDir` for the generated `cd` path.
     * @return Result indicating success or failure
     */
    fun replaceExistingScript(
        pbxprojFile: File,
        existingUuid: String,
        ellarixModule: String,
        gradleRootDir: File,
    ): Result<Unit> {
        val content = pbxprojFile.readText()
        val layout = XcodeProjectLocator.layoutForProject(pbxprojFile.parentFile)
            ?: return Result.failure(
                IllegalStateException("Invalid Xcode project layout for ${pbxprojFile.path}"),
            )
        val scriptContent = buildShellScript(ellarixModule, layout.sourceRoot, gradleRootDir)
        val newScriptPhase = createBuildPhaseEntry(existingUuid, scriptContent)

        // Match the phase entry from its UUID to the closing `};`, allowing one level of nested braces
        val scriptPattern = Regex(
            "(?m)^[ \\t]*$existingUuid(?:\\s*/\\*[^*]*\\*/)?\\s*=\\s*\\{(?:[^{}]|\\{[^}]*\\})*\\};\\r?\\n?",
        )

        val existingMatch = scriptPattern.find(content)
            ?: return Result.failure(
                IllegalStateException("Could not find existing script with UUID: $existingUuid"),
            )
        // The pattern also consumes the entry's trailing newline, so one is added back to keep the
        // next line separate.
        var modified = content.replaceRange(existingMatch.range, newScriptPhase + '\n')
        modified = normalizePhaseReference(modified, existingUuid)

        return writeAtomically(pbxprojFile, modified)
    }

    // Throws IllegalArgumentException if ellarixModule contains shell-unsafe characters.
    private fun buildShellScript(ellarixModule: String, xcodeSourceRoot: File, gradleRootDir: File): String {
        // The require throws out of both public methods instead of producing a Result.failure.
        require(ModuleNormalizer.isValidModulePath(ellarixModule)) {
            "Invalid module path: $ellarixModule (contains unsafe characters for shell execution)"
        }
        // Closes the single-quoted string, emits an escaped quote, and reopens it, so a'b becomes
        // 'a'\''b' inside the quotes below.
        val escapedModulePath = ellarixModule.replace("'", "'\\''")
        val gradleRootPath = gradleRootPathFrom(xcodeSourceRoot, gradleRootDir)
        // Release builds remove the ellarix-debug marker, other configurations create it;
        // the dSYM upload only runs when a dSYM folder is set.
        return buildString {
            appendLine("# ELLARIX_SCRIPT_VERSION=${EllarixXcodeScriptContract.SCRIPT_VERSION}")
            // With set -e, a failing upload fails the build phase.
            appendLine("set -e")
            appendLine("M=\$BUILT_PRODUCTS_DIR/\$PRODUCT_NAME.app/ellarix-debug")
            appendLine("[ \"\$CONFIGURATION\" = Release ] && rm -f \"\$M\" 2>/dev/null || touch \"\$M\" 2>/dev/null")
            // This runs before the cd, so builds without a dSYM folder never touch Gradle.
            appendLine("[ -z \"\$DWARF_DSYM_FOLDER_PATH\" ] && exit 0")
            appendLine("cd \"\$SRCROOT/$gradleRootPath\"")
            appendLine("if [ ! -x \"./gradlew\" ]; then")
            appendLine("  echo \"[Ellarix] Expected executable gradlew at \$(pwd)/gradlew. Re-run ./gradlew setupEllarixXcode after moving the Xcode project.\"")
            // A missing gradlew only logs a message and exits 0, so it does not fail the Xcode
            // build.
            appendLine("  exit 0")
            appendLine("fi")
            appendLine("./gradlew '$escapedModulePath:uploadDsymFile' --dsymPath=\"\$DWARF_DSYM_FOLDER_PATH\"")
        }
    }

    private fun gradleRootPathFrom(xcodeSourceRoot: File, gradleRootDir: File): String {
        val sourceRoot = xcodeSourceRoot.toPath().toAbsolutePath().normalize()
        val gradleRoot = gradleRootDir.toPath().toAbsolutePath().normalize()
        // relativize throws when the paths have different roots, and then the absolute Gradle root
        // is used instead.
        val relativePath = runCatching { sourceRoot.relativize(gradleRoot).toString() }
            .onFailure { throwIfFatalGradleFailure(it) }
            .getOrDefault(gradleRoot.toString())
        // Turns Windows separators into the forward slashes that the shell script expects.
        val sanitized = relativePath.replace(File.separatorChar, '/')
        // relativize of identical paths yields an empty string. Using "." keeps the cd valid, e.g.
        // cd "$SRCROOT/.". A source root of /r/iosApp with Gradle root /r gives "..".
        return sanitized.ifEmpty { "." }
    }

    private fun createBuildPhaseEntry(uuid: String, scriptContent: String): String {
        // Escape the script content for pbxproj format
        val escapedScript = scriptContent
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

        return """		$uuid /* Ellarix Dsym */ = {
			isa = PBXShellScriptBuildPhase;
			buildActionMask = 2147483647;
			files = (
			);
			inputFileListPaths = (
			);
			inputPaths = (
			);
			name = "Ellarix Dsym";
			outputFileListPaths = (
			);
			outputPaths = (
			);
			runOnlyForDeploymentPostprocessing = ${EllarixXcodeScriptContract.RUN_ONLY_FOR_DEPLOYMENT_POSTPROCESSING};
			shellPath = /bin/sh;
			shellScript = "$escapedScript";
		};"""
    }

    private fun insertBuildPhaseSection(content: String, buildPhaseEntry: String): String {
        // Look for existing PBXShellScriptBuildPhase section
        val endMarker = "/* End PBXShellScriptBuildPhase section */"
        if (content.contains(endMarker)) {
            // String replaceFirst matches literally. The entry goes just before the section's
            // closing marker.
            return content.replaceFirst(endMarker, "$buildPhaseEntry\n$endMarker")
        }

        // If no section exists, create one after PBXResourcesBuildPhase section
        val resourcesEnd = "/* End PBXResourcesBuildPhase section */"
        if (content.contains(resourcesEnd)) {
            val newSection = """$resourcesEnd

/* Begin PBXShellScriptBuildPhase section */
$buildPhaseEntry
/* End PBXShellScriptBuildPhase section */"""
            return content.replaceFirst(resourcesEnd, newSection)
        }

        // This throws rather than returning a failure, so it escapes injectDsymScript as an
        // exception.
        throw IllegalStateException("Could not find insertion point for PBXShellScriptBuildPhase section. pbxproj format may be invalid.")
    }

    private fun addPhaseToTarget(content: String, targetUuid: String, phaseUuid: String): String {
        // Find buildPhases array for the target (tolerates spacing around `=` and the block)
        val targetPattern = Regex(
            """($targetUuid\s*/\*[^*]*\*/\s*=\s*\{[^}]*buildPhases\s*=\s*\()([^)]*)\)""",
            RegexOption.DOT_MATCHES_ALL,
        )
        // If the target block holds a `}` before buildPhases, it does not match. The content is
        // then returned unchanged, so the phase is defined but not listed.
        val match = targetPattern.find(content) ?: return content

        // trimEnd drops the indentation before `)`, so the new reference follows the last existing
        // entry and the list closes on its own line.
        val existingPhases = match.groupValues[2].trimEnd()
        val newPhasesContent = if (existingPhases.trim().isEmpty()) {
            "\n\t\t\t\t$phaseUuid /* Ellarix Dsym */,\n\t\t\t"
        } else {
            "$existingPhases\n\t\t\t\t$phaseUuid /* Ellarix Dsym */,\n\t\t\t"
        }

        val replacementRange = match.groups[2]?.range
            ?: error("Regex group 2 missing for target $targetUuid — pbxproj format may be invalid")
        return content.replaceRange(replacementRange, newPhasesContent)
    }

    private fun normalizePhaseReference(content: String, phaseUuid: String): String {
        val normalizePattern = Regex("""($phaseUuid\s*/\*\s*Ellarix Dsym\s*\*/,)\s*\);""")
        return normalizePattern.replace(content, "$1\n\t\t\t);")
    }

    /** Writes the content through a sibling temp file under an advisory lock, validating it first. */
    private fun writeAtomically(pbxprojFile: File, content: String): Result<Unit> {
        // The temp file sits in the same directory, so the atomic move stays on one filesystem.
        val tempFile = pbxprojFile.resolveSibling("project.pbxproj.ellarix-tmp")
        // Backups are named to the second. A second write within the same second makes createLink
        // fail, and the whole write is returned as a failure.
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val backupFile = pbxprojFile.resolveSibling("project.pbxproj.backup-$timestamp")
        // Advisory lock — guards against concurrent writers.
        val lockFile = pbxprojFile.resolveSibling(".ellarix-injection.lock")

        var lockChannel: FileChannel? = null
        var lock: FileLock? = null
        try {
            lockChannel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // tryLock does not block and returns null when another process holds the lock. An
            // overlapping lock in the same JVM throws and is returned as a failure.
            lock = lockChannel.tryLock()
                ?: return Result.failure(IOException("Another process is modifying this Xcode project. Wait and retry."))

            // 1. Write content to temp file
            tempFile.writeText(content)

            // 2. Validate syntax using plutil (macOS) — failure aborts the write
            if (!validateSyntax(tempFile)) {
                Files.deleteIfExists(tempFile.toPath())
                return Result.failure(
                    IllegalStateException("Syntax validation failed. pbxproj format may be invalid."),
                )
            }

            // 3. Create backup of original file before overwriting
            if (isBackupEnabled) {
                // This is a hard link, not a copy. The move below replaces only the directory
                // entry for project.pbxproj, so the backup keeps the old content.
                Files.createLink(backupFile.toPath(), pbxprojFile.toPath())
                logger.lifecycle("Backup saved to: ${backupFile.absolutePath}")
            }

            // 4. Atomic move
            Files.move(
                tempFile.toPath(),
                pbxprojFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )

            // 5. Show undo instructions and prune old backups
            if (isBackupEnabled) {
                logger.lifecycle("To undo: mv \"${backupFile.absolutePath}\" \"${pbxprojFile.absolutePath}\"")
                // Sorted newest first. The backup just created counts toward MAX_RETAINED_BACKUPS.
                val oldBackups = pbxprojFile.parentFile
                    .listFiles { file, name -> name.startsWith("project.pbxproj.backup-") }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(MAX_RETAINED_BACKUPS)
                    ?: emptyList()
                oldBackups.forEach { it.delete() }
            }

            return Result.success(Unit)
        } catch (e: Throwable) {
            // Fatal Gradle failures are rethrown before anything is turned into a Result.
            throwIfFatalGradleFailure(e)
            // Clean up temp file on failure
            runCatching { Files.deleteIfExists(tempFile.toPath()) }
                .onFailure { throwIfFatalGradleFailure(it) }
            return Result.failure(e)
        } finally {
            runCatching {
                lock?.release()
                lockChannel?.close()
                // The lock file stays: unlinking it would let a later writer lock a new file while
                // another still holds the old one.
            }.onFailure { throwIfFatalGradleFailure(it) }
        }
    }

    private fun validateSyntax(file: File): Boolean = try {
        val process = ProcessBuilder("plutil", "-lint", file.absolutePath)
            .redirectErrorStream(true)
            .start()
        val exitCode = process.waitFor()
        exitCode == 0
    } catch (e: Throwable) {
        // plutil is unavailable outside macOS; fatal Gradle failures still propagate.
        throwIfFatalGradleFailure(e)
        logger.debug("Skipping syntax validation: plutil not available ($e)")
        // A missing plutil does not block the write, but a non-zero lint exit does.
        true
    }
}
