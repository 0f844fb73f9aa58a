/*
 * Holds compile-time constants for the plugin version and one dependency coordinate.
 */
package io.ellarix.gradle

object PluginVersion {
    const val VERSION = "2.2.4"
    const val ANDROIDX_JANKSTATS_COORDINATE = "androidx.metrics:metrics-performance:1.0.0"
}
