package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixDependencySyncMode
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ComponentMetadataDetails
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile

open class EllarixPlugin : Plugin<Project> {

    private fun registerAndroidNonVariantConfigTask(
        target: Project,
        extension: EllarixExtension,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        androidKind: AndroidPluginKind,
        configuredJsonFilePath: Provider<String>,
        configuredJsonAbsolutePath: Provider<String>,
        configuredJsonFiles: Provider<File>
    ): TaskProvider<GenerateEllarixConfigTask> {
        val outputDir = target.layout.buildDirectory.dir(GENERATED_CONFIG_ROOT)
        // Gradle rejects a second registration of the same task name, and registerJvmConfigTask
        // uses "ellarixGenerateConfig" too, so only one of the two may run for a project.
        val providerTask = target.tasks.register("ellarixGenerateConfig", GenerateEllarixConfigTask::class.java) { task ->
            task.explicitProjectFilePath.set(extension.projectFile)
            task.configuredJsonFilePath.set(configuredJsonFilePath)
            task.configuredJsonAbsolutePath.set(configuredJsonAbsolutePath)
            task.configuredJsonFiles.from(configuredJsonFiles)
            task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
            task.versionName.set(resolveComposeVersionProvider(target, extension, null))
            task.obfuscate.set(extension.obfuscateGeneratedConfig)
            // Left unset when the environment variable is absent.
            task.buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
            task.displayLogs.set(extension.displayLogs)
            task.configuredSite.set(extension.site)
            // Deferred so package detection runs when the value is read, after the build script
            // has configured the project.
            task.detectedPackageName.set(target.provider {
                detectNonVariantPackageName(target, androidKind).orEmpty()
            })
            task.buildConfigPackageName.set(target.provider {
                detectAndroidBuildConfigPackageName(target).orEmpty()
            })
            task.emitMainThreadAnnotation.set(true)
            task.outputDirectory.set(outputDir)
        }

        wireGeneratedConfigToAndroidCompilationTasks(target, providerTask)

        return providerTask
    }


    private fun registerAndroidVariantConfigTasks(
        target: Project,
        extension: EllarixExtension,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        variants: List<AndroidVariantModel>
    ) {
        val providerTask = target.tasks.register("ellarixGenerateVariantConfigs") { task ->
            task.group = "Ellarix Platform"
            task.description = "Generate EllarixGeneratedConfig.kt for all Android variants"
        }
        variants.forEach { variant ->
            val generateVariantTask = target.tasks.register("ellarixGenerateConfig${variant.name.replaceFirstChar { it.uppercase() }}", GenerateEllarixConfigTask::class.java) { task ->
                configureSharedAndroidVariantConfigInputs(task, target, extension, variant, buildIdTask)
            }
            // The aggregate task does nothing itself; running it runs every variant's generation
            // task.
            providerTask.configure { it.dependsOn(generateVariantTask) }

            // Each variant writes into its own output directory
            val outputDir = target.layout.buildDirectory.dir("$GENERATED_CONFIG_ROOT/${variant.name}")
            generateVariantTask.configure { task -> task.outputDirectory.set(outputDir) }

            wireGeneratedConfigToAndroidCompilationTasks(target, generateVariantTask, variant.name)
        }
    }



    private fun wireGeneratedConfigToAndroidCompilationTasks(
        target: Project,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
        variantName: String? = null
    ) {
        // For example, variant "debug" gives "Debug", which matches compileDebugKotlin,
        // compileDebugKotlinAndroid, compileDebugJavaWithJavac and kspDebugKotlin below.
        val variantTaskNameSuffix = variantName?.replaceFirstChar { it.uppercase() }
        // The tree is built from the task's output provider, so the compile tasks see the
        // directory without resolving it eagerly.
        val generatedSources = target.objects.fileTree().from(
            generateTask.flatMap { it.outputDirectory }
        )
        // Without a variant, every Kotlin compile task is wired
        val kotlinCompileTaskNames = variantTaskNameSuffix?.let { setOf("compile${it}Kotlin", "compile${it}KotlinAndroid") }

        configureKotlinJvmAndAndroidTasks(target) {
            // With a variant, only its two Kotlin compile name forms get the generated sources, so
            // other variants never compile this variant's config.
            if (kotlinCompileTaskNames == null || kotlinCompileTaskNames.contains(name)) {
                dependsOn(generateTask)
                addKotlinSource(generatedSources)
            }
        }
        target.tasks.withType(JavaCompile::class.java)
            .configureEach { task ->
                val javaCompileTaskName = variantTaskNameSuffix?.let { "compile${it}JavaWithJavac" }
                // Java compiles only get ordering, not the generated Kotlin sources.
                if (javaCompileTaskName == null || task.name == javaCompileTaskName) {
                    task.dependsOn(generateTask)
                }
            }
        // KSP tasks must run after the config has been generated
        target.tasks.matching { task ->
            if (variantTaskNameSuffix != null) {
                task.name == "ksp${variantTaskNameSuffix}Kotlin"
            } else {
                // Case-insensitive prefix, so tasks such as kspDebugKotlin and KspTest-style names
                // all wait for generation.
                task.name.startsWith("ksp", ignoreCase = true)
            }
        }.configureEach { it.dependsOn(generateTask) }
    }

    private fun registerJvmConfigTask(
        target: Project,
        extension: EllarixExtension,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        configuredJsonFilePath: Provider<String>,
        configuredJsonAbsolutePath: Provider<String>,
        configuredJsonFiles: Provider<File>
    ): TaskProvider<GenerateEllarixConfigTask> {
        val outputDir = target.layout.buildDirectory.dir(GENERATED_CONFIG_ROOT)
        // Same task name as the Android non-variant path; only one of the two can be registered in
        // a project.
        val generateTask = target.tasks.register("ellarixGenerateConfig", GenerateEllarixConfigTask::class.java) { task ->
            task.explicitProjectFilePath.set(extension.projectFile)
            task.configuredJsonFilePath.set(configuredJsonFilePath)
            task.configuredJsonAbsolutePath.set(configuredJsonAbsolutePath)
            task.configuredJsonFiles.from(configuredJsonFiles)
            task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
            task.versionName.set(resolveComposeVersionProvider(target, extension, null))
            task.obfuscate.set(extension.obfuscateGeneratedConfig)
            task.buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
            task.displayLogs.set(extension.displayLogs)
            task.configuredSite.set(extension.site)
            task.detectedPackageName.set(target.provider {
                detectNonVariantPackageName(target).orEmpty()
            })
            task.outputDirectory.set(outputDir)
        }

        configureKotlinJvmAndAndroidTasks(target) {
            dependsOn(generateTask)
            // The plain directory carries no task dependency, so the dependsOn above supplies the
            // ordering.
            addKotlinSource(outputDir)
        }
        target.tasks.withType(JavaCompile::class.java)
            .configureEach { it.dependsOn(generateTask) }

        return generateTask
    }

    private fun wireGeneratedConfigToKotlinIdeImport(target: Project, generateTask: TaskProvider<GenerateEllarixConfigTask>) {
        // IDE import tasks depend on generation so the generated sources exist when the IDE syncs.
        target.tasks.matching { task ->
            task.name == "prepareKotlinIdeaImport" ||
                task.name == "prepareKotlinBuildScriptModel"
        }.configureEach { task ->
            task.dependsOn(generateTask)
        }
    }

    private fun setupAndroidVariantTasks(
        target: Project,
        extension: EllarixExtension
    ) {
        target.plugins.withId("com.android.application") {
            // Components API variants are collected on plugin apply, then resolved after evaluation
            val collectedAppVariants = mutableListOf<Any>()
            tryCollectComponentsApiVariants(target, collectedAppVariants)

            // Variants collected during apply are resolved only once evaluation has finished.
            target.afterEvaluate {
                // Runs once per matching Android plugin, so a project applying several of them
                // warns more than once.
                warnIfKeyGenerationExplicitlySet(extension)

                val variants = resolveAndroidVariants(target, AndroidPluginKind.APPLICATION, collectedAppVariants)

                setupVariantOnlyTasks(
                    target,
                    variants,
                    extension
                )
            }
        }
        target.plugins.withId("com.android.library") {
            val collectedLibVariants = mutableListOf<Any>()
            tryCollectComponentsApiVariants(target, collectedLibVariants)

            target.afterEvaluate {
                warnIfKeyGenerationExplicitlySet(extension)

                val variants = resolveAndroidVariants(target, AndroidPluginKind.LIBRARY, collectedLibVariants)

                setupVariantOnlyTasks(
                    target,
                    variants,
                    extension
                )
            }
        }
        target.plugins.withId("com.android.kotlin.multiplatform.library") {
            val collectedAkmpVariants = mutableListOf<Any>()
            tryCollectComponentsApiVariants(target, collectedAkmpVariants)

            target.afterEvaluate {
                warnIfKeyGenerationExplicitlySet(extension)

                // The multiplatform library plugin is treated as a library, like
                // com.android.library.
                val variants = resolveAndroidVariants(target, AndroidPluginKind.LIBRARY, collectedAkmpVariants)

                setupVariantOnlyTasks(target, variants, extension)
            }
        }
    }

    private fun setupRuntimeCapabilityResolution(
        target: Project
    ) {
        target.dependencies.components { components ->
            components.all(Action<ComponentMetadataDetails> { details ->
                addEllarixRuntimeCapability(details)
            })
        }
        target.configurations.all { configuration ->
            if (!isProductionRuntimeConfiguration(configuration)) {
                return@all
            }

            // The compose SDK also provides the runtime capability, so it wins the conflict
            configuration.resolutionStrategy.capabilitiesResolution.withCapability("io.ellarix", "ellarix-sdk-runtime") { details ->
                val selectedCompose = details.candidates.firstOrNull { candidate ->
                    val id = candidate.id
                    id is ModuleComponentIdentifier &&
                        id.group == "io.ellarix" &&
                        id.module == "ellarix-sdk-compose"
                }
                // With no compose module among the candidates, nothing is selected here and the
                // conflict is left to Gradle's other rules.
                if (selectedCompose != null) {
                    details.select(selectedCompose)
                    details.because("ellarix-sdk-compose contains the base SDK runtime classes")
                }
            }
        }
    }

    private fun setupAutoDependencies(
        target: Project,
        extension: EllarixExtension
    ) {
        // A project applying several of these plugins triggers each add call once per matching
        // plugin.
        target.plugins.withId("com.android.application") {
            addBaseSdkDependency(target, extension)
            addAndroidComposeFeatureDependencies(target, extension)
            addComposeAndroidJankStatsDependency(target, extension)
        }
        target.plugins.withId("com.android.library") {
            addBaseSdkDependency(target, extension)
            addAndroidComposeFeatureDependencies(target, extension)
            addComposeAndroidJankStatsDependency(target, extension)
        }
        target.plugins.withId("com.android.kotlin.multiplatform.library") {
            addBaseSdkDependency(target, extension)
            addAndroidComposeFeatureDependencies(target, extension)
            addComposeAndroidJankStatsDependency(target, extension)
        }
        // Multiplatform projects get no Android compose feature dependencies, only the base SDK
        // and jank stats.
        target.plugins.withId("org.jetbrains.kotlin.multiplatform") {
            addBaseSdkDependency(target, extension)
            addComposeAndroidJankStatsDependency(target, extension)
        }
        target.plugins.withId("org.jetbrains.kotlin.jvm") {
            addBaseSdkDependency(target, extension)
        }
        target.plugins.withId("org.jetbrains.compose") {
            addComposeSdkDependency(target, extension)
            addComposeAndroidJankStatsDependency(target, extension)
        }
        target.plugins.withId("org.jetbrains.kotlin.plugin.compose") {
            addComposeSdkDependency(target, extension)
            addComposeAndroidJankStatsDependency(target, extension)
        }
    }

    private fun setupDependencySync(
        target: Project,
        extension: EllarixExtension,
        verifyResolvedTask: TaskProvider<out Task>
    ) {
        // Deferred so values set in the build script are read after evaluation.
        target.afterEvaluate {
            runDeclaredDependencySync(target, extension)

            // An unset mode is treated as BEST_EFFORT.
            val mode = extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT
            // Strict verification on check is on unless explicitly disabled
            val strictCheckEnabled = extension.strictVerificationOnCheck.orNull != false
            // The check task depends on verification only in STRICT mode; an unset
            // strictVerificationOnCheck counts as enabled.
            if (mode == EllarixDependencySyncMode.STRICT && strictCheckEnabled) {
                target.tasks.matching { task -> task.name == "check" }.configureEach { checkTask ->
                    checkTask.dependsOn(verifyResolvedTask)
                }
            }
        }
    }
}
