package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.report.EllarixLogger
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.Property

class EllarixPlugin : Plugin<Project> {

    companion object {
        private val autoApplyRegistrationLock = Any()
        private val registeredAutoApplyGradles = mutableSetOf<Gradle>()
        internal val SUPPORTED_PLATFORM_PLUGIN_IDS = setOf(
            "com.android.application",
            "com.android.library",
            "com.android.kotlin.multiplatform.library",
            "org.jetbrains.kotlin.android",
            "org.jetbrains.kotlin.jvm",
            "org.jetbrains.kotlin.multiplatform"
        )
        internal val LOGGER = EllarixLogger()

        /**
         * Only 2.1 through 2.3 count, e.g. "2.1.20" is true and "2.0.0" or "2.4.0" is false. Any
         * part that is not a plain integer becomes 0, so "2.3-RC" reads as minor 0 and is false.
         */
        internal fun isKotlinVersionSupported(version: String): Boolean {
            return try {
                val parts = version.split(".")
                val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                major == 2 && minor in 1..3
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Unparseable parts become 0, so a garbled version is never reported as above the ceiling.
         * "2.4.0" and "3.0" are true, "2.3.9" is false.
         */
        internal fun isKotlinVersionAboveVerifiedCeiling(version: String): Boolean {
            return try {
                val parts = version.split(".")
                val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                major > 2 || (major == 2 && minor > 3)
            } catch (e: Exception) {
                false
            }
        }

        internal fun registerSupportedProjectAutoApply(gradle: Gradle) {
            // Register the auto-apply hook only once per Gradle instance
            synchronized(autoApplyRegistrationLock) {
                // The set is shared by every build that loads this class, so it is guarded by the
                // lock. add returns false for a Gradle seen before, which stops a second hook on
                // the same build.
                if (!registeredAutoApplyGradles.add(gradle)) {
                    return
                }
            }

            // Each matching id fires its own callback, so a project with both an Android and a
            // Kotlin plugin reaches the apply call more than once. Gradle ignores a repeat apply
            // of the same plugin.
            gradle.beforeProject {
                SUPPORTED_PLATFORM_PLUGIN_IDS.forEach { pluginId ->
                    pluginManager.withPlugin(pluginId) {
                        applyProjectPluginWithRootConventions(this@beforeProject)
                    }
                }
            }
        }

        private fun applyProjectPluginWithRootConventions(project: Project) {
            val rootExtension = project.rootProject.extensions.findByType(EllarixExtension::class.java)
            // The root project never inherits from itself. A subproject inherits only when the
            // root has a ellarix extension.
            if (rootExtension != null && project != project.rootProject) {
                val extension = project.extensions.findByType(EllarixExtension::class.java)
                    ?: project.extensions.create("ellarix", EllarixExtension::class.java)
                extension.inheritConventionsFrom(rootExtension)
                project.extensions.extraProperties.set("ellarix.rootAutoApplied", true)
            }

            project.pluginManager.apply("io.ellarix.ellarix-plugin")
        }
    }

    private data class ResolvedDependencyAnalysis(
        val hasEllarixDependencies: Boolean,
        val issues: List<DependencyIssue>
    )

    private data class DependencyIssue(
        val message: String,
        val severity: DependencyIssueSeverity
    )

    private enum class DependencyIssueSeverity {
        DECLARED_WARNING,
        RESOLVED_ERROR
    }

    private enum class ComposeNavigationCapability {
        NAV2,
        NAV3
    }

    private interface CompilerPluginWiring {
        fun configureJvmAndAndroid(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        )

        fun configureMultiplatform(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        )
    }

    private inner class FreeCompilerArgsWiring : CompilerPluginWiring {
        override fun configureJvmAndAndroid(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        ) {
            // The instrumentation flag is read only when the arguments are resolved, so a value
            // set later in the build script still counts.
            val argsProvider = project.provider {
                compilerPluginArgs(
                    pluginJarPath = pluginJarPath,
                    instrumentationEnabled = composeInstrumentationProvider.get()
                )
            }
            // Fall back to per-task wiring when the Kotlin extension could not take the arguments
            if (!addCompilerPluginArgsToKotlinExtension(project, argsProvider)) {
                configureKotlinJvmAndAndroidTasks(project.tasks) { task ->
                    addCompilerPluginArgs(task, argsProvider)
                }
            }
        }

        override fun configureMultiplatform(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        ) {
            val argsProvider = project.provider {
                compilerPluginArgs(
                    pluginJarPath = pluginJarPath,
                    instrumentationEnabled = composeInstrumentationProvider.get()
                )
            }
            // Without the extension, multiplatform needs the arguments on every compile task kind:
            // JVM/Android, Native and JS.
            if (!addCompilerPluginArgsToKotlinExtension(project, argsProvider)) {
                configureKotlinJvmAndAndroidTasks(project.tasks) { task ->
                    addCompilerPluginArgs(task, argsProvider)
                }
                configureKotlinNativeTasks(project.tasks) { task ->
                    addCompilerPluginArgs(task, argsProvider)
                }
                configureKotlinJsTasks(project.tasks) { task ->
                    addCompilerPluginArgs(task, argsProvider)
                }
            }
        }
    }
}
