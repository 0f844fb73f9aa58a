package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixDependencyDoctorMode
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixResolvedScopeMode
import io.ellarix.gradle.task.EllarixVerifyResolvedDependenciesTask
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.artifacts.component.ModuleComponentSelector
import org.gradle.api.artifacts.result.UnresolvedDependencyResult
import org.gradle.api.attributes.Usage
import org.gradle.api.tasks.TaskProvider

@Suppress("UnstableApiUsage")
open class EllarixPlugin : Plugin<Project> {

    private enum class DependencyIssueSeverity {
        DECLARED_WARNING,
        RESOLVED_ERROR,
    }

    private fun analyzeResolvedEllarixDependencies(
        configurationName: String,
        resolvedDependencies: ResolvableDependencies,
    ): ResolvedDependencyAnalysis {
        val issues = mutableListOf<DependencyIssue>()
        var hasEllarixDependencies = false

        resolvedDependencies.resolutionResult.allDependencies.forEach { dependency ->
            val selector = dependency.requested as? ModuleComponentSelector ?: return@forEach
            if (selector.group == "io.ellarix" && selector.module in ELLARIX_MANAGED_MODULES) {
                hasEllarixDependencies = true
                // A failed Ellarix request still counts as having Ellarix dependencies, so
                // hasEllarixDependencies is true even when nothing resolved.
                if (dependency is UnresolvedDependencyResult) {
                    val requestedVersion = selector.version ?: "(unspecified)"

                    // Walk the cause chain (at most 10 levels, stopping on cycles) to find the root cause.
                    val rootCause = run {
                        var current: Throwable = dependency.failure
                        var depth = 0
                        val seen = mutableSetOf<Throwable>()
                        // seen.add returns false when a Throwable repeats, so a self-referencing
                        // cause chain ends the walk. The depth cap of 10 bounds long chains, and
                        // current is the deepest cause reached.
                        while (depth < 10 && seen.add(current)) {
                            val cause = current.cause ?: break
                            current = cause
                            depth++
                        }
                        current
                    }

                    val failureMessage = buildString {
                        append(dependency.failure.message ?: "unknown resolution error")
                        // The root cause is appended only when it is a different object with a
                        // non-blank message that differs from the top-level message, so the same
                        // text is not printed twice.
                        if (rootCause !== dependency.failure) {
                            if (!rootCause.message.isNullOrBlank() && rootCause.message != dependency.failure.message) {
                                append("\n    Root cause: ${rootCause::class.simpleName ?: "Unknown"}: $rootCause")
                            }
                        }
                    }

                    // Both the top-level failure and the root cause are checked, because either
                    // one may carry the variant-mismatch signal.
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

        // Linked map and set keep encounter order, so reported versions follow resolution order.
        val versionsByModule = linkedMapOf<String, MutableSet<String>>()
        resolvedDependencies.resolutionResult.allComponents.forEach { component ->
            val moduleVersion = component.moduleVersion ?: return@forEach
            if (moduleVersion.group == "io.ellarix" && moduleVersion.name in ELLARIX_MANAGED_MODULES) {
                hasEllarixDependencies = true
                versionsByModule.getOrPut(moduleVersion.name) { linkedSetOf() }.add(moduleVersion.version)
            }
        }

        // Both checks can fire for one module. For example, versions {2.2.3, 2.2.4} give a
        // multiple-versions issue and an unexpected-version issue.
        versionsByModule.forEach { (module, versions) ->
            if (versions.size > 1) {
                issues += DependencyIssue(
                    "Resolved configuration '$configurationName' contains multiple versions for '$module': ${versions.joinToString()}",
                    DependencyIssueSeverity.RESOLVED_ERROR,
                )
            }
            // A single resolved version other than 2.2.4 is also flagged, not only conflicts.
            if (versions.any { it != "2.2.4" }) {
                issues += DependencyIssue(
                    "Resolved configuration '$configurationName' contains '$module' version(s) ${versions.joinToString()} (expected 2.2.4)",
                    DependencyIssueSeverity.RESOLVED_ERROR,
                )
            }
        }

        if (versionsByModule.containsKey("ellarix-sdk") && versionsByModule.containsKey("ellarix-sdk-compose")) {
            issues += DependencyIssue(
                "Resolved configuration '$configurationName' contains both 'ellarix-sdk' and 'ellarix-sdk-compose'. Keep 'ellarix-sdk-compose' only for Compose runtime; it already provides the base SDK classes.",
                DependencyIssueSeverity.RESOLVED_ERROR,
            )
        }

        return ResolvedDependencyAnalysis(hasEllarixDependencies, issues)
    }

    /**
     * Exclusions run before the suffix test. So "testImplementation" is rejected even though it
     * ends in "implementation", while "debugApi" is accepted.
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
     * Unlike the declared check, test configurations are excluded here only in RUNTIME_FOCUSED
     * mode. Configurations that cannot be resolved are always excluded.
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

    private fun isNoMatchingVariantFailure(error: Throwable): Boolean {
        // The exception type is matched by simple name, and the message check ignores case.
        if (error::class.simpleName == "NoMatchingGraphVariantsException") return true
        return error.message?.contains("No matching variant", ignoreCase = true) ?: false
    }

    /**
     * Any one of three signals marks a configuration: its name, its Usage attribute, or a
     * commonizer attribute key.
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

    private fun registerResolvedVerificationTask(
        target: Project,
        extension: EllarixExtension,
        resolvedVerificationTriggered: AtomicBoolean,
        resolvedVerificationFoundEllarix: AtomicBoolean,
    ): TaskProvider<EllarixVerifyResolvedDependenciesTask> =
        target.tasks.register(
            "ellarixVerifyResolvedDependencies",
            EllarixVerifyResolvedDependenciesTask::class.java,
        ) { task ->
            task.group = "verification"
            task.description = "Verifies the resolved Ellarix dependencies."
        }

    private fun resolveDoctorMode(
        target: Project,
        extension: EllarixExtension?,
        task: Task,
    ): EllarixDependencyDoctorMode {
        // A missing extension and an unset dependencyDoctorMode both fall back to DECLARED.
        val defaultMode = extension?.run {
            dependencyDoctorMode.orNull ?: EllarixDependencyDoctorMode.DECLARED
        } ?: EllarixDependencyDoctorMode.DECLARED

        // A -PkotzillaDoctor.mode property overrides the extension setting.
        val propertyValue = target.providers.gradleProperty("ellarixDoctor.mode").orNull?.trim()
        // A value that is blank after trimming counts as absent.
        if (propertyValue.isNullOrEmpty()) return defaultMode

        val parsed = parseDoctorMode(propertyValue)
        if (parsed != null) return parsed

        // An invalid mode is only logged at info level and never fails the build.
        task.logger.info(
            "[Ellarix] Ignoring invalid -PkotzillaDoctor.mode='$propertyValue'. Expected one of: " +
                "${EllarixDependencyDoctorMode.entries.joinToString { mode -> mode.name }}."
        )
        return defaultMode
    }

    private fun parseDoctorMode(value: String): EllarixDependencyDoctorMode? {
        // Matching ignores case and surrounding spaces, so " declared " selects DECLARED.
        val normalized = value.trim().uppercase(Locale.ROOT)
        return EllarixDependencyDoctorMode.entries.firstOrNull { it.name == normalized }
    }

    private fun resolveDoctorFailOnIssues(target: Project): Boolean {
        // An absent property means false. Any value other than "true" in any case, such as "yes"
        // or "1", is also false.
        val rawValue = target.providers.gradleProperty("ellarixDoctor.failOnIssues").orNull ?: return false
        return rawValue.equals("true", ignoreCase = true)
    }

}
