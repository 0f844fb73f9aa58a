// Stand-in for the SDK's file helpers (the SDK is not served by any registry): the JSON format
// ellarix.json is read with.
package io.ellarix.sdk

import kotlinx.serialization.json.Json

object Files {
    /**
     * Reads ellarix.json; fields the plugin does not know (written by newer consoles) are skipped.
     */
    val json: Json = Json { ignoreUnknownKeys = true }
}
