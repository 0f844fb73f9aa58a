/*
 * Gradle task that writes an 'ellarix.key' file into a Compose resources directory. It requires
 * only a non-blank API key, unlike the Android task. It makes sure the directory and file exist,
 * reads the file through KeyContainer, and stops early when the stored apiKey and version match
 * the configured ones. Otherwise it overwrites the file with a newly built container.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.sdk.KeyContainer
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class ComposeKeyTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "generateComposeKey"
        const val ERROR_NO_KEY = "Can't generate 'ellarix.key' file, no key has been found."
    }

    private var useSecuredKey = false

    init {
        group = "Ellarix Platform"
        description = "Generate Ellarix Platform KMP/Compose key file in assets"
        // The task never counts as up to date, so the match check below decides whether the file
        // changes.
        outputs.upToDateWhen { false }
    }

    @get:Input
    abstract val apiKey: Property<String>

    @get:Input
    abstract val version: Property<String>

    @get:Input
    abstract val apiKeySource: Property<ApiKeySource>

    @get:OutputDirectory
    abstract val composeResourcesDir: DirectoryProperty

    @TaskAction
    fun generateKeyInAssets() {
        val key = apiKey.getOrElse("")
        // The local version shadows the property, so this.version is needed to reach the Property.
        val version = this.version.getOrElse("")

        if (key.isBlank()) {
            EllarixPlugin.LOGGER.error(ERROR_NO_KEY)
            throw GradleException(ERROR_NO_KEY)
        }

        val assetsDirFile = composeResourcesDir.asFile.get()
        if (!assetsDirFile.exists()) {
            assetsDirFile.mkdirs()
        }
        val keyFile = File(assetsDirFile, "ellarix.key")

        if (!keyFile.exists()) {
            // An empty file keeps readText from failing on a first run.
            keyFile.createNewFile()
        }

// !!! Check if key already exists in case of generating Key
        val currentContent = keyFile.readText()
        val kc = KeyContainer(currentContent)
        val open = kc.open().getOrNull()
        // With a non-blank key, a null open result never matches, so unreadable content gets
        // replaced.
        if (open?.apiKey == key && open?.version == version) {
            println("Skipping Ellarix key generation from: ${apiKeySource.get()} - key already exists in compose Resources")
            return
        }

        EllarixPlugin.LOGGER.info("Generating Ellarix key from configuration: ${apiKeySource.get()}")

        val ellarixKey = KeyContainer.build(version, apiKey = key)

        keyFile.writeText(ellarixKey.toString())

        println("Generated api key for compose Resources directory: ${keyFile.path}")
    }
}
