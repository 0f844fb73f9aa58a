package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.HostOs
import io.ellarix.gradle.internal.findAndroidExtension
import io.ellarix.gradle.internal.invokeMethod
import io.ellarix.gradle.internal.invokeMethodSuccessfully
import io.ellarix.gradle.internal.mergeLegacyVariantsWithComponentsData
import io.ellarix.gradle.internal.readBooleanProperty
import io.ellarix.gradle.internal.readProperty
import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import io.ellarix.gradle.internal.toAndroidVariantModel
import io.ellarix.gradle.internal.toAndroidVariantModelViaComponentsApi
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.DsymFileUploadTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.SetupXcodeDsymTask
import io.ellarix.gradle.xcode.PbxprojParser
import io.ellarix.gradle.xcode.XcodeProjectLocator
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.io.File

/**
 * Gradle plugin that wires Ellarix upload, report, config-generation and Xcode dSYM tasks into a
 * project, using reflection against the Android plugins.
 */
class EllarixPlugin : Plugin<Project> {

    companion object {
        /**
         * Shared by every plugin instance; reading it before it has been assigned throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var LOGGER: EllarixLogger

    }

    private fun hasAndroidPlugin(target: Project): Boolean =
        target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("com.android.library") ||
            target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")

    private fun hasDependency(dependencies: DependencySet, group: String, name: String): Boolean {
        for (dependency in dependencies) {
            // Project dependencies are skipped, so only external modules match on group and name.
            if (dependency !is ProjectDependency && dependency.group == group && dependency.name == name) {
                return true
            }
        }
        return false
    }

    private fun setupVariantOnlyTasks(target: Project, variants: List<AndroidVariantModel>, extension: EllarixExtension) {
        val currentVariant = findCurrentVariant(variants, target)
        // The current variant may be null, so this key can differ from the per-variant keys below;
        // only the dSYM task uses it.
        val currentApiKeyProvider = resolveApiKeyProvider(target, currentVariant, extension)

        if (extension.displayLogs.get()) {
            LOGGER.info("currentVariant: ${currentVariant?.name ?: "null"} - ${currentVariant?.applicationId ?: "null"}")
            LOGGER.info("Ellarix custom project file: ${extension.projectFile.orNull ?: "ellarix.json"}")
            LOGGER.info("Ellarix key: <resolved at execution>")
        }

        // All three must hold, and generateEllarixBuildId must already be registered when this
        // runs, or no carrier tasks are added.
        val isKmpAppWithConfig = isKotlinMultiplatformProject(target) &&
                target.plugins.hasPlugin("com.android.application") &&
                target.tasks.names.contains("generateEllarixBuildId")

        variants.forEach { variant ->
            // For KMP+Android apps: register the per-variant config carrier task
            if (isKmpAppWithConfig) {
                registerKmpAndroidVariantConfigCarrier(target, variant)
            }

            val apiKeyProvider = resolveApiKeyProvider(target, variant, extension)
            createUploadTask(target, variant, apiKeyProvider, extension)
            createBuildReportTask(target, variant, apiKeyProvider, extension)
        }

        // Registered once per project, not per variant, with the key of whichever variant the
        // requested tasks name.
        setupDsymUploadTask(target, currentApiKeyProvider, extension)
    }

    private fun setupDsymUploadTask(target: Project, apiKeyProvider: Provider<ApiKey>, extension: EllarixExtension) {
        target.tasks.register("uploadDsymFile", DsymFileUploadTask::class.java) { task ->
            task.group = "Ellarix"
            task.description = "Uploads iOS dSYM file to Ellarix for crash analysis"

            task.projectId.set(extension.projectId)
            task.apiKey.set(apiKeyProvider)
            // The dSYM configuration is fixed to Debug here regardless of the current variant.
            task.dsym = "Debug"
        }
    }

    /**
     * Registers the task that injects the dSYM upload script into the host Xcode project
     * and, on macOS, wires it into the Kotlin Multiplatform build.
     */
    private fun setupXcodeDsymInjectionTask(target: Project, extension: EllarixExtension) {
        val setupTask = target.tasks.register("setupEllarixXcode", SetupXcodeDsymTask::class.java) { task ->
            task.group = "Ellarix"
            task.description = "Injects the dSYM upload script into the Xcode project Build Phases"

            task.projectRootDir.set(target.rootDir)
            task.ellarixProjectId.set(extension.projectId)
            task.displayLogs.set(extension.displayLogs)
            // The key is resolved lazily: the extension value wins, otherwise the ellarix.key
            // config property is read when the provider is queried.
            task.ellarixKey.set(extension.apiKey.orElse(target.provider { target.readConfigProperty("ellarix.key") }))
        }

        // The setup task exists on every host, but it is chained after the framework embed tasks
        // only on macOS.
        if (!HostOs.isMacOs()) return

        // withPlugin also fires if the multiplatform plugin is applied later, and configureEach
        // covers tasks registered afterwards.
        target.pluginManager.withPlugin("org.jetbrains.kotlin.multiplatform") {
            target.tasks.configureEach { task ->
                if (task.name.startsWith("embedAndSign") && task.name.endsWith("AppleFrameworkForXcode")) {
                    task.finalizedBy(setupTask)
                }
            }
        }
    }

    private fun warnIfXcodeScriptMissing(rootDir: File, isSetupTaskRequested: Boolean) {
        // No warning when the user is already running the setup task.
        if (isSetupTaskRequested) return
        for (layout in XcodeProjectLocator.findProjectLayouts(rootDir)) {
            if (layout.pbxprojFile.exists()) {
                val content = layout.pbxprojFile.readText()
                val hasGradleKmpIntegration = PbxprojParser.parseEmbedAndSignModule(content) != null
                        || PbxprojParser.parseFrameworkSearchPaths(content).isNotEmpty()
                if (hasGradleKmpIntegration && !PbxprojParser.isAlreadyInjected(content)) {
                    LOGGER.warn(
                        "Ellarix: dSYM upload script not configured in Xcode project.\n" +
                        "  Run: ./gradlew setupEllarixXcode\n" +
                        "  This enables automatic crash report symbolication."
                    )
                    // Warn at most once, even if several Xcode projects lack the script.
                    return
                }
            }
        }
    }

    private fun findCurrentVariant(variants: List<AndroidVariantModel>, target: Project): AndroidVariantModel? {
        // First variant, in list order, whose name occurs case-insensitively in any requested task
        // name; null when none does, e.g. for a plain "build".
        return variants.find { variant ->
            target.gradle.startParameter.taskNames.any { task ->
                task.contains(variant.name, ignoreCase = true)
            }
        }
    }

    private fun hasAndroidComposeFeatureEnabled(target: Project): Boolean {
        val hasAndroidPlugin = target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("com.android.library") ||
            target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
        if (!hasAndroidPlugin) return false

        val androidExtension = target.extensions.findByName("android") ?: return false
        val buildFeatures = readProperty(androidExtension, "buildFeatures") ?: return false
        // A missing or null compose flag counts as disabled.
        return readBooleanProperty(buildFeatures, "compose") == true
    }

    private fun getAndroidVariants(target: Project, kind: AndroidPluginKind): List<AndroidVariantModel> {
        val androidExtension = findAndroidExtension(target, kind) ?: return emptyList()
        val getterName = when (kind) {
            AndroidPluginKind.APPLICATION -> "applicationVariants"
            AndroidPluginKind.LIBRARY -> "libraryVariants"
        }
        // A missing getter or a non-iterable value yields no variants rather than an error.
        val variants = readProperty(androidExtension, getterName) as? Iterable<*> ?: run {
            LOGGER.debug("[Ellarix] Android extension for ${target.path} does not expose '$getterName'")
            return emptyList()
        }
        val variantKind = when (kind) {
            AndroidPluginKind.APPLICATION -> AndroidVariantKind.APPLICATION
            AndroidPluginKind.LIBRARY -> AndroidVariantKind.LIBRARY
        }
        // Variants that cannot be converted are dropped.
        return variants.mapNotNull { it.toAndroidVariantModel(variantKind) }
    }

    private fun resolveAndroidVariants(
        target: Project,
        kind: AndroidPluginKind,
        collectedComponentsApiVariants: List<Any>
    ): List<AndroidVariantModel> {
        val variantKind = when (kind) {
            AndroidPluginKind.APPLICATION -> AndroidVariantKind.APPLICATION
            AndroidPluginKind.LIBRARY -> AndroidVariantKind.LIBRARY
        }
        val componentVariants = collectedComponentsApiVariants
            .mapNotNull { it.toAndroidVariantModelViaComponentsApi(variantKind) }
        val legacyVariants = getAndroidVariants(target, kind)
        // The legacy API takes precedence; components data only enriches the legacy variants.
        if (legacyVariants.isNotEmpty()) {
            val source = when (kind) {
                AndroidPluginKind.APPLICATION -> "legacy applicationVariants"
                AndroidPluginKind.LIBRARY -> "legacy libraryVariants"
            }
            LOGGER.debug("[Ellarix] ${target.path}: using $source API")
            return mergeLegacyVariantsWithComponentsData(legacyVariants, componentVariants)
        }
        if (componentVariants.isEmpty()) return emptyList()

        LOGGER.debug("[Ellarix] ${target.path}: using androidComponents onVariants API")
        return componentVariants
    }

    private fun tryRegisterAndroidComponentsConfigGeneration(
        target: Project,
        extension: EllarixExtension,
        kind: AndroidVariantKind,
        outVariants: MutableList<Any>
    ): Boolean {
        // Kotlin Multiplatform projects don't get the generation task here;
        // setupVariantOnlyTasks registers a carrier task for KMP+Android apps instead.
        if (target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) return false
        // The aggregate task is created lazily by the first variant that gets this far, then
        // reused.
        var aggregateTask: TaskProvider<Task>? = null
        val registeredVariantNames = mutableSetOf<String>()

        return try {
            val androidComponentsExtension = target.extensions.findByName("androidComponents") ?: return false
            val selector = invokeMethod(androidComponentsExtension, "selector") ?: return false
            val all = invokeMethod(selector, "all") ?: return false
            // This runs later, when the Android plugin calls back per variant, not during this
            // method.
            val action = Action<Any> { variant ->
                outVariants.add(variant)
                val variantModel = variant.toAndroidVariantModelViaComponentsApi(kind) ?: return@Action

                // Dedupe by variant name so each variant registers its tasks only once.
                if (!registeredVariantNames.add(variantModel.name)) {
                    return@Action
                }

                val task =
                    aggregateTask ?: run {
                        // Avoid overriding a project-defined aggregate task.
                        if (target.tasks.findByName("generateEllarixConfig") != null) return@Action
                        target.tasks.register("generateEllarixConfig") { task ->
                            task.group = "Ellarix"
                            task.description = "Generates Ellarix Configuration"
                        }.also { aggregateTask = it }
                    }

                registerAndroidVariantConfigTaskFromComponentsVariant(
                    target = target,
                    extension = extension,
                    variant = variantModel,
                    variantObject = variant,
                    aggregateTask = task
                )
            }

            // The result reflects only whether onVariants accepted the callback, not whether any
            // task was registered.
            invokeMethodSuccessfully(androidComponentsExtension, "onVariants", all, action)
        } catch (error: Throwable) {
            // Fatal Gradle failures propagate; any other error makes the caller treat this path as
            // unavailable.
            error.throwIfFatalGradleFailure()
            false
        }
    }

    /**
     * Collects variant objects from the androidComponents onVariants API.
     * Unlike tryRegisterAndroidComponentsConfigGeneration, this does NOT register tasks —
     * it only collects variant objects.
     */
    private fun tryCollectComponentsApiVariants(target: Project, outVariants: MutableList<Any>) {
        try {
            val androidComponentsExtension = target.extensions.findByName("androidComponents") ?: return
            val selector = invokeMethod(androidComponentsExtension, "selector") ?: return
            val all = invokeMethod(selector, "all") ?: return
            val action = Action<Any> { variant -> outVariants.add(variant) }

            // Try each two-argument onVariants overload until one succeeds
            val onVariantsMethods = androidComponentsExtension.javaClass.methods
                .filter { it.name == "onVariants" && it.parameterCount == 2 }
            for (method in onVariantsMethods) {
                try {
                    // Public methods of a non-public implementation class would otherwise fail
                    // with IllegalAccessException.
                    method.isAccessible = true
                    method.invoke(androidComponentsExtension, all, action)
                    return
                } catch (error: Throwable) {
                    error.throwIfFatalGradleFailure()
                    // Try next overload
                }
            }
            // Reached only when no two-argument overload exists or every one threw.
            LOGGER.debug("[Ellarix] androidComponents.onVariants(selector, action) not found for ${target.path}")
        } catch (error: Throwable) {
            error.throwIfFatalGradleFailure()
            LOGGER.debug("[Ellarix] tryCollectComponentsApiVariants failed for ${target.path}: $error")
        }
    }

    private fun attachGeneratedSourceDirectoryToComponentsVariant(
        target: Project,
        variantName: String,
        variantObject: Any,
        generateTask: TaskProvider<GenerateEllarixConfigTask>
    ): Boolean {
        // NOTE: This path is best-effort and intentionally tolerant:
        // - variants may not expose Android Components `sources.*`;
        // - failure here must not break Ellarix tasks, since Kotlin compile wiring still works.
        // In that case we keep the pipeline alive and warn that IDE/variant-model visibility may be reduced.
        val outputDirectory: (GenerateEllarixConfigTask) -> DirectoryProperty = { it.generatedConfigDir }
        val sources = readProperty(variantObject, "sources") ?: return false
        val kotlinSourcesEntry = readProperty(sources, "kotlin")
        val javaSourcesEntry = readProperty(sources, "java")
        // Kotlin sources are preferred; Java sources are tried only when there is no Kotlin entry
        // at all, not when the Kotlin call fails.
        val attached = when {
            kotlinSourcesEntry != null -> invokeMethodSuccessfully(
                kotlinSourcesEntry,
                "addGeneratedSourceDirectory",
                generateTask,
                outputDirectory
            )
            javaSourcesEntry != null -> invokeMethodSuccessfully(
                javaSourcesEntry,
                "addGeneratedSourceDirectory",
                generateTask,
                outputDirectory
            )
            else -> false
        }
        if (!attached) {
            LOGGER.warn(
                "[Ellarix] Failed to register generated Ellarix sources through Android Components " +
                    "for variant '$variantName' in ${target.path}. " +
                    "Kotlin compile task wiring remains active, but IDE/variant-model visibility may be reduced."
            )
        }
        return attached
    }

}
