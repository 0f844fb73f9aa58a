/*
 * Gradle task that writes an 'ellarix.key' file into an Android assets directory. It checks that
 * key and application id are set, creates the directory and file if needed, and reads the file
 * through KeyContainer. It skips the write when the stored apiKey and version already match;
 * otherwise it overwrites the file with a freshly built container.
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

abstract class AndroidKeyTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "generateAndroidAssetsKey"
        const val ERROR_NO_KEY = "Can't generate 'ellarix.key' file, no key has been found."
    }

    private var useSecuredKey = false

    init {
        group = "Ellarix Platform"
        description = "Generate Ellarix Platform Android key file in assets"
        // The task is never up to date, so this action runs on every build; the content comparison
        // below is what prevents needless rewrites.
        outputs.upToDateWhen { false }
    }

    @get:Input
    abstract val applicationId: Property<String>

    @get:Input
    abstract val apiKey: Property<String>

    @get:Input
    abstract val version: Property<String>

    @get:Input
    abstract val apiKeySource: Property<ApiKeySource>


    @get:OutputDirectory
    abstract val assetsDir: DirectoryProperty

    @TaskAction
    fun generateKeyInAssets() {
        val key = if (apiKey.getOrElse("").isNotBlank()) apiKey.getOrElse("") else ""
        // The application id is only validated and printed; it is never written into the key file.
        val appId = if (applicationId.getOrElse("").isNotBlank()) applicationId.get() else ""

        if (key.isBlank() || appId.isBlank()) {
            EllarixPlugin.LOGGER.error(ERROR_NO_KEY)
            throw GradleException(ERROR_NO_KEY)
        }

        val assetsDirFile = assetsDir.asFile.get()
        if (!assetsDirFile.exists()) {
            assetsDirFile.mkdirs()
        }

        val keyFile = File(assetsDirFile, "ellarix.key")

        if (!keyFile.exists()) {
            // Creating an empty file lets readText succeed on a first run.
            keyFile.createNewFile()
        }

// !!! Check if key already exists in case of generating Key
        val currentContent = keyFile.readText()
        val kc = KeyContainer(currentContent)
        val open = kc.open().getOrNull()
        // Because key is non-blank, a null open result fails this test and the file is rewritten.
        // A stored version that differs from the configured one also forces regeneration.
        if (open?.apiKey == key && open?.version == version.getOrElse("")) {
            println("Skipping Ellarix key generation from: ${apiKeySource.get()} - key already exists for '$appId'")
            return
        }

        EllarixPlugin.LOGGER.info("Generating Ellarix key from configuration: ${apiKeySource.get()}")

        val ellarixKey = KeyContainer.build(version = version.getOrElse(""), apiKey = key)

        // writeText replaces the whole file content.
        keyFile.writeText(ellarixKey.toString())

        println("Generated api key for '$appId' in assets directory: ${keyFile.path}")
    }
}
