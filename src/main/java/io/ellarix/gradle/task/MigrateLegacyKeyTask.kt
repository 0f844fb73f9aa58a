/*
 * Decides which Ellarix config a build will use. When only a legacy key is present, it writes a
 * new JSON config from that key. migrate() reads every task property once and passes the values to
 * performMigration(). performMigration() stops at the first case that applies and returns a sealed
 * MigrationResult. migrate() then turns that result into log lines or a GradleException. The task
 * writes the output file only in the migration case, and it lets the build go on without any
 * config file only when apiKeyFromEnv holds a non-blank value.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
 * Task to migrate legacy ellarix.key files to ellarix.json format.
 */
abstract class MigrateLegacyKeyTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "migrateLegacyEllarixKey"
    }

    init {
        group = "Ellarix Platform"
        description = "Migrate legacy ellarix.key files to ellarix.json format"
        // Without this convention, displayLogs.get() in migrate() would throw whenever the build
        // script leaves the property unset.
        displayLogs.convention(false)
    }

    /**
     * Resolved against projectDir, not rootProjectDir. A null or blank value counts as unset and
     * turns on auto-detection.
     */
    @get:Input
    @get:Optional
    abstract val explicitProjectFile: Property<String>

    @get:Internal
    abstract val projectDir: DirectoryProperty

    @get:Internal
    abstract val rootProjectDir: DirectoryProperty

    @get:Input
    abstract val displayLogs: Property<Boolean>

    /**
     * Read only in the NoLegacyKey case. A non-blank value there turns a build-breaking error into
     * a log line.
     */
    @get:Input
    @get:Optional
    abstract val apiKeyFromEnv: Property<String>

    /**
     * An absent or blank value becomes an empty string in the generated config.
     */
    @get:Input
    @get:Optional
    abstract val detectedAppId: Property<String>

    @get:Input
    @get:Optional
    abstract val detectedPackageName: Property<String>

    /**
     * Written only in the migration case. Missing parent directories are created first.
     */
    @get:Internal
    abstract val outputFile: RegularFileProperty

    /**
     * Variants follow the precedence in performMigration(): explicit file, then auto-detected
     * ellarix.json, then legacy key migration, then nothing found.
     */
    sealed class MigrationResult {
        data class ExplicitFileUsed(val file: File) : MigrationResult()
        data class AutoDetectedConfig(val file: File) : MigrationResult()
        data class Migrated(val outputFile: File) : MigrationResult()
        object NoLegacyKey : MigrationResult()
        /**
         * Holds the path exactly as configured, so the error message can show both that text and
         * the path resolved against projectDir.
         */
        data class ExplicitFileMissing(val path: String) : MigrationResult()
    }

    @TaskAction
    fun migrate() {
        // Every property is read here once, so the calls below work on plain values rather than on
        // providers.
        val enableDebug = displayLogs.get()
        val projectDirFile = projectDir.get().asFile
        val rootProjectDirFile = rootProjectDir.get().asFile
        val explicitFile = explicitProjectFile.orNull
        val outputFileTarget = outputFile.get().asFile

        if (enableDebug) {
            logger.lifecycle("[Ellarix] ========== MIGRATION TASK ==========")
            logger.lifecycle("[Ellarix] Project directory: ${projectDirFile.absolutePath}")
            logger.lifecycle("[Ellarix] Root project directory: ${rootProjectDirFile.absolutePath}")
            logger.lifecycle("[Ellarix] Explicit projectFile: ${explicitFile ?: "<not set>"}")
            logger.lifecycle("[Ellarix] Output file target: ${outputFileTarget.absolutePath}")
        }

        val result = performMigration(
            projectDirFile = projectDirFile,
            rootProjectDirFile = rootProjectDirFile,
            explicitFile = explicitFile,
            outputFileTarget = outputFileTarget,
            enableDebug = enableDebug
        )

        when (result) {
            is MigrationResult.ExplicitFileMissing -> {
                // Repeats the resolution used in performMigration(), so the suggested location is
                // the same file that failed the exists() check.
                throw GradleException(
                    "[Ellarix] Configuration error: projectFile='${result.path}' does not exist.\n" +
                            "Either create the file at '${projectDirFile.resolve(result.path).absolutePath}'\n" +
                            "or remove the projectFile setting to use auto-detection."
                )
            }
            is MigrationResult.ExplicitFileUsed -> {
                if (enableDebug) {
                    logger.lifecycle("[Ellarix]   ✓ Using explicit projectFile: ${result.file.name}")
                }
                // This line prints whether or not debug is on. With displayLogs true, the file
                // name is therefore logged twice.
                logger.lifecycle("[Ellarix] Using explicit config file: ${result.file.name}")
            }
            is MigrationResult.AutoDetectedConfig -> {
                if (enableDebug) {
                    logger.lifecycle("[Ellarix]   ✓ Found existing config: ${result.file.name}")
                }
                logger.lifecycle("[Ellarix] Using existing config file: ${result.file.name}")
            }
            is MigrationResult.Migrated -> {
                logger.lifecycle("[Ellarix]   ✓ Successfully migrated to: ${result.outputFile.name}")
            }
            is MigrationResult.NoLegacyKey -> {
                // Check if we have API key from environment
                val hasApiKeyFromEnv = !apiKeyFromEnv.orNull.isNullOrBlank()
                // Computed only to list the searched paths in the error message below.
                val searchDirs = EllarixConfigUtils.listSearchDirectories(projectDirFile, rootProjectDirFile)

                // Reached only when there is no explicit file, no auto-detected ellarix.json and
                // no legacy key file.
                if (!hasApiKeyFromEnv) {
                    throw GradleException(
                        """
                        |[Ellarix] Configuration error: No API key configuration found.
                        |
                        |The Ellarix Gradle plugin could not find:
                        |  - ellarix.json configuration file
                        |  - Legacy ellarix.key file to migrate
                        |  - ELLARIX_API_KEY environment variable
                        |
                        |Solutions:
                        |  1. Download ellarix.json from https://console.ellarix.io/
                        |  2. Place it in: ${projectDirFile.absolutePath}/ellarix.json
                        |  3. Or set ELLARIX_API_KEY environment variable for CI/CD
                        |
                        |Searched locations:
                        |${searchDirs.joinToString("\n") { "  - ${it.absolutePath}/ellarix.json" }}
                        |  - src/commonMain/composeResources/files/ellarix.key
                        |  - src/main/assets/ellarix.key
                        |
                        |Documentation: https://docs.ellarix.io/setup
                        """.trimMargin()
                    )
                }

                // The task ends without a config file here, so the API key must then come from the
                // environment variable alone.
                logger.lifecycle("[Ellarix] Using ELLARIX_API_KEY environment variable (no config file found)")
            }
        }

        if (enableDebug) {
            logger.lifecycle("[Ellarix] ==========================================")
        }
    }

    /**
     * Checks the cases in a fixed order and returns at the first match. Only the explicit-file
     * case with an invalid config and the write step in the last case throw. Every other outcome
     * comes back as a result for migrate() to report.
     */
    private fun performMigration(
        projectDirFile: File,
        rootProjectDirFile: File,
        explicitFile: String?,
        outputFileTarget: File,
        enableDebug: Boolean
    ): MigrationResult {
        // 1. Explicit file path provided: validate and use it
        if (!explicitFile.isNullOrBlank()) {
            // Kotlin's File.resolve returns an absolute argument unchanged. So "/etc/x.json" stays
            // as it is, while "conf/ellarix.json" becomes projectDir/conf/ellarix.json.
            val explicitFileResolved = projectDirFile.resolve(explicitFile)

            // Explicit file must exist - fail fast with helpful error
            if (!explicitFileResolved.exists()) {
                // A missing explicit file is never followed by auto-detection. The caller fails
                // the build instead.
                return MigrationResult.ExplicitFileMissing(explicitFile)
            }

            // Validate it's a valid Ellarix config
            val config = EllarixConfigUtils.tryParseEllarixConfig(explicitFileResolved)
            if (config == null) {
                // This throws directly, so an existing but unparsable explicit file never reaches
                // auto-detection either.
                throw GradleException(
                    "[Ellarix] Configuration error: projectFile='$explicitFile' exists but is not a valid Ellarix config.\n" +
                            "Please verify the file contains valid JSON with the Ellarix schema."
                )
            }

            return MigrationResult.ExplicitFileUsed(explicitFileResolved)
        }

        // 2. Auto-detect: look for ellarix.json in project directories
        val autoDetected = EllarixConfigUtils.findEllarixJsonFile(projectDirFile, rootProjectDirFile)
        // An existing ellarix.json always takes precedence over a legacy key, so this task never
        // overwrites a config that auto-detection finds.
        if (autoDetected != null) {
            return MigrationResult.AutoDetectedConfig(autoDetected)
        }

        // 3. No config found: check for legacy key to migrate
        val legacyData = EllarixConfigUtils.readLegacyKeyFile(projectDirFile)
        if (legacyData == null) {
            // No config and no key. Whether the build may continue is decided in migrate() from
            // apiKeyFromEnv.
            return MigrationResult.NoLegacyKey
        }

        // 4. Migrate legacy key to new format
        val (apiKey, _) = legacyData
        logger.warn("[Ellarix] ⚠ Found legacy ellarix.key file but no ellarix.json")
        logger.warn("[Ellarix]   Performing automatic one-time migration...")

        // Use detected Android applicationId and package name (with empty fallbacks)
        val appId = detectedAppId.orNull ?: ""
        val packageName = detectedPackageName.orNull ?: ""

        if (appId.isNotBlank()) {
            logger.warn("[Ellarix]   ✓ Using detected Android applicationId: $appId")
        } else {
            logger.warn("[Ellarix]   ⚠ Could not detect Android applicationId")
            logger.warn("[Ellarix]     Using empty appId with isDefault=true for wildcard matching")
        }

        if (packageName.isNotBlank()) {
            logger.warn("[Ellarix]   ✓ Using detected package name: $packageName")
        } else {
            logger.warn("[Ellarix]   ⚠ Could not detect package name")
            logger.warn("[Ellarix]     Using empty package name with isDefault=true for wildcard matching")
        }

        // Builds a config with exactly one application entry. Its arguments follow
        // ApplicationConfig's constructor order, and the appId and package name fields may be
        // empty strings.
        val defaultConfig = ProjectConfig(
            listOf(
                ApplicationConfig(
                    appId,
                    packageName,
                    "migrated-from-legacy",
                    apiKey,
                    null,
                    true  // Always true for wildcard matching
                )
            )
        )

        // 5. Write the migrated config
        try {
            val configContent = Files.json.encodeToString(ProjectConfig.serializer(), defaultConfig)
            // parentFile is null for a bare file name with no directory part, and directory
            // creation is then skipped.
            outputFileTarget.parentFile?.let { parentDir ->
                if (!parentDir.exists() && !parentDir.mkdirs()) {
                    throw GradleException("Failed to create directory: ${parentDir.absolutePath}")
                }
            }
            // Replaces any existing content at the target path.
            outputFileTarget.writeText(configContent)
            logger.warn("[Ellarix]   ✓ Successfully created ${outputFileTarget.name}")
            logger.warn("[Ellarix]   You can now safely delete legacy ellarix.key files")
            logger.warn("[Ellarix]   Run './gradlew clean' to remove them")
            return MigrationResult.Migrated(outputFileTarget)

        } catch (e: Exception) {
            // This catch also receives the GradleException thrown for a failed mkdirs, so that
            // message reaches the build wrapped inside a second GradleException.
            logger.error("[Ellarix]   ✗ Failed to create ellarix.json: ${e.message}")
            throw GradleException("[Ellarix] Failed to create ellarix.json during migration: ${e.message}", e)
        }
    }
}
