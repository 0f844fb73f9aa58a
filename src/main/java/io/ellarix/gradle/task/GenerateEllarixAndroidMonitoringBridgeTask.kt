/*
 * Writes a fixed Kotlin source file under io/ellarix/generated in the output directory. The file
 * gives KMP Android application modules a monitoring(application, onConfig) entry point. The
 * template has no inputs and no interpolation, so every run writes identical text and only the
 * output location differs. The generated code imports neither initEllarixConfig nor
 * EllarixGeneratedConfig, so it relies on both being declared in the same generated package.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Caching is sound here because the output never varies with project state.
 */
@CacheableTask
@EllarixInternalApi
abstract class GenerateEllarixAndroidMonitoringBridgeTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description = "Generate EllarixGeneratedAndroidMonitoring.kt for KMP Android"
    }

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun generate() {
        // mkdirs creates the package directories on the first run. Its false result when they
        // already exist is ignored.
        val pkg = outputDirectory.get().asFile.resolve("io/ellarix/generated").apply { mkdirs() }
        // writeText replaces any earlier file of this name, so a rerun never leaves stale content
        // behind.
        pkg.resolve(OUTPUT_FILE_NAME).writeText(source())
    }

    /**
     * Generated order matters: initEllarixConfig runs before the instance is created. Inside
     * onConfig, a blank API key or version is never applied. The caller's onConfig runs last, so
     * it can replace the key and version set just before it.
     */
    private fun source(): String = """
        @file:Suppress("unused", "DEPRECATION", "OPT_IN_USAGE", "OPT_IN_USAGE_ERROR")
        package io.ellarix.generated

        import android.app.Application
        import androidx.annotation.MainThread
        import io.ellarix.sdk.EllarixConfigRegistry
        import io.ellarix.sdk.EllarixCore
        import io.ellarix.sdk.createCurrentInstance
        import io.ellarix.sdk.setupAndroidAppAndConnect

        /**
         * Android-only non-Koin bridge for KMP Android application modules.
         * Reuses the common generated config and the real Android setup path.
         */
        @MainThread
        public fun monitoring(application: Application, onConfig: (EllarixCore.() -> Unit)? = null) {
            initEllarixConfig()
            EllarixCore.createCurrentInstance().setupAndroidAppAndConnect(application, onConfig = {
                if (EllarixGeneratedConfig.apiKey.isNotBlank()) {
                    setApiKey(EllarixGeneratedConfig.apiKey)
                }
                EllarixConfigRegistry.getEffectiveVersion()?.let { resolvedVersion ->
                    if (resolvedVersion.isNotBlank()) {
                        setVersion(resolvedVersion)
                    }
                }
                onConfig?.invoke(this)
            })
        }
    """.trimIndent()

    companion object {
        const val TASK_NAME = "generateEllarixAndroidMonitoringBridge"
        // The file name is constant, so each run overwrites the same generated file.
        const val OUTPUT_FILE_NAME = "EllarixGeneratedAndroidMonitoring.kt"
    }
}
