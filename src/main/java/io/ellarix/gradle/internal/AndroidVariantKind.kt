/*
 * Variant kinds have only application and library, with no KMP_LIBRARY counterpart.
 */
package io.ellarix.gradle.internal

enum class AndroidVariantKind {
    APPLICATION,
    LIBRARY,
}
