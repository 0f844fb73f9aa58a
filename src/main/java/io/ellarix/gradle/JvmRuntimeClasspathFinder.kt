/*
 * Exposes the plugin's JVM runtime-classpath lookup as a function from project to configurations,
 * forwarding each call unchanged.
 */
package io.ellarix.gradle

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

internal class JvmRuntimeClasspathFinder(private val plugin: EllarixPlugin) : (Project) -> List<Configuration> {
    override fun invoke(project: Project): List<Configuration> = plugin.findJvmRuntimeClasspathConfigurations(project)
}
