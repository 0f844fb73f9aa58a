package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.publicMethod
import io.ellarix.gradle.internal.publicMethodOrNull
import io.ellarix.gradle.internal.publicSingleParameterMethod
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.BuildReportTask
import io.ellarix.gradle.task.DsymFileUploadTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.EllarixVerifyComposeInstrumentationTask
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.gradle.task.SetupXcodeDsymTask
import io.ellarix.sdk.ApplicationConfig
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildServiceSpec

class EllarixPlugin : Plugin<Project> {

    // Adds a generated source directory to a Kotlin source set, resolved reflectively.
    private fun addKotlinSourceDirectory(
        kotlinExtension: Any,
        sourceSetName: String,
        sourceDirectory: Provider<Directory>,
    ) {
        // Any reflective failure becomes a GradleException naming the source set, so a missing
        // accessor or an unknown source set name fails the build instead of silently skipping the
        // generated sources.
        try {
            val sourceSets = kotlinExtension.javaClass.publicMethod("getSourceSets").invoke(kotlinExtension)
            val sourceSet = sourceSets.javaClass.publicMethod("getByName", String::class.java).invoke(sourceSets, sourceSetName)
            val kotlinSourceDirectorySet = sourceSet.javaClass.publicMethod("getKotlin").invoke(sourceSet)
            kotlinSourceDirectorySet.javaClass.publicSingleParameterMethod("srcDir").invoke(kotlinSourceDirectorySet, sourceDirectory)
        } catch (error: Exception) {
            throw GradleException("Failed to add Ellarix generated sources to Kotlin source set '$sourceSetName'", error)
        }
    }

    /**
     * Returns an empty set when the extension has no readable source sets, so callers must treat
     * empty as "unknown" and not as "none".
     */
    private fun Any.kotlinSourceSetNames(): Set<String> =
        try {
            val sourceSets = javaClass.publicMethod("getSourceSets").invoke(this)
            @Suppress("UNCHECKED_CAST")
            sourceSets.javaClass.publicMethod("getNames").invoke(sourceSets) as Set<String>
        } catch (error: Exception) {
            LOGGER.debug("[Ellarix] Could not inspect Kotlin source sets from ${javaClass.name}: $error")
            emptySet()
        }

    /**
     * Returns one name per distinct platform type, in the order the targets are first seen. Null
     * targets and targets without a platform type are dropped, and any failure yields an empty
     * set.
     */
    private fun Any.kotlinTargetPlatformTypes(): Set<String> =
        try {
            val targets = javaClass.publicMethod("getTargets").invoke(this) as Iterable<*>
            targets.mapNotNullTo(LinkedHashSet()) { target ->
                val platformType = target?.javaClass?.methods
                    ?.filter { it.name == "getPlatformType" && it.parameterTypes.isEmpty() }
                    ?.let { target.javaClass.publicMethodOrNull(it) }
                    ?.invoke(target)
                // Prefers the platform type's getName() result and falls back to its toString()
                // when no such method resolves.
                platformType?.javaClass?.methods
                    ?.filter { it.name == "getName" && it.parameterTypes.isEmpty() }
                    ?.let { platformType.javaClass.publicMethodOrNull(it) }
                    ?.invoke(platformType)
                    ?.toString()
                    ?: platformType?.toString()
            }
        } catch (error: Exception) {
            LOGGER.debug("[Ellarix] Could not inspect Kotlin target platform types from ${javaClass.name}: $error")
            emptySet()
        }

    companion object {
        /**
         * Must be assigned before any helper here logs; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var LOGGER: EllarixLogger

        /**
         * The spec must belong to EllarixBuildReportService, otherwise this cast throws
         * ClassCastException.
         */
        private fun setRootProjectDirParam(target: Project, spec: BuildServiceSpec<*>) {
            (spec.parameters as EllarixBuildReportService.Params).rootProjectDir.set(target.rootProject.projectDir.absolutePath)
        }

        private fun wireReportToConfigTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: GenerateEllarixConfigTask,
        ) {
            task.buildReport.set(serviceProvider)
            // Declaring the service usage lets Gradle apply the service's lifecycle and
            // parallel-usage limits to this task; setting the property alone does not.
            task.usesService(serviceProvider)
        }

        private fun wireReportToMappingUploadTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: MappingFileUploadTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        private fun wireReportToDsymUploadTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: DsymFileUploadTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        private fun wireReportToBuildReportTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            project: Project,
            task: BuildReportTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
            // Pass the offline flag and a per-task throttle marker file to the report task.
            task.offline.set(project.gradle.startParameter.isOffline)
            // The file name includes the task name, so two report tasks never share throttle
            // state. For example, a task named "report" uses
            // build/ellarix/build-report-throttle-report.marker.
            task.throttleMarkerFile.set(
                project.layout.buildDirectory.file(
                    "ellarix/build-report-throttle-${task.name}.marker",
                ),
            )
        }

        private fun wireReportToVerifyTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: EllarixVerifyComposeInstrumentationTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        private fun wireReportToSetupXcodeDsymTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: SetupXcodeDsymTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        // Configures the project at most once, whichever supported plugin triggers it first.
        private fun applyConfigureIfSupportedLater(
            configured: AtomicBoolean,
            plugin: EllarixPlugin,
            target: Project,
            extension: EllarixExtension,
        ) {
            // compareAndSet lets exactly one caller win, even when several supported plugins
            // trigger this.
            if (configured.compareAndSet(false, true)) {
                plugin.configureSupportedProject(target, extension)
            }
        }

        /**
         * Every supported plugin routes through the same once-only guard, so the order in which
         * plugins are applied does not matter.
         */
        private fun onSupportedPluginApplied(
            configured: AtomicBoolean,
            plugin: EllarixPlugin,
            target: Project,
            extension: EllarixExtension,
            appliedPlugin: AppliedPlugin,
        ) {
            applyConfigureIfSupportedLater(configured, plugin, target, extension)
        }

        private fun setupCompilerPluginConfigureIfReady(
            configured: AtomicBoolean,
            extension: EllarixExtension,
            target: Project,
            plugin: EllarixPlugin,
            composeDetected: Property<Boolean>,
            compilerPluginWired: Property<Boolean>,
        ) {
            // The flag is set only after the compiler plugin is wired below. Early returns before
            // that point leave it false so a later call can retry.
            if (configured.get()) {
                // Compiler plugin already wired by an earlier call.
                return
            }
            val debug = extension.displayLogs.get()

            if (debug) {
                LOGGER.debug("[Ellarix] ========== DEBUG: COMPILER PLUGIN SETUP ==========")
                LOGGER.debug("[Ellarix] Project: ${target.path}")
                LOGGER.debug("[Ellarix] Configuration:")
                LOGGER.debug("[Ellarix]   - composeInstrumentation: ${extension.composeInstrumentation.get()}")
                LOGGER.debug("[Ellarix]   - enabled: ${extension.enabled.get()}")
            }

            // Check if compose instrumentation is enabled
            if (!extension.composeInstrumentation.get()) {
                if (debug) LOGGER.debug("[Ellarix]   ⚠ composeInstrumentation = false - skipping compiler plugin setup")
                LOGGER.info("skip Compose Navigation")
                return
            }

            // Detect Compose compiler: Gradle Plugin, JetBrains Compose, or Android buildFeatures
            val hasComposeCompilerPlugin = target.plugins.hasPlugin("org.jetbrains.kotlin.plugin.compose")
            val hasJetBrainsCompose = target.plugins.hasPlugin("org.jetbrains.compose")
            val hasAndroidPlugin = target.plugins.hasPlugin("com.android.application") ||
                target.plugins.hasPlugin("com.android.library") ||
                target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
            // The Android feature lookup runs only when an Android plugin is applied, because the
            // && short-circuits.
            val hasAndroidComposeFeature = hasAndroidPlugin && plugin.hasAndroidComposeFeatureEnabled(target)

            val shouldEnableInstrumentation = hasComposeCompilerPlugin ||
                hasJetBrainsCompose ||
                hasAndroidComposeFeature

            if (shouldEnableInstrumentation) {
                // This is only ever set to true here. A later call that detects no Compose never
                // clears it.
                composeDetected.set(true)
            }
            if (debug) {
                LOGGER.debug("[Ellarix] Compose Detection:")
                LOGGER.debug("[Ellarix]   - Compose Compiler Plugin (kotlin.plugin.compose): $hasComposeCompilerPlugin")
                LOGGER.debug("[Ellarix]   - JetBrains Compose (org.jetbrains.compose): $hasJetBrainsCompose")
                LOGGER.debug("[Ellarix]   - Android buildFeatures.compose: $hasAndroidComposeFeature")
                LOGGER.debug("[Ellarix]   - shouldEnableInstrumentation: $shouldEnableInstrumentation")
            }

            if (!shouldEnableInstrumentation) {
                if (debug) {
                    LOGGER.debug("[Ellarix]   ⚠ No Compose framework detected - skipping compiler plugin")
                    LOGGER.debug("[Ellarix]     To enable instrumentation, add one of:")
                    LOGGER.debug("[Ellarix]       - org.jetbrains.kotlin.plugin.compose plugin")
                    LOGGER.debug("[Ellarix]       - org.jetbrains.compose plugin")
                    LOGGER.debug("[Ellarix]       - android { buildFeatures { compose = true } }")
                }
                return
            }

            // Detect Kotlin plugins: JVM/Android vs KMP
            val hasKotlinAndroid = target.plugins.hasPlugin("org.jetbrains.kotlin.android")
            val hasKotlinJvm = target.plugins.hasPlugin("org.jetbrains.kotlin.jvm")
            val hasKotlinMultiplatform = target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
            // A "kotlin" extension without any Kotlin plugin id is what marks built-in Kotlin on
            // an Android project below.
            val hasKotlinExtension = target.extensions.findByName("kotlin") != null

            // AGP 9.0+ : "kotlin-android" puede estar embebido dentro de com.android.application.
            val hasAgp9BuiltInKotlin = hasAndroidPlugin && !hasKotlinAndroid && !hasKotlinJvm && !hasKotlinMultiplatform && hasKotlinExtension

            // This returns without touching the flag, so the call can succeed once a Kotlin plugin
            // is applied later.
            if (!hasKotlinAndroid && !hasKotlinJvm && !hasKotlinMultiplatform && !hasAgp9BuiltInKotlin) {
                if (debug) LOGGER.debug("[Ellarix]   ⚠ Kotlin plugin not detected yet - deferring")
                return
            }

            if (debug) LOGGER.debug("[Ellarix]   ✓ Compose detected - enabling compiler plugin instrumentation")

            // Tracks whether this call enabled the compiler plugin.
            var isKcpEnabled = false
            // Configurar Kotlin Compiler Plugin
            when {
                // Multiplatform wins. A project that also has kotlin.android or kotlin.jvm goes to
                // the KMP branch.
                !hasKotlinMultiplatform && (hasKotlinAndroid || hasKotlinJvm || hasAgp9BuiltInKotlin) -> {
                    if (debug) LOGGER.debug("[Ellarix]   Configuring JVM/Android Kotlin compiler plugin...")
                    isKcpEnabled = plugin.configureAndroidKotlinCompilerPlugin(target, extension, debug, hasAgp9BuiltInKotlin)
                }
                hasKotlinMultiplatform -> {
                    if (debug) LOGGER.debug("[Ellarix]   Configuring KMP Kotlin compiler plugin...")
                    isKcpEnabled = plugin.configureKmpKotlinCompilerPlugin(target, extension, debug)
                }
            }

            // This block only logs. A disabled extension does not stop the marker wiring below
            // when the compiler plugin was enabled.
            if (!isKcpEnabled && !hasAndroidPlugin) {
                LOGGER.error("The Ellarix Platform plugin is applied on a non android application or library project")
            } else {
                if (!extension.enabled.get()) {
                    LOGGER.info("Ellarix extension disabled, no upload task created, no Compose instrumentation applied")
                }
            }

            // Register a marker task recording that the compiler plugin was wired and make
            // the Kotlin compile tasks depend on it.
            if (isKcpEnabled) {
                // After this, every later call returns at the top, so the marker task is
                // registered at most once per project.
                configured.set(true)
                compilerPluginWired.set(true)

                val markerFile = target.layout.buildDirectory
                    .file("ellarix/compiler-plugin-wired.marker")
                val markerTask = target.tasks.register("ellarixCompilerPluginWiredMarker") { task ->
                    task.group = "Ellarix Platform"
                    task.description = "Produces a marker confirming the Ellarix compiler plugin was wired"
                    // Declaring the output lets Gradle treat the task as up to date once the
                    // marker exists.
                    task.outputs.file(markerFile)
                    task.doLast {
                        val out = markerFile.get().asFile
                        // The ellarix directory under build may not exist yet on a clean build.
                        out.parentFile.mkdirs()
                        out.writeText("compiler-plugin-configured")
                    }
                }

                with(plugin) {
                    // JVM/Android, common, native and JS compile tasks all depend on the marker,
                    // so it runs before any Kotlin compilation.
                    target.tasks.configureKotlinJvmAndAndroidTasks {
                        dependsOn(markerTask)
                    }
                    target.tasks.configureKotlinCommonTasks {
                        dependsOn(markerTask)
                    }
                    target.tasks.configureKotlinNativeTasks {
                        dependsOn(markerTask)
                    }
                    target.tasks.configureKotlinJsTasks {
                        dependsOn(markerTask)
                    }
                }
            }

        }

        /**
         * An explicit path is resolved against the project directory and must exist, with no
         * fallback to the default. Without one, ellarix.json in the project directory is used if
         * present, and otherwise the list comes back empty.
         */
        private fun loadAllEllarixKeys(target: Project, explicitPath: String?): List<ApplicationConfig> {
            val allKeys = mutableListOf<ApplicationConfig>()
            val loadedFiles = mutableListOf<File>()

            if (!explicitPath.isNullOrBlank()) {
                val explicitFile = target.layout.projectDirectory.file(explicitPath).asFile
                if (explicitFile.exists()) {
                    loadAllEllarixKeysProcessFile(loadedFiles, allKeys, explicitFile, isExplicit = true)
                    // Returns early, so the default ellarix.json is never read when an explicit
                    // file is given.
                    return allKeys
                } else {
                    throw GradleException(
                        "[Ellarix] Explicit config file not found: '$explicitPath'\n" +
                            "  Looked at: ${explicitFile.absolutePath}\n" +
                            "  Please verify the path in your ellarix { projectFile = \"...\" } configuration.",
                    )
                }
            }

            val defaultFile = target.layout.projectDirectory.file("ellarix.json").asFile
            if (defaultFile.exists()) {
                loadAllEllarixKeysProcessFile(loadedFiles, allKeys, defaultFile, isExplicit = false)
            }

            if (loadedFiles.isNotEmpty()) {
                // Only the first loaded file's name is logged, and nothing is logged when no file
                // was found.
                LOGGER.info("[Ellarix] Loaded keys from ${loadedFiles.first().name}")
            }

            return allKeys
        }

    }
}
