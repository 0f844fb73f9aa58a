/*
 * Masks an API key for logs as two dots plus its last seven characters, so a shorter key appears
 * whole.
 */
package io.ellarix.gradle.internal

private const val API_KEY_LOG_SUFFIX_LENGTH = 7

internal fun String.apiKeyPreview(): String {
    return "..${takeLast(API_KEY_LOG_SUFFIX_LENGTH)}"
}

@JvmName("apiKeyPreviewOf")
internal fun apiKeyPreview(key: String): String = key.apiKeyPreview()
