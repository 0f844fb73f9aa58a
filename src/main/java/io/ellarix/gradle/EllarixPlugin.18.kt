package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixExtensionConfiguration
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.BuildReportTask
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixVariantConfigTask
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.gradle.xcode.IosInfoPlistVersionValueSource
import io.ellarix.sdk.ApplicationConfig
import java.io.File
import java.nio.file.Path
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ValueSourceSpec
import org.gradle.api.tasks.TaskProvider

class EllarixPlugin : Plugin<Project> {

    companion object {
        private val LOGGER: EllarixLogger = EllarixLogger()

        /**
         * The cast is unchecked and erased at runtime, so any Throwable, checked ones included, is
         * thrown unchanged. The RuntimeException return type lets callers write `throw
         * rethrow(e)`.
         */
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
            @Suppress("UNCHECKED_CAST")
            throw thrown as T
        }
    }

    private fun registerKmpAndroidVariantConfigCarrierLambda3(it: GenerateEllarixVariantConfigTask): Provider<Directory?> {
        return it.outputDirectory
    }

    private fun registerKmpAndroidVariantConfigCarrierLambda5(
        compileTaskName: String,
        carrierTask: TaskProvider<GenerateEllarixVariantConfigTask?>,
        generatedSources: Provider<Directory?>,
        task: Task
    ) {
        // This runs for every task, so only the named compile task gets the dependency and the
        // extra source directory.
        if (task.name != compileTaskName) return

        task.dependsOn(carrierTask)
        task.addKotlinSource(generatedSources)
    }

    private fun createUploadTaskLambda1(
        apiKeyProvider: Provider<ApiKey>,
        target: Project,
        extension: EllarixExtension,
        variant: AndroidVariantModel,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        extensionConfiguration: EllarixExtensionConfiguration,
        task: MappingFileUploadTask
    ) {
        // A key with no plaintext maps to null, which leaves the property without a value.
        task.apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
        task.versionName.set(resolveComposeVersionProvider(target, extension, bakedConfigVariant(target, variant)))
        task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
        // An absent site becomes an empty string, so the property always has a value.
        task.site.set(extensionConfiguration.site.orElse(""))
        task.displayLogs.set(extension.displayLogs)
        task.mappingFile.set(resolveMappingFileProvider(target, variant, extensionConfiguration))
    }

    private fun createUploadTaskLambda3(it: GenerateEllarixBuildIdTask): Provider<RegularFile> {
        return it.buildIdFile
    }

    private fun createUploadTaskLambda5(uploadTaskProvider: TaskProvider<MappingFileUploadTask>, it: Task) {
        it.finalizedBy(uploadTaskProvider)
    }

    private fun createUploadTaskLambda7(uploadTaskProvider: TaskProvider<MappingFileUploadTask>, it: Task) {
        it.finalizedBy(uploadTaskProvider)
    }

    private fun createBuildReportTaskLambda1(
        apiKeyProvider: Provider<ApiKey>,
        target: Project,
        extension: EllarixExtension,
        variant: AndroidVariantModel,
        extensionConfiguration: EllarixExtensionConfiguration,
        task: BuildReportTask
    ) {
        task.apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
        task.appId.set(apiKeyProvider.map { it.appIdOrNull() })
        task.versionName.set(resolveComposeVersionProvider(target, extension, variant))
        task.internalBuildReportSite.set(internalBuildReportSiteProperty(target))
        task.externalBuildReportSite.set(externalBuildReportSiteProperty(target))
        task.explicitBuildReportSite.set(extensionConfiguration.buildReportSite)
        task.gatewaySite.set(extensionConfiguration.site)
        task.skipBuildReportFailure.set(
            resolveSkipBuildReportFailure(target, extensionConfiguration.skipBuildReportFailure)
        )
        task.displayLogs.set(extension.displayLogs)
    }

    private fun createBuildReportTaskLambda3(taskName: String, it: Task) {
        it.finalizedBy(taskName)
    }

    // Registers a project-level build report task for non-Android modules, once.
    private fun setupBuildReportTaskRegisterIfAbsent(target: Project, extension: EllarixExtension) {
        // This is reached once per applied plugin, so the name check keeps registration to a
        // single task.
        if (target.tasks.findByName("ellarixBuildReport") != null) return
        // Read after evaluation, so the value set in the build script is the one seen.
        if (!extension.enabled.get()) return

        // Modules with any Android plugin are skipped here.
        if (!target.plugins.hasPlugin("com.android.application")
            && !target.plugins.hasPlugin("com.android.library")
            && !target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
        ) {
            val apiKeyProvider = resolveApiKeyProvider(target, null, extension)
            target.tasks.register("ellarixBuildReport", BuildReportTask::class.java) { task ->
                task.apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
                task.appId.set(apiKeyProvider.map { it.appIdOrNull() })
                task.versionName.set(resolveComposeVersionProvider(target, extension, null))
                task.internalBuildReportSite.set(internalBuildReportSiteProperty(target))
                task.externalBuildReportSite.set(externalBuildReportSiteProperty(target))
                task.explicitBuildReportSite.set(extension.buildReportSite)
                task.gatewaySite.set(extension.site)
                task.skipBuildReportFailure.set(
                    resolveSkipBuildReportFailure(target, extension.skipBuildReportFailure)
                )
                task.displayLogs.set(extension.displayLogs)
            }
            // matching/configureEach also catch assemble tasks registered later, not just the ones
            // that exist now.
            if (extension.buildReport.get()) {
                target.tasks
                    .matching { it.name.startsWith("assemble") }
                    .configureEach { it.finalizedBy("ellarixBuildReport") }
            }
            return
        }
    }

    private fun setupBuildReportTaskLambda6(target: Project, extension: EllarixExtension, plugin: Plugin<*>) {
        // Deferred so extension values from the build script are set before `enabled` and
        // `buildReport` are read. The plugin argument is ignored.
        target.afterEvaluate {
            setupBuildReportTaskRegisterIfAbsent(target, extension)
        }
    }

    // In debug mode every detected version is recorded and null is returned so that all sources get probed.
    private fun resolveComposeVersionTrySource(
        debugMode: Boolean,
        detectedVersions: MutableList<Pair<String, String>>,
        priority: Int,
        name: String,
        warnIfStale: Boolean = false,
        detector: () -> String?
    ): String? {
        // The detector always runs, even in debug mode.
        val version = detector()
        if (debugMode) {
            if (version != null) {
                // With priority 2 and name "gradle.properties", the label is "2.
                // gradle.properties".
                val label = if (warnIfStale) "$priority. $name (\u26a0 potentially stale)" else "$priority. $name"
                detectedVersions.add(label to version)
                val marker = if (warnIfStale) "\u26a0" else "\u2713"
                val warning = if (warnIfStale) " (may be stale)" else ""
                LOGGER.info("[Ellarix]   $marker $name: $version$warning")
            } else {
                LOGGER.info("[Ellarix]   \u2717 $name: not found")
            }
            // Debug mode always returns null, so the caller goes on to probe every later source
            // and gathers them all in detectedVersions.
            return null
        }
        // A source that finds nothing returns null without logging, so the caller moves to the
        // next one.
        return version?.let { ver ->
            if (warnIfStale) {
                LOGGER.warn("[Ellarix] \u26a0 Version: $ver (from $name - may be stale)")
            } else {
                LOGGER.info("[Ellarix] \u2713 Version: $ver (from $name)")
            }
            ver
        }
    }

    private fun getVersionFromAnyAndroidAppModuleLambda0(entry: Map.Entry<String, String>): CharSequence {
        val (module, version) = entry
        // An entry app → 1.2.3 becomes "  - app: 1.2.3".
        return "  - $module: $version"
    }

    private fun getVersionFromIosAppInfoPlistLambda1(
        target: Project,
        it: ValueSourceSpec<IosInfoPlistVersionValueSource.Params>
    ) {
        it.parameters.rootProjectDir.set(target.rootProject.layout.projectDirectory)
    }

    private fun resolveCompilerPluginJarFromClassesDirLambda1(jarPath: Path): Boolean {
        // A path with no file name becomes "", which passes the filter.
        val fileName = jarPath.fileName?.toString() ?: ""
        // "lib-1.0-sources.jar" and "lib-1.0-javadoc.jar" are rejected. "lib-1.0.jar" is kept.
        return !fileName.endsWith("-sources.jar") && !fileName.endsWith("-javadoc.jar")
    }

    private fun configureKotlinJvmAndAndroidTasksLambda0(task: Task): Boolean {
        // Stub-generation and KSP tasks are excluded even when they pass the KotlinCompile check.
        return task.isKotlinTask("org.jetbrains.kotlin.gradle.tasks.KotlinCompile")
            && !task.isKotlinTask("org.jetbrains.kotlin.gradle.internal.KaptGenerateStubsTask")
            && !task.name.startsWith("ksp")
    }

    private fun configureKotlinJvmAndAndroidTasksLambda2(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin Compiler Plugin for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun configureKotlinCommonTasksLambda0(it: Task): Boolean {
        return it.isKotlinTask("org.jetbrains.kotlin.gradle.tasks.KotlinCompileCommon")
    }

    private fun configureKotlinCommonTasksLambda2(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin Common Compiler for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun configureKotlinNativeTasksLambda0(it: Task): Boolean {
        return it.isKotlinTask("org.jetbrains.kotlin.gradle.tasks.KotlinNativeCompile")
    }

    private fun configureKotlinNativeTasksLambda2(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin Native Compiler Plugin for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun configureKotlinJsTasksLambda0(it: Task): Boolean {
        return it.isKotlinTask("org.jetbrains.kotlin.gradle.tasks.Kotlin2JsCompile")
    }

    private fun configureKotlinJsTasksLambda2(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin JS/WASM Compiler Plugin for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun isKotlinTaskLambda0(it: Class<*>): Class<*>? {
        // Returns null at the top of the hierarchy, which ends the walk.
        return it.superclass
    }

    private fun loadAllEllarixKeysProcessFile(
        loadedFiles: MutableList<File>,
        allKeys: MutableList<ApplicationConfig>,
        file: File,
        isExplicit: Boolean
    ) {
        val config = EllarixConfigUtils.tryParseEllarixConfig(file)
        if (config == null) {
            // Only an explicitly named file fails the build. Discovered files that fail to parse
            // are skipped silently.
            if (isExplicit) {
                throw GradleException(
                    "[Ellarix] Config file '${file.name}' is not a valid Ellarix configuration.\n" +
                        "  File must be valid JSON with a 'keys' array containing application configs.\n" +
                        "  Example: { \"keys\": [{ \"appId\": \"...\", \"keyId\": \"...\", \"apiKey\": \"...\", \"applicationPackageName\": \"...\" }] }"
                )
            }
            return
        }
        // A file with no keys is not recorded in loadedFiles.
        if (config.keys.isEmpty()) {
            LOGGER.debug("[Ellarix] Skipping ${file.name} - no keys defined")
            return
        }
        // The file is recorded before normalization, but a failure there aborts the build anyway.
        loadedFiles.add(file)
        val normalizedKeys = try {
            EllarixConfigUtils.normalizeConfigKeys(config.keys, file.name)
        } catch (e: IllegalStateException) {
            throw GradleException(e.message ?: "[Ellarix] Invalid duplicate key definitions in ${file.name}", e)
        }
        // Keys are appended in file order. Nothing here checks for duplicates across files.
        for (key in normalizedKeys) {
            allKeys.add(key)
            LOGGER.debug(
                "[Ellarix] Loaded key for ${key.applicationPackageName ?: ""}" +
                    "${key.flavor?.let { " ($it)" } ?: ""} from ${file.name}"
            )
        }
    }
}
