/*
 * Lists the choices for the deprecated keyGeneration property; EllarixExtension defaults it to
 * NONE.
 */
package io.ellarix.gradle.ext

enum class EllarixKeyGeneration {
    ANDROID,
    @Deprecated(
        "Compose key generation is deprecated. Use ANDROID key generation or let the plugin auto-detect (NONE).",
        replaceWith = ReplaceWith("EllarixKeyGeneration.ANDROID")
    )
    COMPOSE,
    NONE
}
