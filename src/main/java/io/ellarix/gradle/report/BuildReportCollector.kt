/*
 * Counts build warnings and errors, both in total and per distinct message text, and renders them
 * as a boxed banner, a compact summary or a full plain-text report. Callers record messages
 * through the record methods first, then ask for output. The banner and compact summary return
 * null when nothing was recorded, but the full report is always produced. The banner and full
 * report also list environment details read from system properties, Gradle and classes looked up
 * by reflection. writeReportFile saves the full report under the root project directory and
 * silently gives up on any failure.
 */
package io.ellarix.gradle.report

import io.ellarix.gradle.internal.HostOs
import org.gradle.util.GradleVersion
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class BuildReportCollector {

    /**
     * The totals are kept apart from the per-message maps because recordErrorOnce adds to the map
     * without always adding to the total.
     */
    private val warningCount = AtomicInteger(0)
    private val errorCount = AtomicInteger(0)

    /**
     * Keys are the raw message text, so messages that differ only in a prefix or a later line are
     * counted separately even when they render the same after cleanAndTruncate.
     */
    private val warnings = ConcurrentHashMap<String, AtomicInteger>()
    private val errors = ConcurrentHashMap<String, AtomicInteger>()

    val totalWarnings: Int get() = warningCount.get()
    val totalErrors: Int get() = errorCount.get()
    val hasIssues: Boolean get() = totalErrors > 0 || totalWarnings > 0

    fun recordWarning(message: String) {
        warningCount.incrementAndGet()
        warnings.computeIfAbsent(message) { AtomicInteger(0) }.incrementAndGet()
    }

    fun recordError(message: String) {
        errorCount.incrementAndGet()
        errors.computeIfAbsent(message) { AtomicInteger(0) }.incrementAndGet()
    }

    /**
     * Only the first call for a message adds to the map and the total. If recordError already
     * stored the message, this call adds nothing. A later recordError still increments both the
     * entry and the total.
     */
    fun recordErrorOnce(message: String) {
        val wasAbsent = errors.putIfAbsent(message, AtomicInteger(1)) == null
        if (wasAbsent) {
            errorCount.incrementAndGet()
        }
    }

    @Suppress("MaxLineLength")
    fun generateBanner(): String? {
        if (!hasIssues) return null

        val environment = detectEnvironment()
        val sb = StringBuilder()

        sb.appendLine()
        sb.appendLine(SEPARATOR)
        sb.appendLine("  Ellarix SDK - Build Report")
        sb.appendLine(SEPARATOR)
        sb.appendLine()
        sb.appendLine("  ${buildSummaryLine()} during this build")
        sb.appendLine()

        // Errors come before warnings, and an empty map adds no heading at all.
        appendSection(sb, "Errors", errors)
        appendSection(sb, "Warnings", warnings)

        sb.appendLine("  Environment:")
        // Only Kotlin can be null here, because AGP and Xcode are added only when found. A null
        // Kotlin version drops the row instead of printing "null".
        environment.forEach { (key, value) ->
            if (value != null) {
                // Padding keys to 16 characters lines up the values in a column.
                sb.appendLine("    ${key.padEnd(16)}: $value")
            }
        }
        sb.appendLine()
        sb.appendLine("  Full build report: build/reports/ellarix/build-report.txt")
        sb.appendLine("  Please share the build log with $CONTACT_EMAIL")
        sb.appendLine("  For more details: ellarix { displayLogs = true }")
        sb.appendLine(SEPARATOR)
        sb.appendLine()

        return sb.toString()
    }

    /**
     * Same as the banner but without the frame, footer lines or environment block.
     */
    fun generateCompactSummary(): String? {
        if (!hasIssues) return null

        return buildString {
            appendLine("  ${buildSummaryLine()} during this build")
            appendLine()
            appendSection(this, "Errors", errors)
            appendSection(this, "Warnings", warnings)
            appendLine("  Full build report: ${REPORT_PATH}/$REPORT_FILENAME")
            appendLine()
        }
    }

    /**
     * Unlike the other renderers this never returns null, so with no issues the summary line is
     * empty and only the environment is listed. Every message is listed, with no cap and no
     * cleaning.
     */
    fun generateFullReport(): String {
        val environment = detectEnvironment()
        val sb = StringBuilder()

        sb.appendLine("Ellarix SDK - Build Report")
        sb.appendLine("Generated: ${Instant.now()}")
        sb.appendLine()
        sb.appendLine("Summary: ${buildSummaryLine()}")
        sb.appendLine()

        appendReportSection(sb, "ERRORS", errors)
        appendReportSection(sb, "WARNINGS", warnings)

        sb.appendLine("ENVIRONMENT:")
        environment.forEach { (key, value) ->
            if (value != null) {
                sb.appendLine("  $key: $value")
            }
        }

        return sb.toString()
    }

    fun writeReportFile(rootProjectDir: String) {
        try {
            val reportDir = File(rootProjectDir, REPORT_PATH)
            // If the directory is missing and cannot be created, the method returns without
            // writing.
            if (!reportDir.exists() && !reportDir.mkdirs()) return
            File(reportDir, REPORT_FILENAME).writeText(generateFullReport())
        } catch (_: Exception) {
            // fail-safe: report file is best-effort
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so rows print as SDK, Gradle, Kotlin, then AGP if
     * found, then JDK, OS, then Xcode if found.
     */
    internal fun detectEnvironment(): LinkedHashMap<String, String?> {
        val environment = linkedMapOf<String, String?>(
            "Ellarix SDK" to "2.2.4",
            "Gradle" to GradleVersion.current().version,
            "Kotlin" to detectKotlinVersion()
        )
        detectAgpVersion()?.let { environment["AGP"] = it }
        environment["JDK"] = buildJdkString()
        environment["OS"] = buildOsString()
        detectXcodeVersion()?.let { environment["Xcode"] = it }
        return environment
    }

    private fun buildSummaryLine(): String {
        val parts = buildList {
            // For example, 2 errors and 0 warnings give "2 error(s)", while 1 and 3 give "1
            // error(s) and 3 warning(s)".
            if (totalErrors > 0) add("$totalErrors error(s)")
            if (totalWarnings > 0) add("$totalWarnings warning(s)")
        }
        return parts.joinToString(" and ")
    }

    private fun appendSection(
        sb: StringBuilder,
        title: String,
        messages: ConcurrentHashMap<String, AtomicInteger>
    ) {
        if (messages.isEmpty()) return

        sb.appendLine("  $title:")
        // Sorts by count from high to low, and equal counts by message text, so output order is
        // stable across runs.
        val sorted = messages.entries.sortedWith(
            compareByDescending<MutableMap.MutableEntry<String, AtomicInteger>> { it.value.get() }
                .thenBy { it.key }
        )
        // With 7 distinct messages the top 5 are printed, followed by "... and 2 more".
        sorted.take(MAX_DISPLAYED_MESSAGES).forEach { (message, count) ->
            sb.appendLine("    * ${cleanAndTruncate(message)}${renderCountSuffix(count.get())}")
        }
        if (messages.size > MAX_DISPLAYED_MESSAGES) {
            sb.appendLine("    ... and ${messages.size - MAX_DISPLAYED_MESSAGES} more")
        }
        sb.appendLine()
    }

    private fun appendReportSection(
        sb: StringBuilder,
        title: String,
        messages: ConcurrentHashMap<String, AtomicInteger>
    ) {
        if (messages.isEmpty()) return

        sb.appendLine(title)
        val sorted = messages.entries.sortedWith(
            compareByDescending<MutableMap.MutableEntry<String, AtomicInteger>> { it.value.get() }
                .thenBy { it.key }
        )
        sorted.forEach { (message, count) ->
            sb.appendLine("  - $message${renderCountSuffix(count.get())}")
        }
        sb.appendLine()
    }

    /**
     * A message seen once gets no suffix, and a count of 3 renders as " (x3)".
     */
    private fun renderCountSuffix(count: Int): String =
        if (count > 1) " (x$count)" else ""

    // Strips known log prefixes and keeps only the first line, shortened to maxLength
    internal fun cleanAndTruncate(message: String, maxLength: Int = 120): String {
        // Prefixes are stripped in this order, each at most once. "[Ellarix] WARNING: x" becomes
        // "x", but "WARNING: [Ellarix] x" keeps the inner prefix.
        val cleaned = message
            .removePrefix("[Ellarix] ")
            .removePrefix("Ellarix: ")
            .removePrefix("\u26a0 ")
            .removePrefix("\u2716 ")
            .removePrefix("\u2713 ")
            .removePrefix("WARNING: ")
        // Only the first line is kept and trimmed. An empty message yields an empty string.
        val firstLine = cleaned.lineSequence().firstOrNull()?.trim() ?: ""
        // A 130-character line becomes its first 117 characters plus "...", which is exactly 120.
        return if (firstLine.length <= maxLength) firstLine else firstLine.take(maxLength - 3) + ELLIPSIS
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun detectKotlinVersion(): String? =
        try {
            // Reflection avoids a compile-time dependency, so a missing class or field, or a
            // non-String value, gives null instead of failing the report.
            Class.forName("org.jetbrains.kotlin.config.KotlinCompilerVersion")
                .getField("VERSION").get(null) as? String
        } catch (_: Exception) {
            null
        }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun detectAgpVersion(): String? =
        try {
            Class.forName("com.android.Version")
                .getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as? String
        } catch (_: Exception) {
            null
        }

    private fun buildJdkString(): String {
        val version = System.getProperty("java.version") ?: "unknown"
        val vendor = System.getProperty("java.vendor") ?: ""
        // For example "17.0.2 (SomeVendor)", or just the version when the vendor property is
        // blank.
        return if (vendor.isNotBlank()) "$version ($vendor)" else version
    }

    private fun buildOsString(): String {
        val name = System.getProperty("os.name") ?: "unknown"
        val version = System.getProperty("os.version") ?: ""
        val arch = System.getProperty("os.arch") ?: ""
        // The architecture is wrapped in parentheses only when non-blank, giving for example
        // "Linux 6.1 (amd64)".
        return listOfNotNull(name, version, arch.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" ")
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun detectXcodeVersion(): String? {
        if (!HostOs.isMacOs()) return null
        return try {
            // DEVELOPER_DIR wins over the default path. Its parent folder is where version.plist
            // is looked for, which for the default is the Contents folder.
            val developerDir = System.getenv("DEVELOPER_DIR") ?: "/Applications/Xcode.app/Contents/Developer"
            val xcodePath = File(developerDir).parentFile ?: return null
            val versionFile = xcodePath.resolve("version.plist")
            if (!versionFile.exists()) return null
            // Captures the text between the string tags that follow the short-version key. Null is
            // returned when there is no match.
            XCODE_VERSION_REGEX.find(versionFile.readText())?.groupValues?.get(1)
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        /**
         * Caps only the banner and compact sections, since the full report lists every message.
         */
        private const val MAX_DISPLAYED_MESSAGES = 5
        private const val REPORT_PATH = "build/reports/ellarix"
        private const val REPORT_FILENAME = "build-report.txt"
        private const val CONTACT_EMAIL = "contact@sdk-vendor.example"
        private const val SEPARATOR = "==============================================================="
        private const val ELLIPSIS = "..."

        private val XCODE_VERSION_REGEX = Regex(
            """<key>CFBundleShortVersionString</key>\s*<string>([^<]+)</string>"""
        )
    }
}
