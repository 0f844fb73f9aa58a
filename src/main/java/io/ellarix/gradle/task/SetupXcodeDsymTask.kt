package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.gradle.xcode.EllarixXcodeScriptContract
import io.ellarix.gradle.xcode.ExistingScriptStatus
import io.ellarix.gradle.xcode.ModuleNormalizer
import io.ellarix.gradle.xcode.PbxprojModifier
import io.ellarix.gradle.xcode.PbxprojParser
import io.ellarix.gradle.xcode.PbxprojStructuralParser
import io.ellarix.gradle.xcode.XcodeDetectionResult
import io.ellarix.gradle.xcode.XcodeProjectLayout
import io.ellarix.gradle.xcode.XcodeProjectLocator

import java.io.File
import java.io.RandomAccessFile

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.Console
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.api.tasks.options.Option

/**
 * Task that injects a dSYM upload script into the Xcode project's build phases.
 *
 * It uses a chain of detection strategies to locate the Xcode project.
 * When a suitable project is found, the task:
 *
 * 1. Validates that the Xcode project exists
 * 2. Checks if the script is already injected (idempotent)
 * 3. Matches the correct module integration
 * 4. Injects the dSYM upload build phase script
 *
 * This ensures iOS crash reports can be automatically symbolicated by uploading debug symbols
 * to Ellarix. Use `./gradlew setupEllarixXcode` to run it manually.
 *
 * @see io.ellarix.gradle.xcode.PbxprojModifier
 * @see io.ellarix.gradle.xcode.PbxprojParser
 */
@EllarixInternalApi
@UntrackedTask(because = "Modifies Xcode project file — side-effecting operation")
abstract class SetupXcodeDsymTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description = "Inject dSYM upload script into Xcode project for automatic crash symbolication"
        // The empty convention lets hasIosTargets call get() without failing when no iOS source
        // sets were provided.
        iosSourceSets.convention(emptySet())
        // The marker alone is not trusted. The predicate also re-reads the recorded
        // project.pbxproj, so a script that was removed by hand makes the task stale again.
        outputs.upToDateWhen { isMarkerUpToDate() }
    }

    /**
     * Gradle module containing Ellarix, compared against the module
     * referenced by the Xcode project.
     */
    @get:Input
    abstract val ellarixModule: Property<String>

    /**
     * Optional path override for the Xcode project (.xcodeproj).
     * Only use this if the Xcode project is in a non-standard location.
     * Resolved relative to [rootDir].
     */
    @get:Input
    @get:Optional
    abstract val xcodeProjectPath: Property<String>

    /**
     * Whether to backup project.pbxproj before modification.
     */
    @get:Input
    abstract val backupEnabled: Property<Boolean>

    /**
     * Force update of the dSYM script.
     * This replaces the script even if it's already present.
     */
    @get:Input
    @get:Optional
    @get:Option(option = "force", description = "Force script update even if already exists")
    abstract val forceUpdate: Property<Boolean>

    /**
     * Enables verbose debug logging.
     */
    @get:Console
    abstract val displayLogs: Property<Boolean>

    /**
     * This is the base for the lock file, for resolving xcodeProjectPath and for the search for
     * Xcode projects. It is not a tracked input.
     */
    @get:Internal
    abstract val rootDir: DirectoryProperty

    /**
     * Only whether this set is empty matters. It feeds the iOS-targets heuristic and nothing else.
     */
    @get:Internal
    abstract val iosSourceSets: SetProperty<String>

    /**
     * The marker this task writes after running, recording the injected
     * `.xcodeproj` path + module, or the skipped status.
     * [isMarkerUpToDate] uses it to decide whether the work already done is still current.
     */
    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    /**
     * Build report service that receives the warnings recorded by this task.
     */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    @TaskAction
    fun execute() {
        // An unset displayLogs is treated as false, here and in every helper that re-reads it.
        val debugLogs = displayLogs.getOrElse(false)

        if (debugLogs) {
            logger.lifecycle("[Ellarix] ========== DEBUG: XCODE DSYM SETUP ==========")
            logger.lifecycle("[Ellarix] Root directory: ${rootDir.get().asFile.absolutePath}")
            logger.lifecycle("[Ellarix] Ellarix module: ${ellarixModule.get()}")
            logger.lifecycle("[Ellarix] Explicit Xcode path: ${xcodeProjectPath.orNull ?: "not set (auto-detect)"}")
            logger.lifecycle("[Ellarix] Backup enabled: ${backupEnabled.get()}")
        }

        // Acquire file lock to prevent concurrent pbxproj modifications
        val lockFile = rootDir.get().asFile.resolve(".gradle/ellarix-xcode-setup.lock")
        // The .gradle directory may not exist yet on a fresh checkout. createNewFile only returns
        // false when the file already exists, which is harmless here.
        lockFile.parentFile.mkdirs()
        lockFile.createNewFile()

        // The exclusive lock covers both detection and writing, so concurrent builds on this root
        // cannot interleave their edits to project.pbxproj. FileChannel.lock() blocks until the
        // lock is free. Both the lock and the file are released when the use blocks close, even
        // when an exception is thrown.
        RandomAccessFile(lockFile, "rw").use { raf ->
            raf.channel.lock().use {
                if (debugLogs) logger.lifecycle("[Ellarix]   Acquired exclusive lock for Xcode setup")
                try {
                    val result = detectXcodeProject(debugLogs)
                    processDetectionResult(result)
                } catch (e: Throwable) {
                    // Fatal failures are rethrown first. Only the remaining exceptions reach the
                    // warning below.
                    throwIfFatalGradleFailure(e)
                    // Non-fatal failures are reported as a warning and the build continues.
                    recordWarn(
                        "Ellarix: could not configure the Xcode dSYM upload script (${e.message ?: e::class.simpleName}). " +
                            "iOS crash reports will not be automatically symbolicated until this is resolved — the build will continue. " +
                            "Fix the Xcode project and re-run ./gradlew setupEllarixXcode (use --info or ellarix { displayLogs = true } for details)."
                    )
                    // Record a skipped state so the setup runs again on the next build.
                    writeEmptyMarkerFile()
                }
            }
        }
    }

    /**
     * Every branch writes a marker. The four that leave a script in place write "configured",
     * while no-project and skipped write "skipped". When injection or replacement throws, no
     * marker is written here, and execute records "skipped" instead.
     */
    private fun processDetectionResult(result: XcodeDetectionResult) {
        when (result) {
            is XcodeDetectionResult.Success -> {
                injectScript(result)
                // This is the same module value that the other branches read from ellarixModule,
                // because every Success is built from ellarixModule.get().
                writeMarkerFile(result.xcodeProject, result.ellarixModule)
            }
            is XcodeDetectionResult.AlreadyInjected -> {
                logger.lifecycle("Ellarix: dSYM script already present in ${result.xcodeProject.name}")
                writeMarkerFile(result.xcodeProject, ellarixModule.get())
            }
            is XcodeDetectionResult.WrongModuleInExistingScript -> {
                fixWrongModuleScript(result)
                writeMarkerFile(result.xcodeProject, ellarixModule.get())
            }
            is XcodeDetectionResult.OutdatedScript -> {
                replaceOutdatedScript(result)
                writeMarkerFile(result.xcodeProject, ellarixModule.get())
            }
            is XcodeDetectionResult.NoXcodeProject -> {
                // Log at info level (not lifecycle) — this is expected for pure Android projects.
                // Developers who need the message can use --info to see it.
                logger.info(
                    "Ellarix: No Xcode project found. Skipping dSYM script setup.\n" +
                    "This is normal for Android-only projects or if iOS hasn't been configured yet."
                )
                writeEmptyMarkerFile()
            }
            is XcodeDetectionResult.Skipped -> {
                recordWarn("Ellarix: Skipping dSYM script injection - ${result.reason}")
                writeEmptyMarkerFile()
            }
        }
    }

    /**
     * Writes the UP-TO-DATE marker for a CONFIGURED state (found + injected,
     * already-injected, or script replaced/corrected). Records the
     * `.xcodeproj` path and module so [isMarkerUpToDate] can verify the
     * injection is still present on the next run.
     */
    private fun writeMarkerFile(xcodeProject: File, module: String) {
        // Normalising and using forward slashes keeps the marker text stable across platforms. For
        // example, C:\work\.\ios\App.xcodeproj is recorded as C:/work/ios/App.xcodeproj.
        val absolutePath = xcodeProject.toPath().toAbsolutePath().normalize().toString()
            .replace(File.separatorChar, '/')
        writeMarker("xcodeProject=$absolutePath\nmodule=$module\nstatus=configured\n")
    }

    /**
     * Writes the marker for a SKIPPED/NO-PROJECT/failed state (no
     * Xcode project found, or a recoverable failure). Distinct from
     * [writeMarkerFile] so [isMarkerUpToDate] can tell "configured" from
     * "not yet configured".
     */
    private fun writeEmptyMarkerFile() {
        // Without an xcodeProject line, and with a status other than "configured",
        // isMarkerUpToDate always returns false, so the setup runs again.
        writeMarker("status=skipped\n")
    }

    /**
     * Shared marker writer for [writeMarkerFile] / [writeEmptyMarkerFile].
     * Failures are non-fatal and only logged when debug logging is enabled.
     */
    private fun writeMarker(content: String) {
        try {
            val marker = markerFile.get().asFile
            marker.parentFile.mkdirs()
            marker.writeText(content)
        } catch (e: Throwable) {
            // A failure writing the marker must not fail the (real) injection
            // work — next run simply re-checks, same as first run.
            throwIfFatalGradleFailure(e)
            // The message is only shown with debug logging, so an unwritable marker is otherwise
            // silent.
            if (displayLogs.getOrElse(false)) {
                logger.lifecycle("[Ellarix]   (dSYM setup marker not written: ${e.message ?: e::class.simpleName})")
            }
        }
    }

    /**
     * Detects Xcode project using a multi-strategy detection chain.
     *
     * Detection strategies in order:
     * 1. Explicit configuration (xcodeProjectPath property)
     * 2. embedAndSign module matching
     * 3. FRAMEWORK_SEARCH_PATHS matching
     * 4. iOS targets presence heuristic
     *
     * @return XcodeDetectionResult with found project or reason for skipping
     */
    private fun detectXcodeProject(debugLogs: Boolean): XcodeDetectionResult {
        val module = ellarixModule.get()
        val rootDirectory = rootDir.get().asFile
        val skippedReasons = mutableListOf<String>()

        // Strategy 1: Explicit configuration (highest priority)
        xcodeProjectPath.orNull?.let { explicitPath ->
            if (debugLogs) {
                logger.lifecycle("[Ellarix]   Using explicit Xcode project path: $explicitPath")
            }
            val xcodeProject = rootDirectory.resolve(explicitPath)
            // An explicit path skips discovery, the Podfile check and all module matching. Only
            // the existing-script check still applies, and the confidence is fixed at 100.
            return validateXcodeProject(xcodeProject, module, 100, "explicit-config", debugLogs)
        }

        if (debugLogs) {
            logger.lifecycle("[Ellarix]   Searching for Xcode projects in: ${rootDirectory.absolutePath}")
        }

        // Find all Xcode projects under the root directory.
        val projectLayouts = XcodeProjectLocator.findProjectLayouts(rootDirectory)

        if (debugLogs) {
            if (projectLayouts.isEmpty()) {
                logger.lifecycle("[Ellarix]   ✗ No Xcode projects found")
            } else {
                logger.lifecycle("[Ellarix]   ✓ Found ${projectLayouts.size} Xcode project(s):")
                projectLayouts.forEach { layout ->
                    logger.lifecycle("[Ellarix]     - ${layout.xcodeProject.name} (${layout.xcodeProject.absolutePath})")
                }
            }
        }

        if (projectLayouts.isEmpty()) {
            return XcodeDetectionResult.NoXcodeProject
        }

        // Try each Xcode project with detection strategies
        for (layout in projectLayouts) {
            val xcodeProject = layout.xcodeProject

            if (debugLogs) logger.lifecycle("[Ellarix]   Examining: ${xcodeProject.name}")

            val pbxprojFile = layout.pbxprojFile
            // A missing pbxproj adds no skip reason. If every project lacks one, the result is
            // NoXcodeProject rather than Skipped.
            if (!pbxprojFile.exists()) {
                if (debugLogs) logger.lifecycle("[Ellarix]     ✗ Skipped: project.pbxproj not found")
                continue
            }

            // Kotlin's readText decodes as UTF-8 by default. The same content is shared by all
            // three parsers below.
            val pbxprojContent = pbxprojFile.readText()

            // Check if the script is already present in this project
            if (debugLogs) logger.lifecycle("[Ellarix]     Checking for existing dSYM scripts...")
            val existingScriptStatus = PbxprojStructuralParser.checkExistingScript(pbxprojContent, module)
            // Any status other than NotFound ends the whole search here: a correct, wrong-module,
            // outdated, disabled or ambiguous script in this project is acted on, and later
            // projects are never examined. This check also runs before the Podfile check, so a
            // CocoaPods project that already holds a script is still repaired or reported.
            existingScriptResult(existingScriptStatus, xcodeProject)?.let { return it }

            if (debugLogs) logger.lifecycle("[Ellarix]     ✓ No existing script found")

            // Skip Podfile-based projects (CocoaPods integration)
            if (debugLogs) logger.lifecycle("[Ellarix]     Checking Podfile integration...")
            if (isPodfileIntegration(xcodeProject, debugLogs)) {
                if (debugLogs) logger.lifecycle("[Ellarix]     ✗ Skipped: Podfile integration detected")
                skippedReasons.add("${xcodeProject.name}: Podfile integration detected")
                continue
            }
            if (debugLogs) logger.lifecycle("[Ellarix]     ✓ No Podfile integration")

            // Strategy 2: embedAndSign module matching (confidence: 95%)
            if (debugLogs) logger.lifecycle("[Ellarix]     Checking embedAndSign module...")
            val embedAndSignModule = PbxprojParser.parseEmbedAndSignModule(pbxprojContent)
            if (embedAndSignModule != null) {
                if (debugLogs) logger.lifecycle("[Ellarix]     Found embedAndSign module: $embedAndSignModule")

                // A found embedAndSign module is decisive either way. On a mismatch,
                // FRAMEWORK_SEARCH_PATHS and the iOS-targets heuristic are not tried for this
                // project.
                if (ModuleNormalizer.matches(embedAndSignModule, module)) {
                    if (debugLogs) logger.lifecycle("[Ellarix]     ✓ Module matches! (confidence: 95%)")
                    return XcodeDetectionResult.Success(
                        xcodeProject = xcodeProject,
                        ellarixModule = module,
                        confidence = 95,
                        method = "embedAndSign-match",
                    )
                } else {
                    if (debugLogs) logger.lifecycle("[Ellarix]     ✗ Skipped: Module mismatch ($embedAndSignModule != $module)")
                    skippedReasons.add("${xcodeProject.name}: embedAndSign references '$embedAndSignModule' instead of '$module'")
                    continue
                }
            }
            if (debugLogs) logger.lifecycle("[Ellarix]     No embedAndSign module found")

            // Strategy 3: FRAMEWORK_SEARCH_PATHS matching (confidence: 85%)
            if (debugLogs) logger.lifecycle("[Ellarix]     Checking FRAMEWORK_SEARCH_PATHS...")
            val frameworkModules = PbxprojParser.parseFrameworkSearchPaths(pbxprojContent)
            if (frameworkModules.isNotEmpty()) {
                if (debugLogs) logger.lifecycle("[Ellarix]     Found framework modules: $frameworkModules")

                // For example, ":shared:core" becomes "shared/core". An exact entry wins.
                // Otherwise, only when the list has exactly one entry, its last segment is
                // compared, so ["build/core"] matches because "core" equals "core". With two or
                // more entries there is no leaf fallback.
                val matchingFrameworkModule = matchingGradleModule(frameworkModules, module)

                if (matchingFrameworkModule != null) {
                    if (debugLogs) logger.lifecycle("[Ellarix]     ✓ Module matches! (confidence: 85%)")
                    return XcodeDetectionResult.Success(
                        xcodeProject = xcodeProject,
                        ellarixModule = module,
                        confidence = 85,
                        method = "framework-paths-match",
                    )
                }

                // A single non-matching framework module points at another module: skip this project.
                if (frameworkModules.size == 1) {
                    if (debugLogs) logger.lifecycle("[Ellarix]     ✗ Skipped: Single framework module mismatch (${frameworkModules[0]} != $module)")
                    skippedReasons.add("${xcodeProject.name}: FRAMEWORK_SEARCH_PATHS points to '${frameworkModules[0]}' instead of '$module'")
                    recordWarn("Ellarix: Found FRAMEWORK_SEARCH_PATHS with module '${frameworkModules[0]}', but Ellarix is in '$module'")
                    // Continue to next project (don't assume it's for Ellarix)
                    continue
                } else {
                    // Multiple modules without a match -> skip
                    if (debugLogs) logger.lifecycle("[Ellarix]     ✗ Skipped: Multiple framework modules, no match for $module")
                    skippedReasons.add("${xcodeProject.name}: FRAMEWORK_SEARCH_PATHS had no match for '$module'")
                    recordWarn(
                        "Ellarix: Multiple modules in FRAMEWORK_SEARCH_PATHS: $frameworkModules\n" +
                        "Ellarix module is '$module' - no match found"
                    )
                    continue
                }
            } else if (debugLogs) {
                logger.lifecycle("[Ellarix]     No FRAMEWORK_SEARCH_PATHS found")
            }

            // Strategy 4: iOS targets heuristic (confidence: 70%)
            if (debugLogs) logger.lifecycle("[Ellarix]     Checking iOS targets heuristic...")
            // This check reads only the Gradle iOS source sets and never looks at the project
            // itself. When any exist, the first project in locator order that passed the earlier
            // checks wins, so the order of projectLayouts decides the target.
            if (hasIosTargets(debugLogs)) {
                if (debugLogs) logger.lifecycle("[Ellarix]     ✓ iOS targets detected (confidence: 70%)")
                return XcodeDetectionResult.Success(
                    xcodeProject = xcodeProject,
                    ellarixModule = module,
                    confidence = 70,
                    method = "ios-targets-heuristic",
                )
            } else if (debugLogs) {
                logger.lifecycle("[Ellarix]     ✗ No iOS targets found")
            }

            // No strategy matched this project
            if (debugLogs) logger.lifecycle("[Ellarix]     ✗ Skipped: No matching detection criteria")
            skippedReasons.add("${xcodeProject.name}: no matching detection criteria")
        }

        // An empty reason list means no project got far enough to be judged, so this is treated
        // like having no project at all.
        return if (skippedReasons.isEmpty()) {
            XcodeDetectionResult.NoXcodeProject
        } else {
            // For example: "A.xcodeproj: Podfile integration detected; B.xcodeproj: no matching
            // detection criteria".
            XcodeDetectionResult.Skipped(skippedReasons.joinToString("; "))
        }
    }

    private fun existingScriptResult(
        status: ExistingScriptStatus,
        xcodeProject: File,
    ): XcodeDetectionResult? {
        val debugLogs = displayLogs.getOrElse(false)

        return when (status) {
            is ExistingScriptStatus.CorrectModule -> {
                // A forced update of a correct script is turned into OutdatedScript with version
                // 10 → 10, so it takes the same replaceExistingScript path as a real upgrade.
                if (forceUpdate.getOrElse(false)) {
                    if (debugLogs) logger.lifecycle("[Ellarix]     ⚠ Existing script present, --force given → replace")
                    XcodeDetectionResult.OutdatedScript(
                        xcodeProject = xcodeProject,
                        scriptUuid = status.uuid,
                        currentVersion = EllarixXcodeScriptContract.SCRIPT_VERSION,
                        latestVersion = EllarixXcodeScriptContract.SCRIPT_VERSION,
                    )
                } else {
                    if (debugLogs) logger.lifecycle("[Ellarix]     ✓ Existing script present with correct module")
                    XcodeDetectionResult.AlreadyInjected(xcodeProject)
                }
            }
            is ExistingScriptStatus.WrongModule -> {
                if (debugLogs) logger.lifecycle("[Ellarix]     ⚠ Existing script wrong module: ${status.found} (expected ${status.expected})")
                XcodeDetectionResult.WrongModuleInExistingScript(
                    xcodeProject = xcodeProject,
                    scriptUuid = status.uuid,
                    foundModule = status.found,
                    expectedModule = status.expected,
                )
            }
            is ExistingScriptStatus.Outdated -> {
                if (debugLogs) logger.lifecycle("[Ellarix]     ⚠ Existing script outdated: v${status.currentVersion} → v${status.latestVersion}")
                XcodeDetectionResult.OutdatedScript(
                    xcodeProject = xcodeProject,
                    scriptUuid = status.uuid,
                    currentVersion = status.currentVersion,
                    latestVersion = status.latestVersion,
                )
            }
            is ExistingScriptStatus.Disabled -> {
                recordWarn(
                    "Ellarix: Found disabled dSYM script in ${xcodeProject.name} (UUID: ${status.uuid}).\n" +
                    "Ellarix: Repairing disabled dSYM script automatically."
                )
                // A disabled script is always rewritten. Its current version falls back to 0 when
                // none can be read from it, and the target is 10.
                XcodeDetectionResult.OutdatedScript(
                    xcodeProject = xcodeProject,
                    scriptUuid = status.uuid,
                    currentVersion = status.script.extractScriptVersion() ?: 0,
                    latestVersion = EllarixXcodeScriptContract.SCRIPT_VERSION,
                )
            }
            is ExistingScriptStatus.Ambiguous -> {
                if (debugLogs) logger.lifecycle("[Ellarix]     ⚠ Multiple dSYM scripts found (${status.scripts.size})")
                // Several scripts in one project are never repaired automatically, because it is
                // unclear which one to keep. This result also stops the search across projects.
                XcodeDetectionResult.Skipped(
                    "Multiple dSYM scripts found in ${xcodeProject.name} (${status.scripts.size}). " +
                        "Remove the Ellarix dSYM build phases and re-run setupEllarixXcode to re-inject a single script."
                )
            }
            is ExistingScriptStatus.NotFound -> null
        }
    }

    private fun validateXcodeProject(
        xcodeProject: File,
        module: String,
        confidence: Int,
        method: String,
        debug: Boolean,
    ): XcodeDetectionResult {
        if (debug) logger.lifecycle("[Ellarix]   Validating Xcode project: ${xcodeProject.name}")
        // A .xcodeproj is a directory bundle, so a regular file at this path is rejected as well.
        if (!xcodeProject.exists() || !xcodeProject.isDirectory) {
            if (debug) logger.lifecycle("[Ellarix]     ✗ Path does not exist or is not a directory")
            return XcodeDetectionResult.Skipped("Xcode project path does not exist: ${xcodeProject.absolutePath}")
        }

        val layout = XcodeProjectLocator.layoutForProject(xcodeProject)
        if (layout == null || !layout.pbxprojFile.exists()) {
            if (debug) logger.lifecycle("[Ellarix]     ✗ project.pbxproj not found")
            return XcodeDetectionResult.Skipped("project.pbxproj not found in ${xcodeProject.name}")
        }

        if (debug) logger.lifecycle("[Ellarix]     ✓ project.pbxproj found at: ${layout.pbxprojFile.absolutePath}")

        val pbxprojContent = layout.pbxprojFile.readText()
        if (debug) logger.lifecycle("[Ellarix]     Checking for existing dSYM scripts...")
        val existingScriptStatus = PbxprojStructuralParser.checkExistingScript(pbxprojContent, module)
        // The NotFound message is logged only here. The other statuses log their own lines inside
        // existingScriptResult.
        if (debug && existingScriptStatus is ExistingScriptStatus.NotFound) {
            logger.lifecycle("[Ellarix]     ✓ No existing script — method: $method (confidence: $confidence%)")
        }
        return existingScriptResult(existingScriptStatus, xcodeProject)
            ?: XcodeDetectionResult.Success(xcodeProject, module, confidence, method)
    }

    private fun matchingGradleModule(modules: List<String>, module: String): String? {
        // Gradle paths use ':' while search paths use '/'. Dropping the leading ':' lets ":shared"
        // compare equal to "shared".
        val modulePath = module.removePrefix(":").replace(':', '/')
        return modules.firstOrNull { it == modulePath }
            ?: modules.singleOrNull()?.takeIf { leaf ->
                leafMatchesGradleModule(leaf, modulePath)
            }
    }

    private fun leafMatchesGradleModule(leaf: String, modulePath: String) =
        leaf.substringAfterLast('/') == modulePath.substringAfterLast('/')

    /**
     * Checks if the Xcode project uses CocoaPods (a Podfile next to the project).
     * Podfile-based projects are skipped.
     */
    private fun isPodfileIntegration(xcodeProject: File, debug: Boolean): Boolean {
        // parentFile is null for a bare relative name, and in that case the project is treated as
        // not using CocoaPods.
        val podfile = xcodeProject.parentFile?.resolve("Podfile")
        val exists = podfile?.exists() ?: false
        if (debug && podfile != null) {
            logger.lifecycle("[Ellarix]       Podfile path: ${podfile.absolutePath}")
            logger.lifecycle("[Ellarix]       Podfile exists: $exists")
        }
        return exists
    }


    private fun hasIosTargets(debug: Boolean): Boolean {
        val sourceSets = iosSourceSets.get()
        if (debug) {
            if (sourceSets.isEmpty()) {
                logger.lifecycle("[Ellarix]       iOS source sets: none found")
            } else {
                logger.lifecycle("[Ellarix]       iOS source sets: $sourceSets")
            }
        }
        return sourceSets.isNotEmpty()
    }

    /**
     * Injects the dSYM upload script into the Xcode project.
     *
     * @param result Success result containing project and module information
     */
    private fun injectScript(result: XcodeDetectionResult.Success) {
        val debugLogs = displayLogs.getOrElse(false)
        val layout = requireLayout(result.xcodeProject)

        if (debugLogs) {
            logger.lifecycle("[Ellarix]   Injecting dSYM script...")
            logger.lifecycle("[Ellarix]     Target: ${layout.pbxprojFile.absolutePath}")
            logger.lifecycle("[Ellarix]     Module: ${result.ellarixModule}")
            logger.lifecycle("[Ellarix]     Backup enabled: ${backupEnabled.get()}")
        }

        // A new modifier is created per call with the current backup setting. Whether a backup is
        // made is decided inside PbxprojModifier.
        val modifier = PbxprojModifier(logger, backupEnabled.get())
        val injectResult = modifier.injectDsymScript(
            layout.pbxprojFile,
            result.ellarixModule,
            rootDir.get().asFile,
        )

        injectResult.fold(
            onSuccess = {
                if (debugLogs) {
                    logger.lifecycle("[Ellarix]     ✓ Script injection successful")
                    logger.lifecycle("[Ellarix]     Detection method: ${result.method} (confidence: ${result.confidence}%)")
                }

                logger.lifecycle("Ellarix: dSYM script injected into ${result.xcodeProject.name}")
                logger.lifecycle("Detection method: ${result.method} (confidence: ${result.confidence}%)")
            },
            onFailure = { error ->
                if (debugLogs) {
                    logger.lifecycle("[Ellarix]     ✗ Script injection failed: $error")
                }
                throw error
            }
        )
    }

    /**
     * Replaces an outdated Ellarix dSYM script with the latest version.
     *
     * @param result OutdatedScript result containing current and latest versions
     */
    private fun replaceOutdatedScript(result: XcodeDetectionResult.OutdatedScript) {
        if (displayLogs.getOrElse(false)) {
            logger.lifecycle("[Ellarix]   Replacing outdated dSYM script...")
            logger.lifecycle("[Ellarix]     Current version: ${result.currentVersion}")
            logger.lifecycle("[Ellarix]     Latest version: ${result.latestVersion}")
            logger.lifecycle("[Ellarix]     Backup enabled: ${backupEnabled.get()}")
        }

        replaceScript(
            xcodeProject = result.xcodeProject,
            scriptUuid = result.scriptUuid,
            successMsg = "Ellarix: dSYM script updated in ${result.xcodeProject.name} " +
                "(v${result.currentVersion} → v${result.latestVersion})",
        )
    }

    /**
     * Corrects the module of an existing Ellarix dSYM script.
     *
     * @param result WrongModuleInExistingScript result containing found/expected modules
     */
    private fun fixWrongModuleScript(result: XcodeDetectionResult.WrongModuleInExistingScript) {
        if (displayLogs.getOrElse(false)) {
            logger.lifecycle("[Ellarix]   Correcting dSYM script module: ${result.foundModule} → ${result.expectedModule}")
            logger.lifecycle("[Ellarix]     Backup enabled: ${backupEnabled.get()}")
        }

        replaceScript(
            xcodeProject = result.xcodeProject,
            scriptUuid = result.scriptUuid,
            successMsg = "Ellarix: Updated dSYM script module in ${result.xcodeProject.name} " +
                "(${result.foundModule} → ${result.expectedModule})",
        )
    }

    /**
     * Shared replacement path for [replaceOutdatedScript] and [fixWrongModuleScript].
     *
     * @param xcodeProject Target Xcode project
     * @param scriptUuid UUID of the script build phase to replace
     * @param successMsg Log message printed on success
     */
    private fun replaceScript(
        xcodeProject: File,
        scriptUuid: String,
        successMsg: String,
    ) {
        val debugLogs = displayLogs.getOrElse(false)
        val layout = requireLayout(xcodeProject)

        if (debugLogs) {
            logger.lifecycle("[Ellarix]     Target: ${layout.pbxprojFile.absolutePath}")
        }

        val modifier = PbxprojModifier(logger, backupEnabled.get())
        val replaceResult = modifier.replaceExistingScript(
            layout.pbxprojFile,
            scriptUuid,
            ellarixModule.get(),
            rootDir.get().asFile,
        )

        replaceResult.fold(
            onSuccess = {
                if (debugLogs) {
                    logger.lifecycle("[Ellarix]     ✓ Replacement successful")
                }

                logger.lifecycle(successMsg)
            },
            onFailure = { error ->
                if (debugLogs) {
                    logger.lifecycle("[Ellarix]     ✗ Replacement failed: $error")
                }
                throw error
            }
        )
    }

    /**
     * Logs a warning and records it in the build report, when one is available.
     */
    private fun recordWarn(message: String) {
        logger.warn(message)

        // When no build report service is set, the warning is only logged.
        buildReport.orNull?.recordWarning(message)
    }

    /**
     * Up-to-date check: the [markerFile] must record a configured project whose
     * project.pbxproj still exists and still contains the injected script.
     */
    @Suppress("ReturnCount")
    private fun isMarkerUpToDate(): Boolean {
        val marker = markerFile.get().asFile
        if (!marker.exists()) return false
        val content = marker.readText()
        // Only the first line carrying each key is used. A marker without a status line, or
        // without the project path, counts as out of date.
        val projectPath = content.lines()
            .firstOrNull { it.startsWith("xcodeProject=") }?.removePrefix("xcodeProject=")
        val status = content.lines()
            .firstOrNull { it.startsWith("status=") }?.removePrefix("status=")
            ?: return false

        if (status != "configured") return false
        if (projectPath == null) return false

        val pbxproj = XcodeProjectLocator.layoutForProject(File(projectPath))?.pbxprojFile
            ?: return false
        if (!pbxproj.exists()) return false
        // This reads the current file contents, so edits made in Xcode after the last run are
        // taken into account.
        return PbxprojParser.isAlreadyInjected(pbxproj.readText())
    }

    /**
     * requireNotNull throws IllegalArgumentException, which execute catches and reports as a
     * non-fatal warning.
     */
    private fun requireLayout(xcodeProject: File): XcodeProjectLayout =
        requireNotNull(XcodeProjectLocator.layoutForProject(xcodeProject)) {
            "Invalid Xcode project layout: ${xcodeProject.path}"
        }

    companion object {
        /** Name of this task. */
        const val TASK_NAME = "setupEllarixXcode"
    }
}
