package io.ellarix.gradle.kcp

/**
 * Extracted screen name + optional simpleName.
 * - [name]: the screen name.
 * - [simpleName]: the friendly label, or `null` if there is none.
 */
data class ExtractedScreenName(val name: String, val simpleName: String?)
