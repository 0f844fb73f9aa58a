package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.findAndroidExtension
import io.ellarix.gradle.internal.invokeMethod
import io.ellarix.gradle.internal.invokeMethodSuccessfully
import io.ellarix.gradle.internal.readIntProperty
import io.ellarix.gradle.internal.readProperty
import io.ellarix.gradle.internal.readStringProperty
import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

@Suppress("MemberVisibilityCanBePrivate")
open class EllarixPlugin : Plugin<Project> {

    companion object {
        private const val BUILD_REPORT_SITE_PROP = "ellarix.internal.buildReportSite"
        private const val SKIP_BUILD_REPORT_FAILURE_PROP = "ellarix.skipBuildReportFailure"
        private val LOGGER = EllarixLogger.getInstance()
    }

    private fun registerAndroidVariantConfigTaskFromComponentsVariant(
        target: Project,
        extension: EllarixExtension,
        variant: AndroidVariantModel,
        variantObject: Any?,
        aggregateTask: TaskProvider<out Task>,
    ) {
        // Capitalizes only the first character: "debug" becomes "Debug", giving the task name
        // "generateEllarixConfigDebug".
        val variantTaskName = variant.name.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase() else ch.toString()
        }
        val variantOutputDir = target.layout.buildDirectory.dir("generated/ellarix/${variant.name}/kotlin")
        val variantBuildIdTask = registerAndroidVariantBuildIdTask(target, variant)
        val generateVariantTask = target.tasks.register(
            "generateEllarixConfig$variantTaskName",
            GenerateEllarixConfigTask::class.java,
        ) {
            registerAndroidVariantTaskConfig(target, extension, variant, variantBuildIdTask, it)
        }

        aggregateTask.configure {
            it.dependsOn(generateVariantTask)
        }

        attachGeneratedSourceDirectoryToComponentsVariant(target, variant.name, variantObject, generateVariantTask)

        // Configure actions run after the registration action in line 50, so this outputDir value
        // overrides anything that action set.
        generateVariantTask.configure {
            it.outputDir.set(variantOutputDir)
        }

        wireVariantGeneratedConfigToCompileTasks(target, variant, generateVariantTask)
    }

    private fun attachGeneratedAndroidVariantSourceDirectory(
        target: Project,
        variantName: String,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ): Boolean {
        return runCatching {
            // runCatching is inline, so these returns exit the whole function with false rather
            // than the lambda.
            val androidComponents = target.extensions.findByName("androidComponents") ?: return false
            val selector = androidComponents.invokeMethod("selector") ?: return false
            // Falls back to all().withName(...) when the selector has no direct withName. If
            // neither resolves, nothing is registered and false is returned.
            val namedSelector = selector.invokeMethod("withName", variantName)
                ?: selector.invokeMethod("all").invokeMethod("withName", variantName)
                ?: return false

            val generatedOutputDirectory: (GenerateEllarixConfigTask) -> DirectoryProperty = { task ->
                task.outputDir
            }
            val configureVariant = Action<Any> { variant ->
                val currentVariantName = variant.readStringProperty("name") ?: return@Action
                // Matching ignores case, so this guard is what limits attachment to the requested
                // variant.
                if (!currentVariantName.equals(variantName, ignoreCase = true)) return@Action

                val sources = variant.readProperty("sources") ?: return@Action
                val kotlinSources = sources.readProperty("kotlin")
                val javaSources = sources.readProperty("java")
                // Kotlin sources take precedence. Java sources are used only when no kotlin
                // property exists, so the directory is attached once at most.
                val attached = when {
                    kotlinSources != null -> kotlinSources.invokeMethodSuccessfully(
                        "addGeneratedSourceDirectory",
                        generateTask,
                        generatedOutputDirectory,
                    )

                    javaSources != null -> javaSources.invokeMethodSuccessfully(
                        "addGeneratedSourceDirectory",
                        generateTask,
                        generatedOutputDirectory,
                    )

                    else -> false
                }

                if (!attached) {
                    LOGGER.warn(
                        "[Ellarix] Failed to register generated Ellarix sources through Android Components for variant '$variantName' in ${target.path}. Kotlin compile task wiring remains active, but IDE/variant-model visibility may be reduced.",
                    )
                }
            }

            // The result only shows whether onVariants could be invoked. The Action runs later, so
            // a failed attach inside it only logs a warning and never changes this return value.
            androidComponents.invokeMethodSuccessfully("onVariants", namedSelector, configureVariant).also { registered ->
                if (!registered) {
                    LOGGER.warn(
                        "[Ellarix] Android Components generated-source registration is unavailable for variant '$variantName' in ${target.path}. Kotlin compile task wiring remains active, but IDE/variant-model visibility may be reduced.",
                    )
                }
            }
        }.getOrElse { error ->
            error.throwIfFatalGradleFailure()
            LOGGER.warn(
                "[Ellarix] Failed to register generated Ellarix variant source wiring for '$variantName' in ${target.path}: $error. Kotlin compile task wiring remains active, but IDE/variant-model visibility may be reduced.",
            )
            false
        }
    }

    private fun findAndroidDefaultConfigVersionName(target: Project): String? {
        // An application extension is preferred. A library extension is consulted only when none
        // is found.
        val androidExtension =
            target.findAndroidExtension(AndroidPluginKind.APPLICATION)
                ?: target.findAndroidExtension(AndroidPluginKind.LIBRARY)
                ?: return null
        val defaultConfig = androidExtension.readProperty("defaultConfig") ?: return null
        return defaultConfig.readStringProperty("versionName")
    }

    private fun attachGeneratedAndroidKotlinSourceSet(
        target: Project,
        sourceSetName: String,
        outputDir: File,
        androidKind: AndroidPluginKind,
    ): Boolean {
        return runCatching {
            val androidExtension = target.findAndroidExtension(androidKind) ?: return false
            val androidSourceSets = androidExtension.readProperty("sourceSets") ?: return false
            // Reuses an existing source set or creates one. Only if all three lookups yield null
            // does wiring give up.
            val androidSourceSet = androidSourceSets.invokeMethod("findByName", sourceSetName)
                ?: androidSourceSets.invokeMethod("maybeCreate", sourceSetName)
                ?: androidSourceSets.invokeMethod("getByName", sourceSetName)
                ?: return false

            val kotlinExtension = target.extensions.findByName("kotlin") ?: return false
            val kotlinSourceSets = kotlinExtension.invokeMethod("getSourceSets") ?: return false
            val kotlinSourceSet = kotlinSourceSets.invokeMethod("findByName", sourceSetName)
                ?: kotlinSourceSets.invokeMethod("maybeCreate", sourceSetName)
                ?: kotlinSourceSets.invokeMethod("getByName", sourceSetName)
                ?: return false

            val kotlinSources = kotlinSourceSet.readProperty("kotlin") ?: return false
            val androidKotlinSources = androidSourceSet.readProperty("kotlin") ?: return false
            val androidJavaSources = androidSourceSet.readProperty("java") ?: return false
            // The compilation's default source set is optional; any missing link in this chain
            // yields null rather than failing.
            val kotlinCompilationDefaultSourceSet = kotlinExtension.readProperty("target")
                ?.readProperty("compilations")
                ?.invokeMethod("findByName", sourceSetName)
                ?.readProperty("defaultSourceSet")
            val kotlinCompilationSources = kotlinCompilationDefaultSourceSet?.readProperty("kotlin")

            val kotlinSrcDirAdded = kotlinSources.invokeMethodSuccessfully("srcDir", outputDir)
            // A missing compilation source set counts as success, so only a failed srcDir call on
            // an existing one fails the result.
            val kotlinCompilationSrcDirAdded = kotlinCompilationSources?.invokeMethodSuccessfully("srcDir", outputDir)
                ?: true
            val androidKotlinSrcDirAdded = androidKotlinSources.invokeMethodSuccessfully("srcDir", outputDir)
            val androidJavaSrcDirAdded = androidJavaSources.invokeMethodSuccessfully("srcDir", outputDir)
            // Success needs both Kotlin source sets wired, plus at least one of the Android kotlin
            // or java sets.
            kotlinSrcDirAdded && kotlinCompilationSrcDirAdded && (androidKotlinSrcDirAdded || androidJavaSrcDirAdded)
        }.getOrElse { error ->
            error.throwIfFatalGradleFailure()
            LOGGER.warn("[Ellarix] Failed to wire generated Android/Kotlin source set '$sourceSetName' for ${target.path}: $error")
            false
        }
    }

    private fun attachGeneratedKmpAndroidSourceSet(
        target: Project,
        kotlinSourceSetName: String,
        androidSourceSetName: String,
        outputDir: File,
        androidKind: AndroidPluginKind,
    ): Boolean {
        return runCatching {
            val androidExtension = target.findAndroidExtension(androidKind) ?: return false
            val androidSourceSets = androidExtension.readProperty("sourceSets") ?: return false
            val androidSourceSet = androidSourceSets.invokeMethod("findByName", androidSourceSetName)
                ?: androidSourceSets.invokeMethod("maybeCreate", androidSourceSetName)
                ?: androidSourceSets.invokeMethod("getByName", androidSourceSetName)
                ?: return false

            val androidKotlinSources = androidSourceSet.readProperty("kotlin") ?: return false
            val androidJavaSources = androidSourceSet.readProperty("java") ?: return false
            val androidKotlinSrcDirAdded = androidKotlinSources.invokeMethodSuccessfully("srcDir", outputDir)
            val androidJavaSrcDirAdded = androidJavaSources.invokeMethodSuccessfully("srcDir", outputDir)
            // Either Android source kind is enough for success.
            androidKotlinSrcDirAdded || androidJavaSrcDirAdded
        }.getOrElse { error ->
            error.throwIfFatalGradleFailure()
            LOGGER.warn("[Ellarix] Failed to wire generated KMP Android source sets '$kotlinSourceSetName'/'$androidSourceSetName' for ${target.path}: $error")
            false
        }
    }

    private fun configuredJsonFilePathProvider(
        target: Project,
        extension: EllarixExtension,
    ): Provider<String> =
        target.provider {
            // An absent or blank projectFile falls back to "ellarix.json". Normalizing turns
            // "config/../ellarix.json" into "ellarix.json" and a Windows "conf\\k.json" into
            // "conf/k.json".
            normalizeRelativeProjectPath(extension.projectFile.orNull?.takeIf { it.isNotBlank() } ?: "ellarix.json")
        }

    private fun configuredJsonFilesProvider(
        target: Project,
        configuredJsonFilePath: Provider<String>,
    ): Provider<List<File>> =
        configuredJsonFilePath.map { configuredPath ->
            listOf(target.file(configuredPath))
        }

    private fun configuredJsonAbsolutePathProvider(
        target: Project,
        configuredJsonFilePath: Provider<String>,
    ): Provider<String> =
        configuredJsonFilePath.map { configuredPath ->
            target.file(configuredPath).absolutePath
        }

    private fun normalizeRelativeProjectPath(path: String): String =
        File(path).toPath().normalize().toString().replace(File.separatorChar, '/')

    private fun internalBuildReportSiteProperty(target: Project): Provider<String> =
        target.providers.gradleProperty(BUILD_REPORT_SITE_PROP)

    private fun externalBuildReportSiteProperty(target: Project): Provider<String> =
        target.providers.gradleProperty("ellarix.buildReportSite")

    private fun resolveSkipBuildReportFailure(
        target: Project,
        dslValue: Provider<Boolean>,
    ): Provider<Boolean> =
        target.providers.gradleProperty(SKIP_BUILD_REPORT_FAILURE_PROP)
            .map { raw -> raw.toBoolean() }
            .orElse(dslValue)

    private fun resolveAndroidMinSdkApiLevel(target: Project): Int? {
        val androidExtension =
            target.findAndroidExtension(AndroidPluginKind.APPLICATION)
                ?: target.findAndroidExtension(AndroidPluginKind.LIBRARY)
                ?: return null
        val defaultConfig = androidExtension.readProperty("defaultConfig") ?: return null
        // Both names are tried because the property's name varies. With neither present, there is
        // nothing to parse and null is returned.
        val minSdkValue = defaultConfig.readProperty("minSdk") ?: defaultConfig.readProperty("minSdkVersion") ?: return null

        // Tries direct integer properties first, then fields of the value object, then its text.
        // For example, a plain value 24 is returned as 24, and a value whose toString is "24" also
        // yields 24. Non-numeric text ends in null.
        return defaultConfig.readIntProperty("minSdk")
            ?: defaultConfig.readIntProperty("minSdkVersion")
            ?: minSdkValue.readIntProperty("apiLevel")
            ?: minSdkValue.readIntProperty("mApiLevel")
            ?: minSdkValue.readStringProperty("apiString")?.toIntOrNull()
            ?: minSdkValue.toString().toIntOrNull()
    }
}
