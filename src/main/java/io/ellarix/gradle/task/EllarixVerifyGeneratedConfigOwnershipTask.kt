package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Verifies that exactly one module on the runtime classpath owns a generated `ellarix`
 * resource. Both zero owners and multiple owners fail the build.
 *
 * Owners are collected from [generatedConfigOwnerProjects] and from the runtime classpath
 * artifacts that contain generated config. When the SDK is disabled, no check runs and
 * only the verified marker is written.
 */
@EllarixInternalApi
abstract class EllarixVerifyGeneratedConfigOwnershipTask : DefaultTask() {
    init {
        group = "Ellarix Platform"
        description = "Verify exactly one Ellarix generated config owner on the runtime classpath (zero or multiple owners both fail)"
        // The marker is the task's only declared output, so Gradle can treat the task as up to
        // date when inputs and classpath are unchanged.
        verifiedMarker.convention(project.layout.buildDirectory.file("ellarix/ownership-verified.marker"))
    }

    /** Path of the project that applied the plugin — used in error messages. */
    @get:Input
    abstract val projectPath: Property<String>

    /**
     * Module paths that contain generated config. Two or more distinct owners
     * fail the build.
     */
    @get:Input
    abstract val generatedConfigOwnerProjects: ListProperty<String>

    /**
     * Whether the Ellarix SDK is enabled for this build. When `false` (via `ellarix { enabled = false }`),
     * both ownership checks are skipped.
     */
    @get:Input
    abstract val ellarixEnabled: Property<Boolean>

    /**
     * Runtime classpath artifacts for the owning project, scanned for generated config.
     */
    @get:Classpath
    abstract val runtimeArtifacts: ConfigurableFileCollection

    /**
     * Holds only the text "verified". It is written after a passing check and also when the SDK is
     * disabled.
     */
    @get:OutputFile
    abstract val verifiedMarker: RegularFileProperty

    @TaskAction
    fun verify() {
        // With the SDK disabled, no owners are counted and neither failure can occur. The marker
        // is still written so the output exists.
        if (!ellarixEnabled.get()) {
            writeVerifiedMarker()
            return
        }
        // Project paths and artifact paths go into one list and are compared as plain
        // strings, so entries collapse only on exact equality. For example, [":shared"] plus
        // ["lib.jar", "lib.jar"] gives [":shared", "lib.jar"], which is two owners and fails.
        // Sorting keeps the error listing in the same order on every run.
        val owners = (generatedConfigOwnerProjects.get() + generatedConfigOwnerArtifacts())
            .distinct()
            .sorted()

        // Zero owners fails just as many owners do: the SDK needs exactly one ellarix.json.
        if (owners.isEmpty()) {
            val module = projectPath.get()
            throw GradleException(
                """
                [Ellarix] $module — ellarix.json not found on this module's runtime classpath.

                The Ellarix SDK cannot start without a configuration file.

                  (1) New setup — download ellarix.json from https://console.platform.example and place it in:
                        Single-module Android app:  this module's root directory (alongside build.gradle.kts)
                        Multi-module project:       the module that starts the SDK (e.g. :shared, :platform).
                                                    That module needs the Ellarix plugin applied — either apply it
                                                    once in the ROOT build script (auto-applies to all subprojects):
                                                      plugins { id("io.ellarix.ellarix-plugin") version "2.2.4" }
                                                    or apply that same block directly in the owning module.

                  (2) ellarix.json already exists in your project — check all three:
                        a) Find it:            find . -name ellarix.json -not -path '*/build/*'
                        b) Plugin applied?     The module that HAS ellarix.json needs the Ellarix plugin —
                                               applied in the root build script (auto-applies to subprojects)
                                               or directly in that module.
                        c) Dependency wired?   That module must be on $module's runtime classpath
                                               (listed under 'implementation' or 'api' dependencies).
                        d) Non-standard path?  Point the owning module at it explicitly:
                                               ellarix { projectFile = "path/to/ellarix.json" }

                  (3) Using Gradle isolated-projects mode (org.gradle.unsafe.isolated-projects=true)?
                        Cross-module inspection is unavailable in isolated-projects mode.
                        Place ellarix.json directly in this module, or suppress:
                          ellarix { enabled = false }
                """.trimIndent(),
            )
        }

        if (owners.size > 1) {
            val module = projectPath.get()
            // The joined list continues under the four-space indent of the first entry. For
            // example, [":a", ":b"] prints as "    :a\n    :b".
            val ownerList = owners.joinToString("\n    ")
            throw GradleException(
                "[Ellarix] $module — multiple modules on its runtime classpath each contain ellarix.json:\n" +
                    "    $ownerList\n" +
                    "\n" +
                    "Only ONE module per build should contain ellarix.json (or use ellarix { projectFile = \"...\" }).\n" +
                    "\n" +
                    "  To fix: remove ellarix.json from all but one module.\n" +
                    "    → Keep it in the module that starts the Ellarix SDK at runtime\n" +
                    "      (e.g. :shared, :platform, or $module itself for a single-module project).\n" +
                    "    → Modules used only for Compose route tracking can apply the plugin WITHOUT\n" +
                    "      ellarix.json — no configuration file is needed for route-only modules.\n" +
                    "\n" +
                    "  Suppress (SDK intentionally disabled):  ellarix { enabled = false }",
            )
        }

        // Reached only when exactly one distinct owner remains.
        writeVerifiedMarker()
    }

    private fun writeVerifiedMarker() {
        val marker = verifiedMarker.get().asFile
        // The build/ellarix directory may not exist yet. parentFile is null only for a bare file
        // name, and then nothing is created.
        marker.parentFile?.mkdirs()
        marker.writeText("verified")
    }

    /**
     * The whole path is kept, so two artifacts with the same name in different directories count
     * as two owners.
     */
    private fun generatedConfigOwnerArtifacts(): List<String> =
        runtimeArtifacts.files
            .filter(GeneratedConfigArtifactScanner::containsGeneratedConfig)
            .map { artifact -> artifact.path }

    companion object {
        const val TASK_NAME: String = "ellarixVerifyGeneratedConfigOwnership"
    }
}
