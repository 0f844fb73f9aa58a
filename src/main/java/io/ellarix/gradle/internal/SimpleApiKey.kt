package io.ellarix.gradle.internal

/**
 * A key read as a plain string, from a Gradle property, the environment or a legacy key file.
 */
internal data class SimpleApiKey(
    val value: String,
    override val source: ApiKeySource,
) : ApiKey
