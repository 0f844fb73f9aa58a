// Stand-in for the SDK's ellarix.json model (the SDK is not served by any registry): the whole file.
package io.ellarix.sdk

import kotlinx.serialization.Serializable

/**
 * The content of ellarix.json: its list of keys.
 */
@Serializable
data class ProjectConfig(
    val keys: List<ApplicationConfig>,
)
