/*
 * Reads the previously generated build ID, checks its format, and emits an EllarixVariantConfig
 * object whose init block registers that ID and the variant's minify flag. The build ID file is
 * the only file input. With PathSensitivity.NONE, only its content, not its location, affects
 * up-to-date checks and cache keys. The ID is embedded as a quoted string literal, and the minify
 * flag becomes true, false or null.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.internal.EllarixConfigUtils
import io.ellarix.gradle.internal.requireBuildIdFormat
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
@EllarixInternalApi
abstract class GenerateEllarixVariantConfigTask : DefaultTask() {

    init {
        group = "Ellarix Platform"
        description =
            "Generate EllarixVariantConfig.kt (per-variant build identity) for a KMP Android variant"
    }

    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val buildIdFile: RegularFileProperty

    /** Whether this variant is minified. */
    @get:Input
    @get:Optional
    abstract val minifyEnabled: Property<Boolean>

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun generate() {
        // Trimming drops a trailing newline before the check. The check runs before any directory
        // or file is created, so a rejected ID leaves nothing new in the output directory.
        val buildId = buildIdFile.get().asFile.readText().trim()
            .also { requireBuildIdFormat(it, buildIdFile.get().asFile.path) }
        // Emitted as "null" in the generated source when not set.
        val minify = minifyEnabled.orNull
        val pkg = outputDirectory.get().asFile.resolve("io/ellarix/generated").apply { mkdirs() }
        pkg.resolve(OUTPUT_FILE_NAME).writeText(source(buildId, minify))
    }

    /**
     * A null isMinified is written as the bare null literal rather than being replaced by a
     * default. true and false print as Kotlin literals.
     */
    private fun source(buildId: String, isMinified: Boolean?): String {
        // The escaped text is wrapped in double quotes here, so the template receives a complete
        // string literal rather than raw ID text.
        val buildIdLiteral = "\"${EllarixConfigUtils.escapeForKotlinString(buildId)}\""
        // trimIndent ignores the blank closing line when finding the common indent and removes it,
        // so the deeper closing delimiter does not shift the body.
        return """
        @file:Suppress("unused", "OPT_IN_USAGE", "OPT_IN_USAGE_ERROR")
        package io.ellarix.generated

        import io.ellarix.sdk.EllarixConfigRegistry

        /**
         * Per-variant Android build-identity override (buildId + minify state) for this KMP Android variant.
         * Loaded reflectively at startup; supersedes the shared commonMain identity for sessions and mapping.
         */
        internal object EllarixVariantConfig {
            init {
                EllarixConfigRegistry.registerAndroidVariantOverride(
                    buildId = $buildIdLiteral,
                    isMinified = ${isMinified?.toString() ?: "null"},
                )
            }
        }
                """.trimIndent()
    }

    companion object {
        const val TASK_NAME = "generateEllarixVariantConfig"
        const val OUTPUT_FILE_NAME = "EllarixVariantConfig.kt"
    }
}
