/*
 * Extracts the key string by casting the key according to its source.
 */
package io.ellarix.gradle.internal

internal fun ApiKey.value(): String? = when (source) {
    ApiKeySource.GRADLE_PROPERTY -> (this as SimpleApiKey).value
    ApiKeySource.ENVIRONMENT -> (this as SimpleApiKey).value
    ApiKeySource.PROJECT_FILE -> (this as ProjectApiKey).value.apiKey
    // A safe cast, so a key here that is not a SimpleApiKey yields null instead of throwing.
    ApiKeySource.LEGACY_KEY_FILE -> (this as? SimpleApiKey)?.value
    ApiKeySource.NONE -> ""
}
