/*
 * Removes a leftover ellarix.key from a KMP/Compose assets directory and logs two warnings before
 * deleting it; a missing directory or file ends the action silently.
 */
package io.ellarix.gradle.task

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask

/**
 * Untracked, so Gradle never marks this task up to date and the check for the file runs on every
 * invocation.
 */
@UntrackedTask(because = "Deletes key file from assets; must always run to ensure cleanup completes")
abstract class CleanComposeKeyTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "cleanEllarixComposeKey"
    }

    init {
        group = "Ellarix Platform"
        description = "Clean Ellarix Platform KMP/Compose key file from assets"
    }

    @get:Internal
    abstract val assetsDir: DirectoryProperty

    @TaskAction
    fun deleteKeyFromAssets() {
        val dir = assetsDir.asFile.get()
        if (!dir.exists()) return

        // The key file is resolved directly under assetsDir, not in any subfolder.
        val keyFile = dir.resolve("ellarix.key")
        if (keyFile.exists()) {
            logger.warn("[Ellarix] Cleaning legacy ellarix.key file from Compose resources: ${keyFile.path}")
            logger.warn("[Ellarix] Modern plugin uses Kotlin source generation (GenerateEllarixConfigTask) instead.")
            // Deletes only ellarix.key; sibling files are left untouched.
            keyFile.delete()
        }
    }
}
