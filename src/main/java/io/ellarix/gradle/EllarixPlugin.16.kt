package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixDependencyDoctorMode
import io.ellarix.gradle.ext.EllarixDependencySyncMode
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixResolvedScopeMode
import io.ellarix.gradle.report.EllarixBuildReportService
import io.ellarix.gradle.task.EllarixVerifyResolvedDependenciesTask
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.Provider

public open class EllarixPlugin : Plugin<Project> {

    private var reportServiceProvider: Provider<EllarixBuildReportService>? = null

    private enum class ComposeNavigationCapability {
        NAV2,
        NAV3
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
        if (isDeclaredDependencySyncTarget(config.name)) {
            // Rewrites requested versions of managed io.ellarix modules while resolving. Sync
            // mode and auto-remediation are read per dependency at resolution time, so values set
            // on the extension after the plugin is applied still apply.
            config.resolutionStrategy.eachDependency { details ->
                val syncMode = extension.dependencySyncMode.orNull ?: EllarixDependencySyncMode.BEST_EFFORT
                if (syncMode == EllarixDependencySyncMode.OFF) return@eachDependency
                val autoRemediate = extension.dependencyAutoRemediation.orNull ?: true
                if (!autoRemediate) return@eachDependency
                val requested = details.requested
                if (requested.group != "io.ellarix") return@eachDependency
                if (requested.name !in ELLARIX_MANAGED_MODULES) return@eachDependency

                // The pinned version must match the one in the because() text. Requests already at
                // that version are left untouched.
                if (requested.version != "2.2.4") {
                    details.useVersion("2.2.4")
                    details.because("Ellarix dependency version aligned with io.ellarix.ellarix-plugin 2.2.4")
                }
            }
        }

        // afterResolve only fires for resolvable configurations, so there is nothing to hook on
        // the others.
        if (!config.isCanBeResolved) return

        config.incoming.afterResolve { resolvedDependencies ->
            val scopeMode = extension.resolvedScopeMode.orNull ?: EllarixResolvedScopeMode.RUNTIME_FOCUSED
            // The scope filter is read when resolution happens, not when the hook is registered.
            if (!isResolvedDependencySyncTarget(config, scopeMode)) return@afterResolve
            val configName = config.name
            runResolvedDependencySync(
                configName,
                resolvedDependencies,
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
        // The action reads live configurations from the project at execution time, which the
        // configuration cache cannot store.
        task.notCompatibleWithConfigurationCache("Diagnostic task that inspects live dependency configurations")
        // The field is read once, at configuration time. If it is still null here, the action
        // records nothing to the report service even if the field is set later.
        val reportService = reportServiceProvider

        task.doLast {
            val extension = target.extensions.findByType(EllarixExtension::class.java)
            val isDebugEnabled = extension?.displayLogs?.orNull ?: false
            val scopeMode = extension?.resolvedScopeMode?.orNull ?: EllarixResolvedScopeMode.RUNTIME_FOCUSED
            val doctorMode = resolveDoctorMode(target, extension, task)
            val failOnIssues = resolveDoctorFailOnIssues(target)
            val shouldCheckDeclared = doctorMode == EllarixDependencyDoctorMode.DECLARED ||
                doctorMode == EllarixDependencyDoctorMode.FULL
            val shouldCheckResolved = doctorMode == EllarixDependencyDoctorMode.RESOLVED ||
                doctorMode == EllarixDependencyDoctorMode.FULL

            // Sorting by name keeps the report order stable between runs.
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

                val resolvedIssues = if (shouldCheckResolved && isResolvedDependencySyncTarget(cfg, scopeMode)) {
                    // A resolution failure becomes a RESOLVED_ERROR finding instead of aborting
                    // the task. The remaining configurations are still reported, and the failure
                    // counts toward failOnIssues.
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

                // Duplicates are dropped only when both severity and message match. The same text
                // under both severities is reported twice.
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

            // Findings are always logged. Only the summary line depends on displayLogs.
            if (isDebugEnabled && findingsCount == 0) {
                task.logger.lifecycle("[Ellarix] DEPENDENCY-DOCTOR: no Ellarix dependency issues found")
            } else if (isDebugEnabled) {
                task.logger.lifecycle("[Ellarix] DEPENDENCY-DOCTOR: found $findingsCount issue(s)")
            }

            // The task throws only after every configuration has been reported, so one run shows
            // all issues.
            if (failOnIssues && findingsCount > 0) {
                throw GradleException(
                    "[Ellarix] dependency doctor failed because -PkotzillaDoctor.failOnIssues=true and " +
                        "$findingsCount issue(s) were found."
                )
            }
        }
    }

    private enum class DependencyIssueSeverity {
        DECLARED_WARNING,
        RESOLVED_ERROR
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
        // These providers read the shared flags when the property is queried. They reflect
        // afterResolve callbacks that ran before that point, not the state at configuration time.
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

        // Branch order matters. An explicit base SDK wins, then an explicit Compose SDK, then
        // detected Compose. If none of these matches and the base SDK is already declared, nothing
        // is added.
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
        if (!extension.autoAddDependencies.get()) return

        val dependencies = config.dependencies
        // External base SDK declarations are removed before the Compose check, so the base SDK and
        // the Compose SDK never stay declared side by side.
        removeExternalBaseSdkDependencies(dependencies)
        val hasManualComposeDependency = hasExternalEllarixDependency(
            dependencies,
            "ellarix-sdk-compose"
        )

        when {
            hasManualComposeDependency -> {
                // The exclusion is applied whether the Compose SDK was declared by hand or added
                // here.
                excludeBaseSdkFromComposeRuntime(config)
                if (extension.displayLogs.get()) {
                    LOGGER.info("[Ellarix] AUTO-DEPENDENCY: ellarix-sdk-compose already present")
                }
            }
            !hasDependency(dependencies, "io.ellarix", "ellarix-sdk-compose") -> {
                try {
                    config.dependencies.add(this.dependencies.create(dependency))
                    // Applied after the add, so the exclusion is only set up once the Compose
                    // dependency is actually in the configuration.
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
        if (!extension.autoAddDependencies.get()) return

        val capabilities = detectComposeNavigationCapabilities(this)
        // NAV2 and NAV3 are checked independently, so both integrations are added when both are
        // detected.
        if (capabilities.contains(ComposeNavigationCapability.NAV2)) {
            addEllarixModuleDependency(this, config, "ellarix-sdk-compose-navigation2", extension)
        }
        if (capabilities.contains(ComposeNavigationCapability.NAV3)) {
            addEllarixModuleDependency(this, config, "ellarix-sdk-compose-navigation3", extension)
        }
    }
}
