/*
 * Lists the API key sources; NONE makes ApiKey.value() return an empty string.
 */
package io.ellarix.gradle.internal

enum class ApiKeySource {
    GRADLE_PROPERTY,
    ENVIRONMENT,
    PROJECT_FILE,
    LEGACY_KEY_FILE,
    NONE,
}
