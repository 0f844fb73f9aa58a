package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantKind
import io.ellarix.gradle.task.GenerateEllarixAndroidMonitoringBridgeTask
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.EllarixVerifyComposeInstrumentationTask
import io.ellarix.gradle.task.EllarixVerifyGeneratedConfigOwnershipTask
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.file.Directory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

open class EllarixPlugin : Plugin<Project> {

    private fun dependKotlinNativeTaskOnMarker(markerTask: TaskProvider<*>, task: Task) {
        task.dependsOn(markerTask)
    }

    private fun dependKotlinJsTaskOnMarker(markerTask: TaskProvider<*>, task: Task) {
        task.dependsOn(markerTask)
    }

    private fun onComposePluginApplied(
        configured: AtomicBoolean,
        extension: EllarixExtension,
        target: Project,
        composeDetected: Property<Boolean>,
        compilerPluginWired: Property<Boolean>,
    ) {
        setupCompilerPluginConfigureIfReady(configured, extension, target, composeDetected, compilerPluginWired)
    }

    private fun onCompilerPluginProjectEvaluated(
        verificationTask: TaskProvider<EllarixVerifyComposeInstrumentationTask>,
        target: Project,
        configured: AtomicBoolean,
        extension: EllarixExtension,
        composeDetected: Property<Boolean>,
        compilerPluginWired: Property<Boolean>,
    ) {
        // Runs inside configure so the dependent-project lookup happens only when the verification
        // task is realized.
        verificationTask.configure { task ->
            // Cross-project lookups are not allowed with isolated projects.
            if (isIsolatedProjectsEnabled(target)) {
                task.dependentComposeProjectsMissingEllarix.set(emptyList<String>())
            } else {
                task.dependentComposeProjectsMissingEllarix.set(findDependentComposeProjectsMissingEllarix(target))
            }
        }
        // The Compose hook makes this same call with the same flag, so the readiness check runs on
        // both events.
        setupCompilerPluginConfigureIfReady(configured, extension, target, composeDetected, compilerPluginWired)
    }

    private fun isCheckTask(task: Task): Boolean = task.name == "check"

    private fun dependCheckOnVerification(verificationTask: TaskProvider<*>, checkTask: Task) {
        checkTask.dependsOn(verificationTask)
    }

    private fun configureComposeInstrumentationVerification(
        target: Project,
        extension: EllarixExtension,
        composeDetected: Provider<Boolean>,
        compilerPluginWired: Provider<Boolean>,
        task: EllarixVerifyComposeInstrumentationTask,
    ) {
        task.projectPath.set(target.path)
        task.ellarixEnabled.set(extension.enabled)
        task.composeInstrumentation.set(extension.composeInstrumentation)
        task.composeDetected.set(composeDetected)
        task.compilerPluginWired.set(compilerPluginWired)
        // A convention rather than a value, so the after-evaluation hook can replace it and the
        // task still has an empty list if that hook never sets one.
        task.dependentComposeProjectsMissingEllarix.convention(emptyList<String>())
    }

    private fun onAndroidPluginAppliedForOwnership(target: Project, extension: EllarixExtension) {
        // Android and JVM hooks register the same task name, so whichever plugin is applied first
        // owns the verification and the other returns here.
        if (target.tasks.names.contains("ellarixVerifyGeneratedConfigOwnership")) {
            return
        }
        target.registerOwnershipVerification(extension, ::findAndroidRuntimeClasspaths, "preBuild")
    }

    private fun onJvmPluginAppliedForOwnership(target: Project, extension: EllarixExtension) {
        if (target.tasks.names.contains("ellarixVerifyGeneratedConfigOwnership")) {
            return
        }
        target.registerOwnershipVerification(extension, ::findJvmRuntimeClasspaths, "compileKotlin")
    }

    private fun configureOwnershipVerificationDefaults(
        project: Project,
        task: EllarixVerifyGeneratedConfigOwnershipTask,
    ) {
        task.projectPath.set(project.path)
        task.generatedConfigOwnerProjects.convention(emptyList<String>())
        // Defaults to enabled until the after-evaluation hook copies the extension's real value.
        task.ellarixEnabled.convention(true)
    }

    private fun onOwnershipProjectsEvaluated(
        verificationTask: TaskProvider<EllarixVerifyGeneratedConfigOwnershipTask>,
        extension: EllarixExtension,
        project: Project,
        classpathFinder: (Project) -> List<Configuration>,
    ) {
        // Read after evaluation so the extension and the other projects' plugins are final before
        // they are copied into the task.
        verificationTask.configure { task ->
            task.ellarixEnabled.set(extension.enabled)
            task.generatedConfigOwnerProjects.set(findGeneratedConfigOwnerProjects(project))
            task.runtimeArtifacts.from(
                classpathFinder(project).map { configuration -> configuration.externalRuntimeArtifactFiles() }
            )
        }
    }

    /**
     * For example, with "preBuild" both "preBuild" and "check" trigger the ownership check.
     */
    private fun isOwnershipVerificationTrigger(buildTaskName: String, task: Task): Boolean =
        task.name == buildTaskName || task.name == "check"

    private fun dependOnOwnershipVerification(verificationTask: TaskProvider<*>, task: Task) {
        task.dependsOn(verificationTask)
    }

    private fun configureGenerateConfigDefaults(
        extension: EllarixExtension,
        target: Project,
        task: GenerateEllarixConfigTask,
    ) {
        // A convention, so an explicit value set later on the task overrides the extension.
        task.ellarixEnabled.convention(extension.enabled)
        // Config files placed where the plugin no longer reads them.
        task.misplacedConfigCandidates.from(
            target.layout.projectDirectory.file("src/main/assets/ellarix.json"),
            target.layout.projectDirectory.file("src/main/assets/ellarix.key"),
            target.layout.projectDirectory.file("ellarix.key"),
        )
    }

    private fun registerKmpConfigIfEligible(target: Project, extension: EllarixExtension) {
        // This runs both when the multiplatform plugin is applied and after evaluation, and this
        // guard keeps the second call from registering a duplicate task.
        if (target.tasks.findByName("generateEllarixConfig") != null) {
            return
        }
        if (!target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) {
            return
        }
        // Throws if no "kotlin" extension exists, which is why the multiplatform plugin check
        // comes first.
        val kmpExtension = target.extensions.getByName("kotlin")
        registerKmpConfigTask(target, extension, kmpExtension)
    }

    private fun onKotlinMultiplatformPluginApplied(target: Project, extension: EllarixExtension) {
        registerKmpConfigIfEligible(target, extension)
    }

    private fun onConfigGenerationProjectEvaluated(target: Project, extension: EllarixExtension) {
        registerKmpConfigIfEligible(target, extension)
    }

    private fun onAndroidApplicationPluginApplied(target: Project, extension: EllarixExtension) {
        // Filled by the variant callbacks during configuration and read only in the afterEvaluate
        // block below, once all variants have been seen.
        val collectedAppVariants = ArrayList<Any>()
        tryRegisterAndroidComponentsConfigGeneration(
            target, extension, AndroidVariantKind.APPLICATION, collectedAppVariants
        )
        target.afterEvaluate {
            // Skips registration when another path, such as the components callbacks, has already
            // created the task.
            if (target.tasks.findByName("generateEllarixConfig") != null) {
                return@afterEvaluate
            }
            registerAndroidConfigTask(
                target, extension, AndroidPluginKind.APPLICATION,
                resolveAndroidVariants(target, AndroidPluginKind.APPLICATION, collectedAppVariants)
            )
        }
    }

    private fun onAndroidLibraryPluginApplied(target: Project, extension: EllarixExtension) {
        val collectedLibVariants = ArrayList<Any>()
        tryRegisterAndroidComponentsConfigGeneration(
            target, extension, AndroidVariantKind.LIBRARY, collectedLibVariants
        )
        target.afterEvaluate {
            if (target.tasks.findByName("generateEllarixConfig") != null) {
                return@afterEvaluate
            }
            registerAndroidConfigTask(
                target, extension, AndroidPluginKind.LIBRARY,
                resolveAndroidVariants(target, AndroidPluginKind.LIBRARY, collectedLibVariants)
            )
        }
    }

    private fun onAndroidKmpLibraryPluginApplied(target: Project, extension: EllarixExtension) {
        val collectedAkmpVariants = ArrayList<Any>()
        // Variants are collected even when the multiplatform check below later skips registration.
        tryCollectComponentsApiVariants(target, collectedAkmpVariants)
        target.afterEvaluate {
            // Multiplatform projects get their config task from the KMP path.
            if (target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) {
                return@afterEvaluate
            }
            if (target.tasks.findByName("generateEllarixConfig") != null) {
                return@afterEvaluate
            }
            registerAndroidConfigTask(
                target, extension, AndroidPluginKind.LIBRARY,
                resolveAndroidVariants(target, AndroidPluginKind.LIBRARY, collectedAkmpVariants)
            )
        }
    }

    private fun onKotlinJvmPluginApplied(target: Project, extension: EllarixExtension) {
        target.afterEvaluate {
            if (target.tasks.findByName("generateEllarixConfig") != null) {
                return@afterEvaluate
            }
            val jvmExtension = target.extensions.getByName("kotlin")
            registerJvmConfigTask(target, extension, jvmExtension)
        }
    }

    private fun configureKmpConfigTask(
        extension: EllarixExtension,
        configuredJsonFilePath: Provider<String>,
        configuredJsonAbsolutePath: Provider<String>,
        configuredJsonFiles: Provider<*>,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        target: Project,
        outputDir: Provider<Directory>,
        task: GenerateEllarixConfigTask,
    ) {
        task.explicitProjectFilePath.set(extension.projectFile)
        task.configuredJsonFilePath.set(configuredJsonFilePath)
        task.configuredJsonAbsolutePath.set(configuredJsonAbsolutePath)
        task.configuredJsonFiles.from(configuredJsonFiles)
        // flatMap carries the build-id task's output, so Gradle adds the dependency on that task
        // without an explicit dependsOn.
        task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
        task.versionName.set(resolveComposeVersionProvider(target, extension, null))
        task.obfuscate.set(extension.obfuscateGeneratedConfig)
        // Left without a value when the CONFIGURATION environment variable is not set.
        task.buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
        task.displayLogs.set(extension.displayLogs)
        task.configuredSite.set(extension.site)
        // Maps a missing package name to an empty string, because a provider returning null would
        // leave the property without a value.
        task.detectedPackageName.set(target.provider { detectNonVariantPackageName(target) ?: "" })
        task.buildConfigPackageName.set(target.provider { detectAndroidBuildConfigPackageName(target) ?: "" })
        task.outputDirectory.set(outputDir)
    }

    private fun onKmpConfigProjectEvaluated(
        target: Project,
        kmpExtension: Any,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ) {
        registerKmpAndroidMonitoringBridgeTask(target, kmpExtension, generateTask)
    }

    private fun dependKotlinJvmAndAndroidTaskOnConfig(generateTask: TaskProvider<*>, task: Task) {
        task.dependsOn(generateTask)
    }

    private fun dependKotlinCommonTaskOnConfig(generateTask: TaskProvider<*>, task: Task) {
        task.dependsOn(generateTask)
    }

    private fun dependKotlinJsTaskOnConfig(generateTask: TaskProvider<*>, task: Task) {
        task.dependsOn(generateTask)
    }

    private fun dependKotlinNativeTaskOnConfig(generateTask: TaskProvider<*>, task: Task) {
        task.dependsOn(generateTask)
    }

    private fun configureMonitoringBridgeOutput(
        outputDir: Provider<Directory>,
        task: GenerateEllarixAndroidMonitoringBridgeTask,
    ) {
        task.outputDirectory.set(outputDir)
    }

    private fun dependConfigOnMonitoringBridge(bridgeTask: TaskProvider<*>, task: GenerateEllarixConfigTask) {
        task.dependsOn(bridgeTask)
    }

    private fun wireMonitoringBridgeToCompilationTask(
        generateTask: TaskProvider<*>,
        generatedSources: Provider<*>,
        task: Task,
    ) {
        // Only the Android compilations of a multiplatform project need the bridge sources.
        if (!task.name.contains("KotlinAndroid")) {
            return
        }
        // The dependency is added before the sources so the compilation waits for the generated
        // bridge files it reads.
        task.dependsOn(generateTask)
        task.addKotlinSource(generatedSources)
    }
}
