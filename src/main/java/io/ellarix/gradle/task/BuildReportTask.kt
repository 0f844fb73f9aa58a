/*
 * Fetches a plain-text build report from a resolved consumer site, checks its shape, and prints or
 * records it, using a marker file to avoid refetching too often. fetchReport is the single entry
 * point. It returns early in offline mode or when the key or version is missing. Otherwise it
 * resolves the site, checks the marker, calls the HTTP client, and passes the result through
 * classifyBuildReportPayload, buildConsumerApiReportOutput and nonSuccessWarning. Output goes to
 * the shared report service when one is set, otherwise to the lifecycle log. A FAIL status fails
 * the build only after all recording is done, and only when skipBuildReportFailure is not set.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.http.HttpUploadException
import io.ellarix.gradle.http.EllarixHttpClient
import io.ellarix.gradle.internal.apiKeyPreview
import io.ellarix.gradle.report.EllarixBuildReportService
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Console
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask

/**
 * Fetches the Ellarix build report for the current app version and displays it in Gradle output.
 *
 * Throttled: a successful report is fetched at most once per hour for the same version and site.
 *
 * Skipped in offline mode. If the server returns a FAIL status,
 * the task throws [GradleException] after displaying the report unless
 * `skipBuildReportFailure = true` is passed.
 */
@EllarixInternalApi
@UntrackedTask(because = "Fetches live build report from remote server; must always run")
abstract class BuildReportTask : DefaultTask() {
    /**
     * Limits used by fetchReport and the helpers; the HTTP codes choose between the 404 no-data
     * path and the guidance text in buildHttpFailureMessage.
     */
    companion object {
        const val TASK_NAME = "ellarixBuildReport"
        /** Default time between fetches per version (1 hour). */
        private const val THROTTLE_MS = 3600_000L
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private const val MS_PER_MINUTE = 60_000L
        private const val SEPARATOR_WIDTH = 60
        /**
         * Bodies longer than this many characters are cut by renderBuildReportBody, which keeps
         * the printed output bounded.
         */
        private const val MAX_RENDERED_REPORT_CHARS = 1_048_576
        private const val STATUS_LABEL = "Status:"
        /**
         * Fail detection is an exact, case-sensitive substring match on this text, separate from
         * the normalised token that parseStatus extracts.
         */
        private const val FAIL_STATUS = "Status: FAIL"
        /**
         * Media types are compared after stripping parameters and lowercasing; a missing
         * Content-Type skips this check entirely.
         */
        private val BUILD_REPORT_MEDIA_TYPES = setOf("text/plain")
        /**
         * Printed at the top of every rendered report and of the 404 no-data message.
         */
        private const val BANNER = "\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n\u2551       ELLARIX  \u00b7  BUILD REPORT           \u2551\n\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"
    }

    init {
        group = "Ellarix Platform"
        description = "Fetch Ellarix build report for the current app version"
    }

    /**
     * Read with orNull in fetchReport; when absent the task logs a warning and returns without
     * contacting the server.
     */
    @get:Internal
    abstract val apiKey: Property<String>

    /**
     * Used only to build the web-console link; a null or blank value leaves that line out.
     */
    @get:Internal
    abstract val appId: Property<String>

    /**
     * Sent to the HTTP client and written as the first marker line; when absent the task skips
     * with a warning.
     */
    @get:Input
    @get:Optional
    abstract val versionName: Property<String>

    /**
     * This and the next three site properties are passed in this order to resolveBuildReportSite,
     * and any of them may be null.
     */
    @get:Input
    @get:Optional
    abstract val internalBuildReportSite: Property<String>

    @get:Input
    @get:Optional
    abstract val externalBuildReportSite: Property<String>

    @get:Input
    @get:Optional
    abstract val explicitBuildReportSite: Property<String>

    @get:Input
    @get:Optional
    abstract val gatewaySite: Property<String>

    /**
     * Turns on the verbose lifecycle logging and is passed to the HTTP client; treated as false
     * when unset.
     */
    @get:Console
    abstract val displayLogs: Property<Boolean>

    /**
     * When true the task returns before reading anything else, so no marker is read or written.
     */
    @get:Input
    @get:Optional
    abstract val offline: Property<Boolean>

    /**
     * Only suppresses the failure for a FAIL status; HTTP errors and unexpected payloads never
     * fail the build, whatever this flag says.
     */
    @get:Input
    @get:Optional
    abstract val skipBuildReportFailure: Property<Boolean>

    /**
     * Throttle marker file that records the last fetch timestamp and resolved build-report site.
     * Changing the site invalidates the throttle so stale reports from a different
     * endpoint (e.g. dev → staging) are not replayed.
     */
    @get:Internal
    abstract val throttleMarkerFile: RegularFileProperty

    /**
     * Shared sink for report text and warnings; every place that uses it falls back to the logger
     * or skips recording when it is absent.
     */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    /**
     * Order matters: offline is checked first, then key and version are required, and the site is
     * resolved before the throttle check because the marker is compared against it.
     */
    @TaskAction
    fun fetchReport() {
        if (offline.getOrElse(false)) {
            logger.lifecycle("[Ellarix] Build report skipped (offline mode)")
            return
        }
        val debug = displayLogs.getOrElse(false)

        // Check throttle
        val marker = throttleMarkerFile.orNull?.asFile
        val key = apiKey.orNull
        if (key == null) {
            logger.warn("[Ellarix] API key not found for build report — skipping.")
            return
        }

        val version = versionName.orNull
        if (version == null) {
            logger.warn("[Ellarix] Version name not found for build report — skipping.")
            return
        }
        // Because the site is resolved here, resolver warnings are logged even on runs that end up
        // throttled.
        val siteStr = resolveSite()

        if (marker != null) {
            try {
                if (marker.exists()) {
                    // The marker holds version, fetch time in ms and site, one per line; only
                    // those three lines are read.
                    val lines = marker.useLines { it.take(3).toList() }
                    val isVersionMatch = lines.getOrNull(0) == version
                    val isSiteMatch = lines.getOrNull(2) == siteStr
                    if (isVersionMatch && isSiteMatch) {
                        // Matching both version and site means at least three lines exist, so
                        // index 1 is present. An unparsable time becomes 0, which makes elapsed
                        // huge and lets the fetch go ahead. Example: a fetch 25 minutes ago gives
                        // elapsed 1,500,000 ms, under 3,600,000, so the task logs 25m ago and
                        // returns.
                        val lastFetch = lines[1].toLongOrNull() ?: 0L
                        val elapsed = System.currentTimeMillis() - lastFetch
                        if (elapsed < THROTTLE_MS) {
                            if (debug) logger.lifecycle("[Ellarix] Build report: throttled (fetched ${elapsed / MS_PER_MINUTE}m ago)")
                            return  // Already shown recently — skip
                        }
                    }
                }
            } catch (e: Exception) { /* marker read failed, fetch anyway */ }
        }

        if (debug) {
            logger.lifecycle("[Ellarix] ========== BUILD REPORT ==========")
            logger.lifecycle("[Ellarix]   apiKey='${apiKeyPreview(key)}'")
            logger.lifecycle("[Ellarix]   Version: $version")
            logger.lifecycle("[Ellarix]   Consumer site: $siteStr")
        }

        // A new client is built on each run from the resolved site, key and version.
        val client = EllarixHttpClient(siteStr, key, version, logger, debug)

        var shouldFailBuildAfterReport = false

        try {
            val startTime = System.currentTimeMillis()
            // Only the fetch itself is timed; the elapsed value appears in the Report fetched in
            // …ms line.
            val report = client.fetchLintCheck()
            val elapsed = System.currentTimeMillis() - startTime

            // Classification comes before rendering, so the output, warnings, throttling and
            // failure decision all derive from the same payload.
            val payload = classifyBuildReportPayload(report.body, report.contentType)
            val output = buildConsumerApiReportOutput(
                payload = payload,
                elapsedMs = elapsed,
                resolvedConsumerSite = siteStr,
                appId = appId.orNull,
            )

            val isValidReport = payload is BuildReportPayload.Valid
            // Only a valid payload can be a failure; an unexpected payload never sets isFail.
            val isFail = payload is BuildReportPayload.Valid && payload.isFail

            // Hand the report to the shared service when there is one.
            val service = buildReport.orNull
            if (service != null) {
                service.recordConsumerApiReport(output, isValidReport)
            } else {
                // Fallback: no shared service, print directly.
                logger.lifecycle(output)
            }

            // Adds a warning for any valid payload that is not a success and for every unexpected
            // one, on top of the rendered text.
            nonSuccessWarning(payload)?.let(logger::warn)

            // Only a valid, non-failing report starts the throttle window, so failures and odd
            // responses are fetched again on the next build.
            if (isValidReport && !isFail && marker != null) {
                writeThrottleMarker(marker, version, siteStr)
            }

            // The build is failed only after the report has been recorded and the error paths handled.
            shouldFailBuildAfterReport = isFail && !skipBuildReportFailure.getOrElse(false)
        } catch (e: HttpUploadException) {
            // Only HTTP errors reach here; shouldFailBuildAfterReport stays false, so these never
            // fail the build.
            when (e.statusCode) {
                HTTP_NOT_FOUND -> {
                    val output = buildString {
                        appendLine("\n$BANNER")
                        appendLine("─".repeat(SEPARATOR_WIDTH))
                        appendLine("[Ellarix] No data available yet for this version.")
                        appendLine("[Ellarix] Run your app with the Ellarix SDK to get your first build report.")
                        appendLine("─".repeat(SEPARATOR_WIDTH))
                        appendLine()
                    }
                    val service = buildReport.orNull
                    if (service != null) {
                        service.recordConsumerApiReport(output, isSuccess = false)
                    } else {
                        logger.lifecycle(output)
                    }
                    // The no-data response also writes the marker, so the message appears at most
                    // once per hour for that version and site.
                    if (marker != null) {
                        writeThrottleMarker(marker, version, siteStr)
                    }
                }
                else -> {
                    val msg = buildHttpFailureMessage(e.statusCode, siteStr)
                    // Log the warning now and also record it with the report service.
                    logger.warn(msg)
                    buildReport.orNull?.recordWarning(msg)
                }
            }
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // Best-effort fetch — never fail the build. Still surface a warning so
            // the consumer knows the Build Report wasn't refreshed this run.
            val msg = "[Ellarix] Build report failed: $e"
            // This handler also covers exceptions thrown during classification, rendering or
            // recording; the build still proceeds.
            logger.warn(msg)
            buildReport.orNull?.recordWarning("Build report failed: $e")
        }

        // Thrown outside the try so the generic Exception handler cannot catch it and turn the
        // failure into a warning.
        if (shouldFailBuildAfterReport) {
            throw GradleException(
                "[Ellarix] Build report status: FAIL — see the build report banner above. " +
                    "Set `ellarix { skipBuildReportFailure = true }` (or pass " +
                    "`-Pellarix.skipBuildReportFailure=true`) to opt out."
            )
        }
    }

    // ── Helpers ──────────────────────────────────────────────────

    private fun writeThrottleMarker(file: File, version: String, site: String) {
        // Any write error is ignored; the next run then simply fetches again.
        try {
            file.parentFile.mkdirs()
            // Writes the three-line layout that the throttle check reads, with no trailing
            // newline, stamped with the current time.
            file.writeText("$version\n${System.currentTimeMillis()}\n$site")
        } catch (e: Exception) { /* non-fatal */ }
    }

    /**
     * Single source of truth for the resolved consumer-API URL. Delegates to
     * [resolveBuildReportSite]; resolver warnings are logged.
     */
    private fun resolveSite(): String = resolveBuildReportSite(
        internalBuildReportSite.orNull,
        externalBuildReportSite.orNull,
        explicitBuildReportSite.orNull,
        gatewaySite.orNull,
    ) { message -> logger.warn(message) }

    /**
     * Example: status 503 gives the prefix with HTTP 503 and the site, followed by the
     * server-error retry note. 401 and 403 share the API-key hint. Any code outside the listed
     * ones, such as 400, gets the routing hint.
     */
    internal fun buildHttpFailureMessage(
        statusCode: Int,
        resolvedSite: String,
    ): String {
        val prefix = "[Ellarix] Build report failed: HTTP $statusCode. Resolved consumer URL: $resolvedSite. "
        val guidance = when (statusCode) {
            HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> {
                "Verify your ellarix.json API key matches the environment your ellarix { site } points at."
            }
            HTTP_TOO_MANY_REQUESTS -> {
                "The consumer API rate limit was reached. The report will retry on the next build."
            }
            in 500..599 -> {
                "The consumer API or an upstream proxy returned a server error. " +
                    "The report will retry on the next build."
            }
            else -> {
                "Check consumer endpoint routing, proxy/firewall settings, and build-report configuration."
            }
        }
        return prefix + guidance
    }

    /**
     * Convenience overload that classifies raw text with no Content-Type, so only the body checks
     * apply, then renders it.
     */
    internal fun buildConsumerApiReportOutput(
        report: String,
        elapsedMs: Long,
        resolvedConsumerSite: String,
        appId: String?,
    ): String = buildConsumerApiReportOutput(
        payload = classifyBuildReportPayload(report, null),
        elapsedMs = elapsedMs,
        resolvedConsumerSite = resolvedConsumerSite,
        appId = appId,
    )

    /**
     * Layout: banner, separator, body or failure reason, separator, optional console link, timing
     * line, then a blank line.
     */
    internal fun buildConsumerApiReportOutput(
        payload: BuildReportPayload,
        elapsedMs: Long,
        resolvedConsumerSite: String,
        appId: String?,
    ): String {
        val separator = "─".repeat(SEPARATOR_WIDTH)
        return buildString {
            appendLine("\n$BANNER")
            appendLine(separator)
            when (payload) {
                is BuildReportPayload.Valid -> {
                    if (payload.isFail) {
                        appendLine("[Ellarix] Build Report — issues detected, see report below")
                    }

                    // A FAIL report gets an extra headline before its body, and the body goes
                    // through the truncation helper.
                    appendLine(renderBuildReportBody(payload.body))
                }
                is BuildReportPayload.Unexpected -> {
                    appendLine("[Ellarix] Build report failed: unexpected consumer API response.")
                    appendLine("[Ellarix] Reason: ${payload.reason}")
                    appendLine("[Ellarix] Check ellarix { site = \"...\" } and ellarix { buildReportSite = \"...\" } routing.")
                }
            }
            appendLine(separator)

            // Hint the right console origin for the consumer's environment.
            val consoleSite = resolveBuildReportConsoleSite(resolvedConsumerSite)

            // The link is added only when both an app id and a console origin for the site are
            // known.
            if (!appId.isNullOrBlank() && consoleSite != null) {
                appendLine("[Ellarix] Open web console: $consoleSite/apps/$appId/dashboard")
            }

            appendLine("[Ellarix] Report fetched in ${elapsedMs}ms")
            appendLine()
        }
    }

    /**
     * Checks run in order and the first match wins: media type, blank body, markup, JSON, then the
     * presence of Status:. Example: Content-Type Text/Plain; charset=utf-8 normalises to
     * text/plain and passes, while application/json is rejected before the body is examined.
     */
    internal fun classifyBuildReportPayload(
        report: String,
        contentType: String?,
    ): BuildReportPayload {
        val mediaType = contentType?.substringBefore(';')?.trim()?.lowercase()
        if (mediaType != null && mediaType !in BUILD_REPORT_MEDIA_TYPES) {
            return BuildReportPayload.Unexpected("consumer API returned unexpected Content-Type '$contentType'")
        }

        val trimmed = report.trimStart()
        if (trimmed.isBlank()) {
            return BuildReportPayload.Unexpected("empty response body")
        }
        // The tag scan runs on the whole untrimmed body, so a plain-text report that mentions one
        // of those tags anywhere is classed as markup.
        if (trimmed.startsWith("<") || containsHtmlTag(report)) {
            return BuildReportPayload.Unexpected("consumer API returned markup instead of a build report")
        }
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return BuildReportPayload.Unexpected("consumer API returned JSON instead of a build report")
        }
        if (!report.contains(STATUS_LABEL)) {
            return BuildReportPayload.Unexpected("response did not contain '$STATUS_LABEL'")
        }

        return BuildReportPayload.Valid(
            isFail = report.contains(FAIL_STATUS),
            body = report,
            status = parseStatus(report),
        )
    }

    /**
     * Returns null only for a valid payload whose isSuccess is true; a missing parsed status is
     * shown as UNKNOWN.
     */
    internal fun nonSuccessWarning(payload: BuildReportPayload): String? = when (payload) {
        is BuildReportPayload.Valid -> {
            if (payload.isSuccess) null
            else {
                val status = payload.status ?: "UNKNOWN"
                "[Ellarix] Build Report — issues detected (status: $status). " +
                    "See the Ellarix build report below."
            }
        }
        is BuildReportPayload.Unexpected -> {
            "[Ellarix] Build Report — unexpected response (${payload.reason}). " +
                "See the Ellarix build report below."
        }
    }

    /**
     * Takes the first whitespace-delimited token after the first Status: and uppercases it.
     * Example: Status: followed by three spaces and pass gives PASS. Leading line breaks are
     * skipped too, so a label at the end of a line takes the first token of the next line.
     */
    private fun parseStatus(report: String): String? {
        val idx = report.indexOf(STATUS_LABEL)
        if (idx < 0) return null
        return report.substring(idx + STATUS_LABEL.length)
            .trimStart()
            .takeWhile { !it.isWhitespace() }
            .trim()
            .uppercase()
            .takeIf { it.isNotEmpty() }
    }

    private fun renderBuildReportBody(body: String): String {
        // Example: a 2,000,000-character body keeps its first 1,048,576 characters and gains a
        // one-line truncation notice.
        if (body.length <= MAX_RENDERED_REPORT_CHARS) return body

        return body.take(MAX_RENDERED_REPORT_CHARS) +
            "\n[Ellarix] Build report output truncated at $MAX_RENDERED_REPORT_CHARS characters."
    }

    /**
     * Case-insensitive search for four tag openings anywhere in the text.
     */
    private fun containsHtmlTag(html: String): Boolean =
        html.contains("<html", ignoreCase = true) ||
            html.contains("<!doctype", ignoreCase = true) ||
            html.contains("<body", ignoreCase = true) ||
            html.contains("<script", ignoreCase = true)
}
