/*
 * Generates one Kotlin source file from a JSON project config at build time. `generate()` checks
 * the enabled switch and reads the config file, which must be the single file in
 * `configuredJsonFiles`. It normalises the keys, picks one through `selectKey`, and hands the
 * result to a single-key or multi-key generator. Each generator turns the values into escaped
 * literals or XOR-encoded byte lists and passes its fragments to `generateConfigTemplate`, which
 * assembles the whole file. When no config is found, `handleAbsentConfig` either fails with a
 * diagnostic or clears earlier output. Every failure path first logs and records its message
 * through `recordError`, so the shared build report sees the same text as the thrown exception.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.EllarixPlugin
import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.gradle.internal.apiKeyPreview
import io.ellarix.gradle.internal.requireBuildIdFormat
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.EllarixConfigSelector
import io.ellarix.sdk.ProjectConfig
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Console
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Generates the `EllarixGeneratedConfig.kt` Kotlin source from ellarix.json at build time.
 *
 * The API key and version are baked into source as XOR-obfuscated byte arrays (default)
 * or as plain constants (when `obfuscate = false`).
 */
@CacheableTask
@EllarixInternalApi
abstract class GenerateEllarixConfigTask : DefaultTask() {

    /**
     * The public constants also appear inside the failure messages built below. The private ones
     * fix where the generated file lives and the arithmetic used to turn text into signed byte
     * literals.
     */
    companion object {
        const val TASK_NAME = "generateEllarixConfig"
        const val CONSOLE_URL = "https://console.ellarix.io"
        const val DOCS_URL = "https://docs.ellarix.io"
        const val DOCS_SETUP_URL = "$DOCS_URL/setup#ellarix-json"

        /**
         * Must stay in step with the `package io.ellarix.generated` line in the template.
         * `deleteGeneratedConfigOutput` also uses this path to look for a leftover file, so a
         * change here moves both the write and the leftover check.
         */
        private const val GENERATED_PACKAGE_PATH = "io/ellarix/generated"
        private const val GENERATED_CONFIG_FILE_NAME = "EllarixGeneratedConfig.kt"
        /**
         * Used only at build time by `toXoredByteArrayLiteral`. The emitted `d()` helper declares
         * its own `val x = 0x4B` in two separate templates, so all three must hold the same value
         * or the decoded strings will not match the config.
         */
        private const val XOR_KEY: Byte = 0x4B.toByte()
        /** Widens a byte to its unsigned 0–255 value. */
        private const val BYTE_UNSIGNED_MASK = 0xFF
        /** Largest unsigned value that stays non-negative when stored in a signed byte. */
        private const val SIGNED_BYTE_MAX = 0x7F
        /** Subtracted from unsigned values > 127 to re-express them as the equivalent negative byte. */
        private const val BYTE_SIGNED_WRAP = 0x100
    }

    /**
     * These values are what Gradle shows for this task in its task listings.
     */
    init {
        group = "Ellarix Platform"
        description = "Generate EllarixGeneratedConfig.kt from ellarix.json"
    }

    /**
     * When this is unset, `generate()` bakes an empty string in as the version.
     */
    @get:Input
    @get:Optional
    abstract val versionName: Property<String>

    /**
     * When unset, `generate()` treats it as true, so the XOR-encoded byte arrays are the default
     * output.
     */
    @get:Input
    @get:Optional
    abstract val obfuscate: Property<Boolean>

    /**
     * When unset it reads as false. Only `generateConfigTemplate` consults it, where it switches
     * between the Android imports with the `Application` overload and the common `EllarixCoreSDK`
     * overload.
     */
    @get:Input
    @get:Optional
    abstract val emitMainThreadAnnotation: Property<Boolean>

    /**
     * Only read to decide whether an iOS Debug log line is printed; it is compared to "Debug"
     * ignoring case.
     */
    @get:Input
    @get:Optional
    abstract val buildConfiguration: Property<String>

    /**
     * Marked as console-only, so changing it does not affect up-to-date checks or the build cache.
     * It only enables the extra lifecycle logging in `generate()`.
     */
    @get:Console
    abstract val displayLogs: Property<Boolean>

    /**
     * Inlined into the generated object as an escaped string literal, or as `null` when unset.
     */
    @get:Input
    @get:Optional
    abstract val configuredSite: Property<String>

    /**
     * If this is null or blank and no flavor candidates survive normalisation, `selectKey`
     * switches to non-variant selection.
     */
    @get:Input
    @get:Optional
    abstract val detectedPackageName: Property<String>

    /**
     * Consulted only when no entry of `detectedFlavorCandidates` survives normalisation.
     */
    @get:Input
    @get:Optional
    abstract val detectedFlavorName: Property<String>

    /**
     * These are normalised and de-duplicated in `normalizedFlavorCandidates` before they reach key
     * selection.
     */
    @get:Input
    @get:Optional
    abstract val detectedFlavorCandidates: ListProperty<String>

    /**
     * BuildConfig package of the variant this config instance is generated for.
     */
    @get:Input
    @get:Optional
    abstract val buildConfigPackageName: Property<String>

    /**
     * A non-blank value makes a missing or unusable config file a hard failure in
     * `handleAbsentConfig`, rather than a skip.
     */
    @get:Input
    @get:Optional
    abstract val explicitProjectFilePath: Property<String>

    /**
     * Used only to name the expected location in the missing-file message, and only when
     * `configuredJsonAbsolutePath` is unset.
     */
    @get:Input
    @get:Optional
    abstract val configuredJsonFilePath: Property<String>

    /**
     * Kept out of the task inputs, so an absolute machine path does not enter the cache key. It is
     * used only for logging and error messages.
     */
    @get:Internal
    abstract val configuredJsonAbsolutePath: Property<String>

    /**
     * Master switch. When false the task clears any previously generated source and emits nothing.
     */
    @get:Input
    @get:Optional
    abstract val ellarixEnabled: Property<Boolean>

    /**
     * `generate()` uses this only when it holds exactly one file, because `singleOrNull` gives
     * null for zero files and for two or more. Either of those cases takes the absent-config path.
     * RELATIVE sensitivity keys the cache on the relative path and the file content.
     */
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredJsonFiles: ConfigurableFileCollection

    /**
     * Not tracked as an input. Only the first existing file here is used, and only to word the
     * migration error in `misplacedConfigHints`.
     */
    @get:Internal
    abstract val misplacedConfigCandidates: ConfigurableFileCollection

    /**
     * Only the file content matters to up-to-date checks (PathSensitivity.NONE). The content is
     * trimmed and then validated before it is embedded.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val buildIdFile: RegularFileProperty

    /**
     * Kept tri-state: true or false is emitted as a Kotlin boolean literal, and unset is emitted
     * as `null` in every registration call.
     */
    @get:Input
    @get:Optional
    abstract val minifyEnabled: Property<Boolean>

    /**
     * The whole directory is deleted by `deleteGeneratedConfigOutput`, so nothing but generated
     * output should be placed under it.
     */
    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    /** Sink for build-failure diagnostics (see [EllarixBuildReportService]). */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    /**
     * Runs in this order: the enabled check, then locating the file, then parsing, then key
     * normalisation, then selection, then source generation, then writing the file. Every failure
     * except the key selection calls `recordError` before throwing a GradleException.
     */
    @TaskAction
    fun generate() {
        // Extra diagnostics go to lifecycle level only when `displayLogs` is set. The selected-key
        // summary further down is logged at lifecycle level whatever this flag says.
        val debug = displayLogs.getOrElse(false)

        // An unset switch counts as enabled. Only an explicit false reaches the clearing branch.
        if (!ellarixEnabled.getOrElse(true)) {
            // Honour `ellarix.enabled = false`: clear any stale generated source and emit nothing.
            deleteGeneratedConfigOutput()
            logger.info("[Ellarix] ellarix { enabled = false } in this module; config generation skipped.")
            return
        }

        // This path is only used for messages. The file actually read comes from
        // `configuredJsonFiles` on the next line.
        val configuredFile = configuredJsonAbsolutePath.orNull?.let { File(it) }
        val configFile = configuredJsonFiles.files.singleOrNull()

        if (debug) {
            logger.lifecycle("[Ellarix] ========== DEBUG: CONFIG GENERATION ==========")
            logger.lifecycle("[Ellarix] ellarix.json path: ${configuredFile?.absolutePath ?: "not set"}")
            logger.lifecycle("[Ellarix] ellarix.json exists: ${configFile?.exists() ?: false}")
        }

        // Both a null from `singleOrNull` and a file that no longer exists route to
        // `handleAbsentConfig`.
        if (configFile != null && configFile.exists()) {
            // Any decoding failure, whether bad JSON syntax or a wrong structure, is turned into
            // one GradleException. That message carries the original exception text and the file
            // path, and the original is kept as the cause.
            val parsedProjectConfig = try {
                Files.json.decodeFromString<ProjectConfig>(configFile.readText())
            } catch (e: Exception) {
                val errorMsg = buildString {
                    append("[Ellarix] Failed to parse ellarix.json: $e\n")
                    append("  File: ${configFile.absolutePath}\n")
                    append("  Please verify your ellarix.json has valid JSON syntax and correct structure.\n")
                    append("  See documentation at: ${GenerateEllarixConfigTask.DOCS_URL}")
                }
                recordError(errorMsg)
                throw GradleException(errorMsg, e)
            }

            // Only IllegalStateException is caught here. Its message is reused as-is, and the
            // fixed fallback text is used only when the exception has no message. Other exception
            // types propagate without being recorded in the build report.
            val allKeys = try {
                EllarixConfigUtils.normalizeConfigKeys(parsedProjectConfig.keys, configFile.name)
            } catch (error: IllegalStateException) {
                val errorMsg = error.message ?: "[Ellarix] Invalid duplicate key definitions in ${configFile.name}"
                recordError(errorMsg)
                throw GradleException(errorMsg, error)
            }

            if (debug) {
                logger.lifecycle("[Ellarix]   ✓ Parsed ellarix.json successfully")
                logger.lifecycle("[Ellarix]   Keys found: ${allKeys.size}")
                allKeys.forEachIndexed { index, key ->
                    logger.lifecycle("[Ellarix]     [$index] appId=${key.appId}, package=${key.applicationPackageName ?: "<none>"}, default=${key.isDefault ?: "<none>"}")
                }
            }

            // Each explicit candidate is tried first. The single detected flavor name is the
            // fallback, used only when no candidate survives normalisation.
            val flavorCandidates = normalizedFlavorCandidates(
                detectedFlavorCandidates.orNull.orEmpty(),
                detectedFlavorName.orNull
            )
            // A selection failure is raised with `error()` inside `selectKey`. It therefore
            // surfaces as an IllegalStateException, is not passed through `recordError`, and is
            // not wrapped in a GradleException.
            val selectedKey = selectKey(
                keys = allKeys,
                detectedPackageName = detectedPackageName.orNull,
                flavorCandidates = flavorCandidates
            )
            // The full key list and the selection result are passed in, so the summary can
            // describe why this key won among the others.
            val selectionSummary = EllarixConfigUtils.describeSelectedKey(
                allKeys,
                selectedKey.key,
                selectedKey.selection,
                detectedPackageName.orNull,
                flavorCandidates
            )
            logger.lifecycle("[Ellarix] Selected key for generated config: $selectionSummary")
            if (debug) {
                logger.lifecycle("[Ellarix]   App ID: ${selectedKey.key.appId}")
                logger.lifecycle("[Ellarix]   Package: ${selectedKey.key.applicationPackageName ?: "<none>"}")
                // Only `apiKeyPreview()` is logged here, never the full key.
                logger.lifecycle("[Ellarix]   apiKey='${selectedKey.key.apiKey.apiKeyPreview()}'")
                logger.lifecycle("[Ellarix]   Is Default: ${selectedKey.key.isDefault ?: "<none>"}")
            }

            // The output directory is assumed to exist or be creatable; `mkdirs()` below creates
            // the package subfolders inside it.
            val outputDir = outputDirectory.get().asFile
            // The file goes under the io/ellarix/generated path so its location matches the
            // generated package declaration.
            val packageDir = File(outputDir, GENERATED_PACKAGE_PATH)

            if (debug) {
                logger.lifecycle("[Ellarix]   Output directory: ${outputDir.absolutePath}")
                logger.lifecycle("[Ellarix]   Package directory: ${packageDir.absolutePath}")
                logger.lifecycle("[Ellarix]   Creating package directory...")
            }
            packageDir.mkdirs()
            val outputFile = File(packageDir, GENERATED_CONFIG_FILE_NAME)

            // Both defaults are applied once here and passed down explicitly, so the generators
            // never read the task properties themselves.
            val obfuscate = obfuscate.getOrElse(true)
            val versionName = versionName.orNull.orEmpty()

            // Get CONFIGURATION from Xcode build (Debug/Release) for iOS builds
            val xcodeConfiguration = buildConfiguration.orNull
            // A null configuration, as in non-Xcode builds, counts as not Debug.
            val isXcodeDebug = xcodeConfiguration?.equals("Debug", ignoreCase = true) ?: false

            // iOS Debug builds use the base version only (no suffix)
            val effectiveVersion = versionName

            if (debug) {
                logger.lifecycle("[Ellarix]   Output file: ${outputFile.absolutePath}")
                logger.lifecycle("[Ellarix]   Base version: $versionName")
                logger.lifecycle("[Ellarix]   Xcode CONFIGURATION: ${xcodeConfiguration ?: "(not set)"}")
                logger.lifecycle("[Ellarix]   Effective version: $effectiveVersion")
                logger.lifecycle("[Ellarix]   Obfuscation: ${if (obfuscate) "enabled" else "disabled"}")
                logger.lifecycle("[Ellarix]   Generating Kotlin source...")
            }

            if (isXcodeDebug) {
                logger.lifecycle("[Ellarix] iOS Debug build detected (suffix disabled) - version: $effectiveVersion")
            }

            // The normalised value can be null. The generators then emit `null` for
            // `buildConfigPackageName`.
            val buildConfigPackage = EllarixConfigSelector.normalizeConstraint(buildConfigPackageName.orNull)
            // Validate the build ID up front so a malformed value fails fast with a clear message.
            val rawBuildId = buildIdFile.get().asFile.readText().trim()
            // The file path is passed so that a format failure can point at the file that holds
            // the bad value.
            requireBuildIdFormat(rawBuildId, buildIdFile.get().asFile.path)
            // Kept nullable on purpose, so the generated registration can tell "unknown" apart
            // from false.
            val isMinified = minifyEnabled.orNull
            // With more than one key, every key is emitted into a registry list. With exactly one,
            // only that key is emitted. An empty key list never gets here, because the `check` at
            // the start of `selectKey` has already thrown.
            val generatedSource = if (allKeys.size > 1) {
                // Multi-key mode: generate the singleton plus a registry registerAll() call.
                // The runtime default is the first isDefault=true key, or the build-time selected key if none.
                val defaultKey = allKeys.firstOrNull { it.isDefault == true } ?: selectedKey.key
                // This is informational only. Without any isDefault key, the runtime default falls
                // back to the build-time selection, as the preceding comment states.
                if (allKeys.none { it.isDefault == true }) {
                    logger.info(
                        "[Ellarix] No key has isDefault=true in ellarix.json. " +
                        "Build-time selected key (applicationPackageName='${selectedKey.key.applicationPackageName ?: "<none>"}') is used as the generated bootstrap key."
                    )
                }
                if (debug) {
                    logger.lifecycle("[Ellarix]   Multi-key mode: ${allKeys.size} keys, selectedApiKey='${selectedKey.key.apiKey.apiKeyPreview()}', runtimeDefaultApiKey='${defaultKey.apiKey.apiKeyPreview()}'")
                }
                generateMultiKeyKotlinSource(
                    allKeys = allKeys,
                    selectedKey = selectedKey.key,
                    runtimeDefaultKey = defaultKey,
                    version = effectiveVersion,
                    obfuscate = obfuscate,
                    configuredSite = configuredSite.orNull,
                    buildConfigPackageName = buildConfigPackage,
                    buildId = rawBuildId,
                    isMinified = isMinified
                )
            } else {
                generateKotlinSource(
                    selectedKey = selectedKey.key,
                    version = effectiveVersion,
                    obfuscate = obfuscate,
                    configuredSite = configuredSite.orNull,
                    buildConfigPackageName = buildConfigPackage,
                    buildId = rawBuildId,
                    isMinified = isMinified
                )
            }

            // Any existing file is overwritten completely. No partial or append write takes place.
            outputFile.writeText(generatedSource)
            if (debug) {
                logger.lifecycle("[Ellarix]   ✓ Config file written successfully (${outputFile.length()} bytes)")
            }
            // The multiKey flag is worked out the same way as the branch above, so the log matches
            // the generator that ran.
            EllarixPlugin.LOGGER.info("Generated $GENERATED_CONFIG_FILE_NAME (version=$effectiveVersion, obfuscated=$obfuscate, multiKey=${allKeys.size > 1})")
        } else {
            // The configured path goes along so that the missing-file messages can name it.
            handleAbsentConfig(configuredFile)
        }
    }

    /**
     * Logs a build-blocking error and records it in the shared build report.
     * The throw itself is made by the caller.
     */
    private fun recordError(message: String) {
        // Logged at error level first, so the message shows in the console even when no build
        // report service is wired in.
        logger.error(message)
        // A missing report service is tolerated; the message is then only logged.
        buildReport.orNull?.recordError(message)
    }

    /**
     * Handles a run where no ellarix.json was found. A configured explicit path that's absent or
     * not a regular file is always a hard failure. Otherwise any previously-generated output is
     * cleared, and:
     *
     * - a config file was found at a recognised wrong location → fail with a migration message
     *   pointing at the expected path
     * - nothing was found anywhere → info-log and return
     */
    private fun handleAbsentConfig(configuredFile: File?) {
        // A blank explicit path counts the same as no explicit path.
        val explicitPath = explicitProjectFilePath.orNull?.takeIf { it.isNotBlank() }
        if (explicitPath != null) {
            // When the configured file exists on disk but `configFile` was null, the path was not
            // usable as the single regular input. That case gets the "not a regular file" wording;
            // every other case is reported as "not found".
            val detail = when {
                configuredFile != null && configuredFile.exists() -> "Explicit config path is not a regular file"
                else -> "Explicit config file not found"
            }
            val errorMsg = "[Ellarix] $detail: '$explicitPath'\n" +
                "  Looked at: ${configuredFile?.absolutePath ?: "not set"}\n" +
                "  Please verify the path in your ellarix { projectFile = \"...\" } configuration."
            recordError(errorMsg)
            throw GradleException(errorMsg)
        }

        // Cleanup happens before either of the outcomes below. Even when the migration error is
        // thrown, no earlier generated config remains to be compiled.
        deleteGeneratedConfigOutput()

        // The fallbacks go in order: the absolute configured path, then the configured relative
        // path, then a fixed placeholder. With neither property set, the messages read
        // "<moduleDir>/ellarix.json".
        val expectedPath = configuredFile?.absolutePath ?: configuredJsonFilePath.orNull ?: "<moduleDir>/ellarix.json"
        // An empty result means no misplaced file was found, which is the quiet skip case below.
        val misplacedHints = misplacedConfigHints(expectedPath)
        if (misplacedHints.isNotEmpty()) {
            val errorMsg = "[Ellarix] No ellarix.json found at the expected path.$misplacedHints" +
                " Add ellarix.json at $expectedPath (download from $CONSOLE_URL)," +
                " or set ellarix { projectFile = \"...\" } in this module's build script." +
                " To temporarily suppress this error while migrating, set ellarix { enabled = false }." +
                " Docs: $DOCS_SETUP_URL"
            recordError(errorMsg)
            throw GradleException(errorMsg)
        }

        logger.info(
            "[Ellarix] No ellarix.json in this module; config generation skipped " +
            "(expected for route/library modules that apply Ellarix only for instrumentation)."
        )
    }

    /**
     * Builds actionable hints when a ellarix config file was found at a recognised-but-wrong path
     * (an `assets` directory, or a legacy `ellarix.key`).
     * Returns an empty string when no candidate exists.
     */
    private fun misplacedConfigHints(expectedPath: String): String {
        // Only the first existing candidate is reported, in the collection's order. Later
        // candidates are ignored even if they also exist.
        val candidate = misplacedConfigCandidates.files.firstOrNull { it.exists() }
            ?: return ""

        // Branch order matters: a ellarix.key inside an assets directory gets the assets message,
        // not the legacy-key one.
        return when {
            // Check the enclosing directory *name*, not a full layout path.
            candidate.parentFile?.name == "assets" ->
                " A config file was found in assets at ${candidate.absolutePath};" +
                    " assets are no longer scanned — move ellarix.json to $expectedPath."

            // Reached only when the file does not sit directly inside a directory named `assets`.
            // A legacy key file in assets gets the assets message above.
            candidate.name == "ellarix.key" ->
                " A legacy ellarix.key was found at ${candidate.absolutePath};" +
                    " build-time ellarix.key was removed — download ellarix.json from $CONSOLE_URL" +
                    " and place it at $expectedPath."

            else ->
                " A ellarix.json was found at ${candidate.absolutePath};" +
                    " move it into this module at $expectedPath."
        }
    }

    /**
     * Removes any previously-generated `EllarixGeneratedConfig` so a stale config can't ship,
     * then re-creates the empty output directory.
     *
     * `deleteRecursively()` does not throw; it returns `false` on failure, which is only logged here.
     */
    private fun deleteGeneratedConfigOutput() {
        // The whole output directory is cleared, not just the single generated file.
        val outputDir = outputDirectory.get().asFile
        // A directory that does not exist is skipped. A failed delete only produces a warning, and
        // the leftover check below decides whether the build may continue.
        if (outputDir.exists() && !outputDir.deleteRecursively()) {
            logger.warn("[Ellarix] Failed to delete stale generated config at ${outputDir.absolutePath}")
        }
        // Fail closed: if the generated source survived cleanup, refuse to compile it into the build.
        val survivor = File(File(outputDir, GENERATED_PACKAGE_PATH), GENERATED_CONFIG_FILE_NAME)
        // The build stops only if the generated file itself survived. Other leftovers in the
        // directory are tolerated.
        if (survivor.exists()) {
            throw GradleException(
                "[Ellarix] Stale generated config survived cleanup at ${survivor.absolutePath}; it would compile a " +
                    "removed/disabled API key into the build. Remove the file (or stop the process locking it) and rebuild."
            )
        }
        // The directory is re-created empty so the declared output still exists after a skipped or
        // disabled run.
        outputDir.mkdirs()
    }

    /**
     * Chooses the key for this build. Non-variant selection is used when there is neither a
     * package name nor a flavor; otherwise variant selection is used. A selected key returns at
     * once; anything else ends in one of three IllegalStateExceptions, checked in order:
     * conflicting matches, multiple keys without a variant identity, or no match at all.
     */
    private fun selectKey(
        keys: List<ApplicationConfig>,
        detectedPackageName: String?,
        flavorCandidates: List<String>
    ): SelectedEllarixKey {
        // Fails with "No keys found" before any selection helper sees an empty list.
        check(keys.isNotEmpty()) {
            "No keys found in ellarix.json"
        }

        // Builds a text such as "k1[<selector>], k2[<selector>, default]", used only inside the
        // two "Available selectors" errors below.
        val availableSelectors = keys.joinToString(separator = ", ") { key ->
            "${key.keyId}[${EllarixConfigUtils.describeSelector(key)}${if (key.isDefault == true) ", default" else ""}]"
        }
        // The variant identity counts as absent only when both the package name is null or blank
        // and the candidate list is empty.
        val selection = if (detectedPackageName.isNullOrBlank() && flavorCandidates.isEmpty()) {
            EllarixConfigUtils.selectNonVariantCurrentConfig(keys)
        } else {
            EllarixConfigUtils.selectVariantConfig(keys, detectedPackageName, flavorCandidates)
        }
        // A non-null selection returns straight away, together with the raw result, so the caller
        // can describe how it was chosen.
        selection.selected?.let { return SelectedEllarixKey(it, selection) }

        // Conflicts are reported before the other two errors. Only the selector of the first
        // conflicting key is printed, while every conflicting keyId is listed.
        if (selection.conflicting.isNotEmpty()) {
            error(
                "Ambiguous Ellarix key selection for package='${detectedPackageName?.ifBlank { "<none>" } ?: "<none>"}', " +
                    "flavorCandidates='${EllarixConfigUtils.describeFlavorCandidates(flavorCandidates)}'. " +
                    "Conflicting keyIds: ${selection.conflicting.joinToString(", ") { it.keyId }}. " +
                    "Conflicting selector: ${EllarixConfigUtils.describeSelector(selection.conflicting.first())}."
            )
        }

        // This uses the same test as the branch choice above, so it fires only after a failed
        // non-variant selection.
        if (detectedPackageName.isNullOrBlank() && flavorCandidates.isEmpty()) {
            error(
                "Multiple keys in ellarix.json but this generation context does not own a real Android variant identity. " +
                    "Use a single key, or mark exactly one shared fallback key as isDefault=true. " +
                    "Available selectors: $availableSelectors."
            )
        }

        // Reached only when a variant identity exists but nothing matched and nothing conflicted.
        error(
            "No Ellarix key matched package='${detectedPackageName?.ifBlank { "<none>" } ?: "<none>"}', " +
                "flavorCandidates='${EllarixConfigUtils.describeFlavorCandidates(flavorCandidates)}'. " +
                "Multi-key selection matches package first, uses flavor only to refine multiple same-package keys, " +
                "and uses isDefault=true only as the final fallback. " +
                "Available selectors: $availableSelectors."
        )
    }

    /**
     * Keeps the chosen key together with the full selection result, which `describeSelectedKey`
     * needs in order to explain the choice.
     */
    private data class SelectedEllarixKey(
        val key: ApplicationConfig,
        val selection: EllarixConfigSelector.SelectionResult<ApplicationConfig>
    )

    /**
     * Candidates are normalised one by one; those that normalise to null are dropped, and
     * duplicates are removed in first-seen order. For example, normalised values [a, a, b] give
     * [a, b]. If none remain, the result is the normalised flavor name as a one-item list, or an
     * empty list when that is null too.
     */
    private fun normalizedFlavorCandidates(
        detectedFlavorCandidates: List<String>,
        detectedFlavorName: String?
    ): List<String> {
        val normalized = detectedFlavorCandidates
            .mapNotNull { candidate -> EllarixConfigSelector.normalizeConstraint(candidate) }
            .distinct()
        if (normalized.isNotEmpty()) {
            return normalized
        }
        return listOfNotNull(EllarixConfigSelector.normalizeConstraint(detectedFlavorName))
    }

    /**
     * Single-key source: obfuscated or plain, depending on [obfuscate].
     */
    private fun generateKotlinSource(
        selectedKey: ApplicationConfig,
        version: String,
        obfuscate: Boolean,
        configuredSite: String?,
        buildConfigPackageName: String?,
        buildId: String,
        isMinified: Boolean?
    ): String = if (obfuscate) {
        // The XOR-encoded path. It receives the same nine values as the plain path, so the two
        // branches differ only in how apiKey and version are stored.
        generateObfuscatedSource(
            apiKey = selectedKey.apiKey,
            version = version,
            appId = selectedKey.appId,
            packageName = selectedKey.applicationPackageName,
            flavor = selectedKey.flavor,
            configuredSite = configuredSite,
            buildConfigPackageName = buildConfigPackageName,
            buildId = buildId,
            isMinified = isMinified
        )
    } else {
        // The plain path. apiKey and version become escaped `const` string literals.
        generatePlainSource(
            apiKey = selectedKey.apiKey,
            version = version,
            appId = selectedKey.appId,
            packageName = selectedKey.applicationPackageName,
            flavor = selectedKey.flavor,
            configuredSite = configuredSite,
            buildConfigPackageName = buildConfigPackageName,
            buildId = buildId,
            isMinified = isMinified
        )
    }

    /**
     * Encodes apiKey and version as signed byte lists and turns every other value into an escaped
     * literal or `null`. It then supplies the properties, the init block, the `d()` decoder and
     * the init documentation to the shared template.
     */
    private fun generateObfuscatedSource(
        apiKey: String,
        version: String,
        appId: String?,
        packageName: String?,
        flavor: String?,
        configuredSite: String?,
        buildConfigPackageName: String?,
        buildId: String,
        isMinified: Boolean?
    ): String {
        // Each string becomes a comma-separated list of signed bytes, ready to go inside
        // `byteArrayOf(...)`.
        val keyBytes = apiKey.toXoredByteArrayLiteral()
        val versionBytes = version.toXoredByteArrayLiteral()
        // Every nullable value follows the same rule: escape it and quote it, or emit the bare
        // word `null`, so the generated property can hold null.
        val appIdLiteral = appId?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val packageNameLiteral = packageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val flavorLiteral = flavor?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val configuredSiteLiteral = configuredSite?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildConfigPackageNameLiteral = buildConfigPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        // The build ID has no null case. It was read from a file and validated earlier, so it is
        // always emitted as a quoted literal.
        val buildIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(buildId)}\""

        // The byte arrays are declared before the lazy properties and before the init block, so
        // they are already set when either one decodes them.
        val configObjectProperties = """
    private val _k: ByteArray = byteArrayOf($keyBytes)
    private val _v: ByteArray = byteArrayOf($versionBytes)

    public val appId: String? = $appIdLiteral
    public val applicationPackageName: String? = $packageNameLiteral
    public val flavor: String? = $flavorLiteral
    public val configuredSite: String? = $configuredSiteLiteral
    public val buildConfigPackageName: String? = $buildConfigPackageNameLiteral
    public val buildId: String = $buildIdLiteral

    public val apiKey: String by lazy { d(_k) }
    public val version: String by lazy { d(_v) }
        """.trimIndent()

        // The init block calls `d()` on the arrays directly instead of reading the lazy
        // properties. Registration therefore does not depend on the lazy delegates.
        val configObjectInit = absorbingInit(
            """
            EllarixConfigRegistry.register(
                apiKey = d(_k),
                version = d(_v),
                appId = appId,
                applicationPackageName = applicationPackageName,
                configuredSite = configuredSite,
                flavor = flavor,
                buildConfigPackageName = buildConfigPackageName,
                buildId = buildId,
                isMinified = ${isMinified?.toString() ?: "null"}
            )
            """.trimIndent()
        )

        // This decoder is emitted as a private member of the generated object. Each byte is masked
        // to 0–255, XORed with the key, and appended as one character.
        val additionalFunctions = """

private fun d(b: ByteArray): String {
    val x = 0x4B
    val decoded = StringBuilder(b.size)
    var index = 0
    while (index < b.size) {
        decoded.append((((b[index].toInt() and 0xFF) xor x) and 0xFF).toChar())
        index += 1
    }
    return decoded.toString()
}
        """.trimIndent()

        // Passed into the template, which places it directly above `initEllarixConfig()`.
        val initDocumentation = """
/**
 * iOS/Native apps MUST call this function in their entry point (e.g., App init).
 * JVM/Android/JS/WASM auto-initialize, but Kotlin/Native requires explicit init.
 *
 * Example for iOS (in your App.swift or entry point):
 * ```swift
 * EllarixGeneratedConfigKt.initEllarixConfig()
 * ```
 * Or in Kotlin (in your main function or App composable):
 * ```kotlin
 * import io.ellarix.generated.initEllarixConfig
 * initEllarixConfig()
 * ```
 */""".trimIndent()

        return generateConfigTemplate(configObjectProperties, configObjectInit, additionalFunctions, initDocumentation)
    }

    /**
     * Builds the same property set and registration call as the encoded variant, but with apiKey
     * and version as plain `const` strings and no decoder.
     */
    private fun generatePlainSource(
        apiKey: String,
        version: String,
        appId: String?,
        packageName: String?,
        flavor: String?,
        configuredSite: String?,
        buildConfigPackageName: String?,
        buildId: String,
        isMinified: Boolean?
    ): String {
        // Escaping is required because the values are spliced between double quotes in the `const
        // val` lines.
        val escapedApiKey = EllarixConfigUtils.escapeForKotlinString(apiKey)
        val escapedVersion = EllarixConfigUtils.escapeForKotlinString(version)
        val appIdLiteral = appId?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val packageNameLiteral = packageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val flavorLiteral = flavor?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val configuredSiteLiteral = configuredSite?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildConfigPackageNameLiteral = buildConfigPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(buildId)}\""

        // `const val` is allowed here because both values are compile-time string literals. The
        // other properties stay as `val`, since they may be `null`.
        val configObjectProperties = """
    public const val apiKey: String = "$escapedApiKey"
    public const val version: String = "$escapedVersion"
    public val appId: String? = $appIdLiteral
    public val applicationPackageName: String? = $packageNameLiteral
    public val flavor: String? = $flavorLiteral
    public val configuredSite: String? = $configuredSiteLiteral
    public val buildConfigPackageName: String? = $buildConfigPackageNameLiteral
    public val buildId: String = $buildIdLiteral
        """.trimIndent()

        // The registration passes the const properties by name instead of repeating the literals.
        val configObjectInit = absorbingInit(
            """
            EllarixConfigRegistry.register(
                apiKey = apiKey,
                version = version,
                appId = appId,
                applicationPackageName = applicationPackageName,
                configuredSite = configuredSite,
                flavor = flavor,
                buildConfigPackageName = buildConfigPackageName,
                buildId = buildId,
                isMinified = ${isMinified?.toString() ?: "null"}
            )
            """.trimIndent()
        )

        // There is no decoder in plain mode, so nothing follows the init block in the object.
        val additionalFunctions = ""

        val initDocumentation = """
/**
 * iOS/Native apps MUST call this function in their entry point.
 * JVM/Android/JS/WASM auto-initialize, but Kotlin/Native requires explicit init.
 */""".trimIndent()

        return generateConfigTemplate(configObjectProperties, configObjectInit, additionalFunctions, initDocumentation)
    }

    /**
     * Dispatches on the encoding flag. Both branches receive the selected key and the runtime
     * default key separately, because they can differ.
     */
    private fun generateMultiKeyKotlinSource(
        allKeys: List<ApplicationConfig>,
        selectedKey: ApplicationConfig,
        runtimeDefaultKey: ApplicationConfig,
        version: String,
        obfuscate: Boolean,
        configuredSite: String?,
        buildConfigPackageName: String?,
        buildId: String,
        isMinified: Boolean?
    ): String = if (obfuscate) {
        generateMultiKeyObfuscatedSource(allKeys, selectedKey, runtimeDefaultKey, version, configuredSite, buildConfigPackageName, buildId, isMinified)
    } else {
        generateMultiKeyPlainSource(allKeys, selectedKey, runtimeDefaultKey, version, configuredSite, buildConfigPackageName, buildId, isMinified)
    }

    /**
     * Emits one byte array per key in default-first order, plus a shared version array. It renders
     * a `registerAll` call listing every key, with the selected key as `currentConfig`. The
     * top-level apiKey decodes the array at the selected key's position.
     */
    private fun generateMultiKeyObfuscatedSource(
        allKeys: List<ApplicationConfig>,
        selectedKey: ApplicationConfig,
        runtimeDefaultKey: ApplicationConfig,
        version: String,
        configuredSite: String?,
        buildConfigPackageName: String?,
        buildId: String,
        isMinified: Boolean?
    ): String {
        // The runtime default key is rendered first; the selected key backs the top-level apiKey.
        val orderedKeys = orderKeysDefaultFirst(allKeys, runtimeDefaultKey)
        // `indexOf` matches by equality. For keys [A, B, C] with default B and selected A, the
        // order is [B, A, C] and the index is 1, so the apiKey is read from `_k1`.
        val selectedIndex = orderedKeys.indexOf(selectedKey)
        // The selected key is always one of `allKeys`, so this requirement holds unless the two
        // lists stop sharing elements.
        require(selectedIndex >= 0) { "Selected key must be present in ordered key list" }
        val versionBytes = version.toXoredByteArrayLiteral()
        val selectedAppIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(selectedKey.appId)}\""
        val selectedPkgLiteral = selectedKey.applicationPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val selectedFlavorLiteral = selectedKey.flavor?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val siteLiteral = configuredSite?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildConfigPackageNameLiteral = buildConfigPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(buildId)}\""

        // Array names carry the position in `orderedKeys`, `_k0` through `_kN-1`, matching both
        // the entries below and `selectedIndex`.
        val keyArrayDecls = orderedKeys
            .mapIndexed { i, key -> "private val _k$i: ByteArray = byteArrayOf(${key.apiKey.toXoredByteArrayLiteral()})" }
            .joinToString(separator = "\n")

        // These lines have no indentation inside the raw string; `trimIndent` plus the template's
        // placement decide where they land in the object.
        val configObjectProperties = """
$keyArrayDecls
private val _v: ByteArray = byteArrayOf($versionBytes)

public val appId: String? = $selectedAppIdLiteral
public val applicationPackageName: String? = $selectedPkgLiteral
public val flavor: String? = $selectedFlavorLiteral
public val configuredSite: String? = $siteLiteral
public val buildConfigPackageName: String? = $buildConfigPackageNameLiteral
public val buildId: String = $buildIdLiteral

public val apiKey: String by lazy { d(_k$selectedIndex) }
public val version: String by lazy { d(_v) }
        """.trimIndent()

        // Each entry decodes its own array by position and shares the single version array. Only
        // `isDefault`, the flavor, the package name and the appId vary per entry; the other fields
        // read the object's shared properties.
        val entries = orderedKeys.mapIndexed { i, key ->
            val isDefault = key.isDefault == true
            val flavor = key.flavor?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
            val pkg = key.applicationPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
            """        EllarixConfigRegistry.GeneratedConfig(
            apiKey = d(_k$i), version = d(_v),
            appId = "${EllarixConfigUtils.escapeForKotlinString(key.appId)}", applicationPackageName = $pkg,
            configuredSite = configuredSite, isDefault = $isDefault,
            flavor = $flavor, buildConfigPackageName = buildConfigPackageName,
            buildId = buildId, isMinified = ${isMinified?.toString() ?: "null"}
        )"""
        }.joinToString(separator = ",\n")

        // `currentConfig` repeats the selected key's values, so the registry learns the build-time
        // choice alongside the full list.
        val configObjectInit = absorbingInit(
            """
EllarixConfigRegistry.registerAll(
    configs = listOf(
$entries
    ),
    currentConfig = EllarixConfigRegistry.GeneratedConfig(
        apiKey = apiKey,
        version = d(_v),
        appId = appId,
        applicationPackageName = applicationPackageName,
        configuredSite = configuredSite,
        isDefault = ${selectedKey.isDefault == true},
        flavor = flavor,
        buildConfigPackageName = buildConfigPackageName,
        buildId = buildId,
        isMinified = ${isMinified?.toString() ?: "null"}
    )
)
            """.trim()
        )

        // This helper matches the single-key decoder and must stay consistent with `XOR_KEY` in
        // the same way.
        val additionalFunctions = """

private fun d(b: ByteArray): String {
    val x = 0x4B
    val decoded = StringBuilder(b.size)
    var index = 0
    while (index < b.size) {
        decoded.append((((b[index].toInt() and 0xFF) xor x) and 0xFF).toChar())
        index += 1
    }
    return decoded.toString()
}
        """.trimIndent()

        val initDocumentation = """
/**
 * iOS/Native apps MUST call this function in their entry point (e.g., App init).
 * JVM/Android/JS/WASM auto-initialize, but Kotlin/Native requires explicit init.
 */""".trimIndent()

        return generateConfigTemplate(configObjectProperties, configObjectInit, additionalFunctions, initDocumentation)
    }

    /**
     * Mirrors the encoded multi-key generator, except that every key is written as an escaped
     * string literal. It needs no index, because the top-level constant holds the selected key
     * directly.
     */
    private fun generateMultiKeyPlainSource(
        allKeys: List<ApplicationConfig>,
        selectedKey: ApplicationConfig,
        runtimeDefaultKey: ApplicationConfig,
        version: String,
        configuredSite: String?,
        buildConfigPackageName: String?,
        buildId: String,
        isMinified: Boolean?
    ): String {
        // The runtime default key is rendered first; the selected key backs the top-level constants.
        val orderedKeys = orderKeysDefaultFirst(allKeys, runtimeDefaultKey)
        // Only the selected key backs the top-level `apiKey` constant. The registry entries carry
        // all the keys.
        val escapedSelectedKey = EllarixConfigUtils.escapeForKotlinString(selectedKey.apiKey)
        val escapedVersion = EllarixConfigUtils.escapeForKotlinString(version)
        val selectedAppIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(selectedKey.appId)}\""
        val selectedPkgLiteral = selectedKey.applicationPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val selectedFlavorLiteral = selectedKey.flavor?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val siteLiteral = configuredSite?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildConfigPackageNameLiteral = buildConfigPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
        val buildIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(buildId)}\""

        val configObjectProperties = """
public const val apiKey: String = "$escapedSelectedKey"
public const val version: String = "$escapedVersion"
public val appId: String? = $selectedAppIdLiteral
public val applicationPackageName: String? = $selectedPkgLiteral
public val flavor: String? = $selectedFlavorLiteral
public val configuredSite: String? = $siteLiteral
public val buildConfigPackageName: String? = $buildConfigPackageNameLiteral
public val buildId: String = $buildIdLiteral
        """.trimIndent()

        // Each entry inlines its own escaped apiKey, so every key from ellarix.json appears as a
        // plain string in the generated source.
        val entries = orderedKeys.map { key ->
            val isDefault = key.isDefault == true
            val flavor = key.flavor?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
            val pkg = key.applicationPackageName?.let { "\"${EllarixConfigUtils.escapeForKotlinString(it)}\"" } ?: "null"
            """        EllarixConfigRegistry.GeneratedConfig(
            apiKey = "${EllarixConfigUtils.escapeForKotlinString(key.apiKey)}", version = version,
            appId = "${EllarixConfigUtils.escapeForKotlinString(key.appId)}", applicationPackageName = $pkg,
            configuredSite = configuredSite, isDefault = $isDefault,
            flavor = $flavor, buildConfigPackageName = buildConfigPackageName,
            buildId = buildId, isMinified = ${isMinified?.toString() ?: "null"}
        )"""
        }.joinToString(separator = ",\n")

        // Every registered config, and the current one, reads the single `version` constant.
        val configObjectInit = absorbingInit(
            """
EllarixConfigRegistry.registerAll(
    configs = listOf(
$entries
    ),
    currentConfig = EllarixConfigRegistry.GeneratedConfig(
        apiKey = apiKey,
        version = version,
        appId = appId,
        applicationPackageName = applicationPackageName,
        configuredSite = configuredSite,
        isDefault = ${selectedKey.isDefault == true},
        flavor = flavor,
        buildConfigPackageName = buildConfigPackageName,
        buildId = buildId,
        isMinified = ${isMinified?.toString() ?: "null"}
    )
)
            """.trim()
        )

        val initDocumentation = """
/**
 * iOS/Native apps MUST call this function in their entry point.
 * JVM/Android/JS/WASM auto-initialize, but Kotlin/Native requires explicit init.
 */""".trimIndent()

        // An empty fourth fragment is passed, because plain mode has no decoder function.
        return generateConfigTemplate(configObjectProperties, configObjectInit, "", initDocumentation)
    }

    /**
     * Puts the default key first and keeps the rest in their original order. For [A, B, C] with
     * default B, the result is [B, A, C]. Entries equal to the default are filtered out, so an
     * equal duplicate appears only once, at the front.
     */
    private fun orderKeysDefaultFirst(
        allKeys: List<ApplicationConfig>,
        defaultKey: ApplicationConfig
    ): List<ApplicationConfig> = listOf(defaultKey) + allKeys.filter { it != defaultKey }

    /**
     * Wraps the object-init [registrationCall] in a `try`/`catch` so a failing registration
     * cannot crash the host; `throwIfFatal()` still lets fatal errors propagate.
     */
    private fun absorbingInit(registrationCall: String): String = """
try {
${registrationCall.trimIndent().prependIndent("    ")}
} catch (t: Throwable) {
    // SCI seam: runs inside the consumer's <clinit>. Absorb a version-skew NoSuchMethodError/
    // AbstractMethodError (Errors, not Exceptions — an older core lacks the widened registerAll/register)
    // so it can never crash the host; throwIfFatal first so a true VM death still propagates, else
    // degrade to no sessions. Codegen contract bugs surface in the generator unit + functional tests,
    // never by rethrowing into the consumer <clinit>.
    t.throwIfFatal()
}
    """.trimIndent()

    /**
     * Shared template for both obfuscated and plain code generation:
     * file header, initEllarixConfig(), monitoring(), object declaration, and helper functions.
     */
    private fun generateConfigTemplate(
        configObjectProperties: String,
        configObjectInit: String,
        additionalFunctions: String,
        initDocumentation: String
    ): String {
        // When unset this is false, which yields the common non-Android variant of the file.
        val generateMainThreadAnnotation = emitMainThreadAnnotation.getOrElse(false)
        // The @MainThread annotation and the Android imports are emitted only when the flag is set;
        // otherwise only the EllarixCoreSDK import is added.
        val mainThreadImport = if (generateMainThreadAnnotation) "\nimport androidx.annotation.MainThread" else ""
        // It begins with a line break, so the annotation sits on its own line after the KDoc of
        // the Koin `monitoring` extension.
        val mainThreadAnnotation = if (generateMainThreadAnnotation) "\n@MainThread" else ""
        // The two import sets match the two `monitoring` overloads from
        // `nonKoinMonitoringFunction`. Each overload names only the classes in its own import set.
        val nonKoinDeviceImports = if (generateMainThreadAnnotation) """
import android.app.Application
import io.ellarix.sdk.EllarixSDK""" else """
import io.ellarix.sdk.EllarixCoreSDK"""
        // The same flag picks both the imports above and this overload. They cannot disagree,
        // because they are worked out from one value.
        val nonKoinMonitoring = nonKoinMonitoringFunction(androidSourceSet = generateMainThreadAnnotation)
        // Order inside the object matters: configObjectProperties come before init, so the encoded
        // arrays already exist when registration runs. The top-level _ellarixConfigInit touches
        // the object when the file's class initialises, and ensureInitialized() is a no-op whose
        // call only forces object initialisation.
        return """
@file:Suppress("unused", "ConstPropertyName", "DEPRECATION", "OPT_IN_USAGE", "OPT_IN_USAGE_ERROR")
package io.ellarix.generated

import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.analytics.koin.analytics
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.triggerGeneratedConfigLoad
import org.koin.core.KoinApplication
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.logger.Logger$mainThreadImport$nonKoinDeviceImports

$initDocumentation
public fun initEllarixConfig() {
    EllarixGeneratedConfig.ensureInitialized()
    // Loads the per-variant EllarixVariantConfig override (KMP Android only; a no-op miss elsewhere).
    // triggerGeneratedConfigLoad() ALSO reflectively reloads EllarixGeneratedConfig — redundant on THIS
    // path (initialized one line up) but idempotent, and load-bearing for the primitive's OTHER callers:
    // the compose Koin bridge / manual setup invoke triggerGeneratedConfigLoad() without this function,
    // where the consumer's generated class is unreferenceable at compile time. Keep it self-contained.
    triggerGeneratedConfigLoad()
}

/**
 * Initializes Ellarix from the generated ellarix.json config and starts the SDK session.
 * Combines [initEllarixConfig] + `analytics {}` into a single idiomatic Koin block.
 *
 * The API key and version from `ellarix.json` are applied automatically; use [onConfig]
 * only for optional overrides (environment, debug logs, etc.).
 *
 * **JS/WASM — one active instance per page**: On JS and WASM targets, crash and lifecycle
 * handlers are bound to module-level globals (window event listeners, `process.on`). Only
 * one SDK instance should be active per page lifetime. If you need to re-initialize, call
 * `EllarixCore.close()` on the previous instance first. Without `close()`, re-calling
 * `monitoring {}` rebinds the global handlers to the new instance (last-writer-wins) but
 * does not release the previous instance's resources. In hot-module-replacement scenarios
 * the SDK logs a warning to the platform console instead of throwing.
 *
 * **Android — call from the Main thread** (typically inside `startKoin {}` in
 * `Application.onCreate()`). Off-Main calls degrade: Activity/fragment lifecycle events
 * will be incomplete and a diagnostic warning is logged.
 *
 * Example:
 * ```kotlin
 * startKoin {
 *     monitoring {
 *         setEnvironment(Environment.Staging)
 *         onConfig { useDebugLogs = true }
 *     }
 * }
 * ```
 */$mainThreadAnnotation
@OptIn(KoinInternalApi::class)
public fun KoinApplication.monitoring(
    defaultLogger: Logger? = null,
    onConfig: (EllarixCore.() -> Unit)? = null
) {
    initEllarixConfig()
    val wrappedConfig: (EllarixCore.() -> Unit) = {
        if (EllarixGeneratedConfig.apiKey.isNotBlank()) {
            setApiKey(EllarixGeneratedConfig.apiKey)
        }
        EllarixConfigRegistry.getEffectiveVersion()?.let { version ->
            if (version.isNotBlank()) {
                setVersion(version)
            }
        }
        onConfig?.invoke(this)
    }
    analytics(defaultLogger, wrappedConfig)
}

$nonKoinMonitoring

public object EllarixGeneratedConfig {

$configObjectProperties

    init {
$configObjectInit
    }$additionalFunctions

    public fun ensureInitialized(): Unit = Unit
}

@Suppress("ObjectPropertyName", "unused")
private val _ellarixConfigInit: Unit = run { EllarixGeneratedConfig.ensureInitialized(); Unit }
        """.trimIndent()
    }

    /**
     * Renders the non-Koin `monitoring` entry point: the Android overload taking an `Application`
     * when [androidSourceSet] is set, otherwise the shared `(version, onConfig?)` overload.
     */
    private fun nonKoinMonitoringFunction(androidSourceSet: Boolean): String = if (androidSourceSet) {
        """
/**
 * Initialises Ellarix for an Android app that does not use Koin.
 * (Koin apps should call the `monitoring {}` extension inside `startKoin {}` instead.)
 *
 * Starts the SDK with full Android lifecycle and crash instrumentation.
 *
 * **Call from the Main thread** (typically `Application.onCreate()`).
 *
 * @param application the Android [Application]
 * @param onConfig optional configuration applied before the session opens
 */
@MainThread
public fun monitoring(application: Application, onConfig: (EllarixCore.() -> Unit)? = null) {
    initEllarixConfig()
    EllarixSDK.setup(application) {
        if (EllarixGeneratedConfig.apiKey.isNotBlank()) {
            setApiKey(EllarixGeneratedConfig.apiKey)
        }
        EllarixConfigRegistry.getEffectiveVersion()?.let { resolvedVersion ->
            if (resolvedVersion.isNotBlank()) setVersion(resolvedVersion)
        }
        onConfig?.invoke(this)
    }
}
        """.trimIndent()
    } else {
        """
/**
 * Initialises Ellarix and opens a session for a common KMP/JVM/iOS/JS/WASM app that does not use Koin.
 * (Koin apps should call the `monitoring {}` extension inside `startKoin {}` instead.)
 * KMP Android application modules get an Android-only `monitoring(application)` bridge from
 * generated `androidMain` code; this common overload remains the shared entry point.
 *
 * @param version application version name
 * @param onConfig optional configuration applied before the session opens
 * @return the connected [EllarixCore] instance
 */
public fun monitoring(version: String, onConfig: (EllarixCore.() -> Unit)? = null): EllarixCore {
    initEllarixConfig()
    return EllarixCoreSDK.setup(EllarixGeneratedConfig.apiKey, version)
        .apply { onConfig?.invoke(this) }
        .connect()
}
        """.trimIndent()
    }

    /**
     * Converts a string to a XOR-ed signed byte array literal for obfuscation.
     *
     * Each UTF-8 byte is XOR-ed with XOR_KEY (0x4B) and stored as a signed byte.
     * Result is a comma-separated list ready for a Kotlin byteArrayOf() call.
     *
     * @receiver String to convert to byte array literal
     * @return Comma-separated signed byte values (-128 to 127)
     */
    private fun String.toXoredByteArrayLiteral(): String {
        // Works on the UTF-8 bytes, so a character that takes several bytes yields several values.
        // Each value is widened to 0–255 and XORed, and anything above 127 is moved into the
        // signed range. For example, an XOR result of 200 is written as 200 − 256 = −56, while 127
        // stays 127. An empty string yields an empty list, so the output is `byteArrayOf()`.
        return toByteArray(Charsets.UTF_8).joinToString(separator = ", ") { byte ->
            val xored = (byte.toInt() and BYTE_UNSIGNED_MASK) xor (XOR_KEY.toInt() and BYTE_UNSIGNED_MASK)
            (if (xored > SIGNED_BYTE_MAX) xored - BYTE_SIGNED_WRAP else xored).toString()
        }
    }
}
