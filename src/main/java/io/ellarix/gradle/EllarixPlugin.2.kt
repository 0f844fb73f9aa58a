package io.ellarix.gradle

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.KotlinMultiplatformAndroidComponentsExtension
import com.android.build.api.variant.LibraryAndroidComponentsExtension
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.gradle.internal.catchingOptionalGradleApi
import io.ellarix.gradle.internal.kmpProductionSources
import io.ellarix.gradle.internal.registerBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixAndroidMonitoringBridgeTask
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.EllarixVerifyGeneratedConfigOwnershipTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.withType

/**
 * Gradle plugin that registers a task named generateEllarixConfig for Kotlin Multiplatform,
 * Android and Kotlin JVM projects. For Android applications that task is a per-variant aggregate,
 * and every registration path guards on that name so the task is created only once per project.
 */
open class EllarixPlugin : Plugin<Project> {

    private fun Project.registerOwnershipVerification(
        extension: EllarixExtension,
        classpathFinder: (Project) -> List<Configuration>,
        buildTaskName: String,
    ) {
        val verificationTask = tasks.register<EllarixVerifyGeneratedConfigOwnershipTask>(
            "ellarixVerifyGeneratedConfigOwnership",
        ) {
            group = "verification"
            description = "Verifies generated Ellarix config ownership for ${this@registerOwnershipVerification.path}."
        }
        // Inputs are attached only after every project has been evaluated, so projectFile and the
        // configurations returned by classpathFinder reflect the final build scripts.
        gradle.projectsEvaluated {
            verificationTask.configure {
                inputs.property("ellarixProjectFile", extension.projectFile)
                classpathFinder(this@registerOwnershipVerification).forEach { inputs.files(it) }
            }
        }
        // matching plus configureEach also catches a task with that name that is registered after
        // this call.
        tasks.matching { it.name == buildTaskName }.configureEach { dependsOn(verificationTask) }
    }

    private fun registerKmpConfigTask(
        target: Project,
        extension: EllarixExtension,
        kmpExtension: Any,
    ): TaskProvider<out Task> {
        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/commonMain/kotlin")
        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        val resolvedConfiguredJsonAbsolutePathProvider =
            configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider)
        val resolvedConfiguredJsonFiles =
            configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider)
        val buildIdTask = registerBuildIdTask(
            target,
            "",
            "commonMain",
            null,
            null,
            productionSources = kmpProductionSources(target, kmpExtension),
        )
        val generateTask = target.tasks.register<GenerateEllarixConfigTask>("generateEllarixConfig") {
            explicitProjectFilePath.set(extension.projectFile)
            configuredJsonFilePath.set(resolvedConfiguredJsonFilePathProvider)
            configuredJsonAbsolutePath.set(resolvedConfiguredJsonAbsolutePathProvider)
            configuredJsonFiles.from(resolvedConfiguredJsonFiles)
            buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
            versionName.set(extension.composeVersion)
            obfuscate.set(extension.obfuscateGeneratedConfig)
            buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
            displayLogs.set(extension.displayLogs)
            configuredSite.set(resolveExtensionConfiguration(extension, null).site)
            buildConfigPackageName.set(target.provider { detectAndroidBuildConfigPackageName(target).orEmpty() })
            flavorName.set("")
            kmpMode.set(true)
            outputDirectory.set(outputDir)
            strictGeneration.set(target.provider {
                // Strict generation turns on when either the system property or the environment
                // variable holds any non-blank value. Even "false" enables it, since only
                // blankness is checked.
                !System.getProperty("ellarix.strict").isNullOrBlank() ||
                        !System.getenv("ELLARIX_STRICT").isNullOrBlank()
            })
        }
        // Deferred because the bridge needs the Android application plugin and an androidMain
        // source set, and either may only appear later in the build script.
        target.afterEvaluate {
            registerKmpAndroidMonitoringBridgeTask(target, kmpExtension, generateTask)
        }
        // Shared commonMain source set fans out to every KMP platform automatically.
        addKotlinSourceDirectory(kmpExtension, "commonMain", outputDir)
        configureKotlinJvmAndAndroidTasks(target.tasks) { dependsOn(generateTask) }
        configureKotlinCommonTasks(target.tasks) { dependsOn(generateTask) }
        configureKotlinJsTasks(target.tasks) { dependsOn(generateTask) }
        configureKotlinNativeTasks(target.tasks) { dependsOn(generateTask) }
        wireGeneratedConfigToKotlinIdeImport(target, generateTask)
        LOGGER.info("Registered generateEllarixConfig for KMP (commonMain)")
        return generateTask
    }

    private fun registerKmpAndroidMonitoringBridgeTask(
        target: Project,
        kmpExtension: Any,
        aggregateGenerateTask: TaskProvider<GenerateEllarixConfigTask>,
    ): TaskProvider<GenerateEllarixAndroidMonitoringBridgeTask>? {
        val bridgeTasks = target.tasks.withType(GenerateEllarixAndroidMonitoringBridgeTask::class.java)
        // A failed lookup gives null, which is treated as "not registered yet". A second call
        // therefore returns the existing task instead of registering a duplicate.
        val existing = catchingOptionalGradleApi {
            bridgeTasks.named(
                "generateEllarixAndroidMonitoringBridge",
                GenerateEllarixAndroidMonitoringBridgeTask::class.java,
            )
        }.getOrNull()
        if (existing != null) {
            return existing
        }
        // The bridge is generated only for Android applications. Libraries return null.
        if (!target.plugins.hasPlugin("com.android.application")) {
            return null
        }
        val sourceSets = kotlinSourceSetNames(kmpExtension)
        // Without an androidMain source set the generated directory has no place to be attached.
        if ("androidMain" !in sourceSets) {
            return null
        }

        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/androidMain/kotlin")
        val bridgeTask = target.tasks.register<GenerateEllarixAndroidMonitoringBridgeTask>(
            "generateEllarixAndroidMonitoringBridge",
        ) {
            outputDirectory.set(outputDir)
        }

        addKotlinSourceDirectory(kmpExtension, "androidMain", outputDir)

        // get() fixes the output File at this point, so a later change to the build directory is
        // not followed here. The provider-based wiring below stays lazy.
        val androidSourceSetAttached = attachGeneratedKmpAndroidSourceSet(
            target,
            "androidMain",
            "main",
            outputDir.get().asFile,
            AndroidPluginKind.APPLICATION,
        )
        if (!androidSourceSetAttached) {
            LOGGER.warn(
                "[Ellarix] Could not wire generated KMP Android monitoring bridge into Android/Kotlin source sets for ${target.path}"
            )
        }

        wireKmpAndroidMonitoringBridgeToCompilationTasks(target, bridgeTask, outputDir)
        // Running the aggregate generateEllarixConfig also produces the bridge sources.
        aggregateGenerateTask.configure { dependsOn(bridgeTask) }

        LOGGER.info("Registered generateEllarixAndroidMonitoringBridge for KMP Android application (androidMain)")
        return bridgeTask
    }

    private fun wireKmpAndroidMonitoringBridgeToCompilationTasks(
        target: Project,
        generateTask: TaskProvider<GenerateEllarixAndroidMonitoringBridgeTask>,
        generatedSources: Provider<Directory>,
    ) {
        configureKotlinJvmAndAndroidTasks(target.tasks) {
            dependsOn(generateTask)
        }
    }

    private fun registerAndroidConfigTask(
        target: Project,
        extension: EllarixExtension,
        androidKind: AndroidPluginKind,
        variants: List<AndroidVariantModel>,
    ): TaskProvider<out Task> {
        // Per-variant tasks exist only for applications with at least one variant. Libraries, KMP
        // libraries and an empty variant list fall back to one main task.
        return if (androidKind == AndroidPluginKind.APPLICATION && variants.isNotEmpty()) {
            registerAndroidVariantConfigTasks(target, extension, variants)
        } else {
            registerAndroidNonVariantConfigTask(target, extension, androidKind)
        }
    }

    private fun registerAndroidNonVariantConfigTask(
        target: Project,
        extension: EllarixExtension,
        androidKind: AndroidPluginKind,
    ): TaskProvider<out Task> {
        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/main/kotlin")
        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        val resolvedConfiguredJsonAbsolutePathProvider =
            configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider)
        val resolvedConfiguredJsonFiles =
            configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider)
        val buildIdTask = registerBuildIdTask(
            target,
            "",
            "main",
            null,
            null,
            productionSources = target.files(target.layout.projectDirectory.dir("src/main")),
        )
        val generateTask = target.tasks.register<GenerateEllarixConfigTask>("generateEllarixConfig") {
            explicitProjectFilePath.set(extension.projectFile)
            configuredJsonFilePath.set(resolvedConfiguredJsonFilePathProvider)
            configuredJsonAbsolutePath.set(resolvedConfiguredJsonAbsolutePathProvider)
            configuredJsonFiles.from(resolvedConfiguredJsonFiles)
            buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })

            versionName.set(resolveComposeVersionProvider(target, extension, null))
            obfuscate.set(extension.obfuscateGeneratedConfig)

            buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))

            displayLogs.set(extension.displayLogs)
            configuredSite.set(resolveExtensionConfiguration(extension, null).site)

            buildConfigPackageName.set(target.provider { detectAndroidBuildConfigPackageName(target).orEmpty() })
            flavorName.set("")

            kmpMode.set(false)
            outputDirectory.set(outputDir)
            strictGeneration.set(target.provider {
                !System.getProperty("ellarix.strict").isNullOrBlank() ||
                        !System.getenv("ELLARIX_STRICT").isNullOrBlank()
            })
        }

        // Wire into the Android/Kotlin main source set.
        val kotlinSourceSetAttached = attachGeneratedAndroidKotlinSourceSet(
            target,
            "main",
            outputDir.get().asFile,
            androidKind,
        )
        if (!kotlinSourceSetAttached) {
            LOGGER.warn(
                "[Ellarix] Could not wire generated Ellarix source dir into Android/Kotlin sourceSets.main for ${target.path}"
            )
        }

        wireGeneratedConfigToAndroidCompilationTasks(target, null, generateTask)

        LOGGER.info("Registered generateEllarixConfig for Android (main)")
        return generateTask
    }


    // ─── Android: per variant ────────────────────────────────────────────────────

    private fun configureSharedAndroidVariantConfigInputs(
        task: GenerateEllarixConfigTask,
        target: Project,
        extension: EllarixExtension,
        variant: AndroidVariantModel,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
    ) {
        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)
        task.explicitProjectFilePath.set(extension.projectFile)
        task.configuredJsonFilePath.set(resolvedConfiguredJsonFilePathProvider)
        task.configuredJsonAbsolutePath.set(
            configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider),
        )
        task.configuredJsonFiles.from(
            configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider),
        )
        task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
        // minifyEnabled is set only when the variant reports a value. Otherwise the task's own
        // value is left as is.
        variant.isMinifyEnabled?.let(task.minifyEnabled::set)

        task.versionName.set(resolveComposeVersionProvider(target, extension, variant))
        task.obfuscate.set(extension.obfuscateGeneratedConfig)

        task.buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))

        task.displayLogs.set(extension.displayLogs)
        task.configuredSite.set(extensionConfiguration.site)

        // An unknown applicationId becomes an empty string, not an absent value.
        task.detectedPackageName.set(target.provider { variant.applicationId.orEmpty() })
        task.detectedFlavorName.set(target.provider { EllarixConfigUtils.canonicalFlavorToken(variant.productFlavors).orEmpty() })
        task.detectedFlavorCandidates.set(
            target.provider {
                EllarixConfigUtils.androidVariantFlavorCandidates(
                    variant.name,
                    variant.productFlavors,
                    variant.buildTypeName,
                )
            },
        )
        task.buildConfigPackageName.set(
            target.provider { detectAndroidBuildConfigPackageName(target).orEmpty() },
        )

        task.emitMainThreadAnnotation.set(true)
    }

    private fun registerAndroidVariantConfigTasks(
        target: Project,
        extension: EllarixExtension,
        variants: List<AndroidVariantModel>,
    ): TaskProvider<out Task> {
        // Plain aggregate with no action of its own, only dependencies on each variant task. It
        // keeps the name generateEllarixConfig in every project kind.
        val aggregate = target.tasks.register("generateEllarixConfig") {
            description = "Generates Ellarix configuration for all Android variants."
        }

        variants.forEach { variant ->
            // Capitalized variant name used as the task name suffix.
            val variantName = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            val outputDir = target.layout.buildDirectory.dir("generated/ellarix/${variant.name}/kotlin")
            val buildIdTask = registerAndroidVariantBuildIdTask(target, variant)

            val generateVariantTask = target.tasks.register<GenerateEllarixConfigTask>(
                "generateEllarixConfig$variantName",
            ) {
                configureSharedAndroidVariantConfigInputs(this, target, extension, variant, buildIdTask)
                // flavorName gets the full variant name, e.g. "freeDebug". The canonical flavor
                // token alone goes to detectedFlavorName.
                flavorName.set(variant.name)
                variantLabel.set(variant.name)
                kmpMode.set(false)
                strictGeneration.set(target.provider {
                    !System.getProperty("ellarix.strict").isNullOrBlank() ||
                            !System.getenv("ELLARIX_STRICT").isNullOrBlank()
                })
            }

            aggregate.configure { dependsOn(generateVariantTask) }

            val kotlinSourceSetAttached = attachGeneratedAndroidKotlinSourceSet(
                target,
                variant.name,
                outputDir.get().asFile,
                AndroidPluginKind.APPLICATION,
            )
            if (!kotlinSourceSetAttached) {
                LOGGER.warn(
                    "[Ellarix] Could not wire generated Ellarix source dir into Android/Kotlin source set '${variant.name}' for ${target.path}. " +
                            "Android Components and Kotlin compile task wiring remain active, but source-set/IDE visibility may be reduced."
                )
            }
            attachGeneratedAndroidVariantSourceDirectory(target, variant.name, generateVariantTask)

            generateVariantTask.configure {
                outputDirectory.set(outputDir)
            }

            wireVariantGeneratedConfigToCompileTasks(target, variant, generateVariantTask)
        }

        LOGGER.info(
            "Registered generateEllarixConfig for Android variants: ${variants.joinToString { it.name }}"
        )
        return aggregate
    }

    private fun wireVariantGeneratedConfigToCompileTasks(
        target: Project,
        variant: AndroidVariantModel,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ) {
        wireGeneratedConfigToAndroidCompilationTasks(target, variant.name, generateTask)
    }
    private fun setupConfigGeneration(
        target: Project,
        extension: EllarixExtension,
    ) {
        target.tasks.withType<GenerateEllarixConfigTask>().configureEach {
            inputs.property("ellarixObfuscateGeneratedConfig", extension.obfuscateGeneratedConfig)
            inputs.property("ellarixDisplayLogs", extension.displayLogs)
            inputs.property("ellarixProjectFile", extension.projectFile)
        }

        // ── KMP: registered once a supporting plugin is applied ───────────
        listOf(
                "org.jetbrains.kotlin.multiplatform",
                "org.jetbrains.compose",
                "application",
                "com.android.application",
                "com.android.library",
                "com.android.kotlin.multiplatform.library",
        ).forEach { pluginId -> target.plugins.withId(pluginId) {
            // This handler is attached to several plugin ids, so it runs whichever of them gets
            // applied. It does nothing until the multiplatform plugin and the "kotlin" extension
            // are both present.
            val kmpExtension = target.extensions.findByName("kotlin") ?: return@withId
            if (!target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) return@withId
            // Several withId callbacks can fire for one project, including the Android ones below.
            // The first to register the task wins and the rest return here.
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            // An unset property counts as true. Only an explicit false skips KMP generation.
            if (!extension.obfuscateGeneratedConfig.getOrElse(true)) {
                LOGGER.info("[Ellarix] Generated obfuscated configuration is disabled via ellarix.obfuscateGeneratedConfig=false; skipping automatic variant generation.")
                LOGGER.info("[Ellarix] KMP project detected: initialize Ellarix via Koin instead, e.g. startKoin(Ellarix()) or startKoin(Ellarix { apiKey(...) projectId(...) }).")
                return@withId
            } else {
                registerKmpConfigTask(target, extension, kmpExtension)
            }
        } }

        target.afterEvaluate {
            val kmpExtension =
                target.extensions.findByName("kotlin")
                    ?: return@afterEvaluate
            // Checks each Kotlin source set's "<name>ImplementationDependenciesMetadata"
            // configuration, e.g. commonMainImplementationDependenciesMetadata for commonMain.
            val hasComposeVersion = kotlinSourceSetNames(kmpExtension).any { sourceSet ->
                target.configurations
                    .findByName("${sourceSet}ImplementationDependenciesMetadata")
                    ?.allDependencies
                    ?.any {
                        // Substring match: both "org.jetbrains.compose.runtime" and
                        // "androidx.compose.ui" count as Compose.
                        it is ExternalModuleDependency && it.group?.contains("compose") == true
                    } == true
            }
            if (hasComposeVersion) {
                // Replaces the versionName set at registration, e.g. extension.composeVersion in
                // KMP mode, for every config task in the project.
                target.tasks.withType<GenerateEllarixConfigTask>().configureEach {
                    versionName.set(resolveComposeVersionProvider(target, extension, null))
                }
            }
        }

        target.plugins.withId("com.android.application") {
            // Skips when the KMP handler or another Android handler already registered the task.
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val androidComponents =
                target.extensions.findByType(ApplicationAndroidComponentsExtension::class.java)
                    ?: return@withId
            target.logger.info("Ellarix: registering Android APPLICATION tasks for ${target.path}")
            registerAndroidConfigTask(target, extension, AndroidPluginKind.APPLICATION, googleVariantModels(target, AndroidPluginKind.APPLICATION, androidComponents))
        }

        target.plugins.withId("com.android.library") {
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val androidComponents =
                target.extensions.findByType(LibraryAndroidComponentsExtension::class.java)
                    ?: return@withId
            target.logger.info("Ellarix: registering Android LIBRARY tasks for ${target.path}")
            registerAndroidConfigTask(target, extension, AndroidPluginKind.LIBRARY, googleVariantModels(target, AndroidPluginKind.LIBRARY, androidComponents))
        }

        target.plugins.withId("com.android.kotlin.multiplatform.library") {
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val androidComponents =
                target.extensions.findByType(KotlinMultiplatformAndroidComponentsExtension::class.java)
                    ?: return@withId
            target.logger.info("Ellarix: registering AGP KMP Android LIBRARY tasks for ${target.path}")
            registerAndroidConfigTask(target, extension, AndroidPluginKind.KMP_LIBRARY, googleVariantModels(target, AndroidPluginKind.KMP_LIBRARY, androidComponents))
        }

        // ── Kotlin JVM project ────────────────────────────────────────────
        target.plugins.withId("org.jetbrains.kotlin.jvm") {
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val kotlinExtension = target.extensions.findByName("kotlin") ?: return@withId
            // Same output path as the non-variant Android task. Only one of them can exist per
            // project because of the name guard.
            val outputDir = target.layout.buildDirectory.dir("generated/ellarix/main/kotlin")

            val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
            val resolvedConfiguredJsonAbsolutePathProvider =
                configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider)
            val resolvedConfiguredJsonFiles =
                configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider)
            val buildIdTask = registerBuildIdTask(
                target,
                "",
                "main",
                null,
                null,
                productionSources = target.files(target.layout.projectDirectory.dir("src/main")),
            )
            val generateTask = target.tasks.register<GenerateEllarixConfigTask>("generateEllarixConfig") {
                explicitProjectFilePath.set(extension.projectFile)
                configuredJsonFilePath.set(resolvedConfiguredJsonFilePathProvider)
                configuredJsonAbsolutePath.set(resolvedConfiguredJsonAbsolutePathProvider)
                configuredJsonFiles.from(resolvedConfiguredJsonFiles)
                buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
                // Taken from the first dependency whose group is exactly "org.jetbrains.compose".
                // When there is none, the provider yields null and versionName stays absent.
                versionName.set(
                    target.provider {
                        target.configurations
                            .findByName("kotlinCompilerClasspath")
                            ?.allDependencies
                            ?.filterIsInstance<ExternalModuleDependency>()
                            ?.firstOrNull { it.group == "org.jetbrains.compose" }
                            ?.version
                    },
                )
                obfuscate.set(extension.obfuscateGeneratedConfig)
                buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
                displayLogs.set(extension.displayLogs)
                configuredSite.set(resolveExtensionConfiguration(extension, null).site)
                flavorName.set("")
                kmpMode.set(false)
                // True when the Kotlin extension has a source set named "commonMain", false when
                // it does not. It is null, meaning no value, when the reflective lookup is missing
                // or throws.
                kmpModeOverride.set(target.provider {
                    runCatching {
                        val sourceSets = kotlinExtension.javaClass.methods
                            .firstOrNull { it.name == "getSourceSets" }
                            ?.invoke(kotlinExtension) as? Iterable<*>
                        sourceSets
                            ?.mapNotNull { sourceSet ->
                                sourceSet?.javaClass?.methods
                                    ?.firstOrNull { it.name == "getName" && it.parameterCount == 0 }
                                    ?.invoke(sourceSet) as? String
                            }
                            ?.any { it == "commonMain" }
                    }.getOrNull()
                })
                outputDirectory.set(outputDir)
                strictGeneration.set(target.provider {
                    !System.getProperty("ellarix.strict").isNullOrBlank() ||
                            !System.getenv("ELLARIX_STRICT").isNullOrBlank()
                })
            }
            // Wire the generated source dir into Kotlin sourceSets.main via reflection,
            // passing the directory provider first and a plain File as fallback.
            val mainSourceSetAttached = runCatching {
                // Each step returns false when the expected method is not found, so a different
                // Kotlin extension shape logs the warning below instead of failing the build.
                val sourceSetsObj = kotlinExtension.javaClass.methods
                    .firstOrNull { it.name == "getSourceSets" && it.parameterCount == 0 }
                    ?.invoke(kotlinExtension) ?: return@runCatching false
                val mainSourceSet = sourceSetsObj.javaClass.methods
                    .firstOrNull { it.name == "getByName" && it.parameterCount == 1 }
                    ?.invoke(sourceSetsObj, "main") ?: return@runCatching false
                val kotlinSrcDir = mainSourceSet.javaClass.methods
                    .firstOrNull { it.name == "getKotlin" && it.parameterCount == 0 }
                    ?.invoke(mainSourceSet) ?: return@runCatching false
                // Called only to confirm the source directory set has the expected shape before
                // srcDir is tried.
                kotlinSrcDir.javaClass.methods
                    .firstOrNull { it.name == "getSourceDirs" && it.parameterCount == 0 }
                    ?.invoke(kotlinSrcDir) ?: return@runCatching false
                // The lazy directory provider is tried first. If srcDir throws or returns null,
                // the File resolved right now is used instead.
                val provider = runCatching {
                    kotlinSrcDir.javaClass.methods
                        .firstOrNull { it.name == "srcDir" && it.parameterCount == 1 }
                        ?.invoke(kotlinSrcDir, outputDir)
                }.getOrNull()
                if (provider == null) {
                    val asFile = outputDir.get().asFile
                    runCatching {
                        kotlinSrcDir.javaClass.methods
                            .firstOrNull { it.name == "srcDir" && it.parameterCount == 1 }
                            ?.invoke(kotlinSrcDir, asFile)
                    }
                }
                true
            }.getOrDefault(false)
            if (!mainSourceSetAttached) {
                LOGGER.warn(
                    "[Ellarix] Could not wire generated Ellarix source dir into Kotlin sourceSets.main for ${target.path}"
                )
            }

            configureKotlinJvmAndAndroidTasks(target.tasks) { dependsOn(generateTask) }

            // Once the Compose dependency is visible after evaluation, the task switches to
            // resolveComposeVersionProvider. Otherwise the compiler-classpath lookup above stays
            // in place.
            target.afterEvaluate {
                val composeVersion = target.configurations
                    .findByName("kotlinCompilerClasspath")
                    ?.allDependencies
                    ?.filterIsInstance<ExternalModuleDependency>()
                    ?.firstOrNull { it.group == "org.jetbrains.compose" }
                    ?.version
                if (composeVersion != null) {
                    generateTask.configure {
                        versionName.set(resolveComposeVersionProvider(target, extension, null))
                    }
                }
            }

            wireGeneratedConfigToKotlinIdeImport(target, generateTask)
            LOGGER.info("Registered generateEllarixConfig for JVM project")
        }

    }

}
