/*
 * Holds an ApplicationConfig as a serializable ApiKey whose source is PROJECT_FILE unless the
 * caller supplies another source.
 */
package io.ellarix.gradle.internal

import io.ellarix.sdk.ApplicationConfig
import java.io.Serializable

internal data class ProjectApiKey(
    val value: ApplicationConfig,
    override val source: ApiKeySource = ApiKeySource.PROJECT_FILE,
) : ApiKey, Serializable
