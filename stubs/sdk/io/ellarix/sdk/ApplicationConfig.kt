// Stand-in for the SDK's ellarix.json model (the SDK is not served by any registry): one key entry
// of the file, as the config tasks and the key resolution read it.
package io.ellarix.sdk

import kotlinx.serialization.Serializable

/**
 * One key of ellarix.json. [applicationPackageName] and [flavor] are optional selector constraints;
 * [isDefault] marks the shared fallback key.
 */
@Serializable
data class ApplicationConfig(
    val appId: String,
    val applicationPackageName: String? = null,
    val keyId: String,
    val apiKey: String,
    val flavor: String? = null,
    val isDefault: Boolean? = null,
) : java.io.Serializable
