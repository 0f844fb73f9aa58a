package io.ellarix.gradle.http

/**
 * HTTP method enum.
 */
enum class HttpMethod {
    /**
     * PUT is used for mapping uploads, POST for dSYM uploads.
     */
    POST, PUT
}
