package io.ellarix.gradle

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.KotlinMultiplatformAndroidComponentsExtension
import com.android.build.api.variant.LibraryAndroidComponentsExtension
import io.ellarix.gradle.ext.EllarixDependencySyncMode
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixKeyGeneration
import io.ellarix.gradle.internal.registerBuildIdTask
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.GenerateEllarixConfigTask
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ComponentMetadataDetails
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.register
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

open class EllarixPlugin : Plugin<Project> {

    // =========================
    // JVM (non-Android) — generateEllarixConfig
    // =========================

    /**
     * Registers the generateEllarixConfig task for JVM projects.
     */
    private fun registerJvmConfigTask(
        target: Project,
        extension: EllarixExtension,
        jvmExtension: Any
    ): TaskProvider<out Task> {
        val outputDir = target.layout.buildDirectory
            .dir("generated/ellarix/main/kotlin")
        val configuredJsonFilePath = configuredJsonFilePathProvider(target, extension)
        val configuredJsonAbsolutePath = configuredJsonAbsolutePathProvider(target, configuredJsonFilePath)
        val configuredJsonFiles = configuredJsonFilesProvider(target, configuredJsonFilePath)

        val buildIdTask = registerBuildIdTask(
            target = target,
            variantTaskNameSuffix = "",
            variantName = "main",
            debugBuildId = null,
            null,
            sourceFiles = target.files(target.layout.projectDirectory.dir("src/main")),
        )

        val taskProvider = target.tasks.register<GenerateEllarixConfigTask>("generateEllarixConfig") {
            group = "ellarix"
            description = "Generates EllarixGeneratedConfig.kt for JVM"

            projectId.set(extension.projectId)
            organizationId.set(extension.organizationId)
            variantName.set("main")
            restAPIKey.set(extension.restAPIKey)
            // An absent or blank property leaves buildSystem unset; any other value must match an
            // enum constant name exactly, or valueOf throws and task configuration fails.
            val buildSystemProp = target.findProperty("ellarix.build.system")?.toString()
            if (!buildSystemProp.isNullOrBlank()) {
                buildSystem.set(io.ellarix.gradle.ext.EllarixBuildSystem.valueOf(buildSystemProp))
            }
            this.configuredJsonFiles.set(configuredJsonFiles)
            configuredJsonPath.set(configuredJsonAbsolutePath)
            sourceFiles.setFrom(target.fileTree(target.layout.projectDirectory.dir("src/main")))
            // flatMap carries the producing task along with the value, so this task depends on the
            // build-id task without an explicit dependsOn.
            this.buildId.set(buildIdTask.flatMap { buildIdTaskProvider -> buildIdTaskProvider.buildId })
            this.outputDir.set(outputDir)
        }

        // Compile tasks depend on the generator so the generated directory is filled before Kotlin
        // or Java compilation reads it.
        addKotlinSourceDirectory(jvmExtension, "main", outputDir)
        target.tasks.configureKotlinJvmAndAndroidTasks { task ->
            task.dependsOn(taskProvider)
        }
        target.tasks.withType(JavaCompile::class.java).configureEach {
            dependsOn(taskProvider)
        }
        wireGeneratedConfigToKotlinIdeImport(target, taskProvider)

        LOGGER.info("Registered generateEllarixConfig for JVM (main)")
        return taskProvider
    }

    private fun wireGeneratedConfigToKotlinIdeImport(
        target: Project,
        generateTask: TaskProvider<out Task>,
    ) {
        // IDE import and script-model tasks depend on generation so the generated source exists
        // when the IDE indexes the project.
        target.tasks.matching {
            it.name.startsWith("prepareKotlinIdeaImport") || it.name == "prepareKotlinBuildScriptModel"
        }.configureEach {
            dependsOn(generateTask)
        }
    }

    private fun setupAndroidVariantTasks(target: Project, extension: EllarixExtension) {
        // withId runs the action immediately if the plugin is already applied, or later when it is
        // applied, so the order of plugin application does not matter.
        target.plugins.withId("com.android.application") {
            target.extensions.configure<ApplicationAndroidComponentsExtension> {
                configureAndroidVariantTasks(target, this, extension)
            }
        }
        target.plugins.withId("com.android.library") {
            target.extensions.configure<LibraryAndroidComponentsExtension> {
                configureAndroidVariantTasks(target, this, extension)
            }
        }
        target.plugins.withId("com.android.kotlin.multiplatform.library") {
            target.extensions.configure<KotlinMultiplatformAndroidComponentsExtension> {
                onVariant { variant ->
                    val config = resolveConfig(extension, variant.buildType, variant.flavorName)
                    if (!config.isEnabled) return@onVariant

                    // Any flavor or any build type other than "release" triggers the warning, but
                    // only for variants whose resolved config is enabled.
                    if (variant.flavorName != null || variant.buildType != "release") {
                        LOGGER.warn("Ellarix only supports build and flavors on 'com.android.application' for '${variant.flavorName}' / '${variant.buildType}'.")
                    }
                }
            }
        }
    }

    private fun warnIfKeyGenerationExplicitlySet(extension: EllarixExtension) {
        // isPresent is also true when only a convention supplies the value, so comparing with NONE
        // limits the warning to values the build set explicitly.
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

    companion object {
        private val ELLARIX_RUNTIME_MODULES = emptySet<String>()

        private val LOGGER = EllarixLogger()
    }

    private fun setupRuntimeCapabilityResolution(target: Project) {
        // Module-based capability mapping
        ELLARIX_RUNTIME_MODULES.forEach { module ->
            target.dependencies.components.withModule("io.ellarix:$module") {
                addEllarixRuntimeCapability()
            }
        }

        // Resolution hook for Ellarix dependencies
        target.configurations.configureEach {
            // Only resolvable configurations get a resolution strategy; others are never resolved,
            // so a hook on them would never run.
            if (!isCanBeResolved) return@configureEach

            resolutionStrategy.eachDependency {
                if (requested.group == "io.ellarix") {
                    // The target keeps the requested group, name and version.
                    useTarget("io.ellarix:${requested.name}:${requested.version}")
                }
            }
        }
    }

    // Extension function to add runtime capability
    private fun ComponentMetadataDetails.addEllarixRuntimeCapability() {
        allVariants {
            withCapabilities {
                // The capability version follows the module's own version.
                addCapability(
                    "io.ellarix",
                    "runtime",
                    id.version
                )
            }
        }
    }


    /**
     * These hooks are independent; a project applying several of these plugins triggers each
     * matching adder.
     */
    private fun setupAutoDependencies(target: Project, extension: EllarixExtension) {

        // 1. Android-only projects (com.android.application / com.android.library)
        target.plugins.withId("com.android.application") {
            addAndroidDependenciesIfNeeded(target, extension)
        }
        target.plugins.withId("com.android.library") {
            addAndroidDependenciesIfNeeded(target, extension)
        }

        // Android Kotlin Multiplatform Library
        target.plugins.withId("com.android.kotlin.multiplatform.library") {
            addAndroidDependenciesIfNeeded(target, extension)
        }

        // 2. Kotlin Multiplatform (commonMain + iOS targets)
        target.plugins.withId("org.jetbrains.kotlin.multiplatform") {
            addMultiplatformDependenciesIfNeeded(target, extension)
        }

        // 3. JVM-only
        target.plugins.withId("org.jetbrains.kotlin.jvm") {
            addJvmDependenciesIfNeeded(target, extension)
        }

        // 4. Compose Desktop / Multiplatform Compose
        target.plugins.withId("org.jetbrains.compose") {
            addComposeDesktopDependenciesIfNeeded(target, extension)
        }
        target.plugins.withId("org.jetbrains.kotlin.plugin.compose") {
            addComposeDesktopDependenciesIfNeeded(target, extension)
        }
    }

    private fun setupDependencySync(target: Project, extension: EllarixExtension) {
        // This set and the two flags are shared by every afterResolve callback and by the
        // verification task, so they use thread-safe types; resolution can run on more than one
        // thread.
        val verifiedResolvedConfigs = Collections.synchronizedSet(mutableSetOf<String>())
        val resolvedVerificationTriggered = AtomicBoolean(false)
        val resolvedVerificationFoundEllarix = AtomicBoolean(false)
        val verifyResolvedTask = target.registerResolvedVerificationTask(
            extension = extension,
            resolvedVerificationTriggered = resolvedVerificationTriggered,
            resolvedVerificationFoundEllarix = resolvedVerificationFoundEllarix,
        )

        // Reading extension values here sees what the build script assigned; reading them earlier
        // would see only defaults.
        target.afterEvaluate {
            // 1. Configuration Phase checks (Declared)
            runDeclaredDependencySync(target, extension)

            // Null handling differs per flag: an unset strictVerificationOnCheck counts as
            // enabled, but strictRequiresResolutionProof must be explicitly true.
            val shouldGuaranteeStrictProof = extension.dependencySyncMode.orNull ==
                EllarixDependencySyncMode.STRICT &&
                extension.strictVerificationOnCheck.orNull != false &&
                extension.strictRequiresResolutionProof.orNull == true

            if (shouldGuaranteeStrictProof) {
                tasks.matching { it.name == "check" }.configureEach {
                    dependsOn(verifyResolvedTask)
                }

                verifyResolvedTask.configure {
                    tasks.matching {
                        it.name.startsWith("generateEllarixConfig")
                    }.configureEach {
                        // this@configure is the verification task and this@configureEach is each
                        // generateEllarixConfig* task, so verification runs after every
                        // generator.
                        this@configure.dependsOn(this@configureEach)
                    }
                }
            }
        }

        // 2. Execution Phase checks (Resolved)
        target.configurations.configureEach {
            // afterResolve only fires for resolvable configurations, so the others are skipped.
            if (!isCanBeResolved) return@configureEach
            incoming.afterResolve {
                runResolvedDependencySync(
                    configurationName = name,
                    resolvedDependencies = this,
                    extension = extension,
                    verifiedResolvedConfigs = verifiedResolvedConfigs,
                    resolvedVerificationTriggered = resolvedVerificationTriggered,
                    resolvedVerificationFoundEllarix = resolvedVerificationFoundEllarix,
                )
            }
        }
    }

    private fun registerDependencyDoctorTask(target: Project) {
        target.tasks.register("ellarixDependencyDoctor") {
            group = "ellarix"
            description = "Diagnoses Ellarix dependency setup with recommended remediations."
        }
    }

    private fun runDeclaredDependencySync(target: Project, extension: EllarixExtension) {
        // An unset mode behaves as BEST_EFFORT; OFF disables the declared checks entirely.
        val mode = extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT
        if (mode == EllarixDependencySyncMode.OFF) return
        // Auto-remediation is on unless explicitly set to false.
        val autoRemediateDependencies = extension.dependencyAutoRemediation.orNull != false
        val verbose = extension.displayLogs.orNull == true

        target.configurations
            .filter { isDeclaredDependencySyncTarget(it.name) }
            .forEach { configuration ->
                val autoRemediated = if (autoRemediateDependencies) {
                    autoRemediateEllarixDependencies(target, configuration, verbose)
                } else {
                    emptyList()
                }
                // Issues from auto-remediation are reported before those still found in the
                // declared dependencies.
                val declaredIssues = autoRemediated + collectEllarixDependencyIssues(
                    configurationName = configuration.name,
                    dependencies = configuration.dependencies,
                )
                if (declaredIssues.isNotEmpty()) {
                    declaredIssues.forEach { issue ->
                        val levelPrefix = issue.severity.name
                        // Only DECLARED_WARNING is logged as a warning; every other severity is
                        // logged as an error.
                        if (issue.severity == DependencyIssueSeverity.DECLARED_WARNING) {
                            LOGGER.warn("[Ellarix] DEPENDENCY-SYNC [$levelPrefix] ${issue.message}")
                        } else {
                            LOGGER.error("[Ellarix] DEPENDENCY-SYNC [$levelPrefix] ${issue.message}")
                        }
                    }
                }
            }

        // The counterpart of the check in afterEvaluate: STRICT with proof required but check
        // wiring explicitly turned off only warns, because nothing will run the verification
        // automatically.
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

    private fun runResolvedDependencySync(
        configurationName: String,
        resolvedDependencies: ResolvableDependencies,
        extension: EllarixExtension,
        verifiedResolvedConfigs: MutableSet<String>,
        resolvedVerificationTriggered: AtomicBoolean,
        resolvedVerificationFoundEllarix: AtomicBoolean,
    ) {
        // add returns false when the name is already present, so each configuration is analysed
        // and reported at most once, however often afterResolve fires for it.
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

        // Only RESOLVED_ERROR issues are reported here; other severities from the analysis are
        // dropped.
        val resolvedIssues = analysis.issues.filter { it.severity == DependencyIssueSeverity.RESOLVED_ERROR }
        if (resolvedIssues.isEmpty()) {
            return
        }

        resolvedIssues.forEach { issue ->
            LOGGER.error("[Ellarix] DEPENDENCY-SYNC [${issue.severity.name}] ${issue.message}")
        }
        LOGGER.warn("[Ellarix] Run './gradlew ellarixDependencyDoctor -PkotzillaDoctor.mode=full' for detailed diagnostics.")

        // Only STRICT turns resolved issues into a build failure; BEST_EFFORT logs them and
        // continues.
        if (mode == EllarixDependencySyncMode.STRICT) {
            val details = resolvedIssues.joinToString("\n") { issue ->
                "- ${issue.message}\n  Remediation: ${issue.remediation}"
            }
            throw GradleException(
                "[Ellarix] Dependency sync strict mode failed for resolved configuration '$configurationName'.\n" +
                    "Detected Ellarix dependency issues after resolution:\n$details\n" +
                    "Run './gradlew ellarixDependencyDoctor -PkotzillaDoctor.mode=full' for detailed diagnostics."
            )
        }
    }

    private fun collectResolvedEllarixDependencyIssues(
        configurationName: String,
        resolvedDependencies: ResolvableDependencies,
    ): List<DependencyIssue> {
        return analyzeResolvedEllarixDependencies(
            configurationName = configurationName,
            resolvedDependencies = resolvedDependencies,
        ).issues
    }

    private enum class DependencyIssueSeverity {
        DECLARED_WARNING,
        RESOLVED_ERROR,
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
        // Upper-cases only the first character with Locale.ROOT so task names do not depend on the
        // machine locale, e.g. "freeDebug" gives "compileFreeDebugKotlin".
        val variantTaskNameSuffix = variantName
            ?.replaceFirstChar { first -> if (first.isLowerCase()) first.titlecase(Locale.ROOT) else first.toString() }
        val generatedSources = generateTask.flatMap { it.outputDir.map { dir -> "${dir.asFile}/**/*.kt" } }
        // With a null variantName this stays null and no Kotlin compile task is wired below.
        val kotlinCompileTasks = variantTaskNameSuffix?.let {
            setOf("compile${it}Kotlin", "kaptGenerateStubs${it}Kotlin")
        }
        target.tasks.configureKotlinJvmAndAndroidTasks { task ->
            if (kotlinCompileTasks?.contains(task.name) == true) {
                task.dependsOn(generateTask)
                (task as? SourceTask)?.source(generatedSources)
            }
        }

        target.tasks.withType(JavaCompile::class.java)
            .configureEach {
                if (this.name == "compile${variantTaskNameSuffix}JavaWithJavac") {
                    dependsOn(generateTask)
                }
            }

        // Class transforms read compiled output, so they must also run after generation for the
        // same variant.
        target.tasks.matching {
            it.name in setOf("transform${variantTaskNameSuffix}ClassesWithAsm", "transform${variantTaskNameSuffix}ClassesWithEllarixAsm")
        }
            .configureEach {
                dependsOn(generateTask)
            }
    }

}
