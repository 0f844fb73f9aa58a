package io.ellarix.gradle

import io.ellarix.gradle.compat.wireProducerDependency
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixExtensionConfiguration
import io.ellarix.gradle.internal.AndroidVariantKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.defaultMappingFilePath
import io.ellarix.gradle.internal.readStringProperty
import io.ellarix.gradle.report.EllarixLogger
import io.ellarix.gradle.task.BuildReportTask
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.io.File

class EllarixPlugin : Plugin<Project> {

    private companion object {
        private val LOGGER: EllarixLogger = EllarixLogger
    }

    /**
     * Registers a BuildReportTask for the given variant. When build reports are enabled,
     * the task is also run after the variant's assemble task. Does nothing when the
     * extension is disabled.
     */
    private fun createBuildReportTask(
        target: Project,
        variant: AndroidVariantModel,
        apiKeyProvider: Provider<ApiKey>,
        extension: EllarixExtension
    ) {
        // This reads the flag at configuration time, so later changes to enabled have no effect on
        // registration.
        if (!extension.enabled.get()) {
            return
        }

        // For example, "freeRelease" becomes "FreeRelease", which gives "assembleFreeRelease" and
        // "ellarixBuildReportFreeRelease".
        val variantName =
            variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val taskName = "ellarixBuildReport$variantName"
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)

        target.tasks.register(taskName, BuildReportTask::class.java) {
            // Each variant writes to its own directory so that variant reports never overwrite
            // each other.
            buildReportOutputDirectory.set(target.layout.buildDirectory.dir("ellarix-build-report/${variant.name}"))
            projectName.set(extensionConfiguration.projectName)
            this.variantName.set(variant.name)
            baseUrl.set(extensionConfiguration.baseUrl)
            apiKey.set(apiKeyProvider)
            modulePath.set(target.path)
            mapping.set(resolveMappingFileProvider(target, variant, extensionConfiguration))
            versionName.set(resolveComposeVersionProvider(target, extension, variant))

            upload.set(extensionConfiguration.buildReport)
            onFailure.set(extensionConfiguration.onFailure)
        }

        // Only hook when upload is enabled — disabled build-report doesn't need to run on every assemble.
        if (extensionConfiguration.buildReport.get()) {
            // named() throws if no task with this name exists, so the hook relies on the variant's
            // assemble task being registered.
            target.tasks.named("assemble$variantName").configure {
                // The finalizer runs after assemble whenever the report is requested, without
                // being added to the task graph by hand.
                finalizedBy(taskName)
            }
        }
    }

    /**
     * Registers the build report task once a Kotlin Multiplatform or Kotlin JVM plugin is applied.
     */
    private fun setupBuildReportTask(target: Project, extension: EllarixExtension) {
        listOf("org.jetbrains.kotlin.multiplatform", "org.jetbrains.kotlin.jvm").forEach { pluginId ->
            target.plugins.withId(pluginId) {
                // withId runs once for each matching plugin applied. A project applying both would
                // register the task twice without this name check.
                if (extension.enabled.get() && "ellarixBuildReport" !in target.tasks.names) {
                    target.tasks.register("ellarixBuildReport", BuildReportTask::class.java) {
                        projectName.set(extension.projectName)
                        baseUrl.set(extension.baseUrl)
                        modulePath.set(target.path)
                        versionName.set(resolveComposeVersionProvider(target, extension, null))
                    }
                }
            }
        }
    }

    /**
     * Resolves the mapping file provider for a given variant.
     * Priority: custom mapping file from the extension (unless it is the default path)
     * -> the variant's mapping file provider -> default path in the build directory.
     */
    private fun resolveMappingFileProvider(
        target: Project,
        variant: AndroidVariantModel,
        extensionConfiguration: EllarixExtensionConfiguration
    ): Provider<RegularFile> {
        val customFile = resolveCustomMappingFile(target, extensionConfiguration)
        // A custom path that resolves to the default location is treated as no custom path, so the
        // variant's own provider is used instead of a bare file.
        return if (customFile != null && !customFile.isDefaultMappingFile(target, variant)) {
            // This wraps an already resolved File in a provider to match the lazy return type.
            target.layout.file(target.provider { customFile })
        } else {
            // The variant's provider is preferred, and the fixed default path under the build
            // directory is used only when it is absent.
            variant.mappingFileProvider
                ?: target.layout.buildDirectory.file(defaultMappingFilePath(variant))
        }
    }

    /**
     * Makes the upload task depend on the tasks producing the mapping file: R8 always,
     * and the desugared-library L8 task only when the default mapping file is used.
     */
    private fun wireMappingUploadProducers(
        target: Project,
        uploadTaskProvider: TaskProvider<out Task>,
        variant: AndroidVariantModel,
        extensionConfiguration: EllarixExtensionConfiguration
    ) {
        val variantName =
            variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        // R8 produces the mapping, so it is always a producer, whichever file is uploaded.
        wireProducerDependency(target, uploadTaskProvider, "minify${variantName}WithR8")
        val customFile = resolveCustomMappingFile(target, extensionConfiguration)
        // This must match the condition in resolveMappingFileProvider, so that the L8 dependency
        // is wired exactly when the default mapping file is the one uploaded.
        if (customFile == null || customFile.isDefaultMappingFile(target, variant)) {
            wireProducerDependency(target, uploadTaskProvider, "l8DexDesugarLib$variantName")
        }
    }

    /**
     * Returns the configured mapping file, resolving relative paths against the project directory.
     */
    private fun resolveCustomMappingFile(
        target: Project,
        extensionConfiguration: EllarixExtensionConfiguration
    ): File? {
        // An absent mappingFilePath gives null, meaning no custom file.
        return extensionConfiguration.mappingFilePath.orNull?.let { customPath ->
            val customFile = File(customPath)
            // A relative path such as "out/mapping.txt" resolves to <projectDir>/out/mapping.txt,
            // not to the working directory.
            if (customFile.isAbsolute) customFile
            else File(target.layout.projectDirectory.asFile, customPath)
        }
    }

    private fun File.isDefaultMappingFile(target: Project, variant: AndroidVariantModel): Boolean {
        // Both sides are made absolute and normalized, so "./build/../build/x" and "build/x" count
        // as equal. The build directory is resolved eagerly here.
        return toPath().toAbsolutePath().normalize() ==
            target.layout.buildDirectory
                .file(defaultMappingFilePath(variant))
                .get()
                .asFile
                .toPath()
                .toAbsolutePath()
                .normalize()
    }

    /**
     * Lazily resolves the version name. Gradle errors propagate; any other failure is
     * logged and yields no version.
     */
    private fun resolveComposeVersionProvider(
        target: Project,
        extension: EllarixExtension,
        currentVariant: AndroidVariantModel?
    ): Provider<String> {
        // Detection runs only when the value is queried, not while the plugin is being applied.
        return target.provider {
            try {
                val explicitVersionSource: EllarixExtensionConfiguration =
                    if (currentVariant != null) resolveExtensionConfiguration(extension, currentVariant)
                    else extension
                resolveComposeVersion(target, extension, explicitVersionSource, currentVariant)
            } catch (e: GradleException) {
                throw e
            } catch (e: Exception) {
                LOGGER.warn(
                    "[Ellarix] Version detection failed for ${target.path}: $e. " +
                        "Set ellarix { versionName = \"...\" } explicitly."
                )
                // A null from the provider leaves versionName without a value rather than failing
                // the task.
                null
            }
        }
    }

    /**
     * Probes the version sources in priority order and returns the first one found.
     * With displayLogs enabled, all sources are scanned and a summary is logged.
     */
    private fun resolveComposeVersion(
        target: Project,
        extension: EllarixExtension,
        explicitVersionSource: EllarixExtensionConfiguration,
        currentVariant: AndroidVariantModel?
    ): String? {
        // displayLogs changes the scanning behaviour as well as the logging.
        val debugMode = extension.displayLogs.get()

        if (debugMode) {
            LOGGER.info("[Ellarix] ========== DEBUG: VERSION DETECTION ==========")
            LOGGER.info("[Ellarix] Project: ${target.name}")
            LOGGER.info("[Ellarix] Scanning ALL version sources...")
            LOGGER.info("[Ellarix] ==========================================")
        }

        // This is evaluated once and reused by every source below.
        val isolatedProjectsEnabled = isIsolatedProjectsEnabled(target)
        val detectedVersions = mutableListOf<Pair<String, String>>() // Name to Version

        // Evaluates one version source. In debug mode every hit is recorded and null is
        // returned so that all sources are scanned; otherwise the first hit is returned.
        fun trySource(
            priority: Int,
            name: String,
            warnIfStale: Boolean = false,
            detector: () -> String?
        ): String? {
            val version = try {
                detector()
            } catch (e: GradleException) {
                throw e
            } catch (e: Exception) {
                if (debugMode) LOGGER.info("[Ellarix]   X [$priority] $name: failed ($e)")
                null
            }
            if (version == null) {
                if (debugMode) LOGGER.info("[Ellarix]   X [$priority] $name: not found")
                return null
            }
            if (warnIfStale) {
                LOGGER.warn(
                    "[Ellarix] Version $version was read from $name, which may be stale. " +
                        "Set ellarix { versionName = \"...\" } explicitly."
                )
            }
            // Outside debug mode the first hit wins. In debug mode the hit is recorded and null is
            // returned, so the caller's `?.let { return it }` does not fire and scanning
            // continues.
            if (!debugMode) return version
            detectedVersions.add(name to version)
            LOGGER.info("[Ellarix]   + [$priority] $name: $version")
            return null
        }

        // `return it` inside the lambda returns from resolveComposeVersion itself. The order of
        // these calls is the priority order.
        trySource(1, "Explicit config") {
            explicitVersionSource.versionName.orNull?.takeIf { it.isNotBlank() }
        }?.let { return it }

        // Application variants check their own versionName before defaultConfig. Both sources
        // share priority 2.
        if (currentVariant?.kind == AndroidVariantKind.APPLICATION) {
            trySource(2, "Android variant") {
                currentVariant.versionName?.takeIf { it.isNotBlank() }
            }?.let { return it }
            trySource(2, "Android defaultConfig") {
                findAndroidDefaultConfigVersionName(target)?.takeIf { it.isNotBlank() }
            }?.let { return it }
        } else {
            trySource(2, "Android defaultConfig") {
                findAndroidDefaultConfigVersionName(target)?.takeIf { it.isNotBlank() }
            }?.let { return it }
        }

        trySource(3, "Compose Desktop packageVersion") {
            getDesktopPackageVersion(target)?.takeIf { it.isNotBlank() }
        }?.let { return it }

        trySource(4, "project.version") {
            // Gradle reports an unset Project.version as "unspecified", so that value counts as
            // not found.
            target.version.toString().takeIf { it != "unspecified" && it.isNotBlank() }
        }?.let { return it }

        // Reading the root project or other modules is skipped under isolated projects, which
        // restricts cross-project access.
        if (!isolatedProjectsEnabled) {
            trySource(5, "rootProject.version") {
                target.rootProject.version.toString().takeIf { it != "unspecified" && it.isNotBlank() }
            }?.let { return it }
        } else if (debugMode) {
            LOGGER.info("[Ellarix]   - rootProject.version: skipped under Gradle isolated projects")
        }

        if (!isolatedProjectsEnabled) {
            trySource(6, "Android app module") {
                getVersionFromAnyAndroidAppModule(target)
            }?.let { return it }
        } else if (debugMode) {
            LOGGER.info("[Ellarix]   - Android app module: skipped under Gradle isolated projects")
        }

        if (!isolatedProjectsEnabled) {
            trySource(7, "iOS Info.plist") {
                getVersionFromIosAppInfoPlist(target)
            }?.let { return it }
        } else if (debugMode) {
            LOGGER.info("[Ellarix]   - iOS Info.plist: skipped under Gradle isolated projects")
        }

        trySource(8, "appVersion property") {
            findVersionProperty(target, "appVersion", isolatedProjectsEnabled)
        }?.let { return it }

        trySource(9, "APP_VERSION property") {
            findVersionProperty(target, "APP_VERSION", isolatedProjectsEnabled)
        }?.let { return it }

        trySource(10, "Gradle version catalog") {
            getVersionFromGradleVersionCatalog(target)
        }?.let { return it }

        // Without isolated projects, findProperty("version") also resolves the project's version,
        // which may be "unspecified". That is why it is filtered here but not for the other keys.
        trySource(11, "gradle.properties version key") {
            findVersionProperty(
                target,
                "version",
                isolatedProjectsEnabled
            )?.takeIf { it != "unspecified" && it.isNotBlank() }
        }?.let { return it }

        trySource(12, "gradle.properties app.version key") {
            findVersionProperty(
                target,
                "app.version",
                isolatedProjectsEnabled
            )
        }?.let { return it }

        // This source still wins if reached, but a warning is logged even in debug mode.
        trySource(13, "composeResources/version.xml", warnIfStale = true) {
            getVersionFromComposeResources(target)
        }?.let { return it }

        // Sources were recorded in priority order, so the first entry is the one non-debug mode
        // would have returned. Debug mode changes only the logging, not the result.
        if (debugMode) {
            // Show summary
            LOGGER.info("[Ellarix] ==========================================")
            if (detectedVersions.isEmpty()) {
                LOGGER.info("[Ellarix] ✗ NO versions detected from ANY source!")
            } else {
                LOGGER.info("[Ellarix] Summary: ${detectedVersions.size} source(s) detected")
                detectedVersions.forEachIndexed { index, (source, version) ->
                    val marker = if (index == 0) ">>> SELECTED" else "   "
                    LOGGER.info("[Ellarix] $marker $source: $version")
                }
            }
            LOGGER.info("[Ellarix] ==========================================")

            // Return selected version
            detectedVersions.firstOrNull()?.let { (_, version) -> return version }
        }

        // A miss here is normal for non-host Gradle modules that cannot determine the
        // application version themselves; only a miss in a host module is actionable.
        if (isSdkHostModule(target)) {
            LOGGER.recordWarning(
                "[Ellarix] No version detected for ${target.path} from any source. " +
                    "Set ellarix { versionName = \"...\" } explicitly."
            )
        } else {
            LOGGER.debug("[Ellarix] No version detected for ${target.path} (non-host module; benign).")
        }
        return null
    }

    /**
     * Whether [target] applies the Android application or Gradle `application` plugin.
     * A no-version miss only needs an explicit override for these modules.
     */
    private fun isSdkHostModule(target: Project): Boolean {
        return target.plugins.hasPlugin("com.android.application") ||
            target.plugins.hasPlugin("application")
    }

    /**
     * Reads a Gradle version property, using [org.gradle.api.provider.ProviderFactory] when
     * Gradle isolated projects are active and [Project.findProperty] otherwise.
     */
    private fun findVersionProperty(
        target: Project,
        name: String,
        isolatedProjectsEnabled: Boolean
    ): String? {
        // gradleProperty sees only Gradle properties. findProperty also sees project properties
        // and extras.
        return if (isolatedProjectsEnabled) {
            target.providers.gradleProperty(name).orNull?.takeIf { it.isNotBlank() }
        } else {
            target.findProperty(name)?.toString()?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Gets the Compose Desktop packageVersion via reflection, trying the
     * application.nativeDistributions API first and nativeApplication.distributions after.
     * Returns null if Compose Desktop is absent or no version is set.
     */
    private fun getDesktopPackageVersion(target: Project): String? {
        try {
            val composeExtension = target.extensions.findByName("compose") ?: return null
            // The desktop object is found either as a nested extension or through a getDesktop
            // getter. A missing getter throws and is caught by the outer catch, which yields null.
            val desktopExtension =
                (composeExtension as? ExtensionAware)
                    ?.extensions
                    ?.findByName("desktop")
                    ?: composeExtension::class.java
                        .getMethod("getDesktop")
                        .invoke(composeExtension)
                    ?: return null
            // This inner try lets a failure on the application path still fall through to the
            // nativeApplication path.
            try {
                desktopExtension::class.java
                    .getMethod("getApplication")
                    .invoke(desktopExtension)
                    ?.let { application ->
                        application::class.java
                            .getMethod("getNativeDistributions")
                            .invoke(application)
                    }
                    ?.let { readDesktopPackageVersion(it) }
                    ?.let { return it }
            } catch (e: Exception) {
                // Not available; fall back to nativeApplication below.
            }
            desktopExtension::class.java
                .getMethod("getNativeApplication")
                .invoke(desktopExtension)
                ?.let { nativeApplication ->
                    nativeApplication::class.java
                        .getMethod("getDistributions")
                        .invoke(nativeApplication)
                }
                ?.let { readDesktopPackageVersion(it) }
                ?.let { return it }
        } catch (e: Exception) {
            // Compose Desktop API not present or not in the expected shape.
        }
        return null
    }

    private fun readDesktopPackageVersion(nativeDistributions: Any): String? {
        // distinct() collapses equal values. For example, dmg "1.2.0" and msi "1.2.0" give one
        // value, which is returned. "1.2.0" and "1.3.0" are treated as ambiguous.
        val formatSpecificPackageVersions = listOfNotNull(
            readNestedStringProperty(nativeDistributions, "macOS", "dmgPackageVersion"),
            readNestedStringProperty(nativeDistributions, "macOS", "pkgPackageVersion"),
            readNestedStringProperty(nativeDistributions, "windows", "msiPackageVersion"),
            readNestedStringProperty(nativeDistributions, "windows", "exePackageVersion"),
            readNestedStringProperty(nativeDistributions, "linux", "debPackageVersion"),
            readNestedStringProperty(nativeDistributions, "linux", "rpmPackageVersion")
        ).distinct()
        if (formatSpecificPackageVersions.size == 1) return formatSpecificPackageVersions.single()
        if (formatSpecificPackageVersions.size > 1) {
            LOGGER.warn("[Ellarix] Multiple Compose Desktop format-specific packageVersion values detected: ${formatSpecificPackageVersions.joinToString()}. Set ellarix { versionName = \"...\" } explicitly.")
            // An ambiguous result returns null right away and does not fall back to the OS-level
            // or generic packageVersion.
            return null
        }

        val platformPackageVersions = listOfNotNull(
            readNestedStringProperty(nativeDistributions, "macOS", "packageVersion"),
            readNestedStringProperty(nativeDistributions, "windows", "packageVersion"),
            readNestedStringProperty(nativeDistributions, "linux", "packageVersion")
        ).distinct()
        if (platformPackageVersions.size == 1) return platformPackageVersions.single()
        if (platformPackageVersions.size > 1) {
            LOGGER.warn("[Ellarix] Multiple Compose Desktop OS-specific packageVersion values detected: ${platformPackageVersions.joinToString()}. Set ellarix { versionName = \"...\" } explicitly.")
            return null
        }
        // The generic packageVersion is consulted only when no format-specific or OS-specific
        // value is set.
        return readStringProperty(nativeDistributions, "packageVersion")
    }
}
