package io.ellarix.gradle.http

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.gradle.api.logging.Logger

/**
 * HTTP client for uploading files using multipart/form-data encoding.
 *
 * This client implements the HTTP multipart upload protocol to send files
 * to REST APIs. It handles boundary generation, proper Content-Type headers, and
 * binary file transmission.
 *
 * The implementation follows the HTTP multipart format:
 * - Generates a unique boundary string for part separation
 * - Constructs proper CRLF-delimited parts with headers
 * - Sends binary file content without base64 encoding
 * - Sends form fields as text parts before the file part
 * - Applies HTTP method and headers to the request
 *
 * @property logger Optional Gradle logger for request/response details
 */
class MultipartHttpClient(
    private val logger: Logger? = null
) {

    /**
     * Timeouts are in milliseconds: 5 s to connect, 30 s between reads of the response.
     */
    private companion object {
        const val CRLF = "\r\n"
        const val CONNECT_TIMEOUT_MS = 5000
        const val READ_TIMEOUT_MS = 30000
    }

    /**
     * Uploads a file to the specified URL using multipart/form-data encoding.
     *
     * @param url The target URL
     * @param file The file to upload
     * @param formFieldName The form field name of the file part
     * @param headers Additional HTTP headers to include
     * @param formFields Text fields sent as form-data parts beside the file
     * @param method HTTP method to use
     * @return HTTP status code from the response
     * @throws HttpUploadException If the upload fails with non-2xx status code
     * @throws java.io.IOException If connection or I/O errors occur
     */
    fun uploadFile(
        url: String,
        file: File,
        formFieldName: String,
        headers: Map<String, String> = emptyMap(),
        formFields: Map<String, String> = emptyMap(),
        method: HttpMethod
    ): Int {
        // Generate unique boundary
        val boundary = generateBoundary()

        // Kept nullable outside the try so the finally block disconnects only a connection that
        // was actually opened.
        var connection: HttpURLConnection? = null
        try {
            // Open connection with proxy detection
            val proxy = detectProxy(logger)
            connection = if (proxy != null) {
                logger?.lifecycle("Using proxy: {}", proxy.address())
                URL(url).openConnection(proxy) as HttpURLConnection
            } else {
                URL(url).openConnection() as HttpURLConnection
            }

            // Build multipart body before sending headers
            val multipartBody = buildMultipartBody(boundary, formFieldName, file, formFields)

            // Configure connection
            connection.apply {
                // If the verb is not one HttpURLConnection accepts, this throws ProtocolException,
                // which is an IOException and is wrapped below.
                requestMethod = method.name
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doInput = true
                // Required before outputStream can be used to send the body.
                doOutput = true
                useCaches = false

                // Set multipart headers
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The body is built fully in memory before this, so its exact byte length is
                // known; the whole file plus framing is held in memory.
                setRequestProperty("Content-Length", multipartBody.size.toString())

                // Apply custom headers
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }
            }

            // Write multipart body
            logger?.lifecycle("Uploading file: ${file.name} (${file.length()} bytes)")
            logger?.lifecycle("Multipart body size: ${multipartBody.size} bytes")
            // Closing the stream finishes the request body; the response is read only after this.
            connection.outputStream.use { output ->
                output.write(multipartBody)
            }

            // Get response
            val statusCode = connection.responseCode
            // HttpURLConnection returns -1 when no status code can be read from the response. This
            // exception is not an IOException, so it skips the wrapping below.
            if (statusCode == -1) {
                throw IllegalStateException("Invalid HTTP status code: -1 (connection failed)")
            }

            // inputStream throws on 4xx/5xx statuses, so the error body is read from errorStream
            // instead. Either may yield null, logged as "<empty>".
            val responseBody = try {
                connection.inputStream?.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
            }

            // Log response
            logger?.lifecycle("Upload completed with status: $statusCode")
            logger?.lifecycle("Response: ${responseBody ?: "<empty>"}")

            // Check for success
            if (statusCode !in 200..299) {
                // Only 200..299 counts as success, so a 3xx such as 304 also fails here.
                throw HttpUploadException(statusCode, responseBody)
            }

            return statusCode
        } catch (e: IOException) {
            val errorMessage = "Failed to upload mapping file '${file.name}' to $url"
            logger?.error(errorMessage, e)
            throw IOException(errorMessage, e)
        } finally {
            // Runs on success and on every failure path.
            connection?.disconnect()
        }
    }

    /**
     * Builds the multipart/form-data body.
     *
     * Format:
     * ```
     * --{boundary}\r\n
     * Content-Disposition: form-data; name="{field}"\r\n
     * \r\n
     * {value}\r\n
     * --{boundary}\r\n
     * Content-Disposition: form-data; name="{fieldName}"; filename="{filename}"\r\n
     * Content-Type: application/gzip\r\n
     * \r\n
     * {binary file data}
     * \r\n
     * --{boundary}--\r\n
     * ```
     */
    private fun buildMultipartBody(
        boundary: String,
        fieldName: String,
        file: File,
        formFields: Map<String, String>,
    ): ByteArray {
        val output = ByteArrayOutputStream()

        // Write one text part per form field
        formFields.forEach { (name, value) ->
            output.write("--$boundary$CRLF".toByteArray(Charsets.UTF_8))
            output.write("Content-Disposition: form-data; name=\"$name\"$CRLF$CRLF".toByteArray(Charsets.UTF_8))
            output.write("$value$CRLF".toByteArray(Charsets.UTF_8))
        }

        // Write opening boundary
        output.write("--$boundary$CRLF".toByteArray(Charsets.UTF_8))

        // Write Content-Disposition header
        val sanitizedFilename = sanitizeFilename(file.name)
        // The filename is sanitized so it cannot close the quoted value or start a new header
        // line.
        val contentDisposition =
            "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$sanitizedFilename\"$CRLF"
        output.write(contentDisposition.toByteArray(Charsets.UTF_8))

        // Write Content-Type header for gzip file
        output.write("Content-Type: application/gzip$CRLF".toByteArray(Charsets.UTF_8))

        // Blank line before binary content
        output.write(CRLF.toByteArray(Charsets.UTF_8))

        // Write binary file content
        file.readBytes().also { output.write(it) }

        // Write closing boundary
        output.write("$CRLF--$boundary--$CRLF".toByteArray(Charsets.UTF_8))

        // The leading CRLF in the closing delimiter belongs to the boundary, not to the file data.
        return output.toByteArray()
    }

    /**
     * Generates a unique boundary string.
     *
     * @return Boundary string in format "Boundary-{UUID}"
     */
    private fun generateBoundary(): String =
        "Boundary-${UUID.randomUUID()}"

    /**
     * Sanitizes a filename for use in multipart/form-data.
     *
     * Replaces any characters that are not alphanumeric, dots, underscores, or hyphens
     * with underscores to prevent header injection or parsing issues.
     *
     * @param filename The original filename
     * @return Sanitized filename safe for use in HTTP headers
     */
    private fun sanitizeFilename(filename: String): String {
        // Allow alphanumeric, dots, underscores, and hyphens
        // Replace anything else with underscore
        return filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
