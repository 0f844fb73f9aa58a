/*
 * Creates a fresh build ID, writes it as the whole content of one output file, and logs it. The
 * action reads none of the file inputs. They only tell Gradle when to rerun, so a change to
 * sources, compile classpath, ProGuard files or variant name yields a new ID. When nothing has
 * changed, Gradle can skip the task or restore the earlier ID from cache.
 */
package io.ellarix.gradle.task

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.gradle.internal.generateBuildId
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
@EllarixInternalApi
abstract class GenerateEllarixBuildIdTask : DefaultTask() {

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sources: ConfigurableFileCollection

    /**
     * Treated as a classpath, so the order of entries counts towards the inputs.
     */
    @get:Classpath
    abstract val compileClasspath: ConfigurableFileCollection

    /**
     * PathSensitivity.NONE means only the contents of the ProGuard files matter. Renaming or
     * moving them does not rerun the task.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val proguardConfiguration: ConfigurableFileCollection

    @get:Input
    @get:Optional
    abstract val variantName: Property<String>

    @get:OutputFile
    abstract val buildIdFile: RegularFileProperty

    @TaskAction
    fun generate() {
        val buildId = generateBuildId()
        val out = buildIdFile.get().asFile
        // The safe call covers a file with no parent. mkdirs creates a build directory that does
        // not exist yet before the write.
        out.parentFile?.mkdirs()
        out.writeText(buildId)

        // A null or blank variant gives an empty suffix. For "release", the log reads "Build ID
        // regenerated for release: " followed by the ID.
        val variantSuffix = variantName.orNull
            ?.takeIf { it.isNotBlank() }
            ?.let { " for $it" }
            .orEmpty()
        logger.lifecycle("[Ellarix] Build ID regenerated${variantSuffix}: $buildId")
    }

    companion object {
        const val TASK_NAME = "generateEllarixBuildId"
        const val BUILD_ID_FILENAME = "ellarix-build-id.txt"
        const val BUILD_ID_MAPPING_COMMENT_PREFIX = "# ellarix_build_id:"
    }
}
