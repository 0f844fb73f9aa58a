package io.ellarix.gradle

import io.ellarix.gradle.internal.HostOs
import io.ellarix.gradle.internal.publicMethod
import io.ellarix.gradle.internal.publicSingleParameterMethod
import io.ellarix.gradle.report.EllarixLogger
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskContainer

class EllarixPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        LOGGER.info("Ellarix Gradle Plugin")
        LOGGER.info("Analyzing Project \"${project.name}\" configuration...")

        val extension = project.extensions.create("ellarix", EllarixExtension::class.java)

        // This is tri-state: null means unset, false means explicitly off, and true means on.
        var instrumentationMode = extension.instrumentationMode.orNull

        // An explicit false stops everything before any dependency scan, so Ellarix dependencies
        // cannot turn it back on.
        if (instrumentationMode == false) {
            LOGGER.warn("[KTZ-4056] Instrumentation mode should be enabled for instrumentation-only Ellarix integration. This project will not be instrumented.")
            return
        }

        var hasEllarixCore = false
        var hasEllarixAndroid = false
        var hasEllarixKmp = false

        // Only dependencies already declared in existing configurations at apply time are seen.
        // Matching uses exact group and name.
        project.configurations.forEach { config ->
            config.dependencies.forEach { dependency ->
                when (dependency.group) {
                    "io.ellarix" -> when (dependency.name) {
                        "ellarix-core" -> {
                            hasEllarixCore = true
                        }
                        "ellarix-android" -> {
                            hasEllarixAndroid = true
                        }
                        "ellarix-kmp" -> {
                            hasEllarixKmp = true
                        }
                    }
                }
            }
        }
        // Any Ellarix dependency forces instrumentation on, whatever the extension left unset.
        if (hasEllarixCore || hasEllarixAndroid || hasEllarixKmp) {
            instrumentationMode = true
        }

        if (instrumentationMode == null) {
            LOGGER.warn("""[KTZ-4057] Instrumentation mode is not set. Attempt at auto-detection did not find any active Ellarix dependency. This Gradle Plugin should not be used independently but rather in either project dependencies :
                |- "io.ellarix:ellarix-kmp"
                |- "io.ellarix:ellarix-android"
                |- "io.ellarix:ellarix-core"
                |This project will not be instrumented.
                """.trimMargin())
            return
        }

        if (instrumentationMode) {
            LOGGER.info("Instrumentation mode is enabled. Ellarix Gradle Plugin will attempt to instrument the project.")
        } else {
            LOGGER.info("Instrumentation-only Ellarix Gradle Plugin detected. Plugin is now ready to instrument at compile time.")
            return
        }

        // This branch is reached with no Ellarix dependency only when the extension set the mode
        // to true.
        if (!hasEllarixCore && !hasEllarixAndroid && !hasEllarixKmp) {
            LOGGER.warn("No instrumentation dependency of Ellarix Gradle Plugin found.")
        } else {
            LOGGER.info("Ellarix Internal Dependencies: [core: ${hasEllarixCore}][android: $hasEllarixAndroid][kmp: $hasEllarixKmp]")
        }

        // A null version does not stop compiler plugin configuration. It only skips the
        // afterEvaluate generation step.
        val kotlinVersion = getKotlinVersion(project)
        if (kotlinVersion != null) {
            LOGGER.info("Kotlin version detected: $kotlinVersion")
        } else {
            LOGGER.warn("Could not detect Kotlin version, defaulting to 'unknown'")
        }

        val pluginJarPath = getPluginJarPath()
        if (pluginJarPath != null) {
            LOGGER.info("")
            LOGGER.info("Ellarix Compiler Plugin jar detected: $pluginJarPath")

            val compilerArgs = compilerPluginArgs(pluginJarPath, instrumentationMode)
            // The fixed list is wrapped in a provider because the reflective addAll below takes a
            // Provider.
            val compilerArgsProvider = project.provider { compilerArgs }

            // A false result means no "kotlin" extension exists yet. The withId callbacks then add
            // the args once the matching Kotlin plugin is applied.
            if (!project.addCompilerPluginArgsToKotlinExtension(compilerArgsProvider)) {
                // Delay configuration until the relevant Kotlin plugin has been applied.
                project.plugins.withId("org.jetbrains.kotlin.android") {
                    project.addCompilerPluginArgsToKotlinExtension(compilerArgsProvider)
                }
                project.plugins.withId("org.jetbrains.kotlin.jvm") {
                    project.addCompilerPluginArgsToKotlinExtension(compilerArgsProvider)
                }
                project.plugins.withId("org.jetbrains.kotlin.multiplatform") {
                    project.addCompilerPluginArgsToKotlinExtension(compilerArgsProvider)
                }
            }

            // Each matching compile task also receives the args directly, including tasks
            // registered later, because configureEach is lazy.
            project.tasks.configureKotlinJvmAndAndroidTasks { task ->
                task.addCompilerPluginArgs(compilerArgsProvider)
            }

            project.tasks.configureKotlinCommonTasks { task ->
                task.addCompilerPluginArgs(compilerArgsProvider)
            }

            project.tasks.configureKotlinNativeTasks { task ->
                task.addCompilerPluginArgs(compilerArgsProvider)
            }

            project.tasks.configureKotlinJsTasks { task ->
                task.addCompilerPluginArgs(compilerArgsProvider)
            }
        } else {
            LOGGER.warn("Ellarix Compiler Plugin will not be configured. Jar path resolution failed.")
        }


        project.afterEvaluate {
            // The generated source directory is build/generated/ir/src/main/java, resolved after
            // evaluation so a changed buildDirectory is honoured.
            val genSrcDir = project.layout.buildDirectory.dir("generated/ir/src/main/java").get()
            val genProvider = GeneratedSourceProvider(genSrcDir.asFile)
            if (kotlinVersion == null) {
                return@afterEvaluate
            }

            // create throws if a task named generateEllarix already exists in this project.
            val ellarixTask =
            project.tasks.create("generateEllarix")
                .generateFromMetaData(genSrcDir)
                .consumeMetaDataFromDependencies(project, kotlinVersion)

            // A task named preBuild must exist. getByName throws if the project has none.
            project.tasks.getByName("preBuild").dependsOn(ellarixTask)

            if (genProvider.isValid()) {
                LOGGER.info("")
                LOGGER.info("Ellarix Generated Source Directory found: ${genProvider.sourceDir()}")
                val rootProjectDir = resolveRootProjectDir(project)
                if (rootProjectDir == null) {
                    LOGGER.warn("Could not resolve the root project directory. Skipping generated source directory setup.")
                } else {
                    LOGGER.info("Project Root Dir found: $rootProjectDir")
                    // The .ellarix directory sits at the root project directory and is created
                    // when absent.
                    val ellarixRoot = rootProjectDir.resolve(".ellarix")
                    if (!ellarixRoot.exists()) {
                        LOGGER.info("Creating .ellarix directory: $ellarixRoot")
                        ellarixRoot.mkdirs()
                    } else {
                        LOGGER.info("Existing Ellarix Root Dir found: $ellarixRoot")
                    }
                    genProvider.attach(ellarixRoot, project).also {
                        if (it) {
                            LOGGER.info("Generated source attached to project: ${project.name}")
                        } else {
                            LOGGER.warn("Could not attach generated source to project: ${project.name}")
                        }
                    }
                }
            } else {
                LOGGER.info("No generated source directory found for this project. Skipping attachment.")
            }
        }

        LOGGER.info("Ellarix Gradle Plugin setup done.")
    }

    private fun getKotlinVersion(project: Project): String? {
        try {
            // Attempt 1: read the implementation version of the Kotlin extension's package
            if (project.plugins.findPlugin("org.jetbrains.kotlin.android") != null) {
                // implementationVersion comes from the manifest of the jar holding the extension
                // class. It is null when the manifest lacks it.
                val version = project.extensions.findByName("kotlin")?.javaClass?.`package`?.implementationVersion
                if (version != null) return version
            }
            if (project.plugins.findPlugin("org.jetbrains.kotlin.jvm") != null) {
                val version = project.extensions.findByName("kotlin")?.javaClass?.`package`?.implementationVersion
                if (version != null) return version
            }
            // Also check MPP
            if (project.plugins.findPlugin("org.jetbrains.kotlin.multiplatform") != null) {
                val version = project.extensions.findByName("kotlin")?.javaClass?.`package`?.implementationVersion
                if (version != null) return version
            }

            // General fallback for whatever Kotlin extension is present
            val version = project.extensions.findByName("kotlin")?.javaClass?.`package`?.implementationVersion
            if (version != null) return version

            // Attempt 2: look for Kotlin dependencies declared in the project's configurations
            val kotlinVersionFromDeps = project.configurations.flatMap { config ->
                config.dependencies.filter { it.group == "org.jetbrains.kotlin" && it.name.startsWith("kotlin-") }
                    .map { it.version }
            }.firstOrNull()

            return kotlinVersionFromDeps
        } catch (e: Exception) {
            LOGGER.info("Failed to detect Kotlin version: $e")
            return null
        }
    }

    companion object {
        private val LOGGER: EllarixLogger = EllarixLogger(Logging.getLogger(EllarixPlugin::class.java))
    }

    private fun getPluginJarPath(): String? {
    val codeSourceLocation = try {
        // The code source is this plugin's own jar, or a classes directory when it is loaded from
        // build output. The directory case is resolved to a jar under build/libs further down.
        this.javaClass.protectionDomain?.codeSource?.location
    } catch (e: SecurityException) {
        LOGGER.error("Failed to access Ellarix Gradle Plugin protection domain due to insufficient permissions.", e)
        return null
    } ?: run {
        LOGGER.warn("io.ellarix:ellarix-plugin not found in classpath, Skipping Kotlin Compiler Plugin configuration.")
        return null
    }

    val pluginJarPath = try {
        // A URI syntax error and an unusable URI both end compiler plugin configuration with null.
        resolvePluginJarPath(codeSourceLocation.toURI())
    } catch (e: URISyntaxException) {
        LOGGER.error("Can not parse Ellarix Gradle Plugin path because the URI is not correctly formatted.", e)
        return null
    } ?: run {
        LOGGER.warn(
                "[KTZ-4055] Could not resolve a valid compiler plugin path from: $codeSourceLocation. Skipping Kotlin Compiler Plugin configuration."
        )
        return null
    }

    return resolveUsableCompilerPluginPath(pluginJarPath) ?: run {
        LOGGER.warn(
                "[KTZ-4055] Compiler plugin path is invalid or inaccessible: $pluginJarPath. Skipping Kotlin Compiler Plugin configuration."
        )
        return null
    }
}

    internal fun resolvePluginJarPath(
        uri: URI,
        isWindows: Boolean = HostOs.isWindows()
    ): String? {
        // Only absolute file: URIs map to a filesystem path. A jar:, http: or relative URI yields
        // null.
        val isFileUri = uri.isAbsolute &&
            uri.scheme?.equals("file", ignoreCase = true) == true

        if (!isFileUri) {
            return null
        }

        val path = uri.path
            ?.takeIf(String::isNotBlank)
            ?: return null

        val normalizedPath = uri.authority
            ?.takeIf(String::isNotBlank)
            ?.let { authority -> "//$authority$path" }
            ?: path

        return normalizeWindowsDrivePrefix(normalizedPath, isWindows)
    }

    /**
     * On Windows a URI path like "/C:/x/p.jar" becomes "C:/x/p.jar". Paths shorter than 3
     * characters are returned unchanged, so index 2 is never read out of range.
     */
    internal fun normalizeWindowsDrivePrefix(path: String, isWindows: Boolean): String {
        if (!isWindows || path.length < 3) {
            return path
        }

        val hasWindowsDrivePrefix = path[0] == '/' &&
            path[2] == ':' &&
            path[1].isLetter()

        return if (hasWindowsDrivePrefix) {
            path.substring(1)
        } else {
            path
        }
    }

    internal fun isPluginJarUsable(path: String): Boolean =
        resolveUsableCompilerPluginPath(path) != null

    internal fun resolveUsableCompilerPluginPath(path: String): String? {
        val pluginPath = try {
            // A string the platform cannot parse as a path yields null instead of throwing.
            Paths.get(path)
        } catch (e: InvalidPathException) {
            return null
        }

        return when {
            // A regular file is returned as an absolute, normalized path.
            Files.isRegularFile(pluginPath) -> pluginPath.toAbsolutePath().normalize().toString()
            Files.isDirectory(pluginPath) -> resolveCompilerPluginJarFromClassesDir(pluginPath)
            else -> null
        }
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    internal fun resolveCompilerPluginJarFromClassesDir(classesDir: Path): String? {
        val normalizedClassesDir = classesDir.toAbsolutePath().normalize()
        // The classes directory is expected three levels below a directory named build, e.g.
        // build/classes/kotlin/main, whose parent's parent's parent is build. Any other layout
        // yields null.
        val moduleBuildDir = normalizedClassesDir.parent
            ?.parent
            ?.parent
            ?.takeIf { it.fileName?.toString() == "build" }
            ?: return null

        val libsDir = moduleBuildDir.resolve("libs")
        if (!libsDir.isDirectory()) {
            return null
        }

        // The newest jar in build/libs by modification time wins, skipping -sources and -javadoc
        // jars. An empty or jar-less libs directory yields null.
        return libsDir
            .listDirectoryEntries("*.jar")
            .asSequence()
            .filter { jarPath ->
                val fileName = jarPath.fileName.toString()
                fileName.endsWith(".jar") &&
                    !fileName.endsWith("-sources.jar") &&
                    !fileName.endsWith("-javadoc.jar")
            }
            .maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
            ?.toAbsolutePath()
            ?.normalize()
            ?.toString()
    }

    private fun compilerPluginArgs(
        pluginJarPath: String,
        instrumentationEnabled: Boolean
    ): List<String> = listOf(
        "-Xplugin=$pluginJarPath",
        "-P",
        "plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=$instrumentationEnabled"
    )

    private fun TaskContainer.configureKotlinJvmAndAndroidTasks(
        action: (Task) -> Unit
    ) {
        // Common tasks are excluded so that a task whose class hierarchy names both classes is
        // configured only by configureKotlinCommonTasks.
        matching { task ->
            val isKotlinJvmCompile = task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinCompile"
            )
            val isKotlinJvmCompileCommon = task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinCompileCommon"
            )

            isKotlinJvmCompile &&
                !isKotlinJvmCompileCommon
        }.configureEach { action(it) }
    }

    private fun TaskContainer.configureKotlinCommonTasks(
        action: (Task) -> Unit
    ) {
        matching { task ->
            task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinCompileCommon"
            )
        }.configureEach { action(it) }
    }

    private fun TaskContainer.configureKotlinNativeTasks(
        action: (Task) -> Unit
    ) {
        matching { task ->
            task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinNativeCompile"
            )
        }.configureEach { action(it) }
    }

    private fun TaskContainer.configureKotlinJsTasks(
        action: (Task) -> Unit
    ) {
        matching { task ->
            task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.Kotlin2JsCompile"
            )
        }.configureEach { action(it) }
    }

    // Walks the task's class hierarchy looking for a class with the given name.
    private fun Task.isKotlinTask(className: String): Boolean =
        generateSequence<Class<*>>(javaClass) { it.superclass }
            .any { it.name == className }

    private fun Project.addCompilerPluginArgsToKotlinExtension(
        argsProvider: Provider<List<String>>
    ): Boolean {
        // This returns false only when no "kotlin" extension exists. A reflective failure throws
        // instead of returning false.
        val kotlinExtension = extensions.findByName("kotlin") ?: return false
        try {
            val compilerOptions = kotlinExtension.javaClass.publicMethod("getCompilerOptions")
                .invoke(kotlinExtension)
            val freeCompilerArgs = compilerOptions.javaClass.publicMethod("getFreeCompilerArgs")
                .invoke(compilerOptions)
            freeCompilerArgs.javaClass.publicMethod("addAll", Provider::class.java)
                .invoke(freeCompilerArgs, argsProvider)
            return true
        } catch (e: Exception) {
            throw GradleException(
                "Failed to configure Ellarix compiler plugin arguments on Kotlin extension in project '$path'",
                e
            )
        }
    }

    private fun Task.addCompilerPluginArgs(argsProvider: Provider<List<String>>) {
        try {
            // compilerOptions and freeCompilerArgs are reached reflectively, so any missing method
            // surfaces as a GradleException naming the task.
            val compilerOptions = javaClass.publicMethod("getCompilerOptions").invoke(this)
            val freeCompilerArgs = compilerOptions.javaClass.publicMethod("getFreeCompilerArgs")
                .invoke(compilerOptions)
            freeCompilerArgs.javaClass.publicMethod("addAll", Provider::class.java)
                .invoke(freeCompilerArgs, argsProvider)
        } catch (e: Exception) {
            throw GradleException(
                "Failed to configure Ellarix compiler plugin arguments for task '$name'",
                e
            )
        }
    }

    // The task's `source` method takes either a single value or an array.
    private fun Task.addKotlinSource(source: Any) {
        try {
            val sourceMethod = javaClass.publicSingleParameterMethod("source")
            // A varargs source method takes an array, so the single value is wrapped. Without the
            // spread operator, invoke passes that array as one argument.
            val isVarargsMethod = sourceMethod.parameterTypes.single().isArray

            sourceMethod.invoke(this, if (isVarargsMethod) arrayOf(source) else source)
        } catch (e: Exception) {
            throw GradleException(
                "Failed to add Ellarix generated sources to Kotlin task '$name'",
                e
            )
        }
    }

}
