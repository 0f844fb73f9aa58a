/*
 * Uploads an R8/ProGuard mapping file. The task checks the API key and version name, validates the
 * mapping file, then reads and format-checks the build ID from its own file. It hashes the
 * uncompressed mapping with SHA-1, gzips it into the task's temporary directory and sends the gzip
 * with the build ID and hash through EllarixHttpClient. Any exception during compression or
 * sending is recorded in the optional build report service and rethrown, so the build still fails.
 * displayLogs only adds lifecycle diagnostics, and the one unconditional log line reports a
 * successful upload.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.http.EllarixHttpClient
import io.ellarix.gradle.internal.EllarixSite
import io.ellarix.gradle.internal.apiKeyPreview
import io.ellarix.gradle.internal.requireBuildIdFormat
import io.ellarix.gradle.internal.sha1HexOf
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.sdk.Compression
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Console
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import java.io.File

@UntrackedTask(because = "Uploads mapping file to remote server; must always run to ensure file is uploaded")
@EllarixInternalApi
abstract class MappingFileUploadTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "uploadMappingFile"
        /**
         * Divisor for the KB figures in debug logs; integer division truncates, so a 1500-byte
         * file shows as 1 KB.
         */
        private const val BYTES_PER_KB = 1024
        /**
         * Suffix for the compressed copy, also checked so a mapping that already ends in it is
         * rejected.
         */
        const val GZ_EXT = "gz"
    }

    init {
        group = "Ellarix Platform"
        description = "Upload Proguard/R8 mapping file to Ellarix Platform"
    }

    // Configuration inputs
    @get:Internal abstract val apiKey: Property<String>
    /**
     * Optional as an input, but uploadMapping throws when it is absent, so a missing version fails
     * only at execution time.
     */
    @get:Input @get:Optional abstract val versionName: Property<String>
    /**
     * An empty string is accepted here and replaced by the default gateway domain when the task
     * runs.
     */
    @get:Input abstract val site: Property<String>

    // File inputs
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val mappingFile: RegularFileProperty

    /**
     * File containing the build ID sent along with the mapping upload.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val buildIdFile: RegularFileProperty

    // Debug mode
    @get:Console abstract val displayLogs: Property<Boolean>

    /** Build report service — records upload failures. */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    @TaskAction
    fun uploadMapping() {
        val debug = displayLogs.getOrElse(false)

        // Validate configuration
        val key = apiKey.getOrNull() ?: error(
            "[Ellarix] API key not found for mapping upload. " +
            "Configure ellarix.json or set ELLARIX_API_KEY environment variable."
        )
        // Like the key check above, error() throws IllegalStateException outside the try block, so
        // this failure is not recorded in the build report.
        val version = versionName.getOrNull() ?: error(
            "[Ellarix] Version name not found for mapping upload. " +
            "Set ellarix { versionName = \"...\" } or configure versionName in your Android variant."
        )

        if (debug) {
            logger.lifecycle("[Ellarix] ========== DEBUG: MAPPING FILE UPLOAD ==========")
            logger.lifecycle("[Ellarix] Configuration:")
            // The key goes through apiKeyPreview rather than being logged as is.
            logger.lifecycle("[Ellarix]   - apiKey='${apiKeyPreview(key)}'")
            logger.lifecycle("[Ellarix]   - Version: $version")
            logger.lifecycle("[Ellarix]   - Site: ${site.getOrNull() ?: "(not set)"}")
        }

        // Resolve gateway URL, falling back to the default gateway when the site is empty
        val siteStr = site.get().ifEmpty { EllarixSite.GATEWAY.domain }

        if (debug) logger.lifecycle("[Ellarix]   Resolved gateway: $siteStr")

        // Compress mapping file as .gz for upload
        val mapping = mappingFile.get().asFile
        // The gzip copy keeps the mapping's name plus .gz, for example mapping.txt becomes
        // mapping.txt.gz inside the temporary directory Gradle gives this task.
        val gzFile = File(temporaryDir, "${mapping.name}.$GZ_EXT")

        if (debug) {
            logger.lifecycle("[Ellarix]   Mapping file validation...")
            logger.lifecycle("[Ellarix]     Path: ${mapping.absolutePath}")
            logger.lifecycle("[Ellarix]     Exists: ${mapping.exists()}")
            if (mapping.exists()) {
                logger.lifecycle("[Ellarix]     Is file: ${mapping.isFile}")
                logger.lifecycle("[Ellarix]     Can read: ${mapping.canRead()}")
                logger.lifecycle("[Ellarix]     Size: ${mapping.length() / BYTES_PER_KB} KB")
                logger.lifecycle("[Ellarix]     Extension: ${mapping.extension}")
            }
        }

        // Validate mapping file before upload
        validateMappingFileOrThrow(mapping)

        if (debug) logger.lifecycle("[Ellarix]   ✓ Mapping file validation passed")

        // Read the build ID to send with the mapping.
        val buildIdPath = buildIdFile.get().asFile
        // The file must exist; surrounding whitespace such as a trailing newline is trimmed before
        // the format check.
        require(buildIdPath.exists()) { "[Ellarix] Build ID file not found: ${buildIdPath.path}" }
        val buildId = buildIdPath.readText().trim()
        requireBuildIdFormat(buildId, buildIdPath.path)
        // The hash is taken from the uncompressed mapping before gzip, so it identifies the
        // mapping content rather than the compressed bytes.
        val sha1 = sha1HexOf(mapping)

        val client = EllarixHttpClient(siteStr, key, version, logger, debug)

        if (debug) {
            logger.lifecycle("[Ellarix]   Compressing mapping file...")
            logger.lifecycle("[Ellarix]     Output: ${gzFile.absolutePath}")
        }

        try {
            // Compress mapping file to .gz
            val sizeBefore = mapping.length()
            Compression.gzip(mapping.absolutePath, gzFile.absolutePath)

            if (debug) {
                val sizeAfter = gzFile.length()
                // Percentage saved: for 1000 KB shrinking to 150 KB, 1 - 0.15 = 0.85, which gives
                // 85 after truncation to Int.
                val compressionRatio = ((1 - sizeAfter.toDouble() / sizeBefore) * 100).toInt()
                logger.lifecycle("[Ellarix]     ✓ Compression complete")
                logger.lifecycle("[Ellarix]       Before: ${sizeBefore / BYTES_PER_KB} KB")
                logger.lifecycle("[Ellarix]       After: ${sizeAfter / BYTES_PER_KB} KB")
                logger.lifecycle("[Ellarix]       Compression ratio: ${compressionRatio}%")
                logger.lifecycle("[Ellarix]   Uploading to Ellarix...")
                logger.lifecycle("[Ellarix]     Endpoint: $siteStr")
            }

            // Send mapping to Ellarix gateway
            client.sendMapping(gzFile, buildId, sha1)

            logger.lifecycle("[Ellarix] Mapping uploaded — version=$version, buildId=$buildId, sha1=$sha1")

            if (debug) logger.lifecycle("[Ellarix]     ✓ Upload successful")

        } catch (e: Exception) {
            if (debug) logger.lifecycle("[Ellarix]     ✗ Upload failed: $e")
            // The report service is optional; when it is absent the failure is only rethrown.
            buildReport.getOrNull()?.recordError("Upload failed: $e")
            throw e
        }
    }

    /**
     * Validates that the mapping file exists, is a readable file, and has no .gz extension.
     * Throws an exception if validation fails.
     */
    private fun validateMappingFileOrThrow(mappingFile: File) {
        val debug = displayLogs.getOrElse(false)

        // Existence is checked outside the try, so a missing file is not logged by the debug
        // handler below.
        require(mappingFile.exists()) { "[Ellarix] Mapping file not found: $mappingFile" }

        try {
            require(mappingFile.isFile) { "Expected $mappingFile to be a file" }
            require(mappingFile.canRead()) { "Cannot read file $mappingFile" }
            // The comparison ignores case, so mapping.GZ is rejected too.
            require(!mappingFile.extension.equals(GZ_EXT, true)) { "Mapping file $mappingFile already has .$GZ_EXT extension" }
        } catch (e: IllegalArgumentException) {
            // Only the three checks in the try are logged here in debug mode before being
            // rethrown.
            if (debug) logger.lifecycle("[Ellarix]     ✗ Validation error: $e")
            throw e
        }
    }

}
