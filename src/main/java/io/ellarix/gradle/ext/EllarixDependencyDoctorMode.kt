/*
 * Lists the three values dependencyDoctorMode can take; EllarixExtension defaults it to DECLARED.
 */
package io.ellarix.gradle.ext

enum class EllarixDependencyDoctorMode {
    DECLARED,
    RESOLVED,
    FULL
}
