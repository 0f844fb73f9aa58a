/*
 * Lists the three values dependencySyncMode can take; EllarixExtension defaults it to BEST_EFFORT.
 */
package io.ellarix.gradle.ext

enum class EllarixDependencySyncMode {
    BEST_EFFORT,
    STRICT,
    OFF
}
