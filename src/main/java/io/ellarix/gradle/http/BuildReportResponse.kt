/*
 * Carries a fetched build report's text and its Content-Type header, which may be null.
 */
package io.ellarix.gradle.http

data class BuildReportResponse(
    val body: String,
    val contentType: String?
)
