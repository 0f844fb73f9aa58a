/*
 * Turns resolution results gathered elsewhere into a pass-or-fail decision. syncMode picks the
 * behaviour, and three flags say whether proof is demanded, whether any targeted configuration was
 * resolved, and whether an Ellarix dependency was seen there. The task declares no outputs, so it
 * runs every time and then throws a GradleException, logs at info level, or returns quietly.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.report.EllarixBuildReportService
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask

/**
 * Verifies Ellarix dependency presence using resolved dependency data.
 */
@UntrackedTask(because = "Verification task — result depends on build-time resolution state, not cacheable file outputs")
@EllarixInternalApi
abstract class EllarixVerifyResolvedDependenciesTask : DefaultTask() {
    init {
        group = "Ellarix Platform"
        description = "Verify Ellarix resolved dependency convergence"
    }

    @get:Input
    abstract val syncMode: Property<String>

    @get:Input
    abstract val strictRequiresProof: Property<Boolean>

    @get:Input
    abstract val verificationTriggered: Property<Boolean>

    @get:Input
    abstract val foundEllarix: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val scopeModeName: Property<String>

    /** Build report service. */
    @get:Internal
    internal abstract val buildReport: Property<EllarixBuildReportService>

    @TaskAction
    fun verify() {
        val mode = syncMode.get()
        // The string is compared exactly, so any other value reaches the checks below, but only
        // "STRICT" can change anything there.
        if (mode == "OFF") return

        val isStrict = mode == "STRICT"
        // Unset flags count as false, so under STRICT with proof a missing trigger or finding
        // fails the build rather than erroring in get().
        val requiresProof = strictRequiresProof.getOrElse(false)
        val isTriggered = verificationTriggered.getOrElse(false)
        val hasFoundEllarix = foundEllarix.getOrElse(false)
        // This default scope name appears only in the first error message.
        val scope = scopeModeName.getOrNull() ?: "RUNTIME_FOCUSED"

        // Only STRICT with proof required can fail. The trigger check comes first, so the message
        // tells "nothing resolved" apart from "resolved but no Ellarix dependency".
        if (isStrict && requiresProof) {
            if (!isTriggered) {
                throw GradleException(
                    "[Ellarix] STRICT dependency sync requires resolved dependency proof, but no targeted configuration was resolved in scope '$scope'.",
                )
            }
            if (!hasFoundEllarix) {
                throw GradleException(
                    "[Ellarix] STRICT dependency sync requires resolved dependency proof, but no Ellarix dependency was observed in targeted resolved configurations.",
                )
            }
        } else if (isStrict && !hasFoundEllarix) {
            // Without required proof, a STRICT build that saw no Ellarix dependency only logs at
            // info level, which Gradle hides unless run with --info.
            logger.info(
                "[Ellarix] STRICT dependency sync did not observe Ellarix dependencies in targeted resolved configurations. " +
                    "Enable 'strictRequiresResolutionProof = true' to fail this case.",
            )
        }
    }

    companion object {
        const val TASK_NAME: String = "ellarixVerifyResolvedDependencies"
    }
}
