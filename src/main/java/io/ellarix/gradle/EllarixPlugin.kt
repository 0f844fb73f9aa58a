/*
 * Configures a Gradle project for the Ellarix SDK: it creates the `ellarix` extension and, once a
 * supported Android or Kotlin plugin is present, adds runtime capability rules, automatic SDK
 * dependencies, declared and resolved dependency sync, a Kotlin compiler plugin passed as free
 * compiler arguments, generated config source tasks, build ID, mapping and dSYM upload tasks,
 * build reports and verification tasks. Most wiring is deferred through `withPlugin`/`withId`,
 * `afterEvaluate` and `configureEach` callbacks, so the order in which plugins are applied matters
 * little. AtomicBoolean guards and task-name checks stop a piece from being registered twice when
 * several hooks fire. One shared build service collects warnings and errors; the logger is bound
 * to it and every reporting task receives it. Much of the Android and Kotlin plugin model is read
 * reflectively by method name, and variant identity from Android drives key selection, version
 * detection and task names.
 */
package io.ellarix.gradle

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.KotlinMultiplatformAndroidComponentsExtension
import com.android.build.api.variant.LibraryAndroidComponentsExtension
import com.android.build.gradle.tasks.ProcessAndroidResources
import io.ellarix.gradle.compat.wireProducerDependency
import io.ellarix.gradle.ext.EllarixDependencyDoctorMode
import io.ellarix.gradle.ext.EllarixDependencySyncMode
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixExtensionConfiguration
import io.ellarix.gradle.ext.EllarixKeyGeneration
import io.ellarix.gradle.ext.EllarixResolvedScopeMode
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.gradle.internal.HostOs
import io.ellarix.gradle.internal.ProjectApiKey
import io.ellarix.gradle.internal.SimpleApiKey
import io.ellarix.gradle.internal.VariantIterator
import io.ellarix.gradle.internal.catchingOptionalGradleApi
import io.ellarix.gradle.internal.conventionalAndroidProductionSources
import io.ellarix.gradle.internal.defaultMappingFilePath
import io.ellarix.gradle.internal.embedBuildIdIntoR8Output
import io.ellarix.gradle.internal.findAndroidExtension
import io.ellarix.gradle.internal.invokeMethod
import io.ellarix.gradle.internal.invokeMethodSuccessfully
import io.ellarix.gradle.internal.kmpProductionSources
import io.ellarix.gradle.internal.mergeLegacyVariantsWithComponentsData
import io.ellarix.gradle.internal.publicMethod
import io.ellarix.gradle.internal.publicMethodOrNull
import io.ellarix.gradle.internal.publicSingleParameterMethod
import io.ellarix.gradle.internal.readBooleanProperty
import io.ellarix.gradle.internal.readIntProperty
import io.ellarix.gradle.internal.readProperty
import io.ellarix.gradle.internal.readStringProperty
import io.ellarix.gradle.internal.registerBuildIdTask
import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import io.ellarix.gradle.internal.toAndroidVariantModel
import io.ellarix.gradle.internal.toAndroidVariantModelViaComponentsApi
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.BuildReportTask
import io.ellarix.gradle.task.DsymFileUploadTask
import io.ellarix.gradle.task.EllarixVerifyComposeInstrumentationTask
import io.ellarix.gradle.task.EllarixVerifyGeneratedConfigOwnershipTask
import io.ellarix.gradle.task.EllarixVerifyResolvedDependenciesTask
import io.ellarix.gradle.task.GenerateEllarixAndroidMonitoringBridgeTask
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import io.ellarix.gradle.task.GenerateEllarixVariantConfigTask
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.gradle.task.SetupXcodeDsymTask
import io.ellarix.gradle.xcode.IosInfoPlistVersionValueSource
import io.ellarix.gradle.xcode.PbxprojParser
import io.ellarix.gradle.xcode.PlistVersionConflictException
import io.ellarix.gradle.xcode.XcodeProjectLocator
import io.ellarix.sdk.ApplicationConfig
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ComponentMetadataDetails
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ModuleComponentSelector
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.UnresolvedDependencyResult
import org.gradle.api.attributes.Usage
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.file.SourceDirectorySet
import org.gradle.api.invocation.Gradle
import org.gradle.api.logging.Logging
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ValueSourceSpec
import org.gradle.api.services.BuildServiceSpec
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.withType

/**
 * Gradle creates an instance for each project the plugin is applied to, so instance fields such as
 * reportServiceProvider belong to one project. The companion object's state is shared by every
 * instance loaded from the same class.
 */
open class EllarixPlugin : Plugin<Project> {

    /**
     * The strategy for passing the compiler plugin to Kotlin compilations. The only implementation
     * shown is FreeCompilerArgsWiring, which appends arguments to freeCompilerArgs on the Kotlin
     * extension, or on tasks when there is no extension.
     */
    private interface CompilerPluginWiring {
        /**
         * Wires a JVM or Android Kotlin module. pluginJarPath must already name a usable jar, and
         * composeInstrumentationProvider is read only when the compiler arguments are computed.
         */
        fun configureJvmAndAndroid(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        )

        /**
         * Same wiring for a Kotlin Multiplatform module. Its per-task fallback also covers Native
         * and JS/Wasm compile tasks.
         */
        fun configureMultiplatform(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        )
    }

    /**
     * Fixed to the free-compiler-arguments strategy. The configure*KotlinCompilerPlugin methods
     * call only the interface, so they never depend on how the arguments reach the compiler.
     */
    private val compilerPluginWiring: CompilerPluginWiring = FreeCompilerArgsWiring()

    /**
     * Set by configureSupportedProject right after the shared report service is registered. It is
     * null before that, so the dependency doctor reads it through a null-safe call.
     */
    private var reportServiceProvider: Provider<EllarixBuildReportService>? = null

    companion object {
        /**
         * Lock for the check-and-add on registeredAutoApplyGradles, so two callers cannot both
         * register the beforeProject hook for one Gradle instance.
         */
        private val autoApplyRegistrationLock = Any()

        // Weak set so finished builds do not keep their Gradle instances alive
        private val registeredAutoApplyGradles: MutableSet<Gradle> =
            Collections.newSetFromMap(WeakHashMap<Gradle, Boolean>())

        /**
         * One name serves as both the Gradle property and the environment variable that override
         * the API key; resolveApiKeyProvider reads both under the same name.
         */
        const val ENV_API_KEY = "ELLARIX_API_KEY"
        /**
         * Extension name used by apply; applyProjectPluginWithRootConventions creates the
         * extension under the same text written as a literal.
         */
        const val EXT_NAME = "ellarix"
        /**
         * Plugin id that the auto-apply hook applies to supported subprojects;
         * hasActiveEllarixComposeInstrumentation checks for it with a literal.
         */
        const val PLUGIN_ID = "io.ellarix.ellarix-plugin"

        /**
         * Extra-property key; applyProjectPluginWithRootConventions writes the same key as a
         * literal on subprojects that inherited root conventions.
         */
        private const val ROOT_AUTO_APPLIED_PROPERTY = "ellarix.rootAutoApplied"

        /**
         * A project counts as supported once any of these ids is applied. apply configures at once
         * if one is already present, or else waits for the first; the root auto-apply hook watches
         * each of them.
         */
        private val SUPPORTED_PLATFORM_PLUGIN_IDS = setOf(
            "com.android.application",
            "com.android.kotlin.multiplatform.library",
            "com.android.library",
            "org.jetbrains.kotlin.android",
            "org.jetbrains.kotlin.jvm",
            "org.jetbrains.kotlin.multiplatform"
        )

        /**
         * Task group of the Compose instrumentation verification task. The marker and doctor tasks
         * use the same text as a literal.
         */
        const val GROUP_NAME = "Ellarix Platform"

        /**
         * Same value that isCheckTask and isOwnershipVerificationTrigger compare task names
         * against as a literal.
         */
        private const val CHECK_TASK_NAME = "check"

        /**
         * Gradle property for isolated projects. When it is true, the cross-project lookups are
         * skipped: dependent Compose projects, root version, other app modules and iOS Info.plist.
         * Generated-config owner detection then looks only at the project itself.
         */
        private const val ISOLATED_PROJECTS_PROPERTY = "org.gradle.unsafe.isolated-projects"

        /**
         * Name of the resolved-dependency verification task. check depends on it only under strict
         * sync that requires resolution proof.
         */
        private const val VERIFY_RESOLVED_DEPENDENCIES_TASK_NAME = "ellarixVerifyResolvedDependencies"

        /**
         * When this Gradle property is set, it overrides the DSL skipBuildReportFailure. It is
         * parsed with String.toBoolean, so any value other than "true" (in any case) means false.
         */
        private const val SKIP_BUILD_REPORT_FAILURE_PROPERTY = "ellarix.skipBuildReportFailure"

        /**
         * `-PellarixDoctor.mode` overrides the extension's doctor mode. Its value is trimmed and
         * matched against the enum names without regard to case.
         */
        private const val DOCTOR_MODE_PROPERTY = "ellarixDoctor.mode"
        /**
         * Only "true" (in any case) makes the doctor task fail when it finds issues; an absent
         * property means false.
         */
        private const val DOCTOR_FAIL_ON_ISSUES_PROPERTY = "ellarixDoctor.failOnIssues"

        /**
         * Maven group of every managed SDK module; dependency checks compare against this group or
         * the same text as a literal.
         */
        private const val ELLARIX_GROUP = "io.ellarix"
        /**
         * The base module. It is excluded from a configuration whenever the Compose module is
         * present there, because the Compose module carries the base classes.
         */
        private const val ELLARIX_BASE_MODULE = "ellarix-sdk"
        /**
         * The Compose module. It wins the runtime capability conflict and replaces the base module
         * in declared dependencies.
         */
        private const val ELLARIX_COMPOSE_MODULE = "ellarix-sdk-compose"
        /**
         * Added only when navigation-compose usage is detected in declared dependencies or source
         * text.
         */
        private const val ELLARIX_COMPOSE_NAV2_MODULE = "ellarix-sdk-compose-navigation2"
        /**
         * Added only when navigation3 usage is detected in declared dependencies or source text.
         */
        private const val ELLARIX_COMPOSE_NAV3_MODULE = "ellarix-sdk-compose-navigation3"
        /**
         * Capability added to both runtime modules, so a graph that holds both is a capability
         * conflict and Gradle must pick one.
         */
        private const val ELLARIX_RUNTIME_CAPABILITY = "ellarix-sdk-runtime"

        /**
         * The JankStats dependency is auto-added only when the resolved minSdk is at least this
         * value. An unknown minSdk also skips it.
         */
        private const val JANKSTATS_MIN_SDK = 23

        /**
         * Modules that receive the shared runtime capability through component metadata rules.
         */
        private val ELLARIX_RUNTIME_MODULES = setOf("ellarix-sdk", "ellarix-sdk-compose")

        /**
         * Declaring any of these modules by hand stops the base SDK from being auto-added.
         */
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

        /**
         * IDE import task prefix. wireGeneratedConfigToKotlinIdeImport matches any task whose name
         * starts with this text, so generated sources exist before the IDE reads the source sets.
         */
        private const val KOTLIN_IDEA_IMPORT_TASK = "prepareKotlinIdeaImport"
        /**
         * Exact task name, also made to depend on generated config and Xcode setup.
         */
        private const val KOTLIN_IDEA_BSM_TASK = "prepareKotlinBuildScriptModel"

        /**
         * configureCompilerPluginIfReady logs the same text as a literal when nothing was wired
         * and no Android plugin is present.
         */
        private const val ERROR_NOT_ANDROID =
            "The Ellarix Platform plugin is applied on a non android application or library project"

        /**
         * resolveApiKeyInternal logs the same message, written as a literal, once when no key
         * source yields anything.
         */
        private const val MISSING_API_KEY =
            "[Ellarix] SDK API key could not be resolved. Add 'ellarix.json' or ellarix { projectFile = \"...\" } to the app/runtime module that starts the SDK, or provide 'ELLARIX_API_KEY'. Feature modules may apply the plugin for Compose instrumentation without owning keys. See https://docs.example."

        /**
         * isKotlinVersionCompatible logs an equivalent message, with a "[Warn]" prefix and the
         * detected version appended, when it rejects the version.
         */
        private const val ERROR_UNSUPPORTED_KOTLIN_VERSION =
            "Skipping Compose Navigation Tracking, as it requires Kotlin 2.1 or later. Update your Kotlin version to 2.1.0+ to let Ellarix Platform plugin track Compose Navigation events."

        /**
         * Shared by every plugin instance. configureSupportedProject binds it to the report
         * service of each project it configures.
         */
        internal val LOGGER = EllarixLogger("Ellarix")

        private const val DD_PLUGIN_MAVEN_COORDINATES = "io.ellarix:ellarix-plugin"

        /**
         * configureCompilerPluginIfReady logs the same text as a literal when the extension is
         * disabled.
         */
        private const val MSG_PLUGIN_DISABLED =
            "Ellarix extension disabled, no upload task created, no Compose instrumentation applied"

        /**
         * The version that every managed dependency is aligned to. validatePluginVersionIntegrity,
         * the resolved analysis and the eachDependency rule compare against the literal "2.2.4",
         * so all of them move together.
         */
        private const val ELLARIX_PLUGIN_VERSION = "2.2.4"

        /**
         * Gradle property passed unchanged to each build report task's internalBuildReportSite.
         */
        private const val BUILD_REPORT_SITE_PROP = "ellarix.internal.buildReportSite"

        /**
         * The spec must belong to EllarixBuildReportService, otherwise this cast throws
         * ClassCastException.
         */
        private fun setRootProjectDirParam(target: Project, spec: BuildServiceSpec<*>) {
            (spec.parameters as EllarixBuildReportService.Params).rootProjectDir.set(target.rootProject.projectDir.absolutePath)
        }

        /**
         * Each wireReportTo* helper sets the task's buildReport property and declares usesService.
         * Gradle uses that declaration to honour the service's usage limits and to keep it alive
         * for the task.
         */
        private fun wireReportToConfigTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: GenerateEllarixConfigTask,
        ) {
            // Only the provider is stored; the service itself is obtained when the task reads
            // buildReport.
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        /**
         * Same wiring for mapping-file upload tasks.
         */
        private fun wireReportToMappingUploadTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: MappingFileUploadTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        /**
         * Same wiring for dSYM upload tasks.
         */
        private fun wireReportToDsymUploadTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: DsymFileUploadTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        /**
         * Beyond the shared service, gives the report task the offline flag and a per-task
         * throttle marker file.
         */
        private fun wireReportToBuildReportTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            project: Project,
            task: BuildReportTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
            // Pass the offline flag and a per-task throttle marker file to the report task.
            task.offline.set(project.gradle.startParameter.isOffline)
            // The file name includes the task name, so two report tasks never share throttle
            // state. For example, a task named "report" uses
            // build/ellarix/build-report-throttle-report.marker.
            task.throttleMarkerFile.set(
                project.layout.buildDirectory.file(
                    "ellarix/build-report-throttle-${task.name}.marker",
                ),
            )
        }

        /**
         * Same wiring for the Compose instrumentation verification task.
         */
        private fun wireReportToVerifyTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: EllarixVerifyComposeInstrumentationTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        /**
         * Same wiring for the Xcode dSYM setup task.
         */
        private fun wireReportToSetupXcodeDsymTask(
            serviceProvider: Provider<EllarixBuildReportService>,
            task: SetupXcodeDsymTask,
        ) {
            task.buildReport.set(serviceProvider)
            task.usesService(serviceProvider)
        }

        /**
         * Only 2.1.x through 2.3.x count as verified. A part that does not parse becomes 0, so
         * "2.3.20" is accepted, "1.9.24" is rejected, "2.1-Beta" gives minor "1-Beta", which
         * becomes 0 and is rejected, and a bare "2" gives minor 0 and is rejected.
         */
        internal fun isKotlinVersionSupported(version: String): Boolean {
            return try {
                // Splitting on dots puts qualifiers like "0-RC" into later parts, and only the
                // first two parts are read.
                val parts = version.split(".")
                val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                major == 2 && minor in 1..3
            } catch (e: Exception) {
                false
            }
        }

        /**
         * True for anything past 2.3, so "2.4.0" and "3.0" are true. Text that does not parse,
         * such as "abc", reads as 0.0 and is false. This check and isKotlinVersionSupported are
         * never both true for one input.
         */
        internal fun isKotlinVersionAboveVerifiedCeiling(version: String): Boolean {
            return try {
                val parts = version.split(".")
                val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                major > 2 || (major == 2 && minor > 3)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Called only from the root project's apply. It hooks beforeProject so that each project
         * evaluated afterwards gets this plugin as soon as it applies a supported platform plugin.
         */
        internal fun registerSupportedProjectAutoApply(gradle: Gradle) {
            // Register the auto-apply hook only once per Gradle instance
            synchronized(autoApplyRegistrationLock) {
                // add returns false for a Gradle instance already in the set, so a repeated root
                // apply registers nothing more. The weak set keeps an entry only until its Gradle
                // object is collected.
                if (!registeredAutoApplyGradles.add(gradle)) {
                    return
                }
            }

            // beforeProject is a hook that runs before later projects are evaluated. The root
            // project is already being evaluated, is not reached by it, and is configured by its
            // own apply.
            gradle.beforeProject {
                // One withPlugin hook per id, so a project applying several of these calls the
                // helper several times. pluginManager.apply does nothing for a plugin that is
                // already applied.
                SUPPORTED_PLATFORM_PLUGIN_IDS.forEach { pluginId ->
                    pluginManager.withPlugin(pluginId) {
                        // this@beforeProject is the Project being evaluated, not the AppliedPlugin
                        // receiver of withPlugin.
                        applyProjectPluginWithRootConventions(this@beforeProject)
                    }
                }
            }
        }

        /**
         * Creates and seeds the subproject's extension before the plugin is applied, so the
         * findByType call in apply returns this extension instead of creating a fresh one.
         */
        private fun applyProjectPluginWithRootConventions(project: Project) {
            val rootExtension = project.rootProject.extensions.findByType(EllarixExtension::class.java)
            // The root project never inherits from itself. A subproject inherits only when the
            // root has a ellarix extension.
            if (rootExtension != null && project != project.rootProject) {
                // Reuses an extension that the build script already created; otherwise one is
                // created under the name "ellarix".
                val extension = project.extensions.findByType(EllarixExtension::class.java)
                    ?: project.extensions.create("ellarix", EllarixExtension::class.java)
                extension.inheritConventionsFrom(rootExtension)
                // Marks the subproject as having inherited root conventions, under the
                // ROOT_AUTO_APPLIED_PROPERTY key.
                project.extensions.extraProperties.set("ellarix.rootAutoApplied", true)
            }

            // Applying by id runs EllarixPlugin.apply on the subproject.
            project.pluginManager.apply("io.ellarix.ellarix-plugin")
        }
    }

    /**
     * Order matters here. The auto-apply hook is registered first, the version check may throw and
     * stop apply, and the extension is created before the support check, so an `ellarix { }` block
     * works even in a project that never becomes supported.
     */
    override fun apply(target: Project) {
        // Auto-apply registration is done from the root project only
        if (target == target.rootProject) {
            registerSupportedProjectAutoApply(target.gradle)
        }

        // Validate plugin version integrity at apply-time
        validatePluginVersionIntegrity()

        //Create the ellarix extension
        val extension = target.extensions.findByType(EllarixExtension::class.java)
            ?: target.extensions.create(EXT_NAME, EllarixExtension::class.java)

        // No supported platform plugin is applied yet, so the full configuration is deferred to
        // the first one applied later. If none ever is, the project keeps only the extension.
        if (!hasSupportedPlatformPlugin(target)) {
            // AtomicBoolean prevents double-configuration if multiple plugins match
            val configured = AtomicBoolean(false)
            // Each id registers a callback, and all of them share the one `configured` flag.
            SUPPORTED_PLATFORM_PLUGIN_IDS.forEach { id ->
                target.pluginManager.withPlugin(id) {
                    onSupportedPluginApplied(configured, target, extension, this)
                }
            }
            // Nothing else is configured until a supported plugin appears.
            return
        }

        // Already supported, so configuration happens at once.
        configureSupportedProject(target, extension)
    }

    /**
     * Runs at most once per project; on the deferred path the AtomicBoolean enforces this. Every
     * step registers callbacks or lazy tasks, so most work happens later, in afterEvaluate, withId
     * or configureEach.
     */
    private fun configureSupportedProject(target: Project, extension: EllarixExtension) {
        // Register the Build Report holder in SharedServices for root & subproject attachment
        val sharedServices = target.gradle.sharedServices
        // registerIfAbsent returns the existing registration when another project already
        // registered this name, and its configure action, which sets the root directory parameter,
        // runs only for the first registration.
        val reportServiceProvider = sharedServices.registerIfAbsent(
            "io.ellarix.buildReport",
            EllarixBuildReportService::class.java
        ) {
            // this is the BuildServiceSpec under construction.
            setRootProjectDirParam(target, this)
        }
        // Stored for the dependency doctor, which captures it when its task is configured.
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

        // Registered after the provider is stored, so the doctor's configuration captures a
        // non-null provider.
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
        // Placed last, yet configureEach also reaches tasks registered after this call, such as
        // the variant tasks created in afterEvaluate.
        wireReportServiceToTasks(target, reportServiceProvider)
    }

    /**
     * Validates plugin artifact integrity against the embedded version.
     * Uses the JAR `Implementation-Version` manifest attribute; without it the check is skipped.
     */
    private fun validatePluginVersionIntegrity() {
        // Package.implementationVersion comes from the jar manifest. Running from class
        // directories gives null, and the check is skipped.
        val artifactVersion = javaClass.`package`?.implementationVersion
            ?: return // no manifest version to compare

        // Any mismatch with the embedded literal fails apply, and with it the configuration of the
        // project.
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
            wireReportToConfigTask(serviceProvider, this)
        }

        // Android Upload tasks
        project.tasks.withType(MappingFileUploadTask::class.java).configureEach {
            wireReportToMappingUploadTask(serviceProvider, this)
        }

        // iOS Upload tasks
        project.tasks.withType(DsymFileUploadTask::class.java).configureEach {
            wireReportToDsymUploadTask(serviceProvider, this)
        }

        // Report task itself
        project.tasks.withType(BuildReportTask::class.java).configureEach {
            wireReportToBuildReportTask(serviceProvider, project, this)
        }

        project.tasks.withType(EllarixVerifyComposeInstrumentationTask::class.java).configureEach {
            wireReportToVerifyTask(serviceProvider, this)
        }

        // Same two wiring steps as the helpers above, written inline.
        project.tasks.withType(EllarixVerifyResolvedDependenciesTask::class.java).configureEach {
            buildReport.set(serviceProvider)
            usesService(serviceProvider)
        }

        // Xcode dSYM Injection
        project.tasks.withType(SetupXcodeDsymTask::class.java).configureEach {
            wireReportToSetupXcodeDsymTask(serviceProvider, this)
        }
    }

    /**
     * Reads android.defaultConfig.applicationId reflectively, and only from the application
     * extension. Any failure is logged at debug level and treated as "no id".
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
     * Reads android.namespace from the extension of the given kind. Failures are logged at debug
     * level and return null.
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

    /**
     * Walks a fallback chain chosen by plugin kind and ends at the project group; a blank group or
     * Gradle's "unspecified" counts as absent. For example, an application with no applicationId,
     * namespace "com.x.app" and group "com.x" yields "com.x.app".
     */
    private fun detectNonVariantPackageName(target: Project, kind: AndroidPluginKind? = null): String? {
        val groupId = target.group.toString().trim().takeIf { it.isNotEmpty() && it != "unspecified" }
        return when (kind) {
            AndroidPluginKind.APPLICATION ->
                detectAndroidApplicationId(target)
                    ?: detectAndroidNamespace(target, AndroidPluginKind.APPLICATION)
                    ?: groupId
            // Both library kinds read the namespace through the LIBRARY extension lookup.
            AndroidPluginKind.LIBRARY, AndroidPluginKind.KMP_LIBRARY ->
                detectAndroidNamespace(target, AndroidPluginKind.LIBRARY) ?: groupId
            // With no kind given, application id, application namespace, library namespace and
            // group are tried in that order; configureKmpConfigTask is the caller that passes no
            // kind.
            null ->
                detectAndroidApplicationId(target)
                    ?: detectAndroidNamespace(target, AndroidPluginKind.APPLICATION)
                    ?: detectAndroidNamespace(target, AndroidPluginKind.LIBRARY)
                    ?: groupId
        }
    }

    /**
     * Tries namespace before applicationId, the reverse of the application order in
     * detectNonVariantPackageName. A missing value falls through to the next source.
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
        // Set to true by the Compose plugin hooks, or by configureCompilerPluginIfReady when it
        // detects Compose; the verification task reads it.
        val composeDetected = target.objects.property(Boolean::class.java).convention(false)
        // Set to true only when the compiler plugin arguments were actually wired.
        val compilerPluginWired = target.objects.property(Boolean::class.java).convention(false)
        // Registered lazily before any wiring, so both properties reach the task as providers
        // whose values are read at execution.
        val verifyTask = registerComposeInstrumentationVerificationTask(target, extension, composeDetected, compilerPluginWired)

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
            target.pluginManager.withPlugin(pluginId) {
                // id is the AppliedPlugin id of whichever listed plugin triggered this callback.
                if (id == "org.jetbrains.kotlin.plugin.compose" || id == "org.jetbrains.compose") {
                    composeDetected.set(true)
                }
                // This only warns; the wiring below is skipped while no Compose is detected.
                if ((id == "com.android.application" || id == "com.android.library" || id == "com.android.kotlin.multiplatform.library") &&
                    !hasAndroidComposeFeatureEnabled(target)
                ) {
                    LOGGER.warn(
                        "[Ellarix] Android Compose is disabled for this module (`composeOptions { kotlinCompilerExtensionVersion }` missing). " +
                        "Ellarix Compose instrumentation will not be applied."
                    )
                }

                // Each callback retries the wiring until one succeeds; the shared guard keeps it
                // from wiring a second time.
                configureCompilerPluginIfReady(wired, extension, target, composeDetected, compilerPluginWired)
            }
        }

        // Fallback: wire at the end of configuration if no plugin callback did
        target.afterEvaluate {
            // This covers projects where the wiring was not ready during evaluation.
            onCompilerPluginProjectEvaluated(verifyTask, target, wired, extension, composeDetected, compilerPluginWired)
        }

        // Apply verification to every task named "check"
        target.tasks.matching { isCheckTask(it) }.configureEach {
            // Every task named check depends on the Compose instrumentation verification.
            dependCheckOnVerification(verifyTask, this)
        }
    }

    /**
     * The task fails when instrumentation does not reach a verified state. Its inputs are only
     * providers and extension properties, so their final values are read at execution.
     */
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
            group = GROUP_NAME
            description = "Fails if Compose instrumentation does not end in a verified Ellarix runtime state."
            configureComposeInstrumentationVerification(target, extension, composeDetected, compilerPluginWired, this)
        }
    }

    // ══════════════════════════════════════════════════════════
    // Generated Config Ownership Verification
    // ══════════════════════════════════════════════════════════

    /**
     * Fails app builds that package `ellarix.properties` or hand-roll an `initKoinEllarix`
     * bootstrap instead of starting through the generated `EllarixModule`, and builds whose
     * runtime classpath holds no generated Ellarix config owner, or more than one; the Android or
     * Kotlin JVM plugin applied first owns that check.
     */
    private fun setupGeneratedConfigOwnershipVerification(target: Project, extension: EllarixExtension) {
        // The ownership task is registered by whichever of the Android application or Kotlin JVM
        // plugin is applied first. Each handler returns early when a task with that name already
        // exists.
        target.plugins.withId("com.android.application") {
            onAndroidPluginAppliedForOwnership(target, extension)
        }
        target.plugins.withId("org.jetbrains.kotlin.jvm") {
            onJvmPluginAppliedForOwnership(target, extension)
        }

        // A second hook on the same plugin id. It adds a check that runs after each
        // resource-processing task has written its outputs.
        target.plugins.withId("com.android.application") {
            target.tasks.withType(ProcessAndroidResources::class.java).configureEach {
                // doLast reads the outputs at execution, after the Android plugin has produced
                // them.
                doLast {
                    // Each resource output is checked both as-is and with an "assets"
                    // subdirectory. The first candidate containing ellarix.properties is
                    // reported.
                    val assetsDir = outputs.files.files
                        .flatMap { output -> listOf(output, File(output, "assets")) }
                        .firstOrNull { candidate -> File(candidate, "ellarix.properties").exists() }
                        ?: return@doLast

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

        // Gradle's `application` plugin marks a runnable JVM module. Without a main Kotlin source
        // set there is nothing to scan.
        target.plugins.withId("application") {
            val rootSource = target.findSourceSet("main")?.kotlin ?: return@withId
            // A Kotlin/JVM module's run task is "run"; "jvmRun" is checked too where one exists.
            target.tasks.matching { it.name == "run" || it.name == "jvmRun" }.configureEach {
                doFirst {
                    // Matches initKoinEllarix.kt or .java under any "init" directory of the main
                    // Kotlin sources. Running in doFirst makes it fail before the app is launched.
                    val initFile = rootSource.matching {
                        include("**/init/initKoinEllarix.kt", "**/init/initKoinEllarix.java")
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

    /**
     * The module's Kotlin source set [name], with its `kotlin` sources, or null where there is
     * none; read reflectively, as the Kotlin plugin is optional.
     */
    private fun Project.findSourceSet(name: String) =
        (extensions.findByName("kotlin").invokeMethod("getSourceSets").invokeMethod("findByName", name)
            .readProperty("kotlin") as? SourceDirectorySet)?.let { sources -> object { val kotlin = sources } }

    /**
     * Registers the ownership task, fills its cross-project inputs only after every project is
     * evaluated, and hooks it in front of buildTaskName and check.
     */
    private fun Project.registerOwnershipVerification(
        extension: EllarixExtension,
        classpathFinder: (Project) -> List<Configuration>,
        buildTaskName: String,
    ) {
        // With no custom action on the task itself, the checks live in
        // EllarixVerifyGeneratedConfigOwnershipTask, fed by the properties set here and in
        // projectsEvaluated.
        val verificationTask = tasks.register<EllarixVerifyGeneratedConfigOwnershipTask>(
            "ellarixVerifyGeneratedConfigOwnership",
        ) {
            group = "verification"
            description = "Verifies generated Ellarix config ownership for ${this@registerOwnershipVerification.path}."
            configureOwnershipVerificationDefaults(this@registerOwnershipVerification, this)
        }
        // projectsEvaluated runs once for the build, after all projects are configured. It is
        // needed because owner detection inspects other projects' extensions, tasks and
        // dependencies.
        gradle.projectsEvaluated {
            onOwnershipProjectsEvaluated(verificationTask, extension, this@registerOwnershipVerification, classpathFinder)
            verificationTask.configure {
                // A changed projectFile value makes the task out of date.
                inputs.property("ellarixProjectFile", extension.projectFile)
                // External runtime artifacts are declared as inputs, so a change to the runtime
                // classpath reruns the verification.
                classpathFinder(this@registerOwnershipVerification).forEach { inputs.files(it.externalRuntimeArtifactFiles()) }
            }
        }
        // For example, an Android app passes "preBuild", so both preBuild and check depend on the
        // verification.
        tasks.matching { isOwnershipVerificationTrigger(buildTaskName, it) }.configureEach {
            dependOnOwnershipVerification(verificationTask, this)
        }
    }

    /**
     * Builds the single KMP generator: config path providers, a build ID task over the KMP
     * production sources, and a generate task writing to
     * build/generated/ellarix/commonMain/kotlin. That directory is added to commonMain, and every
     * Kotlin compile kind and the IDE import depend on the generator.
     */
    private fun registerKmpConfigTask(
        target: Project,
        extension: EllarixExtension,
        kmpExtension: Any,
    ): TaskProvider<out Task> {
        // A fixed path. commonMain sources reach every KMP target.
        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/commonMain/kotlin")
        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        val resolvedConfiguredJsonAbsolutePathProvider =
            configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider)
        val resolvedConfiguredJsonFiles =
            configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider)
        // The positional arguments are taskSuffix, outputContext, variantLabel and
        // classpathConfigName. No variant is passed, so this build ID is not tied to an Android
        // variant.
        val buildIdTask = target.registerBuildIdTask(
            "",
            "commonMain",
            null,
            null,
            productionSources = target.kmpProductionSources(kmpExtension),
        )
        val generateTask = target.tasks.register<GenerateEllarixConfigTask>("generateEllarixConfig") {
            configureKmpConfigTask(
                extension,
                resolvedConfiguredJsonFilePathProvider,
                resolvedConfiguredJsonAbsolutePathProvider,
                resolvedConfiguredJsonFiles,
                buildIdTask,
                target,
                outputDir,
                this,
            )
        }
        // Deferred so the bridge sees the final source set names, including androidMain.
        target.afterEvaluate {
            onKmpConfigProjectEvaluated(target, kmpExtension, generateTask)
        }
        // Shared commonMain source set fans out to every KMP platform automatically.
        addKotlinSourceDirectory(kmpExtension, "commonMain", outputDir)
        // Each compile kind compiles commonMain, so each one must run after the generator.
        target.tasks.configureKotlinJvmAndAndroidTasks { dependKotlinJvmAndAndroidTaskOnConfig(generateTask, this) }
        target.tasks.configureKotlinCommonTasks { dependKotlinCommonTaskOnConfig(generateTask, this) }
        target.tasks.configureKotlinJsTasks { dependKotlinJsTaskOnConfig(generateTask, this) }
        target.tasks.configureKotlinNativeTasks { dependKotlinNativeTaskOnConfig(generateTask, this) }
        // IDE import runs the generator so generated sources exist during sync.
        wireGeneratedConfigToKotlinIdeImport(target, generateTask)
        LOGGER.info("Registered generateEllarixConfig for KMP (commonMain)")
        return generateTask
    }

    /**
     * Returns an existing bridge task so repeated calls do nothing. Returns null for a project
     * that is not an application or has no androidMain. Otherwise it registers the generator, adds
     * its directory to androidMain and the Android source set, and wires the compile tasks.
     */
    private fun registerKmpAndroidMonitoringBridgeTask(
        target: Project,
        kmpExtension: Any,
        aggregateGenerateTask: TaskProvider<GenerateEllarixConfigTask>,
    ): TaskProvider<GenerateEllarixAndroidMonitoringBridgeTask>? {
        val bridgeTasks = target.tasks.withType(GenerateEllarixAndroidMonitoringBridgeTask::class.java)
        // named throws when no such task exists. catchingOptionalGradleApi and getOrNull turn that
        // into null.
        val existing = catchingOptionalGradleApi {
            bridgeTasks.named(
                "generateEllarixAndroidMonitoringBridge",
                GenerateEllarixAndroidMonitoringBridgeTask::class.java,
            )
        }.getOrNull()
        if (existing != null) {
            return existing
        }
        if (!target.plugins.hasPlugin("com.android.application")) {
            return null
        }
        val sourceSets = kmpExtension.kotlinSourceSetNames()
        if ("androidMain" !in sourceSets) {
            return null
        }

        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/androidMain/kotlin")
        val bridgeTask = target.tasks.register<GenerateEllarixAndroidMonitoringBridgeTask>(
            "generateEllarixAndroidMonitoringBridge",
        ) {
            configureMonitoringBridgeOutput(outputDir, this)
        }

        addKotlinSourceDirectory(kmpExtension, "androidMain", outputDir)

        // The directory is resolved to a File now, because the reflective srcDir calls receive a
        // plain path.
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

        // Only compile tasks whose names contain "KotlinAndroid" get the bridge sources and the
        // dependency.
        wireKmpAndroidMonitoringBridgeToCompilationTasks(target, bridgeTask, outputDir)
        // Running the aggregate generateEllarixConfig also produces the bridge sources.
        aggregateGenerateTask.configure { dependConfigOnMonitoringBridge(bridgeTask, this) }

        LOGGER.info("Registered generateEllarixAndroidMonitoringBridge for KMP Android application (androidMain)")
        return bridgeTask
    }

    /**
     * Uses the JVM/Android compile task set; wireMonitoringBridgeToCompilationTask then narrows it
     * by task name.
     */
    private fun wireKmpAndroidMonitoringBridgeToCompilationTasks(
        target: Project,
        generateTask: TaskProvider<GenerateEllarixAndroidMonitoringBridgeTask>,
        generatedSources: Provider<Directory>,
    ) {
        target.tasks.configureKotlinJvmAndAndroidTasks {
            wireMonitoringBridgeToCompilationTask(generateTask, generatedSources, this)
        }
    }

    /**
     * Per-variant tasks are used only for an application with at least one known variant.
     * Libraries, KMP libraries and applications whose variant list is still empty get one
     * non-variant task for main.
     */
    private fun registerAndroidConfigTask(
        target: Project,
        extension: EllarixExtension,
        androidKind: AndroidPluginKind,
        variants: List<AndroidVariantModel>,
    ): TaskProvider<out Task> {
        return if (androidKind == AndroidPluginKind.APPLICATION && variants.isNotEmpty()) {
            registerAndroidVariantConfigTasks(target, extension, variants)
        } else {
            registerAndroidNonVariantConfigTask(target, extension, androidKind)
        }
    }

    /**
     * The Android Gradle plugin's variants of [kind], read through androidComponents as it creates
     * each one. The list fills only once the Android plugin has created its variants, after the
     * project is evaluated.
     */
    private fun googleVariantModels(
        target: Project,
        kind: AndroidPluginKind,
        androidComponents: Any,
    ): List<AndroidVariantModel> {
        // The LIBRARY model kind is used for both library plugin kinds.
        val variantKind = if (kind == AndroidPluginKind.APPLICATION) AndroidVariantKind.APPLICATION else AndroidVariantKind.LIBRARY
        val variants = mutableListOf<AndroidVariantModel>()
        // A variant that the converter cannot map gives null and is skipped.
        val collect = Action<Any> { toAndroidVariantModelViaComponentsApi(variantKind)?.let(variants::add) }
        // The KMP library extension has a single onVariant callback with no selector.
        val registered = if (kind == AndroidPluginKind.KMP_LIBRARY) {
            // The Android KMP library extension is called without a selector argument.
            androidComponents.invokeMethodSuccessfully("onVariant", collect)
        } else {
            // selector().all() selects every variant.
            val selector = androidComponents.invokeMethod("selector").invokeMethod("all")
            androidComponents.invokeMethodSuccessfully("onVariants", selector, collect)
        }
        if (!registered) {
            LOGGER.warn("[Ellarix] Android variants of ${target.path} could not be read through androidComponents")
        }
        // This list keeps filling as the Android plugin creates variants. Callers read it only in
        // afterEvaluate, after creation.
        return variants
    }

    /**
     * One generator for the main source set. Output goes to build/generated/ellarix/main/kotlin,
     * the build ID covers src/main, and the version comes from the non-variant version chain.
     */
    private fun registerAndroidNonVariantConfigTask(
        target: Project,
        extension: EllarixExtension,
        androidKind: AndroidPluginKind,
    ): TaskProvider<out Task> {
        // The same directory is later added to the Android and Kotlin main source sets and to the
        // compile tasks.
        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/main/kotlin")
        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        val resolvedConfiguredJsonAbsolutePathProvider =
            configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider)
        val resolvedConfiguredJsonFiles =
            configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider)
        val buildIdTask = target.registerBuildIdTask(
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

            // A null variant means only top-level extension values feed version detection.
            versionName.set(resolveComposeVersionProvider(target, extension, null))
            obfuscate.set(extension.obfuscateGeneratedConfig)

            // The CONFIGURATION environment variable; the value is absent when the variable is not
            // set.
            buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))

            displayLogs.set(extension.displayLogs)
            // With no variant, resolveExtensionConfiguration copies the top-level settings into a
            // fresh object, and its site is taken from there.
            configuredSite.set(resolveExtensionConfiguration(extension, null).site)

            // Computed lazily, so Android DSL values set later in the build script are seen.
            buildConfigPackageName.set(target.provider { detectAndroidBuildConfigPackageName(target).orEmpty() })

            outputDirectory.set(outputDir)
        }

        // Wire into the Android/Kotlin main source set.
        val kotlinSourceSetAttached = attachGeneratedAndroidKotlinSourceSet(
            target,
            "main",
            outputDir.get().asFile,
            androidKind,
        )
        // A failed attach only warns. The compile tasks still get the sources directly through
        // wireGeneratedConfigToAndroidCompilationTasks.
        if (!kotlinSourceSetAttached) {
            LOGGER.warn(
                "[Ellarix] Could not wire generated Ellarix source dir into Android/Kotlin sourceSets.main for ${target.path}"
            )
        }

        // With no variant name, every Kotlin and Java compile task and every ksp* task depends on
        // the generator.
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
        // Each variant task gets its own providers; they all point at the same configured file.
        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        // The variant-aware configuration: flavor and build type entries override the top-level
        // values.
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
        // Left unset when the variant model does not know whether minification is on.
        variant.isMinifyEnabled?.let(task.minifyEnabled::set)

        // The variant is passed so the variant's versionName and variant overrides take part in
        // version detection.
        task.versionName.set(resolveComposeVersionProvider(target, extension, variant))
        task.obfuscate.set(extension.obfuscateGeneratedConfig)

        task.buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))

        task.displayLogs.set(extension.displayLogs)
        task.configuredSite.set(extensionConfiguration.site)

        // The variant's applicationId and flavor data feed key selection inside the task; a
        // missing value becomes an empty string.
        task.detectedPackageName.set(target.provider { variant.applicationId.orEmpty() })
        task.detectedFlavorName.set(target.provider { EllarixConfigUtils.canonicalFlavorToken(variant.productFlavors).orEmpty() })
        // For example, variant "freeRelease" with flavor "free" and build type "release" provides
        // the candidates that androidVariantFlavorCandidates derives from those three values.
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

        // Set to true for Android variant generators; the KMP and JVM generators leave it unset.
        task.emitMainThreadAnnotation.set(true)
    }

    /**
     * Registers one generator per variant under an aggregate task, then wires each generator
     * through source sets, the variant's generated sources and the compile tasks.
     */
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

        // Each variant gets its own output directory, build ID task and
        // generateEllarixConfig<Variant> task.
        variants.forEach { variant ->
            // Capitalized variant name used as the task name suffix.
            val variantName = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            // The directory uses the raw variant name, for example
            // build/generated/ellarix/freeDebug/kotlin.
            val outputDir = target.layout.buildDirectory.dir("generated/ellarix/${variant.name}/kotlin")
            val buildIdTask = registerAndroidVariantBuildIdTask(target, variant)

            val generateVariantTask = target.tasks.register<GenerateEllarixConfigTask>(
                "generateEllarixConfig$variantName",
            ) {
                configureSharedAndroidVariantConfigInputs(this, target, extension, variant, buildIdTask)
            }

            // Running the aggregate runs every variant generator.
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
            // A second, independent wiring path through androidComponents generated sources. A
            // failure here leaves the other paths working.
            attachGeneratedAndroidVariantSourceDirectory(target, variant.name, generateVariantTask)

            // Configure actions run in the order they were added, so this one comes after the
            // registration action.
            generateVariantTask.configure {
                outputDirectory.set(outputDir)
            }

            // Only this variant's compile, javac and ksp tasks depend on its generator.
            wireVariantGeneratedConfigToCompileTasks(target, variant, generateVariantTask)
        }

        LOGGER.info(
            "Registered generateEllarixConfig for Android variants: ${variants.joinToString { it.name }}"
        )
        return aggregate
    }

    /**
     * Delegates with the variant name, which limits the wiring to that variant's tasks.
     */
    private fun wireVariantGeneratedConfigToCompileTasks(
        target: Project,
        variant: AndroidVariantModel,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ) {
        wireGeneratedConfigToAndroidCompilationTasks(target, variant.name, generateTask)
    }

    /**
     * Several plugin hooks may each try to register generateEllarixConfig. Every path checks the
     * task name first, so the first registration wins. The KMP and JVM paths register at once; the
     * Android paths wait for the variants.
     */
    private fun setupConfigGeneration(
        target: Project,
        extension: EllarixExtension,
    ) {
        // Defaults for every generator, including ones registered later.
        target.tasks.withType<GenerateEllarixConfigTask>().configureEach {
            configureGenerateConfigDefaults(extension, target, this)
            // Declared as inputs, so changing these settings makes the generator out of date.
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
            // No kotlin extension yet; a later plugin in the list calls back and tries again.
            val kmpExtension = target.extensions.findByName("kotlin") ?: return@withId
            // Only multiplatform projects take this path. Kotlin JVM is handled further down.
            if (!target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) return@withId
            // Another hook or plugin already registered the generator.
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            // An absent value counts as true. Only an explicit false turns off KMP generation.
            if (!extension.obfuscateGeneratedConfig.getOrElse(true)) {
                LOGGER.info("[Ellarix] Generated obfuscated configuration is disabled via ellarix.obfuscateGeneratedConfig=false; skipping automatic variant generation.")
                LOGGER.info("[Ellarix] KMP project detected: initialize Ellarix via Koin instead, e.g. startKoin(Ellarix()) or startKoin(Ellarix { apiKey(...) projectId(...) }).")
                return@withId
            } else {
                registerKmpConfigTask(target, extension, kmpExtension)
            }
        } }

        // After evaluation, if any Kotlin source set's ImplementationDependenciesMetadata
        // configuration declares a dependency whose group contains "compose", versionName is reset
        // on every generator.
        target.afterEvaluate {
            val kmpExtension =
                target.extensions.findByName("kotlin")
                    ?: return@afterEvaluate
            val hasComposeVersion = kmpExtension.kotlinSourceSetNames().any { sourceSet ->
                target.configurations
                    .findByName("${sourceSet}ImplementationDependenciesMetadata")
                    ?.allDependencies
                    ?.any {
                        // A substring match, so "androidx.compose.ui" and
                        // "org.jetbrains.compose.runtime" both count.
                        it is ExternalModuleDependency && it.group?.contains("compose") == true
                    } == true
            }
            if (hasComposeVersion) {
                // Replaces versionName on every generator with the non-variant resolution chain.
                target.tasks.withType<GenerateEllarixConfigTask>().configureEach {
                    versionName.set(resolveComposeVersionProvider(target, extension, null))
                }
            }
        }

        // Android application: per-variant tasks come from the components API when possible, with
        // an afterEvaluate fallback.
        target.plugins.withId("com.android.application") {
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val androidComponents =
                target.extensions.findByType(ApplicationAndroidComponentsExtension::class.java)
                    ?: return@withId
            target.logger.info("Ellarix: registering Android APPLICATION tasks for ${target.path}")
            // Per-variant tasks are registered as the Android plugin creates each variant, where its
            // generated sources can still be attached; the afterEvaluate path below is the fallback.
            tryRegisterAndroidComponentsConfigGeneration(target, extension, AndroidVariantKind.APPLICATION, mutableListOf())
            // Starts collecting now; the list fills as variants are created.
            val variants = googleVariantModels(target, AndroidPluginKind.APPLICATION, androidComponents)
            // The Android plugin creates its variants after evaluation, so the task is registered then.
            target.afterEvaluate {
                // Skipped when the components path already created the aggregate.
                if ("generateEllarixConfig" in target.tasks.names) return@afterEvaluate
                // An application whose variant list is still empty gets the non-variant task.
                registerAndroidConfigTask(target, extension, AndroidPluginKind.APPLICATION, variants)
            }
        }

        // Android library: always a single non-variant generator, because
        // registerAndroidConfigTask uses per-variant tasks only for applications.
        target.plugins.withId("com.android.library") {
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val androidComponents =
                target.extensions.findByType(LibraryAndroidComponentsExtension::class.java)
                    ?: return@withId
            target.logger.info("Ellarix: registering Android LIBRARY tasks for ${target.path}")
            val variants = googleVariantModels(target, AndroidPluginKind.LIBRARY, androidComponents)
            // The Android plugin creates its variants after evaluation, so the task is registered then.
            target.afterEvaluate {
                if ("generateEllarixConfig" in target.tasks.names) return@afterEvaluate
                registerAndroidConfigTask(target, extension, AndroidPluginKind.LIBRARY, variants)
            }
        }

        // Android KMP library: same non-variant path as libraries.
        target.plugins.withId("com.android.kotlin.multiplatform.library") {
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val androidComponents =
                target.extensions.findByType(KotlinMultiplatformAndroidComponentsExtension::class.java)
                    ?: return@withId
            target.logger.info("Ellarix: registering AGP KMP Android LIBRARY tasks for ${target.path}")
            val variants = googleVariantModels(target, AndroidPluginKind.KMP_LIBRARY, androidComponents)
            // The Android plugin creates its variants after evaluation, so the task is registered then.
            target.afterEvaluate {
                if ("generateEllarixConfig" in target.tasks.names) return@afterEvaluate
                registerAndroidConfigTask(target, extension, AndroidPluginKind.KMP_LIBRARY, variants)
            }
        }

        // ── Kotlin JVM project ────────────────────────────────────────────
        target.plugins.withId("org.jetbrains.kotlin.jvm") {
            // The generator may already come from the KMP path or an Android path.
            if ("generateEllarixConfig" in target.tasks.names) return@withId
            val kotlinExtension = target.extensions.findByName("kotlin") ?: return@withId
            registerJvmConfigTask(target, extension, kotlinExtension)
        }

    }

    /**
     * Registers the generateEllarixConfig task for JVM projects.
     */
    private fun registerJvmConfigTask(
        target: Project,
        extension: EllarixExtension,
        kotlinExtension: Any
    ): TaskProvider<out Task> {
        // Same path as the Android non-variant generator, so both map onto the main source set.
        val outputDir = target.layout.buildDirectory.dir("generated/ellarix/main/kotlin")

        val resolvedConfiguredJsonFilePathProvider = configuredJsonFilePathProvider(target, extension)
        val resolvedConfiguredJsonAbsolutePathProvider =
            configuredJsonAbsolutePathProvider(target, resolvedConfiguredJsonFilePathProvider)
        val resolvedConfiguredJsonFiles =
            configuredJsonFilesProvider(target, resolvedConfiguredJsonFilePathProvider)
        val buildIdTask = target.registerBuildIdTask(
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
            // When there is none, the version sources of resolveComposeVersionProvider apply.
            versionName.set(
                target.provider {
                    target.configurations
                        .findByName("kotlinCompilerClasspath")
                        ?.allDependencies
                        ?.filterIsInstance<ExternalModuleDependency>()
                        ?.firstOrNull { it.group == "org.jetbrains.compose" }
                        ?.version
                }.orElse(resolveComposeVersionProvider(target, extension, null)),
            )
            obfuscate.set(extension.obfuscateGeneratedConfig)
            buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
            displayLogs.set(extension.displayLogs)
            configuredSite.set(resolveExtensionConfiguration(extension, null).site)
            outputDirectory.set(outputDir)
        }
        // Wire the generated source dir into Kotlin sourceSets.main via reflection,
        // passing the directory provider first and a plain File as fallback.
        val mainSourceSetAttached = runCatching {
            // Methods are found by name and parameter count on the runtime class, since the Kotlin
            // extension type is not referenced directly.
            val sourceSetsObj = kotlinExtension.javaClass.methods
                .firstOrNull { it.name == "getSourceSets" && it.parameterCount == 0 }
                ?.invoke(kotlinExtension) ?: return@runCatching false
            val mainSourceSet = sourceSetsObj.javaClass.methods
                .firstOrNull { it.name == "getByName" && it.parameterCount == 1 }
                ?.invoke(sourceSetsObj, "main") ?: return@runCatching false
            val kotlinSrcDir = mainSourceSet.javaClass.methods
                .firstOrNull { it.name == "getKotlin" && it.parameterCount == 0 }
                ?.invoke(mainSourceSet) ?: return@runCatching false
            // getSrcDirs is only checked for a non-null result before srcDir is called.
            kotlinSrcDir.javaClass.methods
                .firstOrNull { it.name == "getSrcDirs" && it.parameterCount == 0 }
                ?.invoke(kotlinSrcDir) ?: return@runCatching false
            // srcDir is first tried with the directory provider.
            val provider = runCatching {
                kotlinSrcDir.javaClass.methods
                    .firstOrNull { it.name == "srcDir" && it.parameterCount == 1 }
                    ?.invoke(kotlinSrcDir, outputDir)
            }.getOrNull()
            // Gradle's srcDir returns the directory set, so null means the first call failed or
            // the method is missing. The retry passes a resolved File.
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
        // A failed attach only warns; the compile tasks still depend on the generator.
        if (!mainSourceSetAttached) {
            LOGGER.warn(
                "[Ellarix] Could not wire generated Ellarix source dir into Kotlin sourceSets.main for ${target.path}"
            )
        }

        // A Kotlin JVM project has only JVM compile tasks to wire.
        target.tasks.configureKotlinJvmAndAndroidTasks { dependKotlinJvmAndAndroidTaskOnConfig(generateTask, this) }

        // After evaluation, a Compose entry on kotlinCompilerClasspath makes versionName use the
        // general resolution chain instead of the Compose version set at registration.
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
        return generateTask
    }

    /**
     * Makes IDE import tasks run the generator. The prefix match also catches
     * prepareKotlinIdeaImport variants that add a suffix.
     */
    private fun wireGeneratedConfigToKotlinIdeImport(
        target: Project,
        generateTask: TaskProvider<out Task>,
    ) {
        target.tasks.matching {
            it.name.startsWith("prepareKotlinIdeaImport") || it.name == "prepareKotlinBuildScriptModel"
        }.configureEach {
            dependsOn(generateTask)
        }
    }

    /**
     * keyGeneration has no effect. A convention of NONE makes isPresent true but equal, so only a
     * value other than NONE warns.
     */
    private fun warnIfKeyGenerationExplicitlySet(extension: EllarixExtension) {
        if (extension.keyGeneration.isPresent) {
            val conventionValue = EllarixKeyGeneration.NONE
            val actualValue = extension.keyGeneration.get()

            if (actualValue != conventionValue) {
                LOGGER.warn(
                    """
                    |[Ellarix] ⚠ keyGeneration property is DEPRECATED and no-op.
                    |  Legacy ComposeKeyTask and AndroidKeyTask have been removed.
                    |  All key generation now uses GenerateEllarixConfigTask (Kotlin source generation).
                    |  Build-time ellarix.key support has been removed.
                    |  This property will be removed in a future version.
                    |  Current value: $actualValue (ignored)
                    """.trimMargin()
                )
            }
        }
    }

    /**
     * Two parts. Component metadata rules give both runtime modules one shared capability, so a
     * graph holding both is a conflict; a resolution rule then picks the Compose module in
     * production runtime configurations. For example, if releaseRuntimeClasspath gets ellarix-sdk
     * through one library and ellarix-sdk-compose through another, the Compose module is selected.
     */
    private fun setupRuntimeCapabilityResolution(target: Project) {
        // Module-based capability mapping
        ELLARIX_RUNTIME_MODULES.forEach { module ->
            target.dependencies.components.withModule("$ELLARIX_GROUP:$module") {
                // Applied to every variant of every version of the module.
                addEllarixRuntimeCapability()
            }
        }

        // all applies to existing configurations and to ones created later.
        target.configurations.all {
            // Test, lint and non-runtime configurations get no resolution rule, so Gradle's
            // default handling of capability conflicts applies there.
            if (!isProductionRuntimeConfiguration()) {
                return@all
            }

            // The compose SDK also provides the runtime capability, so it wins the conflict
            resolutionStrategy.capabilitiesResolution.withCapability(ELLARIX_GROUP, ELLARIX_RUNTIME_CAPABILITY) {
                // Looks for the Compose module among the conflicting candidates by group and
                // module.
                val selectedCompose = candidates.firstOrNull { candidate ->
                    val id = candidate.id
                    id is ModuleComponentIdentifier &&
                        id.group == "io.ellarix" &&
                        id.module == "ellarix-sdk-compose"
                }
                // When the Compose module is not a candidate, nothing is selected here and
                // Gradle's default handling applies.
                if (selectedCompose != null) {
                    select(selectedCompose)
                    because("ellarix-sdk-compose contains the base SDK runtime classes")
                }
            }
        }
    }

    // Extension function to add runtime capability
    private fun ComponentMetadataDetails.addEllarixRuntimeCapability() {
        // The capability version is the component's own version, so each module version provides
        // the capability at that version.
        allVariants {
            withCapabilities {
                addCapability(
                    "io.ellarix",
                    ELLARIX_RUNTIME_CAPABILITY,
                    id.version
                )
            }
        }
    }

    /**
     * The state is shared across configurations: the set of configuration names already checked,
     * and flags for "a resolved check ran" and "it found managed modules". Declared checks run at
     * afterEvaluate, resolved checks after each configuration resolves, and the verification task
     * reads the flags through providers.
     */
    private fun setupDependencySync(target: Project, extension: EllarixExtension) {
        // A synchronized set and atomic flags, because they are written from afterResolve
        // callbacks and read by the verification task.
        val verifiedResolvedConfigs = Collections.synchronizedSet(mutableSetOf<String>())
        val resolvedVerificationTriggered = AtomicBoolean(false)
        val resolvedVerificationFoundEllarix = AtomicBoolean(false)
        val verifyResolvedTask = registerResolvedVerificationTask(
            target = target,
            extension = extension,
            resolvedVerificationTriggered = resolvedVerificationTriggered,
            resolvedVerificationFoundEllarix = resolvedVerificationFoundEllarix,
        )

        target.afterEvaluate {
            // 1. Configuration Phase checks (Declared)
            runDeclaredDependencySync(target, extension)

            // Proof is enforced only when all three settings hold: STRICT mode,
            // strictVerificationOnCheck not false (absent counts as true), and
            // strictRequiresResolutionProof exactly true. For example, STRICT with the second
            // setting absent and the third true makes check depend on the verifier.
            val shouldGuaranteeStrictProof = extension.dependencySyncMode.orNull ==
                EllarixDependencySyncMode.STRICT &&
                extension.strictVerificationOnCheck.orNull != false &&
                extension.strictRequiresResolutionProof.orNull == true

            if (shouldGuaranteeStrictProof) {
                // tasks here is the container of the evaluated project, the receiver of
                // afterEvaluate.
                tasks.matching { it.name == "check" }.configureEach {
                    dependsOn(verifyResolvedTask)
                }

                verifyResolvedTask.configure {
                    // The verification task depends on every generateEllarixConfig* task, so
                    // verification runs after every generator.
                    dependsOn(tasks.matching {
                        it.name.startsWith("generateEllarixConfig")
                    })
                }
            }
        }

        // 2. Execution Phase checks (Resolved)
        target.configurations.configureEach {
            // configureEach covers configurations created later, including variant classpaths
            // added by the Android plugin.
            target.configureDependencySync(
                extension = extension,
                verifiedResolvedConfigs = verifiedResolvedConfigs,
                resolvedVerificationTriggered = resolvedVerificationTriggered,
                resolvedVerificationFoundEllarix = resolvedVerificationFoundEllarix,
                config = this,
            )
        }
    }

    /**
     * configureDependencyDoctorTask runs after these two assignments and sets group and
     * description again, so its values are the ones kept.
     */
    private fun registerDependencyDoctorTask(target: Project) {
        target.tasks.register("ellarixDependencyDoctor") {
            group = "ellarix"
            description = "Diagnoses Ellarix dependency setup with recommended remediations."
            target.configureDependencyDoctorTask(target, this)
        }
    }

    /**
     * Runs once at afterEvaluate. The mode defaults to BEST_EFFORT and OFF skips everything;
     * auto-remediation is on unless explicitly false. Remediation runs first, and the drift checks
     * then see the rewritten dependencies, so versions that were just aligned no longer report
     * drift.
     */
    private fun runDeclaredDependencySync(target: Project, extension: EllarixExtension) {
        val mode = extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT
        if (mode == EllarixDependencySyncMode.OFF) return
        val autoRemediateDependencies = extension.dependencyAutoRemediation.orNull != false
        val verbose = extension.displayLogs.orNull == true

        // filter takes a snapshot, so configurations created after afterEvaluate are not checked
        // here.
        target.configurations
            .filter { isDeclaredDependencySyncTarget(it.name) }
            .forEach { configuration ->
                val autoRemediated = if (autoRemediateDependencies) {
                    autoRemediateEllarixDependencies(target, configuration, verbose)
                } else {
                    emptyList()
                }
                // The left operand runs first, so collectEllarixDependencyIssues reads the
                // configuration after remediation has changed it.
                val declaredIssues = autoRemediated + collectEllarixDependencyIssues(
                    configurationName = configuration.name,
                    dependencies = configuration.dependencies,
                )
                if (declaredIssues.isNotEmpty()) {
                    declaredIssues.forEach { issue ->
                        val levelPrefix = issue.severity.name
                        // Declared checks produce DECLARED_WARNING, which is logged as a warning.
                        if (issue.severity == DependencyIssueSeverity.DECLARED_WARNING) {
                            LOGGER.warn("[Ellarix] DEPENDENCY-SYNC [$levelPrefix] ${issue.message}")
                        } else {
                            LOGGER.error("[Ellarix] DEPENDENCY-SYNC [$levelPrefix] ${issue.message}")
                        }
                    }
                }
            }

        // STRICT mode that requires proof while verification on check is turned off: nothing
        // forces the verifier to run, so only a warning is printed.
        val strictWithoutProof =
            mode == EllarixDependencySyncMode.STRICT &&
                extension.strictVerificationOnCheck.orNull == false &&
                extension.strictRequiresResolutionProof.orNull == true

        if (strictWithoutProof) {
            LOGGER.warn(
                "[Ellarix] STRICT dependency sync requires resolved dependency proof. " +
                    "Run 'check' or 'ellarixVerifyResolvedDependencies' to enforce it."
            )
        }
    }

    /**
     * Called from afterResolve for each resolvable target configuration. In STRICT mode the
     * resolved errors throw from that callback, which fails whatever task triggered the
     * resolution.
     */
    private fun runResolvedDependencySync(
        configurationName: String,
        resolvedDependencies: ResolvableDependencies,
        extension: EllarixExtension,
        verifiedResolvedConfigs: MutableSet<String>,
        resolvedVerificationTriggered: AtomicBoolean,
        resolvedVerificationFoundEllarix: AtomicBoolean,
    ) {
        // The name is recorded before the mode check, so each configuration name is analysed at
        // most once per build, even when it is resolved again.
        if (!verifiedResolvedConfigs.add(configurationName)) {
            return
        }

        val mode = extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT
        if (mode == EllarixDependencySyncMode.OFF) return

        val analysis = analyzeResolvedEllarixDependencies(
            configurationName = configurationName,
            resolvedDependencies = resolvedDependencies,
        )
        // This is set whenever a resolved configuration is analysed in a mode other than OFF, even
        // if it holds no Ellarix dependency. The second flag records whether any of them did.
        resolvedVerificationTriggered.set(true)
        if (analysis.hasEllarixDependencies) {
            resolvedVerificationFoundEllarix.set(true)
        }

        // The resolved analysis creates only RESOLVED_ERROR issues; this filter keeps exactly
        // those.
        val resolvedIssues = analysis.issues.filter { it.severity == DependencyIssueSeverity.RESOLVED_ERROR }
        if (resolvedIssues.isEmpty()) {
            return
        }

        resolvedIssues.forEach { issue ->
            LOGGER.error("[Ellarix] DEPENDENCY-SYNC [${issue.severity.name}] ${issue.message}")
        }
        LOGGER.warn("[Ellarix] Run './gradlew ellarixDependencyDoctor -PellarixDoctor.mode=full' for detailed diagnostics.")

        if (mode == EllarixDependencySyncMode.STRICT) {
            // Each issue becomes one line, for example "- Resolved configuration
            // 'releaseRuntimeClasspath' contains 'ellarix-sdk' version(s) 2.2.3 (expected 2.2.4)".
            val details = resolvedIssues.joinToString("\n") { issue ->
                "- ${issue.message}"
            }
            throw GradleException(
                "[Ellarix] Dependency sync strict mode failed for resolved configuration '$configurationName'.\n" +
                    "Detected Ellarix dependency issues after resolution:\n$details\n" +
                    "Run './gradlew ellarixDependencyDoctor -PellarixDoctor.mode=full' for detailed diagnostics."
            )
        }
    }

    /**
     * Used by the doctor. Unlike runResolvedDependencySync, it leaves the shared flags and the
     * name set untouched.
     */
    private fun collectResolvedEllarixDependencyIssues(
        configurationName: String,
        resolvedDependencies: ResolvableDependencies,
    ): List<DependencyIssue> {
        return analyzeResolvedEllarixDependencies(
            configurationName = configurationName,
            resolvedDependencies = resolvedDependencies,
        ).issues
    }

    /**
     * Wires a generated config task into Android compilation and post-compilation transforms.
     * This keeps generator outputs compile-visible and ordered before the corresponding consumers.
     */
    private fun wireGeneratedConfigToAndroidCompilationTasks(
        target: Project,
        variantName: String?,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ) {
        // Only the first character is upper-cased: "freeDebug" becomes "FreeDebug".
        val variantTaskNameSuffix = variantName?.replaceFirstChar { it.uppercase() }
        // A lazy file tree over the generator's output directory, so the directory is read when
        // the compile task runs.
        val generatedSources = target.objects.fileTree().from(
            generateTask.flatMap { it.outputDirectory }
        )
        // Without a variant, every Kotlin compile task is wired
        val kotlinCompileTaskNames = variantTaskNameSuffix?.let { setOf("compile${it}Kotlin", "compile${it}KotlinAndroid") }

        target.tasks.configureKotlinJvmAndAndroidTasks {
            // For variant "freeDebug", only compileFreeDebugKotlin and
            // compileFreeDebugKotlinAndroid match.
            if (kotlinCompileTaskNames == null || kotlinCompileTaskNames.contains(name)) {
                dependsOn(generateTask)
                // The sources are also added directly, so compilation sees the generated files
                // even when a source-set attach failed.
                addKotlinSource(generatedSources)
            }
        }
        target.tasks.withType(JavaCompile::class.java)
            .configureEach {
                // For example compileFreeDebugJavaWithJavac. It only gets ordering, because Java
                // does not compile the generated Kotlin.
                val javaCompileTaskName = variantTaskNameSuffix?.let { "compile${it}JavaWithJavac" }
                if (javaCompileTaskName == null || name == javaCompileTaskName) {
                    dependsOn(generateTask)
                }
            }
        // KSP tasks must run after the config has been generated
        target.tasks.matching { task ->
            if (variantTaskNameSuffix != null) {
                // For example kspFreeDebugKotlin. Without a variant, any task whose name starts
                // with "ksp", in any case, matches.
                task.name == "ksp${variantTaskNameSuffix}Kotlin"
            } else {
                task.name.startsWith("ksp", ignoreCase = true)
            }
        }.configureEach { dependsOn(generateTask) }
    }

    /**
     * Makes two passes over the resolution result: dependency edges find failed requests for
     * managed modules, and components build per-module version sets. The version checks flag more
     * than one version of a module, any version other than the plugin's, and base and Compose
     * modules resolved together. For example, ellarix-sdk resolved at 2.2.3 gives one "expected
     * 2.2.4" issue.
     */
    private fun analyzeResolvedEllarixDependencies(
        configurationName: String,
        resolvedDependencies: ResolvableDependencies,
    ): ResolvedDependencyAnalysis {
        val issues = mutableListOf<DependencyIssue>()
        var hasEllarixDependencies = false

        resolvedDependencies.resolutionResult.allDependencies.forEach { dependency ->
            val selector = dependency.requested as? ModuleComponentSelector ?: return@forEach
            // Project dependencies do not have ModuleComponentSelector selectors and are skipped.
            if (selector.group == "io.ellarix" && selector.module in ELLARIX_MANAGED_MODULES) {
                hasEllarixDependencies = true
                // A failed Ellarix request still counts as having Ellarix dependencies, so
                // hasEllarixDependencies is true even when nothing resolved.
                if (dependency is UnresolvedDependencyResult) {
                    // A request with no version shows as "(unspecified)" in the message.
                    val requestedVersion = selector.version ?: "(unspecified)"

                    // Walk the cause chain (at most 10 levels, stopping on cycles) to find the root cause.
                    val rootCause = run {
                        var current: Throwable = dependency.failure
                        var depth = 0
                        val seen = mutableSetOf<Throwable>()
                        // seen.add returns false on a cycle, which ends the walk. The depth
                        // counter stops it after ten causes, so current is at most ten links below
                        // the failure.
                        while (depth < 10 && seen.add(current)) {
                            val cause = current.cause ?: break
                            current = cause
                            depth++
                        }
                        current
                    }

                    val failureMessage = buildString {
                        append(dependency.failure.message ?: "unknown resolution error")
                        // Identity comparison. The root cause is appended only when it is a
                        // different object with a non-blank message that differs from the top
                        // message.
                        if (rootCause !== dependency.failure) {
                            if (!rootCause.message.isNullOrBlank() && rootCause.message != dependency.failure.message) {
                                append("\n    Root cause: ${rootCause::class.simpleName ?: "Unknown"}: $rootCause")
                            }
                        }
                    }

                    // Both the top failure and the root cause are tested, since either may carry
                    // the variant-mismatch marker.
                    val isVariantMismatch =
                        isNoMatchingVariantFailure(dependency.failure) || isNoMatchingVariantFailure(rootCause)
                    val remediationHint = if (isVariantMismatch) {
                        "This appears to be a Gradle variant/attribute mismatch (not necessarily a missing artifact or repository). Verify the configuration scope and requested attributes."
                    } else {
                        "Check that '${selector.group}:${selector.module}:$requestedVersion' is available in your project repositories (not just pluginManagement repositories)."
                    }

                    issues += DependencyIssue(
                        "Resolved configuration '$configurationName' could not resolve '${selector.group}:${selector.module}:$requestedVersion': " +
                            "$failureMessage. Ellarix plugin version: 2.2.4. $remediationHint" +
                            " If this module version does not exist, disable auto-injection with `ellarix { autoAddDependencies = false }` and declare dependencies explicitly.",
                        DependencyIssueSeverity.RESOLVED_ERROR,
                    )
                }
            }
        }

        // A linked map, so issues are reported in the order modules first appear.
        val versionsByModule = linkedMapOf<String, MutableSet<String>>()
        resolvedDependencies.resolutionResult.allComponents.forEach { component ->
            val moduleVersion = component.moduleVersion ?: return@forEach
            if (moduleVersion.group == "io.ellarix" && moduleVersion.name in ELLARIX_MANAGED_MODULES) {
                hasEllarixDependencies = true
                // A set per module, so one version seen twice counts once.
                versionsByModule.getOrPut(moduleVersion.name) { linkedSetOf() }.add(moduleVersion.version)
            }
        }

        versionsByModule.forEach { (module, versions) ->
            if (versions.size > 1) {
                issues += DependencyIssue(
                    "Resolved configuration '$configurationName' contains multiple versions for '$module': ${versions.joinToString()}",
                    DependencyIssueSeverity.RESOLVED_ERROR,
                )
            }
            // A single non-plugin version is enough, even when only one version is present.
            if (versions.any { it != "2.2.4" }) {
                issues += DependencyIssue(
                    "Resolved configuration '$configurationName' contains '$module' version(s) ${versions.joinToString()} (expected 2.2.4)",
                    DependencyIssueSeverity.RESOLVED_ERROR,
                )
            }
        }

        // Checked separately from the per-module checks, since each module alone may look correct.
        if (versionsByModule.containsKey("ellarix-sdk") && versionsByModule.containsKey("ellarix-sdk-compose")) {
            issues += DependencyIssue(
                "Resolved configuration '$configurationName' contains both 'ellarix-sdk' and 'ellarix-sdk-compose'. Keep 'ellarix-sdk-compose' only for Compose runtime; it already provides the base SDK classes.",
                DependencyIssueSeverity.RESOLVED_ERROR,
            )
        }

        return ResolvedDependencyAnalysis(hasEllarixDependencies, issues)
    }

    /**
     * The name is lower-cased and the exclusions are tested before the suffixes. For example:
     * "implementation" and "debugImplementation" are true, "releaseApi" is true,
     * "testImplementation" and "kaptDebug" are false, and "releaseRuntimeClasspath" is false
     * because no suffix matches.
     */
    private fun isDeclaredDependencySyncTarget(configurationName: String): Boolean {
        val name = configurationName.lowercase(Locale.ROOT)
        if ("detachedconfiguration" in name) return false
        if ("test" in name) return false
        if ("kapt" in name) return false
        if ("annotationprocessor" in name) return false
        if ("lint" in name) return false
        return name.endsWith("implementation") ||
            name.endsWith("api") ||
            name.endsWith("compileonly") ||
            name.endsWith("runtimeonly")
    }

    /**
     * Any resolvable configuration except cinterop/commonizer and tooling ones. Under
     * RUNTIME_FOCUSED, names containing "test", such as "debugUnitTestRuntimeClasspath", are also
     * skipped; other scope modes keep them.
     */
    private fun isResolvedDependencySyncTarget(
        configuration: Configuration,
        scopeMode: EllarixResolvedScopeMode,
    ): Boolean {
        if (!configuration.isCanBeResolved) return false
        if (isCInteropCommonizerConfiguration(configuration)) return false
        val name = configuration.name.lowercase(Locale.ROOT)
        if ("detachedconfiguration" in name) return false
        if ("kapt" in name) return false
        if ("annotationprocessor" in name) return false
        if ("lint" in name) return false
        if (scopeMode == EllarixResolvedScopeMode.RUNTIME_FOCUSED && "test" in name) return false
        return true
    }

    /**
     * Compared by simple class name, so no Gradle internal class is referenced. The message text
     * is the fallback test.
     */
    private fun isNoMatchingVariantFailure(error: Throwable): Boolean {
        if (error::class.simpleName == "NoMatchingGraphVariantsException") return true
        return error.message?.contains("No matching variant", ignoreCase = true) ?: false
    }

    /**
     * Kotlin/Native cinterop and commonizer configurations are recognised by name, by a Usage
     * containing commonized-cinterop, or by commonizer attribute names.
     */
    private fun isCInteropCommonizerConfiguration(configuration: Configuration): Boolean {
        val name = configuration.name.lowercase(Locale.ROOT)
        if ("cinterop" in name) return true
        val usageName = configuration.attributes.getAttribute(Usage.USAGE_ATTRIBUTE)?.name
        if (usageName?.contains("commonized-cinterop", ignoreCase = true) == true) return true
        return configuration.attributes.keySet().any { attribute ->
            val attributeName = attribute.name.lowercase(Locale.ROOT)
            "cinteropcommonizerartifacttype" in attributeName || "native.commonizertarget" in attributeName
        }
    }

    /**
     * Feeds the verification task from the extension and from the atomic flags written by the
     * afterResolve callbacks.
     */
    private fun registerResolvedVerificationTask(
        target: Project,
        extension: EllarixExtension,
        resolvedVerificationTriggered: AtomicBoolean,
        resolvedVerificationFoundEllarix: AtomicBoolean,
    ): TaskProvider<EllarixVerifyResolvedDependenciesTask> =
        target.tasks.register(
            "ellarixVerifyResolvedDependencies",
            EllarixVerifyResolvedDependenciesTask::class.java,
        ) {
            group = "verification"
            description = "Verifies the resolved Ellarix dependencies."
            target.configureResolvedVerificationTask(target, extension, resolvedVerificationTriggered, resolvedVerificationFoundEllarix, this)
        }

    /**
     * Uses the extension's mode, or DECLARED when there is none, and a valid -PellarixDoctor.mode
     * overrides it. For example, "full" gives FULL, while "fulll" is logged at info level and the
     * default is kept.
     */
    private fun resolveDoctorMode(
        target: Project,
        extension: EllarixExtension?,
        task: Task,
    ): EllarixDependencyDoctorMode {
        val defaultMode = extension?.run {
            dependencyDoctorMode.orNull ?: EllarixDependencyDoctorMode.DECLARED
        } ?: EllarixDependencyDoctorMode.DECLARED

        // A -PellarixDoctor.mode property overrides the extension setting.
        val propertyValue = target.providers.gradleProperty("ellarixDoctor.mode").orNull?.trim()
        if (propertyValue.isNullOrEmpty()) return defaultMode

        val parsed = parseDoctorMode(propertyValue)
        if (parsed != null) return parsed

        task.logger.info(
            "[Ellarix] Ignoring invalid -PellarixDoctor.mode='$propertyValue'. Expected one of: " +
                "${EllarixDependencyDoctorMode.entries.joinToString { mode -> mode.name }}."
        )
        return defaultMode
    }

    /**
     * Trims and upper-cases the value, so " resolved " matches RESOLVED.
     */
    private fun parseDoctorMode(value: String): EllarixDependencyDoctorMode? {
        val normalized = value.trim().uppercase(Locale.ROOT)
        return EllarixDependencyDoctorMode.entries.firstOrNull { it.name == normalized }
    }

    /**
     * "TRUE" gives true; "yes" or "1" gives false.
     */
    private fun resolveDoctorFailOnIssues(target: Project): Boolean {
        val rawValue = target.providers.gradleProperty("ellarixDoctor.failOnIssues").orNull ?: return false
        return rawValue.equals("true", ignoreCase = true)
    }

    /**
     * Auto-remediation guardrail for Ellarix coordinates inside a configuration.
     */
    private fun autoRemediateEllarixDependencies(
        target: Project,
        configuration: Configuration,
        verbose: Boolean,
    ): List<DependencyIssue> {
        val configurationName = configuration.name
        val dependencies = configuration.dependencies
        val remediationIssues = mutableListOf<DependencyIssue>()

        // Only external declarations of managed modules are considered. Project dependencies and
        // other groups are never touched.
        val ellarixDeps = dependencies
            .filter { dep ->
                dep !is ProjectDependency && dep.group == "io.ellarix" && dep.name in ELLARIX_MANAGED_MODULES
            }
            .toList()

        // With no managed Ellarix coordinates, the configuration is left untouched and no issues
        // are reported.
        if (ellarixDeps.isEmpty()) return remediationIssues

        // Ordinary "group:name:version" declarations are ExternalModuleDependency. Any other
        // Dependency type with a managed name is reported and left in place.
        val supportedEllarixDeps = ellarixDeps.filterIsInstance<ExternalModuleDependency>()
        val unsupportedEllarixDeps = ellarixDeps - supportedEllarixDeps.toSet()
        unsupportedEllarixDeps.forEach { dep ->
            val group = dep.group.orEmpty()
            remediationIssues.add(
                DependencyIssue(
                    message = "Configuration '$configurationName' declares '$group:${dep.name}' using unsupported " +
                        "type '${dep::class.java.simpleName}'. Skipping auto-remediation for this entry.",
                    severity = DependencyIssueSeverity.DECLARED_WARNING,
                )
            )
        }

        // Dependencies to remove, in insertion order and without duplicates.
        val toRemove = LinkedHashSet<Dependency>()
        // A set of notations, so two stale declarations of one module queue a single re-add. For
        // example, ellarix-sdk at 2.1.0 and at 2.0.0 both become one
        // "io.ellarix:ellarix-sdk:2.2.4".
        val toAdd = LinkedHashSet<String>()

        // 1) Version enforcement (external modules only)
        val seenModules = mutableSetOf<String>()
        // Changes are only queued here and applied at the end, so step 3 can still drop a queued
        // ellarix-sdk re-add before anything is written to the configuration.
        supportedEllarixDeps.forEach { dep ->
            val dependencyName = dep.name
            // A declaration without a version, for example one whose version comes from a
            // platform, is warned about and left as it is.
            val currentVersion = dep.version
            if (currentVersion == null) {
                remediationIssues.add(
                    DependencyIssue(
                        message = "Configuration '$configurationName' declares '$dependencyName' without an explicit version. " +
                            "Skipping declared auto-remediation for this entry to avoid unsafe mutation.",
                        severity = DependencyIssueSeverity.DECLARED_WARNING,
                    )
                )
                return@forEach
            }

            // For example, ellarix-sdk-compose:2.1.0 queues its own removal and the notation
            // "io.ellarix:ellarix-sdk-compose:2.2.4". A stale entry is not recorded in
            // seenModules, so with [sdk:2.1.0, sdk:2.2.4] the 2.2.4 entry is kept and the re-add
            // is later skipped by hasDependency, leaving one sdk:2.2.4.
            if (currentVersion != ELLARIX_PLUGIN_VERSION) {
                // Safe to mutate an explicitly-versioned dependency declaration.
                toRemove.add(dep)
                toAdd.add("io.ellarix:$dependencyName:$ELLARIX_PLUGIN_VERSION")
                if (verbose) {
                    LOGGER.info("[Ellarix] DEPENDENCY-SYNC: Aligning $dependencyName in $configurationName from '$currentVersion' to '$ELLARIX_PLUGIN_VERSION'")
                }
            } else {
                // 2) Dedup same module in same configuration
                if (!seenModules.add(dependencyName)) {
                    // For example, with two sdk:2.2.4 entries the second one is queued for
                    // removal.
                    toRemove.add(dep)
                    if (verbose) {
                        LOGGER.info("[Ellarix] DEPENDENCY-SYNC: Removing duplicate $dependencyName declaration in $configurationName")
                    }
                }
            }
        }

        // 3) ellarix-sdk vs ellarix-sdk-compose redundancy.
        val hasCompose = ellarixDeps.any { it.name == "ellarix-sdk-compose" } ||
            toAdd.any { it.contains(":ellarix-sdk-compose:") }
        // The Compose module counts whether it is declared or only queued for re-adding.
        if (hasCompose) {
            // Excludes the base module from this configuration's resolution, including copies that
            // arrive transitively.
            excludeBaseSdkFromComposeRuntime(configuration)

            // ellarix-sdk-compose already includes ellarix-sdk, so direct base declarations are dropped.
            val baseDeps = supportedEllarixDeps
                .filter { it.name == "ellarix-sdk" }
            // For example, [sdk:2.2.4, sdk-compose:2.2.4] removes sdk and adds nothing.
            // [sdk:2.1.0, sdk-compose:2.2.4] removes sdk and drops its queued re-add.
            if (baseDeps.isNotEmpty()) {
                toRemove.addAll(baseDeps)
                toAdd.remove("io.ellarix:ellarix-sdk:$ELLARIX_PLUGIN_VERSION")
                if (verbose) {
                    LOGGER.info("[Ellarix] DEPENDENCY-SYNC: Removing direct ellarix-sdk from $configurationName because ellarix-sdk-compose already includes it")
                }
            }

            // A base entry of an unsupported type cannot be removed here, so it is only reported.
            val unsupportedBaseDeps = unsupportedEllarixDeps
                .filter { it.name == "ellarix-sdk" }
            if (unsupportedBaseDeps.isNotEmpty()) {
                remediationIssues.add(
                    DependencyIssue(
                        message = "Configuration '$configurationName' contains both 'ellarix-sdk' and 'ellarix-sdk-compose' " +
                            "but base entry is unsupported for safe mutation. Please keep 'ellarix-sdk-compose' only.",
                        severity = DependencyIssueSeverity.DECLARED_WARNING,
                    )
                )
            }
        }

        // Removals run before additions, so hasDependency checks the configuration without the
        // removed entries.
        toRemove.forEach { dependencies.remove(it) }
        toAdd.forEach { notation ->
            val (group, name, _) = notation.split(":", limit = 3)
            // Skipped when the module is still declared, for example the kept 2.2.4 duplicate.
            if (!hasDependency(dependencies, group, name)) {
                dependencies.add(target.dependencies.create(notation))
            }
        }
        // These counts are the queued sizes, including additions that hasDependency skipped.
        if (verbose && (toRemove.isNotEmpty() || toAdd.isNotEmpty())) {
            LOGGER.info(
                "[Ellarix] DEPENDENCY-SYNC: Auto-remediated '$configurationName' " +
                    "(removed=${toRemove.size}, added=${toAdd.size})"
            )
        }

        return remediationIssues
    }

    /**
     * Conflict/drift detection for structured diagnostics.
     * Covers duplicate declarations, version drift, and sdk duplication intent conflicts.
     */
    private fun collectEllarixDependencyIssues(
        configurationName: String,
        dependencies: DependencySet,
    ): List<DependencyIssue> {
        // Read-only; it reports and never changes the dependency set.
        val issues = mutableListOf<DependencyIssue>()
        val ellarixDeps = dependencies
            .filter { dep ->
                dep !is ProjectDependency && dep.group == "io.ellarix" && dep.name in ELLARIX_MANAGED_MODULES
            }
            .toList()

        if (ellarixDeps.isEmpty()) return issues

        val byModule = ellarixDeps.groupBy { it.name }
        byModule.forEach { (module, moduleDeps) ->
            val distinctVersions = moduleDeps.map { it.version ?: "(unspecified)" }.toSet()
            // For example, [sdk:2.2.4, sdk:2.2.3] gives "declares 2 times", "version drift 2.2.4,
            // 2.2.3" and "non-plugin version(s)".
            if (moduleDeps.size > 1) {
                issues.add(
                    DependencyIssue(
                        message = "Configuration '$configurationName' declares '$module' ${moduleDeps.size} times.",
                        severity = DependencyIssueSeverity.DECLARED_WARNING,
                    )
                )
            }
            if (distinctVersions.size > 1) {
                issues.add(
                    DependencyIssue(
                        message = "Configuration '$configurationName' has version drift for '$module': " +
                            distinctVersions.joinToString(),
                        severity = DependencyIssueSeverity.DECLARED_WARNING,
                    )
                )
            }
            if (distinctVersions.any { it != ELLARIX_PLUGIN_VERSION }) {
                issues.add(
                    DependencyIssue(
                        message = "Configuration '$configurationName' uses '$module' with non-plugin version(s): " +
                            "${distinctVersions.joinToString()} (expected $ELLARIX_PLUGIN_VERSION)",
                        severity = DependencyIssueSeverity.DECLARED_WARNING,
                    )
                )
            }
        }

        // Both modules declared in one configuration, one issue per configuration.
        if (byModule.containsKey("ellarix-sdk") && byModule.containsKey("ellarix-sdk-compose")) {
            issues.add(
                DependencyIssue(
                    message = "Configuration '$configurationName' declares both 'ellarix-sdk' and 'ellarix-sdk-compose'. " +
                        "Keep 'ellarix-sdk-compose' only unless you explicitly need base-only setup.",
                    severity = DependencyIssueSeverity.DECLARED_WARNING,
                )
            )
        }

        return issues
    }

    /**
     * KMP projects get the base SDK in commonMainImplementation, other projects in implementation.
     * The choice depends on the plugins present when this hook runs.
     */
    private fun addBaseSdkDependency(target: Project, extension: EllarixExtension) {
        val dependency = "io.ellarix:ellarix-sdk:$ELLARIX_PLUGIN_VERSION"
        val configName = if (isKotlinMultiplatformProject(target)) "commonMainImplementation" else "implementation"
        // The action may run several times per configuration; configureBaseSdkDependency checks
        // the existing entries first.
        this.configureAutoDependencyInjection(target, extension, arrayOf(configName)) { config ->
            target.configureBaseSdkDependency(extension, dependency, configName, config)
        }
    }

    /**
     * filter copies the matches into a list first, so the removals do not iterate the live set.
     */
    private fun removeExternalBaseSdkDependencies(dependencies: DependencySet) {
        dependencies
            .filter { dep -> dep !is ProjectDependency && dep.group == "io.ellarix" && dep.name == "ellarix-sdk" }
            .forEach { dep -> dependencies.remove(dep) }
    }

    /**
     * Adds the Compose SDK, then the navigation integrations for the same configuration name.
     */
    private fun addComposeSdkDependency(target: Project, extension: EllarixExtension) {
        val dependency = "io.ellarix:ellarix-sdk-compose:$ELLARIX_PLUGIN_VERSION"
        val configName = if (isKotlinMultiplatformProject(target)) "commonMainImplementation" else "implementation"
        this.configureAutoDependencyInjection(target, extension, arrayOf(configName)) { config ->
            target.configureComposeSdkDependency(extension, dependency, configName, config)
        }

        this.addComposeNavigationSdkDependencies(target, extension)
    }

    private fun addComposeNavigationSdkDependencies(target: Project, extension: EllarixExtension) {
        val configName = if (isKotlinMultiplatformProject(target)) "commonMainImplementation" else "implementation"
        this.configureAutoDependencyInjection(target, extension, arrayOf(configName)) { config ->
            target.configureComposeNavigationSdkDependencies(extension, config)
        }
    }

    /**
     * Any manual Compose-stack module counts, including a navigation module alone.
     */
    private fun hasManualComposeStackDependency(dependencies: DependencySet): Boolean {
        return ELLARIX_COMPOSE_STACK_MODULES.any { module ->
            hasExternalEllarixDependency(dependencies, module)
        }
    }

    /**
     * Adds the module at the plugin version unless a non-project dependency with the same group
     * and name is already declared. A failure to create or add it only warns.
     */
    private fun addEllarixModuleDependency(target: Project, config: Configuration, moduleName: String, extension: EllarixExtension) {
        val dependencies = config.dependencies
        if (hasExternalEllarixDependency(dependencies, moduleName)) return
        if (hasDependency(dependencies, "io.ellarix", moduleName)) return

        val dependency = "io.ellarix:$moduleName:$ELLARIX_PLUGIN_VERSION"
        try {
            config.dependencies.add(target.dependencies.create(dependency))
            if (extension.displayLogs.get()) LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Added $dependency to ${config.name}")
        } catch (e: Exception) {
            LOGGER.warn("Failed to auto-add $moduleName dependency: $e")
        }
    }

    /**
     * Project dependencies never count as manual declarations.
     */
    private fun hasExternalEllarixDependency(dependencies: DependencySet, moduleName: String): Boolean {
        return dependencies.any { dep ->
            dep !is ProjectDependency &&
                dep.group == ELLARIX_GROUP &&
                dep.name == moduleName
        }
    }

    /**
     * Keeps the base Ellarix SDK module out of the given configuration.
     */
    private fun excludeBaseSdkFromComposeRuntime(configuration: Configuration) {
        // Map form of Configuration.exclude, naming group and module.
        configuration.exclude(mapOf("group" to ELLARIX_GROUP, "module" to ELLARIX_BASE_MODULE))
    }

    /**
     * For example, "releaseRuntimeClasspath" and "runtimeOnly" are true, while
     * "debugUnitTestRuntimeClasspath" is false.
     */
    private fun Configuration.isProductionRuntimeConfiguration(): Boolean {
        val lowerCaseName = this.name.lowercase()
        if (lowerCaseName.contains("test") || lowerCaseName.contains("lint")) {
            return false
        }

        return lowerCaseName.endsWith("runtimeclasspath") || lowerCaseName.endsWith("runtimeonly")
    }

    /**
     * For example, "implementation", "androidMainImplementation" and
     * "commonMainApiDependenciesMetadata" are true, while "debugImplementation" is false because
     * it does not end in "mainimplementation".
     */
    private fun Configuration.isProductionDependencyConfiguration(): Boolean {
        val lowerCaseName = this.name.lowercase()
        if (lowerCaseName.contains("test") || lowerCaseName.contains("lint")) {
            return false
        }

        return lowerCaseName == "implementation" ||
            lowerCaseName.endsWith("mainimplementation") ||
            lowerCaseName.endsWith("apidependenciesmetadata") ||
            lowerCaseName.endsWith("implementationdependenciesmetadata")
    }

    /**
     * A KMP module with androidMainImplementation comes first, then implementation in an Android
     * module; otherwise null, and no JankStats dependency is added.
     */
    private fun preferredAndroidComposeDependencyConfiguration(target: Project): String? {
        return when {
            target.configurations.findByName("androidMainImplementation") != null ->
                "androidMainImplementation"
            hasAndroidPlugin(target) && target.configurations.findByName("implementation") != null ->
                "implementation"
            else -> null
        }
    }

    /**
     * Compose counts when either Compose Gradle plugin is present or Android buildFeatures.compose
     * is true.
     */
    private fun hasComposeCapability(target: Project): Boolean {
        return target.plugins.hasPlugin("org.jetbrains.compose") ||
            target.plugins.hasPlugin("org.jetbrains.kotlin.plugin.compose") ||
            hasAndroidComposeFeatureEnabled(target)
    }

    /**
     * The union of declared navigation dependencies in production dependency configurations and
     * markers found in source text.
     */
    private fun detectComposeNavigationCapabilities(target: Project): Set<ComposeNavigationCapability> {
        val capabilities = linkedSetOf<ComposeNavigationCapability>()

        target.configurations
            .filter { configuration -> configuration.isProductionDependencyConfiguration() }
            .flatMap { configuration -> configuration.dependencies }
            .forEach { dependency ->
                val group = dependency.group ?: return@forEach
                val coordinate = "$group:${dependency.name}"

                // Matched on group:name only, so any version counts.
                when (coordinate) {
                    "org.jetbrains.androidx.navigation:navigation-compose",
                    "androidx.navigation:navigation-compose",
                    -> capabilities.add(ComposeNavigationCapability.NAV2)

                    "org.jetbrains.androidx.navigation3:navigation3-ui",
                    "androidx.navigation3:navigation3-ui",
                    "org.jetbrains.androidx.navigation3:navigation3-runtime",
                    "androidx.navigation3:navigation3-runtime",
                    -> capabilities.add(ComposeNavigationCapability.NAV3)
                }
            }

        capabilities.addAll(detectComposeNavigationSourceCapabilities(target))

        return capabilities
    }

    /**
     * Reads each non-test file under src in full as text. A comment or string containing a marker
     * also counts; for example, a file importing androidx.navigation.compose.NavHost yields NAV2.
     */
    private fun detectComposeNavigationSourceCapabilities(target: Project): Set<ComposeNavigationCapability> {
        val projectDir = target.projectDir
        val sourceRoot = projectDir.resolve("src")
        if (!sourceRoot.isDirectory) return emptySet()

        val capabilities = linkedSetOf<ComposeNavigationCapability>()

        sourceRoot.walkTopDown()
            .filter { file -> file.isFile && !file.inTestSourceSet(sourceRoot) }
            .forEach { file ->
                val text = file.readText()
                if (NAV2_SOURCE_MARKERS.any(text::contains)) {
                    capabilities.add(ComposeNavigationCapability.NAV2)
                }
                if (NAV3_SOURCE_MARKERS.any(text::contains)) {
                    capabilities.add(ComposeNavigationCapability.NAV3)
                }
            }

        return capabilities
    }

    /**
     * Looks only at the first directory under src. "test", "androidTest", "commonTest" and
     * "jvmTest" are excluded; "main" is kept.
     */
    private fun File.inTestSourceSet(sourceRoot: File): Boolean {
        val relativePath = relativeTo(sourceRoot).path.split(File.separatorChar)
        return relativePath.firstOrNull()?.contains("test", ignoreCase = true) == true
    }

    /**
     * Lists runtime project dependencies, at any depth, that use Compose without this plugin's
     * instrumentation active, sorted by path.
     */
    private fun findDependentComposeProjectsMissingEllarix(target: Project): List<String> {
        return target.findRuntimeProjectDependencies(target, linkedSetOf(target.path))
            .filter { project ->
                hasComposeCapability(project) && !hasActiveEllarixComposeInstrumentation(project)
            }
            .map { project -> project.path }
            .sorted()
            .toList()
    }

    /**
     * With isolated projects only the project itself is inspected. Otherwise it and its transitive
     * runtime project dependencies are, and owner paths are returned sorted and de-duplicated; for
     * example ":app" and ":shared" when both own a config.
     */
    private fun findGeneratedConfigOwnerProjects(target: Project): List<String> {
        if (isIsolatedProjectsEnabled(target)) {
            return listOfNotNull(generatedConfigOwnerPath(target))
        }

        return (sequenceOf(target) + target.findRuntimeProjectDependencies(target, linkedSetOf(target.path)))
            .mapNotNull { project -> generatedConfigOwnerPath(project) }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * Returns relevant Android runtime classpath configurations.
     */
    internal fun findAndroidRuntimeClasspathConfigurations(target: Project): List<Configuration> {
        // For example "debugRuntimeClasspath" or "releaseRuntimeClasspath". The suffix match is
        // case-sensitive; test and lint classpaths are left out.
        return target.configurations.filter { config ->
            config.isCanBeResolved &&
                config.name.endsWith("RuntimeClasspath") &&
                !config.name.contains("test", ignoreCase = true) &&
                !config.name.contains("lint", ignoreCase = true)
        }
    }

    /**
     * Returns the JVM runtime classpath configurations.
     */
    internal fun findJvmRuntimeClasspathConfigurations(target: Project): List<Configuration> {
        // The single Kotlin JVM runtime classpath.
        return target.configurations.filter { config ->
            config.isCanBeResolved && config.name == "runtimeClasspath"
        }
    }

    /**
     * Keeps only module components, so sibling project outputs are left out. The file collection
     * is lazy and resolves when read.
     */
    private fun Configuration.externalRuntimeArtifactFiles(): FileCollection {
        return incoming.artifactView {
            componentFilter { identifier -> identifier is ModuleComponentIdentifier }
        }
            .artifacts
            .artifactFiles
    }

    /**
     * A project owns the generated config when the extension is present and enabled, the generator
     * task exists, and the config file is present. findByName also realizes a lazily registered
     * task.
     */
    private fun generatedConfigOwnerPath(target: Project): String? {
        val extension = target.extensions.findByType(EllarixExtension::class.java) ?: return null
        if (!extension.enabled.getOrElse(true)) return null
        if (target.tasks.findByName("generateEllarixConfig") == null) return null

        return if (generatedConfigSourceFile(target, extension) != null) target.path else null
    }

    private fun generatedConfigSourceFile(target: Project, extension: EllarixExtension): File? {
        // A blank projectFile counts as unset, and the path falls back to "ellarix.json" in the
        // project directory.
        val explicitPath = extension.projectFile.orNull
            ?.takeIf { it.isNotBlank() }
        // A missing path or a directory gives null.
        return target.layout.projectDirectory
            .file(explicitPath ?: "ellarix.json")
            .asFile
            .takeIf(File::isFile)
    }

    /**
     * Both flags default to true when unset.
     */
    private fun hasActiveEllarixComposeInstrumentation(target: Project): Boolean {
        if (!target.plugins.hasPlugin("io.ellarix.ellarix-plugin")) return false

        val extension = target.extensions.findByType(EllarixExtension::class.java) ?: return false
        return extension.enabled.getOrElse(true) && extension.composeInstrumentation.getOrElse(true)
    }

    /**
     * Depth-first over runtime project dependencies. visitedPaths starts with the root path and is
     * shared across the recursion, so the root, repeats and cycles are skipped. The sequence is
     * lazy, so the set fills only as the result is consumed.
     */
    private fun Project.findRuntimeProjectDependencies(
        root: Project,
        visitedPaths: MutableSet<String>,
    ): Sequence<Project> {
        return configurations
            .asSequence()
            .filter { configuration -> isRuntimeProjectDependencyConfiguration(configuration.name) }
            .flatMap { configuration ->
                configuration.dependencies
                    .asSequence()
                    .filterIsInstance<ProjectDependency>()
                    .mapNotNull { dependency -> dependency.resolveProjectDependencyTarget(root) }
            }
            .filter { project ->
                visitedPaths.add(project.path)
            }
            .flatMap { project ->
                sequenceOf(project) + project.findRuntimeProjectDependencies(root, visitedPaths)
            }
    }

    // Prefers the dependency path and falls back to getDependencyProject.
    private fun ProjectDependency.resolveProjectDependencyTarget(target: Project): Project? {
        // Both methods are called reflectively by name. The path form resolves through findProject
        // on the given project.
        val dependencyPath = invokeMethod("getPath") as? String
        if (dependencyPath != null) {
            return target.findProject(dependencyPath)
        }
        return invokeMethod("getDependencyProject") as? Project
    }

    /**
     * For example, "implementation", "androidMainApi" and "debugRuntimeOnly" are true, while
     * "testImplementation", "compileOnly" and "kspDebug" are false. The suffix checks are
     * case-sensitive.
     */
    private fun isRuntimeProjectDependencyConfiguration(configurationName: String): Boolean {
        val lowerCaseName = configurationName.lowercase()
        if (lowerCaseName.contains("test")) return false
        if (isNonRuntimeProjectDependencyConfiguration(lowerCaseName)) return false

        return configurationName == "implementation" ||
            configurationName == "api" ||
            configurationName == "runtimeOnly" ||
            configurationName.endsWith("Implementation") ||
            configurationName.endsWith("Api") ||
            configurationName.endsWith("RuntimeOnly")
    }

    /**
     * Compile-only and annotation-processing configurations never carry runtime project
     * dependencies for this search.
     */
    private fun isNonRuntimeProjectDependencyConfiguration(lowerCaseName: String): Boolean {
        return lowerCaseName.endsWith("compileonly") ||
            lowerCaseName.contains("annotationprocessor") ||
            lowerCaseName.contains("kapt") ||
            lowerCaseName.contains("ksp")
    }

    /**
     * Checks -D system property arguments, then -P project properties, then the Gradle property
     * provider. Any "true", in any case, enables it.
     */
    private fun isIsolatedProjectsEnabled(target: Project): Boolean {
        return isTrueGradleProperty(target.gradle.startParameter.systemPropertiesArgs["org.gradle.unsafe.isolated-projects"]) ||
            isTrueGradleProperty(target.gradle.startParameter.projectProperties["org.gradle.unsafe.isolated-projects"]) ||
            isTrueGradleProperty(target.providers.gradleProperty("org.gradle.unsafe.isolated-projects").orNull)
    }

    /**
     * Kotlin's equals on a nullable String returns false for null.
     */
    private fun isTrueGradleProperty(value: String?): Boolean {
        return value.equals("true", ignoreCase = true)
    }

    private fun isKotlinMultiplatformProject(target: Project): Boolean {
        return target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
    }

    private fun hasSupportedPlatformPlugin(target: Project): Boolean {
        return SUPPORTED_PLATFORM_PLUGIN_IDS.any(target.plugins::hasPlugin)
    }

    private fun hasAndroidPlugin(target: Project): Boolean =
        target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("com.android.library") ||
            target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")

    /**
     * The same test as hasExternalEllarixDependency, with a caller-chosen group.
     */
    private fun hasDependency(dependencies: DependencySet, group: String, name: String): Boolean {
        for (dependency in dependencies) {
            if (dependency !is ProjectDependency && dependency.group == group && dependency.name == name) {
                return true
            }
        }
        return false
    }

    /**
     * Runs in afterEvaluate with the resolved variants. It picks the variant named by the
     * requested tasks, builds key providers, registers per-variant upload and report tasks, and
     * keys the dSYM task to the current variant.
     */
    private fun setupVariantOnlyTasks(target: Project, variants: List<AndroidVariantModel>, extension: EllarixExtension) {
        val currentVariant = findCurrentVariant(variants, target)
        // With no current variant, for example for a plain `build`, key selection uses the
        // non-variant policy.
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

            // A separate provider per variant, so each upload and report task selects its own
            // variant's key.
            val apiKeyProvider = resolveApiKeyProvider(target, variant, extension)
            createUploadTask(target, variant, apiKeyProvider, extension)
            createBuildReportTask(target, variant, apiKeyProvider, extension)
        }

        // The dSYM task uses the current variant's key provider.
        setupDsymUploadTask(target, currentApiKeyProvider, extension)
    }

    private fun setupDsymUploadTask(target: Project, apiKeyProvider: Provider<ApiKey>, extension: EllarixExtension) {
        // A multiplatform module registers it first (its Xcode script runs it); a variant's key
        // then replaces that one.
        val uploadTask = if ("uploadDsymFile" in target.tasks.names) {
            target.tasks.named("uploadDsymFile", DsymFileUploadTask::class.java)
        } else {
            target.tasks.register("uploadDsymFile", DsymFileUploadTask::class.java) {
                group = "Ellarix"
                description = "Uploads iOS dSYM file to Ellarix for crash analysis"
            }
        }
        // Configure actions run in order, so properties set here replace values from an earlier
        // call.
        uploadTask.setupDsymUploadTask(apiKeyProvider, target, extension)
    }

    /**
     * Registers the task that injects the dSYM upload script into the host Xcode project
     * and, on macOS, wires it into the Kotlin Multiplatform build.
     */
    private fun setupXcodeDsymInjectionTask(target: Project, extension: EllarixExtension) {
        // The extension helper configures the task; only the finalizedBy hook below is limited to
        // macOS.
        val setupTask = target.tasks.register("setupEllarixXcode", SetupXcodeDsymTask::class.java) {
            group = "Ellarix"
            description = "Injects the dSYM upload script into the Xcode project Build Phases"
        }
        setupTask.setupXcodeDsymInjectionTask(target, extension)

        // The Kotlin/Xcode hook below is added only on macOS hosts.
        if (!HostOs.isMacOs()) return

        target.pluginManager.withPlugin("org.jetbrains.kotlin.multiplatform") {
            target.tasks.configureEach {
                // For example, embedAndSignAppleFrameworkForXcode is followed by
                // setupEllarixXcode.
                if (name.startsWith("embedAndSign") && name.endsWith("AppleFrameworkForXcode")) {
                    finalizedBy(setupTask)
                }
            }
        }
    }

    /**
     * Warns at most once, for the first Xcode project that has Gradle KMP integration but no
     * injected script. It is silent when setupEllarixXcode was requested in this build.
     */
    private fun warnIfXcodeScriptMissing(rootDir: File, isSetupTaskRequested: Boolean) {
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
                    return
                }
            }
        }
    }

    private fun findCurrentVariant(variants: List<AndroidVariantModel>, target: Project): AndroidVariantModel? {
        // Longest variant name first whose name occurs case-insensitively in any requested task
        // name, so "assembleFreeDebug" names freeDebug, not debug; null when none does, e.g. for
        // a plain "build".
        return variants.sortedByDescending { it.name.length }.find { variant ->
            target.gradle.startParameter.taskNames.any { task ->
                task.contains(variant.name, ignoreCase = true)
            }
        }
    }

    /**
     * Only buildFeatures.compose being exactly true counts; null or an unreadable property gives
     * false.
     */
    private fun hasAndroidComposeFeatureEnabled(target: Project): Boolean {
        val hasAndroidPlugin = target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("com.android.library") ||
            target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
        if (!hasAndroidPlugin) return false

        val androidExtension = target.extensions.findByName("android") ?: return false
        val buildFeatures = readProperty(androidExtension, "buildFeatures") ?: return false
        return readBooleanProperty(buildFeatures, "compose") == true
    }

    /**
     * Legacy variant API through reflection. A missing property logs at debug level and gives an
     * empty list, and entries that cannot be mapped are dropped.
     */
    private fun getAndroidVariants(target: Project, kind: AndroidPluginKind): List<AndroidVariantModel> {
        val androidExtension = findAndroidExtension(target, kind) ?: return emptyList()
        val getterName = when (kind) {
            AndroidPluginKind.APPLICATION -> "applicationVariants"
            AndroidPluginKind.LIBRARY, AndroidPluginKind.KMP_LIBRARY -> "libraryVariants"
        }
        val variants = readProperty(androidExtension, getterName) as? Iterable<*> ?: run {
            LOGGER.debug("[Ellarix] Android extension for ${target.path} does not expose '$getterName'")
            return emptyList()
        }
        val variantKind = when (kind) {
            AndroidPluginKind.APPLICATION -> AndroidVariantKind.APPLICATION
            AndroidPluginKind.LIBRARY, AndroidPluginKind.KMP_LIBRARY -> AndroidVariantKind.LIBRARY
        }
        return variants.mapNotNull { it.toAndroidVariantModel(variantKind) }
    }

    /**
     * Legacy variants, merged with components-API data, take priority; otherwise the components
     * variants are used; an empty list when neither source has any.
     */
    private fun resolveAndroidVariants(
        target: Project,
        kind: AndroidPluginKind,
        collectedComponentsApiVariants: List<Any>
    ): List<AndroidVariantModel> {
        val variantKind = when (kind) {
            AndroidPluginKind.APPLICATION -> AndroidVariantKind.APPLICATION
            AndroidPluginKind.LIBRARY, AndroidPluginKind.KMP_LIBRARY -> AndroidVariantKind.LIBRARY
        }
        val componentVariants = collectedComponentsApiVariants
            .mapNotNull { it.toAndroidVariantModelViaComponentsApi(variantKind) }
        val legacyVariants = getAndroidVariants(target, kind)
        if (legacyVariants.isNotEmpty()) {
            val source = when (kind) {
                AndroidPluginKind.APPLICATION -> "legacy applicationVariants"
                AndroidPluginKind.LIBRARY, AndroidPluginKind.KMP_LIBRARY -> "legacy libraryVariants"
            }
            LOGGER.debug("[Ellarix] ${target.path}: using $source API")
            return mergeLegacyVariantsWithComponentsData(legacyVariants, componentVariants)
        }
        if (componentVariants.isEmpty()) return emptyList()

        LOGGER.debug("[Ellarix] ${target.path}: using androidComponents onVariants API")
        return componentVariants
    }

    /**
     * Returns true when onVariants accepted the action. Tasks appear later, as the Android plugin
     * creates each variant.
     */
    private fun tryRegisterAndroidComponentsConfigGeneration(
        target: Project,
        extension: EllarixExtension,
        kind: AndroidVariantKind,
        outVariants: MutableList<Any>
    ): Boolean {
        // Kotlin Multiplatform projects don't get the generation task here;
        // setupVariantOnlyTasks registers a carrier task for KMP+Android apps instead.
        if (target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) return false
        // The aggregate is created lazily by the first variant callback.
        var aggregateTask: TaskProvider<Task>? = null
        val registeredVariantNames = mutableSetOf<String>()

        return try {
            val androidComponentsExtension = target.extensions.findByName("androidComponents") ?: return false
            val selector = invokeMethod(androidComponentsExtension, "selector") ?: return false
            val all = invokeMethod(selector, "all") ?: return false
            val action = Action<Any> {
                val variant = this
                // Every variant object is recorded, including ones that do not map to a model.
                outVariants.add(variant)
                val variantModel = variant.toAndroidVariantModelViaComponentsApi(kind) ?: return@Action

                // Dedupe by variant name so each variant registers its tasks only once.
                if (!registeredVariantNames.add(variantModel.name)) {
                    return@Action
                }

                // If a generateEllarixConfig exists that this code did not register, every variant
                // returns here and no per-variant task is created.
                val task =
                    aggregateTask ?: run {
                        // Avoid overriding a project-defined aggregate task.
                        if (target.tasks.findByName("generateEllarixConfig") != null) return@Action
                        target.tasks.register("generateEllarixConfig") {
                            group = "Ellarix"
                            description = "Generates Ellarix Configuration"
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

            // The method's result is whether onVariants accepted the action.
            invokeMethodSuccessfully(androidComponentsExtension, "onVariants", all, action)
        } catch (error: Throwable) {
            // Failures that throwIfFatalGradleFailure lets through make the method return false.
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
            val action = Action<Any> { outVariants.add(this) }

            // Try each two-argument onVariants overload until one succeeds
            val onVariantsMethods = androidComponentsExtension.javaClass.methods
                .filter { it.name == "onVariants" && it.parameterCount == 2 }
            // The first overload whose invoke does not throw wins. For example, if one overload
            // expects another selector type, invoke throws IllegalArgumentException and the next
            // overload is tried.
            for (method in onVariantsMethods) {
                try {
                    // Needed when a public method is declared on a class that is not public.
                    method.isAccessible = true
                    method.invoke(androidComponentsExtension, all, action)
                    return
                } catch (error: Throwable) {
                    error.throwIfFatalGradleFailure()
                    // Try next overload
                }
            }
            // Reached only when no overload accepted the call.
            LOGGER.debug("[Ellarix] androidComponents.onVariants(selector, action) not found for ${target.path}")
        } catch (error: Throwable) {
            error.throwIfFatalGradleFailure()
            LOGGER.debug("[Ellarix] tryCollectComponentsApiVariants failed for ${target.path}: $error")
        }
    }

    private fun attachGeneratedSourceDirectoryToComponentsVariant(
        target: Project,
        variantName: String,
        variantObject: Any?,
        generateTask: TaskProvider<GenerateEllarixConfigTask>
    ): Boolean {
        // NOTE: This path is best-effort and intentionally tolerant:
        // - variants may not expose Android Components `sources.*`;
        // - failure here must not break Ellarix tasks, since Kotlin compile wiring still works.
        // In that case we keep the pipeline alive and warn that IDE/variant-model visibility may be reduced.
        val outputDirectory: (GenerateEllarixConfigTask) -> DirectoryProperty = { it.outputDirectory }
        // Kotlin sources are preferred over Java sources. The lambda maps the task to its output
        // property, which is the form addGeneratedSourceDirectory takes.
        val sources = readProperty(variantObject, "sources") ?: return false
        val kotlinSourcesEntry = readProperty(sources, "kotlin")
        val javaSourcesEntry = readProperty(sources, "java")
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

    /**
     * Same steps as the loop in registerAndroidVariantConfigTasks, but driven by onVariants, and
     * it attaches through the variant's own sources object instead of the source sets.
     */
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
        // The same directory layout as the afterEvaluate path, for example
        // build/generated/ellarix/release/kotlin.
        val variantOutputDir = target.layout.buildDirectory.dir("generated/ellarix/${variant.name}/kotlin")
        val variantBuildIdTask = registerAndroidVariantBuildIdTask(target, variant)
        val generateVariantTask = target.tasks.register(
            "generateEllarixConfig$variantTaskName",
            GenerateEllarixConfigTask::class.java,
        ) {
            configureSharedAndroidVariantConfigInputs(this, target, extension, variant, variantBuildIdTask)
        }

        aggregateTask.configure {
            dependsOn(generateVariantTask)
        }

        // A failed attach only warns; the compile task wiring below still applies.
        attachGeneratedSourceDirectoryToComponentsVariant(target, variant.name, variantObject, generateVariantTask)

        // Configure actions run after the registration action above, so this outputDir value
        // overrides anything that action set.
        generateVariantTask.configure {
            outputDirectory.set(variantOutputDir)
        }

        wireVariantGeneratedConfigToCompileTasks(target, variant, generateVariantTask)
    }

    /**
     * Registers another onVariants callback for one variant name and attaches the generator's
     * output there. The result is whether the callback was accepted; the attach itself happens
     * later.
     */
    private fun attachGeneratedAndroidVariantSourceDirectory(
        target: Project,
        variantName: String,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ): Boolean {
        return runCatching {
            val androidComponents = target.extensions.findByName("androidComponents") ?: return false
            val selector = androidComponents.invokeMethod("selector") ?: return false
            // withName is tried on the selector, then on selector().all(). The callback checks the
            // name again, without regard to case.
            val namedSelector = selector.invokeMethod("withName", variantName)
                ?: selector.invokeMethod("all").invokeMethod("withName", variantName)
                ?: return false

            val generatedOutputDirectory: (GenerateEllarixConfigTask) -> DirectoryProperty = { task ->
                task.outputDirectory
            }
            val configureVariant = Action<Any> {
                val variant = this
                val currentVariantName = variant.readStringProperty("name") ?: return@Action
                // A defensive filter in case the selector also passes other variants.
                if (!currentVariantName.equals(variantName, ignoreCase = true)) return@Action

                val sources = variant.readProperty("sources") ?: return@Action
                val kotlinSources = sources.readProperty("kotlin")
                val javaSources = sources.readProperty("java")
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

            // registered reports whether onVariants accepted the callback, not whether the sources
            // were attached.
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

    /**
     * Application extension first, then library. The value is the defaultConfig versionName, or
     * null.
     */
    private fun findAndroidDefaultConfigVersionName(target: Project): String? {
        val androidExtension =
            target.findAndroidExtension(AndroidPluginKind.APPLICATION)
                ?: target.findAndroidExtension(AndroidPluginKind.LIBRARY)
                ?: return null
        val defaultConfig = androidExtension.readProperty("defaultConfig") ?: return null
        return defaultConfig.readStringProperty("versionName")
    }

    /**
     * Adds outputDir to the Kotlin source set, the Kotlin target's compilation default source set
     * when there is one, and the Android kotlin and java source sets. The result is true only when
     * the Kotlin source set and the compilation source set (when found) were updated and at least
     * one Android source set was.
     */
    private fun attachGeneratedAndroidKotlinSourceSet(
        target: Project,
        sourceSetName: String,
        outputDir: File,
        androidKind: AndroidPluginKind,
    ): Boolean {
        return runCatching {
            val androidExtension = target.findAndroidExtension(androidKind) ?: return false
            val androidSourceSets = androidExtension.readProperty("sourceSets") ?: return false
            // findByName, then maybeCreate, then getByName; a null from each step moves on to the
            // next.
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
            // For a single-target Kotlin extension, this is
            // target.compilations[sourceSetName].defaultSourceSet; for example, the "freeDebug"
            // compilation.
            val kotlinCompilationDefaultSourceSet = kotlinExtension.readProperty("target")
                ?.readProperty("compilations")
                ?.invokeMethod("findByName", sourceSetName)
                ?.readProperty("defaultSourceSet")
            val kotlinCompilationSources = kotlinCompilationDefaultSourceSet?.readProperty("kotlin")

            val kotlinSrcDirAdded = kotlinSources.invokeMethodSuccessfully("srcDir", outputDir)
            val kotlinCompilationSrcDirAdded = kotlinCompilationSources?.invokeMethodSuccessfully("srcDir", outputDir)
                ?: true
            val androidKotlinSrcDirAdded = androidKotlinSources.invokeMethodSuccessfully("srcDir", outputDir)
            val androidJavaSrcDirAdded = androidJavaSources.invokeMethodSuccessfully("srcDir", outputDir)
            kotlinSrcDirAdded && kotlinCompilationSrcDirAdded && (androidKotlinSrcDirAdded || androidJavaSrcDirAdded)
        }.getOrElse { error ->
            error.throwIfFatalGradleFailure()
            LOGGER.warn("[Ellarix] Failed to wire generated Android/Kotlin source set '$sourceSetName' for ${target.path}: $error")
            false
        }
    }

    /**
     * Only the Android source set is updated here; the Kotlin side was handled by
     * addKotlinSourceDirectory.
     */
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

    /**
     * Resolved against the project directory into a one-element list of files.
     */
    private fun configuredJsonFilesProvider(
        target: Project,
        configuredJsonFilePath: Provider<String>,
    ): Provider<List<File>> =
        configuredJsonFilePath.map { configuredPath ->
            listOf(target.file(configuredPath))
        }

    /**
     * Absolute path of the configured file, resolved against the project directory.
     */
    private fun configuredJsonAbsolutePathProvider(
        target: Project,
        configuredJsonFilePath: Provider<String>,
    ): Provider<String> =
        configuredJsonFilePath.map { configuredPath ->
            target.file(configuredPath).absolutePath
        }

    /**
     * normalize removes "." and "x/.." pairs but keeps a leading "..", so "../shared/ellarix.json"
     * stays as written.
     */
    private fun normalizeRelativeProjectPath(path: String): String =
        File(path).toPath().normalize().toString().replace(File.separatorChar, '/')

    /**
     * Internal site override, read lazily.
     */
    private fun internalBuildReportSiteProperty(target: Project): Provider<String> =
        target.providers.gradleProperty(BUILD_REPORT_SITE_PROP)

    private fun externalBuildReportSiteProperty(target: Project): Provider<String> =
        target.providers.gradleProperty("ellarix.buildReportSite")

    /**
     * The Gradle property wins whenever it is set; "yes" reads as false. Without it, the DSL value
     * is used.
     */
    private fun resolveSkipBuildReportFailure(
        target: Project,
        dslValue: Provider<Boolean>,
    ): Provider<Boolean> =
        target.providers.gradleProperty(SKIP_BUILD_REPORT_FAILURE_PROPERTY)
            .map { raw -> raw.toBoolean() }
            .orElse(dslValue)

    /**
     * minSdk may be a plain Int or an object depending on the Android DSL. For example, minSdk =
     * 24 gives 24, and an object with apiLevel 21 gives 21.
     */
    private fun resolveAndroidMinSdkApiLevel(target: Project): Int? {
        val androidExtension =
            target.findAndroidExtension(AndroidPluginKind.APPLICATION)
                ?: target.findAndroidExtension(AndroidPluginKind.LIBRARY)
                ?: return null
        val defaultConfig = androidExtension.readProperty("defaultConfig") ?: return null
        // minSdkValue is used only for the object fallbacks; with neither property present the
        // result is null.
        val minSdkValue = defaultConfig.readProperty("minSdk") ?: defaultConfig.readProperty("minSdkVersion") ?: return null

        return defaultConfig.readIntProperty("minSdk")
            ?: defaultConfig.readIntProperty("minSdkVersion")
            ?: minSdkValue.readIntProperty("apiLevel")
            ?: minSdkValue.readIntProperty("mApiLevel")
            ?: minSdkValue.readStringProperty("apiString")?.toIntOrNull()
            ?: minSdkValue.toString().toIntOrNull()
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
    ): Provider<ApiKey> {
        // Both providers are created once, outside the lazy block, and read with orNull when the
        // key is needed.
        val propGradle = target.providers.gradleProperty("ELLARIX_API_KEY")
        val propEnv = target.providers.environmentVariable("ELLARIX_API_KEY")
        // Evaluated lazily, when an upload or report task reads its apiKey.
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
                    // With an explicit projectFile, errors such as a missing or invalid file
                    // propagate and fail the build.
                    throw e
                }
            }
        }
    }

    /**
     * Order: Gradle property, then environment variable, then the config keys with variant-aware
     * selection; otherwise the error is logged once and the result is null. For example, with the
     * property unset and ELLARIX_API_KEY set to an empty string in the environment, selection
     * falls through to the config file.
     */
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
        // Derived from the variant name, product flavors and build type; empty without a variant.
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
            // The environment key is used only when the Gradle property was absent or blank.
            return SimpleApiKey(it, ApiKeySource.ENVIRONMENT)
        }

        // 3. Load the configured Ellarix keys
        val projectFilePath = extension.projectFile.orNull

        // Throws for a missing or invalid explicit file; a missing default file gives an empty
        // list.
        val loadedKeys =
            loadAllEllarixKeys(
                target = target,
                explicitPath = projectFilePath,
            )

        // 4. Variant-aware multi-key selection.
        // When at least one key exists, enforce selector-based selection.
        // No fallback to the first key is allowed if both variant and isDefault fallback are ambiguous.
        if (loadedKeys.isNotEmpty()) {
            // No applicationId and no flavor candidates, for example a null current variant during
            // a plain `build`: the non-variant policy is used.
            if (currentAppId == null && currentFlavorCandidates.isEmpty()) {
                if (extension.displayLogs.get()) {
                    LOGGER.info("No Android variant identity available; using non-variant current-config policy")
                }
                // The result holds either the selected config or the list of configs that remain
                // eligible and conflict.
                val selection = EllarixConfigUtils.selectNonVariantCurrentConfig(loadedKeys)
                selection.selected?.let { config ->
                    val selectedKeyValue =
                        EllarixConfigUtils.describeSelectedKey(
                            keys = loadedKeys,
                            key = config,
                            selection = selection,
                            activePackageName = null,
                            flavorCandidates = emptyList(),
                        )
                    // Logged at lifecycle level, so it shows without --info.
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
                // Returns null rather than picking the first key when the choice is ambiguous.
                return null
            }
            // Package match first, flavor to tell apart several keys for the same package, and
            // isDefault as the last fallback, as the error text below states.
            val selection = EllarixConfigUtils.selectVariantConfig(loadedKeys, currentAppId, currentFlavorCandidates)
            selection.selected?.let { config ->
                val selectedKeyValue =
                    EllarixConfigUtils.describeSelectedKey(
                        keys = loadedKeys,
                        key = config,
                        selection = selection,
                        activePackageName = currentAppId,
                        flavorCandidates = currentFlavorCandidates,
                    )
                target.logger.lifecycle("[Ellarix] Selected key for API key resolution: $selectedKeyValue")
                return ProjectApiKey(config)
            }
            if (selection.conflicting.isNotEmpty()) {
                LOGGER.error(
                    "[Ellarix] Ambiguous Ellarix key match for variant '$currentVariantName' " +
                        "(applicationId='${currentAppId ?: "<none>"}', flavorCandidates='${EllarixConfigUtils.describeFlavorCandidates(currentFlavorCandidates)}'). " +
                        "Conflicting keyIds: ${selection.conflicting.joinToString { config -> config.keyId }}. " +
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
            // Returns null rather than falling back to another key.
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
        // Reached only when no override was given and no keys were loaded.
        return null
    }

    /**
     * A blank key counts as none, so the tasks receive null.
     */
    private fun ApiKey.asPlaintextOrNull(): String? = when (this) {
        is SimpleApiKey -> value.takeIf { it.isNotBlank() }
        is ProjectApiKey -> value.apiKey.takeIf { it.isNotBlank() }
        else -> null
    }

    /**
     * Only a key from a config file carries an app id.
     */
    private fun ApiKey.appIdOrNull(): String? = (this as? ProjectApiKey)?.value?.appId?.takeIf { it.isNotBlank() }

    /**
     * Builds the variant's build ID task. It reads the variant's runtime classpath, for example
     * "freeDebugRuntimeClasspath", and the conventional production sources of the variant.
     */
    private fun registerAndroidVariantBuildIdTask(
        target: Project,
        variant: AndroidVariantModel,
    ): TaskProvider<GenerateEllarixBuildIdTask> {
        val capitalizedVariantName = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        return target.registerBuildIdTask(
            taskSuffix = capitalizedVariantName,
            outputContext = variant.name,
            variantLabel = variant.name,
            classpathConfigName = "${variant.name}RuntimeClasspath",
            variant = variant,
            productionSources = target.conventionalAndroidProductionSources(variant),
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
        // The output context is prefixed with "variant-", matching the carrier's
        // build/generated/ellarix/variant-<name> directory.
        return target.registerBuildIdTask(
            taskSuffix = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() },
            outputContext = "variant-${variant.name}",
            variantLabel = variant.name,
            classpathConfigName = "${variant.name}RuntimeClasspath",
            variant = variant,
            productionSources = target.files(umbrellaBuildIdFile),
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
        // For example, "debug" becomes "Debug" and the task is named
        // generateEllarixVariantConfigDebug.
        val variantNameCapitalized = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val generatedDir = target.layout.buildDirectory.dir("generated/ellarix/variant-${variant.name}/kotlin")
        // Requires the umbrella generateEllarixBuildId task; setupVariantOnlyTasks calls this only
        // when that task name exists.
        val buildIdTask = registerKmpAndroidVariantBuildIdTask(target, variant)
        val task =
            target.tasks.register("generateEllarixVariantConfig$variantNameCapitalized", GenerateEllarixVariantConfigTask::class.java) {
                buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
                variant.isMinifyEnabled?.let { minifyEnabled.set(it) }
                outputDirectory.set(generatedDir)
                // An explicit dependency as well as the provider-wired build ID file.
                dependsOn(buildIdTask)
            }

        // For example compileDebugKotlinAndroid, the KMP Android compile task for the variant.
        val compileTaskName = "compile${variantNameCapitalized}KotlinAndroid"
        val generatedKotlinSources = task.flatMap { variantConfigOutputDirectory(it) }
        // Without the dependency the compile task could run before its added sources exist.
        target.tasks.configureKotlinJvmAndAndroidTasks {
            wireVariantConfigToCompileTask(compileTaskName, task, generatedKotlinSources, this)
        }
    }

    /**
     * KMP projects derive the variant build ID from the umbrella task's output; other projects use
     * the plain variant build ID.
     */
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
     * In KMP projects, version detection for uploads uses the non-variant chain.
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
        apiKeyProvider: Provider<ApiKey>,
        extension: EllarixExtension,
    ) {
        // An unknown (null) minify state counts as disabled.
        if (variant.isMinifyEnabled != true) {
            LOGGER.info("Minifying disabled/unknown for variant ${variant.name}, no upload task created")
            return
        }
        // enabled is read now, in afterEvaluate, so the build script's value applies.
        if (!extension.enabled.get()) {
            LOGGER.info("Extension disabled for variant ${variant.name}, no upload task created")
            return
        }
        val variantNameCapitalized = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val uploadTaskName = "uploadMappingFile$variantNameCapitalized"

        // The variant-aware configuration supplies the site and mapping file path.
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)
        val uploadBuildIdTask = bakedBuildIdTask(target, variant)
        val uploadTask =
            target.tasks.register(uploadTaskName, MappingFileUploadTask::class.java) {
                configureMappingFileUploadTask(
                    apiKeyProvider = apiKeyProvider,
                    target = target,
                    extension = extension,
                    variant = variant,
                    buildIdTask = uploadBuildIdTask,
                    extensionConfiguration = extensionConfiguration,
                    task = this,
                )
            }

        // Makes the upload run after R8, and after L8 when the default mapping file is used.
        wireMappingUploadProducers(target, uploadTask, variant, extensionConfiguration)
        val embedBuildIdProvider = uploadBuildIdTask.flatMap { buildIdFileOf(it) }
        // The build ID is embedded into the R8 output even when the mapping upload is turned off.
        target.embedBuildIdIntoR8Output(variant, embedBuildIdProvider)

        if (extension.uploadMappingFile.get()) {
            LOGGER.info("Upload mapping files after 'assemble$variantNameCapitalized'")
            // A missing task is skipped; fatal Gradle failures still propagate.
            val assembleTask =
                try {
                    // named throws when the task does not exist; that case is skipped.
                    target.tasks.named("assemble$variantNameCapitalized", Task::class.java)
                } catch (error: Throwable) {
                    throwIfFatalGradleFailure(error)
                    null
                }
            assembleTask?.configure { finalizeAssembleWithMappingUpload(uploadTask, this) }
            val bundleTask =
                try {
                    target.tasks.named("bundle$variantNameCapitalized", Task::class.java)
                } catch (error: Throwable) {
                    throwIfFatalGradleFailure(error)
                    null
                }
            bundleTask?.configure { finalizeBundleWithMappingUpload(uploadTask, this) }
        }
    }

    /**
     * Registers a BuildReportTask for the given variant. When build reports are enabled,
     * the task is also run after the variant's assemble task. Does nothing when the
     * extension is disabled.
     */
    private fun createBuildReportTask(
        target: Project,
        variant: AndroidVariantModel,
        apiKeyProvider: Provider<ApiKey>,
        extension: EllarixExtension
    ) {
        // A disabled extension registers no report task for any variant.
        if (!extension.enabled.get()) {
            return
        }

        // For example, "freeRelease" becomes "FreeRelease", which gives "assembleFreeRelease" and
        // "ellarixBuildReportFreeRelease".
        val variantName =
            variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val taskName = "ellarixBuildReport$variantName"
        // Variant-aware, so per-variant settings for buildReport, sites and skip-failure apply.
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)

        // Registered even when buildReport is false, so it can still be run by hand.
        target.tasks.register(taskName, BuildReportTask::class.java) {
            configureVariantBuildReportTask(apiKeyProvider, target, extension, variant, extensionConfiguration, this)
        }

        // Only hook when upload is enabled — disabled build-report doesn't need to run on every assemble.
        if (extensionConfiguration.buildReport.get()) {
            // A missing assemble task is skipped; fatal Gradle failures still propagate.
            val assembleTask =
                try {
                    target.tasks.named("assemble$variantName")
                } catch (error: Throwable) {
                    throwIfFatalGradleFailure(error)
                    null
                }
            assembleTask?.configure { finalizeAssembleWithBuildReport(taskName, this) }
        }
    }

    /**
     * Registers the build report task once a Kotlin Multiplatform or Kotlin JVM plugin is applied.
     */
    private fun setupBuildReportTask(target: Project, extension: EllarixExtension) {
        // Non-Android modules get one project-level report task.
        listOf("org.jetbrains.kotlin.multiplatform", "org.jetbrains.kotlin.jvm").forEach { pluginId ->
            target.plugins.withId(pluginId) {
                // withId runs once for each matching plugin applied; the registration checks the
                // name, so a project applying both gets one task.
                onKotlinPluginAppliedForBuildReport(target, extension, this)
            }
        }
    }

    /**
     * Resolves the mapping file provider for a given variant.
     * Priority: custom mapping file from the extension (unless it is the default path)
     * -> the variant's mapping file provider -> default path in the build directory.
     */
    private fun resolveMappingFileProvider(
        target: Project,
        variant: AndroidVariantModel,
        extensionConfiguration: EllarixExtensionConfiguration
    ): Provider<RegularFile> {
        // Relative paths are resolved against the project directory.
        val customFile = resolveCustomMappingFile(target, extensionConfiguration)
        return if (customFile != null && !customFile.isDefaultMappingFile(target, variant)) {
            // Wraps the custom File in a lazy RegularFile provider.
            target.layout.file(target.provider { customFile })
        } else {
            // The variant's own mapping provider comes before the default build-directory path.
            variant.mappingFileProvider
                ?: target.layout.buildDirectory.file(defaultMappingFilePath(variant))
        }
    }

    /**
     * Makes the upload task depend on the tasks producing the mapping file: R8 always,
     * and the desugared-library L8 task only when the default mapping file is used.
     */
    private fun wireMappingUploadProducers(
        target: Project,
        uploadTaskProvider: TaskProvider<out Task>,
        variant: AndroidVariantModel,
        extensionConfiguration: EllarixExtensionConfiguration
    ) {
        val variantName =
            variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        // R8 always produces the mapping file.
        wireProducerDependency(target, uploadTaskProvider, "minify${variantName}WithR8")
        val customFile = resolveCustomMappingFile(target, extensionConfiguration)
        // L8 is added only for the default mapping location.
        if (customFile == null || customFile.isDefaultMappingFile(target, variant)) {
            wireProducerDependency(target, uploadTaskProvider, "l8DexDesugarLib$variantName")
        }
    }

    /**
     * Returns the configured mapping file, resolving relative paths against the project directory.
     */
    private fun resolveCustomMappingFile(
        target: Project,
        extensionConfiguration: EllarixExtensionConfiguration
    ): File? {
        // For example, "out/mapping.txt" becomes <projectDir>/out/mapping.txt, and an absolute
        // path is kept.
        return extensionConfiguration.mappingFilePath.orNull?.let { customPath ->
            val customFile = File(customPath)
            if (customFile.isAbsolute) customFile
            else File(target.layout.projectDirectory.asFile, customPath)
        }
    }

    /**
     * Both sides are made absolute and normalized, so a path through "build/../build/…" still
     * equals the default mapping location.
     */
    private fun File.isDefaultMappingFile(target: Project, variant: AndroidVariantModel): Boolean {
        return toPath().toAbsolutePath().normalize() ==
            target.layout.buildDirectory
                .file(defaultMappingFilePath(variant))
                .get()
                .asFile
                .toPath()
                .toAbsolutePath()
                .normalize()
    }

    /**
     * Lazily resolves the version name. Gradle errors propagate; any other failure is
     * logged and yields no version.
     */
    private fun resolveComposeVersionProvider(
        target: Project,
        extension: EllarixExtension,
        currentVariant: AndroidVariantModel?
    ): Provider<String> {
        // A null return leaves the provider without a value.
        return target.provider {
            try {
                // With a variant, the explicit version also takes flavor and build type overrides
                // into account.
                val explicitVersionSource: EllarixExtensionConfiguration =
                    if (currentVariant != null) resolveExtensionConfiguration(extension, currentVariant)
                    else extension
                resolveComposeVersion(target, extension, explicitVersionSource, currentVariant)
            } catch (e: GradleException) {
                throw e
            } catch (e: Exception) {
                LOGGER.warn(
                    "[Ellarix] Version detection failed for ${target.path}: $e. " +
                        "Set ellarix { versionName = \"...\" } explicitly."
                )
                null
            }
        }
    }

    /**
     * Probes the version sources in priority order and returns the first one found.
     * With displayLogs enabled, all sources are scanned and a summary is logged.
     */
    private fun resolveComposeVersion(
        target: Project,
        extension: EllarixExtension,
        explicitVersionSource: EllarixExtensionConfiguration,
        currentVariant: AndroidVariantModel?
    ): String? {
        // Debug mode changes the control flow: every source is scanned and the first hit is
        // returned after the summary.
        val debugMode = extension.displayLogs.get()

        if (debugMode) {
            LOGGER.info("[Ellarix] ========== DEBUG: VERSION DETECTION ==========")
            LOGGER.info("[Ellarix] Project: ${target.name}")
            LOGGER.info("[Ellarix] Scanning ALL version sources...")
            LOGGER.info("[Ellarix] ==========================================")
        }

        // Read once; sources 5 to 7 read other projects or the root and are skipped when it is
        // true.
        val isolatedProjectsEnabled = isIsolatedProjectsEnabled(target)
        // Hits in scan order, filled only in debug mode.
        val detectedVersions = mutableListOf<Pair<String, String>>() // Name to Version

        // Evaluates one version source. In debug mode every hit is recorded and null is
        // returned so that all sources are scanned; otherwise the first hit is returned.
        fun trySource(
            priority: Int,
            name: String,
            warnIfStale: Boolean = false,
            detector: () -> String?
        ): String? {
            val version = try {
                detector()
            } catch (e: GradleException) {
                throw e
            } catch (e: Exception) {
                if (debugMode) LOGGER.info("[Ellarix]   X [$priority] $name: failed ($e)")
                null
            }
            if (version == null) {
                if (debugMode) LOGGER.info("[Ellarix]   X [$priority] $name: not found")
                return null
            }
            // The stale warning is logged on every hit from this source, in debug mode as well.
            if (warnIfStale) {
                LOGGER.warn(
                    "[Ellarix] Version $version was read from $name, which may be stale. " +
                        "Set ellarix { versionName = \"...\" } explicitly."
                )
            }
            // Outside debug mode the first hit returns right away.
            if (!debugMode) return version
            detectedVersions.add(name to version)
            LOGGER.info("[Ellarix]   + [$priority] $name: $version")
            return null
        }

        trySource(1, "Explicit config") {
            explicitVersionSource.versionName.orNull?.takeIf { it.isNotBlank() }
        }?.let { return it }

        // For application variants, the variant's versionName beats defaultConfig. For example, a
        // flavor version "2.0-pro" wins over a defaultConfig "2.0".
        if (currentVariant?.kind == AndroidVariantKind.APPLICATION) {
            trySource(2, "Android variant") {
                currentVariant.versionName?.takeIf { it.isNotBlank() }
            }?.let { return it }
            trySource(2, "Android defaultConfig") {
                findAndroidDefaultConfigVersionName(target)?.takeIf { it.isNotBlank() }
            }?.let { return it }
        } else {
            trySource(2, "Android defaultConfig") {
                findAndroidDefaultConfigVersionName(target)?.takeIf { it.isNotBlank() }
            }?.let { return it }
        }

        trySource(3, "Compose Desktop packageVersion") {
            getDesktopPackageVersion(target)?.takeIf { it.isNotBlank() }
        }?.let { return it }

        // "unspecified" is Gradle's default project version.
        trySource(4, "project.version") {
            target.version.toString().takeIf { it != "unspecified" && it.isNotBlank() }
        }?.let { return it }

        if (!isolatedProjectsEnabled) {
            trySource(5, "rootProject.version") {
                target.rootProject.version.toString().takeIf { it != "unspecified" && it.isNotBlank() }
            }?.let { return it }
        } else if (debugMode) {
            LOGGER.info("[Ellarix]   - rootProject.version: skipped under Gradle isolated projects")
        }

        if (!isolatedProjectsEnabled) {
            trySource(6, "Android app module") {
                getVersionFromAnyAndroidAppModule(target)
            }?.let { return it }
        } else if (debugMode) {
            LOGGER.info("[Ellarix]   - Android app module: skipped under Gradle isolated projects")
        }

        if (!isolatedProjectsEnabled) {
            trySource(7, "iOS Info.plist") {
                getVersionFromIosAppInfoPlist(target)
            }?.let { return it }
        } else if (debugMode) {
            LOGGER.info("[Ellarix]   - iOS Info.plist: skipped under Gradle isolated projects")
        }

        // appVersion, then APP_VERSION, then the version catalog, then the plain "version" and
        // "app.version" properties.
        trySource(8, "appVersion property") {
            findVersionProperty(target, "appVersion", isolatedProjectsEnabled)
        }?.let { return it }

        trySource(9, "APP_VERSION property") {
            findVersionProperty(target, "APP_VERSION", isolatedProjectsEnabled)
        }?.let { return it }

        trySource(10, "Gradle version catalog") {
            getVersionFromGradleVersionCatalog(target)
        }?.let { return it }

        trySource(11, "gradle.properties version key") {
            findVersionProperty(
                target,
                "version",
                isolatedProjectsEnabled
            )?.takeIf { it != "unspecified" && it.isNotBlank() }
        }?.let { return it }

        trySource(12, "gradle.properties app.version key") {
            findVersionProperty(
                target,
                "app.version",
                isolatedProjectsEnabled
            )
        }?.let { return it }

        // Last resort; a hit here is warned about as possibly stale.
        trySource(13, "composeResources/version.xml", warnIfStale = true) {
            getVersionFromComposeResources(target)
        }?.let { return it }

        if (debugMode) {
            // Show summary
            LOGGER.info("[Ellarix] ==========================================")
            if (detectedVersions.isEmpty()) {
                LOGGER.info("[Ellarix] ✗ NO versions detected from ANY source!")
            } else {
                LOGGER.info("[Ellarix] Summary: ${detectedVersions.size} source(s) detected")
                detectedVersions.forEachIndexed { index, (source, version) ->
                    val marker = if (index == 0) ">>> SELECTED" else "   "
                    LOGGER.info("[Ellarix] $marker $source: $version")
                }
            }
            LOGGER.info("[Ellarix] ==========================================")

            // Return selected version
            detectedVersions.firstOrNull()?.let { (_, version) -> return version }
        }

        // A miss here is normal for non-host Gradle modules that cannot determine the
        // application version themselves; only a miss in a host module is actionable.
        if (isSdkHostModule(target)) {
            // Recorded as a warning on the report service through the logger.
            LOGGER.recordWarning(
                "[Ellarix] No version detected for ${target.path} from any source. " +
                    "Set ellarix { versionName = \"...\" } explicitly."
            )
        } else {
            LOGGER.debug("[Ellarix] No version detected for ${target.path} (non-host module; benign).")
        }
        // A null result leaves versionName unset on the tasks.
        return null
    }

    /**
     * Whether [target] applies the Android application or Gradle `application` plugin.
     * A no-version miss only needs an explicit override for these modules.
     */
    private fun isSdkHostModule(target: Project): Boolean {
        // The Android application plugin or Gradle's `application` plugin marks a module that
        // hosts the SDK.
        return target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("application")
    }

    /**
     * Reads a Gradle version property, using [org.gradle.api.provider.ProviderFactory] when
     * Gradle isolated projects are active and [Project.findProperty] otherwise.
     */
    private fun findVersionProperty(
        target: Project,
        name: String,
        isolatedProjectsEnabled: Boolean
    ): String? {
        // findProperty also looks up parent projects, which isolated projects forbid, so the
        // provider form is used there.
        return if (isolatedProjectsEnabled) {
            target.providers.gradleProperty(name).orNull?.takeIf { it.isNotBlank() }
        } else {
            target.findProperty(name)?.toString()?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Gets the Compose Desktop packageVersion via reflection, trying the
     * application.nativeDistributions API first and nativeApplication.distributions after.
     * Returns null if Compose Desktop is absent or no version is set.
     */
    private fun getDesktopPackageVersion(target: Project): String? {
        // Any reflection failure, such as a missing getDesktop method, lands in the outer catch
        // and gives null.
        try {
            val composeExtension = target.extensions.findByName("compose") ?: return null
            // The desktop extension comes from ExtensionAware lookup, or else from getDesktop.
            val desktopExtension =
                (composeExtension as? ExtensionAware)
                    ?.extensions
                    ?.findByName("desktop")
                    ?: composeExtension::class.java
                        .getMethod("getDesktop")
                        .invoke(composeExtension)
                    ?: return null
            // application.nativeDistributions is tried first; a failure falls through to
            // nativeApplication.
            try {
                desktopExtension::class.java
                    .getMethod("getApplication")
                    .invoke(desktopExtension)
                    ?.let { application ->
                        application::class.java
                            .getMethod("getNativeDistributions")
                            .invoke(application)
                    }
                    ?.let { readDesktopPackageVersion(it) }
                    ?.let { return it }
            } catch (e: Exception) {
                // Not available; fall back to nativeApplication below.
            }
            desktopExtension::class.java
                .getMethod("getNativeApplication")
                .invoke(desktopExtension)
                ?.let { nativeApplication ->
                    nativeApplication::class.java
                        .getMethod("getDistributions")
                        .invoke(nativeApplication)
                }
                ?.let { readDesktopPackageVersion(it) }
                ?.let { return it }
        } catch (e: Exception) {
            // Compose Desktop API not present or not in the expected shape.
        }
        return null
    }

    /**
     * Tiers, in order: format-specific versions, then OS-specific ones, then the generic
     * packageVersion. In each tier a single distinct value wins, and several values warn and
     * return null without reaching lower tiers. For example, dmg "1.2.0" and msi "1.2.0" give
     * "1.2.0", while "1.2.0" and "1.3.0" give null.
     */
    private fun readDesktopPackageVersion(nativeDistributions: Any): String? {
        val formatSpecificPackageVersions = listOfNotNull(
            nativeDistributions.readNestedStringProperty("macOS", "dmgPackageVersion"),
            nativeDistributions.readNestedStringProperty("macOS", "pkgPackageVersion"),
            nativeDistributions.readNestedStringProperty("windows", "msiPackageVersion"),
            nativeDistributions.readNestedStringProperty("windows", "exePackageVersion"),
            nativeDistributions.readNestedStringProperty("linux", "debPackageVersion"),
            nativeDistributions.readNestedStringProperty("linux", "rpmPackageVersion")
        ).distinct()
        if (formatSpecificPackageVersions.size == 1) return formatSpecificPackageVersions.single()
        if (formatSpecificPackageVersions.size > 1) {
            LOGGER.warn("[Ellarix] Multiple Compose Desktop format-specific packageVersion values detected: ${formatSpecificPackageVersions.joinToString()}. Set ellarix { versionName = \"...\" } explicitly.")
            return null
        }

        val platformPackageVersions = listOfNotNull(
            nativeDistributions.readNestedStringProperty("macOS", "packageVersion"),
            nativeDistributions.readNestedStringProperty("windows", "packageVersion"),
            nativeDistributions.readNestedStringProperty("linux", "packageVersion")
        ).distinct()
        if (platformPackageVersions.size == 1) return platformPackageVersions.single()
        if (platformPackageVersions.size > 1) {
            LOGGER.warn("[Ellarix] Multiple Compose Desktop OS-specific packageVersion values detected: ${platformPackageVersions.joinToString()}. Set ellarix { versionName = \"...\" } explicitly.")
            return null
        }
        return readStringProperty(nativeDistributions, "packageVersion")
    }

    /**
     * Reads parent.child reflectively; a missing parent gives null.
     */
    private fun Any.readNestedStringProperty(parentProperty: String, childProperty: String): String? {
        val parent = readProperty(parentProperty) ?: return null
        return parent.readStringProperty(childProperty)
    }

    /**
     * Reads only src/commonMain/composeResources/values/version.xml. Read failures are logged at
     * debug level and give null.
     */
    private fun getVersionFromComposeResources(target: Project): String? {
        return try {
            val versionXmlFile = target.layout.projectDirectory
                .file("src/commonMain/composeResources/values/version.xml")
                .asFile

            if (versionXmlFile.exists()) {
                val content = versionXmlFile.readText()
                // Captures the text after the app_version opening tag up to '<' or '('. For
                // example, "1.4.2</string>" gives "1.4.2", and "1.4.2 (build 7)" gives "1.4.2"
                // after trimming.
                val versionRegex = """<string name="app_version">([^<(]+)""".toRegex()
                val match = versionRegex.find(content)
                match?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (e: Exception) {
            LOGGER.debug("Could not read version from compose resources: ${e}")
            null
        }
    }

    /**
     * Scans every subproject for an Android application versionName, keyed by subproject name. For
     * example, :app "3.1" and :wear "3.1" give "3.1".
     */
    private fun getVersionFromAnyAndroidAppModule(target: Project): String? {
        return try {
            val foundVersions = mutableMapOf<String, String>()

            target.rootProject.subprojects.forEach { subproject ->
                try {
                    val android = subproject.findAndroidExtension(AndroidPluginKind.APPLICATION)
                        ?: return@forEach

                    val version = android.readProperty("defaultConfig").readStringProperty("versionName")?.takeIf { it.isNotBlank() }

                    if (version != null) {
                        foundVersions[subproject.name] = version
                        LOGGER.debug("[Ellarix] Found Android app module: ${subproject.name} with version: $version")
                    }
                } catch (e: Exception) {
                    LOGGER.debug("[Ellarix] Could not check module ${subproject.name}: ${e.toString()}")
                }
            }

            if (foundVersions.isEmpty()) {
                return null
            }

            val uniqueVersions = foundVersions.values.toSet()

            if (uniqueVersions.size > 1) {
                val versionList = foundVersions.entries.joinToString("\n") { formatModuleVersionLine(it) }
                // The outer catch turns this exception into a debug log and a null result.
                throw IllegalStateException("""
                    Multiple Android app modules found with different versions:
                    $versionList

                    Please explicitly specify the version in your ellarix configuration:

                    ellarix {
                        versionName = "your-version-here"
                    }
                    """.trimIndent())
            }

            uniqueVersions.first()

        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not search for Android app modules: $e")
            null
        }
    }

    /**
     * Runs only when a Kotlin target has the "native" platform type. The plist is read by a
     * ValueSource rooted at the root project.
     */
    private fun getVersionFromIosAppInfoPlist(target: Project): String? {
        return try {
            val hasNativeTargets = target.extensions.findByName("kotlin")
                ?.kotlinTargetPlatformTypes()
                ?.any { it == "native" } ?: false

            if (!hasNativeTargets) {
                return null
            }

            val valueSourceProvider = target.providers.of(
                IosInfoPlistVersionValueSource::class.java
            ) {
                configureIosInfoPlistValueSource(target, this)
            }

            valueSourceProvider.orNull

        } catch (e: PlistVersionConflictException) {
            // Conflicting plist versions become a GradleException, which trySource and the version
            // provider both rethrow.
            throw GradleException(e.message ?: "Multiple iOS Info.plist versions found", e)
        } catch (e: Throwable) {
            throwIfFatalGradleFailure(e)
            LOGGER.debug("[Ellarix] Could not search for iOS Info.plist: $e")
            null
        }
    }

    /**
     * Checks each catalog for the listed names in order. The first non-blank requiredVersion wins;
     * a version declared only as strictly or prefer has an empty requiredVersion and is skipped.
     */
    private fun getVersionFromGradleVersionCatalog(target: Project): String? {
        try {
            val commonVersionNames = listOf(
                "appVersion",      // Common camelCase
                "app-version",     // Common kebab-case
                "version",         // Simple
                "versionName",      // Android style
                "app.version"
            )

            val versionCatalogs = target.extensions.findByType(VersionCatalogsExtension::class.java)
            if (versionCatalogs != null) {
                versionCatalogs.catalogNames.forEach { catalogName ->
                    try {
                        val catalog = versionCatalogs.named(catalogName)

                        commonVersionNames.forEach { versionName ->
                            try {
                                val version = catalog.findVersion(versionName)
                                if (version.isPresent) {
                                    val versionConstraint = version.get()
                                    val versionString = versionConstraint.requiredVersion
                                    if (versionString.isNotBlank()) {
                                        LOGGER.debug("[Ellarix] Found version in catalog '$catalogName': $versionName = $versionString")

                                        // A non-local return out of both forEach loops ends the
                                        // search at the first hit.
                                        return versionString
                                    }
                                }
                            } catch (e: Exception) {
                                LOGGER.debug("[Ellarix] Could not read version '$versionName' from catalog '$catalogName': ${e}")
                            }
                        }
                    } catch (e: Exception) {
                        LOGGER.debug("[Ellarix] Could not read catalog '$catalogName': ${e}")
                    }
                }
            }
        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not search for Gradle version catalogs: $e")
        }

        return null
    }

    /**
     * Starts from a fresh configuration named "" with the top-level values copied in. Then, for
     * each name that VariantIterator yields from the flavors plus the build type, a matching
     * `variants` entry updates it, in iteration order.
     */
    private fun resolveExtensionConfiguration(
        extension: EllarixExtension,
        variant: AndroidVariantModel?,
    ): EllarixExtensionConfiguration {
        // start with default
        val factory: ObjectFactory = extension.objectFactory
        val configuration = factory.newInstance(
            EllarixExtensionConfiguration::class.java, ""
        )
        // Copies the top-level extension values first, so variant entries only override.
        configuration.updateWith(extension)

        // Without a variant only the top-level values apply.
        if (variant == null) return configuration
        // update with flavors over default
        val flavors = variant.productFlavors
        // update with buildType over default
        val buildType = variant.buildTypeName
        val iterator = VariantIterator(flavors + buildType)
        iterator.forEach { variantName ->
            extension.variants.findByName(variantName)?.let {
                configuration.updateWith(it)
            }
        }
        return configuration
    }

    /**
     * Returns false when the Kotlin version or the jar path is unusable. Otherwise it wires the
     * arguments and returns the current composeInstrumentation value.
     */
    private fun configureAndroidKotlinCompilerPlugin(
        project: Project,
        extension: EllarixExtension,
        debug: Boolean = false,
        hasAgp9BuiltInKotlin: Boolean = false,
    ): Boolean {
        if (debug) {
            LOGGER.debug("[Ellarix] ========== DEBUG: ANDROID COMPILER PLUGIN ==========")
            LOGGER.debug("[Ellarix] Project: ${project.path}")
        }

        // The AGP 9 flag lets an undetectable Kotlin version pass.
        if (!isKotlinVersionCompatible(project, hasAgp9BuiltInKotlin)) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Kotlin version not compatible - skipping")
            }
            return false
        }

        val pluginJarPath = getPluginJarPath()
        if (pluginJarPath == null) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Plugin JAR not found - skipping")
            }
            return false
        }

        // Get instrumentation mode as a Provider - value will be read at task execution time
        val instrumentationModeProvider = extension.composeInstrumentation

        if (debug) {
            LOGGER.debug("[Ellarix]   Plugin JAR: $pluginJarPath")
            LOGGER.debug("[Ellarix]   Instrumentation mode (provider): will be evaluated lazily at task execution time")
            LOGGER.debug("[Ellarix]   Compiler options:")
            LOGGER.debug("[Ellarix]     - -Xplugin=$pluginJarPath")
            LOGGER.debug("[Ellarix]     - -P plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=<lazy>")
        }

        LOGGER.info("Configuring JVM/Android Kotlin Compiler Plugin")
        // Wiring happens once; the instrumentation flag inside the arguments stays lazy.
        compilerPluginWiring.configureJvmAndAndroid(project, instrumentationModeProvider, pluginJarPath)

        if (debug) {
            LOGGER.debug("[Ellarix]   ✓ Android compiler plugin configured successfully")
        }

        // Read once to return a value; compiler tasks use the provider
        return instrumentationModeProvider.get()
    }

    /**
     * KMP counterpart; here the version check has no AGP 9 allowance.
     */
    private fun configureKmpKotlinCompilerPlugin(
        project: Project,
        extension: EllarixExtension,
        debug: Boolean = false,
    ): Boolean {
        if (debug) {
            LOGGER.debug("[Ellarix] ========== DEBUG: KMP COMPILER PLUGIN ==========")
            LOGGER.debug("[Ellarix] Project: ${project.path}")
        }

        if (!isKotlinVersionCompatible(project)) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Kotlin version not compatible - skipping")
            }
            return false
        }

        val pluginJarPath = getPluginJarPath()
        if (pluginJarPath == null) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Plugin JAR not found - skipping")
            }
            return false
        }

        // Get instrumentation mode as a Provider - value will be read at task execution time
        val instrumentationModeProvider = extension.composeInstrumentation

        if (debug) {
            LOGGER.info("[Ellarix]   Plugin JAR: $pluginJarPath")
            LOGGER.info("[Ellarix]   Instrumentation mode (provider): will be evaluated lazily at task execution time")
        }

        LOGGER.info("Configuring KMP Kotlin Compiler Plugin")

        // Detect target platforms at configuration time for diagnostic logging only;
        // the detection may be incomplete at this point.
        val targetPlatformTypes = project.extensions.findByName("kotlin")
            ?.kotlinTargetPlatformTypes()
            ?: emptySet()

        // Platform type names come from the Kotlin targets, for example "jvm", "androidJvm",
        // "native" and "js".
        val hasJvmAndroidTargets = targetPlatformTypes.any { it == "jvm" || it == "androidJvm" }
        val hasNativeTargets = targetPlatformTypes.any { it == "native" }
        val hasJsWasmTargets = targetPlatformTypes.any { it == "js" || it.contains("wasm", ignoreCase = true) }

        if (debug) {
            LOGGER.info("[Ellarix]   Target detection (at configuration time, may be incomplete):")
            LOGGER.info("[Ellarix]     - JVM/Android targets: $hasJvmAndroidTargets")
            LOGGER.info("[Ellarix]     - Native/iOS targets: $hasNativeTargets")
            LOGGER.info("[Ellarix]     - JS/WASM targets: $hasJsWasmTargets")
            LOGGER.info("[Ellarix]   Note: Using withType().configureEach to handle all actual tasks regardless of detection")
        }

        // Always configure all KMP targets, regardless of what was detected above.

        if (debug) {
            LOGGER.info("[Ellarix]   Configuring KMP targets once through Kotlin compiler options...")
            LOGGER.info("[Ellarix]     - -Xplugin=$pluginJarPath")
            LOGGER.info("[Ellarix]     - -P plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=<lazy>")
        }

        LOGGER.info("Configuring KMP targets")
        // Wiring does not depend on the detection above.
        compilerPluginWiring.configureMultiplatform(project, instrumentationModeProvider, pluginJarPath)

        if (debug) {
            LOGGER.info("[Ellarix]   ✓ KMP compiler plugin configured (withType().configureEach applies to actual tasks at execution time)")
        }

        // Read once to return a value; Gradle tasks will use the provider
        return instrumentationModeProvider.get()
    }

    /**
     * Four outcomes. For example, "2.2.0" is verified; "2.4.0" is applied with a warning; null
     * with AGP 9 built-in Kotlin is applied; "1.9.22", or null without AGP 9, is skipped.
     */
    private fun isKotlinVersionCompatible(project: Project, hasAgp9BuiltInKotlin: Boolean = false): Boolean {
        return try {
            val kotlinVersion = getKotlinVersion(project)
            LOGGER.info("Detected Kotlin version: ${kotlinVersion ?: "unknown"}")

            when {
                kotlinVersion != null && isKotlinVersionSupported(kotlinVersion) -> {
                    LOGGER.info(
                        "[Ellarix] Kotlin '$kotlinVersion' is within the verified range; instrumentation enabled"
                    )
                    true
                }

                kotlinVersion != null && isKotlinVersionAboveVerifiedCeiling(kotlinVersion) -> {
                    LOGGER.warn(
                        "[Ellarix] Kotlin '$kotlinVersion' is above the verified ceiling " +
                                "(2.3.x). " +
                                "Instrumentation will be applied but compatibility is not guaranteed. " +
                                "Update Ellarix SDK for explicit $kotlinVersion support."
                    )
                    true
                }

                kotlinVersion == null && hasAgp9BuiltInKotlin -> {
                    // AGP 9 built-in Kotlin with an undetectable version: apply instrumentation and warn.
                    LOGGER.warn(
                        "[Ellarix] Cannot detect Kotlin version for AGP 9 built-in Kotlin project; " +
                                "assuming compatible. If instrumentation fails, report to Ellarix support."
                    )
                    true
                }

                else -> {
                    LOGGER.warn(
                        "[Warn] Skipping Compose Navigation Tracking, as it requires Kotlin 2.1 or later. " +
                                "Update your Kotlin version to 2.1.0+ to let Ellarix Platform plugin track Compose Navigation events." +
                                if (kotlinVersion != null) " (detected: $kotlinVersion)" else ""
                    )
                    false
                }
            }
        } catch (e: Exception) {
            LOGGER.warn("Could not determine Kotlin version: $e")
            false
        }
    }

    /**
     * Package.implementationVersion comes from the manifest of the jar holding the kotlin
     * extension class. The fallback is the version of the first declared
     * org.jetbrains.kotlin:kotlin-* dependency, which may be null.
     */
    private fun getKotlinVersion(project: Project): String? {
        try {
            // Attempt 1: read the implementation version of the Kotlin extension's package
            if (project.plugins.findPlugin("org.jetbrains.kotlin.android") != null) {
                // The plugin-specific checks and the general fallback all read this same value.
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
            return project.configurations.flatMap { config ->
                config.dependencies.filter { it.group == "org.jetbrains.kotlin" && it.name.startsWith("kotlin-") }
                    .map { it.version }
            }.firstOrNull()
        } catch (e: Exception) {
            LOGGER.info("Failed to detect Kotlin version: $e")
            return null
        }
    }

    /**
     * Code source of this plugin's class, then a file URI, then a path, then a usable jar. Each
     * step that fails logs and returns null.
     */
    private fun getPluginJarPath(): String? {
    val codeSourceLocation = try {
        this.javaClass.protectionDomain?.codeSource?.location
    } catch (e: SecurityException) {
        LOGGER.error("Failed to access Ellarix Gradle Plugin protection domain due to insufficient permissions.", e)
        return null
    } ?: run {
        LOGGER.warn("io.ellarix:ellarix-plugin not found in classpath, Skipping Kotlin Compiler Plugin configuration.")
        return null
    }

    val pluginJarPath = try {
        // toURI can throw URISyntaxException for locations that are not valid URIs.
        resolvePluginJarPath(codeSourceLocation.toURI())
    } catch (e: URISyntaxException) {
        LOGGER.error("Can not parse Ellarix Gradle Plugin path because the URI is not correctly formatted.", e)
        return null
    } ?: run {
        LOGGER.warn(
                "[ELX-4055] Could not resolve a valid compiler plugin path from: $codeSourceLocation. Skipping Kotlin Compiler Plugin configuration."
        )
        return null
    }

    // A classes directory is mapped to a built jar; anything else that is not a regular file is
    // rejected.
    return resolveUsableCompilerPluginPath(pluginJarPath) ?: run {
        LOGGER.warn(
                "[ELX-4055] Compiler plugin path is invalid or inaccessible: $pluginJarPath. Skipping Kotlin Compiler Plugin configuration."
        )
        return null
    }
}

    internal fun resolvePluginJarPath(
        uri: URI,
        isWindows: Boolean = HostOs.isWindows()
    ): String? {
        val isFileUri = uri.isAbsolute &&
            uri.scheme?.equals("file", ignoreCase = true) == true

        if (!isFileUri) {
            return null
        }

        val path = uri.path
            ?.takeIf(String::isNotBlank)
            ?: return null

        // A non-blank authority is kept as a UNC-style "//authority" prefix.
        val normalizedPath = uri.authority
            ?.takeIf(String::isNotBlank)
            ?.let { authority -> "//$authority$path" }
            ?: path

        return normalizeWindowsDrivePrefix(normalizedPath, isWindows)
    }

    /**
     * For example, "/C:/x" becomes "C:/x" on Windows and is unchanged elsewhere. The length check
     * keeps the index reads in bounds.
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

    /**
     * A regular file gives its absolute normalized path. A directory, such as a classes directory,
     * maps to the newest jar of that module's build/libs. Anything else, or a path that Paths.get
     * rejects, gives null.
     */
    internal fun resolveUsableCompilerPluginPath(path: String): String? {
        val pluginPath = try {
            Paths.get(path)
        } catch (e: InvalidPathException) {
            return null
        }

        return when {
            Files.isRegularFile(pluginPath) -> pluginPath.toAbsolutePath().normalize().toString()
            Files.isDirectory(pluginPath) -> resolveCompilerPluginJarFromClassesDir(pluginPath)
            else -> null
        }
    }

    /**
     * Expects a classes directory three levels below build, for example
     * <module>/build/classes/kotlin/main, whose third parent is "build".
     */
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    internal fun resolveCompilerPluginJarFromClassesDir(classesDir: Path): String? {
        val normalizedClassesDir = classesDir.toAbsolutePath().normalize()
        val moduleBuildDir = normalizedClassesDir.parent
            ?.parent
            ?.parent
            ?.takeIf { it.fileName?.toString() == "build" }
            ?: return null

        val libsDir = moduleBuildDir.resolve("libs")
        if (!libsDir.isDirectory()) {
            return null
        }

        // Picks the most recently modified jar, leaving out -sources and -javadoc jars.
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

    /**
     * For example: ["-Xplugin=/p/plugin.jar", "-P",
     * "plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=true"].
     */
    private fun compilerPluginArgs(
        pluginJarPath: String,
        instrumentationEnabled: Boolean
    ): List<String> = listOf(
        "-Xplugin=$pluginJarPath",
        "-P",
        "plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=$instrumentationEnabled"
    )

    /**
     * Matches tasks by class name through their hierarchy, so Kotlin plugin classes are not
     * referenced directly. Common-metadata compiles are left out.
     */
    private fun TaskContainer.configureKotlinJvmAndAndroidTasks(
        action: Task.() -> Unit
    ) {
        matching { task ->
            val isKotlinJvmCompile = task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinCompile"
            )
            val isKotlinJvmCompileCommon = task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinCompileCommon"
            )

            // Stub-generation and KSP tasks are left out as well.
            isKotlinJvmCompile &&
                !isKotlinJvmCompileCommon &&
                isKotlinJvmCompileTask(task)
        }.configureEach { logAndConfigureKotlinJvmTask(action, this) }
    }

    /**
     * Kotlin common-metadata compile tasks.
     */
    private fun TaskContainer.configureKotlinCommonTasks(
        action: Task.() -> Unit
    ) {
        matching { task ->
            task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinCompileCommon"
            )
        }.configureEach { logAndConfigureKotlinCommonTask(action, this) }
    }

    /**
     * Kotlin/Native compile tasks.
     */
    private fun TaskContainer.configureKotlinNativeTasks(
        action: Task.() -> Unit
    ) {
        matching { task ->
            task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.KotlinNativeCompile"
            )
        }.configureEach { logAndConfigureKotlinNativeTask(action, this) }
    }

    /**
     * Kotlin JS and Wasm compile tasks.
     */
    private fun TaskContainer.configureKotlinJsTasks(
        action: Task.() -> Unit
    ) {
        matching { task ->
            task.isKotlinTask(
                "org.jetbrains.kotlin.gradle.tasks.Kotlin2JsCompile"
            )
        }.configureEach { logAndConfigureKotlinJsTask(action, this) }
    }

    // Walks the task's class hierarchy looking for a class with the given name.
    private fun Task.isKotlinTask(className: String): Boolean =
        generateSequence<Class<*>>(javaClass) { superclassOf(it) }
            .any { it.name == className }

    /**
     * Returns false only when there is no kotlin extension; a reflection failure throws
     * GradleException. The per-task fallback in FreeCompilerArgsWiring therefore runs only for
     * projects without that extension.
     */
    private fun Project.addCompilerPluginArgsToKotlinExtension(
        argsProvider: Provider<List<String>>
    ): Boolean {
        val kotlinExtension = extensions.findByName("kotlin") ?: return false
        try {
            val compilerOptions = kotlinExtension.javaClass.publicMethod("getCompilerOptions")
                .invoke(kotlinExtension)
            val freeCompilerArgs = compilerOptions.javaClass.publicMethod("getFreeCompilerArgs")
                .invoke(compilerOptions)
            // addAll(Provider) keeps the arguments lazy until the compiler reads them.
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

    /**
     * Same chain of calls, on the task's own compilerOptions.
     */
    private fun Task.addCompilerPluginArgs(argsProvider: Provider<List<String>>) {
        try {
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
            // A varargs source method takes an array, so the value is wrapped.
            val isVarargsMethod = sourceMethod.parameterTypes.single().isArray

            sourceMethod.invoke(this, if (isVarargsMethod) arrayOf(source) else source)
        } catch (e: Exception) {
            throw GradleException(
                "Failed to add Ellarix generated sources to Kotlin task '$name'",
                e
            )
        }
    }

    // Adds a generated source directory to a Kotlin source set, resolved reflectively.
    private fun addKotlinSourceDirectory(
        kotlinExtension: Any,
        sourceSetName: String,
        sourceDirectory: Provider<Directory>,
    ) {
        // getByName throws for an unknown source set, which becomes a GradleException.
        try {
            val sourceSets = kotlinExtension.javaClass.publicMethod("getSourceSets").invoke(kotlinExtension)
            val sourceSet = sourceSets.javaClass.publicMethod("getByName", String::class.java).invoke(sourceSets, sourceSetName)
            val kotlinSourceDirectorySet = sourceSet.javaClass.publicMethod("getKotlin").invoke(sourceSet)
            kotlinSourceDirectorySet.javaClass.publicSingleParameterMethod("srcDir").invoke(kotlinSourceDirectorySet, sourceDirectory)
        } catch (error: Exception) {
            throw GradleException("Failed to add Ellarix generated sources to Kotlin source set '$sourceSetName'", error)
        }
    }

    /**
     * The names of the Kotlin source sets; an empty set on any reflection failure.
     */
    private fun Any.kotlinSourceSetNames(): Set<String> =
        try {
            val sourceSets = javaClass.publicMethod("getSourceSets").invoke(this)
            @Suppress("UNCHECKED_CAST")
            sourceSets.javaClass.publicMethod("getNames").invoke(sourceSets) as Set<String>
        } catch (error: Exception) {
            LOGGER.debug("[Ellarix] Could not inspect Kotlin source sets from ${javaClass.name}: $error")
            emptySet()
        }

    /**
     * Collects each target's platformType name, or its toString. For example, androidTarget plus
     * iosArm64 gives {"androidJvm", "native"}; an empty set on failure.
     */
    private fun Any.kotlinTargetPlatformTypes(): Set<String> =
        try {
            val targets = javaClass.publicMethod("getTargets").invoke(this) as Iterable<*>
            targets.mapNotNullTo(LinkedHashSet()) { target ->
                val platformType = target?.javaClass?.methods
                    ?.filter { it.name == "getPlatformType" && it.parameterTypes.isEmpty() }
                    ?.let { target.javaClass.publicMethodOrNull(it) }
                    ?.invoke(target)
                platformType?.javaClass?.methods
                    ?.filter { it.name == "getName" && it.parameterTypes.isEmpty() }
                    ?.let { platformType.javaClass.publicMethodOrNull(it) }
                    ?.invoke(platformType)
                    ?.toString()
                    ?: platformType?.toString()
            }
        } catch (error: Exception) {
            LOGGER.debug("[Ellarix] Could not inspect Kotlin target platform types from ${javaClass.name}: $error")
            emptySet()
        }
    // Configures the project at most once, whichever supported plugin triggers it first.
    private fun configureIfSupportedLater(
        configured: AtomicBoolean,
        target: Project,
        extension: EllarixExtension,
    ) {
        // compareAndSet succeeds only for the first caller.
        if (configured.compareAndSet(false, true)) {
            configureSupportedProject(target, extension)
        }
    }

    /**
     * Called from each supported plugin's withPlugin hook registered in apply.
     */
    private fun onSupportedPluginApplied(
        configured: AtomicBoolean,
        target: Project,
        extension: EllarixExtension,
        appliedPlugin: AppliedPlugin,
    ) {
        configureIfSupportedLater(configured, target, extension)
    }

    /**
     * Called from every plugin hook and again after evaluation. It returns early until Compose and
     * a Kotlin plugin are both visible, then wires once. Only a successful wiring sets
     * `configured`, so an attempt that failed on the Kotlin version or a missing jar is tried
     * again on later calls.
     */
    private fun configureCompilerPluginIfReady(
        configured: AtomicBoolean,
        extension: EllarixExtension,
        target: Project,
        composeDetected: Property<Boolean>,
        compilerPluginWired: Property<Boolean>,
    ) {
        if (configured.get()) {
            // Compiler plugin already wired by an earlier call.
            return
        }
        val debug = extension.displayLogs.get()

        if (debug) {
            LOGGER.debug("[Ellarix] ========== DEBUG: COMPILER PLUGIN SETUP ==========")
            LOGGER.debug("[Ellarix] Project: ${target.path}")
            LOGGER.debug("[Ellarix] Configuration:")
            LOGGER.debug("[Ellarix]   - composeInstrumentation: ${extension.composeInstrumentation.get()}")
            LOGGER.debug("[Ellarix]   - enabled: ${extension.enabled.get()}")
        }

        // Check if compose instrumentation is enabled
        if (!extension.composeInstrumentation.get()) {
            // A false setting returns before Compose detection, so compilerPluginWired stays false
            // for the verification task.
            if (debug) LOGGER.debug("[Ellarix]   ⚠ composeInstrumentation = false - skipping compiler plugin setup")
            LOGGER.info("skip Compose Navigation")
            return
        }

        // Detect Compose compiler: Gradle Plugin, JetBrains Compose, or Android buildFeatures
        val hasComposeCompilerPlugin = target.plugins.hasPlugin("org.jetbrains.kotlin.plugin.compose")
        val hasJetBrainsCompose = target.plugins.hasPlugin("org.jetbrains.compose")
        val hasAndroidPlugin = target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("com.android.library") ||
            target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
        // The Android Compose feature counts only with an Android plugin applied.
        val hasAndroidComposeFeature = hasAndroidPlugin && hasAndroidComposeFeatureEnabled(target)

        val shouldEnableInstrumentation = hasComposeCompilerPlugin ||
            hasJetBrainsCompose ||
            hasAndroidComposeFeature

        if (shouldEnableInstrumentation) {
            // Never set back to false here.
            composeDetected.set(true)
        }
        if (debug) {
            LOGGER.debug("[Ellarix] Compose Detection:")
            LOGGER.debug("[Ellarix]   - Compose Compiler Plugin (kotlin.plugin.compose): $hasComposeCompilerPlugin")
            LOGGER.debug("[Ellarix]   - JetBrains Compose (org.jetbrains.compose): $hasJetBrainsCompose")
            LOGGER.debug("[Ellarix]   - Android buildFeatures.compose: $hasAndroidComposeFeature")
            LOGGER.debug("[Ellarix]   - shouldEnableInstrumentation: $shouldEnableInstrumentation")
        }

        if (!shouldEnableInstrumentation) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ⚠ No Compose framework detected - skipping compiler plugin")
                LOGGER.debug("[Ellarix]     To enable instrumentation, add one of:")
                LOGGER.debug("[Ellarix]       - org.jetbrains.kotlin.plugin.compose plugin")
                LOGGER.debug("[Ellarix]       - org.jetbrains.compose plugin")
                LOGGER.debug("[Ellarix]       - android { buildFeatures { compose = true } }")
            }
            // A later call may still find Compose once more plugins or the build script's settings
            // are applied.
            return
        }

        // Detect Kotlin plugins: JVM/Android vs KMP
        val hasKotlinAndroid = target.plugins.hasPlugin("org.jetbrains.kotlin.android")
        val hasKotlinJvm = target.plugins.hasPlugin("org.jetbrains.kotlin.jvm")
        val hasKotlinMultiplatform = target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
        val hasKotlinExtension = target.extensions.findByName("kotlin") != null

        // AGP 9.0+ : "kotlin-android" puede estar embebido dentro de com.android.application.
        val hasAgp9BuiltInKotlin = hasAndroidPlugin && !hasKotlinAndroid && !hasKotlinJvm && !hasKotlinMultiplatform && hasKotlinExtension

        // No Kotlin plugin yet; a later hook or the afterEvaluate call tries again.
        if (!hasKotlinAndroid && !hasKotlinJvm && !hasKotlinMultiplatform && !hasAgp9BuiltInKotlin) {
            if (debug) LOGGER.debug("[Ellarix]   ⚠ Kotlin plugin not detected yet - deferring")
            return
        }

        if (debug) LOGGER.debug("[Ellarix]   ✓ Compose detected - enabling compiler plugin instrumentation")

        // Tracks whether this call enabled the compiler plugin.
        var isKcpEnabled = false
        // Configurar Kotlin Compiler Plugin
        when {
            // The KMP branch wins whenever multiplatform is present, even alongside other Kotlin
            // plugins.
            !hasKotlinMultiplatform && (hasKotlinAndroid || hasKotlinJvm || hasAgp9BuiltInKotlin) -> {
                if (debug) LOGGER.debug("[Ellarix]   Configuring JVM/Android Kotlin compiler plugin...")
                isKcpEnabled = configureAndroidKotlinCompilerPlugin(target, extension, debug, hasAgp9BuiltInKotlin)
            }
            hasKotlinMultiplatform -> {
                if (debug) LOGGER.debug("[Ellarix]   Configuring KMP Kotlin compiler plugin...")
                isKcpEnabled = configureKmpKotlinCompilerPlugin(target, extension, debug)
            }
        }

        // For example, a Kotlin JVM project whose Kotlin version was rejected logs this error.
        if (!isKcpEnabled && !hasAndroidPlugin) {
            LOGGER.error("The Ellarix Platform plugin is applied on a non android application or library project")
        } else {
            if (!extension.enabled.get()) {
                LOGGER.info("Ellarix extension disabled, no upload task created, no Compose instrumentation applied")
            }
        }

        // Register a marker task recording that the compiler plugin was wired and make
        // the Kotlin compile tasks depend on it.
        if (isKcpEnabled) {
            // Set only on success, so no later call wires again.
            configured.set(true)
            compilerPluginWired.set(true)

            val markerFile = target.layout.buildDirectory
                .file("ellarix/compiler-plugin-wired.marker")
            // Registered once, since `configured` blocks every later call.
            val markerTask = target.tasks.register("ellarixCompilerPluginWiredMarker") {
                group = "Ellarix Platform"
                description = "Produces a marker confirming the Ellarix compiler plugin was wired"
                outputs.file(markerFile)
                doLast {
                    // The directory is created before writing.
                    val out = markerFile.get().asFile
                    // The ellarix directory under build may not exist yet on a clean build.
                    out.parentFile.mkdirs()
                    out.writeText("compiler-plugin-configured")
                }
            }

            // Every Kotlin compile kind depends on the marker, so it exists whenever compilation
            // has run.
            target.tasks.configureKotlinJvmAndAndroidTasks {
                dependsOn(markerTask)
            }
            target.tasks.configureKotlinCommonTasks {
                dependsOn(markerTask)
            }
            target.tasks.configureKotlinNativeTasks {
                dependKotlinNativeTaskOnMarker(markerTask, this)
            }
            target.tasks.configureKotlinJsTasks {
                dependKotlinJsTaskOnMarker(markerTask, this)
            }
        }

    }

    /**
     * An explicit path is resolved against the project directory and must exist, with no
     * fallback to the default. Without one, ellarix.json in the project directory is used if
     * present, and otherwise the list comes back empty.
     */
    private fun loadAllEllarixKeys(target: Project, explicitPath: String?): List<ApplicationConfig> {
        // An explicit path is resolved against the project directory and must exist. Without one,
        // ellarix.json in the project directory is used when present, and otherwise the list comes
        // back empty.
        val allKeys = mutableListOf<ApplicationConfig>()
        val loadedFiles = mutableListOf<File>()

        if (!explicitPath.isNullOrBlank()) {
            val explicitFile = target.layout.projectDirectory.file(explicitPath).asFile
            // A missing explicit file fails the build instead of falling back to the default file.
            if (explicitFile.exists()) {
                loadEllarixKeysFromFile(loadedFiles, allKeys, explicitFile, isExplicit = true)
                // Returns early, so the default ellarix.json is never read when an explicit
                // file is given.
                return allKeys
            } else {
                throw GradleException(
                    "[Ellarix] Explicit config file not found: '$explicitPath'\n" +
                        "  Looked at: ${explicitFile.absolutePath}\n" +
                        "  Please verify the path in your ellarix { projectFile = \"...\" } configuration.",
                )
            }
        }

        val defaultFile = target.layout.projectDirectory.file("ellarix.json").asFile
        if (defaultFile.exists()) {
            // An invalid default file is skipped without failing the build.
            loadEllarixKeysFromFile(loadedFiles, allKeys, defaultFile, isExplicit = false)
        }

        if (loadedFiles.isNotEmpty()) {
            LOGGER.info("[Ellarix] Loaded keys from ${loadedFiles.first().name}")
        }

        return allKeys
    }

    private fun dependKotlinNativeTaskOnMarker(markerTask: TaskProvider<*>, task: Task) {
        task.dependsOn(markerTask)
    }

    private fun dependKotlinJsTaskOnMarker(markerTask: TaskProvider<*>, task: Task) {
        task.dependsOn(markerTask)
    }

    /**
     * Runs after evaluation: fills the dependent-projects input, then retries the compiler plugin
     * wiring.
     */
    private fun onCompilerPluginProjectEvaluated(
        verificationTask: TaskProvider<EllarixVerifyComposeInstrumentationTask>,
        target: Project,
        configured: AtomicBoolean,
        extension: EllarixExtension,
        composeDetected: Property<Boolean>,
        compilerPluginWired: Property<Boolean>,
    ) {
        verificationTask.configure {
            // Cross-project lookups are not allowed with isolated projects.
            if (isIsolatedProjectsEnabled(target)) {
                // Cross-project lookups are not possible under isolated projects.
                dependentComposeProjectsMissingEllarix.set(emptyList<String>())
            } else {
                dependentComposeProjectsMissingEllarix.set(findDependentComposeProjectsMissingEllarix(target))
            }
        }
        // The last retry point; if nothing is ready by now, the wiring is never made.
        configureCompilerPluginIfReady(configured, extension, target, composeDetected, compilerPluginWired)
    }

    private fun isCheckTask(task: Task): Boolean = task.name == "check"

    private fun dependCheckOnVerification(verificationTask: TaskProvider<*>, checkTask: Task) {
        checkTask.dependsOn(verificationTask)
    }

    /**
     * Binds the verification task's inputs to providers, so their values are read at execution.
     */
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
        // A convention; after evaluation the real list replaces it.
        task.dependentComposeProjectsMissingEllarix.convention(emptyList<String>())
    }

    /**
     * Skipped when the Kotlin JVM path already registered the task.
     */
    private fun onAndroidPluginAppliedForOwnership(target: Project, extension: EllarixExtension) {
        if (target.tasks.names.contains("ellarixVerifyGeneratedConfigOwnership")) {
            return
        }
        // preBuild is the Android hook point.
        target.registerOwnershipVerification(extension, AndroidRuntimeClasspathFinder(this), "preBuild")
    }

    private fun onJvmPluginAppliedForOwnership(target: Project, extension: EllarixExtension) {
        if (target.tasks.names.contains("ellarixVerifyGeneratedConfigOwnership")) {
            return
        }
        // compileKotlin is the Kotlin JVM hook point.
        target.registerOwnershipVerification(extension, JvmRuntimeClasspathFinder(this), "compileKotlin")
    }

    /**
     * Defaults until projectsEvaluated supplies the real values.
     */
    private fun configureOwnershipVerificationDefaults(
        project: Project,
        task: EllarixVerifyGeneratedConfigOwnershipTask,
    ) {
        task.projectPath.set(project.path)
        task.generatedConfigOwnerProjects.convention(emptyList<String>())
        task.ellarixEnabled.convention(true)
    }

    /**
     * Fills the cross-project inputs once every project is evaluated.
     */
    private fun onOwnershipProjectsEvaluated(
        verificationTask: TaskProvider<EllarixVerifyGeneratedConfigOwnershipTask>,
        extension: EllarixExtension,
        project: Project,
        classpathFinder: (Project) -> List<Configuration>,
    ) {
        verificationTask.configure {
            ellarixEnabled.set(extension.enabled)
            // Owner detection may look at other projects' extensions and tasks.
            generatedConfigOwnerProjects.set(findGeneratedConfigOwnerProjects(project))
            runtimeArtifacts.from(
                classpathFinder(project).map { configuration -> configuration.externalRuntimeArtifactFiles() }
            )
        }
    }

    /**
     * The build hook task, or check.
     */
    private fun isOwnershipVerificationTrigger(buildTaskName: String, task: Task): Boolean =
        task.name == buildTaskName || task.name == "check"

    private fun dependOnOwnershipVerification(verificationTask: TaskProvider<*>, task: Task) {
        task.dependsOn(verificationTask)
    }

    /**
     * Defaults shared by every generator task.
     */
    private fun configureGenerateConfigDefaults(
        extension: EllarixExtension,
        target: Project,
        task: GenerateEllarixConfigTask,
    ) {
        // A convention, so a value set elsewhere wins.
        task.ellarixEnabled.convention(extension.enabled)
        // Config files placed where the plugin no longer reads them.
        task.misplacedConfigCandidates.from(
            target.layout.projectDirectory.file("src/main/assets/ellarix.json"),
            target.layout.projectDirectory.file("src/main/assets/ellarix.key"),
            target.layout.projectDirectory.file("ellarix.key"),
        )
    }

    /**
     * KMP generator inputs. Unlike the Android paths, the site comes straight from the extension
     * and the package name comes from the non-variant detection chain.
     */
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
        task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
        task.versionName.set(resolveComposeVersionProvider(target, extension, null))
        task.obfuscate.set(extension.obfuscateGeneratedConfig)
        task.buildConfiguration.set(target.providers.environmentVariable("CONFIGURATION"))
        task.displayLogs.set(extension.displayLogs)
        task.configuredSite.set(extension.site)
        // A missing package name becomes an empty string.
        task.detectedPackageName.set(target.provider { detectNonVariantPackageName(target) ?: "" })
        task.buildConfigPackageName.set(target.provider { detectAndroidBuildConfigPackageName(target) ?: "" })
        task.outputDirectory.set(outputDir)
    }

    /**
     * Registers the Android monitoring bridge after evaluation, when the source set names are
     * final.
     */
    private fun onKmpConfigProjectEvaluated(
        target: Project,
        kmpExtension: Any,
        generateTask: TaskProvider<GenerateEllarixConfigTask>,
    ) {
        registerKmpAndroidMonitoringBridgeTask(target, kmpExtension, generateTask)
    }

    /**
     * Ordering only: the compile task runs after the generator.
     */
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

    /**
     * Adds the bridge sources and the dependency only to KMP Android compile tasks.
     */
    private fun wireMonitoringBridgeToCompilationTask(
        generateTask: TaskProvider<*>,
        generatedSources: Provider<*>,
        task: Task,
    ) {
        // Only the Android compilations of a multiplatform project need the bridge sources.
        if (!task.name.contains("KotlinAndroid")) {
            return
        }
        task.dependsOn(generateTask)
        task.addKotlinSource(generatedSources)
    }

    /**
     * For each Android plugin, variant objects are collected from the components API as the plugin
     * applies, and the variant-only tasks are set up after evaluation.
     */
    private fun setupAndroidVariantTasks(
        target: Project,
        extension: EllarixExtension
    ) {
        target.plugins.withId("com.android.application") {
            // Components API variants are collected on plugin apply, then resolved after evaluation
            val collectedAppVariants = mutableListOf<Any>()
            tryCollectComponentsApiVariants(target, collectedAppVariants)

            target.afterEvaluate {
                // Runs after the build script, so an explicit keyGeneration value is visible.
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

                // The Android KMP library variants are resolved as LIBRARY.
                val variants = resolveAndroidVariants(target, AndroidPluginKind.LIBRARY, collectedAkmpVariants)

                setupVariantOnlyTasks(target, variants, extension)
            }
        }
    }

    /**
     * One hook per plugin. A project with several plugins calls these several times, and each add
     * checks for existing entries first. For example, an Android app with the Compose compiler
     * plugin skips the base SDK, gets the Compose SDK, and gets JankStats when minSdk allows.
     */
    private fun setupAutoDependencies(
        target: Project,
        extension: EllarixExtension
    ) {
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

    /**
     * Configures dependency synchronization for a configuration.
     */
    private fun Project.configureDependencySync(
        extension: EllarixExtension,
        verifiedResolvedConfigs: MutableSet<String>,
        resolvedVerificationTriggered: AtomicBoolean,
        resolvedVerificationFoundEllarix: AtomicBoolean,
        config: Configuration
    ) {
        // Only declared configurations get the version rule; resolvable ones also get the
        // afterResolve check below.
        if (isDeclaredDependencySyncTarget(config.name)) {
            // Rewrites requested versions of managed io.ellarix modules while resolving. Sync
            // mode and auto-remediation are read per dependency at resolution time, so values set
            // on the extension after the plugin is applied still apply.
            config.resolutionStrategy.eachDependency {
                // Read for each requested dependency at resolution time, so late extension changes
                // still apply.
                val syncMode = extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT
                if (syncMode == EllarixDependencySyncMode.OFF) return@eachDependency
                val autoRemediate = extension.dependencyAutoRemediation.orNull ?: true
                if (!autoRemediate) return@eachDependency
                if (requested.group != "io.ellarix") return@eachDependency
                if (requested.name !in ELLARIX_MANAGED_MODULES) return@eachDependency

                // For example, a request for 2.1.0 is changed to 2.2.4. A request with no version
                // also differs and is set to 2.2.4.
                if (requested.version != "2.2.4") {
                    useVersion("2.2.4")
                    because("Ellarix dependency version aligned with io.ellarix.ellarix-plugin 2.2.4")
                }
            }
        }

        // Only resolvable configurations can deliver afterResolve results.
        if (!config.isCanBeResolved) return

        // afterResolve fires after this configuration resolves; runResolvedDependencySync skips
        // names it has already seen.
        config.incoming.afterResolve {
            val scopeMode = extension.resolvedScopeMode.orNull ?: EllarixResolvedScopeMode.RUNTIME_FOCUSED
            if (!isResolvedDependencySyncTarget(config, scopeMode)) return@afterResolve
            runResolvedDependencySync(
                config.name,
                this,
                extension,
                verifiedResolvedConfigs,
                resolvedVerificationTriggered,
                resolvedVerificationFoundEllarix
            )
        }
    }

    /**
     * Configures the dependency doctor task that reports declared and resolved Ellarix dependency issues.
     */
    private fun Project.configureDependencyDoctorTask(target: Project, task: Task) {
        task.group = "Ellarix Platform"
        task.description = "Print Ellarix dependency alignment diagnostics for declared and resolved configurations"
        // It reads live configurations and the extension at execution, which the configuration
        // cache does not allow.
        task.notCompatibleWithConfigurationCache("Diagnostic task that inspects live dependency configurations")
        // Captured at configuration; the service may still be unavailable, so reads below are
        // null-safe.
        val reportService = reportServiceProvider

        task.doLast {
            val extension = target.extensions.findByType(EllarixExtension::class.java)
            val isDebugEnabled = extension?.displayLogs?.orNull ?: false
            val scopeMode = extension?.resolvedScopeMode?.orNull ?: EllarixResolvedScopeMode.RUNTIME_FOCUSED
            val doctorMode = resolveDoctorMode(target, extension, task)
            val failOnIssues = resolveDoctorFailOnIssues(target)
            // DECLARED checks only declared, RESOLVED only resolved, and FULL both.
            val shouldCheckDeclared = doctorMode == EllarixDependencyDoctorMode.DECLARED ||
                doctorMode == EllarixDependencyDoctorMode.FULL
            val shouldCheckResolved = doctorMode == EllarixDependencyDoctorMode.RESOLVED ||
                doctorMode == EllarixDependencyDoctorMode.FULL

            val relevantConfigurations = target.configurations.filter { cfg ->
                (shouldCheckDeclared && isDeclaredDependencySyncTarget(cfg.name)) ||
                    (shouldCheckResolved && isResolvedDependencySyncTarget(cfg, scopeMode))
            }.sortedBy { it.name }

            var findingsCount = 0

            relevantConfigurations.forEach { cfg ->
                val declaredIssues = if (shouldCheckDeclared && isDeclaredDependencySyncTarget(cfg.name)) {
                    collectEllarixDependencyIssues(cfg.name, cfg.dependencies)
                } else {
                    emptyList<DependencyIssue>()
                }

                // Resolving here may fail; the failure is recorded as an issue instead of failing
                // the task.
                val resolvedIssues = if (shouldCheckResolved && isResolvedDependencySyncTarget(cfg, scopeMode)) {
                    try {
                        collectResolvedEllarixDependencyIssues(cfg.name, cfg.incoming)
                    } catch (e: Exception) {
                        listOf(
                            DependencyIssue(
                                "Could not resolve '${cfg.name}' while running dependency doctor: $e",
                                DependencyIssueSeverity.RESOLVED_ERROR
                            )
                        )
                    }
                } else {
                    emptyList<DependencyIssue>()
                }

                // An issue with the same severity and message is counted once per configuration.
                val issues = (declaredIssues + resolvedIssues)
                    .distinctBy { "${it.severity}:${it.message}" }

                if (issues.isEmpty()) return@forEach

                findingsCount += issues.size
                issues.forEach { issue ->
                    val message = "[Ellarix] DEPENDENCY-DOCTOR [${issue.severity.name}] ${issue.message}"
                    when (issue.severity) {
                        DependencyIssueSeverity.DECLARED_WARNING -> {
                            task.logger.warn(message)
                            reportService?.orNull?.recordWarning(message)
                        }
                        DependencyIssueSeverity.RESOLVED_ERROR -> {
                            task.logger.error(message)
                            reportService?.orNull?.recordError(message)
                        }
                    }
                }
            }

            if (isDebugEnabled && findingsCount == 0) {
                task.logger.lifecycle("[Ellarix] DEPENDENCY-DOCTOR: no Ellarix dependency issues found")
            } else if (isDebugEnabled) {
                task.logger.lifecycle("[Ellarix] DEPENDENCY-DOCTOR: found $findingsCount issue(s)")
            }

            // The task fails only when the property asked for it.
            if (failOnIssues && findingsCount > 0) {
                throw GradleException(
                    "[Ellarix] dependency doctor failed because -PellarixDoctor.failOnIssues=true and " +
                        "$findingsCount issue(s) were found."
                )
            }
        }
    }

    /**
     * Wires the resolved verification task inputs to the extension settings and the shared verification state.
     */
    private fun Project.configureResolvedVerificationTask(
        target: Project,
        extension: EllarixExtension,
        resolvedVerificationTriggered: AtomicBoolean,
        resolvedVerificationFoundEllarix: AtomicBoolean,
        task: EllarixVerifyResolvedDependenciesTask
    ) {
        // The verification task reads each value through a provider at execution.
        task.syncMode.set(
            target.provider {
                (extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT).name
            }
        )
        task.strictRequiresProof.set(
            target.provider {
                extension.strictRequiresResolutionProof.orNull ?: false
            }
        )
        // Reads the atomic flag when the task property is queried, after the configurations
        // resolved in this build.
        task.verificationTriggered.set(
            target.provider {
                resolvedVerificationTriggered.get()
            }
        )
        task.foundEllarix.set(
            target.provider {
                resolvedVerificationFoundEllarix.get()
            }
        )
        task.scopeModeName.set(
            target.provider {
                (extension.resolvedScopeMode.orNull ?: EllarixResolvedScopeMode.RUNTIME_FOCUSED).name
            }
        )
    }

    /**
     * Adds the base Ellarix SDK dependency unless it is already declared or covered by the Compose SDK.
     */
    private fun Project.configureBaseSdkDependency(
        extension: EllarixExtension,
        dependency: String,
        configName: String,
        config: Configuration
    ) {
        // The first check; with auto-add off nothing else runs.
        if (!extension.autoAddDependencies.get()) {
            if (extension.displayLogs.get()) {
                LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Skipped (autoAddDependencies = false)")
            }
            return
        }

        val dependencies = config.dependencies
        val hasManualBaseDependency = hasExternalEllarixDependency(
            dependencies,
            "ellarix-sdk"
        )
        val hasManualComposeDependency = hasManualComposeStackDependency(dependencies)

        // The first matching branch decides.
        when {
            hasManualBaseDependency -> {
                if (extension.displayLogs.get()) {
                    LOGGER.info("[Ellarix] AUTO-DEPENDENCY: ellarix-sdk already present")
                }
            }
            hasManualComposeDependency -> {
                if (extension.displayLogs.get()) {
                    LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Skipping ellarix-sdk (Compose SDK dependency already includes it)")
                }
            }
            // With Compose present, the Compose path adds ellarix-sdk-compose. Adding
            // ellarix-sdk here as well would duplicate the base SDK.
            hasComposeCapability(this) -> {
                if (extension.displayLogs.get()) {
                    LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Skipping ellarix-sdk (Compose detected, ellarix-sdk-compose will be added)")
                }
            }
            // Adds the base SDK when nothing covers it already.
            !hasDependency(dependencies, "io.ellarix", "ellarix-sdk") -> {
                try {
                    config.dependencies.add(
                        this.dependencies.create(dependency)
                    )
                    if (extension.displayLogs.get()) {
                        LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Added $dependency to $configName")
                    }
                } catch (e: Exception) {
                    LOGGER.warn("Failed to auto-add ellarix-sdk dependency: $e")
                }
            }
        }
    }

    /**
     * Adds the Compose SDK dependency and keeps the base SDK out of the Compose runtime.
     */
    private fun Project.configureComposeSdkDependency(
        extension: EllarixExtension,
        dependency: String,
        configName: String,
        config: Configuration
    ) {
        // Auto-add off leaves the configuration untouched.
        if (!extension.autoAddDependencies.get()) return

        val dependencies = config.dependencies
        // The base module is removed first, so the base SDK is not declared next to Compose.
        removeExternalBaseSdkDependencies(dependencies)
        val hasManualComposeDependency = hasExternalEllarixDependency(
            dependencies,
            "ellarix-sdk-compose"
        )

        when {
            // A manual Compose declaration still gets the base module excluded.
            hasManualComposeDependency -> {
                excludeBaseSdkFromComposeRuntime(config)
                if (extension.displayLogs.get()) {
                    LOGGER.info("[Ellarix] AUTO-DEPENDENCY: ellarix-sdk-compose already present")
                }
            }
            !hasDependency(dependencies, "io.ellarix", "ellarix-sdk-compose") -> {
                try {
                    config.dependencies.add(this.dependencies.create(dependency))
                    excludeBaseSdkFromComposeRuntime(config)
                    if (extension.displayLogs.get()) {
                        LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Added $dependency to $configName")
                    }
                } catch (e: Exception) {
                    LOGGER.warn("Failed to auto-add ellarix-sdk-compose dependency: $e")
                }
            }
        }
    }

    /**
     * Adds optional Compose Navigation integrations only when matching navigation dependencies are detected.
     */
    private fun Project.configureComposeNavigationSdkDependencies(
        extension: EllarixExtension,
        config: Configuration
    ) {
        // Auto-add off skips the navigation modules too.
        if (!extension.autoAddDependencies.get()) return

        val capabilities = detectComposeNavigationCapabilities(this)
        if (capabilities.contains(ComposeNavigationCapability.NAV2)) {
            addEllarixModuleDependency(this, config, "ellarix-sdk-compose-navigation2", extension)
        }
        if (capabilities.contains(ComposeNavigationCapability.NAV3)) {
            addEllarixModuleDependency(this, config, "ellarix-sdk-compose-navigation3", extension)
        }
    }

    /**
     * buildFeatures.compose is set in the build script, so it is read after evaluation.
     */
    private fun addAndroidComposeFeatureDependencies(target: Project, extension: EllarixExtension) {
        target.afterEvaluate {
            if (hasAndroidComposeFeatureEnabled(target)) {
                addComposeSdkDependency(target, extension)
                addComposeAndroidJankStatsDependency(target, extension)
            }
        }
    }

    /**
     * Runs for every configuration, including ones created later. It acts only on the preferred
     * configuration, in a Compose module, when no metrics-performance dependency is declared and
     * minSdk is at least 23; for example, minSdk 21 skips it and 24 adds it.
     */
    private fun addComposeAndroidJankStatsDependency(target: Project, extension: EllarixExtension) {
        target.configurations.configureEach {
            val config = this
            if (!extension.autoAddDependencies.get()) return@configureEach

            // Computed again for each configuration, so androidMainImplementation wins once it
            // exists.
            val preferredConfigurationName = preferredAndroidComposeDependencyConfiguration(target) ?: return@configureEach

            if (config.name != preferredConfigurationName) return@configureEach
            if (!hasComposeCapability(target)) return@configureEach
            if (hasDependency(config.dependencies, "androidx.metrics", "metrics-performance")) return@configureEach

            val minSdk = resolveAndroidMinSdkApiLevel(target)
            if (minSdk == null || minSdk < JANKSTATS_MIN_SDK) {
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

    /**
     * The action may run up to three times per configuration: in withDependencies when it
     * resolves, right away if the project is already evaluated, or in afterEvaluate. Callers'
     * actions check existing entries, so repeats add nothing twice.
     */
    private fun configureAutoDependencyInjection(
        target: Project,
        extension: EllarixExtension,
        configNames: Array<String>,
        action: (Configuration) -> Unit
    ) {
        // Read when the hook is installed; the actions check the setting again when they run.
        if (!extension.autoAddDependencies.get()) return

        target.configurations.matching { it.name in configNames }.configureEach {
            val config = this
            val injectUnlessLintModule = {
                // Lint modules never receive the injected dependencies.
                if (!target.plugins.hasPlugin("com.android.lint")) {
                    action(config)
                }
            }
            // withDependencies runs just before the configuration's dependencies are used in
            // resolution.
            config.withDependencies { injectUnlessLintModule() }
            if (target.state.executed) {
                injectUnlessLintModule()
            } else {
                target.afterEvaluate { injectUnlessLintModule() }
            }
        }
    }

    /**
     * Configures the dSYM upload task lazily; it runs only on macOS hosts.
     */
    @Suppress("UnstableApiUsage")
    private fun TaskProvider<DsymFileUploadTask>.setupDsymUploadTask(
        apiKeyProvider: Provider<ApiKey>,
        target: Project,
        extension: EllarixExtension
    ) {
        configure {
            onlyIf("iOS dSYM upload runs on macOS hosts only") { HostOs.isMacOs() }

            // A blank or missing key gives null.
            apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
            versionName.set(resolveComposeVersionProvider(target, extension, null))
            // A missing site becomes an empty string.
            site.set(extension.site.orElse(""))

            displayLogs.set(extension.displayLogs)

            cacheBaseDir.set(target.layout.buildDirectory)
        }
    }

    /**
     * Configures the Xcode setup task and, for multiplatform projects, either wires it before IDE
     * import and iOS native compiles or adds a warning task instead.
     */
    private fun TaskProvider<SetupXcodeDsymTask>.setupXcodeDsymInjectionTask(
        target: Project,
        extension: EllarixExtension,
    ) {
        val setupTask = this
        configure {
            val task = this
            task.onlyIf("Apple/Xcode dSYM setup runs on macOS hosts only") { HostOs.isMacOs() }

            task.ellarixModule.set(target.path)
            task.xcodeProjectPath.set(extension.xcodeProjectPath)
            task.backupEnabled.set(extension.xcodeBackupEnabled)
            task.displayLogs.set(extension.displayLogs)
            task.rootDir.set(target.rootProject.layout.projectDirectory)
            task.markerFile.set(target.layout.buildDirectory.file("ellarix/xcode-setup.marker"))

            // Kotlin source set names containing "ios", for example iosMain or iosArm64Main.
            val iosSourceSets = target.extensions.findByName("kotlin")
                ?.let { kotlinExtension ->
                    kotlinExtension.kotlinSourceSetNames()
                        .filter { name -> name.contains("ios", ignoreCase = true) }
                        .toSet()
                }
                ?: emptySet<String>()
            task.iosSourceSets.set(iosSourceSets)
        }

        target.pluginManager.withPlugin("org.jetbrains.kotlin.multiplatform") {
            // The injected script runs this module's uploadDsymFile, which otherwise only Android
            // variants would register.
            setupDsymUploadTask(target, resolveApiKeyProvider(target, null, extension), extension)
            // Read with get() when the multiplatform plugin applies.
            if (extension.autoInjectXcodeScript.get()) {
                target.tasks
                    .matching { task ->
                        task.name == "prepareKotlinIdeaImport" || task.name == "prepareKotlinBuildScriptModel"
                    }
                    .configureEach { dependsOn(setupTask) }
                target.tasks.configureKotlinNativeTasks {
                    // For example, a task named compileKotlinIosArm64.
                    if (name.contains("Ios", ignoreCase = true)) {
                        dependsOn(setupTask)
                    }
                }
            } else {
                val rootDir = target.rootProject.projectDir
                // The requested task names are captured at configuration, before the warning task
                // runs.
                val isSetupTaskRequested = target.gradle.startParameter.taskNames.contains("setupEllarixXcode")
                val warnTask = target.tasks.register("warnEllarixXcodeScript") {
                    group = "Ellarix Platform"
                    description = "Warn when Ellarix Xcode dSYM script is missing"
                    doLast { warnIfXcodeScriptMissing(rootDir, isSetupTaskRequested) }
                }
                target.tasks.configureKotlinNativeTasks {
                    if (name.contains("Ios", ignoreCase = true)) {
                        dependsOn(warnTask)
                    }
                }
            }
        }
    }

    private fun variantConfigOutputDirectory(task: GenerateEllarixVariantConfigTask): Provider<Directory?> {
        return task.outputDirectory
    }

    /**
     * Only the exact compile task name gets the dependency and the sources.
     */
    private fun wireVariantConfigToCompileTask(
        compileTaskName: String,
        carrierTask: TaskProvider<GenerateEllarixVariantConfigTask>,
        generatedSources: Provider<Directory?>,
        task: Task
    ) {
        if (task.name != compileTaskName) return

        task.dependsOn(carrierTask)
        task.addKotlinSource(generatedSources)
    }

    /**
     * Configures a mapping upload task from the variant-aware configuration.
     */
    private fun configureMappingFileUploadTask(
        apiKeyProvider: Provider<ApiKey>,
        target: Project,
        extension: EllarixExtension,
        variant: AndroidVariantModel,
        buildIdTask: TaskProvider<GenerateEllarixBuildIdTask>,
        extensionConfiguration: EllarixExtensionConfiguration,
        task: MappingFileUploadTask
    ) {
        task.apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
        // In KMP projects the non-variant version chain is used.
        task.versionName.set(resolveComposeVersionProvider(target, extension, bakedConfigVariant(target, variant)))
        task.buildIdFile.set(buildIdTask.flatMap { it.buildIdFile })
        task.site.set(extensionConfiguration.site.orElse(""))
        task.displayLogs.set(extension.displayLogs)
        task.mappingFile.set(resolveMappingFileProvider(target, variant, extensionConfiguration))
    }

    private fun buildIdFileOf(buildIdTask: GenerateEllarixBuildIdTask): Provider<RegularFile> {
        return buildIdTask.buildIdFile
    }

    /**
     * Upload runs after assemble, even when assemble fails.
     */
    private fun finalizeAssembleWithMappingUpload(uploadTaskProvider: TaskProvider<MappingFileUploadTask>, assembleTask: Task) {
        assembleTask.finalizedBy(uploadTaskProvider)
    }

    private fun finalizeBundleWithMappingUpload(uploadTaskProvider: TaskProvider<MappingFileUploadTask>, bundleTask: Task) {
        bundleTask.finalizedBy(uploadTaskProvider)
    }

    /**
     * Configures a variant report task with its variant's key, app id, version and sites.
     */
    private fun configureVariantBuildReportTask(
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

    /**
     * Finalized by task name, so the task is found when the graph is built.
     */
    private fun finalizeAssembleWithBuildReport(taskName: String, assembleTask: Task) {
        assembleTask.finalizedBy(taskName)
    }

    // Registers a project-level build report task for non-Android modules, once.
    private fun registerBuildReportTaskIfAbsent(target: Project, extension: EllarixExtension) {
        // Checked first, so repeated calls register once.
        if (target.tasks.findByName("ellarixBuildReport") != null) return
        if (!extension.enabled.get()) return

        // Android modules get per-variant report tasks instead.
        if (!target.plugins.hasPlugin("com.android.application")
            && !target.plugins.hasPlugin("com.android.library")
            && !target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
        ) {
            val apiKeyProvider = resolveApiKeyProvider(target, null, extension)
            target.tasks.register("ellarixBuildReport", BuildReportTask::class.java) {
                apiKey.set(apiKeyProvider.map { it.asPlaintextOrNull() })
                appId.set(apiKeyProvider.map { it.appIdOrNull() })
                versionName.set(resolveComposeVersionProvider(target, extension, null))
                internalBuildReportSite.set(internalBuildReportSiteProperty(target))
                externalBuildReportSite.set(externalBuildReportSiteProperty(target))
                explicitBuildReportSite.set(extension.buildReportSite)
                gatewaySite.set(extension.site)
                skipBuildReportFailure.set(
                    resolveSkipBuildReportFailure(target, extension.skipBuildReportFailure)
                )
                displayLogs.set(extension.displayLogs)
            }
            // Every task whose name starts with "assemble" is followed by the report.
            if (extension.buildReport.get()) {
                target.tasks
                    .matching { it.name.startsWith("assemble") }
                    .configureEach { finalizedBy("ellarixBuildReport") }
            }
            return
        }
    }

    /**
     * Deferred so enabled and buildReport are read after the build script.
     */
    private fun onKotlinPluginAppliedForBuildReport(target: Project, extension: EllarixExtension, plugin: Plugin<*>) {
        target.afterEvaluate {
            registerBuildReportTaskIfAbsent(target, extension)
        }
    }

    /**
     * For example, "  - app: 3.1".
     */
    private fun formatModuleVersionLine(entry: Map.Entry<String, String>): CharSequence {
        val (module, version) = entry
        return "  - $module: $version"
    }

    /**
     * The value source searches from the root project directory.
     */
    private fun configureIosInfoPlistValueSource(
        target: Project,
        spec: ValueSourceSpec<IosInfoPlistVersionValueSource.Params>
    ) {
        spec.parameters.rootProjectDir.set(target.rootProject.layout.projectDirectory)
    }

    /**
     * Kapt stub tasks are matched by class, ksp tasks by name prefix.
     */
    private fun isKotlinJvmCompileTask(task: Task): Boolean {
        return task.isKotlinTask("org.jetbrains.kotlin.gradle.tasks.KotlinCompile")
            && !task.isKotlinTask("org.jetbrains.kotlin.gradle.internal.KaptGenerateStubsTask")
            && !task.name.startsWith("ksp")
    }

    /**
     * Each logAndConfigure* helper logs at info level and runs the action for one task.
     */
    private fun logAndConfigureKotlinJvmTask(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin Compiler Plugin for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun logAndConfigureKotlinCommonTask(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin Common Compiler for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun logAndConfigureKotlinNativeTask(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin Native Compiler Plugin for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    private fun logAndConfigureKotlinJsTask(action: (Task) -> Unit, task: Task) {
        LOGGER.info("Configuring Kotlin JS/WASM Compiler Plugin for task: ${task.name} (${task.javaClass.simpleName})")
        action(task)
    }

    /**
     * A null superclass ends isKotlinTask's hierarchy walk.
     */
    private fun superclassOf(type: Class<*>): Class<*>? {
        return type.superclass
    }

    /**
     * Invalid JSON fails only for an explicit file; an invalid default file is skipped. A file
     * with no keys is not recorded as loaded. Duplicate key definitions become a GradleException.
     */
    private fun loadEllarixKeysFromFile(
        loadedFiles: MutableList<File>,
        allKeys: MutableList<ApplicationConfig>,
        file: File,
        isExplicit: Boolean
    ) {
        val config = EllarixConfigUtils.tryParseEllarixConfig(file)
        if (config == null) {
            if (isExplicit) {
                throw GradleException(
                    "[Ellarix] Config file '${file.name}' is not a valid Ellarix configuration.\n" +
                        "  File must be valid JSON with a 'keys' array containing application configs.\n" +
                        "  Example: { \"keys\": [{ \"appId\": \"...\", \"keyId\": \"...\", \"apiKey\": \"...\", \"applicationPackageName\": \"...\" }] }"
                )
            }
            return
        }
        if (config.keys.isEmpty()) {
            LOGGER.debug("[Ellarix] Skipping ${file.name} - no keys defined")
            return
        }
        loadedFiles.add(file)
        val normalizedKeys = try {
            EllarixConfigUtils.normalizeConfigKeys(config.keys, file.name)
        } catch (e: IllegalStateException) {
            throw GradleException(e.message ?: "[Ellarix] Invalid duplicate key definitions in ${file.name}", e)
        }
        for (key in normalizedKeys) {
            allKeys.add(key)
            LOGGER.debug(
                "[Ellarix] Loaded key for ${key.applicationPackageName ?: ""}" +
                    "${key.flavor?.let { " ($it)" } ?: ""} from ${file.name}"
            )
        }
    }

    /**
     * The result of one resolved analysis: whether managed modules appeared, and the issues found.
     */
    private data class ResolvedDependencyAnalysis(
        val hasEllarixDependencies: Boolean,
        val issues: List<DependencyIssue>
    )

    private data class DependencyIssue(
        val message: String,
        val severity: DependencyIssueSeverity
    )

    /**
     * DECLARED_WARNING is logged as a warning; RESOLVED_ERROR is logged as an error and, in STRICT
     * mode, fails the configuration.
     */
    private enum class DependencyIssueSeverity {
        DECLARED_WARNING,
        RESOLVED_ERROR
    }

    /**
     * The Compose navigation library generations that get their own integration modules.
     */
    private enum class ComposeNavigationCapability {
        NAV2,
        NAV3
    }

    /**
     * An inner class, so it can call the plugin's private helpers.
     */
    private inner class FreeCompilerArgsWiring : CompilerPluginWiring {
        override fun configureJvmAndAndroid(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        ) {
            // The provider reads composeInstrumentation only when the compiler arguments are
            // requested.
            val argsProvider = project.provider {
                compilerPluginArgs(
                    pluginJarPath = pluginJarPath,
                    instrumentationEnabled = composeInstrumentationProvider.get()
                )
            }
            // Fall back to per-task wiring when the Kotlin extension could not take the arguments
            if (!project.addCompilerPluginArgsToKotlinExtension(argsProvider)) {
                // Per-task fallback, reached only when the kotlin extension is absent.
                project.tasks.configureKotlinJvmAndAndroidTasks {
                    addCompilerPluginArgs(argsProvider)
                }
            }
        }

        override fun configureMultiplatform(
            project: Project,
            composeInstrumentationProvider: Property<Boolean>,
            pluginJarPath: String
        ) {
            val argsProvider = project.provider {
                compilerPluginArgs(
                    pluginJarPath = pluginJarPath,
                    instrumentationEnabled = composeInstrumentationProvider.get()
                )
            }
            if (!project.addCompilerPluginArgsToKotlinExtension(argsProvider)) {
                // The per-task fallback also covers Native and JS/Wasm compile tasks.
                project.tasks.configureKotlinJvmAndAndroidTasks {
                    addCompilerPluginArgs(argsProvider)
                }
                project.tasks.configureKotlinNativeTasks {
                    addCompilerPluginArgs(argsProvider)
                }
                project.tasks.configureKotlinJsTasks {
                    addCompilerPluginArgs(argsProvider)
                }
            }
        }
    }
}
