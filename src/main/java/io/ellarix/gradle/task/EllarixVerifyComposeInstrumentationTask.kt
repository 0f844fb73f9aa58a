/*
 * Checks for missing Compose instrumentation, in this project or in the Compose-capable projects
 * it depends on, and warns about it. It learns every fact from input properties set elsewhere and
 * does no discovery itself. Each warning goes to the Gradle logger and, when the report service
 * property is present, to that service as well. The task declares no outputs and writes no files.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.report.EllarixBuildReportService
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * With no declared outputs, Gradle never treats the task as up to date, so both checks run each
 * time the task executes.
 */
@DisableCachingByDefault(
    because = "Diagnostic task has no outputs and records warnings into the build report"
)
@EllarixInternalApi
abstract class EllarixVerifyComposeInstrumentationTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description = "Verify Ellarix Compose compiler instrumentation wiring"
    }

    @get:Input
    abstract val projectPath: Property<String>

    @get:Input
    abstract val ellarixEnabled: Property<Boolean>

    @get:Input
    abstract val composeInstrumentation: Property<Boolean>

    @get:Input
    abstract val composeDetected: Property<Boolean>

    @get:Input
    abstract val compilerPluginWired: Property<Boolean>

    /**
     * Each entry is joined as given into the second warning, so order and any duplicates show up
     * in the message unchanged.
     */
    @get:Input
    abstract val dependentComposeProjectsMissingEllarix: ListProperty<String>

    /**
     * Internal keeps the service handle out of the task's inputs. When it is unset, warnings are
     * still logged but not recorded.
     */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    @TaskAction
    fun verify() {
        // An unset ellarixEnabled or composeInstrumentation counts as true, so the check runs
        // unless one is explicitly false.
        if (!ellarixEnabled.getOrElse(true) || !composeInstrumentation.getOrElse(true)) return

        // Both flags default to false, so this warning needs Compose to be positively detected. An
        // unset compilerPluginWired counts as not wired, so detected Compose with an unset flag
        // still warns.
        if (composeDetected.getOrElse(false) && !compilerPluginWired.getOrElse(false)) {
            val warning =
                "[Ellarix] Compose was detected in ${projectPath.get()}, but Ellarix compiler instrumentation was not wired. Ensure the project applies a supported Kotlin plugin and, for multi-module builds, apply io.ellarix.ellarix-plugin in the root project of this build (and in each included build that owns Compose route code), or apply io.ellarix.ellarix-plugin to each Compose module."
            logger.warn(warning)
            // The safe call lets the task run without a report service.
            buildReport.orNull?.recordWarning(warning)
        }

        // A null or empty list skips this warning. The two checks are independent, so one run can
        // emit both warnings.
        val uncoveredComposeProjects = dependentComposeProjectsMissingEllarix.orNull.orEmpty()
        if (uncoveredComposeProjects.isNotEmpty()) {
            // For example, [":feature:home", ":feature:cart"] appears in the message as
            // ":feature:home, :feature:cart".
            val composeProjectList = uncoveredComposeProjects.joinToString(", ")
            val warning = buildString {
                append("[Ellarix] ")
                append(projectPath.get())
                append(" depends on Compose-capable modules without active Ellarix Compose instrumentation: ")
                append(composeProjectList)
                append(". Compose navigation and screen tracking in those modules will be skipped. ")
                append("Apply io.ellarix.ellarix-plugin in the root project of this build (and in each included build that owns Compose route code), or apply io.ellarix.ellarix-plugin to each Compose module with ellarix.enabled=true and composeInstrumentation=true.")
            }
            logger.warn(warning)
            buildReport.orNull?.recordWarning(warning)
        }
    }

    companion object {
        const val TASK_NAME = "ellarixVerifyComposeInstrumentation"
    }
}
