package io.ellarix.gradle

import com.android.build.gradle.tasks.ProcessAndroidResources
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.findAndroidExtension
import io.ellarix.gradle.internal.readProperty
import io.ellarix.gradle.internal.readStringProperty
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.BuildReportTask
import io.ellarix.gradle.task.DsymFileUploadTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.EllarixVerifyComposeInstrumentationTask
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.gradle.task.SetupXcodeDsymTask
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

open class EllarixPlugin : Plugin<Project> {

    private interface CompilerPluginWiring {
        fun configureJvmAndAndroid(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        )

        fun configureMultiplatform(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        )
    }

    private val compilerPluginWiring: CompilerPluginWiring = FreeCompilerArgsWiring()

    private var reportServiceProvider: Provider<EllarixBuildReportService>? = null

    companion object {
        /**
         * Guards registeredAutoApplyGradles, which WeakHashMap does not synchronise by itself.
         */
        private val autoApplyRegistrationLock = Any()

        // Weak set so finished builds do not keep their Gradle instances alive
        private val registeredAutoApplyGradles: MutableSet<Gradle> =
            Collections.newSetFromMap(WeakHashMap<Gradle, Boolean>())

        const val ENV_API_KEY = "ELLARIX_API_KEY"
        const val EXT_NAME = "ellarix"
        const val PLUGIN_ID = "io.ellarix.ellarix-plugin"

        private const val ROOT_AUTO_APPLIED_PROPERTY = "ellarix.rootAutoApplied"

        private val SUPPORTED_PLATFORM_PLUGIN_IDS = setOf(
            "com.android.application",
            "com.android.kotlin.multiplatform.library",
            "com.android.library",
            "org.jetbrains.kotlin.android",
            "org.jetbrains.kotlin.jvm",
            "org.jetbrains.kotlin.multiplatform"
        )

        const val GROUP_NAME = "Ellarix Platform"

        private const val CHECK_TASK_NAME = "check"

        private const val ISOLATED_PROJECTS_PROPERTY = "org.gradle.unsafe.isolated-projects"

        private const val VERIFY_RESOLVED_DEPENDENCIES_TASK_NAME = "ellarixVerifyResolvedDependencies"

        private const val SKIP_BUILD_REPORT_FAILURE_PROPERTY = "ellarix.skipBuildReportFailure"

        private const val DOCTOR_MODE_PROPERTY = "ellarixDoctor.mode"
        private const val DOCTOR_FAIL_ON_ISSUES_PROPERTY = "ellarixDoctor.failOnIssues"

        private const val ELLARIX_GROUP = "io.ellarix"
        private const val ELLARIX_BASE_MODULE = "ellarix-sdk"
        private const val ELLARIX_COMPOSE_MODULE = "ellarix-sdk-compose"
        private const val ELLARIX_COMPOSE_NAV2_MODULE = "ellarix-sdk-compose-navigation2"
        private const val ELLARIX_COMPOSE_NAV3_MODULE = "ellarix-sdk-compose-navigation3"
        private const val ELLARIX_RUNTIME_CAPABILITY = "ellarix-sdk-runtime"

        private const val JANKSTATS_MIN_SDK = 23

        private val ELLARIX_RUNTIME_MODULES = setOf("ellarix-sdk", "ellarix-sdk-compose")

        private val ELLARIX_COMPOSE_STACK_MODULES = setOf(
            "ellarix-sdk-compose",
            "ellarix-sdk-compose-navigation2",
            "ellarix-sdk-compose-navigation3"
        )

        /**
         * The union of runtime and Compose-stack modules. "ellarix-sdk-compose" appears in both
         * sets but counts once.
         */
        private val ELLARIX_MANAGED_MODULES = ELLARIX_RUNTIME_MODULES + ELLARIX_COMPOSE_STACK_MODULES

        /**
         * Navigation2-specific composable source markers.
         */
        private val NAV2_SOURCE_MARKERS = setOf(
            "androidx.navigation.compose.*",
            "androidx.navigation.compose.NavHost",
            "androidx.navigation.compose.composable",
            "androidx.navigation.compose.dialog",
            "androidx.navigation.compose.navigation",
            "androidx.navigation.compose.rememberNavController"
        )

        /**
         * Navigation3-specific source markers.
         */
        private val NAV3_SOURCE_MARKERS = setOf(
            "androidx.navigation3.runtime.*",
            "androidx.navigation3.ui.*",
            "androidx.navigation3.ui.NavDisplay",
            "androidx.navigation3.runtime.NavKey",
            "androidx.navigation3.runtime.entryProvider",
            "androidx.navigation3.runtime.EntryProviderScope.entry"
        )

        private const val DOC_SITE = "https://docs.example"

        private const val KOTLIN_IDEA_IMPORT_TASK = "prepareKotlinIdeaImport"
        private const val KOTLIN_IDEA_BSM_TASK = "prepareKotlinBuildScriptModel"

        private const val ERROR_NOT_ANDROID =
            "The Ellarix Platform plugin is applied on a non android application or library project"

        private const val MISSING_API_KEY =
            "[Ellarix] SDK API key could not be resolved. Add 'ellarix.json' or ellarix { projectFile = \"...\" } to the app/runtime module that starts the SDK, or provide 'ELLARIX_API_KEY'. Feature modules may apply the plugin for Compose instrumentation without owning keys. See https://docs.example."

        private const val ERROR_UNSUPPORTED_KOTLIN_VERSION =
            "Skipping Compose Navigation Tracking, as it requires Kotlin 2.1 or later. Update your Kotlin version to 2.1.0+ to let Ellarix Platform plugin track Compose Navigation events."

        private val LOGGER = EllarixLogger("Ellarix")

        private const val DD_PLUGIN_MAVEN_COORDINATES = "io.ellarix:ellarix-plugin"

        private const val MSG_PLUGIN_DISABLED =
            "Ellarix extension disabled, no upload task created, no Compose instrumentation applied"
    }

    override fun apply(target: Project) {
        // Auto-apply registration is done from the root project only
        if (target == target.rootProject) {
            // Only the root project registers auto-apply, so registration happens once per build
            // rather than once per subproject.
            registerSupportedProjectAutoApply(target.gradle)
        }

        // Validate plugin version integrity at apply-time
        validatePluginVersionIntegrity()

        //Create the ellarix extension
        val extension = target.extensions.findByType(EllarixExtension::class.java)
            ?: target.extensions.create(EXT_NAME, EllarixExtension::class.java)

        // The platform plugins may be applied after this one, so configuration is deferred until
        // the first supported plugin appears. withPlugin also fires at once for a plugin that is
        // already applied.
        if (!hasSupportedPlatformPlugin(target)) {
            // AtomicBoolean prevents double-configuration if multiple plugins match
            val configured = AtomicBoolean(false)
            SUPPORTED_PLATFORM_PLUGIN_IDS.forEach { id ->
                target.pluginManager.withPlugin(id) {
                    if (configured.compareAndSet(false, true)) {
                        configureSupportedProject(target, extension)
                    }
                }
            }
            // Returning here keeps configureSupportedProject from also running directly; it runs
            // only from the withPlugin callback.
            return
        }

        configureSupportedProject(target, extension)
    }

    private fun configureSupportedProject(target: Project, extension: EllarixExtension) {
        // Register the Build Report holder in SharedServices for root & subproject attachment
        val sharedServices = target.gradle.sharedServices
        // The service is shared by every project in the build under one name. The configure action
        // runs only for the first project that registers it; later projects get the existing
        // provider.
        val reportServiceProvider = sharedServices.registerIfAbsent(
            "io.ellarix.buildReport",
            EllarixBuildReportService::class.java
        ) {
            // Runs only when this call actually creates the service, so it configures the service
            // from the first registering project.
            configureBuildReportService(target, it)
        }
        this.reportServiceProvider = reportServiceProvider

        // Bind the logger to the report service
        LOGGER.bind(reportServiceProvider.get())

        // Xcode dSYM Injection Task
        setupXcodeDsymInjectionTask(target, extension)

        // Resolve runtime implementations
        setupRuntimeCapabilityResolution(target)

        // Automatic Dependency Management
        setupAutoDependencies(target, extension)

        // Project Sync Tasks
        setupDependencySync(target, extension)

        registerDependencyDoctorTask(target)

        // Compiler Plugin Injection
        setupCompilerPlugin(target, extension)

        // Config Generation
        setupConfigGeneration(target, extension)

        // Verify the generated runtime config stays EllarixModule-owned.
        setupGeneratedConfigOwnershipVerification(target, extension)

        // Android variant tasks
        setupAndroidVariantTasks(target, extension)

        // Build Report & Visibility
        setupBuildReportTask(target, extension)
        // Each withType(...).configureEach call also covers tasks of that type registered later,
        // so the steps above could run in any order.
        wireReportServiceToTasks(target, reportServiceProvider)
    }

    /**
     * Validates plugin artifact integrity against the embedded version.
     * Uses the JAR `Implementation-Version` manifest attribute; without it the check is skipped.
     */
    private fun validatePluginVersionIntegrity() {
        // When the classes are not loaded from a JAR with an Implementation-Version attribute,
        // this is null and the check is skipped.
        val artifactVersion = javaClass.`package`?.implementationVersion
            ?: return // no manifest version to compare

        // The expected version is a literal. Any mismatch throws during apply, which fails
        // configuration of every project that applies the plugin.
        if (artifactVersion != "2.2.4") {
            throw GradleException(
                "[Ellarix] FATAL: plugin artifact version ($artifactVersion) does not match embedded PluginVersion.VERSION (2.2.4). " +
                "This indicates a stale artifact build. Rebuild from a clean workspace."
            )
        }
    }

    /**
     * Attaches the Build Report service to all previously registered tasks that need to report status.
     */
    private fun wireReportServiceToTasks(project: Project, serviceProvider: Provider<EllarixBuildReportService>) {
        // Config tasks
        project.tasks.withType(GenerateEllarixConfigTask::class.java).configureEach {
            wireGenerateConfigTask(serviceProvider, it)
        }

        // Android Upload tasks
        project.tasks.withType(MappingFileUploadTask::class.java).configureEach {
            wireMappingUploadTask(serviceProvider, it)
        }

        // iOS Upload tasks
        project.tasks.withType(DsymFileUploadTask::class.java).configureEach {
            wireDsymUploadTask(serviceProvider, it)
        }

        // Report task itself
        project.tasks.withType(BuildReportTask::class.java).configureEach {
            wireBuildReportTask(serviceProvider, project, it)
        }

        project.tasks.withType(EllarixVerifyComposeInstrumentationTask::class.java).configureEach {
            wireComposeVerificationTask(serviceProvider, it)
        }

        // Xcode dSYM Injection
        project.tasks.withType(SetupXcodeDsymTask::class.java).configureEach {
            wireXcodeDsymTask(serviceProvider, it)
        }
    }

    /**
     * Returns null for non-application modules or when applicationId is unset. Reflection failures
     * are logged at debug level, not thrown.
     */
    private fun detectAndroidApplicationId(target: Project): String? {
        return try {
            val android = target.findAndroidExtension(AndroidPluginKind.APPLICATION) ?: return null
            readProperty(android, "defaultConfig").readStringProperty("applicationId")
        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not detect Android applicationId: $e")
            null
        }
    }

    /**
     * Returns null when the extension for this kind is absent or has no namespace.
     */
    private fun detectAndroidNamespace(target: Project, kind: AndroidPluginKind): String? {
        return try {
            val android = target.findAndroidExtension(kind) ?: return null
            android.readStringProperty("namespace")
        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not detect Android namespace for ${target.path}: $e")
            null
        }
    }

    private fun detectNonVariantPackageName(target: Project, kind: AndroidPluginKind? = null): String? {
        // A project group that is blank or "unspecified" counts as missing, so it never becomes a
        // package name.
        val groupId = target.group.toString().trim().takeIf { it.isNotEmpty() && it != "unspecified" }
        // Fallback order for an application with applicationId "a.b" and namespace "a.c": "a.b" is
        // returned, and the namespace is used only when applicationId is unset. For a null kind,
        // the application lookups are tried before the library namespace, with the group last.
        return when (kind) {
            AndroidPluginKind.APPLICATION ->
                detectAndroidApplicationId(target)
                    ?: detectAndroidNamespace(target, AndroidPluginKind.APPLICATION)
                    ?: groupId
            AndroidPluginKind.LIBRARY ->
                detectAndroidNamespace(target, AndroidPluginKind.LIBRARY) ?: groupId
            null ->
                detectAndroidApplicationId(target)
                    ?: detectAndroidNamespace(target, AndroidPluginKind.APPLICATION)
                    ?: detectAndroidNamespace(target, AndroidPluginKind.LIBRARY)
                    ?: groupId
        }
    }

    /**
     * Unlike detectNonVariantPackageName, this prefers the namespace and uses applicationId only
     * as the last resort. It returns null, never the project group.
     */
    private fun detectAndroidBuildConfigPackageName(target: Project): String? {
        return try {
            detectAndroidNamespace(target, AndroidPluginKind.APPLICATION)
                ?: detectAndroidNamespace(target, AndroidPluginKind.LIBRARY)
                ?: detectAndroidApplicationId(target)
        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not detect Android BuildConfig package: $e")
            null
        }
    }

    // ══════════════════════════════════════════════════════════
    // Compiler Plugin Injection
    // ══════════════════════════════════════════════════════════

    /**
     * Wires the Ellarix compiler plugin into the configured targets.
     */
    private fun setupCompilerPlugin(target: Project, extension: EllarixExtension) {
        // Atomic guard to prevent double wiring across withPlugin callbacks
        val wired = AtomicBoolean(false)
        // Both flags default to false and are set to true only by the callbacks below. The verify
        // task is given the properties themselves, so it sees values set after it is configured.
        val composeWired = target.objects.property(Boolean::class.java).convention(false)
        val compilerPluginWired = target.objects.property(Boolean::class.java).convention(false)
        // The verify task is registered before any wiring happens. It reads the two flags lazily
        // when it runs.
        val verifyTask = registerComposeInstrumentationVerificationTask(target, extension, composeWired, compilerPluginWired)

        // Wire the compiler plugin as soon as any of these plugins is applied
        listOf(
            "org.jetbrains.kotlin.android",
            "org.jetbrains.kotlin.jvm",
            "org.jetbrains.kotlin.multiplatform",
            "org.jetbrains.kotlin.plugin.compose",
            "org.jetbrains.compose",
            "com.android.application",
            "com.android.library",
            "com.android.kotlin.multiplatform.library"
        ).forEach { pluginId ->
            target.pluginManager.withPlugin(pluginId) { applied ->
                if (applied.id == "org.jetbrains.kotlin.plugin.compose" || applied.id == "org.jetbrains.compose") {
                    // A Compose plugin only marks Compose as detected. It still falls through, so
                    // it can trigger the wiring itself.
                    composeWired.set(true)
                }
                // This only warns; the compiler plugin is still wired below for Android modules
                // without Compose.
                if ((applied.id == "com.android.application" || applied.id == "com.android.library" || applied.id == "com.android.kotlin.multiplatform.library") &&
                    !target.isAndroidComposeEnabled()
                ) {
                    LOGGER.warn(
                        "[Ellarix] Android Compose is disabled for this module (`composeOptions { kotlinCompilerExtensionVersion }` missing). " +
                        "Ellarix Compose instrumentation will not be applied."
                    )
                }

                // The first listed plugin to be applied does the wiring. Later callbacks only
                // update the Compose flag or warn.
                if (wired.compareAndSet(false, true)) {
                    wireCompilerPlugin(target, extension)
                    compilerPluginWired.set(true)
                }
            }
        }

        // Fallback: wire at the end of configuration if no plugin callback did
        target.afterEvaluate {
            // This covers projects where none of the listed plugins was applied during evaluation.
            // The shared guard keeps it from wiring a second time.
            if (wired.compareAndSet(false, true)) {
                wireCompilerPlugin(target, extension)
                compilerPluginWired.set(true)
            }
        }

        // Apply verification to every task named "check"
        target.tasks.matching { it.name == CHECK_TASK_NAME }.configureEach {
            it.dependsOn(verifyTask)
        }
    }

    private fun registerComposeInstrumentationVerificationTask(
        target: Project,
        extension: EllarixExtension,
        composeDetected: Provider<Boolean>,
        compilerPluginWired: Provider<Boolean>
    ): TaskProvider<EllarixVerifyComposeInstrumentationTask> {
        return target.tasks.register(
            "ellarixVerifyComposeInstrumentation",
            EllarixVerifyComposeInstrumentationTask::class.java
        ) {
            it.group = GROUP_NAME
            it.description = "Fails if Compose instrumentation does not end in a verified Ellarix runtime state."
            // Read when the task is configured, so the extension values must be set by then. A
            // task disabled here stays disabled for the whole build.
            it.enabled = extension.enabled.get() && extension.autoApply.get()
            it.env.set(extension.env)
            it.composeDetected.set(composeDetected)
            it.compilerPluginWired.set(compilerPluginWired)
            it.runtimeResolutionExpected.set(true)
            // The sentinel counts as present when it is visible, or when the base SDK module shows
            // up among the resolved dependencies.
            it.gradleSdkApiSentinelPresent.set(
                target.isGradleSdkApiSentinelVisible() || target.resolvedDependencyContains(ELLARIX_BASE_MODULE)
            )
            // Only the Compose SDK module counts as a resolved runtime here. The base module alone
            // does not count.
            it.runtimeResolved.set(target.resolvedDependencyContains(ELLARIX_COMPOSE_MODULE))
            // Always false at registration.
            it.releaseOutputsPresent.set(false)
        }
    }

    // ══════════════════════════════════════════════════════════
    // Generated Config Ownership Verification
    // ══════════════════════════════════════════════════════════

    /**
     * Fails app builds that package `ellarix.properties` or hand-roll an `initKoinEllarix`
     * bootstrap instead of starting through the generated `EllarixModule`.
     */
    private fun setupGeneratedConfigOwnershipVerification(target: Project, extension: EllarixExtension) {
        // The packaging check applies only to application modules.
        target.plugins.withId("com.android.application") {
            target.tasks.withType(ProcessAndroidResources::class.java).configureEach { task ->
                task.doLast {
                    // Each resource output is checked both as-is and with an "assets"
                    // subdirectory. The first candidate containing ellarix.properties is
                    // reported.
                    val assetsDir = task.outputs.files.files
                        .flatMap { output -> listOf(output, File(output, "assets")) }
                        .firstOrNull { candidate -> File(candidate, "ellarix.properties").exists() }
                        ?: return@doLast

                    // Thrown in doLast, so the resource task has already produced its outputs when
                    // the build fails.
                    throw GradleException(
                        """
                        |
                        |[Ellarix] Generated apps must not package ellarix.properties.
                        |
                        |Found: ${assetsDir.resolve("ellarix.properties").absolutePath}
                        |
                        |Emit EllarixModule.startAndroid(application) or startAndroid(application, apiKey) instead.
                        |""".trimMargin()
                    )
                }
            }
        }

        target.plugins.withId("application") {
            // Without a main source set, no bootstrap check is added.
            val rootSource = target.findSourceSet("main")?.kotlin ?: return@withId
            target.tasks.named("jvmRun").configure { task ->
                task.doFirst {
                    // Matches initKoinEllarix.kt or .java under any "init" directory of the main
                    // Kotlin sources. Running in doFirst makes it fail before the app is launched.
                    val initFile = rootSource.matching {
                        it.include("**/init/initKoinEllarix.kt", "**/init/initKoinEllarix.java")
                    }.files.firstOrNull() ?: return@doFirst

                    throw GradleException(
                        """
                        |
                        |[Ellarix] Generated apps JVM runtime must use EllarixModule.startKoin.
                        |
                        |Found: ${initFile.absolutePath}
                        |
                        |Replace the handwritten initKoinEllarix bootstrap with the generated EllarixModule call.
                        |""".trimMargin()
                    )
                }
            }
        }
    }
}
