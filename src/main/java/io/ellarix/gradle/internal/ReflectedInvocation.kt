/*
 * Holds one nullable value of any type, with value-based equality, hashing and copy from the data
 * class.
 */
package io.ellarix.gradle.internal

internal data class ReflectedInvocation(val value: Any?)
