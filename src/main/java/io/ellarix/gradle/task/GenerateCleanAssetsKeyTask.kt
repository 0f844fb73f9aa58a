/*
 * Gradle task that deletes ellarix.key from the assets directory on every run, because up-to-date
 * checks are turned off.
 */
package io.ellarix.gradle.task

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class GenerateCleanAssetsKeyTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description = "Clean Ellarix Platform Android key file from assets"
        outputs.upToDateWhen { false }
    }

    @get:Internal
    abstract val assetsDir: DirectoryProperty

    @TaskAction
    fun deleteKeyFromAssets() {
        val dir = assetsDir.asFile.get()
        if (!dir.exists()) {
            println("No Ellarix key to clean")
        } else {
            val keysFile = File(dir, "ellarix.key")
            println("Delete Ellarix key: $keysFile")
            // File.delete() returns false rather than throwing when the file is absent, so a
            // missing key only prints the message.
            keysFile.delete()
        }
    }

    companion object {
        const val TASK_NAME = "cleanEllarixKey"
    }
}
