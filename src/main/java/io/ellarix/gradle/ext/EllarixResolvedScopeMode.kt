/*
 * Lists the two values resolvedScopeMode can take; EllarixExtension defaults it to
 * RUNTIME_FOCUSED.
 */
package io.ellarix.gradle.ext

enum class EllarixResolvedScopeMode {
    RUNTIME_FOCUSED,
    ALL_RESOLVABLE
}
