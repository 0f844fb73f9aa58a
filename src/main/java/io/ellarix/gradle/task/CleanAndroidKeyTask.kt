/*
 * Deletes a leftover ellarix.key from an Android assets directory and logs two warnings when it
 * does; if the directory or the file is missing, the action ends without doing anything.
 */
package io.ellarix.gradle.task

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask

@UntrackedTask(because = "Deletes key file from assets; must always run to ensure cleanup completes")
abstract class CleanAndroidKeyTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "cleanEllarixKey"
    }

    init {
        group = "Ellarix Platform"
        description = "Clean Ellarix Platform Android key file from assets"
    }

    /**
     * Marked internal, so the directory is not fingerprinted as an input; it must have a value
     * when the action runs, because asFile.get() reads it unconditionally.
     */
    @get:Internal
    abstract val assetsDir: DirectoryProperty

    @TaskAction
    fun deleteKeyFromAssets() {
        val dir = assetsDir.asFile.get()
        if (!dir.exists()) return

        val keyFile = dir.resolve("ellarix.key")
        if (keyFile.exists()) {
            logger.warn("[Ellarix] Cleaning legacy ellarix.key file from Android assets: ${keyFile.path}")
            logger.warn("[Ellarix] Modern plugin uses Kotlin source generation (GenerateEllarixConfigTask) instead.")
            // Only ellarix.key is removed; other asset files stay.
            keyFile.delete()
        }
    }
}
