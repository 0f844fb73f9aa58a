/*
 * Sends symbol files to an Ellarix gateway and fetches its lint-check report, each request
 * authenticated with a bearer API key. The two upload methods log verbose diagnostics, reject a
 * blank key, then hand the multipart request to MultipartHttpClient. An HttpUploadException from
 * that client becomes an IllegalStateException whose message pairs the parsed server error with a
 * hint chosen by status code. fetchLintCheck opens its own HttpURLConnection, through a detected
 * proxy when there is one, and reads a bounded number of bytes from the success or error stream.
 * The only state is the immutable constructor configuration, so each call builds its own client or
 * connection.
 */
package io.ellarix.gradle.http

import io.ellarix.gradle.internal.apiKeyPreview
import org.gradle.api.logging.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class EllarixHttpClient(
    private val site: String,
    private val apiKey: String,
    private val version: String,
    private val logger: Logger? = null,
    private val hasVerboseLogs: Boolean = false,
) {
    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val READ_TIMEOUT_MS = 15_000
        /**
         * 1 MiB, or 1,048,576 bytes; readTextBounded reads one byte more than this to tell an
         * exact-size body from an oversized one.
         */
        const val MAX_BUILD_REPORT_RESPONSE_BYTES = 1024 * 1024
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
        const val HTTP_NOT_FOUND = 404
        const val HTTP_METHOD_NOT_ALLOWED = 405
        const val HTTP_TOO_MANY_REQUESTS = 429

        /** Maximum characters to include in error messages to keep output manageable */
        const val MAX_ERROR_MESSAGE_LENGTH = 200
    }

    /**
     * Only selects the label shown in upload failure messages.
     */
    private enum class UploadKind {
        MAPPING,
        DSYM,
    }

    /**
     * Extract a concise error message from an HTTP response body.
     * Tries to parse JSON and extract the "description" field, falls back to truncated raw body.
     */
    private fun parseErrorMessage(json: String?): String? {
        if (json.isNullOrBlank()) return null

        return try {
            // Look for "description" field in JSON
            val descIndex = json.indexOf("\"description\"")
            // A body with no "description" key, such as plain text or an HTML error page, is
            // returned as its first 200 characters.
            if (descIndex == -1) {
                // No description found, return truncated raw body
                return json.take(MAX_ERROR_MESSAGE_LENGTH)
            }

            // Extract the quoted value, searching from just past the key and its colon
            val quoteStart = json.indexOf("\"", descIndex + 14) + 1
            // Worked example: for {"description":"Bad key"}, descIndex is 1, the search starts at
            // 15 and finds the opening quote there, so quoteStart is 16, quoteEnd is 23, and the
            // result is "Bad key".
            val quoteEnd = json.indexOf("\"", quoteStart)

            // When no quote follows the key, indexOf returns -1, so quoteStart becomes 0 and this
            // check falls back to the truncated raw body.
            if (quoteStart > 0 && quoteEnd > quoteStart) {
                json.substring(quoteStart, quoteEnd)
            } else {
                json.take(MAX_ERROR_MESSAGE_LENGTH)
            }
        } catch (e: Exception) {
            json.take(MAX_ERROR_MESSAGE_LENGTH)
        }
    }

    private fun buildUploadFailureMessage(
        kind: UploadKind,
        statusCode: Int,
        responseBody: String?,
    ): String {
        // For a 503 with no body this yields "[Ellarix] dSYM upload failed: HTTP 503 (HTTP 503)"
        // followed by the gateway-unavailable hint on a second line.
        val compactApiError = parseErrorMessage(responseBody) ?: "HTTP $statusCode"
        val endpoint =
            when (kind) {
                UploadKind.MAPPING -> "Mapping file"
                UploadKind.DSYM -> "dSYM"
            }
        val hint =
            when (statusCode) {
                HTTP_UNAUTHORIZED, HTTP_FORBIDDEN ->
                    "Authentication failed. Check API key in ellarix.json or ELLARIX_API_KEY environment variable."
                HTTP_NOT_FOUND ->
                    "Endpoint not found. Verify ellarix { site = \"...\" } points to gateway.ellarix.io (or your correct Ellarix gateway)."
                HTTP_METHOD_NOT_ALLOWED ->
                    "Method not allowed by endpoint/proxy. Verify plugin version, endpoint routing, and network policy allow this HTTP method."
                HTTP_TOO_MANY_REQUESTS -> "Rate limit reached. Retry later and check gateway-side throttling."
                in 500..599 -> "Ellarix gateway is unavailable or errored. Retry and check gateway status."
                else -> "Request failed. Check site routing, proxy/firewall settings, and configuration."
            }
        return "[Ellarix] $endpoint upload failed: HTTP $statusCode ($compactApiError)\n$hint"
    }

    /**
     * Progress messages print only when verbose logging is on and a logger was supplied, so by
     * default a successful upload prints nothing from here.
     */
    private fun lifecycle(message: String) {
        if (hasVerboseLogs) {
            logger?.lifecycle(message)
        }
    }

    fun sendMapping(
        mappingFile: File,
        buildId: String,
        sha1: String,
    ) {
        lifecycle("Sending mapping file: ${mappingFile.name}")

        // Null unless verbose logging is on, so the three diagnostic lines below are silent by
        // default.
        val debugLogger = logger.takeIf { hasVerboseLogs }
        debugLogger?.lifecycle("apiKey='${apiKey.apiKeyPreview()}'")
        debugLogger?.lifecycle("Site: $site")
        debugLogger?.lifecycle("Version: $version")

        // Runs after the diagnostics and before any network work, so a blank key still gets logged
        // but fails with IllegalArgumentException without sending a request.
        require(apiKey.isNotBlank()) { "API KEY is blank or missing. Please check your Ellarix project configuration file" }
        // The verbose-only logger is passed on, so the multipart client is quiet unless verbose
        // logging is on.
        val httpClient = MultipartHttpClient(logger.takeIf { hasVerboseLogs })
        try {
            val statusCode =
                httpClient.uploadFile(
                    url = "$site/api/v1/private/mapping-files",
                    file = mappingFile,
                    formFieldName = "mapping",
                    headers =
                        mapOf(
                            "Authorization" to "Bearer $apiKey",
                            "X-Ellarix-SDK-Version" to "2.2.4",
                        ),
                    formFields =
                        mapOf(
                            "version" to version,
                            "buildId" to buildId,
                            "sha1" to sha1,
                        ),
                    method = HttpMethod.PUT,
                )
            lifecycle("Mapping upload completed: HTTP $statusCode")
            // Success - no need for additional logging in success case
        } catch (e: HttpUploadException) {
            // Keeps the HttpUploadException as the cause, so its raw status and body stay
            // reachable while the message shows the compact error and hint.
            throw IllegalStateException(
                buildUploadFailureMessage(
                    kind = UploadKind.MAPPING,
                    statusCode = e.statusCode,
                    responseBody = e.responseBody,
                ),
                e,
            )
        }
    }

    /**
     * Unlike the mapping upload, this uses POST to a path outside /api/v1 and sends only the
     * version field.
     */
    fun sendDsyms(dsymArchive: File) {
        lifecycle("Sending dsyms files: ${dsymArchive.name}")
        val url = "$site/upload/dsym"

        // Debug info (only shown with verbose logs)
        val debugLogger = logger.takeIf { hasVerboseLogs }
        debugLogger?.lifecycle("apiKey='${apiKey.apiKeyPreview()}'")
        debugLogger?.lifecycle("URL: $url")
        debugLogger?.lifecycle("Version: $version")

        require(apiKey.isNotBlank()) { "API KEY is blank or missing. Please check your Ellarix project configuration file" }
        val httpClient = MultipartHttpClient(logger.takeIf { hasVerboseLogs })
        try {
            val statusCode =
                httpClient.uploadFile(
                    url = url,
                    file = dsymArchive,
                    formFieldName = "dsym",
                    headers =
                        mapOf(
                            "Authorization" to "Bearer $apiKey",
                            "X-Ellarix-SDK-Version" to "2.2.4",
                        ),
                    formFields = mapOf("version" to version),
                    method = HttpMethod.POST,
                )
            lifecycle("dSYM upload completed: HTTP $statusCode")
            // Success - no need for additional logging in success case
        } catch (e: HttpUploadException) {
            throw IllegalStateException(
                buildUploadFailureMessage(
                    kind = UploadKind.DSYM,
                    statusCode = e.statusCode,
                    responseBody = e.responseBody,
                ),
                e,
            )
        }
    }

    fun fetchLintCheck(): BuildReportResponse {
        val url = "$site/api/v1/build/lint-check"

        lifecycle("Fetching lint check: $url")
        lifecycle("  Version: $version")

        require(apiKey.isNotBlank()) { "API KEY is blank or missing. Please check your Ellarix project configuration file" }

        // The version goes into the query string, so characters like spaces are form-encoded, for
        // example "1.0 beta" becomes "1.0+beta".
        val encodedVersion = URLEncoder.encode(version, "UTF-8")
        val fullUrl = "$url?version=$encodedVersion"

        var connection: HttpURLConnection? = null
        try {
            // A null proxy means a direct connection.
            val proxy = detectProxy(logger)
            connection =
                if (proxy != null) {
                    lifecycle("Using proxy: ${proxy.address()}")
                    URL(fullUrl).openConnection(proxy) as HttpURLConnection
                } else {
                    URL(fullUrl).openConnection() as HttpURLConnection
                }
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doInput = true
            connection.useCaches = false

            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.setRequestProperty("X-Ellarix-SDK-Version", "2.2.4")

            val statusCode = connection.responseCode
            // HttpURLConnection reports -1 when the reply carries no valid status line, so this is
            // treated as a failed connection rather than a status.
            if (statusCode == -1) {
                throw IllegalStateException("Invalid HTTP status code: -1 (connection failed)")
            }

            val responseBody =
                try {
                    // For error statuses HttpURLConnection throws when the input stream is read,
                    // which sends non-2xx responses to the error-stream fallback below.
                    connection.inputStream?.use { it.readTextBounded(MAX_BUILD_REPORT_RESPONSE_BYTES) }
                } catch (e: Exception) {
                    // A 2xx body that fails to read is a failed fetch, not an empty report.
                    if (statusCode in 200..299) throw e
                    connection.errorStream?.use { it.readTextBounded(MAX_BUILD_REPORT_RESPONSE_BYTES) }
                }

            // A non-2xx reply is raised as HttpUploadException, even though this is a fetch, so
            // callers get the status and the error body it read.
            if (statusCode !in 200..299) {
                throw HttpUploadException(statusCode, responseBody)
            }

            // A success with no readable stream yields an empty body instead of null.
            return BuildReportResponse(
                body = responseBody.orEmpty(),
                contentType = connection.getHeaderField("Content-Type"),
            )
        } catch (e: HttpUploadException) {
            // Passes the status code and body up unchanged.
            throw e
        } catch (e: IOException) {
            // The message names the full URL with its version query but not the API key, which
            // travels only in a header.
            throw IOException("Failed to fetch lint check from $fullUrl", e)
        } finally {
            // Runs on success and on every failure path, so the connection is released whether or
            // not the body was read.
            connection?.disconnect()
        }
    }

    private fun InputStream.readTextBounded(maxBytes: Int): String {
        val buffer = ByteArray(8 * 1024)
        val output = ByteArrayOutputStream()
        // Reading up to maxBytes + 1 shows whether the body is longer than the limit: a body of
        // exactly maxBytes hits end of stream and returns untouched.
        var remaining = maxBytes + 1

        while (remaining > 0) {
            val read = read(buffer, 0, minOf(buffer.size, remaining))
            if (read == -1) return output.toByteArray().toString(Charsets.UTF_8)
            output.write(buffer, 0, read)
            remaining -= read
        }

        // Reached only when more than maxBytes arrived; copyOf cuts to the limit, which can split
        // a multi-byte UTF-8 character into a replacement character, and a truncation note is
        // appended.
        return output.toByteArray().copyOf(maxBytes).toString(Charsets.UTF_8) +
            "\n[Ellarix] Build report response truncated at $maxBytes bytes."
    }
}
