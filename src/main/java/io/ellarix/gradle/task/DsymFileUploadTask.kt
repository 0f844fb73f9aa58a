/*
 * Uploads iOS dSYM bundles found under the `--dsymPath` directory to the Ellarix iOS gateway,
 * skipping bundles whose UUIDs an earlier successful run has already recorded in a local cache.
 * `uploadDsyms` first checks the API key, version and path. `findDsymFiles` then walks the tree,
 * sorts bundles by suffix and drops test bundles. `filterAlreadyUploadedDsyms` runs `dwarfdump` on
 * each bundle and checks every UUID against the cache. The remaining bundles are packed into one
 * temporary `tar.gz` and sent. After a successful send, `markAllUuidsAsUploaded` writes one cache
 * file per UUID. Warnings and errors go to the Gradle logger and also to the optional build report
 * service.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.http.EllarixHttpClient
import io.ellarix.gradle.internal.EllarixSite
import io.ellarix.gradle.internal.SiteDerivation
import io.ellarix.gradle.internal.apiKeyPreview
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.sdk.Compression

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Console
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.api.tasks.options.Option

/**
 * Gradle never treats this task as up to date, so each invocation runs the action. Repeat uploads
 * are avoided only by the UUID cache under `cacheBaseDir`.
 */
@UntrackedTask(because = "Uploads dSYM file to remote server; must always run to ensure upload completes")
@EllarixInternalApi
abstract class DsymFileUploadTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "uploadDsymFile"
        private const val DWARFDUMP_TIMEOUT_SECONDS = 30L
        /**
         * A UUID is 128 bits, which is 32 hex characters once the dashes are removed. Parsed
         * values of any other length are dropped.
         */
        private const val UUID_HEX_LENGTH = 32
        /**
         * Only this many leading characters of each UUID are printed in the per-architecture log
         * lines.
         */
        private const val UUID_LOG_PREFIX_LENGTH = 8
        private const val BYTES_PER_KB = 1024
    }

    init {
        group = "Ellarix Platform"
        description = "Upload iOS DSYM file to Ellarix Platform"
    }

    /**
     * The key is `Internal`, so it is not a task input. Debug output prints only `apiKeyPreview`
     * of it.
     */
    @get:Internal
    abstract val apiKey: Property<String>

    @get:Input
    @get:Optional
    abstract val versionName: Property<String>

    /**
     * The site is required: `site.get()` fails when it is unset. An empty string falls back to the
     * default gateway domain.
     */
    @get:Input
    abstract val site: Property<String>

    @get:Internal
    abstract val assetsDir: DirectoryProperty

    @get:Console
    abstract val displayLogs: Property<Boolean>

    /**
     * Every report call goes through `orNull`, so when no service is wired in, messages are only
     * logged.
     */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    /**
     * This is the root of the persistent UUID cache, which lives in `.ellarix/uploaded-dsyms`
     * beneath it.
     */
    @get:Internal
    abstract val cacheBaseDir: DirectoryProperty

    /**
     * The value is set from the command line; a blank value is treated as absent.
     */
    @get:Input
    @get:Optional
    @get:Option(option = "dsymPath", description = "Dsym file path")
    abstract val argumentDsymFilePath: Property<String>

    @get:Input
    @get:Optional
    @get:Option(
        option = "versionName",
        description = "Application version fallback when Gradle cannot resolve one"
    )
    /**
     * This is consulted only when `versionName` has no value.
     */
    abstract val argumentVersionName: Property<String>

    @TaskAction
    fun uploadDsyms() {
        val debug = displayLogs.getOrElse(false)

        val dsymPath = argumentDsymFilePath.orNull?.takeIf { it.isNotBlank() }
        // The configured `versionName` wins over the `--versionName` option.
        val version = versionName.orNull ?: argumentVersionName.orNull

        if (debug) {
            logger.lifecycle("[Ellarix] ========== DEBUG: DSYM FILE UPLOAD ==========")
            logger.lifecycle("[Ellarix] Configuration:")
            logger.lifecycle("[Ellarix]   - apiKey='${apiKey.orNull?.let { apiKeyPreview(it) } ?: "(not set)"}'")
            logger.lifecycle("[Ellarix]   - Version: ${version ?: "(not set)"}")
            logger.lifecycle("[Ellarix]   - Site: ${site.orNull ?: "(not set)"}")
            logger.lifecycle("[Ellarix]   - dSYM Path Argument: ${dsymPath ?: "(not provided)"}")
        }

        val key = apiKey.orNull
        // A missing key is only a warning, and the task returns normally without failing the
        // build.
        if (key == null) {
            recordWarn("[Ellarix] API key not found for dSYM upload. Configure ellarix.json or set ELLARIX_API_KEY. Skipping.")
            return
        }

        if (version == null) {
            recordWarn("[Ellarix] No version name available for dSYM upload. Set ellarix { versionName = \"...\" } or pass --versionName. Skipping.")
            return
        }

        // Because blank values were already turned into null above, this is in effect a null
        // check. It is recorded as an error, yet the task still returns without throwing.
        if (dsymPath.isNullOrBlank()) {
            if (debug) {
                logger.lifecycle("[Ellarix]   ✗ No dSYM path specified - cannot upload")
                logger.lifecycle("[Ellarix]     Usage: ./gradlew uploadDsymFile --dsymPath=\"./path/to/dSYM\"")
            }
            recordError("No dSYM path specified. Use --dsymPath to provide the path.")
            return
        }

        logger.info("Uploading dSYM files from '$dsymPath' ...")
        // A relative path resolves against the process working directory.
        val dsymDir = File(dsymPath)

        if (debug) {
            logger.lifecycle("[Ellarix]   Checking dSYM directory...")
            logger.lifecycle("[Ellarix]     Path: ${dsymDir.absolutePath}")
            logger.lifecycle("[Ellarix]     Exists: ${dsymDir.exists()}")
            logger.lifecycle("[Ellarix]     Is Directory: ${dsymDir.isDirectory}")
        }

        // Only existence is checked here. If the path points at a plain file, the search finds
        // nothing and the empty-result warning below applies.
        if (!dsymDir.exists()) {
            if (debug) {
                logger.lifecycle("[Ellarix]   ✗ dSYM directory does not exist")
            }
            recordWarn("dSYM directory does not exist: $dsymPath")
            return
        }

        if (debug) {
            logger.lifecycle("[Ellarix]   Searching for dSYM files...")
        }

        // The result is sorted by name, excludes `.xctest.dSYM` bundles, and may include `dsymDir`
        // itself when its name ends in `.dSYM`.
        val allFiles = findDsymFiles(dsymDir)

        if (debug) {
            logger.lifecycle("[Ellarix]   Found ${allFiles.size} dSYM file(s):")
            if (allFiles.isEmpty()) {
                logger.lifecycle("[Ellarix]     (none)")
            } else {
                allFiles.forEach { file ->
                    val sizeKb = file.length() / BYTES_PER_KB
                    logger.lifecycle("[Ellarix]     - ${file.name} (${sizeKb} KB)")
                }
            }
        }

        if (allFiles.isEmpty()) {
            if (debug) {
                logger.lifecycle("[Ellarix]   ✗ No dSYM files found - nothing to upload")
            }
            recordWarn("No dSYM files found in: $dsymPath")
            return
        }

        if (debug) {
            logger.lifecycle("[Ellarix]   Checking UUID cache for already uploaded dSYMs...")
        }

        // `allUuids` holds the UUIDs of every bundle that was examined, skipped ones included.
        // Only entries for bundles in `files` are read later.
        val (files, allUuids) = filterAlreadyUploadedDsyms(allFiles, debug)

        // When every bundle is cached, no archive is made and nothing is sent.
        if (files.isEmpty()) {
            logger.lifecycle("[Ellarix] All dSYMs already uploaded (UUIDs match cache), nothing to do")
            return
        }

        if (debug && files.size < allFiles.size) {
            logger.lifecycle("[Ellarix]   Uploading ${files.size} of ${allFiles.size} dSYM(s) (${allFiles.size - files.size} already cached)")
        }

        val configuredSite = site.get().ifEmpty { EllarixSite.GATEWAY.domain }
        // A `Resolved` result supplies the upload URL. A `Malformed` one fails the build, unlike
        // the earlier checks, which only skip.
        val siteStr = when (val derivation = EllarixSite.deriveServiceHost(EllarixSite.IOS_GATEWAY, configuredSite)) {
            is SiteDerivation.Resolved -> {
                derivation.nonConventionHost?.let { host ->
                    // Warned regardless of debug: the configured host does not follow the naming convention.
                    logger.warn(
                        "[Ellarix] Could not derive iOS gateway host from ellarix { site } = \"$configuredSite\" " +
                            "(host '$host' does not follow the gateway[-env].ellarix.io convention). " +
                            "Using the same origin as the configured gateway for dSYM upload."
                    )
                }
                derivation.url
            }
            is SiteDerivation.Malformed -> throw GradleException(
                "[Ellarix] dSYM upload site is invalid: ${derivation.reason} " +
                    "Configure ellarix { site = \"https://gateway[-env].ellarix.io\" } with a parseable URL."
            )
        }
        if (debug) {
            logger.lifecycle("[Ellarix]   Deriving iOS gateway URL...")
            logger.lifecycle("[Ellarix]     Configured site: $configuredSite")
            logger.lifecycle("[Ellarix]     iOS gateway: $siteStr")
        }
        // The client is built before the archive exists. It receives the resolved gateway URL, key
        // and version.
        val uploader = EllarixHttpClient(siteStr, key, version, logger, debug)

        val timestamp = java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        // The archive is created inside the dSYM directory after the search has run, so it is not
        // picked up as input; a single .dSYM bundle gets it beside the bundle, not inside what is
        // archived. The finally block deletes it on success and on failure.
        val outputFile = File(if (dsymDir in files) dsymDir.absoluteFile.parentFile else dsymDir, "dsyms_$timestamp.tar.gz")

        if (debug) {
            logger.lifecycle("[Ellarix]   Compressing dSYM files...")
            logger.lifecycle("[Ellarix]     Output archive: ${outputFile.name}")
        }

        try {
            // This sums the bytes of regular files inside the bundles. It is used only for the
            // debug compression figures.
            val totalSizeBefore = files.sumOf { dsymFile ->
                dsymFile.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            }

            Compression.gzipAllFiles(files, outputFile)

            // Make sure an archive was actually produced before uploading it.
            check(outputFile.exists() && outputFile.length() > 0) {
                "Compression failed: output file ${outputFile.name} is missing or empty. " +
                    "Check that 'tar' command is available and dSYM files are accessible."
            }

            val sizeAfter = outputFile.length()

            if (debug) {
                // Example: 10000 bytes before and 2500 after gives `(1 - 0.25) * 100 = 75`, logged
                // as 75%.
                val compressionRatio = ((1 - (sizeAfter.toDouble() / totalSizeBefore)) * 100).toInt()
                logger.lifecycle("[Ellarix]     ✓ Compression complete")
                logger.lifecycle("[Ellarix]       Before: ${totalSizeBefore / BYTES_PER_KB} KB")
                logger.lifecycle("[Ellarix]       After: ${sizeAfter / BYTES_PER_KB} KB")
                logger.lifecycle("[Ellarix]       Compression ratio: $compressionRatio%")
                logger.lifecycle("[Ellarix]   Uploading to Ellarix...")
                logger.lifecycle("[Ellarix]     Endpoint: $siteStr")
            }

            // Caching happens only after this call returns. If compression or the send throws, the
            // cache is untouched and the same bundles are tried again next run.
            uploader.sendDsyms(outputFile)

            // Bundles whose UUIDs could not be read are never cached, so they are uploaded again
            // on every run.
            files.forEach { dsymFile ->
                val uuids = allUuids[dsymFile] ?: emptyList()
                if (uuids.isNotEmpty()) {
                    markAllUuidsAsUploaded(uuids, version)
                    if (debug) {
                        logger.lifecycle("[Ellarix]     Cached ${uuids.size} UUID(s) for ${dsymFile.name}")
                    }
                }
            }

            if (debug) {
                logger.lifecycle("[Ellarix]     ✓ Upload successful")
            }
        } catch (e: Exception) {
            if (debug) {
                logger.lifecycle("[Ellarix]     ✗ Upload failed: $e")
            }
            buildReport.orNull?.recordError("dSYM upload failed: $e")
            throw e
        } finally {
            // This runs on success, on a compression failure and on an upload failure alike.
            if (outputFile.exists()) {
                if (debug) {
                    logger.lifecycle("[Ellarix]   Cleaning up temporary archive...")
                }
                outputFile.delete()
                if (debug) {
                    logger.lifecycle("[Ellarix]     ✓ Temporary archive deleted")
                }
            }
        }
    }

    /**
     * Used for conditions that skip work or are only informative. It logs at warn level and adds a
     * report warning.
     */
    private fun recordWarn(message: String) {
        logger.warn(message)
        buildReport.orNull?.recordWarning(message)
    }

    /**
     * Logs at error level and adds a report error, but does not throw. The caller decides whether
     * to stop.
     */
    private fun recordError(message: String) {
        logger.error(message)
        buildReport.orNull?.recordError(message)
    }

    internal enum class DsymType {
        APPLICATION,
        FRAMEWORK,
        EXTENSION,
        TEST_BUNDLE,
        UNKNOWN
    }

    /**
     * The category is chosen by name suffix alone. Example: `Core.framework.dSYM` maps to
     * `FRAMEWORK`, while a bare `Core.dSYM` maps to `UNKNOWN`.
     */
    internal fun categorizeDsym(dsymFile: File): DsymType {
        val name = dsymFile.name
        return when {
            name.endsWith(".app.dSYM") -> DsymType.APPLICATION
            name.endsWith(".framework.dSYM") -> DsymType.FRAMEWORK
            name.endsWith(".appex.dSYM") -> DsymType.EXTENSION
            name.endsWith(".xctest.dSYM") -> DsymType.TEST_BUNDLE
            else -> DsymType.UNKNOWN
        }
    }

    /**
     * `walkTopDown` includes the start directory and also descends into bundles, so nested `.dSYM`
     * directories are found too. Only directories whose names end in `.dSYM` count.
     */
    internal fun findDsymFiles(directory: File): List<File> {
        val allDsymFiles = directory.walkTopDown()
            .filter { it.isDirectory && it.name.endsWith(".dSYM") }
            .toList()

        if (allDsymFiles.isEmpty()) return emptyList()

        val categorized = allDsymFiles.groupBy { categorizeDsym(it) }

        val appCount = categorized[DsymType.APPLICATION]?.size ?: 0
        val frameworkCount = categorized[DsymType.FRAMEWORK]?.size ?: 0
        val extensionCount = categorized[DsymType.EXTENSION]?.size ?: 0
        val testCount = categorized[DsymType.TEST_BUNDLE]?.size ?: 0
        val unknownCount = categorized[DsymType.UNKNOWN]?.size ?: 0
        // Test bundles are left out of this count. Example: 1 app, 2 frameworks and 1 test bundle
        // log "Found 4 dSYM(s): 1 app, 2 framework, 1 test bundle(s) excluded".
        val uploadCount = appCount + frameworkCount + extensionCount + unknownCount

        val parts = mutableListOf<String>()
        if (appCount > 0) parts.add("$appCount app")
        if (frameworkCount > 0) parts.add("$frameworkCount framework")
        if (extensionCount > 0) parts.add("$extensionCount extension")
        if (unknownCount > 0) parts.add("$unknownCount unknown")
        val summary = parts.joinToString(", ")

        if (testCount > 0) {
            logger.lifecycle("[Ellarix] Found ${allDsymFiles.size} dSYM(s): $summary, $testCount test bundle(s) excluded")
        } else if (summary.isNotEmpty()) {
            logger.lifecycle("[Ellarix] Found ${allDsymFiles.size} dSYM(s): $summary")
        }

        if (appCount == 0 && uploadCount > 0) {
            recordWarn(
                "[Ellarix] ⚠️  No application dSYM (.app.dSYM) found\n" +
                    "[Ellarix]     This is normal for library projects, but check if this is an app project"
            )
        }

        // Returning empty makes the caller warn that no dSYM files were found and stop.
        if (uploadCount == 0 && testCount > 0) {
            recordWarn(
                "[Ellarix] ⚠️  All $testCount dSYM(s) are test bundles - nothing to upload\n" +
                    "[Ellarix]     Test bundle dSYMs (.xctest.dSYM) are excluded as they don't cause production crashes"
            )
            return emptyList()
        }

        if (testCount > 0) {
            categorized[DsymType.TEST_BUNDLE]?.forEach {
                logger.lifecycle("[Ellarix]   Excluded: ${it.name} (test bundle)")
            }
        }

        // Unknown suffixes are still uploaded, with one warning per bundle.
        if (unknownCount > 0) {
            categorized[DsymType.UNKNOWN]?.forEach {
                recordWarn("[Ellarix]   Unknown pattern: ${it.name} (will upload anyway)")
            }
        }

        val filesToUpload = mutableListOf<File>()
        categorized[DsymType.APPLICATION]?.let { filesToUpload.addAll(it) }
        categorized[DsymType.FRAMEWORK]?.let { filesToUpload.addAll(it) }
        categorized[DsymType.EXTENSION]?.let { filesToUpload.addAll(it) }
        categorized[DsymType.UNKNOWN]?.let { filesToUpload.addAll(it) }

        // The final name sort replaces the category order in which the list was built.
        return filesToUpload.sortedBy { it.name }
    }

    private data class DsymUuid(val uuid: String, val architecture: String)

    /**
     * Only the first entry that `listFiles` returns from `Contents/Resources/DWARF` is inspected.
     * A missing directory or an empty one yields no UUIDs.
     */
    private fun extractAllUuids(dsymFile: File): List<DsymUuid> {
        val dwarf = File(dsymFile, "Contents/Resources/DWARF")
        val binary = dwarf.listFiles()?.firstOrNull() ?: return emptyList()

        return try {
            // This needs `dwarfdump` on the PATH. If it is absent, `start` throws, the catch below
            // returns an empty list, and the bundle is then uploaded without caching.
            val process = ProcessBuilder("dwarfdump", "--uuid", binary.absolutePath)
                .redirectErrorStream(true)
                .start()

            // Stderr is merged into stdout, so this single read drains both streams.
            val output = process.inputStream.bufferedReader().readText()
            val isCompleted = process.waitFor(DWARFDUMP_TIMEOUT_SECONDS, TimeUnit.SECONDS)

            // The process is killed on timeout.
            if (!isCompleted) {
                process.destroyForcibly()
                recordWarn("[Ellarix] dwarfdump timed out after $DWARFDUMP_TIMEOUT_SECONDS seconds for ${dsymFile.name}")
                return emptyList()
            }

            val exitCode = process.exitValue()
            if (exitCode != 0) {
                recordWarn("[Ellarix] dwarfdump failed with exit code $exitCode")
                return emptyList()
            }

            // Example: `UUID: AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE (arm64) /x/App` becomes
            // `aaaaaaaabbbbccccddddeeeeeeeeeeee` with architecture `arm64`.
            output.lines()
                .filter { it.contains("UUID:") }
                .mapNotNull { line ->
                    val uuid = line.substringAfter("UUID: ").substringBefore(" ").replace("-", "").lowercase()
                    val arch = line.substringAfter("(").substringBefore(")").trim()
                    // Lines without a 32-character UUID or without a parenthesised architecture
                    // are dropped.
                    if (uuid.length == UUID_HEX_LENGTH && arch.isNotEmpty()) DsymUuid(uuid, arch) else null
                }
        } catch (e: Exception) {
            recordWarn("[Ellarix] Could not extract UUIDs: $e")
            emptyList()
        }
    }

    /**
     * The path is recomputed on every access. `cacheBaseDir` must be set, or `get()` throws.
     */
    private val uploadedUuidsCacheDir: File
        get() = File(cacheBaseDir.asFile.get(), ".ellarix/uploaded-dsyms")

    /**
     * One cached UUID is enough to skip the whole bundle, even if its other architectures are new.
     * Lookup ignores the version, and any error counts as not uploaded.
     */
    private fun isAnyUuidUploaded(uuids: List<DsymUuid>): Boolean {
        return try {
            val cacheDir = uploadedUuidsCacheDir
            if (!cacheDir.exists()) return false
            return uuids.any { uuid -> File(cacheDir, uuid.uuid).exists() }
        } catch (e: Exception) {
            logger.debug("[Ellarix] Could not check UUID cache: $e")
            false
        }
    }

    /**
     * Each UUID gets a file named after it, holding architecture, version and epoch milliseconds
     * on three lines. An existing file is overwritten.
     */
    private fun markAllUuidsAsUploaded(uuids: List<DsymUuid>, version: String) {
        try {
            val cacheDir = uploadedUuidsCacheDir
            if (!cacheDir.exists()) {
                // If the directory cannot be created, nothing is cached and the upload itself
                // still counts as successful.
                val success = cacheDir.mkdirs()
                if (!success) {
                    recordWarn("[Ellarix] Could not create cache directory: ${cacheDir.absolutePath}")
                    return
                }
            }
            uuids.forEach { uuid ->
                val cacheFile = File(cacheDir, uuid.uuid)
                val content = "${uuid.architecture}\n$version\n${System.currentTimeMillis()}"
                cacheFile.writeText(content)
            }
        } catch (e: Exception) {
            recordWarn("[Ellarix] Could not update UUID cache: $e")
        }
    }

    private fun filterAlreadyUploadedDsyms(
        files: List<File>,
        debug: Boolean
    ): Pair<List<File>, Map<File, List<DsymUuid>>> {
        val allUuids = mutableMapOf<File, List<DsymUuid>>()
        // `dwarfdump` runs once per bundle, in list order. Its result is stored before the
        // keep-or-skip decision so the caller can cache after upload.
        val filesToUpload = files.filter { dsymFile ->
            val uuids = extractAllUuids(dsymFile)
            allUuids[dsymFile] = uuids

            // Unreadable UUIDs cannot be matched against the cache, so the bundle is kept rather
            // than risk never uploading it.
            if (uuids.isEmpty()) {
                recordWarn("[Ellarix] Could not extract UUIDs from ${dsymFile.name}, will upload anyway")
                true
            } else {
                logger.lifecycle("[Ellarix] Found dSYM: ${dsymFile.name}")
                uuids.forEach { uuid ->
                    logger.lifecycle("[Ellarix]   ${uuid.architecture}: ${uuid.uuid.take(UUID_LOG_PREFIX_LENGTH)}...")
                }

                if (isAnyUuidUploaded(uuids)) {
                    logger.lifecycle("[Ellarix] ✓ Already uploaded (at least one UUID matches cache)")
                    false
                } else {
                    if (debug) {
                        logger.lifecycle("[Ellarix] Will upload (new UUIDs)")
                    }
                    true
                }
            }
        }
        return Pair(filesToUpload, allUuids)
    }
}
