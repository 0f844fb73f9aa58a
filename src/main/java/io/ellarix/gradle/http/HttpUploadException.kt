package io.ellarix.gradle.http

/**
 * HTTP upload exception with status code and response body.
 */
class HttpUploadException(
    val statusCode: Int,
    val responseBody: String?,
    message: String = "HTTP $statusCode: ${responseBody ?: "No response body"}"
) : Exception(message)
