package io.ellarix.gradle.internal

import io.ellarix.gradle.compat.namedCompat
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.GenerateEllarixBuildIdTask
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Shared mechanics for registering the Ellarix build-id task and wiring it into a variant
 * build (source tracking, ProGuard rules, classpath view, R8 mapping embed + build-id sidecar).
 */

private val LOGGER = EllarixLogger("Ellarix")

/** `artifactType` attribute value requested from the classpath configuration's artifact view. */
private const val ANDROID_CLASSES_JAR_TYPE = "android-classes-jar"

/**
 * Registers `generateEllarixBuildId<suffix>` once; an already registered task of that name is
 * returned as is.
 *  - Always tracks [productionSources].
 *  - Tracks the module-local ProGuard rules when [variant] is non-null.
 *  - Adds `<classpathConfigName>`'s classes-jar view as a classpath input when
 *    [classpathConfigName] is non-null and the configuration exists (otherwise warns and
 *    proceeds, sources-only).
 *  - Sets the task's variant name when [variantLabel] is non-null.
 *
 * [outputContext] is the output-dir key: the build id is written to
 * `build/ellarix/<outputContext>/ellarix-build-id.txt`.
 */
fun Project.registerBuildIdTask(
    taskSuffix: String,
    outputContext: String,
    variantLabel: String?,
    classpathConfigName: String?,
    variant: AndroidVariantModel? = null,
    productionSources: FileCollection,
): TaskProvider<GenerateEllarixBuildIdTask> {
    val taskName = "generateEllarixBuildId$taskSuffix"
    // Gradle rejects registering a second task with the same name, so a repeat call returns the
    // existing task and all of its other arguments, including outputContext, are ignored.
    return if (taskName in tasks.names) {
        tasks.named(taskName, GenerateEllarixBuildIdTask::class.java)
    } else {
        tasks.register(taskName, GenerateEllarixBuildIdTask::class.java) {
            sources.from(productionSources)
            if (variant != null) {
                proguardConfiguration.from(resolveProjectProguardFiles(variant))
            }
            if (classpathConfigName != null) {
                val cfg = configurations.findByName(classpathConfigName)
                if (cfg != null) {
                    val view = cfg.incoming.artifactView {
                        // Lenient resolution drops artifacts that can't be resolved as classes
                        // jars instead of failing, so the classpath input may be partial.
                        isLenient = true
                        attributes.attribute(
                            ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE,
                            ANDROID_CLASSES_JAR_TYPE,
                        )
                    }
                    // Only the artifact view's files are added here; the configuration itself is
                    // resolved later, when Gradle reads the task's inputs.
                    compileClasspath.from(view.files)
                } else {
                    LOGGER.warn(
                        "[Ellarix] '$classpathConfigName' not found for $taskName; " +
                            "build id tracks sources only."
                    )
                }
            }
            variantLabel?.let { variantName.set(it) }
            buildIdFile.set(layout.buildDirectory.file("ellarix/$outputContext/ellarix-build-id.txt"))
        }
    }
}

/**
 * Production source directories the build-id task tracks, built from `variant.buildTypeName` +
 * `variant.productFlavors` and the conventional `src/<dim>` layout: `src/main`, the build type,
 * each flavor (alone and combined with the build type) and the cumulative flavor prefixes.
 */
fun Project.conventionalAndroidProductionSources(variant: AndroidVariantModel): FileCollection {
    val projectDir = layout.projectDirectory
    val buildType = variant.buildTypeName
    val buildTypeCap = buildType.replaceFirstChar { it.uppercase() }
    val dirs = mutableListOf<Directory>()
    dirs += projectDir.dir("src/main")
    dirs += projectDir.dir("src/$buildType")
    for (flavor in variant.productFlavors) {
        dirs += projectDir.dir("src/$flavor")
        dirs += projectDir.dir("src/$flavor$buildTypeCap") // flavor × buildType combined source set
    }
    // Cumulative flavor-dimension prefixes: for flavors [free, dev, demo] emit src/freeDev,
    // src/freeDevDebug, src/freeDevDemo, src/freeDevDemoDebug, ….
    for (n in 2..variant.productFlavors.size) {
        // This loop runs only for two or more flavors. With n = 1 it would repeat src/<flavor>,
        // which the loop above already adds.
        val pref = variant.productFlavors.take(n)
            .mapIndexed { seg, f ->
                if (seg == 0) f else f.replaceFirstChar { it.uppercase() }
            }
            .joinToString("")
        dirs += projectDir.dir("src/$pref")
        dirs += projectDir.dir("src/$pref$buildTypeCap")
    }
    return files(dirs)
}

/**
 * Production source directories of a KMP project: the `srcDirs` of every `*Main` source set's
 * `kotlin` directory set, read reflectively. Falls back to `src/commonMain` (with a warning) when
 * the source-set model is unreadable or the reflective walk fails.
 */
fun Project.kmpProductionSources(kmpExtension: Any): FileCollection {
    return try {
        // A null or non-Iterable sourceSets value makes this return leave the whole function with
        // the commonMain-only fallback.
        val sourceSets = kmpExtension.readProperty("sourceSets") as? Iterable<*>
            ?: return kmpSourcesFallback("KMP sourceSets model unreadable")
        val dirs = mutableListOf<File>()
        // Source sets with no readable name count as "" and are skipped. Only names ending in
        // "Main" are kept, so test sets such as commonTest stay out.
        for (sourceSet in sourceSets.filterNotNull().filter {
            (it.readStringProperty("name") ?: "").endsWith("Main")
        }) {
            // A source set without a kotlin directory set adds nothing and the walk goes on.
            val kotlin = sourceSet.readProperty("kotlin") ?: continue
            dirs += (kotlin.readProperty("srcDirs") as? Iterable<*>)
                ?.filterNotNull()
                ?.filterIsInstance<File>()
                .orEmpty()
        }
        files(dirs)
    } catch (t: Throwable) {
        // Catch Throwable so any plugin-internal error falls back instead of breaking the build.
        t.throwIfFatalGradleFailure()
        kmpSourcesFallback("KMP source-set reflection failed: ${t.message ?: t.javaClass.simpleName}")
    }
}

private fun Project.kmpSourcesFallback(reason: String): FileCollection {
    LOGGER.warn(
        "[Ellarix] $reason" +
            "; build id tracks src/commonMain only — changes in other source sets may not " +
            "regenerate it."
    )
    // This directory is tracked even when it doesn't exist on disk.
    return files(layout.projectDirectory.dir("src/commonMain"))
}

/**
 * Module-local ProGuard rules from the application's default config, the variant's build type,
 * and each product flavor, excluding files under the build directory.
 */
private fun Project.resolveProjectProguardFiles(variant: AndroidVariantModel): List<File> {
    val androidExtension = findAndroidExtension(AndroidPluginKind.APPLICATION) ?: return emptyList()
    val buildDir = layout.buildDirectory.get().asFile
    val dimensions = mutableListOf<Any?>(androidExtension.readProperty("defaultConfig"))
    androidExtension.readProperty("buildTypes").invokeMethod(
        "findByName",
        variant.buildTypeName
    ).let { dimensions += it }
    for (flavorName in variant.productFlavors) {
        androidExtension.readProperty("productFlavors").invokeMethod("findByName", flavorName)
            .let { dimensions += it }
    }
    // Order is defaultConfig, build type, then flavors. A file listed by several of them is kept
    // once, and files under the build directory are never tracked.
    return dimensions.flatMap { dimension ->
        ((dimension.readProperty("proguardFiles") as? Collection<*>) ?: emptyList<Any?>())
            .filterIsInstance<File>()
    }.filterNot { it.isUnderBuildDir(buildDir) }.distinct()
}

/**
 * True when [this] file lies under [buildDir], comparing canonical paths (absolute ones when
 * canonicalization fails).
 */
fun File.isUnderBuildDir(buildDir: File): Boolean =
    canonicalOrAbsolute().toPath().startsWith(buildDir.canonicalOrAbsolute().toPath())

/**
 * canonicalFile can throw on I/O errors. The absolute path still lets the comparison run, but
 * symlinks are then left unresolved.
 */
private fun File.canonicalOrAbsolute(): File = try {
    canonicalFile
} catch (t: Throwable) {
    t.throwIfFatalGradleFailure()
    absoluteFile
}

/**
 * After the variant's `minify<Variant>WithR8` task runs, writes the build id as a sidecar file next
 * to `mapping.txt` and appends a build-id marker line to `mapping.txt` unless one is already there.
 * Failures are logged and never fail the build.
 */
fun Project.embedBuildIdIntoR8Output(variant: AndroidVariantModel, buildIdFile: Provider<RegularFile>) {
    // Only the first character is upper-cased, so variant "freeDebug" matches task
    // "minifyFreeDebugWithR8".
    val variantName = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    val mappingFile = variant.mappingFileProvider
        ?: layout.buildDirectory.file(defaultMappingFilePath(variant))
    val marker = "# ellarix_build_id:"
    val sidecarName = "ellarix-build-id.txt"
    val mappingInputs = tasks.withType(Task::class.java)
        .namedCompat { it == "minify${variantName}WithR8" }
    mappingInputs.configureEach {
        doLast {
            try {
                // Trimming drops the trailing newline, so the sidecar and the marker hold the bare
                // id.
                val injectedBuildId = buildIdFile.get().asFile.readText().trim()
                val mapping = mappingFile.get().asFile
                // The sidecar is written only when the mapping file's directory already exists;
                // otherwise it is skipped without error.
                mapping.parentFile?.takeIf { it.exists() }
                    ?.resolve(sidecarName)?.writeText(injectedBuildId)
                if (mapping.exists()) {
                    // The whole file is scanned. Any existing marker line, even one with a
                    // different id, stops the append, so the line is never added twice.
                    val markerMissing = mapping.useLines { lines ->
                        lines.none { it.startsWith(marker) }
                    }
                    if (markerMissing) {
                        // The leading newline keeps the marker on its own line when mapping.txt
                        // doesn't end with one.
                        mapping.appendText("\n$marker $injectedBuildId\n")
                    }
                }
            } catch (e: Throwable) {
                logger.warn(
                    "[Ellarix] Skipped build-ID embed/sidecar for mapping.txt",
                    e,
                )
            }
        }
    }
}

/** Default location: `outputs/mapping/<variant>/mapping.txt` under the module build dir. */
fun defaultMappingFilePath(variant: AndroidVariantModel): String = "outputs/mapping/${variant.name}/mapping.txt"
