/*
 * Checks the os.name property on each call; a missing property makes both checks false.
 */
package io.ellarix.gradle.internal

internal object HostOs {
    private val osName get() = System.getProperty("os.name").orEmpty()
    fun isMacOs() = osName.contains("mac", ignoreCase = true)
    fun isWindows() = osName.startsWith("Windows", ignoreCase = true)
}
