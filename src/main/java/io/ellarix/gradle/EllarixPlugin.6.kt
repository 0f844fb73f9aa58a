package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.internal.invokeMethod
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.file.FileCollection

class EllarixPlugin : Plugin<Project> {

    companion object {
        private const val ELLARIX_GROUP = "io.ellarix"
        private const val ELLARIX_MODULE = "ellarix-sdk"
        private val SUPPORTED_PLATFORM_PLUGIN_IDS = emptySet<String>()
        private val NAV2_SOURCE_MARKERS = emptySet<String>()
        private val NAV3_SOURCE_MARKERS = emptySet<String>()
    }

    private fun hasExternalEllarixDependency(dependencies: DependencySet, moduleName: String): Boolean {
        // Project dependencies never count, even when their group and name match.
        return dependencies.any { dep ->
            dep !is ProjectDependency &&
                dep.group == ELLARIX_GROUP &&
                dep.name == moduleName
        }
    }

    /**
     * Keeps the base Ellarix SDK module out of the given configuration.
     */
    private fun excludeBaseSdkFromComposeRuntime(configuration: Configuration) {
        // The exclusion needs both group and module to match and covers transitive dependencies of
        // the configuration too.
        configuration.exclude(mapOf("group" to ELLARIX_GROUP, "module" to ELLARIX_MODULE))
    }

    private fun Configuration.isProductionRuntimeConfiguration(): Boolean {
        val lowerCaseName = this.name.lowercase()
        // Checked before the suffix, so "debugUnitTestRuntimeClasspath" is excluded even though it
        // ends in runtimeclasspath.
        if (lowerCaseName.contains("test") || lowerCaseName.contains("lint")) {
            return false
        }

        return lowerCaseName.endsWith("runtimeclasspath") || lowerCaseName.endsWith("runtimeonly")
    }

    private fun Configuration.isProductionDependencyConfiguration(): Boolean {
        val lowerCaseName = this.name.lowercase()
        if (lowerCaseName.contains("test") || lowerCaseName.contains("lint")) {
            return false
        }

        // Names are lowercased first, so "androidMainImplementation" and
        // "commonMainApiDependenciesMetadata" both match.
        return lowerCaseName == "implementation" ||
            lowerCaseName.endsWith("mainimplementation") ||
            lowerCaseName.endsWith("apidependenciesmetadata") ||
            lowerCaseName.endsWith("implementationdependenciesmetadata")
    }

    private fun preferredAndroidComposeDependencyConfiguration(target: Project): String? {
        return when {
            // The multiplatform androidMain configuration wins; plain "implementation" is used
            // only with the Android plugin present.
            target.configurations.findByName("androidMainImplementation") != null ->
                "androidMainImplementation"
            hasAndroidPlugin(target) && target.configurations.findByName("implementation") != null ->
                "implementation"
            else -> null
        }
    }

    private fun hasComposeCapability(target: Project): Boolean {
        return target.plugins.hasPlugin("org.jetbrains.compose") ||
            target.plugins.hasPlugin("org.jetbrains.kotlin.plugin.compose") ||
            hasAndroidComposeFeatureEnabled(target)
    }

    private fun detectComposeNavigationCapabilities(target: Project): Set<ComposeNavigationCapability> {
        val capabilities = linkedSetOf<ComposeNavigationCapability>()

        target.configurations
            .filter { configuration -> configuration.isProductionDependencyConfiguration() }
            .flatMap { configuration -> configuration.dependencies }
            .forEach { dependency ->
                val group = dependency.group ?: return@forEach
                // Dependencies without a group, such as file dependencies, were skipped above.
                val coordinate = "$group:${dependency.name}"

                when (coordinate) {
                    "org.jetbrains.androidx.navigation:navigation-compose",
                    "androidx.navigation:navigation-compose",
                    -> capabilities.add(ComposeNavigationCapability.NAV2)

                    "org.jetbrains.androidx.navigation3:navigation3-ui",
                    "androidx.navigation3:navigation3-ui",
                    "org.jetbrains.androidx.navigation3:navigation3-runtime",
                    "androidx.navigation3:navigation3-runtime",
                    -> capabilities.add(ComposeNavigationCapability.NAV3)
                }
            }

        // Source markers add to dependency hits; the set keeps each capability once.
        capabilities.addAll(detectComposeNavigationSourceCapabilities(target))

        return capabilities
    }

    private fun detectComposeNavigationSourceCapabilities(target: Project): Set<ComposeNavigationCapability> {
        val projectDir = target.projectDir
        val sourceRoot = projectDir.resolve("src")
        if (!sourceRoot.isDirectory) return emptySet()

        val capabilities = linkedSetOf<ComposeNavigationCapability>()

        // Reads the full text of every non-test file under src, whatever its type.
        sourceRoot.walkTopDown()
            .filter { file -> file.isFile && !file.inTestSourceSet(sourceRoot) }
            .forEach { file ->
                val text = file.readText()
                if (NAV2_SOURCE_MARKERS.any(text::contains)) {
                    capabilities.add(ComposeNavigationCapability.NAV2)
                }
                if (NAV3_SOURCE_MARKERS.any(text::contains)) {
                    capabilities.add(ComposeNavigationCapability.NAV3)
                }
            }

        return capabilities
    }

    private fun File.inTestSourceSet(sourceRoot: File): Boolean {
        // Only the first segment under src decides. For example, "androidUnitTest/kotlin/A.kt" is
        // skipped, while "main/kotlin/test/A.kt" is still scanned.
        val relativePath = relativeTo(sourceRoot).path.split(File.separatorChar)
        return relativePath.firstOrNull()?.contains("test", ignoreCase = true) == true
    }

    private fun findDependentComposeProjectsMissingEllarix(target: Project): List<String> {
        return target.findRuntimeProjectDependencies(target, linkedSetOf(target.path))
            .filter { project ->
                hasComposeCapability(project) && !hasActiveEllarixComposeInstrumentation(project)
            }
            .map { project -> project.path }
            .sorted()
            .toList()
    }

    private fun findGeneratedConfigOwnerProjects(target: Project): List<String> {
        // Under isolated projects, only this project is inspected and other projects' state is
        // never read.
        if (isIsolatedProjectsEnabled(target)) {
            return listOfNotNull(generatedConfigOwnerPath(target))
        }

        // The target itself comes first; distinct plus sorted gives a stable, duplicate-free list
        // of paths.
        return (sequenceOf(target) + target.findRuntimeProjectDependencies(target, linkedSetOf(target.path)))
            .mapNotNull { project -> generatedConfigOwnerPath(project) }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * Returns relevant Android runtime classpath configurations.
     */
    internal fun findAndroidRuntimeClasspathConfigurations(target: Project): List<Configuration> {
        return target.configurations.filter { config ->
            config.isCanBeResolved &&
                config.name.endsWith("RuntimeClasspath") &&
                !config.name.contains("test", ignoreCase = true) &&
                !config.name.contains("lint", ignoreCase = true)
        }
    }

    /**
     * Returns the JVM runtime classpath configurations.
     */
    internal fun findJvmRuntimeClasspathConfigurations(target: Project): List<Configuration> {
        // Exact name match is needed because "runtimeClasspath" does not end with the capitalised
        // "RuntimeClasspath" suffix used for variants.
        return target.configurations.filter { config ->
            config.isCanBeResolved && config.name == "runtimeClasspath"
        }
    }

    private fun Configuration.externalRuntimeArtifactFiles(): FileCollection {
        // Keeps only external module artifacts and drops project and file components.
        return incoming.artifactView { view ->
            view.componentFilter { identifier -> identifier is ModuleComponentIdentifier }
        }
            .artifacts
            .artifactFiles
    }

    private fun generatedConfigOwnerPath(target: Project): String? {
        val extension = target.extensions.findByType(EllarixExtension::class.java) ?: return null
        // An unset enabled flag counts as enabled.
        if (!extension.enabled.getOrElse(true)) return null
        if (target.tasks.findByName("generateEllarixConfig") == null) return null

        // A project owns generated config only when that file exists.
        return if (generatedConfigSourceFile(target, extension) != null) target.path else null
    }

    private fun generatedConfigSourceFile(target: Project, extension: EllarixExtension): File? {
        // A blank projectFile counts as unset, and the path falls back to "ellarix.json" in the
        // project directory.
        val explicitPath = extension.projectFile.orNull
            ?.takeIf { it.isNotBlank() }
        return target.layout.projectDirectory
            .file(explicitPath ?: "ellarix.json")
            .asFile
            .takeIf(File::isFile)
    }

    private fun hasActiveEllarixComposeInstrumentation(target: Project): Boolean {
        if (!target.plugins.hasPlugin("io.ellarix.ellarix-plugin")) return false

        val extension = target.extensions.findByType(EllarixExtension::class.java) ?: return false
        // Both flags default to true when unset.
        return extension.enabled.getOrElse(true) && extension.composeInstrumentation.getOrElse(true)
    }

    /**
     * Walks runtime project dependencies depth-first and lazily, emitting each project before its
     * own dependencies. visitedPaths is shared and mutated while the sequence is consumed, so each
     * walk needs a fresh set; seeding it with the root path keeps the root out of the result.
     */
    private fun Project.findRuntimeProjectDependencies(
        root: Project,
        visitedPaths: MutableSet<String>,
    ): Sequence<Project> {
        return configurations
            .asSequence()
            .filter { configuration -> isRuntimeProjectDependencyConfiguration(configuration.name) }
            .flatMap { configuration ->
                configuration.dependencies
                    .asSequence()
                    .filterIsInstance<ProjectDependency>()
                    .mapNotNull { dependency -> dependency.resolveProjectDependencyTarget(root) }
            }
            .filter { project ->
                visitedPaths.add(project.path)
            }
            .flatMap { project ->
                sequenceOf(project) + project.findRuntimeProjectDependencies(root, visitedPaths)
            }
    }

    // Prefers the dependency path and falls back to getDependencyProject.
    private fun ProjectDependency.resolveProjectDependencyTarget(target: Project): Project? {
        // Resolved reflectively: a String path is looked up from the root project and yields null
        // if that project is absent; getDependencyProject is used only when no path String comes
        // back.
        val dependencyPath = invokeMethod("getPath") as? String
        if (dependencyPath != null) {
            return target.findProject(dependencyPath)
        }
        return invokeMethod("getDependencyProject") as? Project
    }

    private fun isRuntimeProjectDependencyConfiguration(configurationName: String): Boolean {
        val lowerCaseName = configurationName.lowercase()
        if (lowerCaseName.contains("test")) return false
        if (isNonRuntimeProjectDependencyConfiguration(lowerCaseName)) return false

        return configurationName == "implementation" ||
            configurationName == "api" ||
            configurationName == "runtimeOnly" ||
            configurationName.endsWith("Implementation") ||
            configurationName.endsWith("Api") ||
            configurationName.endsWith("RuntimeOnly")
    }

    private fun isNonRuntimeProjectDependencyConfiguration(lowerCaseName: String): Boolean {
        return lowerCaseName.endsWith("compileonly") ||
            lowerCaseName.contains("annotationprocessor") ||
            lowerCaseName.contains("kapt") ||
            lowerCaseName.contains("ksp")
    }

    private fun isIsolatedProjectsEnabled(target: Project): Boolean {
        // Any of the -D system property, the -P project property or the Gradle property set to
        // "true" is enough.
        return isTrueGradleProperty(target.gradle.startParameter.systemPropertiesArgs["org.gradle.unsafe.isolated-projects"]) ||
            isTrueGradleProperty(target.gradle.startParameter.projectProperties["org.gradle.unsafe.isolated-projects"]) ||
            isTrueGradleProperty(target.providers.gradleProperty("org.gradle.unsafe.isolated-projects").orNull)
    }

    private fun isTrueGradleProperty(value: String?): Boolean {
        // A null value gives false, and the comparison ignores case.
        return value.equals("true", ignoreCase = true)
    }

    private fun isKotlinMultiplatformProject(target: Project): Boolean {
        return target.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
    }

    private fun hasSupportedPlatformPlugin(target: Project): Boolean {
        return SUPPORTED_PLATFORM_PLUGIN_IDS.any(target.plugins::hasPlugin)
    }

    private enum class ComposeNavigationCapability {
        NAV2,
        NAV3,
    }
}
