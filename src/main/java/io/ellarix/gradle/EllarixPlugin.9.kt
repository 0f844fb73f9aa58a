package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.gradle.internal.ProjectApiKey
import io.ellarix.gradle.internal.SimpleApiKey
import io.ellarix.gradle.internal.conventionalAndroidProductionSources
import io.ellarix.gradle.internal.embedBuildIdIntoR8Output
import io.ellarix.gradle.internal.registerBuildIdTask
import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixVariantConfigTask
import io.ellarix.gradle.task.MappingFileUploadTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class EllarixPlugin : Plugin<Project> {

    companion object {
        private val LOGGER =
            EllarixLogger("EllarixPlugin")
    }

    /**
     * Lazily resolves the API key, in order, from:
     * 1. Gradle property "ELLARIX_API_KEY"
     * 2. Environment variable "ELLARIX_API_KEY"
     * 3. The Ellarix keys loaded from the project's config file
     *
     * A resolution failure is logged and yields no key, unless an explicit projectFile is set.
     */
    private fun resolveApiKeyProvider(
        target: Project,
        currentVariant: AndroidVariantModel?,
        extension: EllarixExtension,
    ): Provider<ApiKey?> {
        // Both providers are created eagerly but read with orNull only inside the lambda below, so
        // the property and environment lookups happen when the key provider is queried, not at
        // configuration time.
        val propGradle = target.providers.gradleProperty("ELLARIX_API_KEY")
        val propEnv = target.providers.environmentVariable("ELLARIX_API_KEY")
        // Only Exception is caught; Errors always propagate. On failure with no projectFile, the
        // provider yields null and dependent tasks see no key.
        return target.provider {
            try {
                resolveApiKeyInternal(
                    target,
                    currentVariant,
                    extension,
                    propGradle.orNull,
                    propEnv.orNull,
                )
            } catch (e: Exception) {
                // Do not fail the whole build graph just because a config file cannot be parsed when no explicit projectFile was provided.
                if (extension.projectFile.orNull.isNullOrBlank()) {
                    LOGGER.error("[Ellarix] API key resolution failed for ${target.path}: $e")
                    null
                } else {
                    // With an explicit projectFile, a parse or load failure fails the build
                    // instead of silently giving no key.
                    throw e
                }
            }
        }
    }

    @Suppress("CognitiveComplexMethod")
    private fun resolveApiKeyInternal(
        target: Project,
        currentVariant: AndroidVariantModel?,
        extension: EllarixExtension,
        propertyKey: String?,
        environmentKey: String?,
    ): ApiKey? {
        val currentAppId = currentVariant?.applicationId
        val currentVariantName = currentVariant?.name ?: "<none>"
        val currentFlavorCandidates =
            currentVariant?.let { variant ->
                EllarixConfigUtils.androidVariantFlavorCandidates(variant.name, variant.productFlavors, variant.buildTypeName)
            }.orEmpty()
        if (extension.displayLogs.get()) {
            LOGGER.info("---")
            LOGGER.info("current applicationId: ${currentAppId ?: "null"}")
            LOGGER.info("current variant: ${currentVariant?.name ?: "null"}")
            LOGGER.info("current productFlavors: ${currentVariant?.productFlavors ?: emptyList<String>()}")
            LOGGER.info("current selected flavor candidates: $currentFlavorCandidates")
            LOGGER.info("current buildType: ${currentVariant?.buildTypeName ?: "null"}")
            LOGGER.info("---")
        }

        // 1. Check explicit Gradle property override
        propertyKey?.takeIf { it.isNotBlank() }?.let {
            // A blank property is ignored, so an empty ELLARIX_API_KEY falls through to the
            // environment and then to the config file.
            return SimpleApiKey(it, ApiKeySource.GRADLE_PROPERTY)
        }
        // 2. Check explicit environment variable override
        environmentKey?.takeIf { it.isNotBlank() }?.let {
            return SimpleApiKey(it, ApiKeySource.ENVIRONMENT)
        }

        // 3. Load the configured Ellarix keys
        val projectFilePath = extension.projectFile.orNull

        val loadedKeys =
            loadAllEllarixKeys(
                target = target,
                explicitPath = projectFilePath,
            )

        // 4. Variant-aware multi-key selection.
        // When at least one key exists, enforce selector-based selection.
        // No fallback to the first key is allowed if both variant and isDefault fallback are ambiguous.
        if (loadedKeys.isNotEmpty()) {
            // Without an applicationId and without flavor candidates, for example when there is no
            // variant, variant matching has nothing to match on, so the non-variant policy
            // decides.
            if (currentAppId == null && currentFlavorCandidates.isEmpty()) {
                if (extension.displayLogs.get()) {
                    LOGGER.info("No Android variant identity available; using non-variant current-config policy")
                }
                val selection = EllarixConfigUtils.selectNonVariantCurrentConfig(loadedKeys)
                selection.selected?.let { config ->
                    val selectedKeyValue =
                        EllarixConfigUtils.describeSelectedKey(
                            keys = loadedKeys,
                            selected = config,
                            selection = selection,
                            appId = null,
                            productFlavors = emptyList(),
                        )
                    // Lifecycle level makes the chosen key visible in normal build output, without
                    // --info.
                    target.logger.lifecycle("[Ellarix] Selected key for API key resolution: $selectedKeyValue")
                    return ProjectApiKey(config)
                }
                if (selection.conflicting.isNotEmpty()) {
                    LOGGER.error(
                        "[Ellarix] Invalid Ellarix config for non-variant context: " +
                            "multiple keys remain eligible (${selection.conflicting.joinToString { config -> config.appId }}). " +
                            "Use a single key, or mark exactly one shared fallback key as isDefault=true.",
                    )
                } else {
                    LOGGER.error(
                        "[Ellarix] Multiple Ellarix keys found but no active Android variant identity is available. " +
                            "Use a single key, or mark exactly one shared fallback key as isDefault=true.",
                    )
                }
                // Never falls back to the first loaded key; an unresolved choice yields no key.
                return null
            }
            val selection = EllarixConfigUtils.selectVariantConfig(loadedKeys, currentAppId, currentFlavorCandidates)
            selection.selected?.let { config ->
                val selectedKeyValue =
                    EllarixConfigUtils.describeSelectedKey(
                        keys = loadedKeys,
                        selected = config,
                        selection = selection,
                        appId = currentAppId,
                        productFlavors = currentFlavorCandidates,
                    )
                target.logger.lifecycle("[Ellarix] Selected key for API key resolution: $selectedKeyValue")
                return ProjectApiKey(config)
            }
            // conflicting is non-empty here, so first() below cannot throw.
            if (selection.conflicting.isNotEmpty()) {
                LOGGER.error(
                    "[Ellarix] Ambiguous Ellarix key match for variant '$currentVariantName' " +
                        "(applicationId='${currentAppId ?: "<none>"}', flavorCandidates='${EllarixConfigUtils.describeFlavorCandidates(currentFlavorCandidates)}'). " +
                        "Conflicting keyIds: ${selection.conflicting.joinToString { config -> config.appId }}. " +
                        "Conflicting selector: ${EllarixConfigUtils.describeSelector(selection.conflicting.first())}.",
                )
            } else {
                LOGGER.error(
                    "[Ellarix] No Ellarix key matched variant '$currentVariantName' " +
                        "(applicationId='${currentAppId ?: "<none>"}', flavorCandidates='${EllarixConfigUtils.describeFlavorCandidates(currentFlavorCandidates)}'). " +
                        "Multi-key selection matches package first, uses flavor only to refine multiple same-package keys, " +
                        "and uses isDefault=true only as the final fallback.",
                )
            }
            // Same rule as the non-variant branch: no match or an ambiguous match gives null
            // rather than an arbitrary key.
            return null
        }

        // 5. No key found
        LOGGER.errorOnce(
            "[Ellarix] SDK API key could not be resolved. " +
                "Add 'ellarix.json' or ellarix { projectFile = \"...\" } to the app/runtime module that starts the SDK, " +
                "or provide 'ELLARIX_API_KEY'. " +
                "Feature modules may apply the plugin for Compose instrumentation without owning keys. " +
                "See https://docs.example.",
        )
        return null
    }

    /**
     * Blank key values count as absent, and any other ApiKey subtype has no plaintext value.
     */
    private fun ApiKey.asPlaintextOrNull(): String? = when (this) {
        is SimpleApiKey -> value.takeIf { it.isNotBlank() }
        is ProjectApiKey -> value.apiKey.takeIf { it.isNotBlank() }
        else -> null
    }

    /**
     * Only keys loaded from the config carry an appId; override keys always give null.
     */
    private fun ApiKey.appIdOrNull(): String? = (this as? ProjectApiKey)?.value?.appId?.takeIf { it.isNotBlank() }

    private fun registerAndroidVariantBuildIdTask(
        target: Project,
        variant: AndroidVariantModel,
    ): TaskProvider<GenerateEllarixBuildIdTask> {
        // For example "freeDebug" becomes "FreeDebug", the suffix used in the generated task
        // names.
        val capitalizedVariantName = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        return registerBuildIdTask(
            target = target,
            taskVariantSuffix = capitalizedVariantName,
            outputDirectoryName = variant.name,
            variantName = variant.name,
            runtimeClasspathConfigurationName = "${variant.name}RuntimeClasspath",
            registrationVariant = variant,
            androidProductionSourceFiles = conventionalAndroidProductionSources(target, variant),
        )
    }

    /**
     * Register `generateEllarixBuildId<Variant>` for an Android variant of a KMP
     * project, using the output of the common `generateEllarixBuildId` task as its
     * production source files. See [registerBuildIdTask].
     */
    private fun registerKmpAndroidVariantBuildIdTask(
        target: Project,
        variant: AndroidVariantModel,
    ): TaskProvider<GenerateEllarixBuildIdTask> {
        // named() throws if the umbrella generateEllarixBuildId task is not registered yet, so it
        // must be registered before any KMP variant task.
        val umbrellaBuildIdFile =
            target.tasks
                .named("generateEllarixBuildId", GenerateEllarixBuildIdTask::class.java)
                .flatMap { it.buildIdFile }
        return registerBuildIdTask(
            target = target,
            taskVariantSuffix = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() },
            outputDirectoryName = "variant-${variant.name}",
            variantName = variant.name,
            runtimeClasspathConfigurationName = "${variant.name}RuntimeClasspath",
            registrationVariant = variant,
            androidProductionSourceFiles = target.files(umbrellaBuildIdFile),
        )
    }

    /**
     * Register `generateEllarixVariantConfig<Variant>` for an Android variant of a KMP
     * project. Its generated sources are added to the matching
     * `compile<Variant>KotlinAndroid` task.
     */
    @Suppress("MaxLineLength")
    private fun registerKmpAndroidVariantConfigCarrier(
        target: Project,
        variant: AndroidVariantModel,
    ) {
        val variantNameCapitalized = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val generatedDir = target.layout.buildDirectory.dir("generated/ellarix/variant-${variant.name}/kotlin")
        val buildIdTask = registerKmpAndroidVariantBuildIdTask(target, variant)
        val task =
            target.tasks.register("generateEllarixVariantConfig$variantNameCapitalized", GenerateEllarixVariantConfigTask::class.java) {
                it.outputDirectory.set(generatedDir)
                it.variantName.set(variant.name)
                it.appId.set(variant.applicationId)
                it.buildType.set(variant.buildTypeName)
                it.flavors.set(variant.productFlavors)
                it.buildId.set(buildIdTask.flatMap { task -> task.buildId })
                // An unknown minification state (null) is treated as not requested.
                it.minificationRequested.set(variant.isMinifyEnabled ?: false)
                // Explicit dependency alongside the provider wiring, so the build ID task always
                // runs before config generation.
                it.dependsOn(buildIdTask)
            }

        // For example "compileFreeDebugKotlinAndroid"; only the compile task with exactly this
        // name receives the generated sources.
        val compileTaskName = "compile${variantNameCapitalized}KotlinAndroid"
        val generatedKotlinSources = task.flatMap { it.generatedSources }
        configureKotlinJvmAndAndroidTasks(target.tasks) { carrierCandidate ->
            if (carrierCandidate.name != compileTaskName) return@configureKotlinJvmAndAndroidTasks
            // Without this dependency the compile task could run before its added sources exist.
            carrierCandidate.dependsOn(task)
            invokeTaskMethod(carrierCandidate, "source", generatedKotlinSources)
        }
    }

    private fun bakedBuildIdTask(
        target: Project,
        variant: AndroidVariantModel,
    ): TaskProvider<GenerateEllarixBuildIdTask> =
        if (isKotlinMultiplatformProject(target)) {
            registerKmpAndroidVariantBuildIdTask(target, variant)
        } else {
            registerAndroidVariantBuildIdTask(target, variant)
        }

    /**
     * Returns null for KMP projects, so callers treat only non-KMP variants as having a baked
     * config variant.
     */
    private fun bakedConfigVariant(
        target: Project,
        variant: AndroidVariantModel,
    ): AndroidVariantModel? = if (isKotlinMultiplatformProject(target)) null else variant

    /**
     * Registers `uploadMappingFile<Variant>` for a minified variant, embeds the build ID
     * into the R8 output and, when mapping upload is enabled, runs the upload after
     * `assemble<Variant>` and `bundle<Variant>`.
     */
    @Suppress("LongMethod", "CognitiveComplexMethod")
    private fun createUploadTask(
        target: Project,
        variant: AndroidVariantModel,
        apiKeyProvider: Provider<ApiKey?>,
        extension: EllarixExtension,
    ) {
        // "!= true" also skips variants whose minification state is unknown (null).
        if (variant.isMinifyEnabled != true) {
            LOGGER.info("Minifying disabled/unknown for variant ${variant.name}, no upload task created")
            return
        }
        if (!extension.enabled.get()) {
            LOGGER.info("Extension disabled for variant ${variant.name}, no upload task created")
            return
        }
        val variantNameCapitalized = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val uploadTaskName = "uploadMappingFile$variantNameCapitalized"

        // Resolved once here, outside the lazy task configuration, and shared by the upload task
        // and the producer wiring.
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)
        // The same build ID task feeds both the upload and the R8 embedding, so the uploaded
        // mapping and the shipped output carry one build ID.
        val uploadBuildIdTask = bakedBuildIdTask(target, variant)
        val uploadTask =
            target.tasks.register(uploadTaskName, MappingFileUploadTask::class.java) {
                configureMappingFileUpload(
                    apiKeyProvider = apiKeyProvider,
                    target = target,
                    extension = extension,
                    variant = variant,
                    buildIdTask = uploadBuildIdTask,
                    extensionConfiguration = extensionConfiguration,
                    task = it,
                )
            }

        // Producer wiring and build ID embedding happen even when uploadMappingFile is false; only
        // the automatic finalizer hookup below depends on that flag.
        wireMappingUploadProducers(target, uploadTask, variant, extensionConfiguration)
        val embedBuildIdProvider = uploadBuildIdTask.flatMap { it.buildIdFile }
        embedBuildIdIntoR8Output(target, variant, embedBuildIdProvider)

        if (extension.uploadMappingFile.get()) {
            LOGGER.info("Upload mapping files after 'assemble$variantNameCapitalized'")
            // A missing task is skipped; fatal Gradle failures still propagate.
            val assembleTask =
                try {
                    target.tasks.named("assemble$variantNameCapitalized", Task::class.java)
                } catch (error: Throwable) {
                    throwIfFatalGradleFailure(error)
                    null
                }
            // finalizedBy runs the upload after assemble completes; the upload task can still be
            // run on its own.
            assembleTask?.configure { it.finalizedBy(uploadTask) }
            val bundleTask =
                try {
                    // Handled like assemble: a variant without a bundle task just gets no
                    // finalizer here.
                    target.tasks.named("bundle$variantNameCapitalized", Task::class.java)
                } catch (error: Throwable) {
                    throwIfFatalGradleFailure(error)
                    null
                }
            bundleTask?.configure { it.finalizedBy(uploadTask) }
        }
    }

}
