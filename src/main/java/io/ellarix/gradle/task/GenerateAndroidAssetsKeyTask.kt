/*
 * Gradle task that makes sure ellarix.key exists in the assets directory and rewrites it with a
 * container built for applicationId unless KeyContainerBuilder verifies the current content
 * against the key. A blank key or id fails the build before any file is touched. The file is
 * created empty first, so on a first run verify() sees empty text.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.sdk.KeyContainerBuilder
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Writes or refreshes ellarix.key in the assets directory so it holds a container for the
 * configured key and applicationId.
 */
abstract class GenerateAndroidAssetsKeyTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description = "Generate Ellarix Platform Android key file in assets"
        // Returning false turns off up-to-date checks, so the action runs and re-checks the file
        // on every build even when inputs are unchanged.
        outputs.upToDateWhen { false }
    }

    @get:Input
    abstract val applicationId: Property<String>

    @get:Input
    abstract val apiKey: Property<String>

    @get:Input
    abstract val apiKeySource: Property<ApiKeySource>

    @get:OutputDirectory
    abstract val assetsDir: DirectoryProperty

    @TaskAction
    fun generateKeyInAssets() {

        // Unset properties become empty strings, so one blank check covers both unset and empty
        // values; for example, an unset apiKey yields "" and fails below.
        val keyInput = apiKey.getOrElse("")
        val appId = applicationId.getOrElse("")

        if (keyInput.isBlank() || appId.isBlank()) {
            EllarixPlugin.LOGGER.error(ERROR_NO_KEY)
            throw GradleException(ERROR_NO_KEY)
        }

        val dir = assetsDir.asFile.get()
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val keysFile = File(dir, "ellarix.key")
        // An empty file lets readText run without a missing-file branch.
        if (!keysFile.exists()) {
            keysFile.createNewFile()
        }

        val currentContent = keysFile.readText()

        val kb = KeyContainerBuilder(keyInput, currentContent)

        // A true result leaves the file as it is; false replaces its whole content with the new
        // container.
        if (kb.verify()) {
            println("Skipping Ellarix key generation from: ${apiKeySource.get()} - key already exists for '$appId'")
        } else {
            EllarixPlugin.LOGGER.info("Generating Ellarix key from configuration: ${apiKeySource.get()}")

            val fileContent = kb.buildContainer(appId)
            keysFile.writeText(fileContent)

            println("Generated api key for '$appId' in assets directory: ${keysFile.path}")
        }
    }

    companion object {
        const val TASK_NAME = "generateAndroidAssetsKey"
        const val ERROR_NO_KEY = "Can't generate 'ellarix.key' file, no key has been found."
    }
}
