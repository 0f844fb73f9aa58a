package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.HostOs
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.DsymFileUploadTask
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.GenerateEllarixVariantConfigTask
import io.ellarix.gradle.task.SetupXcodeDsymTask
import io.ellarix.sdk.ApplicationConfig
import java.io.File
import java.util.Locale
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class EllarixPlugin : Plugin<Project> {

    private fun addAndroidComposeFeatureDependencies(target: Project, extension: EllarixExtension) {
        target.afterEvaluate {
            if (hasAndroidComposeFeatureEnabled(target)) {
                addComposeSdkDependency(target, extension)
                addComposeAndroidJankStatsDependency(target, extension)
            }
        }
    }

    private fun addComposeAndroidJankStatsDependency(target: Project, extension: EllarixExtension) {
        target.configurations.configureEach { config ->
            if (!extension.autoAddDependencies.get()) return@configureEach

            // Unlike configureAutoDependencyInjection, the flag is read per configuration, so each
            // configuration sees its current value.
            val preferredConfigurationName = preferredAndroidComposeDependencyConfiguration(target) ?: return@configureEach

            if (config.name != preferredConfigurationName) return@configureEach
            if (!hasComposeCapability(target)) return@configureEach
            if (hasDependency(config.dependencies, "androidx.metrics", "metrics-performance")) return@configureEach

            val minSdk = resolveAndroidMinSdkApiLevel(target)
            // An unknown minSdk is treated the same as one below 23, so the dependency is skipped.
            if (minSdk == null || minSdk < 23) {
                if (extension.displayLogs.get()) {
                    LOGGER.info(
                        "[Ellarix] AUTO-DEPENDENCY: Skipping androidx.metrics:metrics-performance:1.0.0 " +
                                "for ${config.name} because android.defaultConfig.minSdk=${minSdk ?: "unknown"} < 23"
                    )
                }
                return@configureEach
            }

            try {
                config.dependencies.add(target.dependencies.create("androidx.metrics:metrics-performance:1.0.0"))
                if (extension.displayLogs.get()) {
                    LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Added androidx.metrics:metrics-performance:1.0.0 to ${config.name}")
                }
            } catch (e: Exception) {
                LOGGER.warn("Failed to auto-add JankStats dependency: $e")
            }
        }
    }

    private fun configureAutoDependencyInjection(
        target: Project,
        extension: EllarixExtension,
        configNames: Array<String>,
        action: (Configuration) -> Unit
    ) {
        // The flag is read once, when this is called; later changes do not register the injection.
        if (!extension.autoAddDependencies.get()) return

        target.configurations.matching { it.name in configNames }.configureEach { config ->
            val injectUnlessLintModule = {
                // Lint modules never receive the injected dependencies.
                if (!target.plugins.hasPlugin("com.android.lint")) {
                    action(config)
                }
            }
            // The action can run more than once for the same configuration (on resolution and
            // again after evaluation), so it has to tolerate repeats.
            config.withDependencies { injectUnlessLintModule() }
            // If the project is already evaluated, afterEvaluate can no longer be used, so the
            // injection runs at once.
            if (target.state.executed) {
                injectUnlessLintModule()
            } else {
                target.afterEvaluate { injectUnlessLintModule() }
            }
        }
    }

    private fun detectComposeNavigationSourceCapabilities(
        sourceRoot: File,
        navigation3Tokens: List<String>,
        voyagerTokens: List<String>
    ): ComposeNavigationCapabilities {
        // A missing source root reports both capabilities as false.
        if (!sourceRoot.exists()) return ComposeNavigationCapabilities()

        // All non-test .kt files are joined into one string. The newline keeps the last token of
        // one file from running into the first of the next. Matching is a plain case-insensitive
        // substring search, so tokens inside comments or strings also count.
        val content = buildString {
            sourceRoot.walkTopDown()
                .filter { file ->
                    file.isFile &&
                        file.extension == "kt" &&
                        !inTestSourceSet(file, sourceRoot)
                }
                .forEach { file ->
                    append(file.readText())
                    append('\n')
                }
        }

        return ComposeNavigationCapabilities(
            hasNavigation3 = navigation3Tokens.any { content.contains(it, ignoreCase = true) },
            hasVoyager = voyagerTokens.any { content.contains(it, ignoreCase = true) }
        )
    }

    private fun findDependentComposeProjectsMissingEllarix(target: Project): List<String> {
        // Seeded with the target's own path so the target itself is never listed. Sorted for
        // stable output.
        return target.findRuntimeProjectDependencies(target.rootProject, mutableSetOf(target.path))
            .filter { project -> hasComposeCapability(project) && !hasActiveEllarixComposeInstrumentation(project) }
            .map { project -> project.path }
            .sorted()
            .toList()
    }

    private fun findGeneratedConfigOwnerProjects(target: Project): Set<String> {
        return target.findRuntimeProjectDependencies(target.rootProject, mutableSetOf(target.path))
            .map { project -> generatedConfigOwnerPath(project) }
            .toSet()
    }

    private fun externalRuntimeArtifactFiles(configuration: Configuration): List<File> {
        return runCatching {
            configuration
                .incoming
                .artifactView { view ->
                    view.componentFilter { component -> component !is ProjectComponentIdentifier }
                    // Lenient view: artifacts that cannot be resolved are dropped instead of
                    // failing the build. Any other failure yields an empty list.
                    view.isLenient = true
                }
                .files
                .files
                .toList()
                .sortedBy { it.absolutePath }
        }.getOrDefault(emptyList())
    }

    private fun Project.findRuntimeProjectDependencies(
        root: Project,
        visitedPaths: MutableSet<String>
    ): Sequence<Project> {
        return configurations.asSequence()
            .filter { configuration -> isRuntimeProjectDependencyConfiguration(configuration.name) }
            .flatMap { configuration ->
                configuration.dependencies
                    .withType(ProjectDependency::class.java)
                    .asSequence()
                    .mapNotNull { dependency -> resolveProjectDependencyTarget(dependency, root) }
            }
            .filter { project -> visitedPaths.add(project.path) }
            .flatMap { project -> sequenceOf(project) + project.findRuntimeProjectDependencies(root, visitedPaths) }
    }

    @Suppress("UnstableApiUsage")
    private fun TaskProvider<DsymFileUploadTask>.setupDsymUploadTask(
        apiKeyProvider: Provider<ApiKey>,
        target: Project,
        extension: EllarixExtension
    ) {
        configure { task ->
            task.onlyIf("iOS dSYM upload runs on macOS hosts only") { HostOs.isMacOs() }

            task.apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
            task.versionName.set(resolveComposeVersionProvider(target, extension, null))
            task.site.set(extension.site.orElse(""))

            task.displayLogs.set(extension.displayLogs)

            task.cacheBaseDir.set(target.layout.buildDirectory)
        }
    }

    private fun TaskProvider<SetupXcodeDsymTask>.setupXcodeDsymInjectionTask(
        target: Project,
        extension: EllarixExtension,
    ) {
        // Captured here because `this` is rebound inside the receiver lambdas below.
        val setupTask = this
        configure { task ->
            task.onlyIf("Apple/Xcode dSYM setup runs on macOS hosts only") { HostOs.isMacOs() }

            task.ellarixModule.set(target.path)
            task.xcodeProjectPath.set(extension.xcodeProjectPath)
            task.backupEnabled.set(extension.xcodeBackupEnabled)
            task.displayLogs.set(extension.displayLogs)
            task.rootDir.set(target.rootProject.layout.projectDirectory)
            task.markerFile.set(target.layout.buildDirectory.file("ellarix/xcode-setup.marker"))

            val iosSourceSets = target.extensions.findByName("kotlin")
                ?.let { kotlinExtension ->
                    kotlinSourceSetNames(kotlinExtension)
                        ?.filter { name -> name.contains("ios", ignoreCase = true) }
                        ?.toSet()
                }
                ?: emptySet<String>()
            task.iosSourceSets.set(iosSourceSets)
        }

        target.pluginManager.withPlugin("org.jetbrains.kotlin.multiplatform") {
            if (extension.autoInjectXcodeScript.get()) {
                target.tasks
                    .matching { task ->
                        task.name == "prepareKotlinIdeaImport" || task.name == "prepareKotlinBuildScriptModel"
                    }
                    .configureEach { ideTask -> ideTask.dependsOn(setupTask) }
                target.tasks.configureKotlinNativeTasks {
                    // Case-insensitive, so any native task whose name contains "ios" in any case
                    // depends on the setup task.
                    if (name.contains("Ios", ignoreCase = true)) {
                        dependsOn(setupTask)
                    }
                }
            } else {
                // Values are read now so the doLast action does not touch the Project at execution
                // time.
                val rootDir = target.rootProject.projectDir
                // Only the exact name matches; an abbreviated or path-qualified task name on the
                // command line is not detected.
                val isSetupTaskRequested = target.gradle.startParameter.taskNames.contains("setupEllarixXcode")
                val warnTask = target.tasks.register("warnEllarixXcodeScript") { task ->
                    task.group = "Ellarix Platform"
                    task.description = "Warn when Ellarix Xcode dSYM script is missing"
                    task.doLast { warnIfXcodeScriptMissing(rootDir, isSetupTaskRequested) }
                }
                target.tasks.configureKotlinNativeTasks {
                    if (name.contains("Ios", ignoreCase = true)) {
                        dependsOn(warnTask)
                    }
                }
            }
        }
    }

    private fun tryRegisterAndroidComponentsConfigGeneration(target: Project) {
        target.pluginManager.withPlugin("com.android.library") {
            target.afterEvaluate {
                // Registering the same task name twice throws, so an existing task is left as is.
                if (target.tasks.findByName("generateEllarixConfig") == null) {
                    target.tasks.register("generateEllarixConfig") { task ->
                        task.group = "Ellarix Platform"
                        task.description = "Generate EllarixGeneratedConfig.kt for all Android variants"
                    }
                }
            }
        }
    }

    private fun attachGeneratedSourceDirectoryToComponentsVariant(
        variant: Any,
        taskProvider: TaskProvider<GenerateEllarixConfigTask>
    ) {
        // The Android variant API is reached by reflection: variant.sources.java.addGeneratedSourceDirectory(...)
        val sources = variant.javaClass.methods
            .firstOrNull { it.name == "getSources" && it.parameterCount == 0 }
            ?.invoke(variant) ?: return
        val javaSources = sources.javaClass.methods
            .firstOrNull { it.name == "getJava" && it.parameterCount == 0 }
            ?.invoke(sources) ?: return
        val addGeneratedSourceDirectory = javaSources.javaClass.methods
            .firstOrNull { it.name == "addGeneratedSourceDirectory" && it.parameterCount == 2 } ?: return
        // The method receives this function and reads the task's output directory from it.
        val outputDirectory: (GenerateEllarixConfigTask) -> DirectoryProperty = { task -> task.outputDirectory }
        addGeneratedSourceDirectory.invoke(javaSources, taskProvider, outputDirectory)
    }

    private fun registerAndroidVariantConfigTaskFromComponentsVariant(
        target: Project,
        extension: EllarixExtension,
        variant: AndroidVariantModel,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        taskName: String,
        aggregateTask: TaskProvider<Task>,
        outputDir: Provider<Directory>
    ): TaskProvider<GenerateEllarixConfigTask> {
        val generateVariantTask = target.tasks.register(taskName, GenerateEllarixConfigTask::class.java) { task ->
            configureSharedAndroidVariantConfigInputs(task, target, extension, variant, buildIdTask)
        }

        // Running the aggregate task runs every registered variant task.
        aggregateTask.configure { it.dependsOn(generateVariantTask) }

        generateVariantTask.configure { task ->
            task.outputDirectory.set(outputDir)
        }

        return generateVariantTask
    }

    private fun attachGeneratedAndroidVariantSourceDirectory(
        target: Project,
        variant: Any,
        taskProvider: TaskProvider<GenerateEllarixConfigTask>
    ) {
        // Same reflective attachment as attachGeneratedSourceDirectoryToComponentsVariant, but
        // deferred until the project is evaluated.
        target.afterEvaluate {
            val sources = variant.javaClass.methods
                .firstOrNull { it.name == "getSources" && it.parameterCount == 0 }
                ?.invoke(variant) ?: return@afterEvaluate
            val javaSources = sources.javaClass.methods
                .firstOrNull { it.name == "getJava" && it.parameterCount == 0 }
                ?.invoke(sources) ?: return@afterEvaluate
            val addGeneratedSourceDirectory = javaSources.javaClass.methods
                .firstOrNull { it.name == "addGeneratedSourceDirectory" && it.parameterCount == 2 }
                ?: return@afterEvaluate
            val outputDirectory: (GenerateEllarixConfigTask) -> DirectoryProperty = { task -> task.outputDirectory }
            addGeneratedSourceDirectory.invoke(javaSources, taskProvider, outputDirectory)
        }
    }

    private fun configuredJsonFilesProvider(target: Project, pathProvider: Provider<String>): Provider<List<File>> {
        return pathProvider.map { path ->
            val candidate = target.layout.projectDirectory.file(path).asFile
            // A missing path or a directory yields an empty list instead of an error.
            if (candidate.exists() && candidate.isFile) listOf(candidate) else emptyList()
        }
    }

    private fun configuredJsonAbsolutePathProvider(target: Project, pathProvider: Provider<String>): Provider<String> {
        return pathProvider.map { path ->
            target.layout.projectDirectory.file(path).asFile.absolutePath
        }
    }

    private fun resolveSkipBuildReportFailure(rawValue: Provider<String>): Provider<Boolean> {
        return rawValue.map { raw ->
            when (raw.trim().lowercase(Locale.ROOT)) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }
    }

    private fun resolveApiKeyInternal(
        propertiesConfigs: List<ApplicationConfig>,
        legacyConfigs: List<ApplicationConfig>
    ): ApplicationConfig? {
        if (propertiesConfigs.size > 1) {
            LOGGER.warn("[Ellarix] Multiple application configs found: ${propertiesConfigs.joinToString { it.keyId }}")
        }
        if (legacyConfigs.size > 1) {
            LOGGER.warn("[Ellarix] Multiple legacy application configs found: ${legacyConfigs.joinToString { it.keyId }}")
        }
        // Properties configs win over legacy ones; within each list the first entry is used and
        // extra entries are only warned about. Both empty gives null.
        return propertiesConfigs.firstOrNull() ?: legacyConfigs.firstOrNull()
    }

    private fun registerKmpAndroidVariantBuildIdTask(target: Project, taskName: String): Provider<RegularFile> {
        val buildIdTask = target.tasks.register(taskName, GenerateEllarixBuildIdTask::class.java)
        // flatMap keeps the task dependency, so consumers of the file also run the task.
        return buildIdTask.flatMap { it.buildIdFile }
    }

    private fun registerKmpAndroidVariantConfigCarrier(
        target: Project,
        taskName: String,
        variant: AndroidVariantModel,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        outputDir: Provider<Directory>
    ): TaskProvider<GenerateEllarixVariantConfigTask> {
        return target.tasks.register(taskName, GenerateEllarixVariantConfigTask::class.java) { task ->
            task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
            // minifyEnabled is set only when the variant reports it; otherwise the property keeps
            // its own default.
            variant.isMinifyEnabled?.let { task.minifyEnabled.set(it) }
            task.outputDirectory.set(outputDir)
        }
    }

    companion object {
        private val LOGGER = EllarixLogger

        /**
         * Both default to false, which is the result when no sources are found.
         */
        private data class ComposeNavigationCapabilities(
            val hasNavigation3: Boolean = false,
            val hasVoyager: Boolean = false
        )
    }
}
