/*
 * Gradle task that serializes a ProjectConfig holding SDK.version and one ApplicationConfig per
 * applicationId into keysFile, using the shared Files.json encoder. Every entry has empty appKey,
 * appName and koinContainer. Only the first id in list order is marked isMainApp = true, and the
 * rest carry null.
 */
package io.ellarix.gradle.task

import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import io.ellarix.sdk.SDK
import kotlinx.serialization.encodeToString
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class GenerateProjectFileTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description = "Generate Ellarix Platform project file (ellarix.json)"
        // Never up to date, so ellarix.json is rewritten on every run that has ids.
        outputs.upToDateWhen { false }
    }

    @get:Input
    abstract val allApplicationIds: ListProperty<String>

    @get:OutputFile
    abstract val keysFile: RegularFileProperty

    @TaskAction
    fun generateProjectFile() {
        val allApplicationIds = allApplicationIds.get()

        val targetFile = keysFile.get().asFile

        // With no ids nothing is written, and any existing ellarix.json is kept as it is.
        if (allApplicationIds.isNotEmpty()) {
            // appCount is incremented before each entry is built, so for ids [a, b, c] it reads 1,
            // 2 and 3, and only a is marked as the main app.
            var appCount = 0
            val allApps = allApplicationIds.map {
                appCount++
                ApplicationConfig(
                    appKey = "",
                    appId = it,
                    appName = "",
                    koinContainer = "",
                    isMainApp = if (appCount == 1) true else null
                )
            }

            val jsonProject = Files.json.encodeToString(
                ProjectConfig(
                    version = SDK.version,
                    applications = allApps
                )
            )

            // writeText replaces the whole file, so entries from an earlier run whose ids are no
            // longer listed are dropped.
            targetFile.writeText(jsonProject)
            println("Generated ellarix.json for ${allApplicationIds.size} applications in root project")
        } else {
            println("No applicationId found, skipping generation.")
        }
    }

    companion object {
        const val TASK_NAME = "generateProjectFile"
    }

}
