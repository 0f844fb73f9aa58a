/*
 * Writes an ellarix.json skeleton with one entry per configured application id, leaving apiKey,
 * platform and name empty, unless the file already holds a usable key. Each allApplicationIds
 * entry is an id joined to its flavor by encodeApplicationIdFlavor and split back apart here. The
 * up-to-date check and the action apply the same rule through
 * EllarixConfigUtils.tryParseEllarixConfig: a file that parses and has at least one non-blank
 * apiKey is left alone.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class EllarixProjectFileTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "generateProjectFile"
        private const val SEPARATOR = "|"

        /**
         * Encode an applicationId with its flavor information for later parsing
         */
        fun encodeApplicationIdFlavor(applicationId: String, flavor: String): String =
            "$applicationId$SEPARATOR$flavor"

        /**
         * Decode an encoded string back to applicationId and flavor
         */
        private fun decodeApplicationIdFlavor(encoded: String): Pair<String, String> = encoded.split(SEPARATOR, limit = 2).let {
            // Splits at the first pipe only, so "com.app|free|x" yields ("com.app", "free|x"),
            // while input with no pipe yields an empty flavor.
            it[0] to (it.getOrNull(1) ?: "")
        }
    }

    @get:Input
    abstract val allApplicationIds: ListProperty<String>

    @get:OutputFile
    abstract val keysFile : RegularFileProperty

    @get:Input
    abstract val displayLogs: Property<Boolean>

    init {
        group = "Ellarix Platform"
        description = "Generate Ellarix Platform project file (ellarix.json)"

        // Forces a rerun until ellarix.json parses and holds at least one non-blank apiKey.
        outputs.upToDateWhen(::isUpToDate)
    }

    @TaskAction
    fun generateProjectFile() {
        // The order of this list decides which application becomes the default.
        val encodedIds = allApplicationIds.get()
        val keyFile = keysFile.get().asFile
        val existingConfig = if (keyFile.exists()) EllarixConfigUtils.tryParseEllarixConfig(keyFile) else null
        // A missing file, unparsable content or only blank keys all make this false, so keys that
        // have been filled in are never overwritten.
        val hasKeys = existingConfig?.keys?.any { it.apiKey.isNotBlank() } == true

        when {
            hasKeys -> {
                if (displayLogs.getOrElse(false)) {
                    logger.lifecycle("ellarix.json already exists and contains API keys. Skipping generation.")
                }
            }

            encodedIds.isNotEmpty() -> {
                // Parse encoded IDs with flavor information and create ApplicationConfig entries
                // First application should be default
                val allKeys = encodedIds.mapIndexed { index, encoded ->
                    val (actualAppId, flavor) = decodeApplicationIdFlavor(encoded)
                    // Only index 0 gets default = true; every later entry gets null rather than
                    // false.
                    ApplicationConfig(
                        apiKey = "",
                        applicationId = actualAppId,
                        platform = "",
                        applicationName = "",
                        flavor = flavor,
                        default = if (index == 0) true else null  // First app is default
                    )
                }

                val projectConfig = ProjectConfig(allKeys)

                val content = Files.json.encodeToString(ProjectConfig.serializer(), projectConfig)

                // Creates any missing parent directories before writing; the safe call covers a
                // path that has no parent.
                keyFile.parentFile?.mkdirs()
                keyFile.writeText(content)
                if (displayLogs.getOrElse(false)) {
                    logger.lifecycle("Generated ellarix.json for ${encodedIds.size} applications in root project")
                }
            }

            else -> {
                if (displayLogs.getOrElse(false)) {
                    logger.lifecycle("No applicationId found, skipping generation.")
                }
            }
        }
    }

    private fun isUpToDate(task: Task): Boolean {
        // An unset property, an absent file or unparsable content each reports out of date, so the
        // action runs again.
        val keyFile = keysFile.orNull?.asFile ?: return false
        if (!keyFile.exists()) return false
        val config = EllarixConfigUtils.tryParseEllarixConfig(keyFile) ?: return false
        return config.keys.any { it.apiKey.isNotBlank() }
    }
}
