package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.report.EllarixLogger
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.ProjectDependency

open class EllarixPlugin : Plugin<Project> {
    companion object {
        /**
         * Every managed module is aligned to this version, both when auto-adding and when
         * remediating.
         */
        private const val ELLARIX_PLUGIN_VERSION = "2.2.4"
        private val ELLARIX_MANAGED_MODULES = setOf(
            "ellarix-sdk",
            "ellarix-sdk-compose",
            "ellarix-compose-core",
            "jankstats",
            "ellarix-compose-navigation-androidx",
            "ellarix-android-core",
        )
        /**
         * A subset of the managed modules, leaving out ellarix-sdk and jankstats.
         */
        private val ELLARIX_COMPOSE_STACK_MODULES = setOf(
            "ellarix-sdk-compose",
            "ellarix-compose-core",
            "ellarix-compose-navigation-androidx",
            "ellarix-android-core",
        )
        private val LOGGER = EllarixLogger(System.out)
    }

    private enum class DependencyIssueSeverity {
        DECLARED_WARNING,
        RESOLVED_ERROR,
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

        val ellarixDeps = dependencies
            .filter { dep ->
                dep !is ProjectDependency && dep.group == "io.ellarix" && dep.name in ELLARIX_MANAGED_MODULES
            }
            .toList()

        // With no managed Ellarix coordinates, the configuration is left untouched and no issues
        // are reported.
        if (ellarixDeps.isEmpty()) return remediationIssues

        // Only ExternalModuleDependency entries are mutated. Other matching dependency types are
        // reported as warnings and left in place.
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
            val currentVersion = dep.version
            // Without a declared version, the entry is neither rewritten nor counted for
            // deduplication.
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
                    // Deduplication applies only among entries already at the plugin version, and
                    // the first one is kept. Stale duplicates collapse through the toAdd set
                    // instead.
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
        // Compose is detected from any matching declaration, including unsupported or unversioned
        // ones, as well as from a queued upgrade.
        if (hasCompose) {
            excludeBaseSdkFromComposeRuntime(configuration)

            // ellarix-sdk-compose already includes ellarix-sdk, so direct base declarations are dropped.
            val baseDeps = supportedEllarixDeps
                .filter { it.name == "ellarix-sdk" }
            if (baseDeps.isNotEmpty()) {
                toRemove.addAll(baseDeps)
                // Drops the queued upgrade of the base SDK, which would otherwise bring back the
                // entry just removed.
                toAdd.remove("io.ellarix:ellarix-sdk:$ELLARIX_PLUGIN_VERSION")
                if (verbose) {
                    LOGGER.info("[Ellarix] DEPENDENCY-SYNC: Removing direct ellarix-sdk from $configurationName because ellarix-sdk-compose already includes it")
                }
            }

            // Unsupported base entries cannot be removed, so the conflict is only reported.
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

        // Removals run before additions, so a stale declaration of the same module no longer
        // counts when the existence check below runs. Otherwise a version upgrade would remove the
        // old entry and never add the new one.
        toRemove.forEach { dependencies.remove(it) }
        toAdd.forEach { notation ->
            val (group, name, _) = notation.split(":", limit = 3)
            if (!hasDependency(dependencies, group, name)) {
                dependencies.add(target.dependencies.create(notation))
            }
        }
        // The added count is the number of queued notations, which can be higher than the number
        // actually added if some were already present.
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
            // Identical repeated declarations are counted here even when they share a version.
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
            // This fires even for a single declaration whose version differs from the plugin
            // version.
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

    private fun addBaseSdkDependency(target: Project, extension: EllarixExtension) {
        val dependency = "io.ellarix:ellarix-sdk:$ELLARIX_PLUGIN_VERSION"
        // Multiplatform projects get the dependency in the common source set. Other projects use
        // the plain implementation configuration.
        val configName = if (isKotlinMultiplatformProject(target)) "commonMainImplementation" else "implementation"
        this.configureAutoDependencyInjection(target, arrayOf(configName)) { config ->
            addBaseSdkDependencyAction(extension, target, dependency, configName, config)
        }
    }

    private fun removeExternalBaseSdkDependencies(dependencies: DependencySet) {
        dependencies
            .filter { dep -> dep !is ProjectDependency && dep.group == "io.ellarix" && dep.name == "ellarix-sdk" }
            .forEach { dep -> dependencies.remove(dep) }
    }

    private fun addComposeSdkDependency(target: Project, extension: EllarixExtension) {
        val dependency = "io.ellarix:ellarix-sdk-compose:$ELLARIX_PLUGIN_VERSION"
        val configName = if (isKotlinMultiplatformProject(target)) "commonMainImplementation" else "implementation"
        this.configureAutoDependencyInjection(target, arrayOf(configName)) { config ->
            addComposeSdkDependencyAction(extension, target, dependency, configName, config)
        }

        // Whenever the Compose SDK is added, the navigation dependencies are added as well.
        this.addComposeNavigationSdkDependencies(target, extension)
    }

    private fun addComposeNavigationSdkDependencies(target: Project, extension: EllarixExtension) {
        val configName = if (isKotlinMultiplatformProject(target)) "commonMainImplementation" else "implementation"
        this.configureAutoDependencyInjection(target, arrayOf(configName)) { config ->
            addComposeNavigationSdkDependenciesAction(extension, target, config)
        }
    }

    private fun hasManualComposeStackDependency(dependencies: DependencySet): Boolean {
        return ELLARIX_COMPOSE_STACK_MODULES.any { module ->
            hasExternalEllarixDependency(dependencies, module)
        }
    }

    private fun addEllarixModuleDependency(target: Project, config: Configuration, moduleName: String, extension: EllarixExtension) {
        val dependencies = config.dependencies
        // The module is skipped if it is already declared, so an existing version is never
        // overridden here.
        if (hasExternalEllarixDependency(dependencies, moduleName)) return
        if (hasDependency(dependencies, "io.ellarix", moduleName)) return

        val dependency = "io.ellarix:$moduleName:$ELLARIX_PLUGIN_VERSION"
        // A failure to create or add the dependency is logged and does not fail the build.
        try {
            config.dependencies.add(target.dependencies.create(dependency))
            if (extension.displayLogs.get()) LOGGER.info("[Ellarix] AUTO-DEPENDENCY: Added $dependency to ${config.name}")
        } catch (e: Exception) {
            LOGGER.warn("Failed to auto-add $moduleName dependency: $e")
        }
    }

    private fun addAndroidComposeFeatureDependencies(target: Project, extension: EllarixExtension) {
        // Deferred until the project is evaluated, so the project's own setup is in place first.
        target.afterEvaluate { project ->
            addAndroidComposeFeatureDependenciesAction(target, extension, project)
        }
    }

    private fun addComposeAndroidJankStatsDependency(target: Project, extension: EllarixExtension) {
        // Whichever of these configurations exist receive the action.
        this.configureAutoDependencyInjection(target, arrayOf("androidMainImplementation", "implementation")) { config ->
            addComposeAndroidJankStatsDependencyAction(extension, target, config)
        }
    }

    private fun configureAutoDependencyInjection(target: Project, configNames: Array<String>, action: (Configuration) -> Unit) {
        // matching plus configureEach also applies the action to matching configurations created
        // later.
        target.configurations.matching { config ->
            configNames.any { configName -> config.name == configName }
        }.configureEach { config ->
            configureEachAction(target, action, config)
        }
    }
}
