/*
 * Enumerates three Android plugin kinds; KMP_LIBRARY is separate from LIBRARY.
 */
package io.ellarix.gradle.internal

enum class AndroidPluginKind {
    APPLICATION,
    LIBRARY,
    KMP_LIBRARY,
}
